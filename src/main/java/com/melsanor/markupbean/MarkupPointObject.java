package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.util.Messages;

/**
 * A markup shape placed at a single insertion point, whose content is
 * entered through a dialog.
 */
abstract class MarkupPointObject extends MarkupRectangularShape implements PointListener {
    
    /**
     * Dialog modes handed to showDialog2.
     */
    protected static final int MODE_INIT = 0;
    protected static final int MODE_EDIT = 1;
    protected static final int MODE_VIEW = 2;
    
    private boolean pointAdding = false;
    /**
     * Final and only changed in place, so the copies from getInsertionPoint2 never alias it.
     */
    protected final PAN_CtlPoint insertionPoint = new PAN_CtlPoint(0.0, 0.0);

    public MarkupPointObject() {
        
    }

    public MarkupPointObject(MarkupEntitySpec entitySpec) {
        setEntitySpec(entitySpec);
    }
    
    /**
     * general MarkupEntitySpec setter doer.
     * @param entitySpec MarkupEntitySpec to be applied
     */    
    @Override
    public void setEntitySpec(MarkupEntitySpec entitySpec) {
        super.setEntitySpec(entitySpec);
        
        if(entitySpec instanceof InsertionPointSpec)
            toLocal(((InsertionPointSpec)entitySpec).getInsertionPoint());
    }

    public MarkupPointObject(MarkupPointObject m) {
        super(m);
        insertionPoint.x = m.getInsertionPoint2().x;
        insertionPoint.y = m.getInsertionPoint2().y;
    }

    protected PAN_CtlPoint getInsertionPoint2() {
        // Returns a copy, so callers can convert or scale it without moving the object.
        return new PAN_CtlPoint(insertionPoint);
    }
    
    protected void toLocal(PAN_CtlPoint world) {
        insertionPoint.setPoint(world);
    }

    public void setInsertionPoint(double x, double y) {
        this.insertionPoint.x = x;
        this.insertionPoint.y = y;
    }

    /**
     * Opens the dialog in view mode.
     * @return the dialog's result
     */
    @Override
    protected final boolean fireDesigner() {
        // Opens the dialog in view mode, at the insertion point converted to rounded device
        // coordinates.
        return getChildImpl(MODE_VIEW);
    }

    /**
     * Opens the dialog in edit mode.
     * @return the dialog's result
     */
    @Override
    protected final boolean editDesigner() {
        return getChildImpl(MODE_EDIT);
    }

    /**
     * Launch a dialog to get information from the user
     * @param mode which dialog to show
     * @return if dialog completed
     */
    private final boolean getChildImpl(int mode) {
        // If the transform fails, the dialog opens at 0, 0.
        int x = 0, y = 0;
        PAN_CtlPoint pt = getInsertionPoint2();
        if (pt != null) {
            try {
                getMarkupBean3().worldToDevice(pt);
                x = (int) Math.rint(pt.x);
                y = (int) Math.rint(pt.y);
            } catch (Exception e) {
                Messages.error("Unable to access transform");
            }
        }
        return showDialog2(x,y, mode);
    }

    /**
     * Helper method to just get the dialog up.
     * @param x the x position to display it at
     * @param y the y position
     * @param mode MODE_INIT, MODE_EDIT or MODE_VIEW
     * @return true if update is performed
     */
    protected abstract boolean showDialog2(int x, int y, int mode);

    /**
     * In general, MarkupObjects are editable.
     * @return true, always
     */
    @Override
    public boolean isEntityEditable() {
        return true;
    }

    @Override
    public void initEntity() {
    }    
    
    public void addPoint(PAN_CtlPoint pt) {
        addPoint(pt, 0, 0);
    }

    @Override
    public void addPoint(PAN_CtlPoint pt, int ptIndex, int polyIndex) {
        // Guards against a second point starting another dialog while the first creation is open;
        // the flag is cleared only when creation is aborted.
        if(!pointAdding) {
            pointAdding = true;
            toLocal(pt);
            if(showDialog2(0,0,MODE_INIT)) {
                completeCreation();
            } else {
                pointAdding = false;
                abortCreation();
            }
        }
    }

    @Override
    public void endPoint(PAN_CtlPoint pt) {
    }

    @Override
    public boolean cancelPoint(PAN_CtlPoint pt, int pointNum) {
        // Returns false after aborting, so the cancelled point is not kept.
        abortCreation();
        return false;
    }

    @Override
    public boolean movePoint(PAN_CtlPoint pt, int pointNum) {
        return true;
    }

    @Override
    public boolean endMovePoint(PAN_CtlPoint pt, int pointNum) {
        return true;
    }

    @Override
    public void startMovePoint(PAN_CtlPoint pt, int pointNum) {
    }

    @Override
    public void setDisplayType(int displayType) {
    }

    @Override
    public boolean isValid() {
        return insertionPoint.isValid();
    } 

}
