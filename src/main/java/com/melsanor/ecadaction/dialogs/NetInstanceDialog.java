/*
 * Modal single-selection list for choosing one of several instance indices. The caller must supply
 * the indices through setInstanceIndices before buildDialog runs, because populateList sizes its
 * rows from that array. Each row shows an index plus the name of the performer bookmark whose
 * target has a PAGE value equal to that index. getSelectedInstance maps the chosen row back to its
 * index.
 */
package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;

import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Insets;
import java.awt.Window;
import java.util.StringTokenizer;

import javax.swing.ListSelectionModel;
import javax.swing.WindowConstants;

public class NetInstanceDialog extends VueBasicDialog
{
   private CList netList;
   private int[] instanceIndices;
   
   public NetInstanceDialog(Window parent)
   {
      super(parent, "ECAD_SELECT_NET_INSTANCE", null, true);
      setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
   }
   
   protected void buildDialog()
   {
      super.buildDialog();
      
      // Text Label
      CLabel label = GUIFactory.createLabel(getResource("ECAD_SELECTHIERARCHYPAGE"));
      // List
      netList = GUIFactory.createList();
      netList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
      CScrollPane scroll = GUIFactory.createScrollPane(netList);
      scroll.setPreferredSize(new Dimension(200, 100));
      
      // Assemble dialog
      CPanel panel = GUIFactory.createPanel(new GridBagLayout());
      panel.setBorder(GUIFactory.createEmptyBorder(new Insets(5,5,5,5)));
      
      GridBagConstraints constraints = new GridBagConstraints();
      constraints.gridx = 0;
      constraints.gridy = 0;
      constraints.fill = GridBagConstraints.BOTH;
      constraints.anchor = GridBagConstraints.WEST;
      panel.add(label, constraints);
      constraints.gridy++;
      constraints.insets.top = 10;
      constraints.insets.bottom = 5;
      panel.add(scroll, constraints);
      
      addToCenter(panel);
      populateList();
   }
   
   private void populateList()
   {
      // Rows follow the order of instanceIndices. Example: index 4 with a bookmark named Sheet B
      // whose target holds PAGE=4 gives the row "4: Sheet B"; with no such bookmark the row is "4:
      // " and the name is empty.
      String[] items = new String[instanceIndices.length];
      PAN_BOOKMARK[] bookmarks = getPerformer().getBookmarks();
      for(int i=0; i<instanceIndices.length; i++) {
         items[i] = instanceIndices[i] +": "+ findBookmarkName(bookmarks, instanceIndices[i]); 
      }
      netList.setListData(items);
      // Preselects the first row so that getSelectedInstance has a row even if the user makes no
      // choice.
      netList.setSelectedIndex(0);
   }
   
   private String findBookmarkName(PAN_BOOKMARK[] bookmarks, int index)
   {
      String bookmarkName = "";
      if(bookmarks == null) { return bookmarkName; }
      
      for(int i=0; i<bookmarks.length; i++) {
         // Targets are split on '=' and '&' into identifier/value pairs. Example: Page=3&Zoom=2
         // gives (Page,3) and (Zoom,2), and the identifier check ignores case.
         StringTokenizer st = new StringTokenizer(bookmarks[i].getTarget(), "=&");
         String identifier = null;
         String value = null;
         int page = -1;
         while(st.hasMoreTokens()) {
            identifier = st.nextToken();
            // A trailing identifier without a value is ignored.
            if(!st.hasMoreTokens()) { break; }
            value = st.nextToken();
            
            if(identifier.equalsIgnoreCase("PAGE")) {
               try {
                  page = (new Integer(value)).intValue();
               }
               catch(NumberFormatException e) {
                  // A non-numeric PAGE value becomes -1.
                  page = -1;
               }
               
               if(page == index) {
                  bookmarkName = bookmarks[i].getName();
                  // This break leaves only the current bookmark's token loop; the outer loop goes
                  // on, so a later bookmark with the same page overwrites the name and the last
                  // match wins.
                  break;
               }
            }
         }
      }
      return bookmarkName;
   }
   
   public void setInstanceIndices(int[] indices)
   {
      instanceIndices = indices;
   }
   
   public int getSelectedInstance()
   {
      int row = netList.getSelectedIndex();
      // Row positions equal array positions because populateList built the rows in the same order.
      return instanceIndices[row];
   }
}
