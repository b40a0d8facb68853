// Stand-in for droid4me's AnalyticsLogger (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.analytics;

import java.lang.annotation.ElementType;
import java.lang.annotation.Inherited;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The analytics logging contract; the app only uses its annotation, which marks the screens that must not be logged.
 */
public interface AnalyticsLogger
{

  @Inherited
  @Retention(RetentionPolicy.RUNTIME)
  @Target(ElementType.TYPE)
  @interface AnalyticsDisabledLoggerAnnotation
  {
  }

}
