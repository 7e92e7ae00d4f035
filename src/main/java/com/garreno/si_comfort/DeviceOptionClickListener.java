/*
 * Positive-button handler of the login prompt from DeviceListActivity.onItemMenu. It chooses an
 * admin or a user login for the tapped device and shows the credentials dialog under the tag
 * login_a, whose LoginResultListener sends the request and sets the outcome runnables on the
 * activity.
 */
package com.garreno.si_comfort;

import android.content.Context;
import android.content.DialogInterface;

import com.garreno.si_comfort.backend.Device;

class DeviceOptionClickListener implements DialogInterface.OnClickListener
{
  final DeviceListActivity activity;
  final DeviceListAdapter.DeviceViewHolder holder;
  final Context context;

  DeviceOptionClickListener(DeviceListActivity activity,
                            DeviceListAdapter.DeviceViewHolder holder,
                            Context context) {
    this.activity = activity;
    this.holder = holder;
    this.context = context;
  }

  /**
   * Admin login applies when the device is admin-capable and neither locked, setup-pending nor
   * read-only, or whenever requiresLogin is true. The dialog then gets needsAdminLogin as its
   * second argument, otherwise needsUserLogin.
   */
  @Override
    public void onClick(DialogInterface dialog, int which) {
    // the device has a password, so ask for or use sign-in code
    boolean useAdminUser = (holder.getItem().isAdminCapable() &&
                            holder.getItem().isLocked() == false
                            && holder.getItem().isSetupPending() == false
                            && holder.getItem().isReadOnly() == false)
                          || holder.getItem().requiresLogin();
    Device record = holder.getItem();
    CredentialsDialogFragment dlg = CredentialsDialogFragment
      .newInstance(true, useAdminUser
         ? record.needsAdminLogin()
         : record.needsUserLogin(),
         useAdminUser);
    dlg.setListener(new LoginResultListener(this));
    dlg.show(activity.getSupportFragmentManager(), "login_a");
  }
}
