// Stand-in for Firebase Auth's AuthCredential (the library is not served): only what the app calls.
// It names the provider it comes from and the token that the provider gave.
package com.google.firebase.auth;

public final class AuthCredential
{

  final String provider;

  final String token;

  AuthCredential(String provider, String token)
  {
    this.provider = provider;
    this.token = token;
  }

}
