/*
 * Runs a dialog for starting a collaboration session: it collects a subject, an optional markup to
 * open, public or private access with a password, and the list of invited users. initUsers treats
 * element 0 of its array as the owner and puts that user in the first table row; the rest go to
 * the list of online users, and Add, Remove and Add new move users between that list and the
 * table. Each table row carries a PAN_LAYER whose color comes from the palette given to setColors.
 * Opening a markup and ticking the session markup box turns its layers into table rows. After the
 * dialog closes with a true result, callers read the choices back through getSubject, getPassword,
 * getUsers, getSelectedMarkup, isSessionMarkupSelected and isPrivate.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.Property;
import com.melsanor.core.User;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.markupbean.convert.ColorTable;
import com.melsanor.mrkaction.MarkupActions;
import com.melsanor.mrkaction.MrkActionColors;
import com.melsanor.mrkaction.dialogs.MarkupsDialog;
import com.melsanor.util.Crypto;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.AttributeSet2;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Vector;

import javax.swing.JOptionPane;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class InitiateSessionDialog extends VueBasicDialog
    implements MarkupActions
{
    /**
     * Used by setColors when the caller passes null.
     */
    private static final Color[] defaultColors = MrkActionColors.getDefaultColors();
    /**
     * Labels of the user buttons, in order. They follow OK and Cancel, so they are action buttons
     * 2 to 5, the indexes that updateButtonStates and buttonAction use.
     */
    private final static String[] buttonKeys =
    {
        "CLB_ADD", "REMOVE", "CLB_ADD_NEW", "LAYER_COLOR"
    };

    /**
     * Palette for new rows and for nextColor. nextColor reads it without a null check, so
     * setColors must run before initUsers adds the owner row.
     */
    private Color[] colors = null;
    /**
     * Users on the online list who are not invited yet. It is parallel to displayNames, so every
     * insert or removal must be made in both at the same index, or the list and the users will no
     * longer match.
     */
    private Vector users = null;
    private VueBean vueBean = null;
    private Vector displayNames = null;
    /**
     * The markup picked in browseMarkup, with its color table in markupFile. Both are set together
     * and cleared together.
     */
    private Property markupProperty = null;
    private ColorTable markupFile = null;
    private UserTableModel userTableModel = null;

    private CList userList = null;
    /**
     * The first user given to initUsers. isOwner compares by ID, and this user can't be removed
     * from the table.
     */
    private User owner = null;
    private CTable userTable = null;
    private CTextField subjectField = null;
    private CTextField markupNameField = null;
    private CCheckBox sessionMarkupCheckBox = null;
    private CPasswordField passwordField = null;
    private CPasswordField confirmPasswordField = null;
    private CRadioButton publicRadio = null;
    private CRadioButton privateRadio = null;
    /**
     * Optional DisplayOptions property that decides which user buttons are enabled. See
     * updateButtonStates.
     */
    private Property displayOptions = null;

    /**
     * Spacing passed to the StackLayouts of the main panel and the markup button panel.
     */
    private int gap = 2;

    public InitiateSessionDialog(Window parent)
    {
        super(parent, "INITIATE_SESSION");
    }

    protected void buildDialog()
    {
        super.buildDialog();

        CPanel mainPanel = GUIFactory.createPanel(
            new StackLayout(1, 5, 0, gap, false));
        mainPanel.add(buildSubjectPanel());
        mainPanel.add(buildMarkupPanel());
        mainPanel.add(buildAccessPanel());
        // updateButtonStates is called only from here, so setDisplayOptions has an effect only if
        // it is called before the dialog is built.
        mainPanel.add(buildUsersPanel());
        addToCenter(mainPanel);

        updateButtonStates();
    }

    private CPanel buildSubjectPanel()
    {
        CPanel p = buildBorderedPanel("CLB_SESSION_SUBJECT");
        p.setLayout(new GridBagLayout());

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.weightx = 1.0;
        subjectField = GUIFactory.createTextField();
        subjectField.setPreferredSize(new Dimension(100, 25));
        p.add(subjectField, gbc);
        return p;
    }

    private CRadioButton createAccessRadio(String key)
    {
        CRadioButton radio = GUIFactory.createRadioButton();

        // The same localized text is the label and the action command.
        String name = getResource(key);

        radio.setText(name);
        radio.setActionCommand(name);

        return radio;
    }

    private CPanel buildAccessPanel()
    {
        CPanel p = buildBorderedPanel("CLB_ACCESS_TYPE");
        p.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();

        CButtonGroup bg = GUIFactory.createButtonGroup();

        publicRadio = createAccessRadio("CLB_PUBLIC");
        privateRadio = createAccessRadio("CLB_PRIVATE");
        bg.add(publicRadio);
        bg.add(privateRadio);
        // Public is selected by default. The OK check asks for a password only when private is
        // chosen or a password was typed.
        publicRadio.setSelected(true);

        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.anchor = GridBagConstraints.WEST;
        p.add(publicRadio, gbc);
        gbc.gridy = 1;
        p.add(privateRadio, gbc);

        passwordField = GUIFactory.createPasswordField("");
        passwordField.setPreferredSize(new Dimension(150, 25));
        CLabel passwordLabel = GUIFactory.createLabel(getResource("CLB_PASSWORD"));
        confirmPasswordField = GUIFactory.createPasswordField("");
        confirmPasswordField.setPreferredSize(new Dimension(150, 25));
        CLabel confirmLabel = GUIFactory.createLabel(getResource("CLB_CONFIRM"));

        gbc.gridx = 1;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.anchor = GridBagConstraints.EAST;
        gbc.insets.right = 10;
        p.add(passwordLabel, gbc);
        gbc.gridy = 1;
        p.add(confirmLabel, gbc);

        gbc.gridx = 2;
        gbc.gridy = 0;
        gbc.gridwidth = 2;
        gbc.insets.right = 0;
        gbc.insets.bottom = 1;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        p.add(passwordField, gbc);
        gbc.gridy = 1;
        p.add(confirmPasswordField, gbc);

        return p;
    }

    private CPanel buildMarkupPanel()
    {
        CPanel p = buildBorderedPanel("CLB_OPEN_MARKUP");
        p.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        gbc.gridwidth = 3;
        gbc.weightx = 3.0;
        markupNameField = GUIFactory.createTextField();
        // Read-only. The name is filled in only by browseMarkup and cleared by clearMarkup.
        markupNameField.setEditable(false);
        markupNameField.setPreferredSize(new Dimension(100, 25));
        p.add(markupNameField, gbc);

        CButton browseButton = buildButton("CLB_BROWSER");
        browseButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    browseMarkup();
                }
            }
        );

        CButton clearButton = buildButton("CLB_CLEAR");
        clearButton.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    clearMarkup();
                }
            }
        );

        CPanel bp = GUIFactory.createPanel();
        bp.setLayout(new StackLayout(
                                1,
                                16,
                                gap,
                                gap
                    ));

        bp.add(browseButton);
        bp.add(clearButton);
        // The browse/clear column sits to the right and spans both rows, beside the name field and
        // the check box.
        gbc.fill = GridBagConstraints.NONE;
        gbc.gridx = 3;
        gbc.gridy = 0;
        gbc.weightx = 1.0;
        gbc.gridwidth = 1;
        gbc.gridheight = 2;
        gbc.anchor = GridBagConstraints.EAST;
        p.add(bp, gbc);

        gbc.gridx = 0;
        gbc.gridy = 1;
        gbc.gridwidth = 2;
        gbc.weightx = 2.0;
        gbc.anchor = GridBagConstraints.WEST;
        sessionMarkupCheckBox = buildCheckBox("CLB_SESSION_MARKUP");
        sessionMarkupCheckBox.addActionListener(
            new ActionListener()
            {
                public void actionPerformed(ActionEvent ae)
                {
                    onSessionMarkupToggled();
                }
            }
        );
        // Stays disabled until browseMarkup loads a markup with a color table. clearMarkup
        // disables it again.
        sessionMarkupCheckBox.setEnabled(false);
        p.add(sessionMarkupCheckBox, gbc);

        return p;
    }

    private CPanel buildUsersPanel()
    {
        CPanel p = buildBorderedPanel("CLB_USERS");
        // Three columns: the online list, the buttons, and the invited table. The three header
        // labels above fill the first row, with an empty label over the buttons.
        p.setLayout(new StackLayout(3, 16, 6, 6));

        p.add(buildLabel("CLB_ONLINE"));
        p.add(GUIFactory.createLabel(""));
        p.add(buildLabel("CLB_INVITED"));

        userList = GUIFactory.createList();
        userList.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
        CScrollPane listScroll = GUIFactory.createScrollPane(userList);
        listScroll.setPreferredSize(new Dimension(100, 130));
        p.add(listScroll);

        p.add(buildButtonsPanel());

        // Three column indexes for the model. The loop below gives them the three widths in
        // colWidth.
        userTableModel = new UserTableModel(new int[]{0, 1, 4});
        userTable = GUIFactory.createTable();
        userTable.setModel(userTableModel);
        userTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        // With auto-resize off, the fixed widths hold and the scroll pane shows a horizontal bar
        // when needed.
        userTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
        int[] colWidth = new int[]{80, 60, 60};
        for(int i = 0; i < colWidth.length; i++)
        {
            userTable.setPreferredColumnWidth( i, colWidth[i] );
        }

        CScrollPane cp = GUIFactory.createScrollPane();
        cp.setViewportView(userTable);
        cp.setPreferredSize(new Dimension(202, 130));

        p.add(cp);
        return p;
    }

    private CPanel buildButtonsPanel()
    {
        CPanel bp = createButtonPanel();
        buttonPanelAutoLayout(bp, false);
        for(int i = 0; i < buttonKeys.length; i++)
        {
            CButton button = buildButton(buttonKeys[i]);
            addButton(bp, button);
        }

        CPanel p = GUIFactory.createPanel(new BorderLayout());
        p.add(bp, BorderLayout.PAGE_START);
        return p;
    }

    private void updateButtonStates()
    {
        if(displayOptions == null)
        {
            return;
        }
        // Any other property name is ignored and the button states are left as they are.
        if(!displayOptions.getName().equals("DisplayOptions"))
        {
            return;
        }

        // Children are read by position, not by name: 0 AllowAdd, 1 AllowAddNew, 2 AllowRemove, 3
        // AllowLayerColor. At least four children are needed. A child whose name doesn't match
        // leaves its button unchanged. Buttons are indexed as in buttonAction, so AllowAdd goes to
        // button 2 and AllowAddNew to button 4.
        Property[] properties = displayOptions.getChildren();
        CButton[] buttons = getActionButtons();
        if(properties[0].getName().equals("AllowAdd"))
        {
            buttons[2].setEnabled(parseBoolean(properties[0].getValue()));
        }
        if(properties[1].getName().equals("AllowAddNew"))
        {
            buttons[4].setEnabled(parseBoolean(properties[1].getValue()));
        }
        if(properties[2].getName().equals("AllowRemove"))
        {
            buttons[3].setEnabled(parseBoolean(properties[2].getValue()));
        }
        if(properties[3].getName().equals("AllowLayerColor"))
        {
            buttons[5].setEnabled(parseBoolean(properties[3].getValue()));
        }
    }

    private boolean parseBoolean(String s)
    {
        // Only the exact lowercase "true" gives true. "TRUE" or "yes" give false, and a null value
        // throws.
        if(s.equals("true"))
        {
            return true;
        }
        return false;
    }

    public void initUsers(User[] userList)
    {
        // A null or empty array leaves the dialog unbuilt and with no data.
        if(userList == null || userList.length < 1)
        {
            return;
        }

        // construct is called before any widget is touched, because refreshUserList and addUserRow
        // below need userList and userTableModel.
        construct();

        users = new Vector();
        displayNames = new Vector();
        // Starts at 1 because element 0 is the owner, who goes straight into the table and never
        // appears on the online list. For example, [Ann, Bob, Cy] lists Bob and Cy and makes Ann
        // the first row.
        for(int i = 1; i < userList.length; i++)
        {
            users.addElement(userList[i]);
            displayNames.addElement(userList[i].getDisplayName());
        }
        refreshUserList();
        // Runs when only the owner was given. The empty list and the Add button are then disabled.
        disableIfNoUsers();

        owner = userList[0];
        addUserRow(userList[0]);
        refreshTable();
    }

    private void disableIfNoUsers()
    {
        if((displayNames != null) && (displayNames.size() < 1))
        {
            userList.setEnabled(false);
            getActionButtons()[2].setEnabled(false);
        }
    }

    public void setVueBean(VueBean bean)
    {
        vueBean = bean;
    }

    public void setColors(Color[] colors)
    {
        // null falls back to the shared default palette.
        if(colors == null)
        {
            this.colors = defaultColors;
        }
        else
        {
            this.colors = colors;
        }
    }

    public void setDisplayOptions(Property prop)
    {
        displayOptions = prop;
    }

    public User[] getUsers()
    {
        // Rows are in table order, and the owner is swapped to index 0 of the returned array. For
        // example, [Bob, Ann(owner), Cy] becomes [Ann, Bob, Cy]. findUserIndex, resetUserList and
        // nextColor all read the users through this method.
        User[] users = userTableModel.getUsers();
        for(int i = 0; i < users.length; i++)
        {
            if(isOwner(users[i]))
            {
                if(i != 0)
                {
                    User user = users[i];
                    users[i] = users[0];
                    users[0] = user;
                }
                break;
            }
        }
        return users;
    }

    public String getSubject()
    {
        return subjectField.getText();
    }

    public byte[] getPassword()
    {
        char[] chars = passwordField.getPassword();
        byte[] password = null;

        // An empty password gives null, not a hash of nothing. Only the first field is hashed.
        if(chars != null && chars.length > 0)
        {
            password = Crypto.hash(chars);
        }

        // The typed characters of both fields are passed to Crypto.obliterate after use, including
        // the confirm field, which is read only for that.
        Crypto.obliterate(chars);

        chars = confirmPasswordField.getPassword();
        Crypto.obliterate(chars);
        return password;
    }

    public Property getSelectedMarkup()
    {
        return markupProperty;
    }

    public boolean isSessionMarkupSelected()
    {
        return sessionMarkupCheckBox.isSelected();
    }

    private void setMarkup(Property markupProperty, ColorTable markupFile)
    {
        this.markupProperty = markupProperty;
        this.markupFile = markupFile;
    }

    public boolean isPrivate()
    {
        return privateRadio.isSelected();
    }

    private void browseMarkup()
    {
        // vueBean must have been set through setVueBean before Browse is pressed.
        Property markupsProperty = vueBean.getMarkupProperty(false, false);

        MarkupsDialog mrkdlg = new MarkupsDialog(this, this);
        // AllowImport defaults to true when the attribute is absent. Single selection means only
        // properties[0] is used below.
        boolean b = AttributeSet2.isAttributeSet(markupsProperty, "ShowPreviousVersions");
        mrkdlg.setShowPreviousVersions(b);
        b = AttributeSet2.getBooleanAttribute(markupsProperty, "AllowImport", true);
        mrkdlg.setAllowImport(b);
        mrkdlg.setMultipleSelection(false);
        mrkdlg.setMarkupProperty(markupsProperty);
        mrkdlg.show();
        if(!mrkdlg.getResult())
        {
            return;
        }

        Property[] properties = mrkdlg.getSelectedMarkups();
        if(properties == null || properties.length <= 0)
        {
            return;
        }

        Property property = properties[0];
        if(property == null)
        {
            return;
        }
        // The markup is kept only when the controller returns a color table for it. Otherwise the
        // previous selection stays, and so does the check box state.
        ColorTable ct  = getFrame().getVueController().getMarkupFile(vueBean, property);
        if(ct != null)
        {
            setMarkup(property, ct);
            markupNameField.setText(AttributeSet2.getMarkupName(property));
            sessionMarkupCheckBox.setEnabled(true);
        }
    }

    private void updateUserColor(PAN_LAYER layer)
    {
        if(layer == null)
        {
            return;
        }

        if(layer.getName() == null)
        {
            return;
        }

        // A layer is matched to a user by its name, which is used as the display name. The layer
        // becomes the user's data, so a newly added user takes this layer's color.
        User user = new User(layer.getName());
        user.setUserData(layer);

        int ix = findUserIndex(user);
        // Already invited: only the row color is updated from the layer. Otherwise addUser either
        // takes the matching online user or adds a new row.
        if(ix >= 0)
        {
            UserEntry entry = userTableModel.getEntry(ix);
            entry.setColorByIndex(layer.getColor());
            refreshTable();
        }
        else
        {
            addUser(user);
        }
    }

    private void onSessionMarkupToggled()
    {
        if( markupProperty != null )
        {
            if(sessionMarkupCheckBox.isSelected())
            {
                try
                {
                    // Every layer of the markup is mapped to a table row. If a layer throws, the
                    // stack trace is printed and the layers handled before it stay applied.
                    for( int i = 0; i < markupFile.getLayerCount(); i++ )
                    {
                        PAN_LAYER layer = markupFile.getLayer(i);
                        updateUserColor(layer);
                    }
                }
                catch( Exception exc )
                {
                    exc.printStackTrace();
                }
            }
            else
            {
                // Unticking returns every invited user except the owner to the online list, so the
                // table is reset, not just the layer rows.
                resetUserList();
            }
        }
    }

    private void clearMarkup()
    {
        if( markupProperty != null )
        {
            // The table is reset while markupProperty is still set, and only then is the markup
            // dropped. Unchecking through setSelected does not fire onSessionMarkupToggled here,
            // since clearMarkup runs resetUserList itself.
            sessionMarkupCheckBox.setEnabled(false);
            markupNameField.setText("");
            resetUserList();
            sessionMarkupCheckBox.setSelected(false);
            markupProperty = null;
            markupFile = null;
        }
    }

    private void resetUserList()
    {
        // The count comes from the rows before any removal. Row 1 is removed each time, so all
        // rows after the first are emptied. The owner, added first by initUsers, stays in row 0.
        User[] users = getUsers();
        for(int i = 1; i < users.length; i++)
        {
            UserEntry entry = userTableModel.getEntry(1);
            userTableModel.removeEntry(entry);
            User user = entry.getUser();
            // Users with ID -1 are dropped instead of returned to the online list. Other users go
            // back to the end of the list.
            if( user.getID().getID() != -1L )
            {
                this.users.addElement(user);
                displayNames.addElement(user.getDisplayName());
            }
        }
        refreshUserList();
        refreshTable();
    }

    private boolean isPasswordBlank()
    {
        char[] password = passwordField.getPassword();

        // Only space characters count as blank. For example, "   " is blank, while " a" or a tab
        // is not.
        if(password.length <= 0)
        {
            return true;
        }
        boolean allBlank = true;
        for(int i = 0; i < password.length; i++)
        {
            if(password[i] != ' ')
            {
                return false;
            }
        }
        return allBlank;
    }

    public void buttonAction(int buttonPressed)
    {
        // The selected row is used only by Remove (3) and Layer color (5). With no selection,
        // entry stays null and both do nothing.
        int row = userTable.getSelectedRow();
        UserEntry entry = null;
        if(row >= 0)
        {
            entry = userTableModel.getEntry(row);
        }
        int userCount = userTableModel.getRowCount();
        // Case numbers are action button indexes: OK, Cancel, then the four buttons from
        // buttonKeys in order.
        int maxUsers = getMaxUsers();

        switch(buttonPressed)
        {
            case 0 :    // ok
            {
                // A subject of only whitespace is rejected just like an empty one.
                if(getSubject().trim().equals(""))
                {
                    showWarning("ERROR_ENTERSUBJECT");
                    return;
                }

                boolean passwordBlank = isPasswordBlank();
                // Private access with a blank password needs confirmation. Any password that was
                // typed must match the confirm field exactly, character by character. For example,
                // private with both fields empty passes after confirmation, while public with "ab"
                // and "ac" is rejected.
                if(isPrivate() || (!passwordBlank))
                {
                    if(passwordBlank)
                    {
                        if(!confirm(getResource("CONFIRM_NOPASSWORD")))
                        {
                            return;
                        }
                    }
                    if(!Arrays.equals(passwordField.getPassword(),
                        confirmPasswordField.getPassword()))
                    {
                        showWarning("ERROR_PASSEORDNOTSAME");
                        return;
                    }
                }

                // A markup that was opened but not used as the session markup needs a merge
                // confirmation. An IMPORT property takes its name from its value, and any other
                // property takes it from the markup name attribute.
                if(markupProperty != null && !sessionMarkupCheckBox.isSelected())
                {
                    String mrkname = "";
                    if("IMPORT".equals(markupProperty.getName()))
                    {
                        mrkname = markupProperty.getValue();
                    }
                    else {
                        mrkname = AttributeSet2.getMarkupName(markupProperty);
                    }
                    if(!confirm(MessageFormat.format(
                        getResource("CLB_MERGELAYERSMSG"), new String[]{mrkname})))
                    {
                        return;
                    }
                }
                setResult(true);
                close();
                break;
            }
            case 1 :    // cancel
            {
                setResult(false);
                close();
                break;
            }
            case 2 :    // add
            {
                int[] selectedIndices = userList.getSelectedIndices();

                // All or nothing. For example, with maxUsers 5, 3 rows and 3 selected, 6 > 5 shows
                // the warning and nobody is added.
                if( (userCount + selectedIndices.length) > maxUsers )
                {
                    showWarning("ERROR_MAXUSERSREACHED", new String[]{maxUsers+""});
                }
                else
                {
                    for(int i = 0; i < selectedIndices.length; i++)
                    {
                        // Each removal shifts later entries down by one, so the i-th selected
                        // index is reduced by i. For example, with indexes [1, 3] in ascending
                        // order, the elements at 1 and then at 2 are taken.
                        addUserRow( (User) users.elementAt(selectedIndices[i]-i));
                        users.removeElementAt(selectedIndices[i]-i);
                        displayNames.removeElementAt(selectedIndices[i]-i);
                        refreshUserList();
                        refreshTable();
                    }
                }

                break;
            }
            case 3 : // remove
            {
                // The owner row can't be removed. A user with ID -1 leaves the table but is not
                // put on the online list.
                if(entry != null && !isOwner(entry.getUser()))
                {
                    userTableModel.removeEntry(entry);
                    User user = entry.getUser();
                    if( user.getID().getID() != -1L )
                    {
                        users.addElement(user);
                        displayNames.addElement(user.getDisplayName());
                        refreshUserList();
                    }
                    refreshTable();
                }
                break;
            }
            case 4 :    // add new
            {
                // One more row must stay within the limit before the add user dialog opens.
                if( userCount+1 > maxUsers )
                {
                    showWarning("ERROR_MAXUSERSREACHED", new String[]{maxUsers+""});
                } else
                {
                    AddUserDialog addUserDialog = new AddUserDialog(this);
                    // Sets the palette color used least by the current rows as the starting color.
                    addUserDialog.setSelectedColor(nextColor());
                    addUserDialog.show();

                    if(addUserDialog.getResult())
                    {
                        User user = addUserDialog.createUser();
                        if(user != null)
                        {
                            // Duplicates are found by display name, compared with case. The
                            // warning names the user and nothing is added.
                            if(isUserSelected(user))
                            {
                                String message = getResource("CLB_USER_ALREADY_SELECTED");
                                MessageFormat mf = new MessageFormat(message);
                                String[] params = {user.getDisplayName()};
                                message = mf.format(params);
                                showWarning(message);
                                return;
                            }
                            addUser(user);
                        }
                    }
                }
                break;
            }
            case 5 :    // layer color
            {
                if(entry != null)
                {
                    UserColorDialog userColorDialog = new UserColorDialog(this);
                    // The owner's color can't be changed, but the dialog still opens to show it.
                    userColorDialog.setColorEnabled(!isOwner(entry.getUser()));
                    userColorDialog.setSelectedColor(entry.getColor());
                    userColorDialog.show();

                    if(userColorDialog.getResult())
                    {
                        entry.setColorByIndex(userColorDialog.getSelectedColor2());
                        refreshTable();
                    }
                }
                break;
            }
        }
    }

    private int getMaxUsers()
    {
        // Reads MaxUsers from the Collaboration section of the performer's profile. With no entry,
        // the limit is Integer.MAX_VALUE.
        return getPerformer().getProfile().getInteger(
            "Collaboration",
            "MaxUsers",
            Integer.MAX_VALUE
        );
    }

    private boolean isOwner(User user)
    {
        // Compares numeric IDs, not display names. owner must be set by initUsers first.
        return owner.getID().getID() == user.getID().getID();
    }

    private boolean isUserSelected(User user)
    {
        return findUserIndex(user) >= 0;
    }

    private int findUserIndex(User user)
    {
        // The returned index refers to getUsers order, with the owner first, and matching is by
        // exact display name. -1 means no match.
        User[] allUsers = getUsers();
        int foundIx = -1;
        for(int i = 0; i < allUsers.length; i++)
        {
            if( user.getDisplayName().equals(allUsers[i].getDisplayName()) )
            {
                foundIx = i;
                break;
            }
        }

        return foundIx;
    }

    private int findListIndex( User user )
    {
        // Index into users and displayNames, found by display name, so it can be used to remove
        // from both vectors together. -1 means the user is not on the online list.
        int foundIx = -1;
        for( int i = 0; i < users.size(); i++ )
        {
            User _user = (User) users.elementAt(i);
            if( _user.getDisplayName().equals(user.getDisplayName()) )
            {
                foundIx = i;
                break;
            }
        }

        return foundIx;
    }

    /**
     * Called for users from Add new and for layer users from updateUserColor.
     */
    private void addUser(User user)
    {
        // Users are matched to the available list by display name. On a match, the list's User
        // object is moved into the table and takes over the new layer data. That layer's ID is
        // first set to the list user's ID.
        int ix = findListIndex(user);
        if( ix >= 0 )
        {
            // A user without layer data adds nothing to the list user, and addUserRow then creates
            // a fresh layer for it.
            if( user.getUserData() != null )
            {
               ((PAN_LAYER)user.getUserData()).setID(((User) users.elementAt(ix)).getID().getID());
            }
            ((User) users.elementAt(ix)).setUserData(user.getUserData());
            addUserRow((User) users.elementAt(ix));
            users.removeElementAt(ix);
            displayNames.removeElementAt(ix);
            refreshUserList();
            refreshTable();
        }
        else
        {
            // With no match on the online list, the given user object itself becomes the row.
            addUserRow(user);
            refreshTable();
        }
    }

    // Picks the palette color used by the fewest users in the table.
    private Color nextColor()
    {
        // Each row's user data is cast to PAN_LAYER, so every row must already hold a layer.
        // addUserRow makes sure of this.
        User[] allUsers = getUsers();
        Color nextColor = null;

        if(allUsers == null || allUsers.length == 0)
        {
            nextColor = colors[0];
        }
        else
        {
            int[] colorCount = new int[colors.length];
            for(int i = 0; i < colorCount.length; i++)
            {
                colorCount[i] = 0;
            }
            // Layer colors are stored as Windows RGB and converted before comparison. A color that
            // is not in the palette is not counted.
            for(int i = 0; i < allUsers.length; i++)
            {
                PAN_LAYER userData = (PAN_LAYER) allUsers[i].getUserData();
                Color userColor = new Color(Util.winToJRGB(userData.getColor()));
                for(int m = 0; m < colors.length; m++)
                {
                    if(colors[m].equals(userColor))
                    {
                        colorCount[m]++;
                        break;
                    }
                }
            }
            // The first lowest count wins, and the loop stops at the first unused color. For
            // example, counts [2, 0, 1, 0] give index 1, and [1, 1] gives index 0.
            int minc = 0;
            int mind = Integer.MAX_VALUE;
            for(int i = 0; i < colorCount.length; i++)
            {
                if(mind > colorCount[i])
                {
                    mind = colorCount[i];
                    minc = i;
                    if(mind == 0)
                    {
                        break;
                    }
                }
            }
            nextColor = colors[minc];
        }
        return nextColor;
    }

    private void refreshUserList()
    {
        // Replaces the list contents with displayNames, so it must run after every change to that
        // vector.
        userList.setListData(displayNames);
    }

    private void addUserRow(User user)
    {
        // Users without a layer get a new PAN_LAYER built from their ID and display name and the
        // next palette color, converted to Windows RGB. Users that already have one keep it.
        if(user.getUserData() == null)
        {
            int color = Util.jToWinRGB(nextColor());
            PAN_LAYER userData = new PAN_LAYER(
                user.getID().getID(),
                user.getDisplayName(),
                color,
                (byte) 1,
                false);
            user.setUserData(userData);
        }
        UserEntry newUserEntry = new UserEntry(user);
        // Only adds the row. Callers call refreshTable afterwards.
        userTableModel.addEntry(newUserEntry);
    }

     private void refreshTable()
     {
         // Setting the model again and laying out the table makes rows that were added, removed or
         // recolored show up.
         userTable.setModel(userTableModel);
         userTable.invalidate();
         userTable.updateLayout();
     }

    private boolean confirm( String message )
    {
        int nReturn = GUIFactory.createOptionPane().showConfirmDialog(
            getPerformersGraphicsSource(),
            message,
            Resources.loadFrameString("JVUE_SHORTNAME"),
            JOptionPane.YES_NO_OPTION
        );
        // Only Yes counts as confirmation. No, or closing the dialog, returns false.
        if(nReturn == JOptionPane.YES_OPTION)
        {
            return true;
        }
        return false;
    }

    /**
     * Required by MarkupActions, because this dialog is passed as the actions object to
     * MarkupsDialog in browseMarkup. Each of the four such methods here does nothing and returns
     * null.
     */
    public Property deleteMarkups(Component arg0, Property[] arg1, boolean arg2)
    {
        return null;
    }

    public Property getMarkupProperty(boolean arg0)
    {
        return null;
    }

    public Property getProperty(String arg0)
    {
        return null;
    }

    public Property getProperty(Property arg0)
    {
        return null;
    }

}
