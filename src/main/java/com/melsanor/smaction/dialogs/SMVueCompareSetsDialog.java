package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vuebean.Vue3DController;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.swing.ListSelectionModel;

/**
 * Modal dialog for choosing two sets of entities from the model trees and comparing them. It
 * listens for keys on the two lists so the Delete key can remove the selected row.
 */
public class SMVueCompareSetsDialog extends VueBasicDialog implements KeyListener
{
   private static final Dimension LIST_PANE_SIZE = new Dimension(175, 175);
   private static final Dimension SET_LIST_SIZE = new Dimension(175, 125);
   /**
    * SET_TWO_INDEX takes this value, so the set indexes are 1 and 2. The switches rely on the two
    * being distinct.
    */
   private static final int ARROW_ICON_SET_ONE = 1 << 1;
   private static final int SET_ONE_INDEX = 1;
   private static final int SET_TWO_INDEX = ARROW_ICON_SET_ONE;

   private CTree set1Tree;
   private CTree set2Tree;
   private CButton set1AddButton;
   private CButton set2AddButton;
   private CButton set1ClearButton;
   private CButton set2ClearButton;
   private CList set1List;
   private CList set2List;
   private CMutableTreeNode set1RootNode;
   private CMutableTreeNode set2RootNode;
   /**
    * Each vector is kept in the same order as the rows of its list. keyPressed removes a vector
    * element by list row index.
    */
   private Vector set1Entities = new Vector();
   private Vector set2Entities = new Vector();
   /**
    * Stays -1 (no set targeted) until buildDialog calls updateArrowIcons with SET_ONE_INDEX.
    */
   private int activeSet = -1;
   /**
    * Filled in by populateTreeNode while initSet1Tree runs. initSet2Tree does nothing while this
    * is still null.
    */
   private VueEntity compareEntity = null;
   private String set1Label = "";
   private String set2Label = "";
   
   public SMVueCompareSetsDialog(final Window frame)
   {
      // The button order fixes the indexes handled in buttonAction: 0 is OK, 1 is CANCEL and 2 is
      // HELP.
      super(frame, "COMPARE_SETS", new String[] { "OK", "CANCEL", "HELP" }, null, true);
      setDefaultCloseOperation(DISPOSE_ON_CLOSE);
      setResizable(true);
      setModal(true);
      initComponents();      
   }
   
   /**
    * Creates all widgets in the dialog. This will be called from the 
    * constructor before building the dialog. 
    */
   protected void initComponents()
   {
      set1RootNode = GUIFactory.createMutableTreeNode();
      set1RootNode.setExpanded(true);
      set1Tree = GUIFactory.createTree(set1RootNode);
      set1Tree.setRootVisible(true);

      set2RootNode = GUIFactory.createMutableTreeNode();
      set2RootNode.setExpanded(true);
      set2Tree = GUIFactory.createTree(set2RootNode);
      set2Tree.setRootVisible(true);   
      
      set1ClearButton = buildButton("CLEAR");
      
      set1AddButton = GUIFactory.createButton();
      setIconFromResource(set1AddButton, "DIST_ARROW_ICON_OFF");
      set1List = GUIFactory.createList();
      set1List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      
      set2ClearButton = buildButton("CLEAR");
      
      set2AddButton = GUIFactory.createButton();
      setIconFromResource(set2AddButton, "DIST_ARROW_ICON_OFF");
      set2List = GUIFactory.createList();
      set2List.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
   }
   
      
   protected void buildDialog()
   {
      super.buildDialog();
      
      CPanel set1TreePane = GUIFactory.createPanel(new BorderLayout(5, 5));
      set1TreePane.setBorder(GUIFactory.createTitledBorder(""));
      
      CScrollPane scrollPane = GUIFactory.createScrollPane(set2Tree);
      scrollPane.setPreferredSize(LIST_PANE_SIZE);
      scrollPane.setBackground(Color.white);
      set1TreePane.add(scrollPane, BorderLayout.CENTER);

      CPanel set2TreePane = GUIFactory.createPanel(new BorderLayout(5, 5));
      set2TreePane.setBorder(GUIFactory.createTitledBorder(""));
      scrollPane = GUIFactory.createScrollPane(set1Tree);
      scrollPane.setPreferredSize(LIST_PANE_SIZE);
      scrollPane.setBackground(Color.white);
      set2TreePane.add(scrollPane, BorderLayout.CENTER);
 
      CPanel set1ListPane = GUIFactory.createPanel(new BorderLayout(5, 5));
      set1ListPane.setBorder(GUIFactory.createTitledBorder(getResource("SET_1")));
      CPanel set1ButtonPanel = GUIFactory.createPanel(new GridLayout());
      set1ButtonPanel.setBorder(null);
      set1ButtonPanel.add(set1AddButton);
      set1ButtonPanel.add(set1ClearButton);
      set1ListPane.add(set1ButtonPanel, BorderLayout.PAGE_START);
      scrollPane = GUIFactory.createScrollPane(set1List);
      scrollPane.setPreferredSize(SET_LIST_SIZE);
      set1ListPane.add(scrollPane, BorderLayout.CENTER);

      CPanel set2ListPane = GUIFactory.createPanel(new BorderLayout(5, 5));
      set2ListPane.setBorder(GUIFactory.createTitledBorder(getResource("SET_2")));
      CPanel set2ButtonPanel = GUIFactory.createPanel(new GridLayout());
      set2ButtonPanel.setBorder(null);
      set2ButtonPanel.add(set2AddButton);
      set2ButtonPanel.add(set2ClearButton);
      set2ListPane.add(set2ButtonPanel, BorderLayout.PAGE_START);
      scrollPane = GUIFactory.createScrollPane(set2List);
      scrollPane.setPreferredSize(SET_LIST_SIZE);
      set2ListPane.add(scrollPane, BorderLayout.CENTER);

      CPanel set1Panel = GUIFactory.createPanel(new GridLayout(2,0));
      set1Panel.setBorder(null);
      set1Panel.add(set1TreePane);
      set1Panel.add(set1ListPane);

      CPanel set2Panel = GUIFactory.createPanel(new GridLayout(2,0));
      set2Panel.setBorder(null);
      set2Panel.add(set2TreePane);
      set2Panel.add(set2ListPane);

      CPanel centerPanel = GUIFactory.createPanel(new GridLayout(0,2));
      centerPanel.setBorder(null);
      centerPanel.add(set1Panel);
      centerPanel.add(set2Panel);

      addToCenter(centerPanel);
      // initSet1Tree must run first because it finds compareEntity, and initSet2Tree depends on
      // it.
      initSet1Tree();
      initSet2Tree();
      set1Tree.addActionListener(this);
      set2Tree.addActionListener(this);
      set1AddButton.addActionListener(this);
      set1ClearButton.addActionListener(this);
      set2AddButton.addActionListener(this);
      set2ClearButton.addActionListener(this);
      set1List.addKeyListener(this);
      set2List.addKeyListener(this);
      // Set 1 is the target for tree picks when the dialog opens.
      updateArrowIcons(SET_ONE_INDEX);
      // OK stays disabled until both sets hold at least one entity.
      getActionButton(0).setEnabled(false);
   }

   protected void buttonAction(int which)
   {
      switch (which)
      {
         // OK runs the comparison and records the result, then falls into case 1 so the dialog
         // also closes.
         case 0 :
            compareEntitySets();
            setResult(true);
            // falls through to close the dialog
         case 1 :
            close();
            break;
         case 2 :
            getFrame().help();
            break;
         default :
            super.buttonAction(which);
            break;
      }
   }

   /**
    * Call the compare 3d entity set's interface.
    */
   private void compareEntitySets()
   {
      // An empty set is passed as null, not as a zero-length array.
      VueEntity[] set1 = null;
      if (set1Entities.size() > 0)
      {
         set1 = new VueEntity[set1Entities.size()];
         set1Entities.copyInto(set1);
      }
      VueEntity[] set2 = null;
      if (set2Entities.size() > 0)
      {
         set2 = new VueEntity[set2Entities.size()];
         set2Entities.copyInto(set2);
      }
      get3DController().compare3DEntitySets(set2, set1);      
   }
   
   protected void dialogAction(ActionEvent evt)
   {
      Object source = evt.getSource();
      if (source == set1ClearButton)
      {
         setActiveSet(SET_ONE_INDEX);
      }
      else if (source == set2ClearButton)
      {
         setActiveSet(SET_TWO_INDEX);
      }
      else if (source == set1AddButton)
      {
         updateArrowIcons(SET_ONE_INDEX);
      }
      else if (source == set2AddButton)
      {
         updateArrowIcons(SET_TWO_INDEX);
      }
      else if (source == set1Tree)
      {
         onTreeSelection(set1Tree);
      }
      else if (source == set2Tree)
      {
         onTreeSelection(set2Tree);
      }
      else
      {
         super.dialogAction(evt);
      }
      
      //Enable the apply button if both sets are not empty.
      boolean enable = set1Entities.size() > 0 && set2Entities.size() > 0;
      getActionButton(0).setEnabled(enable);      
   }
   
   /**
    * When the user clicks on the clear button for a set,
    * then the icons will be updated and the list cleared.
    * 
    * @param setNumber Index of the set clear.
    */
   private void setActiveSet(int setNumber)
   {
      // Clearing a set also makes it the target for the next tree pick.
      updateArrowIcons(setNumber);
      switch (setNumber)
      {
         case(SET_ONE_INDEX) :
            set1Entities.removeAllElements();
            set1List.setListData(new Object[0]);
            break;
         case(SET_TWO_INDEX) :
            set2Entities.removeAllElements();
            set2List.setListData(new Object[0]);
            break;
         default :
            //Do Nothing
            break;
      }
      
   }
   
   /**
    * Set the icons for the arrows between set 1 an 2.
    * 
    * @param setNumber The number of the set which is active 
    * (that is, pointer is pointing to the set).
    */
   private void updateArrowIcons(int setNumber)
   {
      // Later tree picks go into this set. Any value other than 1 or 2 turns both arrows off.
      activeSet = setNumber;
      String set1Which = "DIST_ARROW_ICON_OFF";
      String set2Which = "DIST_ARROW_ICON_OFF";
      switch (setNumber)
      {
         case(SET_ONE_INDEX) :
            set1Which = "DIST_ARROW_ICON";
            break;
         case(SET_TWO_INDEX) :
            set2Which = "DIST_ARROW_ICON";
            break;
         default :
            //Do Nothing
            break;
      }
      setIconFromResource(set1AddButton, set1Which);
      setIconFromResource(set2AddButton, set2Which);
   }
   
  /**
   * Tree selection of an entity in the 3D tree. 
   */
   private void onTreeSelection(CTree tree)
   {
      // Nodes whose user object is not a VueEntity are ignored. This covers the label roots, the
      // model node and the "Page" node, all of which hold strings.
      CMutableTreeNode selected = (CMutableTreeNode)tree.getLastSelectedNode();
      if (selected == null || ! (selected.getUserObject() instanceof VueEntity))
         return;
 
      VueEntity entity = (VueEntity)selected.getUserObject();
      if (entity == get3DController().getVueEntity())
         return;
      
      switch (activeSet)
      {
         case (SET_ONE_INDEX) :         
            // Only an exact match in the other set blocks the add. An entity whose parent is in
            // the other set can still be added.
            if (!containsEntity(set2Entities, entity, false))
            {
               if (addEntity(set1Entities, entity))
               {
                  refreshList(set1List, set1Entities);
               }
            }
            break;
         case (SET_TWO_INDEX) :
            //Check for entity in set1, else add to set2 
            if (!containsEntity(set1Entities, entity, false))
            {
               if (addEntity(set2Entities, entity))
               {
                  refreshList(set2List, set2Entities);
               }
            }
            break;
         default :
            //Do Nothing
            break;
      }
   }
   
   /**
    * Adds the specified entity to the collection unless the entity or one of
    * its parents is already in it. Before adding, an element that is the
    * entity or one of its descendants is removed from the collection.
    * 
    * @param collection Collection to have the entity added.
    * @param entity VueEntity to be added.
    * @return boolean True if the entity was added.
    */
   private boolean addEntity(Vector collection, VueEntity entity)
   {
      boolean success = false;
      
      // Rejected if the entity or any ancestor is already present. Otherwise removeEntity runs
      // once, so only one descendant is dropped. For example, with [A.x, A.y] already in the set,
      // adding A removes only A.y and leaves [A.x, A].
      if (!containsEntity(collection, entity, true))
      {
         removeEntity(collection, entity);
         collection.addElement(entity);
         success = true;
      }
         
      return success;
   }
   
   /**
    * This method will return if the specified entity is in the specified list.
    * 
    * @param collection - Collection of entities (set 1 or set 2).
    * @param entity - This entity which will be compared to each
    * item in the list.
    * @param checkParents - If true, the parents of the entity are checked as
    * well. Otherwise only the entity itself is compared.
    * @return boolean True if this entity (or, when checking parents, one of its
    * parents) is in this list. 
    */
   private boolean containsEntity(Vector collection, VueEntity entity, boolean checkParents)
   {
      //Search from the entity up to the root
      VueEntity parent = null;

      // A null entity ends the walk up the parents with false.
      if (null == entity)
         return false;
      
      int size = collection.size();
      for (int index = 0; index < size; index++)
      {
         if (((VueEntity)collection.elementAt(index)).equals(entity))
         {
            return true;
         }
      }
      
      if (checkParents)
      {
         parent = entity.getParent();
         return containsEntity(collection, parent, true);
      }
      
      return false;
   }
   
   /**
    * Searches the collection from its end for an element that is the
    * specified entity or one of its descendants, and removes the first
    * one found.
    * 
    * @param collection The collection of entities to search.
    * @param entity The entity to compare in the collection.
    * @return boolean True if an element was removed.
    */
   private boolean removeEntity(Vector collection, VueEntity entity)
   {
      VueEntity child = null;
      VueEntity ancestor = null;
      int size = collection.size();
      int index;
      
      // The search runs from the last element. Removing during the loop is fine because the method
      // returns right after the removal.
      for (index = size - 1; index >= 0; index--)
      {
         child = (VueEntity)collection.elementAt(index);
         // The chain starts at the element itself, so an element equal to the entity is removed
         // too.
         for (ancestor = child; null != ancestor; ancestor = ancestor.getParent())
         {
            if (ancestor == entity)
            {
               collection.removeElementAt(index);
               return true;
            }
         }
      }
      
      return false;
   }
   
   private void refreshList(CList list, Vector dataVector)
   {
      Object[] data = new Object[dataVector.size()];
      int index;
      VueEntity entity;
      // The selection is kept by row index. Math.min clamps it to the new last row: with 3 rows
      // and row 2 selected, deleting a row leaves row 1 selected. An empty list gives -1, which
      // clears the selection.
      int selected = list.getSelectedIndex();
      
      for (index = 0; index < dataVector.size(); index++)
      {
         entity = (VueEntity)dataVector.elementAt(index);
         // Each row is tagged with the set 2 title when the entity lies under compareEntity, and
         // with the set 1 title otherwise.
         data[index] = entity + " (" + (isInCompareEntity(entity) ? set2Label : set1Label) + ")";    //$NON-NLS-1$
      }
      
      list.setListData(data);
      list.setSelectedIndex(Math.min(selected, dataVector.size() - 1));
   }
   
   /**
    * This method will determine if the specified entity is contained in the 
    * set 2 compare entity. This is used for determining if the entity is from 
    * set 1 or set 2. This method will recursively traverse the current entity 
    * to it's parent to determine if this entity is in set2.
    * 
    * @param entity - This entity is compared to verify if it is child of set 2.
    * @return boolean True if this entity is in set2.
    */
   private boolean isInCompareEntity(VueEntity entity)
   {      
      // Compares by identity, walking up the parents until the root returns false.
      if (entity == compareEntity)
      {
         return true;
      }
      else if (entity.getParent() != null)
      {
         return isInCompareEntity(entity.getParent());
      }
      else
      {
         return false;
      }
   }
   
   private Vue3DController get3DController()
   {
      return getPerformer().getController().get3DController();
   }
   
   private void setIconFromResource(CAbstractLabel button, String name)
   {
      CIcon icon = null;
      String imagePathName = null;
      // The name is a resource key that resolves to the image file name.
      String result = getResource(name);
      String classPath = getClass().getName();
      String rootPath = "/";
      int packageEnd = classPath.lastIndexOf('/');
      
      StringTokenizer tokens = new StringTokenizer(getClass().getName().substring(packageEnd + 1), ".");      //$NON-NLS-1$
      int count = tokens.countTokens();
      
      // Runs count - 1 times, so the last token (the simple class name) is skipped. For this
      // class, 5 tokens give 4 passes and the path /com/melsanor/smaction/dialogs/images/.
      for (int index = 1; index++ < count;)
      {
         rootPath += tokens.nextToken() + "/";               //$NON-NLS-1$
      }
      
      rootPath += "images" + "/";                             //$NON-NLS-1$ //$NON-NLS-2$

      // try loading it as a resource...      
      if (null == icon)
      {
         imagePathName = rootPath + result;      
         icon = IconCache.loadIcon(imagePathName);
      }

      //Otherwise lookup the icon from the class name.
      if (null == icon && packageEnd != -1)
      {
         String iconName = "URL:" + getClass().getName().substring(0, packageEnd);
         String relativePath = iconName + "/" + result;
         
         icon = IconCache.loadIcon(relativePath);         
         if (icon == null)
         {
            String absolutePath = iconName + rootPath + result;
            icon = IconCache.loadIcon(absolutePath);
         }
      }

      if (null == icon)
      {
         // A missing icon is only logged, and the button keeps whatever icon it had before.
         Messages.debugMsg("Failed to download icon from path " + result);  //$NON-NLS-1$
      }
      else
      {
         button.setIcon(icon);
      }
   }
   
   /**
    * This method will initialize the set 1 tree, leaving out the compared
    * entity.
    */
   private void initSet1Tree()
   {
      VueEntity root = get3DController().getVueEntity();     
      // The id of the compared model marks the child entity that belongs to set 2.
      int compare = -1;
      PAN_CtlCompareFile fileCompare  = null;
      // When the compare model attribute is absent, compare stays -1.
      fileCompare = (PAN_CtlCompareFile)root.getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
      if (fileCompare != null)
      {
         compare = fileCompare.getID();            
      }
      
      // The active view must be a CompareFrame, or this cast throws ClassCastException.
      set1Label = ((CompareFrame)getFrame().getActiveView()).getFirstTitle();      
      set1RootNode.setUserObject(set1Label);
      CMutableTreeNode child = GUIFactory.createMutableTreeNode();
      set1RootNode.add(child);
      child.setParentNode(set1RootNode);
      populateTreeNode(child, root, compare, 0);
      // This replaces the root entity set by populateTreeNode with a string, so the model node
      // itself cannot be picked. It must come after populateTreeNode.
      child.setUserObject(root.toString());
      set1Tree.update();
   }
   
   /**
    * This method will initialize the set 2 tree from the compared entity.
    */
   private void initSet2Tree()
   {
      if (compareEntity == null)
         return;
      
      set2Label = ((CompareFrame)getFrame().getActiveView()).getSecondTitle();
      set2RootNode.setUserObject(set2Label);
      CMutableTreeNode child = GUIFactory.createMutableTreeNode();
      set2RootNode.add(child);
      child.setParentNode(set2RootNode);
      // Passes -1 as the compare id, the same value initSet1Tree uses when there is no compare
      // model.
      populateTreeNode(child, compareEntity, -1, 0);
      int page = getPerformer().getPage();

      //Use the page of the compared model, if there is one.
      PAN_CtlCompareFile fileCompare  = 
         (PAN_CtlCompareFile)get3DController().getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);      
      if (fileCompare != null)
      {
         page = fileCompare.getPage();
      }
      // Replaces the compareEntity user object with the page label, so the top of set 2 cannot be
      // picked.
      child.setUserObject("Page " + page);   //$NON-NLS-1$
      
      set2Tree.update();
   }
   
   /**
    * This method will populate the set node with the entity and its children.
    * 
    * @param node The node which will be added to the tree. This will be a expanded 
    * node if the level is less then 2.
    * @param entity The entity which is the user object for the node. All children by 
    * this entity will be added to the node.
    * @param compare The id of the entity which is compared. This entity
    * will not be added; it is kept as the compare entity instead.
    * @param level Depth of node from the root.
    */
   private void populateTreeNode(CMutableTreeNode node, VueEntity entity, int compare, int level)
   {
      VueEntity[] children;
      node.setUserObject(entity);
      // The post-increment means levels 0 and 1 are expanded and children are built at level + 1.
      // The root and its children open expanded, and grandchildren start collapsed.
      if (level++ < 2)
      {
         node.setExpanded(true);
      }
      
      children = entity.getChildren();
      for (int index = 0; children != null && index < children.length; index++)
      {
         // The matching child and its whole subtree are left out of the tree. If several children
         // match, the last one becomes compareEntity.
         if (children[index].getID() == compare)
         {
            compareEntity = children[index];
         }
         else
         {
            CMutableTreeNode child = GUIFactory.createMutableTreeNode();
            node.add(child);
            child.setParentNode(node);
            populateTreeNode(child, children[index], compare, level);
         }
      }
   }

   /**
    * Delete removes the selected row, and removes the vector element at the same index because the
    * list mirrors the vector order.
    */
   public void keyPressed(KeyEvent event)
   {
      switch (event.getKeyCode())
      {
         case (KeyEvent.VK_DELETE) :
            if (event.getSource() == set1List)
            {
               int selectedIndex = set1List.getSelectedIndex();
               if (selectedIndex >= 0)
               {
                  set1Entities.removeElementAt(selectedIndex);
                  refreshList(set1List, set1Entities);
               }
            }
            else if (event.getSource() == set2List)
            {
               int selectedIndex = set2List.getSelectedIndex();
               if (selectedIndex >= 0)
               {
                  set2Entities.removeElementAt(selectedIndex);
                  refreshList(set2List, set2Entities);
               }
            }
            break;
         default :
      }
      // Re-evaluated on every key press, not only on Delete.
      getActionButton(0).setEnabled(set1Entities.size() > 0 && set2Entities.size() > 0);
   }

   public void keyReleased(KeyEvent event)
   {
   }

   public void keyTyped(KeyEvent event)
   {
   }
}
