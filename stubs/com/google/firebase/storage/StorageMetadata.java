// Stand-in for Firebase Storage's StorageMetadata (the library is not served): only what the app calls.
package com.google.firebase.storage;

import androidx.annotation.Nullable;

public class StorageMetadata
{

  private final StorageReference reference;

  StorageMetadata(StorageReference reference)
  {
    this.reference = reference;
  }

  @Nullable
  public StorageReference getReference()
  {
    return reference;
  }

}
