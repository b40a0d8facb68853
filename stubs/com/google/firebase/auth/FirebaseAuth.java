// Stand-in for Firebase Auth's FirebaseAuth (the library is not served): only what the app calls.
// Users live in memory. Custom tokens are checked against the app's web-service stand-in, which signs them as
// base64url(uid) + "." + base64url(HMAC-SHA256(key, uid)) (no padding), key = the UTF-8 bytes of the system
// property "dieselist.stub.tokenKey" (default "dieselist-local-stub"). A provider's credential (Facebook, Google) signs in
// the user that its provider and token name, the same each time. Every task completes on the main thread.
package com.google.firebase.auth;

import android.os.Handler;
import android.os.Looper;

import androidx.annotation.NonNull;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.TaskCompletionSource;
import com.google.firebase.FirebaseException;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

public class FirebaseAuth
{

  public interface AuthStateListener
  {

    void onAuthStateChanged(@NonNull FirebaseAuth firebaseAuth);

  }

  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  public static FirebaseAuth getInstance()
  {
    return INSTANCE;
  }

  /** Runs the work on the main thread and completes the returned task with its outcome. */
  static <T> Task<T> onMainThread(Callable<T> work)
  {
    final TaskCompletionSource<T> source = new TaskCompletionSource<>();
    new Handler(Looper.getMainLooper()).post(() -> {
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

  /** The users who have signed in, by uid; only touched on the main thread. */
  final Map<String, FirebaseUser> users = new HashMap<>();

  private final List<AuthStateListener> listeners = new CopyOnWriteArrayList<>();

  private volatile FirebaseUser currentUser;

  private FirebaseAuth()
  {
  }

  public FirebaseUser getCurrentUser()
  {
    return currentUser;
  }

  /** The listener is called once on the main thread when added, then on every sign-in or sign-out. */
  public void addAuthStateListener(@NonNull AuthStateListener listener)
  {
    listeners.add(listener);
    new Handler(Looper.getMainLooper()).post(() -> {
      if (listeners.contains(listener))
      {
        listener.onAuthStateChanged(this);
      }
    });
  }

  public void removeAuthStateListener(@NonNull AuthStateListener listener)
  {
    listeners.remove(listener);
  }

  public Task<AuthResult> signInWithCustomToken(String token)
  {
    return onMainThread(() -> signIn(uidOfToken(token)));
  }

  /** The providers can't be reached here: the credential's provider and token name the user, under a uid of their own. */
  public Task<AuthResult> signInWithCredential(AuthCredential credential)
  {
    return onMainThread(() -> signIn(UUID.nameUUIDFromBytes((credential.provider + ":" + credential.token).getBytes(StandardCharsets.UTF_8)).toString()));
  }

  private AuthResult signIn(String uid)
  {
    FirebaseUser user = users.get(uid);
    if (user == null)
    {
      user = new FirebaseUser(this, uid);
      users.put(uid, user);
    }
    setCurrentUser(user);
    return new AuthResult();
  }

  public void signOut()
  {
    if (Looper.myLooper() == Looper.getMainLooper())
    {
      setCurrentUser(null);
    }
    else
    {
      // Off the main thread the sign-out is only posted, so getCurrentUser still returns the old
      // user until the main looper runs it. The library clears the user before signOut returns.
      new Handler(Looper.getMainLooper()).post(() -> setCurrentUser(null));
    }
  }

  /** Must run on the main thread. */
  void setCurrentUser(FirebaseUser user)
  {
    if (currentUser == user)
    {
      return;
    }
    currentUser = user;
    for (AuthStateListener listener : listeners)
    {
      listener.onAuthStateChanged(this);
    }
  }

  private static String uidOfToken(String token)
      throws Exception
  {
    final String[] parts = token == null ? new String[0] : token.split("\\.", -1);
    if (parts.length != 2)
    {
      // Token failures here are a plain FirebaseException. The library fails with a
      // FirebaseAuthException subclass, so catch blocks or instanceof checks for those types will
      // not match these.
      throw new FirebaseException("The custom token format is incorrect");
    }
    final byte[] uid;
    final byte[] signature;
    try
    {
      uid = Base64.getUrlDecoder().decode(parts[0]);
      signature = Base64.getUrlDecoder().decode(parts[1]);
    }
    catch (IllegalArgumentException exception)
    {
      throw new FirebaseException("The custom token format is incorrect", exception);
    }
    final byte[] key = System.getProperty("dieselist.stub.tokenKey", "dieselist-local-stub").getBytes(StandardCharsets.UTF_8);
    final Mac mac = Mac.getInstance("HmacSHA256");
    mac.init(new SecretKeySpec(key, "HmacSHA256"));
    if (uid.length == 0 || !MessageDigest.isEqual(mac.doFinal(uid), signature))
    {
      throw new FirebaseException("The custom token was not issued by the app's web service");
    }
    return new String(uid, StandardCharsets.UTF_8);
  }

}
