package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.WindowEvent;

public class NewLayerDialog extends VueBasicDialog implements KeyListener
{

    private CTextField nameField = GUIFactory.createTextField();

    private CButton    okButton;

    /**
     * Constructs New Layer Dialog object.
     */
    public NewLayerDialog(Window owner)
    {
        super(owner, "NEW_LAYER");
    }

    /**
     * Creates the main components of the dialog.
     */
    protected void buildDialog()
    {
        super.buildDialog();

        CPanel namePanel = buildComboPanel("ENTER_LAYER_NAME", nameField, true);
        nameField.setPreferredSize(new Dimension(100,27));
        nameField.setColumns(15);
        // Pressing Enter in the name field reaches dialogAction and accepts the dialog whatever
        // the OK button state.
        nameField.addActionListener(this);
        addToCenter(namePanel);

        CButton[] buttons = getActionButtons();
        if (buttons != null && buttons.length > 0)
        {
            // The first action button is taken to be OK; it starts disabled until a name is typed.
            okButton = buttons[0];
            okButton.setEnabled(false);
        }
        
        ((Component) nameField).addKeyListener(this);
    }

    /**
     * Get the Layer Name String.
     * 
     * @return Layer name.
     */
    public String getLayerName()
    {
        return nameField.getText();
    }

    /**
     * Action method for dialog. Accepts the dialog and closes it.
     * 
     * @param ae
     *            action event
     */
    protected void dialogAction(ActionEvent ae)
    {
            // Accepts without checking the name, so the caller should check getLayerName for an
            // empty value.
            setResult(true);
            close();
    }
        /**
     * Sets the focus on the name field.
     */
    public void focusNameField(WindowEvent we)
    {
        nameField.requestFocus();
    }

    /**
     * @see java.awt.event.KeyListener
     */
    public void keyTyped(KeyEvent e)
    {


    }

    /**
     * @see java.awt.event.KeyListener
     */
    public void keyPressed(KeyEvent e)
    {

    }

    /**
     * @see java.awt.event.KeyListener
     */
    public void keyReleased(KeyEvent e)
    {

        // No OK button to update
        if (okButton == null)
            return;

        // Only react to the name field
        Object source = e.getSource();
        if (!(source == nameField))
            return;

        String name = nameField.getText();
        if (name == null)
            return;

        // See if whether Name field has text to determine OK button state
        boolean locked = false;
        // Any non-empty text enables OK, even if it is only spaces.
        if (name.length() == 0)
            locked = true;

        // Enable/Disable OK button accordingly
        if (locked)
        {
            okButton.setEnabled(false);
        }
        else
        {
            okButton.setEnabled(true);
        }
    }

}
