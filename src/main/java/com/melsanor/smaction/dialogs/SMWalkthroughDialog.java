package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.mouseTools.MouseToolWalkthrough;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.CardLayout;
import java.awt.Component;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.ParseException;
import java.util.EventObject;
import java.util.StringTokenizer;

/**
 * This dialog displays the controls to run the walkthrough feature.
 */
public final class SMWalkthroughDialog extends VueBasicDialog implements CChangeListener, KeyListener {
    /**
     * The real number corresponding to the smallest possible step size.
     */
    static private final double MIN_STEP = 1.0;
    /**
     * The real number corresponding to the largest possible step size.
     */
    static private final double MAX_STEP = 100.0;
    /**
     * The default step size to go along with the slider.
     */
    static private final double DEFAULT_STEP = 50.0;
    
    /**
     * Per-event rotation step for the walkthrough; unused within this class.
     */
    static private final double ANGLE_INCREMENT = 0.04908738521234052;

    /**
     * The slider used to control the step size of movements within the camera view.
     */
    private CSlider speedSlider;
    /**
     * A text field in which the step size can be entered directly.
     */
    private CTextField speedTextField;
    /**
     * Controls the walkthrough ghost option stored in the profile.
     */
    private CCheckBox ghostCheckBox;
    /**
     * When checked, the Walkthrough Dialog is displayed when the walkthrough facility is engaged.
     */
    private CCheckBox showDialogCheckBox;
    /**
     * Controls whether the Walkthrough Configuration is saved.
     */
    private CCheckBox saveStateCheckBox;
    /**
     * Shows instructions to the user how to navigate the camera view. This displays one of several
     * "cards" depending on specific keys that were pressed.
     */
    private CPanel instructionCards;
    /**
     * String indentifying the panel containing labels for intruction in the general case.
     */
    static private final String defaultInstructionsKey = "DEF_INSTR";
    /**
     * String indentifying the panel containing labels for intruction when the control key is pressed.
     */
    static private final String ctrlInstructionsKey = "CTRL_INSTR";
    /**
     * String indentifying the panel containing labels for intruction when the alt key is pressed.
     */
    static private final String altInstructionsKey = "ALT_INSTR";
    /**
     * String indentifying the panel containing labels for intruction when the shift key is pressed.
     */
    static private final String shiftInstructionsKey = "SHIFT_INSTR";
    /**
     * The active mouse tool.
     */
    private MouseToolWalkthrough mouseTool;

    /**
     * SMWalkthroughDialog constructor.
     * 
     * @param owner the parent window
     * @param mouseTool the mouse tool that will run the walkthrough feature
     */
    public SMWalkthroughDialog(Window owner, MouseToolWalkthrough mouseTool) {
        // Passing true as the last argument defers building to buildDialog, so the controls must
        // exist before it runs; createControls is called right after.
        super(owner, "WALKTHROUGH", new String[] { "CLOSE", "HELP" }, null, true);
        this.mouseTool = mouseTool;
        // Builds the controls before anything reads them; buildDialog and the listeners expect
        // non-null fields.
        createControls();
        // Modeless so the camera view keeps receiving mouse and key input while the dialog is
        // open.
        setModal(false);
        setLocation(getFrame().getActiveView().getCurrentBean().getClientArea().getLocationOnScreen());
        // Registers this dialog with the mouse tool so key presses in the view switch the
        // instruction card.
        mouseTool.setKeyListener(this);
        // The window never takes focus, so keystrokes stay with the view rather than the dialog.
        setFocusableWindowState(false);
    }

    /**
     * Create the controls used by this dialog.
     */
    protected void createControls() {
        this.speedSlider = GUIFactory.createSlider();
        this.speedSlider.setRealRange(MIN_STEP, MAX_STEP);
        this.speedSlider.addChangeListener(this);

        this.speedTextField = GUIFactory.createTextField();

        this.ghostCheckBox = GUIFactory.createCheckBox();
        this.ghostCheckBox.setText(getResource("WALKTHROUGH_GHOST"));
        this.ghostCheckBox.setActionCommand(getResource("WALKTHROUGH_GHOST"));
        this.ghostCheckBox.setSelected(true);

        this.showDialogCheckBox = GUIFactory.createCheckBox();
        this.showDialogCheckBox.setText(getResource("WALKTHROUGH_SHOWDIALOG"));
        this.showDialogCheckBox.setActionCommand(getResource("WALKTHROUGH_SHOWDIALOG"));
        this.showDialogCheckBox.addActionListener(this);
        // Reads the saved choice, defaulting to showing the dialog when the profile has no entry.
        boolean showDialogSOpt = getFrame().getProfile().getBoolean("Options", "WalkthroughShowDialog", true);
        this.showDialogCheckBox.setSelected(showDialogSOpt);
        
        this.saveStateCheckBox = GUIFactory.createCheckBox();
        this.saveStateCheckBox.setText(getResource("WALKTHROUGH_SAVESTATE"));
        this.saveStateCheckBox.setActionCommand(getResource("WALKTHROUGH_SAVESTATE"));
        this.saveStateCheckBox.addActionListener(this);
        // Defaults to not saving the configuration when the profile has no entry.
        boolean saveStateOpt = getFrame().getProfile().getBoolean("Options", "WalkthroughSaveState", false);
        this.saveStateCheckBox.setSelected(saveStateOpt);
}

    /**
     * Method to build the dialog.
     */
    protected void buildDialog() {
        super.buildDialog();

        CPanel p = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
        p.add(createSpeedPanel());
        p.add(createInstructionsPanel());
        p.add(createGhostPanel());
        p.add(saveStateCheckBox);
        p.add(showDialogCheckBox);
        addToCenter(p);

        // The step restored from the profile goes through setStep, which clamps it to the slider
        // range before the slider is moved.
        double s = getFrame().getProfile().getDouble("SMView", "WalkthroughStep", DEFAULT_STEP);
        setStep(s);

        ((Component)getActionButtons()[0]).setFocusable(false);
        ((Component)getActionButtons()[1]).setFocusable(false);
    }

    /**
     * Creates the panel containing the speed slider.
     * 
     * @return the panel containing the speed slider.
     */
    private CPanel createSpeedPanel() {
        CPanel p2 = GUIFactory.createPanel(new BorderLayout());
        p2.setBorder(null);
        p2.add(buildLabel("WALKTHROUGH_LOWSPEED"), BorderLayout.BEFORE_LINE_BEGINS);
        p2.add(buildLabel("WALKTHROUGH_HIGHSPEED"), BorderLayout.AFTER_LINE_ENDS);
        p2.add(speedSlider, BorderLayout.AFTER_LAST_LINE);

        CPanel p = GUIFactory.createPanel(new StackLayout(2, 5, 5, 5));
        p.setBorder(GUIFactory.createTitledBorder(getResource("WALKTHROUGH_SPEED")));
        p.add(p2);
        return p;
    }

    /**
     * Creates the panel containing the ghost room checkbox.
     * 
     * @return the panel containing the ghost checkbox.
     */
    private CPanel createGhostPanel() {
        // The listener is attached here, not in createControls, so it is added only once, when the
        // panel is built.
        ghostCheckBox.addActionListener(this);
        // The profile value overrides the initial selection made in createControls; it defaults to
        // true.
        boolean doesGhost = getFrame().getProfile().getBoolean("SMView", "WalkthroughGhost", true);
        ghostCheckBox.setSelected(doesGhost);

        CPanel p = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));
        p.setBorder(null);
        p.add(ghostCheckBox);
        return p;
    }

    /**
     * Creates the panel holding one card of instructions per modifier key.
     */
    private CPanel createInstructionsPanel() {
        CPanel p = GUIFactory.createPanel(new CardLayout(5, 5));
        p.setBorder(GUIFactory.createTitledBorder(getResource("WALKTHROUGH_INSTRUCTIONS_TITLE")));
        
        // Each card name must match the key passed to showInstructionCard, or the card shown does
        // not change.
        p.add(createInstructionLabels("WALKTHROUGH_INSTRUCTIONS"), defaultInstructionsKey);
        p.add(createInstructionLabels("WALKTHROUGH_CTRL_KEY_INSTRUCTIONS"), ctrlInstructionsKey);
        p.add(createInstructionLabels("WALKTHROUGH_ALT_KEY_INSTRUCTIONS"), altInstructionsKey);
        p.add(createInstructionLabels("WALKTHROUGH_SHIFT_KEY_INSTRUCTIONS"), shiftInstructionsKey);
        
        instructionCards = p;
        
        return p;
    }

    /**
     * Creates a panel containing a set of labels
     * 
     * @param resourcePrefix the label text to create.
     */
    private Component createInstructionLabels(String resourcePrefix) {
        String instr = getResource(resourcePrefix);
        // The resource holds one instruction per line; lines that are blank or only whitespace are
        // skipped below, so they add no empty labels.
        StringTokenizer st = new StringTokenizer(instr, "\n");
        CPanel p = GUIFactory.createPanel(new StackLayout(1, 16, 5, 5));
        while (st.hasMoreTokens()) {
            String l = st.nextToken();
            if (l.trim().length() > 0) {
                p.add(GUIFactory.createLabel(l));
            }
        }
        return (Component) p;
    }

    /**
     * Sets the step size used to change the camera position.
     * 
     * @param value the step size used to change the camera position.
     */
    private void setStep(double value) {
        // Values of zero or below become MIN_STEP and values above 100 become MAX_STEP, so 0.5
        // stays 0.5 while 150 becomes 100.
        if (value <= 0)
            value = MIN_STEP;
        if (value > MAX_STEP)
            value = MAX_STEP;
        speedSlider.setRealValue(value);
        // Each accepted step is written to the profile at once, so closing the dialog needs no
        // separate save.
        getFrame().getProfile().addDouble("SMView", "WalkthroughStep", value);
    }

    /**
     * Handle the dialog's button actions.
     */
    protected void buttonAction(int button) {
        switch (button) {
        case 0: // Close
            close();
            break;
        case 1: // Help
            getFrame().help();
            break;
        default:
            break;
        }
    }

    /**
     * Handle the dialog's actions.
     */
    protected void dialogAction(ActionEvent theEvent) {
        Object source = theEvent.getSource();
        if (source == speedTextField) {
            boolean success = true;
            try {
                double value = Util.parseDouble(speedTextField.getText());
                // Typed values must lie in (0, 100]; out-of-range input is rejected with a warning
                // instead of being clamped the way setStep clamps it.
                if (value <= 0 || value > MAX_STEP) {
                    success = false;
                } else {
                    setStep(value);
                }
            } catch (ParseException pex) {
                success = false;
            }
            if (!success) {
                showWarning(getResource("WALKTHROUGH_INVALIDSPEED"));
                // Selects the rejected text so the user can retype it straight away.
                speedTextField.selectAll();
            }
        } else if (source == ghostCheckBox) {
            getFrame().getProfile().addBoolean("SMView", "WalkthroughGhost", ghostCheckBox.isSelected());
        } else if (source == showDialogCheckBox) {
            getFrame().getProfile().addBoolean("Options", "WalkthroughShowDialog", showDialogCheckBox.isSelected());
        } else if (source == saveStateCheckBox) {
            getFrame().getProfile().addBoolean("Options", "WalkthroughSaveState", saveStateCheckBox.isSelected());
        } else {
            // Events from other sources go to the base dialog handling.
            super.dialogAction(theEvent);
        }
    }

    /**
     * Implementation of the CChangeListener interface.
     */
    public void stateChanged(EventObject theEvent) {
        Object source = theEvent.getSource();
        if (source == speedSlider) {
            // Only the final slider position is stored, so dragging does not write to the profile
            // on every movement.
            if (speedSlider.getValueIsAdjusting() == false) {
                setStep(speedSlider.getRealValue());
            }
        }
    }

    private void showInstructionCard(String cardName) {
        ((CardLayout)instructionCards.getLayout()).show((java.awt.Container) instructionCards, cardName);
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyTyped(java.awt.event.KeyEvent)
     */
    public void keyTyped(KeyEvent event) {
        // ignore
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyReleased(java.awt.event.KeyEvent)
     */
    public void keyReleased(KeyEvent event) {
        // Returns to the default card only once no modifier remains held; releasing one key while
        // another is held leaves the current card.
        if ((event.getModifiers() & InputEvent.CTRL_MASK) == 0
                && (event.getModifiers() & InputEvent.ALT_MASK) == 0
                && (event.getModifiers() & InputEvent.SHIFT_MASK) == 0) {
            showInstructionCard(defaultInstructionsKey);
        }
    }

    /* (non-Javadoc)
     * @see java.awt.event.KeyListener#keyPressed(java.awt.event.KeyEvent)
     */
    public void keyPressed(KeyEvent event) {
        // Ctrl takes priority over Alt and Alt over Shift when several are held, so Ctrl+Shift
        // shows the Ctrl card.
        if ((event.getModifiers() & InputEvent.CTRL_MASK)!= 0) {
            showInstructionCard(ctrlInstructionsKey);
        } else
        if ((event.getModifiers() & InputEvent.ALT_MASK) != 0) {
            showInstructionCard(altInstructionsKey);
        } else
        if ((event.getModifiers() & InputEvent.SHIFT_MASK) != 0) {
            showInstructionCard(shiftInstructionsKey);
        } else {
            showInstructionCard(defaultInstructionsKey);
        }
    }
}
