package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionMultiMenu;

/**
 * This action takes care of the underlying action for the Zoom to Fit button on the standard toolbar.
 *
 * 
 */
public final class SMActionZoomFit extends VueActionMultiMenu
{
    private static final String[] choiceKeys = {"SMVIEW_ZOOMFIT"};
    private static final String[] choiceLabels = {"RMB_ZOOM_FIT"};

    public SMActionZoomFit()
    {
        // The keys array is passed twice. The other arguments are left null.
        super(null,null,null,choiceKeys, choiceKeys, choiceLabels, null);
        setCollaborationEventListener(true);
    }
    
    /**
     * Every choice zooms to fit, because this menu has only one entry.
     */
    @Override
    public void choiceAction(int choice)
    {
        // Zoom to fit the display
        getPerformer().getController().zoomFit();
    }
}
