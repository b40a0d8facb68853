// Stand-in for Firebase Storage's UploadTask (the library is not served): only what the app calls.
// A real play-services Task: every Task method goes to the task of the write that StorageReference started.
package com.google.firebase.storage;

import android.app.Activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.google.android.gms.tasks.Continuation;
import com.google.android.gms.tasks.OnCanceledListener;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;
import com.google.android.gms.tasks.SuccessContinuation;
import com.google.android.gms.tasks.Task;

import java.util.concurrent.Executor;

/**
 * It has no pause, resume, cancel or progress listeners, which the library's UploadTask has
 * through StorageTask.
 */
public class UploadTask
    extends Task<UploadTask.TaskSnapshot>
{

  /** The outcome of a finished upload. */
  public static class TaskSnapshot
  {

    private final StorageReference reference;

    TaskSnapshot(StorageReference reference)
    {
      this.reference = reference;
    }

    @NonNull
    public StorageReference getStorage()
    {
      return reference;
    }

    @Nullable
    public StorageMetadata getMetadata()
    {
      // The metadata holds only the reference and is a new object on each call; the library's
      // metadata also carries size, content type and the other stored fields.
      return new StorageMetadata(reference);
    }

  }

  private final Task<TaskSnapshot> write;

  UploadTask(Task<TaskSnapshot> write)
  {
    this.write = write;
  }

  @Override
  public boolean isComplete()
  {
    return write.isComplete();
  }

  @Override
  public boolean isSuccessful()
  {
    return write.isSuccessful();
  }

  @Override
  public boolean isCanceled()
  {
    return write.isCanceled();
  }

  @Override
  public TaskSnapshot getResult()
  {
    return write.getResult();
  }

  @Override
  public <X extends Throwable> TaskSnapshot getResult(@NonNull Class<X> exceptionType)
      throws X
  {
    return write.getResult(exceptionType);
  }

  @Nullable
  @Override
  public Exception getException()
  {
    return write.getException();
  }

  @NonNull
  @Override
  public UploadTask addOnSuccessListener(@NonNull OnSuccessListener<? super TaskSnapshot> listener)
  {
    write.addOnSuccessListener(listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnSuccessListener(@NonNull Executor executor, @NonNull OnSuccessListener<? super TaskSnapshot> listener)
  {
    write.addOnSuccessListener(executor, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnSuccessListener(@NonNull Activity activity, @NonNull OnSuccessListener<? super TaskSnapshot> listener)
  {
    write.addOnSuccessListener(activity, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnFailureListener(@NonNull OnFailureListener listener)
  {
    write.addOnFailureListener(listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnFailureListener(@NonNull Executor executor, @NonNull OnFailureListener listener)
  {
    write.addOnFailureListener(executor, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnFailureListener(@NonNull Activity activity, @NonNull OnFailureListener listener)
  {
    write.addOnFailureListener(activity, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnCompleteListener(@NonNull OnCompleteListener<TaskSnapshot> listener)
  {
    write.addOnCompleteListener(listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnCompleteListener(@NonNull Executor executor, @NonNull OnCompleteListener<TaskSnapshot> listener)
  {
    write.addOnCompleteListener(executor, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnCompleteListener(@NonNull Activity activity, @NonNull OnCompleteListener<TaskSnapshot> listener)
  {
    write.addOnCompleteListener(activity, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnCanceledListener(@NonNull OnCanceledListener listener)
  {
    write.addOnCanceledListener(listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnCanceledListener(@NonNull Executor executor, @NonNull OnCanceledListener listener)
  {
    write.addOnCanceledListener(executor, listener);
    return this;
  }

  @NonNull
  @Override
  public UploadTask addOnCanceledListener(@NonNull Activity activity, @NonNull OnCanceledListener listener)
  {
    write.addOnCanceledListener(activity, listener);
    return this;
  }

  @NonNull
  @Override
  public <R> Task<R> continueWith(@NonNull Continuation<TaskSnapshot, R> continuation)
  {
    return write.continueWith(continuation);
  }

  @NonNull
  @Override
  public <R> Task<R> continueWith(@NonNull Executor executor, @NonNull Continuation<TaskSnapshot, R> continuation)
  {
    return write.continueWith(executor, continuation);
  }

  @NonNull
  @Override
  public <R> Task<R> continueWithTask(@NonNull Continuation<TaskSnapshot, Task<R>> continuation)
  {
    return write.continueWithTask(continuation);
  }

  @NonNull
  @Override
  public <R> Task<R> continueWithTask(@NonNull Executor executor, @NonNull Continuation<TaskSnapshot, Task<R>> continuation)
  {
    return write.continueWithTask(executor, continuation);
  }

  @NonNull
  @Override
  public <R> Task<R> onSuccessTask(@NonNull SuccessContinuation<TaskSnapshot, R> continuation)
  {
    return write.onSuccessTask(continuation);
  }

  @NonNull
  @Override
  public <R> Task<R> onSuccessTask(@NonNull Executor executor, @NonNull SuccessContinuation<TaskSnapshot, R> continuation)
  {
    return write.onSuccessTask(executor, continuation);
  }

}
