package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.job.Job;
import com.melsanor.util.Messages;
import com.melsanor.vueaction.dialogs.ViewSelectDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueFileListener;

/**
 * Lets the user select which view to display.
 */
public class VueActionViewViews extends VueActionMultiMenu implements VueFileListener {

    // Menu.
    private static final String[] menuKeys = {"VIEW_VIEWS"};

    /**
     * Constructor.
     */
    public VueActionViewViews() {
        super(null, null, menuKeys, null);

        // There are no groups.
        setItemView((byte)0, 3);
        
        // We do not have choices.
        setCheckboxes(false);
        
        // The buttons are independent of each other.
        setExclusion(false);
        
        // We are a markup listener.
        setMarkupListener(true);

        // We are a collaboration listener.
        setCollaborationEventListener(true);
        
    }

    /**
     * Sets the view.
     * 
     * @param choice Unused.
     */
    @Override
    public void choiceAction(int choice) {

        // Any failure in reading views or running the dialog is reported instead of thrown.
        try {
            
            // Get the current views.
            PAN_VIEW[] views = getPerformer().getViewNames();
            PAN_VIEW currentView = getPerformer().getView();
            
            // Create the dialog.
            ViewSelectDialog dialog = new ViewSelectDialog(getFrame());
            dialog.setViews(views);
            dialog.selectView(currentView);
            
            // Show the dialog.
            dialog.show();
            
            // Did the user click on OK.
            if (dialog.getResult()) {
                
                // Set the current view.
                final PAN_VIEW selected = dialog.getSelectedView();
                // The selected index is captured with the view because setView takes both.
                final int index = dialog.getSelectedViewIndex();
                
                // The current bean.
                final VueBean bean = getPerformer();
                
                // Create a job.
                getPerformer().getRootJobGroup().add(new Job("Set View") {
                    
                    // Set the view.
                    @Override
                    public void doWork() {
                        bean.setView(selected, index);
                    }
                    
                });
                
            }
            
        }
        catch (Exception ex) {
            Messages.error("Failed to set view", ex);
        }
        
    }

    /**
     * Enables or disables this based on whether there are any views or not.
     */
    @Override
    protected void enableAll() {
        boolean enable = false;

        // This assumes a performer is set; enableAll is not guarded against a null one.
        PAN_CtlFileInfo info = getPerformer().getFileInfo();
        if (info != null) {
            
            // Only enabled for CAD. 
            if (info.getType() == 2) {

                // Are there views?
                PAN_VIEW[] views = getPerformer().getViewNames();
                if (views != null) {
                    // A null view list and an empty one both leave the item disabled.
                    enable = (views.length > 0);
                
                    // Disable if we are comparing documents.
                    if (getPerformer() instanceof CompareVueBean) {
                        enable = false;
                    }

                }
            
            }
            
        }
        
        // If the Bean refers to a view package, disable it if the view list was 
        // actually read from the metafile.
        if (enable) {
            // For a package file the list is rejected when it came from the metafile; info is not
            // null here because enable can only be true after the info check.
            if (getPerformer().getDocID().isPackageFile()) {
                if (info.isFromMetafile()) {
                    enable = false;
                }
            }
        }

        setEnabled(enable);

    }

}
