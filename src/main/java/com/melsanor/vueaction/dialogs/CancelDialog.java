package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.ActionCallback;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * A wait dialog with a message and a Cancel button, shown while a long task runs. The task closes
 * it when done; when the user cancels, isCanceled() turns true and the cancel callback, if any,
 * runs. The dialog may also be shown after a delay, so quick tasks never show it.
 */
public class CancelDialog extends VueBasicDialog
{
   private static final String[] BUTTONS = { "CANCEL" };

   /** The message, or the resource key of the message. */
   private final String message;
   /** Runs when the user cancels, or null. */
   private final ActionCallback cancelCallback;
   /** Whether the user cancelled. */
   private boolean canceled = false;
   /** Whether the dialog was closed, possibly before it was shown. */
   private boolean closed = false;
   /** Timer of showDelayed, or null. */
   private CTimer timer = null;

   /**
    * Creates a modal wait dialog.
    *
    * @param owner the owner window
    * @param titleKey the resource key of the title
    * @param message the message, or its resource key
    */
   public CancelDialog(Window owner, String titleKey, String message)
   {
      this(owner, titleKey, message, null, true);
   }

   /**
    * Creates a wait dialog.
    *
    * @param owner the owner window
    * @param titleKey the resource key of the title
    * @param message the message, or its resource key
    * @param cancelCallback runs when the user cancels, or null
    * @param modal whether showing the dialog waits until it is closed
    */
   public CancelDialog(Window owner, String titleKey, String message, ActionCallback cancelCallback, boolean modal)
   {
      super(owner, titleKey, BUTTONS, null, true);
      this.message = message;
      this.cancelCallback = cancelCallback;
      setModal(modal);
   }

   @Override
   protected void buildDialog()
   {
      super.buildDialog();
      CLabel label = GUIFactory.createLabel(getResource(message));
      CPanel panel = GUIFactory.createPanel(new BorderLayout());
      panel.add((Component) label, BorderLayout.CENTER);
      addToCenter(panel);
   }

   /**
    * Shows the dialog, unless it was closed already.
    */
   @Override
   public void show()
   {
      // close may run on another thread; the flag is read under the same lock that close sets it
      // with.
      synchronized (this)
      {
         if (closed)
         {
            return;
         }
      }
      // Called outside the lock, because a modal show waits until the dialog is closed, and close
      // needs the lock.
      super.show();
   }

   /**
    * Shows the dialog after the delay, unless it is closed or the timer stopped before.
    *
    * @param delay the delay in milliseconds
    */
   public void showDelayed(int delay)
   {
      timer = GUIFactory.createTimer(delay, new ActionListener()
      {
         public void actionPerformed(ActionEvent e)
         {
            // The timer is stopped before show(), since a modal show only returns when the dialog
            // is closed.
            stopTimer();
            show();
         }
      });
      // The timer fires once.
      timer.setRepeats(false);
      timer.restart();
   }

   /**
    * Stops the timer of showDelayed, so the dialog is not shown by it.
    */
   public void stopTimer()
   {
      if (timer != null)
      {
         timer.stop();
      }
   }

   /** @return whether the user cancelled */
   public boolean isCanceled()
   {
      return canceled;
   }

   /**
    * The only button cancels.
    */
   @Override
   protected void buttonAction(int n)
   {
      // canceled is set before the callback runs, so the callback and the task already see
      // isCanceled() as true.
      canceled = true;
      if (cancelCallback != null)
      {
         cancelCallback.execute();
      }
      super.buttonAction(n);
   }

   @Override
   public void close()
   {
      synchronized (this)
      {
         closed = true;
      }
      // After closed is set, a timer that still fires finds the dialog closed and does not show
      // it.
      stopTimer();
      super.close();
   }
}
