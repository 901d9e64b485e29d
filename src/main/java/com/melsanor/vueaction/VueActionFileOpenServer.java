package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.vueaction.dialogs.DocumentBrowseDialog;

/**
 * Prompts the user to open a server based document.
 *
 */
public class VueActionFileOpenServer extends VueActionMultiMenu {

	private static final String[] serverMenuKeys = { "FILE_OPEN_SERVER" }; 
	private static final String[] serverMenuLabels = { "Open" };
	
	/**
	 * no-relationship constructor
	 */
	public VueActionFileOpenServer() {
	    super(null, null, serverMenuKeys, serverMenuLabels);
	    setCollaborationEventListener(true);
	    setCheckboxes(false);
	    setExclusion(false);
	}

    /**
     * Opens up the server browse dialog.
     */
    public void choiceAction( int choice ) {
        DocID did = chooseServerFile();
        if ( did != null ) {
            getFrame().getVueController().setFile( did, true, false );
        }
    }
    
    
    /**
     * @return the first chosen server document or null
     */
    private DocID chooseServerFile(){
		// Only single selection is requested; if several are returned just the first is used.
		DocID[] serverDocIDs = DocumentBrowseDialog.chooseServerFiles( getFrame(), false );
        // A null or empty result means the user cancelled, and no file is set.
        if ( serverDocIDs != null && serverDocIDs.length > 0 ) {
            return serverDocIDs[0];
        }
        else {
    		return null;
        }
    }
	
}
