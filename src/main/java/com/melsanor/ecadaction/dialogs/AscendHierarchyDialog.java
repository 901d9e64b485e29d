/*
 * A modal dialog that lists page numbers, each labelled with a bookmark name, and returns the page
 * number the user picks. The caller must call setPageNumbers before buildDialog runs, because
 * buildDialog calls populateList, which reads pageNumbers to fill the list. Row i of the list
 * stands for pageNumbers[i], and getSelectedPageNumber relies on that to map the selected row back
 * to a page number. Labels are found by scanning each bookmark's target string for a PAGE key
 * whose value equals the page number.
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
import java.awt.Window;
import java.util.StringTokenizer;

import javax.swing.JDialog;
import javax.swing.ListSelectionModel;

public class AscendHierarchyDialog extends VueBasicDialog {


    /**
     * Single-selection list whose rows run parallel to pageNumbers, so a row index is also an
     * index into that array.
     */
    private CList pageList;
    private int[] pageNumbers;
    
    
    /**
     * @param parent
     */
    public AscendHierarchyDialog(Window parent) {
        super(parent, "ECAD_ASCENDHIERARCHY", null, true);
        setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
    }

    /*
     * (non-Javadoc)
     * 
     * @see com.melsanor.dialogs.VueBasicDialog#buildDialog()
     */
    protected void buildDialog() {
        super.buildDialog();
        CLabel label = GUIFactory.createLabel(getResource("ECAD_SELECTHIERARCHYPAGE"));
        pageList = GUIFactory.createList();
        pageList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        CScrollPane scrollPane = GUIFactory.createScrollPane(pageList);
        scrollPane.setPreferredSize(new Dimension(200, 100)); 
        CPanel panel = GUIFactory.createPanel(new GridBagLayout()); 

        GridBagConstraints gbc = new GridBagConstraints();
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.BOTH;
        gbc.anchor = GridBagConstraints.WEST;
        panel.add(label, gbc);

        gbc.gridy = 1;
        gbc.insets.top = 10;
        gbc.insets.bottom = 5;
        panel.add(scrollPane, gbc);
        
        addToCenter(panel);
        // Runs last because it fills pageList, which must already have been created above.
        populateList();
    }
    
    
    private void populateList() {
        // Builds one label per page number in the form "number: name", e.g. "7: Power Supply", or
        // "7: " when no bookmark names that page.
        String[] pages = new String[pageNumbers.length];
        PAN_BOOKMARK[] bookmarks = getPerformer().getBookmarks();
        
        for(int i=0; i<pageNumbers.length; ++i) {
            String pageName = findPageName(bookmarks, pageNumbers[i]);
            pages[i] = pageNumbers[i] + ": " + pageName; 
        }
        
        pageList.setListData(pages);
        // Preselects the first row so that a selection already exists when the dialog closes.
        pageList.setSelectedIndex(0);
    }
    
    /**
     * Returns the name of the last bookmark whose target holds PAGE=pageNumber, or "" if none does
     * or bookmarks is null. The inner break only ends the scan of one target, so the outer loop
     * goes on and a later match replaces an earlier one.
     */
    private String findPageName(PAN_BOOKMARK[] bookmarks, int pageNumber) {
        String pageFound = "";
        if(bookmarks == null) {
            return pageFound;
        }
        for(int i=0; i<bookmarks.length; ++i) {
            // Both '=' and '&' split tokens, so "PAGE=3&ZOOM=2" gives the pairs (PAGE, 3) and
            // (ZOOM, 2), and tokens are read two at a time as key and value. StringTokenizer skips
            // empty tokens, so "PAGE==3" still pairs PAGE with 3.
            StringTokenizer st = new StringTokenizer(bookmarks[i].getTarget(), "=&");
            String tok = null;
            String value = null;
            
            while(st.hasMoreTokens()) {
                tok = st.nextToken();
                // A key with no value after it ends the scan of this target.
                if(!st.hasMoreTokens()) break;
                value = st.nextToken();
                
                // The key match ignores case, so "page" and "Page" also count.
                if(!tok.equalsIgnoreCase("PAGE")) continue;
                
                int pgNumber = -1;
                try {
                    // A value that is not a number becomes -1, so it can only match when the
                    // requested page number is itself -1.
                    pgNumber = new Integer(value).intValue();
                } catch (NumberFormatException nfe) {
                    pgNumber = -1;
                }

                if(pgNumber == pageNumber) {
                    pageFound = bookmarks[i].getName();
                    break;
                }
            }
        }
            
        return pageFound;
    }
    
    /**
     * @param pageNumbers The pageNumbers to set.
     */
    public void setPageNumbers(int[] pageNumbers) {
        this.pageNumbers = pageNumbers;
    }
    
    /**
     * Looks up the selected row in the parallel pageNumbers array.
     */
    public int getSelectedPageNumber() {
        int index = pageList.getSelectedIndex();
        return pageNumbers[index];
    }
}
