/*
 * Shows an error message beside an icon, with an OK button and a button that shows or hides a
 * read-only panel holding the error's stack trace or, failing that, its text. buildDialog reads
 * the last details state from the performer's profile, and close writes the current state back, so
 * the next error dialog opens the same way. For remote exceptions, the chain of nested remote
 * details is unwrapped first and the inner exception found there supplies the trace or text.
 */
package com.melsanor.dialogs;

import com.melsanor.core.VueRemoteException;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.io.PrintWriter;
import java.io.StringWriter;

/**
 * Class to display an error message along with callstack and error
 * text details.
 * 
 *
 */

public class ErrorDialog extends VueBasicDialog {

    /**
     * Preferred size of the detail scroll pane, applied only after the first pack.
     */
    private static final int DETAIL_HEIGHT = 150;
    private static final int DETAIL_WIDTH = 400;
    /**
     * Shorter messages are padded with trailing spaces to this many characters, giving the message
     * label a minimum width.
     */
    private static final int MIN_MESSAGE_LENGTH = 60;
    private static String ICON_PATH = "/com/melsanor/vueframe/images/error.gif";

    private String message;
    private Throwable error;
    private CIcon icon;
    private CLabel iconLabel;
    private CButton okButton;
    private CButton detailButton;
    private CLabel messageLabel;
    private CTextArea detailText;
    private CScrollPane detailScroll;
    private CPanel detailPanel;
    /**
     * Whether detailPanel is in the center area; it is flipped by toggleDetails and saved under
     * Options/DETAILEDERROR.
     */
    private boolean detailsVisible;

    /**
     * Creates an error dialog to display the given error message and
     * callstack below.
     * @param   owner       Window to provide ownership of the dialog.
     * @param   message     Error message to be diaplayed.
     * @param   error       Exception that caused the error.
     **/
    public ErrorDialog(Window owner, String message, 
                       Throwable error) {
        super(owner, "ERROR", null, null, true);
 
        this.message = message;
        this.error = error;
    }

    /**
     * Dispose of the dialog.
     */
    @Override
    public void close() {
        // The state is saved before super.close so that it is stored as the dialog is dismissed.
        getPerformer().getProfile().addBoolean(
            "Options", "DETAILEDERROR", detailsVisible);
        super.close();
    }

    /**
     * Build the dialog.
     */
    @Override
    public void buildDialog() {
        super.buildDialog();

        detailsVisible = false;
        // Defaults to hidden details when the profile has no stored value.
        detailsVisible = getPerformer().getProfile().getBoolean(
            "Options", "DETAILEDERROR", false);

        // Get default icon
        icon = IconCache.loadIcon(ICON_PATH);
        iconLabel = GUIFactory.createLabel();
        iconLabel.setIcon(icon);

        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(1, 1, 10, 10));
        buttonPanel.setBorder(null);
        okButton = buildButton("OK");
        buttonPanel.add((Component) okButton);
        okButton.addActionListener(this);
        detailButton = GUIFactory.createButton();
        buttonPanel.add((Component) detailButton);
        detailButton.addActionListener(this);

        // Display Message
        messageLabel = GUIFactory.createLabel(padMessage());
        CPanel msgPanel = GUIFactory.createPanel();
        msgPanel.add((Component) iconLabel, "Before");
        msgPanel.add((Component) messageLabel, "Center");
        msgPanel.add((Component) buttonPanel, "After");
        addToNorth(msgPanel);

        // Display Callstack
        detailPanel = GUIFactory.createPanel();
        detailPanel.setBorder(GUIFactory.createTitledBorder(
            getResource("DETAIL")));
        detailText = GUIFactory.createTextArea();
        detailText.setAlignment(0);
        detailText.setLineWrap(false);
        detailText.setEditable(false);
        // getStackTraceText returns null only for a remote exception whose unwrapped form has no
        // detail trace, so the fallback shows that exception's toString instead.
        String buffer = getStackTraceText(error);
        if (buffer==null) {
            buffer = getErrorText(error);
        }
        detailText.setText(buffer);
        detailScroll = GUIFactory.createScrollPane(detailText);
        // A 1x1 preferred size during pack keeps the detail area from setting the first window
        // size, even when the details start out visible.
        detailScroll.setPreferredSize(new Dimension(1,1));
        detailPanel.add((Component) detailScroll);

        if (detailsVisible) {
            detailButton.setText(getResource("DETAIL")+" <<<");
            addToCenter(detailPanel);
        } else {
            detailButton.setText(getResource("DETAIL")+" >>>");
        }

        pack();

        // Set after pack, so later pack calls in toggleDetails size the details at 400x150.
        detailScroll.setPreferredSize(new Dimension(
            DETAIL_WIDTH, DETAIL_HEIGHT));
    }

    /**
     * Returns the stack trace text.
     */
    private String getStackTraceText(Throwable error) {
        String returnVal = null;
        // Remote exceptions use the trace they carry rather than printing this client-side one.
        if (error instanceof VueRemoteException) {
            VueRemoteException remoteErr = unwrapRemote((VueRemoteException)error);
            returnVal = remoteErr.getDetailStackTrace();
            if (returnVal!=null) {
                return returnVal;
            }
        } else {
            // With no error, the detail area is empty.
            if (error== null) {
                return "";
            }
            StringWriter buffer = new StringWriter();
            PrintWriter printer = new PrintWriter(buffer);
            // Captures the full printStackTrace output as a string, including any causes.
            error.printStackTrace(printer);
            printer.close();
            return buffer.toString();
        }
        // Reached only when a remote exception carries no detail trace.
        return null;
    }

    /**
     * Returns the error text.
     */
    private String getErrorText(Throwable error) {
        String buffer = null;
        if (error instanceof VueRemoteException) {
            VueRemoteException remErr = unwrapRemote((VueRemoteException)error);
            // The line break keeps the text layout of printed traces.
            buffer = remErr.toString()+"\n";
            return buffer;
        } else {
            if (error!=null) {
                buffer = error.toString()+"\n";
            }
        }
        // Null when error is null.
        return buffer;
    }

    /**
     * Unwrap the remoting exception.
     */
    private VueRemoteException unwrapRemote(VueRemoteException err) {
        // Recurses while the detail is a remote exception that has its own non-null detail. For A
        // wrapping B wrapping C, where C has no detail, unwrap(A) moves to B, B's detail C has
        // none, and B is returned.
        Throwable the = err.getDetail();
        if (the instanceof VueRemoteException) {
           VueRemoteException detail = (VueRemoteException)the;
           if (detail.getDetail()!=null) {
                return unwrapRemote(detail);
           }
        }
        return err;
    }

    /**
     * Inserts spaces into the error MESSAGE.
     * @return Padded message.
     */
    private String padMessage() {
        // For example, a 45-character message gets 15 spaces appended to reach 60.
        if (message.length()>=MIN_MESSAGE_LENGTH) {
            return message;
        } else {
            int length = MIN_MESSAGE_LENGTH - message.length();
            StringBuffer buffer = new StringBuffer (length);
            for (int i=0; i<length; i++) {
                buffer.append(" ");
            }
            return message+buffer.toString();
        }
    }

    /**
     * Process an action event.
     */
    @Override
    public void dialogAction(ActionEvent event) {
        Object source = event.getSource();
        // OK closes the dialog, which also saves the details state. The detail button toggles the
        // details, and other sources go to the base class.
        if (source==okButton) {
            close(); 
        } else if (source==detailButton) {
            toggleDetails();
        } else {
            super.dialogAction(event);
        }
    }

    /**
     * Toggle the stack trace details.
     */
    public void toggleDetails() {
        // Hiding clears the whole center panel; showing adds detailPanel back to it.
        if (detailsVisible) {
            detailButton.setText(getResource("DETAIL")+" >>>");
            getCenterPanel().removeAll();
        } else {
            detailButton.setText(getResource("DETAIL")+" <<<");
            addToCenter(detailPanel);
        }
        // pack resizes the window to include or drop the details. The flag flips afterwards, so
        // close saves the state now on screen.
        pack();
        detailsVisible = !detailsVisible;
    }
}
