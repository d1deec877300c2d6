// Stand-in for Google sign-in's UserRecoverableAuthException (stubs/, see README): the sign-in
// service can't be had here. The intent is what the user would be shown to recover.
package com.google.android.gms.auth;

import android.content.Intent;

public class UserRecoverableAuthException extends GoogleAuthException {
  private final Intent intent;

  public UserRecoverableAuthException(String message, Intent intent) {
    super(message);
    this.intent = intent;
  }

  public Intent getIntent() {
    return intent;
  }
}
