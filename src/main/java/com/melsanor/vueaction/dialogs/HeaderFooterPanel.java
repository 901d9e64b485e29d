/*
 * Edits the six print header and footer texts, their font and the align-to-margins flag as a page
 * of the print properties dialog. Two combos insert placeholder codes into whichever text field
 * last gained focus, which focusGained tracks in focusedField: print insert codes from the owning
 * PrintPropertiesDialog, or environment-variable references. setProperties loads a PrintHeaders
 * object into the controls, and updateProperties writes the controls back into that same object,
 * along with which field holds focus so it can be restored later. As an Observer the page enables
 * or disables its inputs when notified, unless its own enabled flag is off. setProperties must
 * come before updateProperties, because headers starts out null.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintProperties;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CFont;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Observable;
import java.util.Observer;

/**
 * Implements the panel shown under Header/Footer in Print Properties dialog.
 */
class HeaderFooterPanel extends PropertyPageBase implements ActionListener, FocusListener, Observer
{
    /**
     * Set by setHeaders and written by updateHeaders; null until setProperties receives a
     * PrintProperties.
     */
    private PrintHeaders headers = null;

    private CCheckBox alignToMarginsCheckBox;

    /**
     * Gate for update: when false, Observer notifications leave the controls unchanged. It enables
     * or disables no component by itself.
     */
    private boolean enabled = true;
    private CComboBox nativeSettingsCombo; 
    private CComboBox envCombo;
    private CTextField topLeftField;
    private CTextField topCenterField;
    private CTextField topRightField;
    private CTextField bottomLeftField;
    private CTextField bottomCenterField;
    private CTextField bottomRightField;
    private CLabel topLeftLabel;
    private CLabel topCenterLabel;
    private CLabel topRightLabel;

    private CLabel bottomLeftLabel;
    private CLabel bottomCenterLabel;
    private CLabel bottomRightLabel;
    private CButton fontButton;

    private CPanel headerPanel;
    private CPanel footerPanel;

    /**
     * Header font taken from the headers, replaced by the font dialog and written back in
     * updateHeaders.
     */
    private CFont font = null;
    
    /**
     * Target of combo insertions: the last of the six fields to gain focus, starting at
     * topLeftField.
     */
    CTextField focusedField = null;

    /**
     * Constructor.
     *
     * @param parent the owning dialog
     */
    HeaderFooterPanel(VueBasicDialog parent)
    {
        super(parent);
        getPanel().setLayout(new StackLayout(1, 5, 10, 10));

        CPanel fontPanel = GUIFactory.createPanel(new StackLayout(1,0,5,5));
        fontPanel.setBorder(null);

        headerPanel = GUIFactory.createPanel(new StackLayout(2, 16, 10, 10));
         footerPanel = GUIFactory.createPanel(new StackLayout(2, 16, 10, 10));

        // Index 0 is the idle entry that actionPerformed ignores and resets to.
        nativeSettingsCombo = GUIFactory.createComboBox(((PrintPropertiesDialog)getDialog()).getInsertCodes());
        // Selections are handled in actionPerformed.
        nativeSettingsCombo.addActionListener(this);
        nativeSettingsCombo.setEditable(false);
        
        // Uses the same idle first entry; choosing any other entry inserts an %Env{name}
        // reference.
        envCombo = GUIFactory.createComboBox(getVariableNames());
        envCombo.addActionListener(this);
        envCombo.setEditable(false);
        
        topLeftField = GUIFactory.createTextField();
        topLeftField.setText("");
        topLeftField.addActionListener(this);
        topLeftField.setColumns(24);

        topCenterField = GUIFactory.createTextField();
        // Defaults shown until setProperties loads real headers: "%f" at top centre and the POFN
        // resource text at bottom right.
        topCenterField.setText("%f");
        topCenterField.addActionListener(this);
        topCenterField.setColumns(24);

        topRightField = GUIFactory.createTextField();
        topRightField.setText("");
        topRightField.addActionListener(this);
        topRightField.setColumns(24);

        bottomLeftField = GUIFactory.createTextField();
        bottomLeftField.setText("");
        bottomLeftField.addActionListener(this);
        bottomLeftField.setColumns(24);

        bottomCenterField = GUIFactory.createTextField();
        bottomCenterField.setText("");
        bottomCenterField.addActionListener(this);
        bottomCenterField.setColumns(24);

        bottomRightField = GUIFactory.createTextField();
        bottomRightField.setText(getResource("POFN"));
        bottomRightField.addActionListener(this);
        bottomRightField.setColumns(24);

        topLeftLabel = getDialog().buildLabel("LEFT");
        topCenterLabel = getDialog().buildLabel("CENTER");
        topRightLabel = getDialog().buildLabel("RIGHT");
        bottomLeftLabel = getDialog().buildLabel("LEFT");
        bottomCenterLabel = getDialog().buildLabel("CENTER");
        bottomRightLabel = getDialog().buildLabel("RIGHT");
        
        fontButton = getDialog().buildButton("SETFONT");
        fontButton.addActionListener(this);

        CTitledBorder headerBorder = GUIFactory.createTitledBorder(" " + getResource("HEADERS") + " ");
        CTitledBorder footerBorder = GUIFactory.createTitledBorder(" " + getResource("FOOTERS") + " ");

        headerPanel.setBorder(headerBorder);
        footerPanel.setBorder(footerBorder);

        headerPanel.add((Component) topLeftLabel);
        headerPanel.add((Component) topLeftField);
        headerPanel.add((Component) topCenterLabel);
        headerPanel.add((Component) topCenterField);
        headerPanel.add((Component) topRightLabel);
        headerPanel.add((Component) topRightField);
        footerPanel.add((Component) bottomLeftLabel);
        footerPanel.add((Component) bottomLeftField);
        footerPanel.add((Component) bottomCenterLabel);
        footerPanel.add((Component) bottomCenterField);
        footerPanel.add((Component) bottomRightLabel);
        footerPanel.add((Component) bottomRightField);

        fontPanel.add((Component) fontButton);
        alignToMarginsCheckBox = GUIFactory.createCheckBox();
        alignToMarginsCheckBox.setText(getResource("ALIGN_TO_MARGINS"));
        alignToMarginsCheckBox.setActionCommand(getResource("ALIGN_TO_MARGINS"));

        getPanel().add((Component) nativeSettingsCombo);
        getPanel().add((Component) envCombo);
        getPanel().add((Component) headerPanel);
        getPanel().add((Component) footerPanel);
        getPanel().add((Component) fontPanel);
        getPanel().add((Component) alignToMarginsCheckBox);

        topLeftField.setCaretPosition(0);
        envCombo.setMaximumRowCount(5);
        nativeSettingsCombo.setMaximumRowCount(5);
        // Each field reports focus gains, so focusedField follows the user between fields.
        topLeftField.addFocusListener(this);
        topCenterField.addFocusListener(this);
        topRightField.addFocusListener(this);
        bottomLeftField.addFocusListener(this);
        bottomCenterField.addFocusListener(this);
        bottomRightField.addFocusListener(this);

        // Until some field gains focus, insertions go to the top-left field.
        setFocusedField(topLeftField);

    }

    /**
     * Returns the title for the panel.
     *@return the title
     */
    @Override
    public String getTitle()
    {
        return getResource("HEADFOOT");
    }

    /**
     * Sets the properties for the panel to use.
     *@param pObj Should be an instance of PrintProperties.
     */
    @Override
    public void setProperties(Object pObj)
    {
        // Any other object is ignored, and the page keeps whatever headers it had before.
        if(pObj instanceof PrintProperties)
        {
            setHeaders(((PrintProperties)pObj).getHeaders());
        }
    }

    /**
     * Validates the properties; always succeeds.
     */
    @Override
    public boolean validateProperties()
    {
        return true;
    }

    /**
     * Updates the properties that belong ot this panel
     */
    @Override
    public void updateProperties()
    {
    	// Copies the controls into the headers object that setProperties loaded.
    	updateHeaders();
    }

    /**
     * Selection notification.
     */
    @Override
    public void selectNotify(){}

    /**
     * Sets up the gui based on the given headers object.
     */
    private void setHeaders(PrintHeaders headers)
    {
        this.headers = headers;

        //set text fields
        bottomCenterField.setText(this.headers.getBottomCenterText());
        bottomLeftField.setText(this.headers.getBottomLeftText());
        bottomRightField.setText(this.headers.getBottomRightText());
        topCenterField.setText(this.headers.getTopCenterText());
        topLeftField.setText(this.headers.getTopLeftText());
        topRightField.setText(this.headers.getTopRightText());
        // The stored index chooses which field gets focus: 0 to 2 are top left, centre and right,
        // 3 to 5 are the bottom ones, and any other value falls back to top left.
        switch (this.headers.getFocusedField())
        {
            case 0:
                topLeftField.requestFocus();
                break;
            case 1:
                topCenterField.requestFocus();
                break;
            case 2:
                topRightField.requestFocus();
                break;
            case 3:
                bottomLeftField.requestFocus();
                break;
            case 4:
                bottomCenterField.requestFocus();
                break;
            case 5:
                bottomRightField.requestFocus();
                break;
            default:
                topLeftField.requestFocus();
                break;
        }

        // Both insert combos go back to their idle first entry.
        if(nativeSettingsCombo.getSelectedIndex() != 0)
            nativeSettingsCombo.setSelectedIndex(0);
        
        if(envCombo.getSelectedIndex() != 0)
            envCombo.setSelectedIndex(0);

        // Font and alignment are loaded last, after the text fields and combos.
        font = headers.getFont();
        alignToMarginsCheckBox.setSelected(headers.isAlignedToMargins());
    }

    /**
     * Updates the headers object based on the fields in this panel
     */
    void updateHeaders()
    {
        headers.setBottomCenterText(bottomCenterField.getText());
        headers.setBottomLeftText(bottomLeftField.getText());
        headers.setBottomRightText(bottomRightField.getText());
        headers.setTopCenterText(topCenterField.getText());
        headers.setTopLeftText(topLeftField.getText());
        headers.setTopRightText(topRightField.getText());
        // Records which field holds focus right now, using the same 0 to 5 numbering that
        // setHeaders reads; when none of them has it, for example while a button is focused, 0 is
        // stored.
        if(topCenterField.hasFocus())
        {
            headers.setFocusedField(1);
        }
        else if(topRightField.hasFocus())
        {
            headers.setFocusedField(2);
        }
        else if(bottomLeftField.hasFocus())
        {
            headers.setFocusedField(3);
        }
        else if(bottomCenterField.hasFocus())
        {
            headers.setFocusedField(4);
        }
        else if(bottomRightField.hasFocus())
        {
            headers.setFocusedField(5);
        }
        else
        {
            headers.setFocusedField(0);
        }

        // Font and alignment are written after the texts and the focus index.
        headers.setFont(font);
        headers.setAlignedToMargins(alignToMarginsCheckBox.isSelected());
    }
    
    
    /**
     * Implementation of ActionListener interface.
     *
     * @param ae ActionEvent
     */
    @Override
    public void actionPerformed(ActionEvent ae)
    {
        FontDialog dlg;
        Object source = ae.getSource();
        String command;
        if(source == nativeSettingsCombo)
        {
            // Only a real selection inserts text; the combo is then reset so that the same code
            // can be chosen again.
            if(nativeSettingsCombo.getSelectedIndex() != 0)
            {
                command = (String) nativeSettingsCombo.getCSelectedItem();
                CTextField text = getFocusedField();
                // Appends "%" plus the short form of the entry to the end of the focused field's
                // text, so an entry "%f name" appends "%f".
                text.setText(text.getText() + "%" +
                        formatPlaceholder(command));
                nativeSettingsCombo.setSelectedIndex(0);
            }
            // Repaints the whole dialog so the changed text and the reset combo show at once.
            repaintDialog();
        }
        else if(source == envCombo)
        {
            if(envCombo.getSelectedIndex() != 0)
            {
                command = (String) envCombo.getCSelectedItem();
                CTextField text = getFocusedField();
                // Choosing PATH, for example, appends "%Env{PATH}".
                text.setText(text.getText() + "%Env{" + command + "}");
                envCombo.setSelectedIndex(0);
            }
            repaintDialog();
        }
        else if(source == fontButton)
        {
            dlg = new FontDialog(getDialog());
            // The dialog starts from the current header font; a confirmed choice replaces it with
            // the dialog's CFont.
            dlg.applyFont(font);
            dlg.center();
            dlg.show();
            if(dlg.getResult())
            {
                font = dlg.getCFont();
            }
        }
    }
    
    
    /**
     * Extracts the placeholder body from an insert-code entry, skipping its first character. If
     * the second character is 'X', it keeps from just before the first '<' through the last '>',
     * so "%X<a> b" gives "X<a>". If characters 1 to 3 read "Env", it keeps through the first '}',
     * so "%Env{HOME} x" gives "Env{HOME}". Otherwise it keeps only the second character, so "%f
     * name" gives "f". An entry shorter than four characters whose second character isn't 'X'
     * throws StringIndexOutOfBoundsException.
     */
    private String formatPlaceholder(String pNativeSettingName)
    {
        String ret_val;
        if(pNativeSettingName.charAt(1) == 'X')
        {
            ret_val = pNativeSettingName.substring(pNativeSettingName.indexOf('<') - 1,
                    pNativeSettingName.lastIndexOf('>') + 1);
        }
        else if(pNativeSettingName.substring(1, 4).equals("Env"))
        {
            ret_val = pNativeSettingName.substring(1,
                    pNativeSettingName.indexOf('}') + 1);
        }
        else
        {
            ret_val = pNativeSettingName.substring(1, 2);
        }
        return ret_val;
    }

    public boolean isEnabled()
    {
        return enabled;
    }

    public void setEnabled(boolean v)
    {
        enabled = v;
    }

    /**
     * Sets the insertion target directly; focusGained overwrites it at the next focus change.
     */
    public void setFocusedField(CTextField textField)
    {
        focusedField = textField;
    }

    public CTextField getFocusedField()
    {
        return focusedField;
    }


    @Override
    public void focusGained(FocusEvent evt)
    {
        Object source = evt.getSource();

        // Only the six fields register this listener, so one branch matches and focusedField is
        // non-null below.
        if(source == topLeftField)
            focusedField = topLeftField;
        if(source == topCenterField)
            focusedField = topCenterField;
        if(source == topRightField)
            focusedField = topRightField;
        if(source == bottomLeftField)
            focusedField = bottomLeftField;
        if(source == bottomCenterField)
            focusedField = bottomCenterField;
        if(source == bottomRightField)
            focusedField = bottomRightField;

        // Moves the caret to the end of the current selection, which clears the selection when the
        // field gains focus.
        focusedField.setCaretPosition(focusedField.getSelectionEnd());
    }

    @Override
    public void focusLost(FocusEvent evt)
    {
    }

    /**
     * Repaints the enclosing dialog of this panel, if any.
     */
    private void repaintDialog()
    {
        // Climbs the parent chain to the nearest VueBasicDialog; if the panel is inside none,
        // nothing is repainted.
        Component ancestor = (Component) getPanel();
        do
        {
            ancestor = ancestor.getParent();
        }
        while(ancestor != null && !(ancestor instanceof VueBasicDialog));
        if(ancestor != null)
        {
            // Paints at once when a Graphics is available; otherwise it schedules a repaint.
            Graphics g = ancestor.getGraphics();

            if(g != null)
            {
                ancestor.paintAll(g);
            }
            else
            {
                ancestor.repaint();
            }
        }
    }
    
    

    /**
     * Implementation of Observer interface.
     *
     * @param o the Observable object
     * @param arg a Boolean; when true, the fields are disabled
     */
    @Override
    public void update(Observable o, Object arg)
    {
        // A true argument disables the inputs and false enables them. Non-Boolean arguments are
        // ignored, and the font button is left as it is.
        if (isEnabled() && (arg instanceof Boolean))
        {
            boolean state = !((Boolean) arg).booleanValue();
            nativeSettingsCombo.setEnabled(state);
            envCombo.setEnabled(state);
            topLeftField.setEnabled(state);
            topCenterField.setEnabled(state);
            topRightField.setEnabled(state);
            bottomLeftField.setEnabled(state);
            bottomCenterField.setEnabled(state);
            bottomRightField.setEnabled(state);
            alignToMarginsCheckBox.setEnabled(state);
        }
    }

}
