// Stand-in for Firebase Auth's FirebaseUser (the library is not served): only what the app calls.
// A user kept in FirebaseAuth's memory; its updates complete on the main thread.
package com.google.firebase.auth;

import android.net.Uri;
import android.util.Patterns;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.firebase.FirebaseException;

public class FirebaseUser
{

  private final FirebaseAuth auth;

  private final String uid;

  private String displayName;

  private Uri photoUri;

  private String email;

  FirebaseUser(FirebaseAuth auth, String uid)
  {
    this.auth = auth;
    this.uid = uid;
  }

  @NonNull
  public String getUid()
  {
    return uid;
  }

  /** Only the fields set on the request change. */
  public Task<Void> updateProfile(@NonNull UserProfileChangeRequest request)
  {
    return FirebaseAuth.onMainThread(() -> {
      checkExists();
      if (request.displayNameSet)
      {
        displayName = request.displayName;
      }
      if (request.photoUriSet)
      {
        photoUri = request.photoUri;
      }
      return null;
    });
  }

  public Task<Void> updateEmail(@NonNull String email)
  {
    return FirebaseAuth.onMainThread(() -> {
      checkExists();
      if (email == null || !Patterns.EMAIL_ADDRESS.matcher(email).matches())
      {
        // A badly formatted address fails with a plain FirebaseException here, not the library's
        // FirebaseAuthInvalidCredentialsException.
        throw new FirebaseException("The email address is badly formatted");
      }
      this.email = email;
      return null;
    });
  }

  /** Forgets the user and signs it out if it is the current one. */
  public Task<Void> delete()
  {
    return FirebaseAuth.onMainThread(() -> {
      checkExists();
      auth.users.remove(uid);
      if (auth.getCurrentUser() == this)
      {
        auth.setCurrentUser(null);
      }
      return null;
    });
  }

  private void checkExists()
      throws FirebaseException
  {
    if (auth.users.get(uid) != this)
    {
      throw new FirebaseException("The user " + uid + " has been deleted");
    }
  }

}
