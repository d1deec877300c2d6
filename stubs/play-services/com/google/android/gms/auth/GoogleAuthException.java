// Stand-in for Google sign-in's GoogleAuthException (stubs/, see README): the sign-in service
// can't be had here.
package com.google.android.gms.auth;

public class GoogleAuthException extends Exception {
  public GoogleAuthException(String message) {
    super(message);
  }
}
