package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_XREF;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.XrefSelectDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

/**
 * Lets the user set the state of the external references.
 */
public class VueActionViewXRefs extends VueActionMultiMenu {

    // Menu.
    private static final String[] menuKeys = {"VIEW_XREFS"};

    /**
     * Constructor.
     */
    public VueActionViewXRefs() {
        super(null, null, menuKeys, null);

        // There are no groups.
        setItemView((byte)0, 3);
        
        // We do not have choices.
        setCheckboxes(false);
        
        // The buttons are independent of each other.
        setExclusion(false);
        
        // We are a collaboration listener.
        setCollaborationEventListener(true);
        
    }

    /**
     * Sets the XRef state.
     * 
     * @param choice Unused.
     */
    @Override
    public void choiceAction(int choice) {

        // Get the current XRef state. 
        PAN_XREF[] xrefs = getPerformer().getXRefsState();
        
        // Create the dialog.
        XrefSelectDialog dialog = new XrefSelectDialog(getFrame());
        dialog.setXrefs(xrefs);
            
        // Show the dialog.
        dialog.show();
            
        // Did the user click on OK.
        if (dialog.getResult()) {
                
            // Get the chosen XRef state. 
            final PAN_XREF[] finalXrefs = dialog.getXrefs();

            // The current bean.
            final VueBean bean = getPerformer();
                
            // Create a job.
            getPerformer().getRootJobGroup().add(new Job("Set XRefs State") {
                      
                // Set the XRefs state.
                @Override
                public void doWork() {
                    // The array from the dialog is captured before the job runs, so the job
                    // applies that state even if the dialog changes later.
                    bean.setXRefsState(finalXrefs);
                }
                    
            });
                
        }
        
    }

    /**
     * Enables or disables this based on whether there are any XRefs or not.
     */
    @Override
    protected void enableAll() {
        boolean enable = false;

        // As with views, this assumes a performer is set when enableAll runs.
        PAN_CtlFileInfo info = getPerformer().getFileInfo();
        if (info != null) {
            
            // Only enabled for CAD. 
            if (info.getType() == 2) {

                // Are there XRefs?
                PAN_XREF[] xrefs = getPerformer().getXRefsState();
                if (xrefs != null) {
                    // A null and an empty XRef list both keep the item disabled, and a compare
                    // bean always does.
                    enable = (xrefs.length > 0);
            
                    // Disable if we are comparing documents.
                    if (getPerformer() instanceof CompareVueBean) {
                        enable = false;
                    }

                }
            }
        }
        
        setEnabled(enable);

    }

}
