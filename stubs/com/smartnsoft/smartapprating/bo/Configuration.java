// Stand-in for Smart&Soft's smartapprating Configuration (the library is not served): the remote JSON rating configuration.
package com.smartnsoft.smartapprating.bo;

import java.io.Serializable;

import com.fasterxml.jackson.annotation.JsonIgnoreProperties;

/**
 * Read from the JSON file at the manager's configuration URL; each field has the name of its JSON property, and missing
 * properties keep their default.
 */
@JsonIgnoreProperties(ignoreUnknown = true)
public class Configuration
    implements Serializable
{

  private static final long serialVersionUID = 1L;

  /**
   * The application version this configuration speaks about, shown in the support e-mail.
   */
  public String versionName;

  public String supportEmail;

  /**
   * A rating of at least this many stars leads to the store, a lower one to the support e-mail.
   */
  public int minimumNumberOfStarBeforeRedirectToStore = 4;

  /**
   * When {@code true}, the popup is never shown.
   */
  public boolean rateAppDisabled;

  /**
   * The popup is shown only once the application has been started at least this many times.
   */
  public int numberOfSessionBeforeShowingPopup = 3;

  /**
   * The popup is not shown again for that many days after the user chose "later".
   */
  public int numberOfDaysBeforeShowingPopupAfterLater = 7;

  /**
   * The popup is not shown for that many days after a crash.
   */
  public int numberOfDaysBeforeShowingPopupAfterCrash = 3;

}
