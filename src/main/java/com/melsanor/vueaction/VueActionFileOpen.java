package com.melsanor.vueaction;

import com.melsanor.collaboration.event.CollaborationEvent;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.dialogs.UniversalFileDialog;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.VueFrame;
import com.melsanor.vueaction.dialogs.FileOpenDialog;

/**
 * Opens a file on the file server after displaying 
 * a file selection dialog.
 *
 */
public class VueActionFileOpen extends VueActionMultiMenu {

	private static final String[] openMenuKeys = { "FILE_OPEN" }; 
	private static final String[] openMenuLabels = { "Open" };
	
	/** no-relationship constructor
	 */
	public VueActionFileOpen() {
		this(openMenuKeys, openMenuLabels);
	}

	/** no-relationship constructor
	 */
	public VueActionFileOpen(String[] keys, String[] labels) {
		super(null, null, keys, labels);
		setCollaborationEventListener(true);
		setCheckboxes(false);
		setExclusion(false);
	}

    /** 
     * Builds the document array from the universal file chooser.
     * Opens the initial document and queues a job to open the
     * rest.
     */
    public void choiceAction( int choice ) {

		if (UniversalFileDialog.isUniversalChooserEnabled(getFrame().getProfile())) {
			UniversalFileDialog dlg = (UniversalFileDialog) getFrame().getFrameProperty("UniversalFileChooser");
			if (dlg == null) {
				dlg = new UniversalFileDialog(getFrame());
				getFrame().setFrameProperty("UniversalFileChooser", dlg);
			}
			DocID[] docIDs = dlg.openDocuments();
			
			// The first document opens in the current frame; the rest open in new frames through a
			// queued job.
			if (docIDs != null && docIDs.length > 0) {
				//Open first document
				showFile(docIDs[0]);
				if (docIDs.length > 1) {
					// The end index is exclusive, so docIDs[1] through the last element each get
					// their own frame.
					openFilesInRange(docIDs, 1, docIDs.length);
				}
			}
		}
		else {
			// use the file open dialog
			DocID did = showFileOpenDialog(getFrame());
			if (did != null) {
				showFile(did);
			}
		}
    }
    
	/**
	 * Display a file that is either new, or already exists in server.
	 * 
	 * @param did DocID of file to display
	 */
	protected void showFile(DocID did) {
		getFrame().getVueController().setFile(did, true, false);
	}
	
	 /** 
     * Queues a job that opens a range of documents in new frames. 
     */
    private void openFilesInRange( final DocID[] docIDs, final int startIdx, final int endIdx ) {
        getPerformer().getRootJobGroup().add( new Job( "Open Files" ) {
            public void doWork() {
                for ( int i=startIdx; i<endIdx; i++ ) {
                    try {
                        // Each failure is logged and the loop continues, so one bad document does
                        // not stop the others.
                        new VueFrame( VueActionFileOpen.this.getFrame(), docIDs[i] );
                    } catch ( Exception e ) {
                    	Messages.error( "Exception while opening file!", e );
                    }
                }
            }
        } );       
    }
	
	/**
	 * This method opens a file open dialog asking user to choose a file to view.
	 * @param frame the frame to open a file from.
	 * @return DocID of the file or null if canceled
	 */
	public static DocID showFileOpenDialog(VueFrame frame) {

		if (UniversalFileDialog.isUniversalChooserEnabled(frame.getProfile())) {
			// The universal chooser is cached on the frame so later opens reuse the same dialog.
			UniversalFileDialog dlg = (UniversalFileDialog) frame.getFrameProperty("UniversalFileChooser");
			if (dlg == null) {
				dlg = new UniversalFileDialog(frame);
				frame.setFrameProperty("UniversalFileChooser", dlg);
			}
			return dlg.openDocument();
		}
		
		// use the file open dialog
		FileOpenDialog fod = new FileOpenDialog(frame);
		fod.show();
		if (fod.getResult() == false) {
			return null;
		}		
		return fod.getSelectedDocID();
	}

 	public void addViewToContext(Object view, String context) {
 		super.addViewToContext(view, context);
 		setEnabled(true);
  	}
 	
 	/**
 	 * Updates the open file state.
 	 */
 	public void onFileEvent(VueEvent ev) {
 		switch(ev.getEvent()) {
		// Only file events 1 and 18 update the enable state; every other event leaves it
		// unchanged.
		case 1:
		case 18:
			break;
		default:
			return;
		}
			
		// File type 0 leaves the state unchanged.
		if (getPerformer().getFileType() == 0) {
			return;
		}
			
		boolean enabled = true;
				
		// block open if in collaborative session and not controller
		if (getPerformer().getCollaborationBean() != null) {
			if (getPerformer().getCollaborationBean().isInSession()) {
				// In a session only the controller may open files, and child frames stay disabled
				// even for the controller.
				enabled = getPerformer().getCollaborationBean().isController();
			
				// sub frames stay disabled
				if (getFrame().getParentFrame() != null) {
					enabled = false;
				}
			}
		}
			
		// Outside a compare frame the collaboration result is applied as is.
		if (!(getFrame().getActiveView() instanceof CompareFrame)) {	
			setEnabled(enabled);
			return;
		}
		
		// don't enable if a file is already opened in comparison mode
		if (getPerformer() instanceof CompareVueBean) {
			enabled = false;
		}
		else if (getPerformer().is3dPage()) {
			PAN_CtlCompareFile compModel = (PAN_CtlCompareFile) getPerformer().getController().get3DController().getVueEntity().getEntityAttributes().getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);
			
			// A 3D compare model with a first set already loaded blocks opening another file.
			if (compModel != null && compModel.getFirstSet() != null) {
			      enabled = false;
			} 
		}
						
		setEnabled(enabled);
   	}
 	
 	 /**
 	  * Enable/disable this action based on status of collaboration controller.
 	  */
 	 public void onCollaborationEvent(CollaborationEvent ev) {
 		 if (ev.getEvent() == 11) {
 			 // Event 11 updates enablement from the controller flag; all other collaboration
 			 // events are ignored.
 			 setEnabled(getPerformer().getCollaborationBean().isController());
 		 }
 	 }

}
