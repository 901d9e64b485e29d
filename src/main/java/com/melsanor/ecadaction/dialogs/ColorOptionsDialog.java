package com.melsanor.ecadaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.ActionEvent;

/**
 * Dialog for editing groups of option colors.
 */

public final class ColorOptionsDialog extends VueBasicDialog {
    private static final String[] buttonLabels = { "OK", "CANCEL", "RESET" };

    private CColorChooser colorChooser;

    private CButtonGroup buttonGroup;

    private CRadioButton[][] radioButtons;

    private String[][] optionKeys;

    private Color[][] colors;

    private Color[][] defaultColors;

    private String[] groupTitleKeys;

    private int selectedGroup;

    private int selectedIndex;

    private int maxOptionCount;

    /**
     * Creates a new ColorOptionsDialog.
     * 
     * @param parent
     *            The parent window.
     * @param groupTitleKeys
     *            The keys of the group titles of options.
     * @param optionKeys
     *            The option keys.
     * @param colors
     *            The colors for options.
     */
    public ColorOptionsDialog(Window parent, String[] groupTitleKeys,
            String[][] optionKeys, Color[][] colors) {
        super(parent, "COLOR_OPTIONS", buttonLabels, null, true);

        colorChooser = GUIFactory.createColorChooser();
        buttonGroup = GUIFactory.createButtonGroup();

        this.optionKeys = optionKeys;
        this.colors = colors;
        // A separate deep copy is kept so that Reset restores the colors as they were when the
        // dialog opened, not the edits made since.
        defaultColors = copyColors(colors);
        this.groupTitleKeys = groupTitleKeys;

        // find the largest number of options in a group
        maxOptionCount = 0;
        for (int i = 0; i < optionKeys.length; i++) {
            if (optionKeys[i].length > maxOptionCount) {
                maxOptionCount = optionKeys[i].length;
            }
        }

        // Rows are sized to the longest group, so shorter groups leave trailing null buttons;
        // dialogAction compares against them by identity, which a null never matches.
        radioButtons = new CRadioButton[optionKeys.length][maxOptionCount];
        selectedGroup = 0;
        selectedIndex = 0;

        setModal(true);
        center();
    }

    /**
     * Builds the dialog.
     */
    @Override
    protected void buildDialog() {
        super.buildDialog();
        colorChooser.setBorder(GUIFactory
                .createEmptyBorder(new Insets(10, 10, 10, 10)));
        // The chooser starts on the first option of the first group, so colors must hold at least
        // one group with at least one entry.
        colorChooser.setColor(colors[selectedGroup][selectedIndex]);
        addToCenter(colorChooser);

        CPanel contentPane = GUIFactory.createPanel(new StackLayout(
                1, 0, 10, 10));
        contentPane.setBorder(GUIFactory
                .createEmptyBorder(new Insets(0, 0, 0, 0)));

        for (int i = 0; i < optionKeys.length; i++) {
            CPanel colorPanel = GUIFactory.createPanel(new StackLayout(
                    1, 0, 10, 10));
            colorPanel.setBorder(GUIFactory.createTitledBorder(getResource(groupTitleKeys[i])));            
            for (int j = 0; j < optionKeys[i].length; j++) {
                radioButtons[i][j] = GUIFactory.createRadioButton();
                String nameValue = Resources.getText(getResource(optionKeys[i][j]));
                // Text and action command are set only when the key resolves, otherwise the button
                // is left without a label.
                if (getResource(optionKeys[i][j]) != null) {
                    radioButtons[i][j].setText(nameValue);
                    radioButtons[i][j].setActionCommand(nameValue);
                }
                if (buttonGroup != null) {
                    buttonGroup.add(radioButtons[i][j]);
                }
                radioButtons[i][j].addActionListener(this);
                colorPanel.add((Component) radioButtons[i][j]);
            }
            contentPane.add((Component) colorPanel);
        }

        radioButtons[selectedGroup][selectedIndex].setSelected(true);

        addToEast(contentPane, "Center");
        addToEast(getPrimaryButtonPanel(), "Last");
    }

    /**
     * Handles a dialog action.
     * 
     * @param e
     *            The ActionEvent.
     */
    @Override
    protected void dialogAction(ActionEvent e) {
        Object src = e.getSource();
        for (int i = 0; i < radioButtons.length; i++) {
            for (int j = 0; j < radioButtons[i].length; j++) {
                if (src == radioButtons[i][j]) {
                    // save changes
                    colors[selectedGroup][selectedIndex] = colorChooser
                            .getColor();

                    selectedGroup = i;
                    selectedIndex = j;
                    colorChooser.setColor(colors[selectedGroup][selectedIndex]);
                }
            }
        }
    }

    /**
     * Handles button actions.
     * 
     * @param buttonIndex
     *            The index of the button that received the event.
     */
    @Override
    protected void buttonAction(int buttonIndex) {
        switch (buttonIndex) {
        case 0: // "OK" button was pressed
            // The option being shown has not been saved yet, so it is written back before the
            // result is reported.
            colors[selectedGroup][selectedIndex] = colorChooser.getColor();
            setResult(true);
            close();
            break;
        case 2: // "Reset" button was pressed
            // Reset copies the defaults again rather than sharing them, so later edits cannot
            // change the saved defaults; the colors array passed in by the caller is no longer
            // written to after this point.
            colors = copyColors(defaultColors);
            colorChooser.setColor(colors[selectedGroup][selectedIndex]);
            break;
        default:
            super.buttonAction(buttonIndex);
            break;
        }
    }

    /**
     * Method to extract the result
     * 
     * @return the result
     */
    public Color[] getColors() {
        // The result is flattened group by group in order; groups of 2 and 3 colors give 5
        // entries, the first two from group 0.
        int total = 0;
        for (int i = 0; i < colors.length; i++) {
            total += colors[i].length;
        }
        Color[] result = new Color[total];

        int count = 0;
        for (int i = 0; i < colors.length; i++) {
            for (int j = 0; j < colors[i].length; j++) {
                result[count] = colors[i][j];
                count++;
            }
        }

        return result;
    }

    /**
     * adds a titled panel
     * 
     * @param parent
     *            the container to add the panel to
     * @param key
     *            the resource key
     * @param x
     *            the x position
     * @param y
     *            the y position
     * @param w
     *            the width
     * @param h
     *            the height
     * @return the panel
     */
    private CPanel addTitledPanel(Container parent, String key, int x, int y,
            int w, int h) {
        CPanel p = GUIFactory.createPanel(null);
        p.setBorder(GUIFactory
                .createTitledBorder(getResource(key)));
        p.setBounds(x, y, w, h);
        parent.add((Component) p);
        return p;
    }

    /**
     * Creates a separate copy of the old colors.
     * 
     * @param oldColors
     *            The colors to copy.
     * @return A new array containing copies of the old colors.
     */
    private Color[][] copyColors(Color[][] oldColors) {
        // A null input gives null, and null rows or null colors stay null in the copy; every other
        // Color is rebuilt from its RGB value, alpha included.
        Color[][] newColors = null;

        if (oldColors != null) {
            newColors = new Color[oldColors.length][];
            for (int i = 0; i < oldColors.length; i++) {
                if (oldColors[i] != null) {
                    newColors[i] = new Color[oldColors[i].length];
                    for (int j = 0; j < oldColors[i].length; j++) {
                        if (oldColors[i][j] != null) {
                            newColors[i][j] = new Color(oldColors[i][j]
                                    .getRGB());
                        }
                    }
                }
            }
        }
        return newColors;
    }
}
