/*
 * Shows the progress of a device calibration and picks the texts, images and button for each step
 * the device reports. onCreate chooses the local or cloud backend from the "io" extra, builds a
 * DeviceDelegate around an optional parent chain, resolves the calibrated item and an optional
 * starting step, then starts listening for events. bindViews fixes the resource set for the device
 * type once. updateUi runs at create time and after each "calibration" event; it maps the current
 * step onto the views and records that step as the previous one. The stopOnExit flag that each
 * step sets decides whether onStop sends "stopCalibration", and onPause and onResume detach and
 * reattach the session.
 */
package com.garreno.si_comfort;

import app.device.DeviceChain;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

import com.garreno.si_comfort.backend.CalibrationStep;
import com.garreno.si_comfort.backend.Device;
import com.garreno.si_comfort.backend.DeviceDelegate;
import com.garreno.si_comfort.backend.DeviceManager;

public class CalibrationActivity extends DrawerActivity implements DeviceManager.EventListener {
  /**
   * Device variant from the "dev_type" extra; 1 and 2 select their own resource sets in bindViews,
   * and any other value selects the default set.
   */
  private int devType;
  private TextView titleView;
  private TextView messageView;
  private TextView helpView;
  private ImageView iconView;
  private View contentPanel;
  private View footerView;
  private View closeButton;
  private TextView confirmText;

  /**
   * Session over the chosen backend and parent chain; onCreate creates it only when the intent
   * carries extras.
   */
  private DeviceDelegate deviceSession;
  /**
   * Device being calibrated, looked up through the session from the "item" JSON; updateUi reads
   * its live state, and onStop addresses the stop command to it.
   */
  private Device item;
  /**
   * Step on screen. An incoming event replaces it only if the event is newer, the item's state
   * replaces it while a step is running, and a default step replaces it while it is still null.
   */
  private CalibrationStep calibration;
  /**
   * Set by onPause, so that onResume reattaches only after a real pause and not on the first
   * resume that follows onCreate.
   */
  private boolean paused = false;
  /**
   * Step shown by the previous updateUi call, MIN_VALUE before the first call; steps 1, 2 and 3
   * use it to choose their images.
   */
  private int lastStatus = Integer.MIN_VALUE;
  /**
   * Whether leaving the screen sends "stopCalibration"; every step in updateUi except 10 sets it,
   * so step 10 keeps the value left by the step before it.
   */
  private boolean stopOnExit = true;

  /**
   * Resource ids that bindViews sets from devType and updateUi reads; a help text of 0 means the
   * help line is hidden.
   */
  private int titleRes;
  private int messageRes;
  private int retryTextRes;
  private int subtitleRes;
  private int helpTextRes;

  /**
   * iconRes is the image for the prepare and finished screens, altIconRes the one for steps 0 and
   * 16, and errorIconRes the one for the power-failure titled steps.
   */
  private int iconRes;
  private int altIconRes;
  private int errorIconRes;
  private int helpIconRes;

  @Override
  public void onEvent(Device device, String eventType, Object value) {
    // Only react to events concerning this session's device or the calibrated item
    if (!deviceSession.getDevice().equals(device) && device != null && !device.equals(item) && value != null && !value.equals(item)) {
      return;
    }
    // Every event that passes the filter reaches the base handler, but only "calibration" events
    // change this screen.
    super.handleDeviceEvent(eventType);
    switch (eventType) {
      case "calibration":
        // Events may arrive off the main thread, and the stored step and the views may only be
        // touched on the main looper.
        new Handler(Looper.getMainLooper()).post(new Runnable() {
          @Override
          public void run() {
            // A value that is not a CalibrationStep still causes a redraw with the stored step.
            if (value instanceof CalibrationStep) {
              CalibrationStep cal = (CalibrationStep) value;
              if (calibration != null) {
                // A window type of -1 in the new step is filled from the stored step, so the
                // running image in updateUi keeps its basis.
                if (cal.getWindowType() == -1) {
                  cal.setWindowType(calibration.getWindowType());
                }
                // Equal or older timestamps are dropped, so out-of-order events cannot move the
                // screen back; for example, a step stamped 100 that arrives after one stamped 120
                // is ignored.
                if (cal.getTimestamp() > calibration.getTimestamp()) {
                  calibration = cal;
                }
              }
              else {
                calibration = cal;
              }
            }
            updateUi();
          }
        });
        break;
    }
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_calibration);
    setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    if (getIntent().getExtras() != null) {
      DeviceManager manager;
      // Any "io" value other than 1 selects the local backend, including a missing key, which
      // reads as 0.
      if (getIntent().getExtras().getInt("io") != 1) {
        manager = ((Application_SI) getApplication()).getLocalBackend();
      }
      else {
        manager = ((Application_SI) getApplication()).getCloudBackend();
      }
      DeviceChain parent = null;
      if (getIntent().getExtras().containsKey("parent")) {
        // The parent JSON is only a hint: the chain object comes from the manager, and a hint that
        // is not a chain leaves parent null.
        Device parentHint = Device.fromJson(this, getIntent().getExtras().getString("parent"));
        if (parentHint instanceof DeviceChain) {
          parent = (DeviceChain) manager.getDevice(parentHint);
        }
      }
      deviceSession = new DeviceDelegate((Application_SI) getApplication(), parent, manager);
      if (getIntent().getExtras().containsKey("item")) {
        Device selectedHint = Device.fromJson(this, getIntent().getExtras().getString("item"));
        // The stored item is whatever the session returns for the parsed hint, not the parsed
        // object itself.
        item = deviceSession.getDevice(selectedHint);
      }
      if (getIntent().getExtras().containsKey("cal")) {
        calibration = getIntent().getParcelableExtra("cal");
      }
      devType = getIntent().getExtras().getInt("dev_type", 0);
      // Listening starts here while paused stays false, so the first onResume does not add the
      // listener a second time.
      deviceSession.addEventListener(this);
    }
    // The views and resource ids must be set before updateUi reads them.
    bindViews();
    updateUi();
  }

  private void bindViews() {
    titleView = findViewById(R.id.title);
    messageView = findViewById(R.id.message);
    helpView = findViewById(R.id.help);
    iconView = findViewById(R.id.icon);
    contentPanel = findViewById(R.id.panel_content);
    footerView = findViewById(R.id.panel_actions);
    closeButton = findViewById(R.id.actionClose);
    confirmText = findViewById(R.id.textPrimary);

    closeButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View view) {
        finish();
      }
    });

    // For example, devType 1 gets the vent texts with a help text but no help icon, while 2 gets
    // neither.
    switch (devType) {
      case 2:
        titleRes = R.string.calibration_steps_button;
        messageRes = R.string.calibration_ui_add_button;
        retryTextRes = R.string.calibration_ui_add_button;
        subtitleRes = R.string.calibration_ui_add_subtitle;
        iconRes = R.drawable.cal_add_0_onboarding;
        altIconRes = R.drawable.cal_add_1_onboarding;
        errorIconRes = R.drawable.cal_add_error_onboarding;
        helpIconRes = 0;
        helpTextRes = 0;
        break;
      case 1:
        titleRes = R.string.calibration_ui_title;
        messageRes = R.string.calibration_ui_vent_0_message;
        retryTextRes = R.string.calibration_ui_vent_0_retry;
        subtitleRes = R.string.calibration_ui_add_subtitle;
        iconRes = R.drawable.cal_ventile_0_onboarding;
        altIconRes = R.drawable.cal_ventile_1_onboarding;
        errorIconRes = R.drawable.cal_ventile_error_onboarding;
        helpIconRes = 0;
        helpTextRes = R.string.calibration_ui_vent_0_help;
        break;
      default:
        titleRes = 2131821336;
        messageRes = R.string.calibration_ui_message;
        retryTextRes = R.string.calibration_ui_message_error;
        subtitleRes = R.string.calibration_ui_0_subtitle;
        iconRes = R.drawable.cal_nm_0_onboarding;
        altIconRes = R.drawable.cal_nm_1_onboarding;
        errorIconRes = R.drawable.cal_nm_error_onboarding;
        helpIconRes = R.drawable.ic_calibration_help_24dp;
        helpTextRes = R.string.calibration_ui_help;
        break;
    }
  }
  /**
   * Maps the current step to title, message, help line, image, panel visibility and button text.
   * The defaults set before the switch hold for any step that does not override them.
   */
  private void updateUi() {
    String title = null;
    int message = messageRes;
    int icon = iconRes;
    int help = 2131821323;
    int helpIcon = 2131231048;
    int buttonText = android.R.string.cancel;
    boolean showContent = true;
    boolean panelRetry = true;

    // While a real step is in progress (neither MIN_VALUE nor MAX_VALUE) and the item is known,
    // the item's live state replaces the stored step and keeps the known window type if its own is
    // -1.
    if (item != null && calibration != null && calibration.getStep() != Integer.MIN_VALUE &&
        calibration.getStep() != Integer.MAX_VALUE) {
      CalibrationStep current = item.getDeviceState();
      if (current.getWindowType() == -1) {
        current.setWindowType(calibration.getWindowType());
      }
      calibration = current;
    }

    // A default step is built here so that the switch below always has a value to read.
    if (calibration == null) {
      calibration = new CalibrationStep(null, 0, 64);
    }

    // Step numbers not listed here fall to the error layout in the default branch.
    switch (calibration.getStep()) {
      // Prepare screen: the device-type title resource is used as the message, and the help line
      // is hidden.
      case Integer.MIN_VALUE:
        title = getString(R.string.calibration_ui_title_prep);
        message = titleRes;
        icon = iconRes;
        stopOnExit = true;
        help = 0;
        helpIcon = 0;
        break;
      // The only branch that leaves stopOnExit as the previous step set it.
      case 10:
        message = R.string.calibration_ui_success_finish;
        icon = 2131231170;
        panelRetry = false;
        buttonText = R.string.calibration_ui_abort_button;
        break;
      case 16:
        title = getString(R.string.calibration_ui_title_block);
        icon = altIconRes;
        stopOnExit = false;
        message = retryTextRes;
        help = 0;
        helpIcon = 0;
        buttonText = R.string.calibration_ui_abort_button;
        showContent = false;
        break;
      case 65:
        title = getString(R.string.calibration_ui_title_powerfail);
        icon = errorIconRes;
        stopOnExit = false;
        message = R.string.calibration_ui_disabled;
        help = 0;
        helpIcon = 0;
        buttonText = 2131821307;
        showContent = false;
        break;
      case Integer.MAX_VALUE:
        title = getString(R.string.calibration_ui_retry_title);
        icon = iconRes;
        stopOnExit = true;
        message = R.string.calibration_ui_finished;
        help = 0;
        helpIcon = 0;
        break;
      case 0:
        title = getString(subtitleRes);
        message = messageRes;
        help = helpTextRes;
        helpIcon = helpIconRes;
        icon = altIconRes;
        stopOnExit = false;
        buttonText = R.string.calibration_ui_abort_button;
        showContent = false;
        break;
      case 1:
        stopOnExit = true;
        message = R.string.calibration_ui_running;
        // The previous step decides the image; without one, the window type does
        if (lastStatus != Integer.MIN_VALUE && lastStatus != Integer.MAX_VALUE) {
          if (lastStatus == 3) {
            icon = R.drawable.cal_nm_top_onboarding;
          }
          else {
            icon = R.drawable.cal_nm_bottom_onboarding;
          }
        }
        else {
          if (calibration.getWindowType() == 1) {
            icon = R.drawable.cal_nm_top_onboarding;
          }
          else {
            icon = R.drawable.cal_nm_bottom_onboarding;
          }
        }
        panelRetry = false;
        buttonText = R.string.calibration_ui_abort_button;
        break;
      case 2:
        stopOnExit = true;
        message = R.string.calibration_ui_open_bottom;
        // The image is shown disabled when the previous step was 3; for example, moving from 3 to
        // 2 shows the disabled bottom image.
        if (lastStatus != 3) {
          icon = R.drawable.cal_nm_open_bottom_onboarding;
        }
        else {
          icon = R.drawable.cal_nm_open_bottom_disabled_onboarding;
        }
        panelRetry = false;
        buttonText = R.string.calibration_ui_abort_button;
        break;
      case 3:
        stopOnExit = true;
        message = R.string.calibration_ui_open_top;
        // Likewise, the top image is disabled when the screen came straight from step 1.
        if (lastStatus != 1) {
          icon = R.drawable.cal_nm_open_top_hard_onboarding;
        }
        else {
          icon = R.drawable.cal_nm_open_top_hard_disabled_onboarding;
        }
        panelRetry = false;
        buttonText = R.string.calibration_ui_abort_button;
        break;
      case 48:
        title = getString(R.string.calibration_ui_title_powerfail);
        icon = errorIconRes;
        stopOnExit = false;
        message = R.string.calibration_ui_powerfail_message;
        help = 0;
        helpIcon = 0;
        buttonText = 2131821307;
        break;
      case 49:
        title = getString(R.string.calibration_ui_title_powerfail);
        icon = errorIconRes;
        stopOnExit = false;
        message = 2131821306;
        help = 0;
        helpIcon = 0;
        buttonText = 2131821307;
        showContent = false;
        break;
      default:
        title = getString(R.string.calibration_ui_title_powerfail);
        icon = errorIconRes;
        stopOnExit = false;
        message = R.string.calibration_ui_error_msg;
        help = R.string.calibration_ui_retry;
        helpIcon = R.drawable.ic_calibration_retry_error_24dp;
        buttonText = 2131821307;
        showContent = false;
        break;
    }

    // Steps 1, 2, 3 and 10 set no title and get the init title here.
    if (title == null) {
      title = getString(R.string.calibration_ui_title_init);
    }

    titleView.setText(title);
    messageView.setText(message);

    // A help value of 0 hides the line; otherwise the text and its start-side icon are set
    // together, and an icon of 0 shows no drawable.
    if (help == 0) {
      helpView.setVisibility(View.GONE);
    }
    else {
      helpView.setVisibility(View.VISIBLE);
      helpView.setText(help);
      helpView.setCompoundDrawablesRelativeWithIntrinsicBounds(helpIcon, 0, 0, 0);
    }
    iconView.setImageResource(icon);
    contentPanel.setVisibility(showContent ? View.VISIBLE : View.GONE);
    // INVISIBLE keeps the footer's space, so the layout does not shift between steps.
    footerView.setVisibility(panelRetry ? View.VISIBLE : View.INVISIBLE);
    confirmText.setText(buttonText);
    // Saved last, so that the branches above compare against the step shown before this call.
    lastStatus = calibration.getStep();
  }

  @Override
  public Context getContext() {
    return this;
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
  public void onPause() {
    super.onPause();
    deviceSession.removeEventListener(this);
    deviceSession.unregister();
    paused = true;
  }

  @Override
  public void onResume() {
    super.onResume();
    if (paused) {
      deviceSession.addEventListener(this);
      deviceSession.register();
      paused = false;
    }
  }

  @Override
  protected void onStop() {
    super.onStop();
    if (stopOnExit) {
      deviceSession.sendCommand(item, "stopCalibration");
    }
  }
}
