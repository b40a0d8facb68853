// Stand-in for Firebase Dynamic Links' FirebaseDynamicLinks (the library is not served): what the app's
// DynamicLinkSuccessListener implies. The link is read from the intent's data URI, offline.
package com.google.firebase.dynamiclinks;

import android.content.Intent;
import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public class FirebaseDynamicLinks
{

  private static final FirebaseDynamicLinks INSTANCE = new FirebaseDynamicLinks();

  @NonNull
  public static FirebaseDynamicLinks getInstance()
  {
    return INSTANCE;
  }

  private FirebaseDynamicLinks()
  {
  }

  /**
   * Succeeds with null when the intent carries no data URI. A long dynamic link holds its deep link in the "link"
   * query parameter; any other URI is the deep link itself.
   */
  @NonNull
  public Task<PendingDynamicLinkData> getDynamicLink(@Nullable Intent intent)
  {
    final Uri data = intent == null ? null : intent.getData();
    if (data == null)
    {
      return Tasks.forResult(null);
    }
    // A short link, which has no "link" parameter, is taken as the deep link itself, where the
    // library would resolve it through the Dynamic Links service.
    final String link = data.isHierarchical() ? data.getQueryParameter("link") : null;
    return Tasks.forResult(new PendingDynamicLinkData(link == null ? data : Uri.parse(link)));
  }

}
