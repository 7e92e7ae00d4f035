package com.garreno.si_comfort;

class LoginResultListener implements CredentialsDialogFragment.CredentialsListener
{
  final DeviceOptionClickListener owner;
  LoginResultListener(DeviceOptionClickListener owner) {
    this.owner = owner;
  }
  /**
   * Declining does nothing. Accepting registers the activity for backend events and sets the
   * outcome runnables before sending the request, so the login result reaches onEvent.
   */
  @Override
  public void onSubmit(boolean accept, String password, boolean pageback, String user) {
    if (accept) {
      // try to log in and handle the outcome after receiving the
      // backend's response. Only immediate UI changes should be
      // made directly.
      ((Application_SI)owner.activity
       .getApplication())
        .getLocalBackend()
        .addEventListener(owner.activity);
      owner.activity.loginRunnable = new ShowSetupRunnable(this);
      owner.activity.fallbackRunnable = new ShowErrorRunnable(this);
      owner.activity.bruteforceRunnable =
        new ShowLoginErrorRunnable(this);
      // The request id of this attempt is kept together with the user name.
      owner.activity.pendingRequestId = owner.activity
        .deviceAdapter.getCollection().sendRequest(owner.holder.getItem(),
                                                   password, user);
      owner.activity.pendingLoginName = user;
    }
  }
}
