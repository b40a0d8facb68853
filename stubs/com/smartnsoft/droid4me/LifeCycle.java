// Stand-in for droid4me's LifeCycle (the library is not served): only what the app calls.
package com.smartnsoft.droid4me;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The life cycle of a screen entity, run in this order: {@link #onRetrieveDisplayObjects()} once it is created, then
 * {@link #onRetrieveBusinessObjects()}, {@link #onFulfillDisplayObjects()} (once) and {@link #onSynchronizeDisplayObjects()}.
 */
public interface LifeCycle
{

  /**
   * Put on an entity, it makes {@link #onRetrieveBusinessObjects()} run on a worker thread; the other steps stay on the main thread.
   */
  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface BusinessObjectsRetrievalAsynchronousPolicyAnnotation
  {
  }

  /**
   * Thrown when the business objects of an entity cannot be retrieved; it is handed to the exception handler.
   */
  class BusinessObjectUnavailableException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public BusinessObjectUnavailableException()
    {
    }

    public BusinessObjectUnavailableException(String message)
    {
      super(message);
    }

    public BusinessObjectUnavailableException(Throwable cause)
    {
      super(cause);
    }

  }

  /**
   * Binds the views: invoked once, when the entity is created.
   */
  void onRetrieveDisplayObjects();

  /**
   * Loads the business objects; runs on a worker thread when the entity carries a {@link BusinessObjectsRetrievalAsynchronousPolicyAnnotation}.
   */
  void onRetrieveBusinessObjects()
      throws BusinessObjectUnavailableException;

  /**
   * Fills the views with the business objects: invoked once, after the first successful retrieval.
   */
  void onFulfillDisplayObjects();

  /**
   * Updates the views: invoked after every retrieval and every time the entity is resumed.
   */
  void onSynchronizeDisplayObjects();

  /**
   * Runs the retrieval (if asked) and the display steps again.
   *
   * @param retrieveBusinessObjects whether {@link #onRetrieveBusinessObjects()} is invoked again
   * @param onOver                  run on the main thread once the display is synchronized; may be {@code null}
   * @param immediately             when {@code false} and the entity is not resumed, the refresh waits for its next resume
   */
  void refreshBusinessObjectsAndDisplay(boolean retrieveBusinessObjects, Runnable onOver, boolean immediately);

}
