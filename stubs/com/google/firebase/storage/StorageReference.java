// Stand-in for Firebase Storage's StorageReference (the library is not served): only what the app calls.
// It points at one file of FirebaseStorage's folder; its download URL is that file's file:// Uri.
package com.google.firebase.storage;

import android.net.Uri;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class StorageReference
{

  private final FirebaseStorage storage;

  private final String bucket;

  /** Slash-separated, without leading or trailing slash; "" for the root. */
  private final String path;

  StorageReference(FirebaseStorage storage, String bucket, String path)
  {
    this.storage = storage;
    this.bucket = bucket;
    this.path = path;
  }

  @NonNull
  public StorageReference child(@NonNull String pathString)
  {
    final StringBuilder childPath = new StringBuilder(path);
    for (String segment : pathString.split("/"))
    {
      if (segment.isEmpty() || segment.equals("."))
      {
        continue;
      }
      if (segment.equals(".."))
      {
        throw new IllegalArgumentException("A storage path can't go up: " + pathString);
      }
      childPath.append(childPath.length() == 0 ? "" : "/").append(segment);
    }
    return new StorageReference(storage, bucket, childPath.toString());
  }

  /** Stores the bytes as this object, replacing any previous content. */
  @NonNull
  public UploadTask putBytes(@NonNull byte[] bytes)
  {
    final byte[] copy = bytes.clone();
    return new UploadTask(storage.run(() -> {
      final File file = file();
      final File parent = file.getParentFile();
      if (path.isEmpty() || (!parent.isDirectory() && !parent.mkdirs()))
      {
        throw new IOException("Can't store an object at " + this);
      }
      final File temporary = new File(parent, file.getName() + ".part");
      try (OutputStream output = new FileOutputStream(temporary))
      {
        output.write(copy);
      }
      if (!temporary.renameTo(file))
      {
        throw new IOException("Can't store an object at " + this);
      }
      return new UploadTask.TaskSnapshot(this);
    }));
  }

  @NonNull
  public Task<Uri> getDownloadUrl()
  {
    return storage.run(() -> Uri.fromFile(existingFile()));
  }

  @NonNull
  public Task<Void> delete()
  {
    return storage.run(() -> {
      if (!existingFile().delete())
      {
        throw new IOException("Can't delete the object at " + this);
      }
      return null;
    });
  }

  @NonNull
  @Override
  public String toString()
  {
    return "gs://" + bucket + "/" + path;
  }

  private File file()
  {
    return new File(storage.folder, path);
  }

  private File existingFile()
      throws FileNotFoundException
  {
    // Failures surface as plain FileNotFoundException or IOException, not as the library's
    // StorageException with its error codes.
    final File file = file();
    if (path.isEmpty() || !file.isFile())
    {
      throw new FileNotFoundException("Object does not exist at location " + this);
    }
    return file;
  }

}
