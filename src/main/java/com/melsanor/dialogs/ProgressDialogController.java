package com.melsanor.dialogs;

import com.melsanor.core.CancelableProgress;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.VueFrame;

import java.awt.Dimension;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

import javax.swing.WindowConstants;

/**
 * The ProgressDialogController class builds and shows a simple progress dialog.
 * <P>
 * It defines the progress dialog as a nested <code>ProgressDialog</code> class
 * and provides level of abstraction of dealing with the Vue dialog system
 * directly. This class also makes sure that the progress dialog is only shown
 * after a delay, to avoid showing up when the action is very fast.
 * <P>
 * Currently this dialog supports including only a progress bar and a "Cancel" button.
 *
 * @see com.melsanor.dialogs.VueBasicDialog
 */
public class ProgressDialogController extends WindowAdapter implements CancelableProgress {

  private static final int STATE_IDLE = 0;
  private static final int STATE_SHOWING = 1;
  private static final int STATE_OPENED = 2;
  private static final int STATE_CANCELED = 3;

  /**
   * VueFrame of this controlled progress dialog.
   */
  private VueFrame owner;

  /**
   * Progress dialog instance.
   */
  private ProgressDialog progressDialog;

  /**
   * State.
   */
  private int state = STATE_IDLE;

  /**
   * Controlled progress dialog minimum
   */
  private int min = 0;

  /**
   * Controlled progress dialog maximum
   */
  private int max = Integer.MAX_VALUE;

  /**
   * Number of milliseconds (i.e. ms) to wait before showing this dialog, thus
   * to avoid flashing if the dialog is closed very quickly after shown. This
   * value is 500ms by default.
   */
  private int showDelayMs = 500;

  /**
   * Lock object to protect instance fields as well as communications
   * between the "Show Progress Dialog" job and the client/caller (through
   * this instance).
   */
  private final Object lock = new Object();

  /**
   * Build a controlled progress dialog
   * @param owner VueFrame associated with this progress dialog.
   * @param title Title of this progress dialog.
   */
  public ProgressDialogController(VueFrame owner, String title)
  {
    super();
    this.owner = owner;
    this.title = title;
    progressDialog = new ProgressDialog(owner, title);
    progressDialog.addWindowListener(this);
  }

  private String title;

  /**
   * Set the minimum and maximum values to be reflected on the progress dialog.
   * @param min Minimum value
   * @param max Maximum value
   */
  public void setMinMax(int min, int max)
  {
    this.min = min;
    this.max = max;
    progressDialog.setRange(min, max);
  }

  /**
   * Set the number of milliseconds to wait before programmatically showing this
   * progress dialog.
   * @param ms Number of milliseconds
   */
  public void setShowDelay(int ms)
  {
    this.showDelayMs = ms;
  }

  /**
   * Start the "Show Progress Dialog" job. If <code>end()</code> is called
   * before this progress dialog is actually shown then it is never shown.
   */
  public void start()
  {
    owner.getActiveVueBean().getRootJobGroup().add(new Job("Show Progress Dialog"){
      public void doWork()
      {
        // The job waits on the lock for the delay; windowOpened or end can wake it early.
        synchronized (lock)
        {
          try
          {
            if(showDelayMs > 0)
            {
              lock.wait(showDelayMs);
            }
          }
          catch (InterruptedException e)
          {
            Messages.debugMsg("Waiting to show progress dialog is interrupted");
          }

          // Only an idle controller moves to showing, so an end or cancel during the delay keeps
          // the dialog hidden.
          if(state == STATE_IDLE)
          {
            state = STATE_SHOWING;
          }
        }

        // Read outside the lock, so show runs without holding it; the state may change in between.
        if(state == STATE_SHOWING)
        {
          progressDialog.show();
        }
      }
    });
  }

  /**
   * Set the progress bar value
   * @param value Progress value
   */
  public void setProgress(int value)
  {
    synchronized (lock)
    {
      if(!isMarkedCanceled())
      {
        progressDialog.setValue(value);
      }
    }
  }

  /**
   * Fired once the dialog is on screen; wakes end, which waits while the state is showing.
   */
  public void windowOpened(WindowEvent windowEvent)
  {
    synchronized (lock)
    {
      // Overwrites any state, including canceled, set before the window opened.
      state = STATE_OPENED;
      lock.notify();
    }
  }

  /**
   * Close this progress dialog.
   */
  public void end()
  {
    synchronized (lock)
    {
      // Once canceled, end does nothing, so calling it again is harmless.
      if(isMarkedCanceled())
      {
        return;
      }

      try
      {
        // Blocks until the dialog has opened, so close is not called on a window that is still
        // being shown.
        while(state == STATE_SHOWING)
        {
          lock.wait();
        }
      }
      catch (InterruptedException e)
      {
        Messages.debugMsg("Waiting for showing progress dialog is interrupted");
      }

      // If the dialog was never shown, marking it canceled stops the pending job from showing it
      // later.
      if(state == STATE_OPENED)
      {
        progressDialog.close();
      }
      else
      {
        markCanceled();
      }
    }
  }

  /**
   * Called both from end and from the dialog's close, so the canceled state also covers a normal
   * close.
   */
  private void markCanceled()
  {
    synchronized (lock)
    {
        state = STATE_CANCELED;
    }
  }

  private boolean isMarkedCanceled()
  {
    synchronized (lock)
    {
      return state == STATE_CANCELED;
    }
  }
  /**
   * Check if this progress dialog was closed by "Cancel" push button.
   * @return <code>true</code> if this dialog was closed with "Cancel" push
   * button, or <code>false</code> otherwise.
   */
  public boolean isCanceled()
  {
    synchronized (lock)
    {
      // Canceled counts as a user cancel only while the value is below max; an end after reaching
      // max is not reported as canceled.
      return isMarkedCanceled() && (progressDialog.getValue() < max);
    }
  }

  /**
   * Check if the maximum value is reached.
   * @return <code>true</code> if maximum value is reached or <code>false</code>
   * otherwise.
   */
  public boolean isMaxReached()
  {
    synchronized (lock)
    {
      return progressDialog.getValue() >= max;
    }
  }
  /**
   * Set the modality of this dialog.
   * @param modal Should this dialog be modal?
   */
  public void setModal(boolean modal)
  {
    progressDialog.setModal(modal);
  }

  /**
   * ProgressDialog class builds and shows the actual progress dialog with a
   * progress bar and a "Cancel" button.
   */
  class ProgressDialog extends VueBasicDialog
  {

    private CProgressBar progressBar;

    private CButton cancelButton;

    /**
     * Build a progress dialog.
     * @param vueFrame Vue frame of the progress dialog.
     * @param title Title of the progress dialog.
     */
    public ProgressDialog(VueFrame vueFrame, String title)
    {
      // Button index 0 in buttonAction is this single "CANCEL" button.
      super(vueFrame, title, new String[] {"CANCEL"}, null, 
        true);
      setDefaultCloseOperation(
        WindowConstants.DISPOSE_ON_CLOSE);
      initProgressBar();
    }

    private void initProgressBar()
    {
      progressBar = GUIFactory.createProgressBar();
      progressBar.setPreferredSize(new Dimension(350, 22));
    }

    /**
     * @see com.melsanor.dialogs.VueBasicDialog#buildDialog()
     */
    protected void buildDialog()
    {
      super.buildDialog();
      addToCenter(progressBar);
    }

    /**
     * Set the value represented by this progress dialog.
     * @param value Value of this progress dialog
     */
    public void setValue(int value)
    {
        progressBar.setValue(value);
    }

    /**
     * @return The value of the progress bar.
     */
    public int getValue() {
        return progressBar.getValue();
    }

    /**
     * Set the minimum and maximum of this progress dialog.
     * @param min Minimum value
     * @param max Maximum value
     */
    public void setRange(int min, int max)
    {
      progressBar.setMinimum(min);
      progressBar.setMaximum(max);
    }

    public void close()
    {
        // Marked before closing so setProgress stops updating and end returns at once.
        markCanceled();
        super.close();
    }

    /**
     * When "Cancel" button is clicked, close this dialog.
     * @see com.melsanor.dialogs.VueBasicDialog#buttonAction(int)
     */
    protected void buttonAction(int buttonIndex)
    {
      if (buttonIndex == 0)
      {
        close();
      }
    }
  }
}
