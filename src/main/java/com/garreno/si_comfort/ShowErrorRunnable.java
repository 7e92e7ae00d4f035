/*
 * Posted by DeviceListActivity.onEvent when a login event arrives and the connection is not
 * authorized; it shows a fixed dialog with an OK button in the prompt's context.
 */
package com.garreno.si_comfort;

import androidx.appcompat.app.AlertDialog;

class ShowErrorRunnable implements Runnable
{
  final LoginResultListener listener;
  ShowErrorRunnable(LoginResultListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    final DeviceOptionClickListener owner = listener.owner;
    final AlertDialog.Builder b
      = new AlertDialog.Builder(owner.context, 2131886093);
    b.setTitle(2131821653)
      .setMessage(2131821070)
      .setPositiveButton(android.R.string.ok, null)
      .show();
  }
}
