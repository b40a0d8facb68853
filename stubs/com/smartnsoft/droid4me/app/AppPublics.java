// Stand-in for droid4me's AppPublics (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The broadcast plumbing of the framework: listeners that {@link Smartable} entities register on the local broadcasts, and the "loading"
 * broadcast sent around the business objects retrieval of the entities annotated with {@link SendLoadingIntentAnnotation}.
 */
public final class AppPublics
{

  /**
   * The action of the broadcast sent when an entity starts or stops retrieving its business objects.
   */
  public static final String UI_LOAD_ACTION = "com.smartnsoft.droid4me.action.UI_LOADING";

  /**
   * A boolean extra of {@link #UI_LOAD_ACTION}: whether the entity is loading.
   */
  public static final String UI_LOAD_ACTION_LOADING = "com.smartnsoft.droid4me.extra.UI_LOADING";

  /**
   * A string extra of {@link #UI_LOAD_ACTION}: the class name of the entity.
   */
  public static final String UI_LOAD_ACTION_COMPONENT_CLASS = "com.smartnsoft.droid4me.extra.UI_LOADING_COMPONENT_CLASS";

  /**
   * An int extra of {@link #UI_LOAD_ACTION}: the identity hash code of the entity.
   */
  public static final String UI_LOAD_ACTION_COMPONENT_IDENTITY = "com.smartnsoft.droid4me.extra.UI_LOADING_COMPONENT_IDENTITY";

  /**
   * Put on a {@link Smartable} entity, it makes the framework send a {@link #UI_LOAD_ACTION} broadcast when its business objects retrieval
   * starts and when it ends.
   */
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  public @interface SendLoadingIntentAnnotation
  {
  }

  /**
   * Receives the local broadcasts which match its filter.
   */
  public interface BroadcastListener
  {

    IntentFilter getIntentFilter();

    void onReceive(Intent intent);

  }

  /**
   * Implemented by a {@link Smartable} entity, its listener is registered when the entity is created and unregistered when it is destroyed.
   */
  public interface BroadcastListenerProvider
  {

    BroadcastListener getBroadcastListener();

  }

  /**
   * Listens to the {@link #UI_LOAD_ACTION} broadcasts of one entity.
   */
  public static abstract class LoadingBroadcastListener
      implements BroadcastListener
  {

    private final Activity activity;

    private final Object component;

    /**
     * @param activity  the activity of the entity
     * @param component the fragment, or {@code null} when the entity is the activity itself
     */
    public LoadingBroadcastListener(Activity activity, Object component)
    {
      this.activity = activity;
      this.component = component;
    }

    @Override
    public IntentFilter getIntentFilter()
    {
      return new IntentFilter(UI_LOAD_ACTION);
    }

    @Override
    public void onReceive(Intent intent)
    {
      if (UI_LOAD_ACTION.equals(intent.getAction()) == false)
      {
        return;
      }
      final Object entity = component != null ? component : activity;
      if (entity.getClass().getName().equals(intent.getStringExtra(UI_LOAD_ACTION_COMPONENT_CLASS)) == true
          && System.identityHashCode(entity) == intent.getIntExtra(UI_LOAD_ACTION_COMPONENT_IDENTITY, 0))
      {
        onLoading(intent.getBooleanExtra(UI_LOAD_ACTION_LOADING, false));
      }
    }

    /**
     * Invoked on the main thread when the entity starts ({@code true}) or stops ({@code false}) loading.
     */
    protected abstract void onLoading(boolean isLoading);

  }

  /**
   * @return the {@link #UI_LOAD_ACTION} broadcast about the given entity
   */
  static Intent createLoadingIntent(Object entity, boolean isLoading)
  {
    return new Intent(UI_LOAD_ACTION).putExtra(UI_LOAD_ACTION_LOADING, isLoading).putExtra(UI_LOAD_ACTION_COMPONENT_CLASS,
        entity.getClass().getName()).putExtra(UI_LOAD_ACTION_COMPONENT_IDENTITY, System.identityHashCode(entity));
  }

  private AppPublics()
  {
  }

}
