/*
 * Resizable dialog that shows a message above a scrollable list of mass-property warnings, with OK
 * and HELP buttons. The constructor fills the list from the warnings vector. buildDialog lays out
 * the message and the list, and buttonAction closes the dialog or opens help.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.util.Vector;

public class SMVueMassErrorDialog extends VueBasicDialog {

    /**
     * Created with the field, so the constructor can fill it with the warnings.
     */
    private CList list = GUIFactory.createList();

    /**
     * Constructor.
     * 
     * @param frame
     *            The frame to which the dialog belongs.
     * @param title
     *            The title of the dialog.
     * @param warnings
     *            Warnings to be displayed in the dialog
     */
    public SMVueMassErrorDialog(Window frame, String title, Vector warnings) {
        super(frame, title, new String[]{"OK", "HELP"}, null, true);
        setResizable(true);
        list.setListData(warnings);
    }

    @Override
    protected void buildDialog() {
        super.buildDialog();

        CScrollPane listPane = GUIFactory.createScrollPane();
        listPane.setViewportView((java.awt.Component) list);
        // A fixed preferred size for the list; the dialog itself stays resizable.
        listPane.setPreferredSize(new Dimension(210, 140));

        CLabel message = GUIFactory.createLabel(getResource("MASS_PROP_FAIL_MSG_"));

        CPanel panel = GUIFactory.createPanel();
        panel.setLayout(new BorderLayout());
        panel.add((Component) message, BorderLayout.PAGE_START);
        panel.add((Component) listPane, BorderLayout.CENTER);

        addToCenter(panel);
    }

    @Override
    protected void buttonAction(int button) {
        // Indexes follow the button array passed to the superclass: 0 is OK, 1 is HELP.
        switch (button) {
        case 0: // OK
            close();
            break;
        case 1: // HELP
            getFrame().help();
            break;
        default:
            break;
        }
    }
}
