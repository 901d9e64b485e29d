/*
 * Background job that re-evaluates the owning action's enabled state via invokeLater and, if the
 * owner flagged a pending open, auto-opens its markups when the active view is a markup frame
 * whose markup mode is off.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;
import com.melsanor.vueframe.MarkupVueFrame;
import com.melsanor.vueframe.PreviewPanelBase;

class MarkupRefreshJob extends Job {
	final VueActionFileMarkup owner;
	
	MarkupRefreshJob(VueActionFileMarkup owner, String name) {
		super(name);
		this.owner = owner;
	}
	
	public void doWork() {
    	
		GUIFactory.createUtilities().invokeLater(new Runnable() {
			public void run() {
    			owner.setEnabledByCurrentState();
    		}
		});
    		
		if (owner.pendingMarkupOpen) {
			// Clearing the flag before the checks limits this to one auto-open attempt each time
			// the owner sets it.
			owner.pendingMarkupOpen = false;
	    	// if no markup is opened, then try auto-open	    		    	
			PreviewPanelBase ppb = owner.getFrame().getActiveView ();
    		if (ppb instanceof MarkupVueFrame) {
    			MarkupVueFrame mrkFrame = (MarkupVueFrame) ppb;
    			if (mrkFrame.isMarkupModeEnabled() == false) {
    				owner.autoOpenMarkups(owner.getMarkups());
    			}
    		}
    	}
    }
}
