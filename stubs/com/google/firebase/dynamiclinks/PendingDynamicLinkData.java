// Stand-in for Firebase Dynamic Links' PendingDynamicLinkData (the library is not served): only what the app calls.
package com.google.firebase.dynamiclinks;

import android.net.Uri;

import androidx.annotation.Nullable;

public class PendingDynamicLinkData
{

  private final Uri link;

  PendingDynamicLinkData(Uri link)
  {
    this.link = link;
  }

  @Nullable
  public Uri getLink()
  {
    return link;
  }

}
