package com.melsanor.dialogs;

import com.melsanor.core.Property;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Window;

/** 
  * This dialog shows a tree of the "CSI_ListItems" properties loaded through
  * a PropertyLoader, optionally restricted by included and excluded types.
  * There is a method to return the selected values.
  */

public class ListItemsDialog extends VueBasicDialog {
	private PropertyTreeDialog listPanel = null;
	private PropertyLoader  propertyLoader;
	private String labelKey = null; //types to include
	private String defaultKey = null; //types to exclude
	private boolean multiSelect = false; //whether the tree should allow multiple selections

	public ListItemsDialog(Window parent, String title, PropertyLoader propertyLoader) {
		this(parent, title, propertyLoader, null, null);
	}
	
	public ListItemsDialog(Window parent, String title, PropertyLoader propertyLoader, String includeKey) {
		this(parent, title, propertyLoader, includeKey, null);
	}
	
	public ListItemsDialog(Window parent, String title, PropertyLoader propertyLoader, String includeKey, String excludeKey) {
		// The type filters are applied to the tree in loadListItems() only when the tree panel is
		// first created there.
		super(parent, title, false);

		this.propertyLoader = propertyLoader;
		// The include key is stored as labelKey and the exclude key as defaultKey; these become
		// the tree's included and excluded types.
		this.labelKey = includeKey;
		this.defaultKey = excludeKey;
     }


	/**
	 * Builds the tree panel if needed and loads the list items into it.
	 * Returns false if the loader returned no list items property.
	 */
	public boolean loadListItems(Property product) {
		// Forces the shell to be built before the tree panel is added. Because construct() runs
		// only once, calling it here more than once is harmless.
		super.construct();

		// The tree panel is created and configured once. Later calls only reload data into it.
		if (listPanel == null) {
			CPanel panel = GUIFactory.createPanel(new BorderLayout());
			listPanel = new PropertyTreeDialog((Container)panel, this, null, null, null);
			listPanel.setPropertyLoader(propertyLoader);
			listPanel.setIncludedTypes(labelKey);
			listPanel.setExcludedTypes(defaultKey);
			listPanel.setMultiSelect(isMultiSelect());
			addToCenter(panel);
      }

		try {
			listPanel.setUiProperty(product);

			//to load property for all children under list items node.
			Property dataProp = new Property("CSI_ListItems", (String)null, null);
			// Asks the loader for the CSI_ListItems node itself; only its children are shown in
			// the tree.
			Property properties = propertyLoader.loadProperty(dataProp);
			if (properties != null) {
				Property [ ] children = properties.getChildren();
				if (children != null) {
					Property newProp = new Property("CSI_ListItems", children);
					listPanel.loadTree(newProp);
				}
				// Returns true even when the node has no children, in which case the tree is not
				// reloaded.
				return true;
			}
			Messages.error("Load property return NULL for ListItems values!");
			return false;
		} catch (Exception e) {
	      // Any exception while loading is reported and treated as failure.
	      Messages.error("Load property failed for ListItems values: " + e);
	      return false;
	  }
	}
	
	public Property[] getListItems() {
		// Throws a NullPointerException if called before loadListItems() has created the tree
		// panel.
		return listPanel.getSelectedProperties();
	}

	/** Defines whether the Tree panel will allow multiple selections. */
	public void setMultiSelect(boolean multiSelect)	{
		this.multiSelect = multiSelect;
		if (listPanel != null) {
			// If the tree panel does not exist yet, the setting is applied when loadListItems()
			// creates it.
			listPanel.setMultiSelect(multiSelect);
		}
	}
	
	/** Whether the Tree panel will allow multiple selections. */
	public boolean isMultiSelect() {
		return multiSelect;
	}
	
}
