package com.melsanor.dialogs;

import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.GUIFactory;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

/**
 * Abstract super class for vue component dialogs featuring a list.
 */

public abstract class ListDialog extends VueBasicDialog {
    /**
     * The list's preferred size is 204 by 128 pixels.
     */
    private static final int	listWidth = 6 * 34;
    private static final int	listHeight = 8 * 16;
    protected CList list = GUIFactory.createList();
    private String listTitle = null;
    private CPanel listPanel;
    private boolean doubleClickEnabled = true;
    
    /** 
     * Creates a custom button list dialog.
     */
    public ListDialog(Window parent, String resource, String listTitle,
                       String[] buttons){
        super(parent, resource, buttons, false);
        this.listTitle = listTitle;
    }

    /** 
     * Creates a custom button dialog.
     */
    public ListDialog(Window parent, String resource, String listTitle,
                      String[] buttonLabel, String[] buttonKeys, boolean modal){
        super(parent, resource, buttonLabel, buttonKeys, modal);
        this.listTitle = listTitle;
    }
    
    /**
     * Creates the user interface for this dialog.
     */
    protected void buildDialog(){
        super.buildDialog();
        
        CScrollPane scrollPane = GUIFactory.createScrollPane();
        scrollPane.setViewportView((Component)list);
        scrollPane.setPreferredSize(new Dimension(listWidth, listHeight));

        CPanel outer = buildBorderedPanel(listTitle);
        outer.setLayout(new BorderLayout());
        outer.add((Component)scrollPane, BorderLayout.CENTER);
        
        listPanel = GUIFactory.createPanel(new BorderLayout(0, 0));
        listPanel.add((Component)outer, BorderLayout.CENTER);
        
        addToCenter(listPanel);
        list.addMouseListener(new MouseAdapter() {
            public void mouseClicked(MouseEvent mevent) {
                // A double-click consumes the event and acts like the default button, unless
                // subclasses have switched this off.
                if (isDoubleClickEnabled() && mevent.getClickCount() == 2){
                    mevent.consume();
                    buttonAction(getDefaultButtonIndex());
                }
            }
        });
    }
    
    /**
     * Sets the contents of this dialog's list.
     */
    public void setListData(Vector values){
        list.setListData(values);
    }
    
    /**
     * Sets the contents of this dialog's list.
     */
    public void setListData(Object[] values){ 
        list.setListData(values);
    }
    
    /**
     * Sets the selected item in this dialog's list.
     */
    public void setSelectedItem(String selectedItem){
        list.setSelectedValue(selectedItem, true);
    }
    
    /**
     * Returns the selected item in this dialog's list.
     */
    public Object getSelectedItem(){
        return list.getSelectedValue();
    }

    /**
     * Returns the index of the selected item in the list.
     */
    public int getSelectedIndex()
    {
        return( list.getSelectedIndex() );
    }
    
    /**
     * Returns the panel containing this dialog's list.
     */
    protected CPanel getListPanel() {
        return listPanel;
    }
    
    
    /**
     * Sets whether a double-click in the list equates to the default button.
     */
    protected void setDoubleClickEnabled(boolean doubleClickEnabled){
        this.doubleClickEnabled = doubleClickEnabled;
    }
    
    /**
     * Returns whether a double-click in the list equates to the default button.
     */
    protected boolean isDoubleClickEnabled(){
        return doubleClickEnabled;
    }
}
