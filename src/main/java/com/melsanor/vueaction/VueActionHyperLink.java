/*
 * Keeps a back-navigation stack of hyperlink targets for a single go-back menu item. File event 11
 * pushes a string parameter onto the history. Event 18 enables the action only when the history is
 * non-empty, and events 6 and 19 disable it. Choosing the item pops the newest entry and queues a
 * job on the performer's root job group that opens that document.
 */
package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.job.Job;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.MarkupVueFrame;

import java.util.Vector;

public class VueActionHyperLink extends VueActionMultiMenu {
   private final Vector history = new Vector();
   private static final String menuItems[] = {"HYPERLINK_GO_BACK"};

   public VueActionHyperLink()
   {
      super(null, null, menuItems, null);
      this.setItemView((byte) 0, 3);
      this.setCheckboxes(false);
      this.setExclusion(false);
      this.setViewListener(true);
   }

   @Override
   public void choiceAction(int choice)
   {
      // The choice index is not read, since the only menu entry means going back; an empty history
      // does nothing.
      if (this.history.size() > 0)
      {
         String link = (String) this.history.lastElement();
         // The last entry is removed by its position, so earlier equal entries stay in place.
         this.history.removeElementAt(this.history.size() - 1);
         this.navigateTo(link);
         // Disables once the popped entry was the last, so the item cannot be chosen with nothing
         // to return to.
         if (this.history.size() < 1) this.setEnabled(false);
      }
   }

   @Override
   public void onFileEvent(VueEvent evt)
   {
      switch (evt.getEvent())
      {
         case 6:
         case 19:
            this.setEnabled(false);
            break;

         case 11:
         {
            Object param = evt.getParameter();
            // Only strings are stored, which keeps the cast in choiceAction valid.
            if (param instanceof String) this.history.addElement((String) param);
            break;
         }

         case 18:
         {
            if(this.history.size()<1)
            {
               this.setEnabled(false);
               break;
            }
            this.setEnabled(true);
            break;
         }
         default:
            break;
      }
   }

   private void navigateTo(final String file)
   {
      Job hyperlinkJob = new Job("Fire Hyperlink")
      {
         @Override
         public void doWork()
         {
            // For a markup frame, the performer is made the current bean first so the new file
            // loads into it.
            if (VueActionHyperLink.this.getFrame().getActiveView() instanceof MarkupVueFrame)
               VueActionHyperLink.this.getFrame().getActiveView().setCurrentBean(VueActionHyperLink.this.getPerformer());
            VueActionHyperLink.this.getPerformer().setFile(new DocID(file));
         }
      };

      this.getPerformer().getRootJobGroup().add(hyperlinkJob);
   }
}
