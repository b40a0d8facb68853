// Stand-in for Firebase Storage's FirebaseStorage (the library is not served): only what the app calls.
// Objects are files under <files dir of the FirebaseApp's context>/firebase-storage/<path>. The app names its one
// bucket differently from place to place, so all gs:// URLs share that one folder, whatever their bucket.
// Reads and writes run in order on one background thread.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseApp;

import java.io.File;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class FirebaseStorage
{

  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor(runnable -> {
    final Thread thread = new Thread(runnable, "FirebaseStorage");
    thread.setDaemon(true);
    return thread;
  });

  private static FirebaseStorage instance;

  /** One instance per default FirebaseApp, which must have been initialised. */
  public static synchronized FirebaseStorage getInstance()
  {
    final FirebaseApp app = FirebaseApp.getInstance();
    if (instance == null || instance.app != app)
    {
      instance = new FirebaseStorage(app, new File(app.getApplicationContext().getFilesDir(), "firebase-storage"));
    }
    return instance;
  }

  private final FirebaseApp app;

  final File folder;

  private FirebaseStorage(FirebaseApp app, File folder)
  {
    this.app = app;
    this.folder = folder;
  }

  /** Takes a "gs://bucket/path" URL. */
  @NonNull
  public StorageReference getReferenceFromUrl(@NonNull String url)
  {
    final Uri uri = Uri.parse(url);
    if (!"gs".equals(uri.getScheme()) || uri.getAuthority() == null)
    {
      throw new IllegalArgumentException("Not a gs:// storage URL: " + url);
    }
    return new StorageReference(this, uri.getAuthority(), "").child(uri.getPath() == null ? "" : uri.getPath());
  }

  /** Runs the work on the storage thread and completes the returned task with its outcome. */
  <T> Task<T> run(Callable<T> work)
  {
    final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    EXECUTOR.execute(() -> {
      try
      {
        source.setResult(work.call());
      }
      catch (Exception exception)
      {
        source.setException(exception);
      }
    });
    return source.getTask();
  }

}
