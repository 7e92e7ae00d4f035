/*
 * Posted by DeviceListActivity.onEvent on a bruteforce event; it shows a dialog whose message
 * holds the name and serial of the device that the login was tried on, taken from the prompt's
 * holder.
 */
package com.garreno.si_comfort;

import androidx.appcompat.app.AlertDialog;

class ShowLoginErrorRunnable implements Runnable
{
  final LoginResultListener listener;
  ShowLoginErrorRunnable(LoginResultListener listener) {
    this.listener = listener;
  }

  @Override
  public void run() {
    final DeviceOptionClickListener owner = listener.owner;
    final AlertDialog.Builder b
      = new AlertDialog.Builder(owner.context, 2131886093);
    b.setTitle(2131821158)
      .setMessage(owner.activity.getString(2131821157,
                                      owner.holder.getItem().getName2(),
                                      owner.holder.getItem().getSerial()))
      .setPositiveButton(android.R.string.ok, null)
      .show();
  }
}
