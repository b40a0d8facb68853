// Stand-in for Firebase Auth's UserProfileChangeRequest (the library is not served): only what the app calls.
package com.google.firebase.auth;

import android.net.Uri;

import androidx.annotation.Nullable;

public final class UserProfileChangeRequest
{

  public static final class Builder
  {

    private String displayName;

    private boolean displayNameSet;

    private Uri photoUri;

    private boolean photoUriSet;

    public Builder setDisplayName(@Nullable String displayName)
    {
      this.displayName = displayName;
      displayNameSet = true;
      return this;
    }

    public Builder setPhotoUri(@Nullable Uri photoUri)
    {
      this.photoUri = photoUri;
      photoUriSet = true;
      return this;
    }

    public UserProfileChangeRequest build()
    {
      return new UserProfileChangeRequest(displayName, displayNameSet, photoUri, photoUriSet);
    }

  }

  final String displayName;

  final boolean displayNameSet;

  final Uri photoUri;

  final boolean photoUriSet;

  private UserProfileChangeRequest(String displayName, boolean displayNameSet, Uri photoUri, boolean photoUriSet)
  {
    this.displayName = displayName;
    this.displayNameSet = displayNameSet;
    this.photoUri = photoUri;
    this.photoUriSet = photoUriSet;
  }

}
