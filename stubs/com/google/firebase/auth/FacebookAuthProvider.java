// Stand-in for Firebase Auth's FacebookAuthProvider (the library is not served): only what the app calls.
package com.google.firebase.auth;

import androidx.annotation.NonNull;

public final class FacebookAuthProvider
{

  private FacebookAuthProvider()
  {
  }

  public static AuthCredential getCredential(@NonNull String accessToken)
  {
    return new AuthCredential("facebook.com", accessToken);
  }

}
