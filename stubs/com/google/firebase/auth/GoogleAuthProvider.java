// Stand-in for Firebase Auth's GoogleAuthProvider (the library is not served): only what the app calls.
package com.google.firebase.auth;

import androidx.annotation.Nullable;

public final class GoogleAuthProvider
{

  private GoogleAuthProvider()
  {
  }

  public static AuthCredential getCredential(@Nullable String idToken, @Nullable String accessToken)
  {
    // The access token is ignored and only the ID token names the user, while the library's
    // credential carries both.
    return new AuthCredential("google.com", idToken);
  }

}
