/*
 * Lets the user pick what a markup entity attaches to through six radio buttons, each tied to a
 * short type code: -1 none, 0 vertex, 1 edge, 2 mid-edge, 3 arc center, 4 face. The constructor
 * creates the buttons, buildDialog lays them out and routes their clicks to dialogAction, and open
 * installs an EntityPointFilter on the markup bean before applying the provider's entity class.
 * Each choice stores the type, enables snapping for it and swaps the bean's entity class between
 * plain and 3D text or note variants. The fields currentEntityType, pointFilter and suppressClose
 * tie applyEntityClass to close.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.mrkaction.MarkupEntityProvider;
import com.melsanor.smaction.dialogs.SMVueMeasureDialog;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;

/**
 * Dialog that lets the user choose what a markup entity is attached to.
 **/

public class MrkVueAttachToDialog extends SMVueMeasureDialog implements MarkupActionPage {
    
    /**
     * Created in getTypeMappings and added to buttonGroup; dialogAction and selectButton identify
     * them by reference, not by action command.
     */
    private CRadioButton noneButton;
    private CRadioButton vertexButton;
    private CRadioButton edgeButton;
    private CRadioButton faceButton;
    private CRadioButton midEdgeButton;
    private CRadioButton arcCenterButton;
    
    private CButtonGroup buttonGroup;
    
    /**
     * Starts at -1, so the first open treats the entity as a label entity and selects the none
     * button.
     */
    private short currentEntityType = -1;
    
    //Supplies the initial entity class name.
    private MarkupEntityProvider entityProvider = null;
    
    //The current point filter for entity creation.
    private EntityPointFilter pointFilter = null;
    
    //When set, the next close request is skipped.
    private boolean suppressClose = false;
    
    /**
     * The buttons are created here, before buildDialog, selectButton or dialogAction use them.
     */
    public MrkVueAttachToDialog(Window owner, String title, MarkupEntityProvider anEntityProvider) {
        super(owner, title, null, null);
        getTypeMappings();
        entityProvider = anEntityProvider;
        
        addWindowListener(new WindowAdapter() {
            @Override
            public void windowClosing(WindowEvent e) {
                // isAddDimensions always returns true, so closing the window counts as an abort.
                MrkVueAttachToDialog.this.close(MrkVueAttachToDialog.this.isAddDimensions());
            }
        });
    }
    
    /**
     * Creates the attach-to radio buttons.
     **/
    protected void getTypeMappings() {
        // The global bundle name is saved and restored so that only these lookups read
        // "VueDialog"; each action command equals the button's localized label.
        String tempBundle = Resources.getBundleName();
        Resources.setBundleName("VueDialog");
        
        buttonGroup = GUIFactory.createButtonGroup();
        
        noneButton = GUIFactory.createRadioButton();
        noneButton.setText(Resources.getText(getResource("NONE")));
        noneButton.setActionCommand(Resources.getText(getResource("NONE")));
        buttonGroup.add(noneButton);
        
        vertexButton = GUIFactory.createRadioButton();
        vertexButton.setText(Resources.getText(getResource("VERTEX")));
        vertexButton.setActionCommand(Resources.getText(getResource("VERTEX")));
        buttonGroup.add(vertexButton);
        
        edgeButton = GUIFactory.createRadioButton();
        edgeButton.setText(Resources.getText(getResource("EDGE")));
        edgeButton.setActionCommand(Resources.getText(getResource("EDGE")));
        buttonGroup.add(edgeButton);
        
        faceButton = GUIFactory.createRadioButton();
        faceButton.setText(Resources.getText(getResource("FACE")));
        faceButton.setActionCommand(Resources.getText(getResource("FACE")));
        buttonGroup.add(faceButton);
        
        midEdgeButton = GUIFactory.createRadioButton();
        midEdgeButton.setText(Resources.getText(getResource("MIDEDGE")));
        midEdgeButton.setActionCommand(Resources.getText(getResource("MIDEDGE")));
        buttonGroup.add(midEdgeButton);
        
        arcCenterButton = GUIFactory.createRadioButton();
        arcCenterButton.setText(Resources.getText(getResource("ARC_CENTER")));
        arcCenterButton.setActionCommand(Resources.getText(getResource("ARC_CENTER")));
        buttonGroup.add(arcCenterButton);
        
        Resources.setBundleName(tempBundle);
    }
    
    /**
     * Builds the dialog.
     **/
    @Override
    protected void buildDialog() {
        super.buildDialog();
        
        // The buttons sit in a one-column stack inside a second panel, which goes into the
        // dialog's center area.
        CPanel northPanel = GUIFactory.createPanel(new StackLayout(1));
        northPanel.setBorder(null);
        
        CPanel flowPanel = GUIFactory.createPanel(new StackLayout(1));
        flowPanel.add((Component) noneButton);
        flowPanel.add((Component) vertexButton);
        flowPanel.add((Component) edgeButton);
        flowPanel.add((Component) faceButton);
        flowPanel.add((Component) midEdgeButton);
        flowPanel.add((Component) arcCenterButton);
        
        // Clicks on any button reach dialogAction, which matches the event source against these
        // fields.
        noneButton.addActionListener(this);
        vertexButton.addActionListener(this);
        edgeButton.addActionListener(this);
        faceButton.addActionListener(this);
        midEdgeButton.addActionListener(this);
        arcCenterButton.addActionListener(this);
        
        northPanel.add((Component) flowPanel);
        
        addToCenter(northPanel);
    }
    
    /**
     * Show the dialog.
     **/
    @Override
    public void open() {
        super.open(false);
        
        setMouseListening(false);
        
        // close sets pointFilter to null, so every open that follows a completed close builds a
        // new filter; otherwise the existing one is put back if the bean now holds a different
        // filter.
        if (pointFilter == null) {// first time just create a filter
            pointFilter = new EntityPointFilter(getPerformer().getMarkupBean());
            pointFilter.setSnapTool(getSnapTool());
            pointFilter.setFilterPage(this);
            getPerformer().getMarkupBean().setMousePointFilter(pointFilter);
        } else { // not first time - reinstall the filter if another one is active
            if (getPerformer().getMarkupBean().getMousePointFilter() != pointFilter)
                getPerformer().getMarkupBean().setMousePointFilter(pointFilter);
        }
        
        // Must follow filter setup, because applyEntityClass reads pointFilter and
        // currentEntityType; with type -1 a provider name of Markup3DText becomes MarkupTextBox,
        // sets suppressClose and removes the bean's filter.
        applyEntityClass(entityProvider.getEntityClassName());
        enableSnapForType(currentEntityType);
        selectButton(currentEntityType);
    }
    
    /**
     * Reset the dialog.
     **/
    @Override
    public void reset() {
        // Closes without abort, so any entity creation in progress is not cancelled.
        close();
    }
    
    /**
     * Close the dialog.
     **/
    @Override
    public void close() {
        close(false);
    }
    
    /**
     * Closes the dialog.
     */
    public void close(boolean abort) {
        // A suppressed close only clears the flag, leaving the filter, mouse listening and bean
        // untouched; a second close then runs normally.
        if (suppressClose) {
            suppressClose = false;
            return;
        }
        
        super.close();
        
        // Detaching the filter from the snap tool and from this page, then dropping it, forces the
        // next open to create a fresh one.
        if (pointFilter != null) {
            pointFilter.setSnapTool((SnapTool)null);
            pointFilter.setFilterPage((MarkupActionPage)null);
            pointFilter = null;
        }
        
        setMouseListening(false);
        
        // entityCreationAborted runs only when abort is true and the bean is in mode 'A', the mode
        // applyEntityClass always sets.
        if (abort && getPerformer().getMarkupBean().getActionMode() == 'A')
            getPerformer().getMarkupBean().entityCreationAborted();
    }
    
    /**
     * Select the current button.
     */
    protected void selectButton(short type) {
        // Face is code 4 although its button is fourth in the layout; a value outside -1 to 4
        // selects nothing.
        switch (type) {
            case -1:
                noneButton.setSelected(true);
                break;
            case 0:
                vertexButton.setSelected(true);
                break;
            case 1:
                edgeButton.setSelected(true);
                break;
            case 2:
                midEdgeButton.setSelected(true);
                break;
            case 3:
                arcCenterButton.setSelected(true);
                break;
            case 4:
                faceButton.setSelected(true);
                break;
        }
    }
    
    /**
     * Tells if we snap or not.
     **/
    @Override
    protected boolean isSnapListening() {
        return true;
    }
    
    /**
     * Get the status of the 'save as dimension' switch
     **/
    @Override
    public boolean isAddDimensions() {
        // Always true, so windowClosing and dialog button 1 both close with abort set.
        return true;
    }
    
    /**
     * Set the status of the 'save as dimension' switch
     **/
    @Override
    public void setAddDimensions(boolean isAddDims) {
        // Passing false closes without abort; passing true does nothing.
        if (!isAddDims)
            close();
    }
    
    /**
     * Allow the dialog to draw stuff.
     **/
    @Override
    public void draw(Graphics theGraphics) {
        // Do not call super.draw() to allow dialog to override default draw
    }
    
    /**
     * virtual method to allow dialog to rescale values
     **/
    @Override
    protected void applyScale(double scale) {
        // do nothing
    }
    
    /**
     * Delegates to the superclass.
     **/
    @Override
    protected void clearState(boolean justStates) {
        super.clearState(justStates);
    }
    
    /**
     * Enables snapping to the given entity type.
     **/
    @Override
    protected boolean enableSnapForType(short theType) {
        // The second argument is true for every type except face: vertex gives snapToType(0, true,
        // 0) and face gives snapToType(4, false, 0).
        return super.snapToType(theType, theType != 4, (byte)0);
    }
    
    /**
     * Handle a window closing event.
     */
    public void windowClosing(WindowEvent e) {
        close(this.isAddDimensions());
    }
    
    /**
     * Handles the attach-to radio buttons.
     * @param event the Action Event.
     **/
    @Override
    protected void dialogAction(ActionEvent event) {
        // Each branch enables snapping before storing the type; a source that is not one of the
        // six buttons goes to the superclass and resets the type to -1.
        Object source = event.getSource();
        
        if (source == noneButton) {
            enableSnapForType((short)-1);
            currentEntityType = -1;
        } else if (source == vertexButton) {
            enableSnapForType((short)0);
            currentEntityType = 0;
        } else if (source == edgeButton) {
            enableSnapForType((short)1);
            currentEntityType = 1;
        } else if (source == faceButton) {
            enableSnapForType((short)4);
            currentEntityType = 4;
        } else if (source == midEdgeButton) {
            enableSnapForType((short)2);
            currentEntityType = 2;
        } else if (source == arcCenterButton) {
            enableSnapForType((short)3);
            currentEntityType = 3;
        } else {
            super.dialogAction(event);
            currentEntityType = -1;
        }
        
        // Re-applying the bean's current entity name flips between plain and 3D variants: with
        // MarkupNote active, picking vertex sets Markup3DNote, and picking none again sets
        // MarkupNote.
        applyEntityClass(getPerformer().getMarkupBean().getMarkupEntityName());
    }
    
    /**
     * Handles the dialog buttons.
     * @param button The index of the pressed button.
     **/
    @Override
    protected void buttonAction(int button) {
        // Button 0 only calls setSelected on the none button and does not itself assign
        // currentEntityType or call enableSnapForType; button 1 closes with abort, button 2 opens
        // help.
        switch (button) {
            case 0:
                noneButton.setSelected(true);
                break;
            case 1:
                close(this.isAddDimensions());
                break;
            case 2:
                getFrame().help();
                break;
            default:
                super.buttonAction(button);
        }
    }
    
    /**
     * Returns the current entity type.
     */
    @Override
    public short getCurrentEntityType() {
        return currentEntityType;
    }
    
    /**
     * Sets the entity class to the correct class.
     */
    private void applyEntityClass(String theName) {
        // The flag is cleared on every call, and only the Markup3DText to MarkupTextBox remap sets
        // it again, so exactly that case makes the next close return early.
        suppressClose = false;
        if (currentEntityType == -1) { // working with label entities
            if (theName.equals("com.melsanor.markupbean.Markup3DText")) {
                theName = "com.melsanor.markupbean.MarkupTextBox";
                suppressClose = true;
            } else if (theName.equals("com.melsanor.markupbean.Markup3DNote")) {
                theName = "com.melsanor.markupbean.MarkupNote";
            }
        } else { // working with attachTo entities
            if (theName.equals("com.melsanor.markupbean.MarkupTextBox"))
                theName = "com.melsanor.markupbean.Markup3DText";
            else if (theName.equals("com.melsanor.markupbean.MarkupNote"))
                theName = "com.melsanor.markupbean.Markup3DNote";
        }
        
        getPerformer().getMarkupBean().setMarkupEntityClass(theName);
        
        // A suppressed case removes the bean's filter; otherwise the filter is put back when
        // another one is active, which needs pointFilter to be non-null, as open ensures.
        if (suppressClose) {
            getPerformer().getMarkupBean().setMousePointFilter(null);
        } else {
            if (getPerformer().getMarkupBean().getMousePointFilter() != pointFilter) {
                pointFilter.setFilterPage(this);
                getPerformer().getMarkupBean().setMousePointFilter(pointFilter);
            }
        }
        // Mode 'A' is set on every call, and close checks for this mode before aborting entity
        // creation.
        getPerformer().getMarkupBean().setActionMode('A');
    }
}
