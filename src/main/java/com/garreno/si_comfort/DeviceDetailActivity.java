/*
 * Shows one device's detail screen: a header photo, two floating buttons that switch the device
 * between two states, and a DeviceSettingsFragment that receives the intent's item, parent and io
 * values and reports back through the Host callbacks. The header photo is kept in three files
 * named after the device serial in the app's pictures folder. The camera writes "<serial>.jpg",
 * uCrop crops it into "_crop.jpg", and a square "_thumb.jpg" is cut from the crop. A camera result
 * only sets pendingCrop, and onResume then starts the crop, so capture and crop run one after the
 * other. A context menu on the header offers taking, re-cropping or deleting the photo.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.ThumbnailUtils;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.widget.ImageView;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.garreno.si_comfort.backend.Device;
import com.yalantis.ucrop.UCrop;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class DeviceDetailActivity extends DrawerActivity implements DeviceSettingsFragment.Host {
  private FloatingActionButton enableFab;
  private FloatingActionButton disableFab;
  /**
   * Set while a button hide animation runs in onItemSelected2 and cleared when that animation
   * ends.
   */
  private boolean transitioning = false;
  /**
   * Whether the fragment reported buttons in its last onResult; when false, onItemSelected2 leaves
   * both buttons as they are.
   */
  private boolean fabVisible = true;
  /**
   * Last value passed to setBusy, applied to the header anchor once onCreate has found it.
   */
  private boolean actionsEnabled = true;
  /**
   * True while a cropped photo is shown; the context menu offers edit and delete only in that
   * case.
   */
  private boolean hasCroppedImage = false;
  private Menu navMenu;
  /**
   * Drawer entry kept as the current section; only some of the ids passed to selectNavSection
   * replace it.
   */
  private int navSection = R.id.nav_rooms;
  private Device device;
  private DeviceSettingsFragment detailFragment;
  private ImageView previewView;
  private View contextAnchor;
  private ActivityResultLauncher<Intent> captureLauncher;
  private ActivityResultLauncher<Intent> cropLauncher;
  /**
   * Set by a successful camera result and consumed by the next onResume, which starts the crop.
   */
  private boolean pendingCrop = false;

  /**
   * Starts a camera app that writes into "<serial>.jpg", shared through the FileProvider
   * authority; nothing happens when no app resolves the intent. The result arrives in
   * onCaptureResult.
   */
  private void capturePhoto() {
    try {
      Intent launch = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      if (launch.resolveActivity(getPackageManager()) != null) {
        File storage = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.getSerial() + ".jpg");
        if (storage.exists()) {
          // Any earlier photo is removed so the camera writes into an empty target.
          storage.delete();
        }
        launch.putExtra(MediaStore.EXTRA_OUTPUT,
            FileProvider.getUriForFile(this, "com.garreno.si_comfort.files", storage));
        skipNextPause();
        captureLauncher.launch(launch);
      }
    }
    catch (Exception e) {
      return;
    }
  }

  /**
   * Fixes the crop frame to the header's shape: the width comes from the screen and the height
   * from getCropHeight. The options hide the bottom controls and the grid, allow zooming up to
   * five times, and colour the toolbar and widgets.
   */
  private UCrop configureCrop(UCrop crop) {
    crop = crop.withAspectRatio(getCropWidth(), getCropHeight());
    UCrop.Options options = new UCrop.Options();
    options.setHideBottomControls(true);
    options.setShowCropGrid(false);
    options.setMaxScaleMultiplier(5.0f);
    options.setToolbarTitle(getString(R.string.crop_photo_title));
    options.setAllowedGestures(3, 0, 0);

    options.setToolbarColor(ContextCompat.getColor(this, R.color.colorPrimary));

    options.setStatusBarColor(ContextCompat.getColor(this, R.color.black));

    options.setActiveWidgetColor(ContextCompat.getColor(this, 2131099744));

    options.setToolbarWidgetColor(ContextCompat.getColor(this, 2131099744));

    crop = crop.withOptions(options);
    return crop;
  }

  /**
   * Reads the crop back, cuts a centred square the size of the selector icon, and writes it to
   * "_thumb.jpg" as JPEG at quality 90.
   */
  private void saveThumbnail() {
    int thumb_size = getResources().getDimensionPixelOffset(R.dimen.selector_icon_size);
    File cropFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        device.getSerial() + "_crop.jpg");
    File thumbFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        device.getSerial() + "_thumb.jpg");
    Bitmap image = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
    image = ThumbnailUtils.extractThumbnail(image, thumb_size, thumb_size);
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(thumbFile);
    }
    catch (FileNotFoundException e) {
      e.printStackTrace();
    }
    image.compress(Bitmap.CompressFormat.JPEG, 90, out);
    try {
      out.close();
    }
    catch (IOException e) {
      e.printStackTrace();
    }
  }

  /**
   * Crops the raw photo into "_crop.jpg", with the result going to onCropResult; both onResume,
   * after a capture, and the edit menu entry call this.
   */
  private void startCrop() {
    File photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        device.getSerial() + ".jpg");
    File cropFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        device.getSerial() + "_crop.jpg");
    UCrop ucrop = UCrop.of(Uri.fromFile(photoFile), Uri.fromFile(cropFile));
    ucrop = configureCrop(ucrop);
    skipNextPause();
    cropLauncher.launch(ucrop.getIntent(this));
  }

  private int getCropHeight() {
    // Header height plus nav header height minus half the default space. For example, 160 + 160 -
    // 16/2 = 312 pixels.
    return getResources().getDimensionPixelSize(R.dimen.header_image_height) +
        getResources().getDimensionPixelSize(R.dimen.nav_header_height) -
        getResources().getDimensionPixelSize(R.dimen.default_space) / 2;
  }

  /**
   * In landscape the display height is returned, so the frame keeps the screen's portrait width; a
   * screen 1080 pixels across in portrait gives 1080 in both orientations.
   */
  private int getCropWidth() {
    DisplayMetrics outMetrics = new DisplayMetrics();
    getWindowManager().getDefaultDisplay().getMetrics(outMetrics);
    if (getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      return outMetrics.heightPixels;
    }
    return outMetrics.widthPixels;
  }

  /**
   * The crop is only flagged here and starts in onResume once the activity is back in front; a
   * cancelled capture leaves the flag clear.
   */
  private void onCaptureResult(ActivityResult result) {
    if (result.getResultCode() == RESULT_OK) {
      pendingCrop = true;
    }
  }

  /**
   * A result without an intent is ignored before its code is checked. On success the preview and
   * thumbnail are built from the crop file, and on a uCrop error only a log line is written.
   */
  private void onCropResult(ActivityResult result) {
    if (result.getData() == null) {
      return;
    }
    if (result.getResultCode() == RESULT_OK) {
      showCroppedPreview();
      saveThumbnail();
    }
    else if (result.getResultCode() == UCrop.RESULT_ERROR) {
      final Throwable cropError = UCrop.getError(result.getData());
      Log.e("SASH100", "uCrop: " + cropError.getMessage());
    }
  }

  /**
   * Shows "_crop.jpg" scaled to the crop frame and returns true, or returns false without touching
   * the view when the file is absent.
   */
  private boolean showCroppedPreview() {
    File cropFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES),
        device.getSerial() + "_crop.jpg");
    if (cropFile.exists()) {
      Bitmap image = BitmapFactory.decodeFile(cropFile.getAbsolutePath());
      image = Bitmap.createScaledBitmap(image, getCropWidth(), getCropHeight(), false);
      previewView.setImageBitmap(image);
      // Leaves half the default space below the photo, matching the half subtracted in
      // getCropHeight; with 16 this is 8 pixels.
      previewView.setPadding(0, 0, 0, getResources().getDimensionPixelSize(R.dimen.default_space) / 2);
      hasCroppedImage = true;
      return true;
    }
    return false;
  }

  /**
   * Deletes all three photo files and lets refreshPreview fall back to the device's own image; it
   * always returns true.
   */
  private boolean resetPhoto() {
    File photoFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.getSerial() + ".jpg");
    File cropFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.getSerial() + "_crop.jpg");
    File thumbFile = new File(getExternalFilesDir(Environment.DIRECTORY_PICTURES), device.getSerial() + "_thumb.jpg");
    if (photoFile.exists()) {
      photoFile.delete();
    }
    if (cropFile.exists()) {
      cropFile.delete();
    }
    if (thumbFile.exists()) {
      thumbFile.delete();
    }
    refreshPreview();
    // The fallback image gets the full default space on top instead of half below.
    previewView.setPadding(0, getResources().getDimensionPixelSize(R.dimen.default_space), 0, 0);
    hasCroppedImage = false;
    return true;
  }

  /**
   * Applies the device's background colour, then shows the cropped photo if one exists and the
   * device's image resource otherwise.
   */
  public void refreshPreview() {
    previewView.setBackgroundColor(ContextCompat.getColor(this, device.getColorRes()));
    if (!showCroppedPreview()) {
      previewView.setImageResource(device.getImageRes());
    }
  }

  /**
   * The first listed id is checked and stored as navSection, the next two are only checked, and
   * any other id is stored without being checked.
   */
  public void selectNavSection(int nav_id) {
    switch (nav_id) {
      case 2131297269:
        navMenu.findItem(nav_id).setChecked(true);
        break;
      case 2131297271:
      case R.id.nav_rooms:
        /* Don't persist this selection. */
        navMenu.findItem(nav_id).setChecked(true);
        return;
    }
    navSection = nav_id;
  }

  @Override
  public void setBusy(boolean enabled) {
    actionsEnabled = enabled;
    if (contextAnchor != null) {
      contextAnchor.setEnabled(enabled);
    }
  }

  @Override
  public void onResult(boolean hasButtons, Boolean statusOpen) {
    fabVisible = hasButtons;
    if (!fabVisible || statusOpen == null) {
      disableFab.hide();
      enableFab.hide();
    }
    else {
      if (statusOpen) {
        enableFab.show();
      }
      else {
        disableFab.show();
      }
    }
  }

  @Override
  public void onItemChanged(Device item) {
    device = item;
    refreshPreview();
  }

  @Override
  public Context getHostContext() {
    return this;
  }

  @Override
  public void onDone() {
    Intent intent = new Intent(this, DeviceListActivity.class);
    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    startActivity(intent);
  }

  @Override
  public void onItemSelected2(Device item) {
    device = item;
    if (!fabVisible) {
      return;
    }
    transitioning = true;
    if (item.isOpen()) {
      enableFab.show();
      disableFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
          transitioning = false;
        }
      });
    }
    else {
      disableFab.show();
      enableFab.hide(new FloatingActionButton.OnVisibilityChangedListener() {
        @Override
        public void onHidden(FloatingActionButton fab) {
          transitioning = false;
        }
      });
    }
  }

  @Override
  public void onBackPressed() {
    DrawerLayout drawer = findViewById(R.id.drawer_layout);
    if (drawer.isDrawerOpen(GravityCompat.START)) {
      drawer.closeDrawer(GravityCompat.START);
    }
    else {
      super.onBackPressed();
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case R.id.context_photo:
        capturePhoto();
        return true;
      case R.id.context_edit:
        startCrop();
        return true;
      case R.id.context_delete:
        resetPhoto();
        return true;
    }
    return super.onContextItemSelected(item);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_device_detail);
    Toolbar toolbar = findViewById(2131296487);
    setSupportActionBar(toolbar);
    Window window = this.getWindow();
    window.setStatusBarColor(this.getColor(R.color.colorPrimaryDark));

    // Both launchers are registered here, because the Activity Result API requires registration
    // before the activity starts.
    captureLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::onCaptureResult);

    cropLauncher = registerForActivityResult(
        new ActivityResultContracts.StartActivityForResult(),
        this::onCropResult);

    enableFab = findViewById(R.id.fab_enable);
    disableFab = findViewById(R.id.fab_disable);
    // A tap swaps this button for the other at once and passes the new state to the fragment: the
    // enable button sends false and the disable button sends true.
    enableFab.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        enableFab.hide();
        disableFab.show();
        detailFragment.applyState(false);
      }
    });
    disableFab.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View view) {
        disableFab.hide();
        enableFab.show();
        detailFragment.applyState(true);
      }
    });

    previewView = findViewById(R.id.header_image);
    contextAnchor = findViewById(R.id.context_anchor);
    registerForContextMenu(contextAnchor);
    // Applies any setBusy value that arrived before the anchor was found.
    contextAnchor.setEnabled(actionsEnabled);
    contextAnchor.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        openContextMenu(view);
      }
    });

    final androidx.appcompat.app.ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setDisplayShowTitleEnabled(false);
    }

    // On first creation the fragment receives the intent's extras. After recreation the fragment
    // manager has restored it, so it is only looked up by its tag.
    if (savedInstanceState == null) {
      Bundle extras = new Bundle();
      extras.putString("item", getIntent().getStringExtra("item"));
      extras.putString("parent", getIntent().getStringExtra("parent"));
      extras.putInt("io", getIntent().getIntExtra("io", 0));

      detailFragment = new DeviceSettingsFragment();
      detailFragment.setArguments(extras);
      getSupportFragmentManager().beginTransaction()
          .replace(R.id.fragment_content, detailFragment, "details")
          .commit();
    }
    else {
      detailFragment = (DeviceSettingsFragment) getSupportFragmentManager().findFragmentByTag("details");
    }

    final NavigationView navigationView = findViewById(R.id.nav_view);
    navigationView.setNavigationItemSelectedListener(this);
    navMenu = navigationView.getMenu();
    // A section passed in the intent is checked in the drawer.
    if (getIntent().hasExtra("nav_sect")) {
      selectNavSection(getIntent().getIntExtra("nav_sect", 0));
    }
  }

  @Override
  public void onCreateContextMenu(ContextMenu menu, View view, ContextMenu.ContextMenuInfo menuInfo) {
    super.onCreateContextMenu(menu, view, menuInfo);
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.context_window, menu);
    // Edit and delete are offered only when a cropped photo exists.
    menu.findItem(R.id.context_delete).setVisible(hasCroppedImage);
    menu.findItem(R.id.context_edit).setVisible(hasCroppedImage);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        onBackPressed();
        return true;
    }
    return super.onOptionsItemSelected(item);
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Clearing the flag before starting the crop stops later resumes, such as the return from
    // uCrop, from starting another crop.
    if (pendingCrop) {
      pendingCrop = false;
      startCrop();
    }
  }
}
