package com.garreno.si_comfort;

class ShowSetupRunnable implements Runnable
{
  final LoginResultListener listener;
  ShowSetupRunnable(LoginResultListener listener) {
    this.listener = listener;
  }
  @Override
  public void run() {
    // Posted on the main thread when the backend reports a successful login.
    final DeviceOptionClickListener owner = listener.owner;
    // status 10: let the user pick the variant before the Wi-Fi setup
    if (owner.holder.getItem().state_state() == 10) {
      owner.activity.showVariantDialog(owner.holder.getItem());
    }
    else {
      owner.activity.openWiFiWizard(owner.holder.getItem());
    }
  }
}
