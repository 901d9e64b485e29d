package com.melsanor.clbaction;

import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.vueaction.VueActionMultiMenu;

/**
 * CollaborationAction is a superclass used to restrict an action to the
 * root frame and to products with collaboration enabled.
 *
 * @see com.melsanor.vueaction.VueActionMultiMenu
 */

public abstract class CollaborationAction extends VueActionMultiMenu {

  public CollaborationAction(String id) {
    super(id);
    // Subclasses receive collaboration events through onCollaborationEvent once registered.
    this.setCollaborationEventListener(true);
  }

  /**
   * Adds this action as a listener.
   */
  public void register() {
   // Registration is skipped when collaboration is disabled or this is not the root frame, so no
   // events arrive in that case.
   if (isCollaborationEnabled2() && isRootFrame())
    super.register();
  }

  /**
   * Removes this action as a listener.
   */
  public void unregister() {
   if (isCollaborationEnabled2() && isRootFrame())
    super.unregister();
  }

  /**
   * Adds a view to the context.
   *
   * @param context the context object (contribution)
   * @param id      the id for this specific action.
   */
  public void addViewToContext(Object context, String id) {
      if (isCollaborationEnabled2() && isRootFrame()) {
          super.addViewToContext(context, id);
      }
  }

  public void removeViewFromContext(Object context) {
    if(isCollaborationEnabled2() && isRootFrame()) {
      super.removeViewFromContext(context);
    }
  }

  protected boolean isRootFrame() {
    // a frame without a parent frame is the root frame
    return getFrame().getParentFrame() == null;
  }

  protected CollaborationBean getCollaborationBean2() {
    return (getPerformer().getCollaborationBean());
  }

  public void onCollaborationEvent(CollaborationEvent clbEvent) {
    // collaboration events are ignored by default
  }
    protected boolean isCollaborationEnabled2() {
        // A collaboration info string starting with "disable", in any case, overrides the product
        // setting.
        String clbDisable = getFrame().getApp().getCollaborationInfo();
        if (clbDisable != null && clbDisable.toLowerCase().startsWith("disable")) {
            return false;
        }
        return getProduct().isOption7();
    }
}
