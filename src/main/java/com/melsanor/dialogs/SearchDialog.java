/*
 * Search form built from the GUI elements of an Edit section, with a PropertyTreeDialog for
 * results placed in the south of the dialog. The first button collects the entered values into a
 * CSI_Search property and passes it to the PropertyLoader. It then reloads the results tree from
 * the children of the reply. Any other button closes the dialog with a false result. The elements
 * must be set through loadElements or the inherited setters before buildDialog runs, since the
 * base class builds the form rows from them.
 */
package com.melsanor.dialogs;

import com.melsanor.core.GUIElement;
import com.melsanor.core.Property;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Container;
import java.awt.Window;

/**
 * Editable search dialog that includes the following components:
 *
 *      ------------------------------------
 *      | Search Field 1  : [________________]
 *      | Search Field 2  : [________________]
 *      | Search Field 3  : [________________]
 *      ------------------------------------
 *      | +-----------------------+        |
 *      | | Results: List         |------- |
 *      | |                       |------- |
 *      | |                       |------- |
 *      | |                       |-[v]--- |
 *      | +-----------------------+        |
 *      ------------------------------------
 *                      [Search] [Close]
 */
public class SearchDialog extends ElementEditDialog {
    /**
     * Passed unchanged to the PropertyTreeDialog constructor.
     */
    private final static boolean[] resultFlags = { true, true };
    /**
     * Given as button resource keys, with a null label array; index 0 is the search button handled
     * in buttonAction.
     */
    private final static String[] buttonLabels =
                { "DMS_SEARCH", "CLOSE" };
    private final static String[] fileLoadButtons =
                { "DMS_FILE_LOAD"};
    private PropertyTreeDialog resultsPanel = null;

	private PropertyLoader searchSource;
    private Property searchProperty = null;
    private String sourceName = null;
    private String sourceKind = null;
	private boolean resultsEnabled = false;

    public SearchDialog(Window parent, PropertyLoader source,
            Property searchProperty, String sourceName, String sourceKind) {

        // The true argument makes the dialog modal.
        super(parent, "DMS_SEARCH", null, buttonLabels, true);
        searchSource = source;
        this.sourceName = sourceName;
        this.sourceKind = sourceKind;
        this.searchProperty = searchProperty;
        setResizable(true);

    }

    protected void buildDialog(){
        super.buildDialog();

        //Create panel to hold the results tree
        CPanel rPanel = GUIFactory.createPanel();
        addToSouth(rPanel);

        //Create tree dialog to use for displaying and interacting with results.
        resultsPanel = new PropertyTreeDialog((Container)rPanel, this, resultFlags,
                       fileLoadButtons, "DMS_SEARCH_RESULTS");
        // The results tree gets the UI property, the source name as included types, the source
        // kind as excluded types, and the loader given to the constructor.
        resultsPanel.setUiProperty(searchProperty);
        resultsPanel.setIncludedTypes(sourceName);
        resultsPanel.setExcludedTypes(sourceKind);
		resultsPanel.setPropertyLoader(searchSource);
        // Applies any value given to setResultsEnabled before the dialog was built.
        resultsPanel.setMultiSelect(isResultsEnabled());
        // Starts the tree with an empty CSI_Search property, so no results show until a search
        // runs.
        populateResults(null);

    }

	/**
	 * Uses the first child named Edit and casts each of its entries to GUIElement, so an entry of
	 * another type throws ClassCastException. An empty Edit gives an empty array, and the method
	 * returns false when there is no Edit child.
	 */
	public boolean loadElements(Property uiProperty){
		boolean result = false;
		
		if (uiProperty != null){
			Property[] children = uiProperty.getChildren();
		
			if (children != null){
				for (int ii = 0; ii < children.length; ii++){
					if (children[ii].getName().equals("Edit")){
						Property[] entries = children[ii].getChildren();
						GUIElement[] elements = new GUIElement[entries.length];
						for (int jj = 0; jj < entries.length; jj++){
							elements[jj] = (GUIElement)entries[jj];
						}
						setElements(elements);
						result = true;
						break;
					}
				}
			}
		}
		return result;
	}
	
    /**
     * Failures while loading the tree are logged and not passed on to the caller.
     */
    private void populateResults(Property p){
        if(p == null)
            p = new Property("CSI_Search");
        try{
            super.construct();
            resultsPanel.loadTree(p);
            resultsPanel.refreshTree();
        }
        catch(Exception e){
			Messages.debugMsg("Could not set tree properties", e);            
        }
    }

	public final boolean hasResults(){
		// False until buildDialog has created the results tree.
		return (resultsPanel == null) ? false : resultsPanel.isReady();
	}
	
    public Property[] getResultProperties(){
        // Requires buildDialog to have run, since resultsPanel is null before it.
        return resultsPanel.getSelectedProperties();
    }

    /**
     * Search leaves the dialog open. This override never calls super.buttonAction, so every other
     * button is handled here by a false result and close.
     */
    protected final void buttonAction(int buttonIndex){
        switch(buttonIndex){
            case 0:         // search button
                runSearch();
                break;
            default:
                setResult(false);
                close();
        }
    }

    private final void runSearch(){
        try{
            //Collect properties and load based on the source.
            Property[] props = collectProperties();
            // This local shadows the searchProperty field, which holds the UI property given to
            // the results tree.
            Property searchProperty = new Property("CSI_Search", props);
            Property resultProperty = searchSource.loadProperty(searchProperty);
            Property listProperty = null;

            // A null reply leaves the earlier results in the tree.
            if (resultProperty != null){
                //Package properties in a way that the results tree expects.
                Property[] children = resultProperty.getChildren();
                // The reply's children are rewrapped under CSI_ListItems before they are loaded
                // into the tree.
                listProperty = new Property("CSI_ListItems", children);
                populateResults(listProperty);
            }

        }catch(Exception e){
			Messages.debugMsg("Could not Execute Search", e);
        }
    }

    public Property[] getSearchProperties(){
        return collectProperties();
    }

    public void onFileEvent(VueEvent e){
    }

    /**
     * May be called before or after buildDialog; the flag is kept and pushed to the tree once it
     * exists.
     */
    public void setResultsEnabled(boolean enabled) {
        resultsEnabled = enabled;
		if (resultsPanel != null){
			resultsPanel.setMultiSelect(resultsEnabled);
		}
    }
	public boolean isResultsEnabled() {
        return resultsEnabled;
    }
}
