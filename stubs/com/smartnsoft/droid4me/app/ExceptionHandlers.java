// Stand-in for droid4me's ExceptionHandlers (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Looper;
import android.widget.Toast;

import com.smartnsoft.droid4me.LifeCycle;
import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

/**
 * The exception handlers of the framework.
 */
public final class ExceptionHandlers
{

  private static final Logger log = LoggerFactory.getInstance(ExceptionHandlers.class);

  /**
   * Routes every exception through the steps that subclasses may override: connectivity problems first, then
   * {@link #handleOtherCauses(Activity, Object, Throwable) the other causes}, and last the fallbacks, which tell the user with the
   * {@link SmartApplication.I18N} texts.
   */
  public static abstract class AbstractExceptionHandler
      implements ActivityController.ExceptionHandler
  {

    /**
     * How a connectivity problem is told to the user.
     */
    public enum ConnectivityUIExperience
    {
      Toast, Dialog
    }

    protected final SmartApplication.I18N i18n;

    protected final ActivityController.IssueAnalyzer issueAnalyzer;

    protected AbstractExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer)
    {
      this.i18n = i18n;
      this.issueAnalyzer = issueAnalyzer;
    }

    @Override
    public boolean onBusinessObjectException(Activity activity, Object component, LifeCycle.BusinessObjectUnavailableException exception)
    {
      if (handleConnectivityProblemInCause(activity, component, exception, ConnectivityUIExperience.Dialog) == true)
      {
        return true;
      }
      if (handleOtherCauses(activity, component, exception) == true)
      {
        return true;
      }
      return onBusinessObjectAvailableExceptionFallback(activity, component, exception);
    }

    @Override
    public boolean onActivityException(Activity activity, Object component, Throwable throwable)
    {
      final Throwable businessObjectCause = ActivityController.IssueAnalyzer.searchForCause(throwable,
          LifeCycle.BusinessObjectUnavailableException.class);
      if (businessObjectCause != null && (throwable instanceof SmartCommands.GuardedException) == false)
      {
        return onBusinessObjectException(activity, component, (LifeCycle.BusinessObjectUnavailableException) businessObjectCause);
      }
      // A guarded command carries its own message, which the other causes may show
      if ((throwable instanceof SmartCommands.GuardedException) == false
          && handleConnectivityProblemInCause(activity, component, throwable, ConnectivityUIExperience.Toast) == true)
      {
        return true;
      }
      if (handleOtherCauses(activity, component, throwable) == true)
      {
        return true;
      }
      return onActivityExceptionFallback(activity, component, throwable);
    }

    @Override
    public boolean onContextException(boolean isRecoverable, Context context, Throwable throwable)
    {
      return onContextExceptionFallback(isRecoverable, context, throwable);
    }

    @Override
    public boolean onException(boolean isRecoverable, Throwable throwable)
    {
      return onExceptionFallback(isRecoverable, throwable);
    }

    @Override
    public void reportIssueIfNecessary(boolean report, Throwable throwable)
    {
      if (report == true && log.isErrorEnabled())
      {
        log.error("An issue has been reported", throwable);
      }
    }

    /**
     * When the cause chain holds a connectivity problem, tells the user with the connectivity text.
     *
     * @return whether the throwable has been handled
     */
    protected boolean handleConnectivityProblemInCause(final Activity activity, Object component, Throwable throwable,
        final ConnectivityUIExperience connectivityUIExperience)
    {
      if (activity == null || ActivityController.IssueAnalyzer.isAConnectivityProblem(throwable) == false)
      {
        return false;
      }
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          if (connectivityUIExperience == ConnectivityUIExperience.Toast)
          {
            android.widget.Toast.makeText(activity, i18n.connectivityProblemHint, android.widget.Toast.LENGTH_LONG).show();
          }
          else
          {
            showDialog(activity, i18n.connectivityProblemHint, false);
          }
        }
      });
      return true;
    }

    /**
     * @return whether the {@link ActivityController.IssueAnalyzer} has handled the throwable
     */
    protected boolean handleOtherCauses(Activity activity, Object component, Throwable throwable)
    {
      return issueAnalyzer != null && issueAnalyzer.handleIssue(throwable);
    }

    /**
     * Tells the user that the business objects are unavailable; the activity is finished once the dialog is acknowledged.
     */
    protected boolean onBusinessObjectAvailableExceptionFallback(final Activity activity, Object component,
        LifeCycle.BusinessObjectUnavailableException exception)
    {
      if (log.isWarnEnabled())
      {
        log.warn("The business objects of '" + (component != null ? component : activity) + "' are unavailable", exception);
      }
      if (activity == null)
      {
        return false;
      }
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          showDialog(activity, i18n.businessObjectAvailabilityProblemHint, true);
        }
      });
      return true;
    }

    /**
     * Tells the user that an unhandled problem occurred.
     */
    public boolean onActivityExceptionFallback(final Activity activity, Object component, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An unhandled problem occurred in '" + (component != null ? component : activity) + "'", throwable);
      }
      if (activity == null)
      {
        return false;
      }
      activity.runOnUiThread(new Runnable()
      {
        @Override
        public void run()
        {
          showDialog(activity, i18n.otherProblemHint, false);
        }
      });
      return true;
    }

    /**
     * Tells the user, with a toast, that an unhandled problem occurred.
     */
    protected boolean onContextExceptionFallback(boolean report, final Context context, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An unhandled problem occurred in the context '" + context + "'", throwable);
      }
      new Handler(Looper.getMainLooper()).post(new Runnable()
      {
        @Override
        public void run()
        {
          Toast.makeText(context.getApplicationContext(), i18n.otherProblemHint, Toast.LENGTH_LONG).show();
        }
      });
      return true;
    }

    /**
     * Logs the throwable, which has no context to be told in.
     *
     * @return {@code false}, since nothing has been shown
     */
    protected boolean onExceptionFallback(boolean report, Throwable throwable)
    {
      if (log.isErrorEnabled())
      {
        log.error("An unhandled problem occurred", throwable);
      }
      return false;
    }

    private void showDialog(final Activity activity, CharSequence message, final boolean finishActivity)
    {
      if (activity.isFinishing() == true)
      {
        return;
      }
      new AlertDialog.Builder(activity).setTitle(i18n.dialogBoxErrorTitle).setMessage(message).setCancelable(false).setPositiveButton(
          android.R.string.ok, new DialogInterface.OnClickListener()
          {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
              dialog.dismiss();
              if (finishActivity == true)
              {
                activity.finish();
              }
            }
          }).show();
    }

  }

  /**
   * The default handler: {@link AbstractExceptionHandler} with the recipient of the issue reports.
   */
  public static class DefaultExceptionHandler
      extends AbstractExceptionHandler
  {

    protected final String logReportRecipient;

    public DefaultExceptionHandler(SmartApplication.I18N i18n, ActivityController.IssueAnalyzer issueAnalyzer, String logReportRecipient)
    {
      super(i18n, issueAnalyzer);
      this.logReportRecipient = logReportRecipient;
    }

    @Override
    public void reportIssueIfNecessary(boolean report, Throwable throwable)
    {
      if (report == true && log.isErrorEnabled())
      {
        log.error("An issue has been reported (recipient '" + logReportRecipient + "')", throwable);
      }
    }

  }

  private ExceptionHandlers()
  {
  }

}
