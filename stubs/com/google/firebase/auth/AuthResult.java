// Stand-in for Firebase Auth's AuthResult (the library is not served): the result type of the sign-in
// tasks; the app reads nothing from it.
package com.google.firebase.auth;

/**
 * This class has no getUser here, unlike the library's AuthResult, which gives the signed-in user.
 */
public final class AuthResult
{

  AuthResult()
  {
  }

}
