/*
 * Shows the device list behind a drawer, a toolbar search and a sort menu, and turns backend
 * callbacks about devices into dialogs. onCreate first checks that the EULA was accepted. Only
 * then does initViews build the views, the adapter and the drag and swipe helper, and set created;
 * onResume checks created before it attaches the adapter's collection, registers this activity as
 * certificate listener and restarts the new-device poller. Newly found devices wait in a bounded
 * queue that one scheduled task drains, one confirmation dialog at a time. Opening a device either
 * starts the detail screen or sends a login whose outcome comes back through onEvent and the three
 * runnable fields. onPause removes the listeners, cancels the poller and shuts down the scheduler.
 */
package com.garreno.si_comfort;

import android.animation.Animator;
import android.animation.ValueAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.animation.DecelerateInterpolator;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.activity.result.ActivityResult;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContracts;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.navigation.NavigationView;
import com.google.android.material.snackbar.Snackbar;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceConnectionManager;
import com.garreno.si_comfort.backend.DeviceManager;
import com.garreno.si_comfort.backend.SettingsStore;

import app.ui.GatewayCertificateDialog;
import command.DeviceCommands;

import java.security.cert.CertificateEncodingException;
import java.util.Queue;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

public class DeviceListActivity extends DrawerActivity
  implements DeviceListAdapter.AdapterCallbacks, DeviceConnectionManager.DeviceListener, DeviceManager.EventListener
{
  /**
   * Main-looper handler that moves backend callbacks and delayed UI work onto the UI thread;
   * onDestroy clears everything still queued on it.
   */
  private Handler uiHandler;

  /**
   * Drawer section last chosen in selectNavItem, passed on to the detail screen as nav_sect; the
   * starting id is the section that selectNavItem shows with the add button and that sectionMode
   * maps to adapter mode 0.
   */
  private int navSection = 2131297275;

  /**
   * Set at the end of initViews; while it is false, for example while the EULA screen is open,
   * onResume only registers the connectivity receiver.
   */
  private boolean created = false;
  /**
   * Section requested through the nav_sect extra; onResume applies its adapter mode once and then
   * resets it to 0, which there means keep the adapter's current mode.
   */
  private int pendingNavSection = 0;
  /**
   * True while the drawer-toggle animation runs, so a navigation click in that time toggles the
   * drawer instead of leaving search.
   */
  private boolean searchAnimating = false;

  /**
   * Set in onCreateOptionsMenu; selectNavItem checks it for null because a nav_sect extra is
   * handled in initViews before the menu exists.
   */
  private Menu optionsMenu;

  // drawer layout and navigation menu
  private DrawerLayout drawerLayout;
  private ActionBarDrawerToggle drawerToggle;
  private Menu navigationMenu;

  // search bar
  private LinearLayout searchBar;
  private EditText searchField;
  private ImageButton searchClearButton;
  private Toolbar toolbar;

  // list elements
  private Toolbar titleToolbar;
  private ProgressBar loadingProgress;
  private View coordinatorLayout;
  private SwipeRefreshLayout swipeRefresh;
  private FloatingActionButton addButton;

  /**
   * Package-visible so that LoginResultListener can send the login request through the adapter's
   * collection.
   */
  DeviceListAdapter deviceAdapter;

  // the currently shown snackbar
  private Snackbar snackbar;

  /**
   * Runnables posted when the backend reports the outcome of a login.
   */
  Runnable loginRunnable;
  /**
   * Posted by onEvent for a login event whose connection is not authorized.
   */
  Runnable fallbackRunnable;
  /**
   * Posted by onEvent on each bruteforce event.
   */
  Runnable bruteforceRunnable;

  /**
   * User name and request ID of the last login attempt.
   */
  String pendingLoginName;
  int pendingRequestId = 0;

  /**
   * Device confirmation dialog handling.
   * Stores devices that have been detected by the IO backend and
   * wait for the user's confirmation.
   */
  private ScheduledFuture newDevicePoller;
  /**
   * Single-thread scheduler for the new-device poller; onPause shuts it down and onResume makes a
   * new one, since a shut-down executor takes no new tasks.
   */
  private ScheduledExecutorService scheduler = Executors.newSingleThreadScheduledExecutor();
  /**
   * True while a confirmation dialog is open; the poller skips its tick then, so the prompts come
   * one after another.
   */
  private boolean dialogShowing = false;
  /**
   * Cleared before each prompt and set by an answer of either kind; the dismiss listener removes
   * the device only while it is still false.
   */
  private boolean deviceAccepted = false;
  /**
   * Holds at most 256 devices; onDeviceFound skips a device that is already queued, by the queue's
   * contains check.
   */
  private Queue pendingDevices = new ArrayBlockingQueue(256);

  private void restartActivity() {
    recreate();
  }

  @Override
  protected void onCreate(Bundle savedInstance) {
    // The theme is set before super.onCreate so it applies to every view inflated later.
    setTheme(2131886095);
    super.onCreate(savedInstance);

    uiHandler = new Handler(Looper.getMainLooper());

    // EULA
    ActivityResultLauncher<Intent> mStartForResult;

    // Initialisierung für die EULA:
    mStartForResult = registerForActivityResult(
      new ActivityResultContracts.StartActivityForResult(),
      result -> {
        handleEulaResult(result);
      }
    );

    // Views are built only once the EULA is accepted; otherwise the EULA screen starts, and on
    // acceptance handleEulaResult recreates this activity, which then takes this branch.
    if (((Application_SI)getApplication()).getSettingsStore().isEulaAccepted()){
      initViews();
    }

    else {
      mStartForResult.launch(new Intent(this, EulaActivity.class)); // hier wird die EulaActivity aufgerufen
    }
    // After a restart while a snackbar was shown, reload the device list.
    if (savedInstance != null) {
      // delrel is stored by onSaveInstanceState when a snackbar existed; the reload waits 200 ms
      // and any exception is printed, for example while deviceAdapter was never created because
      // the EULA screen is showing.
      if (savedInstance.getBoolean("delrel", false)) {
        uiHandler.postDelayed(new Runnable() {
          @Override
          public void run() {
            try {
              // Switching to the current mode reloads the list without changing the section.
              deviceAdapter.switchMode(deviceAdapter.getMode());
            } catch (Exception ex) {
              ex.printStackTrace();
            }
          }
        }, 200);
      }
    }

    // Credential and access-code dialogs that the fragment manager brings back after a restart are
    // closed, because their listeners are set only when this activity creates them.
    CredentialsDialogFragment _callback = (CredentialsDialogFragment)getSupportFragmentManager()
      .findFragmentByTag("login_a");
    if (_callback != null)
    {
      _callback.dismiss();
    }

    AccessCodeDialogFragment _callback2 = (AccessCodeDialogFragment)getSupportFragmentManager()
      .findFragmentByTag("add_ext");
    if (_callback2 != null) {
      _callback2.dismiss();
    }
  }

  /**
   * Result code 2 counts as acceptance: the flag is stored and the activity is recreated after 10
   * ms, so onCreate now takes the initViews branch. Any other result closes the whole task and
   * calls reset on the local backend.
   */
  private void handleEulaResult(
    ActivityResult result
  ) {
    if (result.getResultCode() == 2) {
      ((Application_SI) getApplication()).getSettingsStore().setEulaAccepted(true);
      new Handler().postDelayed(this::restartActivity, 10L);
    }
    else {
      finishAffinity();
      ((DeviceConnectionManager)((Application_SI)getApplication()).getLocalBackend()).reset();
    }
  }
  /**
   * Inflates the layout and wires the toolbar, add button, list, drawer and search bar. It must
   * run before anything that uses these fields, and it sets created as its last step.
   */
  private void initViews()
  {
    setContentView(2131492910);
    coordinatorLayout = findViewById(R.id.coordinator);
    toolbar = findViewById(2131298054);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowTitleEnabled(false);
    toolbar.setLogo(2131231095);
    addButton = findViewById(2131296621);
    // Opens the access-code dialog under the tag add_ext; onCreate closes a restored copy of it. A
    // non-empty code is sent through the adapter's collection, and nothing is sent while the
    // adapter has no collection.
    addButton.setOnClickListener(
      new View.OnClickListener() {
        @Override
        public void onClick(View v) {
          final AccessCodeDialogFragment _callback = AccessCodeDialogFragment.newInstance();
          _callback.setListener(
            new AccessCodeDialogFragment.CodeEntryListener() {
              @Override
              public void onCodeEntered(String acsCode, int accNum) {
                if (acsCode != null && !acsCode.equals("") && deviceAdapter.getCollection() != null)
                {
                  deviceAdapter.getCollection().sendAcsCommand(acsCode, accNum);
                }
              }
            }
          );
          _callback.show(getSupportFragmentManager(), "add_ext");
        }
      }
    );

    loadingProgress = findViewById(2131297193);
    // The spinner stays until a list section, a pull-to-refresh or this 10-second timeout hides
    // it; each of these also brings back the add button, except a list section, which sets the
    // button itself.
    loadingProgress.setVisibility(View.VISIBLE);
    new Handler(Looper.myLooper()).postDelayed(
      new Runnable() {
        @Override
        public void run() {
          if (loadingProgress.getVisibility() == View.VISIBLE) {
            loadingProgress.setVisibility(View.GONE);
            addButton.show();
          }
        }
      },
      TimeUnit.SECONDS.toMillis(10)
    );

    RecyclerView recyclerView = findViewById(2131296490);
    // Creates deviceAdapter, which selectNavItem below and setupSearchBar need, so this must come
    // first.
    setupRecyclerView(recyclerView);

    titleToolbar = findViewById(2131296796);

    // load drawer layout and navigation menu
    drawerLayout = findViewById(2131296601);
    drawerToggle = new ActionBarDrawerToggle(this, drawerLayout,
                                                                 toolbar,
                                                                 2131821862,
                                                                 2131821861);
    drawerLayout.addDrawerListener(drawerToggle);
    drawerToggle.syncState();
    NavigationView navigationView = findViewById(2131297261);
    navigationView.setNavigationItemSelectedListener(this);
    navigationMenu = navigationView.getMenu();
    // A section passed in the nav_sect extra is selected now and also kept in pendingNavSection,
    // so onResume switches the adapter to its mode again.
    if (getIntent().hasExtra("nav_sect"))
    {
      pendingNavSection = getIntent().getIntExtra("nav_sect", 0);
      selectNavItem(pendingNavSection);
    }

    setupSearchBar();
    created = true;
  }

  /**
   * Only the dialog's button stores androidversionpopupShown, so closing the dialog any other way
   * lets onResume show it again on the next resume.
   */
  private void showAndroidVersionNotice(){
    // show android version hint, if required
    final SharedPreferences prefs = this.getSharedPreferences("AndroidVersionPopupPrefs", Context.MODE_PRIVATE);

    AlertDialog.Builder dialogBuilder = new AlertDialog.Builder(DeviceListActivity.this);
    dialogBuilder.setTitle("Hinweis:");
    dialogBuilder.setMessage("Ab dem n\u00e4chsten Update, werden alle Android Versionen unter Android 12 nicht mehr unterst\u00fctzt! \n\n" +
      "Sollten Sie unseren Dienst weiterhin nutzen wollen, aktualisieren Sie Ihr Betriebssystem!");
    dialogBuilder.setPositiveButton("Verstanden", new DialogInterface.OnClickListener() {
      public void onClick(DialogInterface dialog, int whichButton) {
        SharedPreferences.Editor editor = prefs.edit();
        editor.putBoolean("androidversionpopupShown", true);
        editor.apply();
        dialog.dismiss();
      }
    });
    AlertDialog b = dialogBuilder.create();
    b.show();
  }

  /**
   * ItemTouchHelper bound to a DeviceTouchCallback for the given adapter, so that gestures on list
   * rows go to that adapter.
   */
  private class DeviceTouchHelperAttacher extends ItemTouchHelper
  {
    public DeviceTouchHelperAttacher(DeviceListAdapter listAdapter) {
      super(new DeviceTouchCallback(listAdapter));
    }
  }

  /**
   * Maps drag to reordering and swipe to removal with undo, and decides for each row which of the
   * two gestures it allows.
   */
  private class DeviceTouchCallback extends ItemTouchHelper.Callback
  {
    DeviceListAdapter adapter;

    public DeviceTouchCallback(DeviceListAdapter listAdapter) {
      adapter = listAdapter;
    }

    @Override
    public boolean onMove(RecyclerView recyclerView,
                     RecyclerView.ViewHolder dragged, RecyclerView.ViewHolder target) {
      // Positions are read when the move happens; returning true tells ItemTouchHelper that the
      // move was applied.
      adapter.moveItem(dragged.getAdapterPosition(), target.getAdapterPosition());
      return true;
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
      adapter.removeWithUndo(viewHolder.getAdapterPosition());
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
      // Drag is allowed only when the list is neither filtered nor sorted and the adapter is not
      // in mode 1, the mode sectionMode gives the section with the restore action.
      int dragFlags = 0;
      if (!adapter.isFiltering() && !adapter.isSorted() && adapter.getMode() != 1) {
        dragFlags = ItemTouchHelper.UP | ItemTouchHelper.DOWN;
      }

      int swipeFlags = 0;
      // Swipe is blocked while the adapter reports a recent removal, and for rows whose item
      // reports isValid, the same check that onItemMenu uses to skip group headers.
      if (!adapter.recentlyRemoved() && !((DeviceListAdapter.BaseViewHolder)viewHolder).getItem().isValid()) {
        swipeFlags = ItemTouchHelper.START | ItemTouchHelper.END;
      }

      return ItemTouchHelper.Callback.makeMovementFlags(dragFlags, swipeFlags);
    }

    @Override
    public boolean isLongPressDragEnabled() {
      return true;
    }
  }

  /**
   * Checks the device certificate. The first received certificate is stored, a changed one
   * has to be confirmed by the user.
   * @param device Device instance to validate
   * @return false while a changed certificate awaits the user's decision
   */
  @Override
  public boolean shouldConnect(final Device device) {
    // check if a certificate is already known
    if (device.getCertBytes() != null) {
      // check if device certificate changed
      if (!device.getCertificate().equals(device.parseCertificate())) {
        // The new certificate is encoded now so that the later dialog callback can store the
        // bytes; if encoding fails, the value stays null.
        byte[] enc = null;
        try {
          enc = device.getCertificate().getEncoded();
        } catch (CertificateEncodingException ignore) {}
        final byte[] encodedCert = enc;
        // Dialogs have to run on the main thread, so the warning is posted to uiHandler and false
        // is returned at once, without waiting for the user's answer.
        uiHandler.post(new Runnable() {
          @Override
          public void run() {
            Context context = DeviceListActivity.this;
            // warn the user that the device certificate changed
            AlertDialog.Builder builder
              = new AlertDialog.Builder(context, 2131886093);
            builder.setTitle(2131821163)
              .setMessage(getString(2131821162,
                               device.getName2(), device.getSerial()))
              .setCancelable(false).setNegativeButton(2131821160,
                              new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                  // Rejecting removes the device from the backend and then asks
                                  // the backend to refresh it.
                                  DeviceManager backend = ((Application_SI)getApplication()).getLocalBackend();
                                  backend.removeDevice(device);
                                  backend.refreshDevice(device);
                                }
                              }).setPositiveButton(2131821159,
                                   new DialogInterface.OnClickListener() {
                                     @Override
                                     public void onClick(DialogInterface dialog, int which) {
                                       // Accepting opens a second confirmation, and only its OK
                                       // button stores the new certificate; its cancel button
                                       // behaves like rejecting.
                                       final AlertDialog.Builder builder
                                         = new AlertDialog.Builder(DeviceListActivity.this, 2131886093);
                                       builder.setTitle(2131821163)
                                         .setMessage(2131821161)
                                         .setPositiveButton(android.R.string.ok,
                                                new DialogInterface.OnClickListener() {
                                                  @Override
                                                  public void onClick(DialogInterface dialog, int which) {
                                                    // The backend's own record of the device gets the
                                                    // new bytes and is written to the settings store and
                                                    // saved.
                                                    final Device cd =
                                                      ((Application_SI)DeviceListActivity.this.getApplication())
                                                        .getLocalBackend().getDevice(device);
                                                    cd.setCertBytes(encodedCert);
                                                    SettingsStore ip = ((Application_SI)getApplication()).getSettingsStore();
                                                    ip.updateDevice(cd);
                                                    ip.save();
                                                  }
                                                }
                                            )
                                         .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                                           @Override
                                           public void onClick(DialogInterface dialog, int which) {
                                             DeviceManager backend = ((Application_SI) getApplication()).getLocalBackend();
                                             backend.removeDevice(device);
                                             backend.refreshDevice(device);
                                           }
                                         });
                                       builder.show();
                                     }
                                   });
            final AlertDialog dialog = builder.create();
            dialog.show();
          }
        });
        return false;
      }
    }
    else {
      // connected for the first time. Save the certificate as current one.
      device.setEncodedCertificate(device.getCertificate());
      // First connection: the certificate is stored without asking and the connection goes ahead.
      SettingsStore ip = ((Application_SI)this.getApplication()).getSettingsStore();
      ip.updateDevice(device);
      ip.save();
    }
    return true;
  }

  /**
   * One snackbar is kept at a time: a shown one is dismissed before the new one is made, and the
   * field always holds the latest.
   */
  @Override
  public void showUndoSnackbar(int resid, Snackbar.Callback dismiss) {
    // close previous snackbar before showing another one
    if (snackbar != null && snackbar.isShown()) {
      snackbar.dismiss();
    }
    snackbar = Snackbar.make(coordinatorLayout, resid, Snackbar.LENGTH_LONG);
    snackbar.addCallback(dismiss);
    snackbar.show();
  }

  @Override
  public void showSnackbar(int resid, String message, int buttonResId, View.OnClickListener callback,
                           Snackbar.Callback dismiss) {
    // close previous snackbar before showing another one
    if (snackbar != null && snackbar.isShown()) {
      snackbar.dismiss();
    }
    // The string resource is formatted with message as its argument; the action button runs
    // callback.
    snackbar = Snackbar.make(coordinatorLayout, getString(resid, message), Snackbar.LENGTH_LONG);
    snackbar.setAction(buttonResId, callback);
    snackbar.addCallback(dismiss);
    snackbar.show();
  }

  @Override
  public void showActionSnackbar(int resid, int buttonResId,
                                 View.OnClickListener callback, Snackbar.Callback dismiss) {
    // close previous snackbar before showing another one
    if (snackbar != null && snackbar.isShown()) {
      snackbar.dismiss();
    }

    // Same as showSnackbar, but with a message that takes no format argument.
    snackbar = Snackbar.make(coordinatorLayout, getString(resid), Snackbar.LENGTH_LONG);
    snackbar.setAction(buttonResId, callback);
    snackbar.addCallback(dismiss);
    snackbar.show();
  }

  /**
   * Creates the adapter, attaches drag and swipe handling and sets up pull-to-refresh; its fields
   * are used by setupSearchBar and selectNavItem afterwards.
   */
  private void setupRecyclerView(RecyclerView recyclerView) {
    deviceAdapter = new DeviceListAdapter(this, this);
    recyclerView.setAdapter(deviceAdapter);

    DeviceTouchHelperAttacher attacher = new DeviceTouchHelperAttacher(deviceAdapter);
    attacher.attachToRecyclerView(recyclerView);
    // Returning true lets RecyclerView reuse the same holder for a change, so updated rows redraw
    // in place instead of cross-fading.
    recyclerView.setItemAnimator(new DefaultItemAnimator() {
      @Override // disable ChangeAnimation for Updating Elements
      public boolean canReuseUpdatedViewHolder(RecyclerView.ViewHolder viewHolder) {
        return true;
      }
    });

    swipeRefresh = findViewById(2131297499);
    swipeRefresh.setColorSchemeResources(2131099734, 2131099735);
    swipeRefresh.setOnRefreshListener(
      new SwipeRefreshLayout.OnRefreshListener() {
        @Override
        public void onRefresh() {
          // No reload while the adapter reports a recent removal; the refresh spinner is stopped
          // at once.
          if (deviceAdapter.recentlyRemoved()) {
            swipeRefresh.setRefreshing(false);
            return;
          }
          if (loadingProgress.getVisibility() == View.VISIBLE) {
            loadingProgress.setVisibility(View.GONE);
            addButton.show();
          }
          // Reloads the current mode; the spinner is stopped after a fixed 2 seconds, not when the
          // reload completes.
          deviceAdapter.switchMode(deviceAdapter.getMode());

          uiHandler.postDelayed(
            new Runnable() {
              @Override
              public void run() {
                swipeRefresh.setRefreshing(false);
              }
            },
            2 * 1000
          );
        }
      }
    );
  }

  /**
   * Entering search locks the drawer, hides the two toolbar actions and the logo, and animates the
   * toggle. Leaving search unlocks the drawer, animates back and hides the keyboard at once, and
   * restores the bar, actions and logo 200 ms later.
   */
  public void setSearchMode(boolean enabled) {
    if (enabled) {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_LOCKED_CLOSED);
      
      optionsMenu.findItem(2131296334).setVisible(false);
      optionsMenu.findItem(2131296336).setVisible(false);
      searchBar.setVisibility(View.VISIBLE);
      toolbar.setLogo(null);
      animateDrawerToggle(true, drawerToggle, true);
      searchField.requestFocus();
 
      // A synthetic touch down and up on the field 200 ms later acts like a user tap, which makes
      // the soft keyboard open.
      new Handler().postDelayed(
        new Runnable() {
          @Override
          public void run() {
            searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                             SystemClock.uptimeMillis(),
                                                             MotionEvent.ACTION_DOWN,
                                                             0, 0, 0));
            searchField.dispatchTouchEvent(MotionEvent.obtain(SystemClock.uptimeMillis(),
                                                              SystemClock.uptimeMillis(),
                                                              MotionEvent.ACTION_UP,
                                                              0, 0, 0));


          }
        }, 200);
    }
    else {
      drawerLayout.setDrawerLockMode(DrawerLayout.LOCK_MODE_UNLOCKED);
      // Clearing the text also resets the adapter filter through the text watcher before the bar
      // is hidden.
      searchField.postDelayed(
        new Runnable() {
          @Override
          public void run() {
            searchField.setText("");
            searchBar.setVisibility(View.GONE);
            optionsMenu.findItem(2131296334).setVisible(true);
            optionsMenu.findItem(2131296336).setVisible(true);
            toolbar.setLogo(2131231095);
          }
        }, 200);
      animateDrawerToggle(false, drawerToggle, true);
      InputMethodManager imm =
        (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);
      imm.hideSoftInputFromWindow(searchField.getWindowToken(), 0);
    }
  }

  /**
   * Sends the chosen variant index, then a device name based on it, then opens the Wi-Fi wizard.
   * Index 0 takes a fixed string; any other index takes that entry of the array, so choosing the
   * third entry sends variant 2 and the array's entry 2 as the name.
   */
  public void showVariantDialog(final Device device) {
    // Shared holder so the list click and the OK click see the same selection.
    final SwitchBinder.SelectionHolder selection
      = new SwitchBinder.SelectionHolder();
    final AlertDialog.Builder db
      = new AlertDialog.Builder(this, 2131886093);
    db.setTitle(2131822087)
      .setSingleChoiceItems(2130903092, 0, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          selection.index = which;
        }
      })
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ((Application_SI)getApplication())
            .getLocalBackend()
            .sendJson(device,
                        DeviceCommands.paramCommand("setDeviceParams",
                                                    "variant",
                                                    selection.index).payload);

          String[] vals = getResources().getStringArray(2130903092);
          String name = selection.index == 0
            ? getString(2131821714) : vals[selection.index];

          // Write variant based device name
          ((Application_SI)getApplication())
            .getLocalBackend()
            .sendJson(device,
                        DeviceCommands.paramCommand("setDeviceParams",
                                                    "devicename",
                                                    name).payload);

          openWiFiWizard(device);
        }
      })
      .setNegativeButton(android.R.string.cancel, null)
      .show();
  }

  public void openWiFiWizard(Device dev) {
    // The device is passed as its toString form under item, with init set to true.
    Intent intent = new Intent(this, WiFiWizardActivity.class);
    intent.putExtra("item", dev.toString());
    intent.putExtra("init", true);
    this.startActivity(intent);
  }

  @Override
  public Context getContext() {
    return this;
  }

  /**
   * Moves the toggle icon by feeding slide offsets to onDrawerSlide, from 0 to 1 when entering
   * search and from 1 to 0 when leaving, over 300 ms. With animate false nothing happens and
   * searchAnimating is left as it is.
   */
  private void animateDrawerToggle(boolean isSearch, final ActionBarDrawerToggle drawerToggle,
                                   final boolean animate) {
    if (animate) {
      ValueAnimator animator = ValueAnimator.ofFloat(isSearch ? 0f : 1.0f, isSearch ? 1.0f : 0f);
      animator.setDuration(300);
      animator.setInterpolator(new DecelerateInterpolator());
      animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
        @Override
        public void onAnimationUpdate(ValueAnimator animation) {
          float slideOffset = (Float) animation.getAnimatedValue();
          drawerToggle.onDrawerSlide(null, slideOffset);
        }
      });
      animator.addListener(new Animator.AnimatorListener() {
        @Override
        public void onAnimationStart(Animator a) {}
        @Override
        public void onAnimationEnd(Animator a) { searchAnimating = false; }
        @Override
        public void onAnimationCancel(Animator a) {}
        @Override
        public void onAnimationRepeat(Animator a) {}
      });
      // Set before start; only onAnimationEnd clears it again.
      searchAnimating = true;
      animator.start();
    }
  }

  @Override
  public void onBackPressed() {
    // Back closes the open drawer first, then leaves search, and only then finishes the screen.
    if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
      drawerLayout.closeDrawer(GravityCompat.START);
    } else if (searchBar.getVisibility() == View.VISIBLE) {
      setSearchMode(false);
    } else {
      super.onBackPressed();
    }
  }

  /**
   * The search views sit inside the toolbar; the navigation icon exits search while the search bar
   * is shown and toggles the drawer otherwise.
   */
  protected void setupSearchBar() {
    searchBar = toolbar.findViewById(2131297368);
    searchField = toolbar.findViewById(2131297371);
    searchClearButton = toolbar.findViewById(2131297366);

    toolbar.setNavigationOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (!searchAnimating && searchBar.getVisibility() == View.VISIBLE) {
          setSearchMode(false);
        } else {
          if (drawerLayout.isDrawerOpen(GravityCompat.START)) {
            drawerLayout.closeDrawer(GravityCompat.START);
          } else {
            drawerLayout.openDrawer(GravityCompat.START);
          }
        }
      }
    });

    searchField.addTextChangedListener(new TextWatcher() {
      @Override
      public void beforeTextChanged(CharSequence s, int start, int count, int after) {

      }

      @Override
      public void onTextChanged(CharSequence s, int start, int before, int count) {
        // Each text change filters the adapter with the whole current text, including the empty
        // text set by the clear button.
        deviceAdapter.filter(s.toString());
      }

      @Override
      public void afterTextChanged(Editable s) {

      }
    });

    searchClearButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        searchField.setText("");
      }
    });

    // Long press shows the content description in a toast placed at the view's left edge, 28 dp
    // below its top in window coordinates.
    View.OnLongClickListener callback = new View.OnLongClickListener() {
      @Override
      public boolean onLongClick(View v) {
        String mDescription = v.getContentDescription().toString();
        if (!TextUtils.isEmpty(mDescription)) {
          int[] location = new int[2];
          v.getLocationInWindow(location);
          Toast toast = Toast.makeText(DeviceListActivity.this, mDescription,
                                       Toast.LENGTH_SHORT);
          toast.setGravity(Gravity.TOP | Gravity.START, location[0],
                           location[1] + (int) SwitchBinder.dpToPx(28, DeviceListActivity.this));
          toast.show();
        }
        return true;
      }
    };
    searchClearButton.setOnLongClickListener(callback);
  }

  @Override
  public boolean onNavigationItemSelected(MenuItem item) {
    // Closes the drawer and any snackbar before the section switch.
    DrawerLayout drawerLayout = findViewById(2131296601);
    drawerLayout.closeDrawer(GravityCompat.START);
    if (snackbar != null && snackbar.isShown()) {
      snackbar.dismiss();
    }
    return selectNavItem(item.getItemId());
  }

  /**
   * Stores the id as navSection, then switches the adapter mode for the three list sections or
   * starts another screen for the rest; returns false for an id it does not handle. The restore
   * action is visible only in the section that sectionMode maps to 1.
   */
  public boolean selectNavItem(int itemId) {
    navSection = itemId;
    switch (itemId) {
      // Section in adapter mode 2: title toolbar shown, add button and restore action hidden,
      // spinner hidden.
      case 2131297269: {
        navigationMenu.findItem(itemId).setChecked(true);
        deviceAdapter.switchMode(sectionMode(itemId));

        addButton.hide();
        titleToolbar.setVisibility(View.VISIBLE);
        titleToolbar.setTitle(2131821592);
        if (optionsMenu != null) {
          // the restore action is hidden in groups mode
          optionsMenu.findItem(2131296332).setVisible(false);
        }

        loadingProgress.setVisibility(View.GONE);
        return true;
      }
      // Section in adapter mode 1: title toolbar shown and restore action visible, add button and
      // spinner hidden.
      case 2131297271: {
        navigationMenu.findItem(itemId).setChecked(true);
        deviceAdapter.switchMode(sectionMode(itemId));

        addButton.hide();
        titleToolbar.setVisibility(View.VISIBLE);
        titleToolbar.setTitle(2131821905);
        if (optionsMenu != null) {
          // the restore action is visible in user mode
          optionsMenu.findItem(2131296332).setVisible(true);
        }

        loadingProgress.setVisibility(View.GONE);
        return true;
      }
      // Section in adapter mode 0: add button shown, title toolbar and restore action hidden; the
      // spinner is left as it is.
      case 2131297275: {
        navigationMenu.findItem(itemId).setChecked(true);
        deviceAdapter.switchMode(sectionMode(itemId));

        addButton.show();
        titleToolbar.setVisibility(View.GONE);

        if (optionsMenu != null) {
          // the restore action is hidden in main mode
          optionsMenu.findItem(2131296332).setVisible(false);
        }

        return true;
      }
      case 2131297273: {
        Intent intent = new Intent(this, InfoActivity.class);
        startActivity(intent);
        return true;
      }
      // Link sections open the URL held in a string resource through an ACTION_VIEW intent.
      case 2131297270: {
        String url = getString(2131821873);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
      case 2131297272: {
        String url = getString(2131821874);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
      case 2131297274: {
        String url = getString(2131821875);
        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        return true;
      }
    }
    return false;
  }

  /**
   * Runs after the adapter may already hold a mode and a sort order, so after tinting the three
   * icons it sets restore visibility and the checked sort entry from adapter state. Sort modes 1
   * to 4 check their own entry; any other value checks the entry that onOptionsItemSelected maps
   * to sortAndGroup(0).
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu) {
    // Inflate the menu; this adds items to the action bar if it is present.
    getMenuInflater().inflate(2131558401, menu);
    optionsMenu = menu;
    optionsMenu.findItem(2131296334).getIcon().setColorFilter(ContextCompat.getColor(this, 2131099752), PorterDuff.Mode.SRC_ATOP);
    optionsMenu.findItem(2131296336).getIcon().setColorFilter(ContextCompat.getColor(this, 2131099752), PorterDuff.Mode.SRC_ATOP);
    optionsMenu.findItem(2131296332).getIcon().setColorFilter(ContextCompat.getColor(this, 2131099752), PorterDuff.Mode.SRC_ATOP);
    switch (deviceAdapter.getMode()) {
      case 0:
        // the restore action is not visible in main control mode
        optionsMenu.findItem(2131296332).setVisible(false);
        break;
      case 2:
        // the restore action is not visible in group mode
        optionsMenu.findItem(2131296332).setVisible(false);
        break;
      case 1:
        // the restore action is visible in user mode
        optionsMenu.findItem(2131296332).setVisible(true);
        break;
    }
    switch (deviceAdapter.getSortMode()) {
      case 1:
        optionsMenu.findItem(2131296338).setChecked(true);
        break;
      case 2:
        optionsMenu.findItem(2131296339).setChecked(true);
        break;
      case 3:
        optionsMenu.findItem(2131296337).setChecked(true);
        break;
      case 4:
        optionsMenu.findItem(2131296340).setChecked(true);
        break;
      default:
        optionsMenu.findItem(2131296341).setChecked(true);
        break;
    }
    return true;
  }

  @Override
  public boolean onOptionsItemSelected(final MenuItem item) {
    // Handle item selection
    switch (item.getItemId()) {
      case 2131296334: {
        setSearchMode(true);
        return true;
      }
      case 2131296341: {
        item.setChecked(true);
        deviceAdapter.sortAndGroup(0);
        return true;
      }
      case 2131296338: {
        item.setChecked(true);
        deviceAdapter.sortAndGroup(1);
        return true;
      }
      case 2131296339: {
        item.setChecked(true);
        deviceAdapter.sortAndGroup(2);
        return true;
      }
      case 2131296337: {
        item.setChecked(true);
        deviceAdapter.sortAndGroup(3);
        return true;
      }
      case 2131296340: {
        item.setChecked(true);
        deviceAdapter.sortAndGroup(4);
        return true;
      }
      // Restore asks for confirmation before removeAllDevices; the negative button only closes the
      // dialog.
      case 2131296332:
        new AlertDialog.Builder(this)
          .setTitle(2131821262)
          .setMessage(2131821261)
          .setPositiveButton(2131821303,
                                 new DialogInterface.OnClickListener() {
                                   public void onClick(DialogInterface dialog, int which) {
                                     deviceAdapter.removeAllDevices();
                                   }
                                 })
          .setNegativeButton(2131821288, null)
          .show();
        break;

      default:
        return super.onOptionsItemSelected(item);
    }
    return true;
  }

  /**
   * Queues the device once and starts the poller if none runs. While the 256-slot queue is full,
   * add throws and the loop tries again until the poller has taken a device out.
   */
  @Override
  public void onDeviceFound(Device device) {
    // add the device to the pending queue, in order to handle it once the current pending prompt has
    // been dismissed.
    boolean success = true;
    do {
      try {
        if (!pendingDevices.contains(device)) {
          pendingDevices.add(device);
        }
        success = true;
      } catch (IllegalStateException ise) {
        // queue is full, try again
        success = false;
      }
    } while (!success);
    pollPendingDevices();
  }

  /**
   * One poller serves all devices. It starts immediately, then runs every second until onPause
   * cancels it; while the list is paused the devices wait in the queue for onResume.
   */
  private synchronized void pollPendingDevices() {
    // The check and the start run under the same lock as the cancel and shutdown in onPause, so a
    // scheduler shut down there gets no new poller.
    if (newDevicePoller == null && !scheduler.isShutdown()) {
      // start the scheduler to poll the queue for new devices in order to request activation
      newDevicePoller = scheduler.scheduleAtFixedRate(new Runnable() {
        @Override
        public void run() {
          // Runs on the scheduler thread each second; while a prompt is open, queued devices wait
          // for a later tick.
          if (dialogShowing) return;
          final Device next = (Device) pendingDevices.poll();
          if (next == null) return;
          final DeviceConnectionManager connectionManager = (DeviceConnectionManager)
            ((Application_SI)getApplication()).getLocalBackend();

          // create the dialog and fill it with the necessary content
          ConfirmDialogFragment dlg = ConfirmDialogFragment.newInstance(
            next.getTypeName(), next.getName2(), next.getSerial());
          // handle new device activation or removal
          dlg.setListener(
            new ConfirmDialogFragment.ConfirmListener() {
              @Override
              public void onConfirm(boolean accept) {
                // Either answer passes accept or reject to the connection manager and marks the
                // prompt answered, so the dismiss listener keeps the device.
                connectionManager.setDeviceActive(accept, next);
                deviceAccepted = true;
              }
            });
          // handle device removal in case the dialog has been dismissed
          dlg.setDismissListener(
            new DialogInterface.OnDismissListener() {
              @Override
              public void onDismiss(DialogInterface dialog) {
                // Dismissing without an answer removes the device; in both cases the next tick may
                // show the next queued device.
                dialogShowing = false;
                if (!deviceAccepted) {
                  connectionManager.removeDevice(next);
                }
              }
            });
          // Set before showing so that the next tick, one second later, does not open a second
          // prompt.
          dialogShowing = true;
          deviceAccepted = false;
          dlg.show(getSupportFragmentManager(), "new_device");
        }
      },
        0, 1, TimeUnit.SECONDS);
    }
  }

  /**
   * Opens a device from the list. It stops at headers and at status code 0, and asks for a login
   * unless isSetupDone is set.
   */
  @Override
  public void onItemMenu(int pos, final DeviceListAdapter.BaseViewHolder holder) {
    // ignore group header items
    if (holder.getItem().isValid()) return;
    final DeviceListAdapter.DeviceViewHolder devHolder = (DeviceListAdapter.DeviceViewHolder)holder;
    // Status code 0 only shows an information dialog and opens nothing.
    if (devHolder.getItem().state_state() == 0) {
      new AlertDialog.Builder(this, 2131886093)
        .setTitle(2131821661)
        .setMessage(2131821660)
        .setPositiveButton(android.R.string.ok, null)
        .show();
      return;
    }

    final Context context = holder.itemView.getContext();

    // A device with setup done opens the detail screen directly; io is 0 when the adapter shows
    // the local backend and 1 otherwise.
    if (devHolder.getItem().isSetupDone()) {
      if (snackbar != null && snackbar.isShown()) {
        snackbar.dismiss();
      }

      Intent intent = new Intent(context, DeviceDetailActivity.class);
      intent.putExtra("item", deviceAdapter.get(pos).toString());
      // 0 for the local backend, 1 otherwise
      intent.putExtra("io", deviceAdapter.getCollection() == ((Application_SI)getApplication()).getLocalBackend() ? 0 : 1);
      intent.putExtra("nav_sect", navSection);
      context.startActivity(intent);
    }
    else {
      // the device has a password, so ask for or use sign-in code
      AlertDialog.Builder
        _dlgBuilder = new AlertDialog.Builder(context, 2131886093);
      // The positive button starts the login through DeviceOptionClickListener; the neutral button
      // opens the detail screen after a second confirmation, without a login.
      _dlgBuilder
          .setTitle(2131821668)
          .setMessage(2131821667)
          .setPositiveButton(2131821303, new DeviceOptionClickListener(this, devHolder, context))
          .setNeutralButton(2131821298, new DialogInterface.OnClickListener() {
                 @Override
                 public void onClick(DialogInterface dialogInterface, int i) {
                   final AlertDialog.Builder b
                       = new AlertDialog.Builder(context, 2131886093);
                   b.setTitle(2131821663)
                       .setMessage(2131821662)
                       .setPositiveButton(2131821303,
                                              new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialogInterface,
                                                                    int i) {
                                                  Intent intent = new Intent(context,
                                                                             DeviceDetailActivity.class);
                                                  intent.putExtra("item", devHolder.getItem().toString());
                                                  intent.putExtra("io", deviceAdapter.getCollection() == ((Application_SI)getApplication()).getLocalBackend() ? 0 : 1);
                                                  intent.putExtra("nav_sect", navSection);
                                                  context.startActivity(intent);
                                                }
                                              })
                       .setNegativeButton(2131821288, null);
                   final AlertDialog dialog = b.show();
                 }
               })
          .setNegativeButton(2131821288, null);
      final AlertDialog dialog = _dlgBuilder.show();
    }
  }

  @Override
  protected void onDestroy() {
    // Clears pending reloads and posted login results so that none of them runs after the activity
    // is destroyed.
    uiHandler.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  @Override
  protected void onPause() {
    super.onPause();

    ((Application_SI)getApplication()).getLocalBackend().removeEventListener(this);
    // The adapter is null when the views were never built, for example while the EULA screen is
    // open.
    if (deviceAdapter != null) {
      deviceAdapter.detachListener();
    }
    ((Application_SI)getApplication()).getLocalBackend().setConnected(false);
    // Same lock as pollPendingDevices; cancel(false) lets a running tick finish, and after
    // shutdown onResume has to create a new scheduler.
    synchronized (this) {
      if (newDevicePoller != null) {
        newDevicePoller.cancel(false);
        newDevicePoller = null;
      }
      scheduler.shutdown();
    }

    if (snackbar != null) {
      snackbar.dismiss();
    }

    // Paired with the registration at the start of onResume, which happens even when created is
    // false.
    unregisterReceiver(connectivityReceiver);
  }

  @Override
  protected void onResume() {
    super.onResume();
    registerReceiver(connectivityReceiver,
                     new IntentFilter(ConnectivityManager.CONNECTIVITY_ACTION));
    if (!created) return;

    // Replaces the scheduler that onPause shut down, so the poller can start again.
    if (scheduler == null || scheduler.isShutdown()) {
      scheduler = Executors.newSingleThreadScheduledExecutor();
    }
    // Devices queued before the pause are offered again from here.
    pollPendingDevices();

    // The listener is set before the collection starts connecting, so the first connection's
    // certificate is checked too.
    ((DeviceConnectionManager)((Application_SI)getApplication()).getLocalBackend()).setListener(this);
    // In mode 1 the collection is not attached here.
    if (deviceAdapter.getMode() != 1) {
      deviceAdapter.attachCollection();
    }

    // A pending nav_sect section sets the mode once; otherwise the current mode is reloaded.
    deviceAdapter.switchMode(pendingNavSection == 0 ?
                                 deviceAdapter.getMode() : sectionMode(pendingNavSection));
    pendingNavSection = 0;

    // show android version hint, if required
    final SharedPreferences prefs = this.getSharedPreferences("AndroidVersionPopupPrefs", Context.MODE_PRIVATE);
    // The value is true once the notice was confirmed with its button; until then the notice shows
    // on every resume.
    boolean isFirstRun = prefs.getBoolean("androidversionpopupShown", false);
    if(!isFirstRun){
      showAndroidVersionNotice();
    }
  }

  /**
   * The adapter mode of a drawer section, for selectNavItem and for onResume.
   */
  private int sectionMode(int section) {
    // For example, the id 2131297271 gives 1, and every id other than the two listed gives 0,
    // including ids that are not list sections.
    return section == 2131297269 ? 2 : section == 2131297271 ? 1 : 0;
  }

  @Override
  protected void onSaveInstanceState(Bundle instance) {
    super.onSaveInstanceState(instance);
    // remember a shown snackbar, so the list gets reloaded after the restart
    if (snackbar != null) {
      instance.putBoolean("delrel", true);
    }
  }

  /**
   * Resets the local backend when the broadcast reports no connectivity, and reloads the list when
   * the active network is connected; an empty list is reloaded 20 ms later instead of at once.
   */
  private BroadcastReceiver connectivityReceiver = new BroadcastReceiver() {
    private void reload() {
      deviceAdapter.switchMode(deviceAdapter.getMode());
    }
    @Override
    public void onReceive(Context context, Intent intent)
    {
      if (intent.getBooleanExtra(ConnectivityManager.EXTRA_NO_CONNECTIVITY, false)) {
        ((DeviceConnectionManager)((Application_SI)getApplication()).getLocalBackend()).reset();
      }
      else {
        NetworkInfo activeNetwork =
          ((ConnectivityManager)getSystemService(Context.CONNECTIVITY_SERVICE))
            .getActiveNetworkInfo();
        if (activeNetwork != null) {
          if (activeNetwork.isConnected()) {
            if (deviceAdapter != null) {
              if (deviceAdapter.getItemCount() == 0) {
                uiHandler.postDelayed(
                  new Runnable() {
                    @Override
                    public void run() {
                      reload();
                    }}, 20);
              }
              else {
                deviceAdapter.switchMode(deviceAdapter.getMode());
              }
            }
          }
        }
      }
    }
  };

  @Override
  public void onDeviceNotice(final Device device, final boolean success) {
    // Can be called from a backend thread, so the dialog is posted to the main looper; it is
    // skipped while the activity is finishing, and errors while showing it are ignored.
    new Handler(Looper.getMainLooper()).post(new Runnable() {
      @Override
      public void run() {
        try {
          if (isFinishing()) {
            return;
          }
          new AlertDialog.Builder(DeviceListActivity.this, 2131886093)
            .setTitle(2131821242)
            .setMessage(getString(success ? 2131821243 : 2131821241,
                             device.getTypeName(), device.getSerial()))
            .setPositiveButton(android.R.string.ok, null)
            .show();
        } catch (Exception ex) {}
      }
    });
  }

  @Override
  public void onDeviceReady(Device device) {
    // Marks the device and redraws the whole list so that its connecting state shows.
    device.setConnecting(false);
    deviceAdapter.notifyDataSetChanged();
  }

  @Override
  public void onDeviceConnecting(Device device) {
    device.setConnecting(true);
    deviceAdapter.notifyDataSetChanged();
  }

  @Override
  public void onEvent(final Device device, String eventType, Object eventArg) {
    // Only bruteforce and login events are handled; login success is read from the connection's
    // authorized flag. LoginResultListener sets the runnables just before it sends the request.
    switch (eventType) {
      case "bruteforce":
        uiHandler.post(bruteforceRunnable);
        break;
      case "login":
        if (device.getConnection().authorized && loginRunnable != null) { // login succeeded
          uiHandler.post(loginRunnable);
        }
        else if (fallbackRunnable != null){
          uiHandler.post(fallbackRunnable);
        }
        break;
    }
  }

  @Override
  public void onItemAction(int i, DeviceListAdapter.BaseViewHolder baseViewHolder) {
    // nothing.
  }

  @Override
  public void onStateCode(Device device, int code) {
    // The OK button sends resetFallback for the device; any exception while building the dialog is
    // ignored.
    try {
      new AlertDialog.Builder(this, 2131886093)
      .setTitle(2131821189)
      .setMessage(getString(2131821188,
                       device.getTypeName(), device.getSerial(),
                       SwitchBinder.describeCode(this, code)))
      .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public void onClick(DialogInterface dialog, int which) {
          ((Application_SI)getApplication()).getLocalBackend().sendCommand(device, "resetFallback");
        }
      })
      .show();
    }
    catch (Exception ex) {}
  }

  @Override
  public void showDoctorDialog() {
    // Shows the gateway certificate dialog under the tag doctor.
    DialogFragment callback = new GatewayCertificateDialog();
    callback.show(getSupportFragmentManager(), "doctor");
  }
}
