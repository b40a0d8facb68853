// Stand-in for FirebaseUI's FirebaseImageLoader, Glide 3 line (the library is not served): only what the app
// calls. A Glide StreamModelLoader that reads the bytes stored under a StorageReference.
package com.firebase.ui.storage.images;

import android.net.Uri;

import com.bumptech.glide.Priority;
import com.bumptech.glide.load.data.DataFetcher;
import com.bumptech.glide.load.model.stream.StreamModelLoader;
import com.google.android.gms.tasks.Tasks;
import com.google.firebase.storage.StorageReference;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;

public class FirebaseImageLoader
    implements StreamModelLoader<StorageReference>
{

  private static final class StorageFetcher
      implements DataFetcher<InputStream>
  {

    private final StorageReference reference;

    private InputStream stream;

    StorageFetcher(StorageReference reference)
    {
      this.reference = reference;
    }

    /** Called by Glide on one of its background threads. */
    @Override
    public InputStream loadData(Priority priority)
        throws Exception
    {
      final Uri file = Tasks.await(reference.getDownloadUrl());
      // The path of the download URL is opened as a file here, where FirebaseUI reads the object
      // through the reference's stream download.
      stream = new FileInputStream(file.getPath());
      return stream;
    }

    @Override
    public void cleanup()
    {
      if (stream != null)
      {
        try
        {
          stream.close();
        }
        catch (IOException exception)
        {
          // Nothing more to release
        }
        stream = null;
      }
    }

    @Override
    public String getId()
    {
      return reference.toString();
    }

    /**
     * Does nothing here, unlike FirebaseUI, which cancels a download still in progress.
     */
    @Override
    public void cancel()
    {
    }

  }

  @Override
  public DataFetcher<InputStream> getResourceFetcher(StorageReference reference, int width, int height)
  {
    return new StorageFetcher(reference);
  }

}
