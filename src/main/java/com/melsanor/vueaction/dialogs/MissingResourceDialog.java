/*
 * Asks the user where a missing resource can now be found. It shows a message naming the resource,
 * a text field for the new path, a Browse button and a "do not ask again" checkbox. The old path
 * passed to the constructor only sets the folder where the file chooser opens, and the chooser's
 * pick is written into the text field. buildDialog creates that field, so it must run before
 * getPath is called. The checkbox writes the prompt preference to the frame profile as soon as it
 * is toggled.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CFileChooser;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.File;
import java.text.MessageFormat;

public class MissingResourceDialog extends VueBasicDialog {

    /**
     * Supplies the name that the message puts into the first placeholder of the
     * RESOURCE_ASKING_MSG text.
     */
    private PAN_RESOURCEINFO resource = null;
    /**
     * Path where the resource was expected; it is used only to work out the chooser's starting
     * folder.
     */
    private String path = null;
    private CTextField pathField = null;
    private CButton browseButton = null;
    private CCheckBox promptCheckBox = null;

    public MissingResourceDialog(Window parent, PAN_RESOURCEINFO resource,
            String path) {
        super(parent, "MISSING_RESOURCE");
        this.resource = resource;
        this.path = path;
    }

    /**
     * The label, the path field and the checkbox go in rows 0, 1 and 2 of one column, and Browse
     * is added beside the inherited buttons.
     */
    protected void buildDialog() {
        super.buildDialog();

        CPanel centerPanel = GUIFactory.createPanel(new GridBagLayout());
        CLabel label = GUIFactory.createLabel(new MessageFormat(
                getResource("RESOURCE_ASKING_MSG"))
                .format(new Object[] { resource.getName() }));

        pathField = GUIFactory.createTextField();
        pathField.setPreferredSize(new Dimension(450, 25));
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.anchor = GridBagConstraints.WEST;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.insets.right = 5;
        gbc.insets.left = 5;
        gbc.insets.top = 5;
        gbc.insets.bottom = 10;
        gbc.weightx = 1.0;
        gbc.gridy = 0;
        centerPanel.add(label, gbc);
        gbc.gridy = 1;
        centerPanel.add(pathField, gbc);
        promptCheckBox = buildCheckBox("DONOT_ASK_AGAIN");
        promptCheckBox.addActionListener(this);
        gbc.gridy = 2;
        // The checkbox is the last row, so it needs no bottom gap.
        gbc.insets.bottom = 0;
        centerPanel.add(promptCheckBox, gbc);
        addToCenter(centerPanel);

        browseButton = buildButton("BROWSE");
        browseButton.addActionListener(this);
        getPrimaryButtonPanel().add(browseButton);
        buttonPanelAutoLayout();
    }

    protected void dialogAction(ActionEvent e) {

        Object source = e.getSource();
        if (source == browseButton) {
            // With the old path "C:\docs\a.pdf" the chooser opens in "C:\docs\".
            String directory = getDirectory(path);
            CFileChooser chooser = GUIFactory.createFileChooser(new File(
                    directory));
            // A return value of 0 is taken to mean a file was picked, and its absolute path
            // replaces whatever was typed.
            if (chooser.showOpenDialog(this, getResource("OPEN")) == 0) {
                File file = chooser.getSelectedFile();
                pathField.setText(file.getAbsolutePath());
            }
        } else if (source == promptCheckBox) {
            // The stored flag is the inverse of the checkbox, so ticking "do not ask again" saves
            // PROMPT_MISSING_RESOURCE as false under Options.
            boolean prompt = !promptCheckBox.isSelected();
            getFrame().getProfile().addBoolean("Options", "PROMPT_MISSING_RESOURCE",
                    prompt);
        }
    }

    public String getPath() {
        // Returns the typed or chosen text with surrounding spaces trimmed, for example "
        // /a/b.txt " becomes "/a/b.txt".
        String path = pathField.getText();
        if (path != null) {
            path = path.trim();
        }
        return path;
    }

    /**
     * Keeps everything up to and including the last backslash, or the last slash if there is no
     * backslash: "/tmp/x.dat" gives "/tmp/" and "x.dat" gives "".
     */
    private String getDirectory(String path) {

        String dir = "";
        int index = path.lastIndexOf("\\");
        if (index < 0) {
            index = path.lastIndexOf("/");
        }
        // An index of 0 also yields "", so "/x" gives an empty folder rather than "/".
        if (index > 0) {
            dir = path.substring(0, index + 1);
        }
        return dir;
    }
}
