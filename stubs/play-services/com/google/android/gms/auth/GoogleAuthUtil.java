// Stand-in for Google sign-in's GoogleAuthUtil (stubs/, see README): the sign-in service can't be
// had here. It gives a bearer token for the named account, and refuses a call without one.
package com.google.android.gms.auth;

import android.content.Context;

import java.io.IOException;

public class GoogleAuthUtil {
  public static String getToken(Context context, String accountName, String scope)
      throws IOException, GoogleAuthException {
    if (accountName == null) {
      throw new GoogleAuthException("no account selected");
    }
    // The token is made up here and no service is contacted, unlike GoogleAuthUtil, which obtains
    // a real OAuth token.
    return "stand-in-token:" + accountName;
  }

  public static void clearToken(Context context, String token)
      throws IOException, GoogleAuthException {
  }
}
