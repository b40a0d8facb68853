// Stand-in for droid4me's SmartCommands (the library is not served): only what the app calls.
package com.smartnsoft.droid4me.app;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.smartnsoft.droid4me.log.Logger;
import com.smartnsoft.droid4me.log.LoggerFactory;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs commands on a background executor; the {@link GuardedCommand guarded ones} hand their failures to the exception handler.
 */
public final class SmartCommands
{

  private static final Logger log = LoggerFactory.getInstance(SmartCommands.class);

  private static final ExecutorService executor = Executors.newCachedThreadPool(new ThreadFactory()
  {

    private final AtomicInteger count = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable)
    {
      final Thread thread = new Thread(runnable, "SmartCommands-" + count.incrementAndGet());
      thread.setDaemon(true);
      return thread;
    }
  });

  /**
   * The exception a {@link SimpleGuardedCommand} hands to the exception handler: it wraps the failure with the message to show.
   */
  public static class GuardedException
      extends Exception
  {

    private static final long serialVersionUID = 1L;

    public final String displayMessage;

    public GuardedException(Throwable cause, String displayMessage)
    {
      super(displayMessage, cause);
      this.displayMessage = displayMessage;
    }

  }

  /**
   * A command whose failures go, on the main thread, to the exception handler: {@code onActivityException()} when its context is an activity,
   * {@code onContextException()} otherwise.
   */
  public static abstract class GuardedCommand<ContextClass extends Context>
      implements Runnable
  {

    private final ContextClass context;

    protected GuardedCommand(ContextClass context)
    {
      this.context = context;
    }

    public final ContextClass getContext()
    {
      return context;
    }

    /**
     * The work of the command, run on a background thread.
     */
    protected abstract void runGuarded()
        throws Exception;

    /**
     * @return the throwable to hand to the exception handler, or {@code null} when there is nothing to hand
     */
    protected Throwable onThrowable(Throwable throwable)
    {
      return throwable;
    }

    @Override
    public final void run()
    {
      try
      {
        runGuarded();
      }
      catch (Throwable throwable)
      {
        final Throwable toHandle = onThrowable(throwable);
        if (toHandle != null)
        {
          new Handler(Looper.getMainLooper()).post(new Runnable()
          {
            @Override
            public void run()
            {
              ActivityController.getInstance().handleException(context, toHandle);
            }
          });
        }
      }
    }

  }

  /**
   * A guarded command of an activity: its failure is logged and wrapped in a {@link GuardedException} with the given message.
   */
  public static abstract class SimpleGuardedCommand
      extends GuardedCommand<Activity>
  {

    private final String warningLogMessage;

    private final int errorMessageResourceId;

    public SimpleGuardedCommand(Activity activity, String warningLogMessage, int errorMessageResourceId)
    {
      super(activity);
      this.warningLogMessage = warningLogMessage;
      this.errorMessageResourceId = errorMessageResourceId;
    }

    @Override
    protected Throwable onThrowable(Throwable throwable)
    {
      if (log.isWarnEnabled())
      {
        log.warn(warningLogMessage, throwable);
      }
      return new GuardedException(throwable, getContext().getString(errorMessageResourceId));
    }

  }

  /**
   * A {@link SimpleGuardedCommand} which dismisses its dialog, on the main thread, once its work is over, whatever the outcome.
   */
  public static abstract class DialogGuardedCommand
      extends SimpleGuardedCommand
  {

    private final Dialog dialog;

    public DialogGuardedCommand(Activity activity, String warningLogMessage, int errorMessageResourceId, Dialog dialog)
    {
      super(activity, warningLogMessage, errorMessageResourceId);
      this.dialog = dialog;
    }

    /**
     * @param context the context the command works for; the messages come from the activity
     */
    public DialogGuardedCommand(Activity activity, Context context, String warningLogMessage, int errorMessageResourceId, Dialog dialog)
    {
      this(activity, warningLogMessage, errorMessageResourceId, dialog);
    }

    /**
     * The work of the command, run on a background thread while the dialog shows.
     */
    protected abstract void runGuardedDialog()
        throws Exception;

    @Override
    protected final void runGuarded()
        throws Exception
    {
      try
      {
        runGuardedDialog();
      }
      finally
      {
        new Handler(Looper.getMainLooper()).post(new Runnable()
        {
          @Override
          public void run()
          {
            if (dialog != null && dialog.isShowing() == true)
            {
              dialog.dismiss();
            }
          }
        });
      }
    }

  }

  /**
   * Runs the command on the background executor.
   */
  public static void execute(Runnable command)
  {
    executor.execute(command);
  }

  private SmartCommands()
  {
  }

}
