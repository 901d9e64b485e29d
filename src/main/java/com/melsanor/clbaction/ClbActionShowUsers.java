/*
 * Shows the users of the current collaboration session in a table, and offers a popup menu whose
 * two items grant control to, or assign host to, the selected user. For a CPanel or CToolBar
 * context, addViewToContext calls setUpComponents, which filters the session users and creates the
 * table once, and then addUserTable, which builds the model and adds the scroll pane. The users
 * field is shared state: the table model and the selection lookups both read it, so each refresh
 * replaces it and the model together. Collaboration events reload the table and switch the menu
 * items on or off according to the local controller or host role.
 */
package com.melsanor.clbaction;

import com.melsanor.clbaction.dialogs.UserTableModel;
import com.melsanor.collaboration.CollaborationBean;
import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.User;
import com.melsanor.gui.CContainer;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.PopupTrigger;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/**
 * ClbActionShowUsers is an action that creates a table of all the
 * users currently in the collaboration session.  It also allows users to
 * grant control to other users.
 */

public class ClbActionShowUsers extends CollaborationAction implements PopupTrigger {

  /**
   * Parallel arrays: index 0 is grant control and index 1 is assign host. The same index picks the
   * popupMenuItems entry in updateMenuItems and the case in PopupMenuListener.
   */
  private static final String actionNames[] = {"grant", "assign"};
  private static final String actionResourceKeys[] = {"CLB_GRANTCONTROL", "CLB_ASSIGNHOST"};
  private CMenuItem popupMenuItems[] = null;
  private static final int PREFERRED_SIZE = 125;
  private static final String usersTitleKey = "CLB_USERS";
  /**
   * Preferred widths for model columns 0 to 3, applied in order by addUserTable.
   */
  private int[] columnWidths = {100, 80, 80, 100};
  /**
   * Rows currently shown in the table. Selection lookups use the row number as an index into this
   * array, so it must stay in the same order as the model.
   */
  private User users[] = null;
  private CTable table = null;
  private UserTableModel userTableModel = null;
  private CScrollPane scrollPane = null;
  private CToolBar toolBar = null;
  private boolean onlyActiveUsers = false;

  /**
   * Constructor for ClbActionShowUsers.
   */
  public ClbActionShowUsers() {
    super("CLB_USERS");
  }

  /**
   * Restricts the table to logged-on, non-observer users other than the local user.
   */
  public void showOnlyActiveUsers(boolean withoutObservers) {
    onlyActiveUsers = withoutObservers;
  }

  public boolean isShowingOnlyActiveUsers() {
    return onlyActiveUsers;
  }

  /**
   * Adds a view to the context.
   * <p/>
   * Supported contexts are CPanel, CToolBar and CPopupMenu.
   *
   * @param context the context object (contribution)
   * @param id      the id for this specific action.
   */
  public void addViewToContext(Object context, String id) {
    if(!isRootFrame()) {
      return;//only the root frame can have a collaboration panel
    }
    if(context instanceof CPanel) {
      setUpComponents();
      addUserTable(context);
    } else if(context instanceof CToolBar) {
      // remove from old toolbar
      if(scrollPane != null) {
        // setUpComponents reuses the one scroll pane, so it is taken out of the previous toolbar
        // before the new toolbar is stored; a failure is only logged.
        try {
          if(toolBar != null && toolBar.getComponentCount() > 0) {
            toolBar.remove((Component) scrollPane);
          }
        } catch(Exception e) {
          Messages.debugMsg("Failed to remove the show user scroll from old context");
        }

      }
      // create
      toolBar = (CToolBar) context;
      setUpComponents();
      addUserTable(context);
    } else if(context instanceof CPopupMenu) {//handle popup menu
      // One listener serves every popup item and tells them apart by item name.
      PopupMenuListener listener = new PopupMenuListener();
      popupMenuItems = new CMenuItem[actionResourceKeys.length ];
      for (int i = 0; i < actionResourceKeys.length; i++) {
        CMenuItem popupItem = GUIFactory.createMenuItem();
        popupItem.setName(actionNames[i]);
        StringBuffer strBuf = Resources.loadFrameStringBuffer(actionResourceKeys[i]);
        // Uses the next part of the frame string buffer when one exists, otherwise the plain frame
        // string, and passes either through Resources.getText.
        String localized_file_string = Resources.getText(strBuf != null?Resources.nextPart(strBuf):Resources.loadFrameString(actionResourceKeys[i]));
        popupItem.setText(localized_file_string);
        popupItem.addActionListener(listener);
        // Keeps the item that add returns, because updateMenuItems later enables or disables that
        // item.
        popupMenuItems[i] = ((CPopupMenu) context).add(popupItem);
      }
      // Sets the starting enabled state from the current controller and host role.
      updateMenuItems();
    } else {
      super.addViewToContext(context, id);
    }
  }

  /**
   * Reloads users on every call but creates the scroll pane and table only once. Multiple-interval
   * selection lets getSelectedUsers return several rows.
   */
  private boolean setUpComponents() {
    filterUsers(getCollaborationBean2().getUsersInSession());

    if(scrollPane == null) {
      scrollPane = GUIFactory.createScrollPane();
      table = GUIFactory.createTable();
      table.setSelectionMode(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);
    }
    return true;
  }

  /**
   * Two passes: the first counts matches so the array has the exact size, the second copies them.
   * Example: 4 users where one is an observer and one is the local user gives an array of 2. With
   * the filter off, users is the argument itself, so it may be null.
   */
  private void filterUsers(User[] users1) {
    if(isShowingOnlyActiveUsers() && users1 != null) {
      int numMatched = 0;
      for(int i=0; i<users1.length;i++) {
        if(users1[i].isLoggedOn() && ! users1[i].isObserver() && users1[i].getID().getID() != getCollaborationBean2().getUser().getID().getID()) {
          numMatched++;
        }
      }
      users = new User[numMatched];
      numMatched = 0;
      for(int i=0; i<users1.length;i++) {
        if(users1[i].isLoggedOn() && ! users1[i].isObserver()  && users1[i].getID().getID() != getCollaborationBean2().getUser().getID().getID()) {
          users[numMatched++] = users1[i];
        }
      }
    } else {
      users = users1;
    }
  }

  /**
   * Builds a new model each time, showing columns 0 to 3. Auto-resize is off so the widths in
   * columnWidths hold. The scroll pane is set to 125 by 125, named with the users title, and added
   * to the context, which must be a CContainer.
   */
  private void addUserTable(Object context) {
    userTableModel = new UserTableModel(new int[]{0, 1, 2, 3});
    userTableModel.setUsers(users);
    table.setModel(userTableModel);
    table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
    for(int i = 0; i < columnWidths.length; i++) {
      table.setPreferredColumnWidth(i, columnWidths[i]);
    }
    Dimension size = new Dimension(PREFERRED_SIZE, PREFERRED_SIZE);
    scrollPane.setPreferredSize(size);

    ((Component) scrollPane).setName(Resources.loadFrameString(usersTitleKey));
    scrollPane.setViewportView((Component) table);
    ((CContainer) context).add((Component) scrollPane);

  }

  /**
   * Event codes fall into three groups: some only reload the table, one only updates the menu
   * items, two do both, and all others are ignored. Reloading uses the model and table made by
   * addUserTable, so a panel or toolbar view must exist first.
   */
  public void onCollaborationEvent(CollaborationEvent clbEvent) {
    switch(clbEvent.getEvent()) {
      case 1:
      case 2:
      case 20:
      case 22:
        refreshTable();
        break;
      case 10:
        updateMenuItems();
        break;
      case 11:
      case 15:
        refreshTable();
        updateMenuItems();
        break;
      default:
        break;
    }
  }

  /**
   * Re-filters the session users, reuses the same model object with the new array, then sets the
   * model again and lays the table out.
   */
  private void refreshTable() {
    filterUsers(getCollaborationBean2().getUsersInSession());
    userTableModel.setUsers(users);
    table.setModel(userTableModel);
    table.invalidate();
    table.updateLayout();
  }

  /**
   * Returns the user at the lead selected row, or null when nothing is selected. Any exception
   * during the lookup also yields null.
   */
  public User getSelectedUser() {
    User selectedUser = null;
    try {
      int selRow = table.getSelectedRow();
      if(selRow > -1) {
        selectedUser = users[selRow];
      }
    } catch(Exception e) {
      selectedUser = null;
    }
    return selectedUser;
  }

  /**
   * Gives one entry per selected row in selection order, and an empty array when nothing is
   * selected. Exceptions are swallowed.
   */
  public User[] getSelectedUsers() {
    User[] selectedUsers = null;
    try {
      int[] selRows = table.getSelectedRows();
      if(selRows != null && selRows.length >= 0) {
        selectedUsers = new User[selRows.length];
        for(int i = 0; i < selRows.length; i++) {
          selectedUsers[i] = users[selRows[i]];
        }
      }
    } catch(Exception e) {
      //do nothing
    }
    return selectedUsers;
  }

  /**
   * Reads the table selection, not the mouse position. It names the popup only when the local
   * user's session entry is host or controller and the selected user is someone else who is logged
   * on and not an observer.
   */
  public String getPopupName(MouseEvent me) {
    User clickedUser = getSelectedUser();
    if(clickedUser != null) {
      User user = getCollaborationBean2().getUser();
      User mngrUser = getCollaborationBean2().getSessionInfo().getUser(user.getID());
      if(mngrUser.equals(clickedUser) || ((! mngrUser.isHost()) && (! mngrUser.isController()))
         || ! clickedUser.isLoggedOn() || clickedUser.isObserver()) {
        return null;
      }
      return "CLBUSERS";
    }
    return null;
  }

  /**
   * The table is the only popup component, whatever the index.
   */
  public Component getPopupComponent(int i) {
    return (Component) table;
  }

  public int getNumPopupComponents() {
  return 1;
}

  /**
   * Acts only on the lead selected user, even when several rows are selected.
   */
  private void grantControlToSelected() {
    User selectedUser = getSelectedUser();
    if(selectedUser != null) {
      getCollaborationBean2().grantControl(selectedUser);
    }
  }

  private void assignHostToSelected() {
    User selectedUser = getSelectedUser();
    if(selectedUser != null) {
      getCollaborationBean2().assignHost(selectedUser);
    }
  }

  /**
   * Runs only after the popup items exist. Item 0 is enabled for the controller and item 1 for the
   * host; a null bean disables both.
   */
  private void updateMenuItems() {
    if(popupMenuItems != null && popupMenuItems.length > 1) {
      CollaborationBean clbBean = getCollaborationBean2();
      popupMenuItems[0].setEnabled(clbBean != null && clbBean.isController());
      popupMenuItems[1].setEnabled(clbBean != null && clbBean.isHost());
    }
  }

  /**
   * Maps the clicked item's name through actionNames to an action index; unknown names do nothing.
   */
  private class PopupMenuListener implements ActionListener {
    public void actionPerformed(ActionEvent ae) {
      if(ae.getSource() instanceof CMenuItem) {
        switch(indexOfAction(((CMenuItem) ae.getSource()).getName())) {
          case 0: //Grant Control
            grantControlToSelected();
            break;
          case 1: //assign host
            assignHostToSelected();
            break;
          default:break;
        }
      }
    }

    private int indexOfAction(String name) {
      int result = -1;
      for(int i = 0; i < actionNames.length; i++) {
        if(actionNames[i].equals(name)) {
          result = i;
          break;
        }
      }
      return result;
    }
  }

}
