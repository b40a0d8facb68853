// Stand-in for Firebase Auth's AuthCredential (the library is not served): only what the app calls.
// It names the provider it comes from; FirebaseAuth refuses it, as no provider can be reached here.
package com.google.firebase.auth;

public final class AuthCredential
{

  final String provider;

  AuthCredential(String provider)
  {
    this.provider = provider;
  }

}
