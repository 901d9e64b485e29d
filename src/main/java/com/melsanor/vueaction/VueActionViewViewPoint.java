package com.melsanor.vueaction;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.job.Job;
import com.melsanor.vueaction.dialogs.PointInputDialog;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;

/**
 * Lets the user set the view point direction.
 */
public class VueActionViewViewPoint extends VueActionMultiMenu {

    // The current view point.
    private PAN_CtlPoint currentPoint = null;
    
    // Menu.
    private static final String[] menuKeys = {"VIEW_VIEWPOINT"};

    /**
     * Constructor.
     */
    public VueActionViewViewPoint() {
        // A single ungrouped menu item with no checkbox.
        super(null, null, menuKeys, null);

        // We do not have choices.
        setCheckboxes(false);
        
        // There are no groups.
        setItemView((byte)0, 1);
        
        // The buttons are independent of each other.
        setExclusion(false);
        
        // We are a collaboration listener.
        setCollaborationEventListener(true);
        
    }

    /**
     * Sets the view point.
     * 
     * @param choice The choice index.
     */
    @Override
    public void choiceAction(int choice) {

        // Make the dialog.
        PointInputDialog dialog = new PointInputDialog(getFrame());
        
        // Set the starting point.
        dialog.setPoint(currentPoint);
        
        // Show the dialog.
        dialog.show();
        
        // Did the user click on OK?
        if (dialog.getResult()) {
        
            // Update the current point.
            currentPoint = dialog.getPoint();
            
            // Make a matrix to hold it.
            HMatrix matrix = new HMatrix();
            double x = currentPoint.x;
            double y = currentPoint.y;
            double z = currentPoint.z;
            // The chosen point is used as the view direction; the fourth argument is passed as
            // 0.0.
            matrix.create_vmatrix(x, y, z, 0.0);
            
            // Make a PAN_VIEW for the bean.
            PAN_CtlPoint min = new PAN_CtlPoint();
            PAN_CtlPoint max = new PAN_CtlPoint();
            // The min and max points are left at their defaults, so only the matrix defines this
            // view.
            final PAN_VIEW view = new PAN_VIEW(-3, "", min, max);
            view.setViewMatrix(matrix);
            
            // The current bean.
            final VueBean bean = getPerformer();
            
            // Create a job.
            getPerformer().getRootJobGroup().add(new Job("ViewPoint") {
                
                // Set the view.
                @Override
                public void doWork() {
                    // The bean is captured now so the job acts on the bean current at the click,
                    // even if the performer changes before it runs.
                    bean.setView(view, view.getID());
                }
                
            });

        }
        
    }

    /**
     * Enables or disables the menu item, based on whether this is a 3D drawing
     * or not.
     */
    @Override
    protected void enableAll() {
        boolean dimensions = false;
        if ((getPerformer() != null) && (getPerformer().getFileInfo() != null)) {
            PAN_CtlFileInfo info = getPerformer().getFileInfo();
            if (info.getType() == 2) {
                // Type 2 with this hint bit set is the case treated as 3D; anything else keeps the
                // item disabled.
                if ((info.getHints() & 0x200000) != 0) {
                    dimensions = true;
                    // The dialog starting point is reset to (0, 0, 1) each time enablement is
                    // checked on a 3D file, dropping any earlier choice.
                    currentPoint = new PAN_CtlPoint(0.0, 0.0, 1.0);
                    
                    // Disable if we are comparing documents.
                    if (getPerformer() instanceof CompareVueBean) {
                        // Compare beans never allow this item, even for 3D files.
                        dimensions = false;
                    }
                }
            }
        }
        setEnabled(dimensions);
    }

}
