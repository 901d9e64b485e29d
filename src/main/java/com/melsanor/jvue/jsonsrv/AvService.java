package com.melsanor.jvue.jsonsrv;

/**
 * JSON-RPC client proxy interface to fully access the features of AutoVue
 * to be implemented by {@link AvServiceImpl}.
 * <BR>
 */
public interface AvService {
	
	/**
	 * Initializes new AutoVue Frame.
	 */	
	void init(Object initOptions);	

	/**
	 * Sets the print layout 
	 * @param layoutType Determines what layout to set the print layout to.
	 */
	void setPage(int layoutType, String frameID);
	
	/**
	 * Loads and displays a part file.
	 * @param filePath The full path to the file of the part. 
	 */	
	void setFile(String filePath, String frameID);
	
	/**
	 * Loads and displays a markup file.
	 * @param filePath The full path to the file of the markup. 
	 */	
	void openMarkup(String filePath, String frameID);
	
	/**
	 * Saves the modified markup(s).
	 * @param bSaveAll Determines whether to save all modified markups or their active markup.
	 */	
	void saveModifiedMarkups(boolean bSaveAll, String frameID);
	
	/**
	 * Checks whether some of the markups have been modified.
	 */
	boolean checkModifiedMarkups(String frameID);
	
	/**
	 * Saves the active markup.
	 * @param filePath The full path to the file of the markup. 
	 */
	void saveActiveMarkup(String filePath, String frameID);
	
	/**
	 * Loads the compare document.
	 * @param filePath The full path to the file of the second document to be compared. 
	 */
	void setCompareFile(String filePath, String frameID);
	
	/**
	 * Prints the active file using the <code>PrinterProfile</code> specified on print Options.
	 * @param printOptions Print options object
	 * @param bGUI Determine to show or not the print dialog.
	 */
	void printFile(Object printOptions, boolean bGUI, String frameID);
	
	/**
	 * Prints mulitple files using the <code>PrinterProfile</code> specified on print Options.
	 * @param fileVector Vector containing the lists of files to print.
	 * @param printOptions Print options object
	 * @param bGUI Determine to show or not the print dialog.
	 * @param bDefaultProfile Determine to use the default Profile ignoring the user pace.
	 */
	void batchPrint(Object fileVector, Object printOptions, boolean bGUI, boolean bDefaultProfile, String frameID);
		
	/**
	 * Converts the active file given a conversion options object
	 * @param convertOptions The conversion options object
	 * @param itemID dwgItem ID. Pass an empty string to process the entire drawing.
	 */	
	void convertFile(Object convertOptions, String itemID);
	
	/**
	 * Cross-probes a Model or a markup.
	 * @param itemID dwgItem ID. Pass an empty string to process the entire drawing.
	 */
	void crossProbe(String itemID, String frameID);
	
	/**
	 * Import 3D Files.
	 * @param filePath The full path to the files. Multiple files separated by ";".
	 * @param HMatrixVector Vector containing the location and orientation for each imported file.
	 */
	void import3DFile(String filePath, Object HMatrixVector, String frameID);
	/**
	 * Add Overlay Files.
	 * @param filePath The full path to the files. Multiple files separated by ";".
	 */
	void addOverlay(String filePath, String frameID);
	
	/**
	 * Invokes a Menu item's action.
	 * @param menuAction The name of the Menu item
	 */
	void invokeAction(String menuAction, String frameID);
	
	/**
	 * Change the default GUI Component of AutoVue.
	 * @param xmlDefPath The full path to the GUI definition file. 
	 */
	void setGUI(String xmlDefPath, String frameID);
	
	/**
	 * close the active loaded document.
	 */
	void closeDocument(String frameID);
	
	/**
	 * Closes AutoVue completely
	 */
	void closeAutoVue();


	/**
	 * Sets an Event Listener
	 * @param callbackName The name of the callback function.
	 * 		NULL: Removes the event handler.
	 * @param eventID the ID of the AutoVue event
	 */
	void setEventListener(String callbackName, int eventID);
	
	/**
	 * Sets HotSpot handler function.
	 * @param itemID dwgItem ID.
	 * @param handlerType HotSpot Handler Type: ASYNC, SYNC
	 * @param callbackName name of the callback function.
	 */
	void setHotSpotHandler(String itemID, String handlerType, 
							String callbackName, String frameID);

	/**
	 * Performs HotSpot action
	 * @param itemID dwgItem ID/Hotlink Address.
	 * @param hotspotType HotSpot type (ASYNC | SYNC, LAUNCH | OPEN).
	 * @param handlerOrActionName Handler callback name/Action Name.
	 * @param parameter Action parameter for LAUNCH and OPEN hotspot type.
	 */
	void performHotSpot(String itemID, String hotspotType, 
							String handlerOrActionName, String parameter, String frameID);
	
	/**
	 * Performs Information Retrieval operations
	 * @param infoID Information type identifier(tabName | activeMarkup | markupList | loadedDocs | loadedTabs | fileInfo)
	 * @param aParam Information retrieval Parameter.
	 */
	void getInfo(String infoID, String aParam, String frameID);
	
	/**
	 * Initilalize collaboration session.
	 * @param listenerName name of the callback function.
	 */
	void collaborationInit(String listenerName, String frameID);
		
	/**
	 * Join collaboration session.
	 * @param eventHandlerName name of the callback function to handle collaboration events.
	 */
	void collaborationJoin(String eventHandlerName, String frameID);
	
	
	/**
	 * Used by AutoVue JavaScript API (autovue.js) to periodically access the AutoVue server 
	 * to retrieve the latest events it needs to pass to the user's script to call their 
	 * function handlers. This API blocks for a limited amount of time until there are some 
	 * AutoVue Events to return.
	 * @return An object with an array of events arranged in the order they need to be processed
	 * or null if another call is already waiting for events.
	 * @throws InterruptedException if the waiting thread is interrupted.
	 */
	Object getNextEvents() throws InterruptedException;
}
