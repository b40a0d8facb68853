// Stand-in for Firebase's InstanceIdResult (see FirebaseInstanceId): only what the app calls.
package com.google.firebase.iid;

public interface InstanceIdResult
{

  String getToken();

}
