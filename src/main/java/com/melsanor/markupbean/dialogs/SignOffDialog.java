/*
 * Shows who approved, rescinded or dropped a markup and when, and lets the user move it to its
 * next sign-off state. The state passed to the constructor fixes the label and action-button
 * texts. Callers fill the read-only fields with setSignedBy, setSignedDate, setCreatedDate and
 * setHistory, show the dialog, and read getState afterwards. The layout is deferred to the first
 * show. The action button applies one transition and closes, Cancel closes without changing the
 * state, and History opens the stored history text in a TextViewDialog.
 */
package com.melsanor.markupbean.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Frame;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

public class SignOffDialog extends BaseDialog implements ActionListener {
    /**
     * These are the sign-off states held by state; the action switch handles only these four
     * values.
     */
    public static final int STATE_UNSIGNED = -1;
    
    public static final int STATE_APPROVED = 0;
    
    public static final int STATE_RESCINDED = 1;
    
    public static final int STATE_DROPPED = 2;
    
    /**
     * The pattern uses a 12-hour clock with an AM/PM marker and the time zone name.
     */
    private static final String DATE_PATTERN = "yyyy/MM/dd, hh:mm:ss a z";
    
    /**
     * These components are created before the constructor body runs, so updateLabels and the
     * setters can use them while the layout is still unbuilt.
     */
    private CLabel signedByLabel = GUIFactory.createLabel();
    
    private CLabel createdLabel = GUIFactory.createLabel();
    
    private CLabel signedDateLabel = GUIFactory.createLabel();
    
    private CTextField signedByField = GUIFactory.createTextField();
    
    private CTextField signedDateField = GUIFactory.createTextField();
    
    private CTextField createdDateField = GUIFactory.createTextField();
    
    private CButton historyButton = GUIFactory.createButton();
    
    private CButton actionButton = GUIFactory.createButton();
    
    private CButton cancelButton = GUIFactory.createButton();
    
    /**
     * This value is shown when no signer has been set or when setSignedBy receives null.
     */
    private String signedBy = "Unknown";
    
    private int state;
    
    private String history ="";
    
    private SimpleDateFormat dateFormat = null;
    
    private boolean layoutBuilt = false;
    
    public SignOffDialog(Frame f, int state) {
        super(f, "SignOff");
        
        this.setState(state);
        // The label texts are chosen from the initial state only; a later setState changes the
        // value but not the texts.
        updateLabels(state);
        
        setLocationRelativeTo(f);
    }
    
    @Override
    public void show() {
        // The layout is built on the first call to show only, so the components are added once.
        if (!layoutBuilt) {
            buildLayout();
            layoutBuilt = true;
        }
        super.show();
    }
    
    private void buildLayout() {
        //Top
        CPanel topPanel = GUIFactory.createPanel(new StackLayout(2,16,10,10));
        topPanel.setBorder(GUIFactory.createTitledBorder(getLocalizedString("DETAILS")));
        signedByField.setEditable(false);
        signedDateField.setEditable(false);
        signedDateField.setColumns(20);
        createdDateField.setEditable(false);
        topPanel.add((Component) signedByLabel);
        topPanel.add((Component) signedByField);
        topPanel.add((Component) createdLabel);
        topPanel.add((Component) signedDateField);
        topPanel.add((Component) signedDateLabel);
        topPanel.add((Component) createdDateField);
        //Buttons
        CPanel buttonPanel = GUIFactory.createPanel(new StackLayout(3, 5, 10, 10));
        buttonPanel.setBorder(null);
        buttonPanel.add((Component) historyButton);
        buttonPanel.add((Component) actionButton);
        buttonPanel.add((Component) cancelButton);
        // Main
        CPanel subpanel = GUIFactory.createPanel(new StackLayout(1,5,10, 10));
        subpanel.setBorder(GUIFactory.createEmptyBorder(new Insets(10,10,10,10)));
        subpanel.add((Component) topPanel);
        subpanel.add((Component) buttonPanel);
        getContentPane().add((Component) subpanel, BorderLayout.CENTER);
        this.pack();
        // If the state at the first show is unsigned, History and Cancel are disabled and get no
        // listener; otherwise both are wired. The action button is wired in every case.
        if (getState() == STATE_UNSIGNED) {
            historyButton.setEnabled(false);
            cancelButton.setEnabled(false);
        } else {
            historyButton.addActionListener(this);
            cancelButton.addActionListener(this);            
        }
        actionButton.addActionListener(this);
    }
    
    @Override
    public void actionPerformed(ActionEvent e) {
        Object source = e.getSource();
        if (source == historyButton) {
            TextViewDialog tvd = new TextViewDialog(getParentFrame(), getLocalizedString("SIGNOFF_HISTORY"), history);
            tvd.show();
        } else if (source == actionButton) {
            // Unsigned, rescinded and dropped all move to approved, while approved moves to
            // rescinded. This matches the Rescind and Approve texts set in updateLabels. Any other
            // value closes without a change.
            switch (getState()) {
                case STATE_UNSIGNED:
                    setState(STATE_APPROVED);
                    break;
                case STATE_APPROVED:
                    setState(STATE_RESCINDED);
                    break;
                case STATE_RESCINDED:
                    setState(STATE_APPROVED);
                    break;
                case STATE_DROPPED:
                    setState(STATE_APPROVED);
                    break;
            }
            close();
        } else if (source == cancelButton) {
            close();
        }        
    }
    
    public final void setSignedBy(String signedBy) {
        // A null signer falls back to Unknown, so neither the field nor getSignedBy ever holds
        // null.
        if (signedBy == null) {
            this.signedBy = "Unknown";
        } else {
            this.signedBy = signedBy;
        }
        signedByField.setText(this.signedBy);
    }
    
    public final String getSignedBy(){
        return signedBy;
    }
    
   public void setSignedDate(long l) {
       // Both date setters take epoch milliseconds, and the shared formatter renders them in the
       // default time zone.
       Date d = new Date(l);
       signedDateField.setText(getDateFormat().format(d));
   }
   
   public void setCreatedDate(long l) {
       Date d = new Date(l);
       createdDateField.setText(getDateFormat().format(d));
   }
   
   private DateFormat getDateFormat() {
       // The formatter is created on first use and reused for both date fields.
       if (dateFormat == null) {
           dateFormat = new SimpleDateFormat(DATE_PATTERN);
       }
       return dateFormat;
   }
   
    public int getState() {
        return state;
    }
    
    public void setState(int state) {
        this.state = state;
    }
    
    public String getHistory() {
        return history;
    }
    
    public void setHistory(String history) {
        this.history = history;
    }
    
    /**
     * Disables the action button when the flag is true.
     * 
     * @param b
     */
    public void setActionEnabled(boolean b){
        actionButton.setEnabled(!b);
    }
    
    private void updateLabels(int state) {
        // The title is replaced with the localized SignOff string when one is available; otherwise
        // the constructor's title stays.
        String title = Resources.loadMrkDialogString("SIGNOFF");
        if (title != null) {
            setTitle(title);
        }
        switch (state) {
            case STATE_UNSIGNED:
                signedByLabel.setText(getLocalizedString("APPROVED_BY"));
                signedDateLabel.setText(getLocalizedString("APPROVED_ON"));
                actionButton.setText(getLocalizedString("OK"));
                break;
            case STATE_APPROVED:
                signedByLabel.setText(getLocalizedString("APPROVED_BY"));
                signedDateLabel.setText(getLocalizedString("APPROVED_ON"));
                actionButton.setText(getLocalizedString("RESCIND"));
                break;
            case STATE_RESCINDED:
                signedByLabel.setText(getLocalizedString("RESCINDED_BY"));
                signedDateLabel.setText(getLocalizedString("RESCINDED_ON"));
                actionButton.setText(getLocalizedString("APPROVE"));                
                break;
            case STATE_DROPPED:
                signedByLabel.setText(getLocalizedString("DROPPED_BY"));
                signedDateLabel.setText(getLocalizedString("DROPPED_ON"));
                actionButton.setText(getLocalizedString("APPROVE"));                
                break;
        }
        createdLabel.setText(getLocalizedString("DATE_CREATED"));
        historyButton.setText(getLocalizedString("HISTORY"));
        cancelButton.setText(getLocalizedString("CANCEL"));
    }
    
    private String getLocalizedString(String key) {
        // A missing resource falls back to the key, so labels never show null.
        String s = Resources.loadMrkDialogString(key);
        if (s == null) {
            s = key;
        }
        return s;
    }    
}
