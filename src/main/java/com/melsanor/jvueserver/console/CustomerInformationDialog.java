package com.melsanor.jvueserver.console;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;

import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;
import javax.swing.border.EmptyBorder;

/**
 * Modal dialog that collects user name, company name and serial number; OK stays disabled until
 * all three hold non-blank text.
 */
public class CustomerInformationDialog extends JDialog implements ActionListener {

    private static final String dialogTitle				= "Customer Information";
    private static final String messageText				= "Please enter your name, the name of the company for which you work\nand the product serial number.";
    private static final String userNameLabelText		= "User Name:";
    private static final String companyNameLabelText	= "Company Name:";
    private static final String serialNumberLabelText	= "Serial Number:";
    private static final String okButtonText				= "OK";
    private static final String cancelButtonText			= "Cancel";

    private final JTextArea m_textAreaMessage			= new JTextArea(messageText);
    private final JLabel m_labelUserName     			= new JLabel(userNameLabelText);
    private final JLabel m_labelCompanyName				= new JLabel(companyNameLabelText);
    private final JLabel m_labelSerialNumber  			= new JLabel(serialNumberLabelText);
    private final JTextField m_textFieldUserName		= new JTextField();
    private final JTextField m_textFieldCompanyName		= new JTextField();
    private final JTextField m_textFieldSerialNumber	= new JTextField();
    private final JButton m_buttonOK           			= new JButton(okButtonText);
    private final JButton m_buttonCancel   				= new JButton(cancelButtonText);

    private boolean m_accepted							= false;

    public CustomerInformationDialog(JFrame parent){
        super(parent, dialogTitle, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        buildDialog();
        pack();
        setLocationRelativeTo(parent);
    }

    /**
     * Method to assemble all components and layout the dialog.
     */
    private void buildDialog(){
        getContentPane().add(createMainPanel());
    }

    /**
     * Method to generate dialog GUI
     *
     * @return JPanel
     */
    private JPanel createMainPanel(){
        JPanel mainPanel = new JPanel();
        mainPanel.setLayout(new BoxLayout(mainPanel, BoxLayout.Y_AXIS));
        mainPanel.setBorder(new EmptyBorder(4, 4, 4, 4));

        // add message panel
        mainPanel.add(createMessagePanel());
        // add user name panel
        mainPanel.add(createInfoPanel(m_labelUserName, m_textFieldUserName));
        // add company name panel
        mainPanel.add(createInfoPanel(m_labelCompanyName, m_textFieldCompanyName));
        // add serial number panel
        mainPanel.add(createInfoPanel(m_labelSerialNumber, m_textFieldSerialNumber));
        // add button panel
        mainPanel.add(createButtonPanel());

        return mainPanel;
    }

    /**
     * Method to create a panel with the message text
     *
     * @return JPanel
     */
    private JPanel createMessagePanel(){
        JPanel messagePanel = new JPanel();
        messagePanel.setBorder(new EmptyBorder(6, 4, 6, 4));

        m_textAreaMessage.setEditable(false);
        // A null background lets the panel's background show through, so the message reads as a
        // label rather than an input box.
        m_textAreaMessage.setBackground(null);

        messagePanel.add(m_textAreaMessage);

        return messagePanel;
    }

    /**
     * Method to create labled text fields for entering info
     *
     * @return JPanel
     */
    private JPanel createInfoPanel(JLabel label, JTextField textField){
        JPanel infoPanel = new JPanel();
        infoPanel.setLayout(new BorderLayout(0, 2));
        infoPanel.setBorder(new EmptyBorder(6, 4, 6, 4));

        infoPanel.add(label, BorderLayout.PAGE_START);

        // Re-checks the OK button on every keystroke. The check is deferred because keyTyped fires
        // before the typed character reaches the field's text.
        textField.addKeyListener(new KeyAdapter(){
            public void keyTyped(KeyEvent evt){
                setOKButtonState();
            }
        });
        infoPanel.add(textField, BorderLayout.PAGE_END);

        return infoPanel;
    }

    /**
     * Method to create panel that will display the buttons
     *
     * @return JPanel
     */
    private JPanel createButtonPanel(){
        JPanel buttonPanel = new JPanel();
        buttonPanel.setLayout(new FlowLayout(FlowLayout.CENTER, 12, 0));
        buttonPanel.setBorder(new EmptyBorder(8, 4, 4, 4));

        // set the OK and cancel button size the same
        m_buttonOK.setPreferredSize(m_buttonCancel.getPreferredSize());

        m_buttonOK.addActionListener(this);
        m_buttonCancel.addActionListener(this);
        // Sets the initial disabled state, since all three fields start empty.
        setOKButtonState();

        buttonPanel.add(m_buttonOK);
        buttonPanel.add(m_buttonCancel);

        return buttonPanel;
    }

    /* (non-Javadoc)
     * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
     */
    public void actionPerformed(ActionEvent actionEvent) {
        Object object = actionEvent.getSource();

        if (object == m_buttonOK){
            // Mark the dialog as accepted, then close it.
            setAccepted(true);
            close();
        }else if (object == m_buttonCancel){
            // Mark the dialog as not accepted, then close it.
            setAccepted(false);
            close();
        }
    }

    /**
     * Method called to close the dialog.
     */
    private void close(){
        setVisible(false);
        dispose();
    }

    /**
     * Method to set the customer info
     *
     * @param customerInfo - String[]
     */
    public void setCustomerInformation(String[] customerInfo){
        if (customerInfo == null || customerInfo.length != 3){
            throw new IllegalArgumentException("Wrong customer info format");
        }

        m_textFieldUserName.setText(customerInfo[0]);
        m_textFieldCompanyName.setText(customerInfo[1]);
        m_textFieldSerialNumber.setText(customerInfo[2]);

        setOKButtonState();
    }

    /**
     * Method to return the customer info as a string array
     *
     * @return String[]
     */
    public String[] getCustomerInformation(){
        if (!isAccepted()){
            return null;
        }

        return new String[]{m_textFieldUserName.getText(),
                            m_textFieldCompanyName.getText(),
                            m_textFieldSerialNumber.getText()};
    }

    private void setAccepted(boolean value){
        m_accepted = value;
    }

    private boolean isAccepted(){
        return m_accepted;
    }

    /**
     * Enables the OK button only when all fields contain non-blank text.
     */
    private void setOKButtonState(){
        // Runs later on the event thread so it sees field text that includes the keystroke that
        // triggered it.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                String userName = m_textFieldUserName.getText();
                String companyName = m_textFieldCompanyName.getText();
                String serialNumber = m_textFieldSerialNumber.getText();

                boolean state = (userName.trim().length() > 0 &&
                                 companyName.trim().length() > 0 &&
                                 serialNumber.trim().length() > 0);

                // Calls setEnabled only when the state actually changes.
                if (m_buttonOK.isEnabled() != state)
                    m_buttonOK.setEnabled(state);
            }
        });
    }
}
