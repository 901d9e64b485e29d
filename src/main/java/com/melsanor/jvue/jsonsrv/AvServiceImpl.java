package com.melsanor.jvue.jsonsrv;

import com.melsanor.common.PrintProperties;
import com.melsanor.core.ConvertOptions;
import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.HMatrix;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.VectorConvertOptions;
import com.melsanor.job.Job;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.Messages;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Vector;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class AvServiceImpl implements AvService {

	/**
	 * The queue capacity for script callback events
	 */
	private static final int QUEUE_CAPACITY = 100;
	
	/**
	 * The sleep interval in milliseconds used while waiting for the init call to complete
	 */
	private static final int BATCH_WINDOW_MS = 100;
	
	/**
	 * Number of seconds to wait for an event before passing the control back to the
	 * service caller "autovue.js", which then makes another call to request the next
	 * packet of events.
	 */
	private static final int EVENT_WAIT_SECONDS = 30;
	
	/**
	 * The number of milliseconds after the last drain during which callbacks are gathered
	 * before the waiting thread is released.
	 */
	private static final int CALLBACK_DELAY_MS = 100;

	
	/*
	 * The queue of script callback events that has not been consumed (ready to be consumed) 
	 * by the client
	 */
	private ArrayBlockingQueue eventQueue = new ArrayBlockingQueue(QUEUE_CAPACITY); 


	/**
	 * The running instance of the JVueApp class
	 */
	private JVueApp app;


	/**
	 * Present when there is a thread waiting for events, so that it gets woken up
	 * when a new event is fired.
	 */
	private CountDownLatch eventWaitLatch;
	

	/**
	 * The last time an event was being served. This is to keep track of the timing as explained in the 
	 * method {@link #notifyCallback(String, Object[], String)}
	 */
	private long lastDrainTime;
	
	/**
	 * {@inheritDoc}
	 */
	public void init(Object initOptions){
		getApp().init((LinkedHashMap)initOptions);
		
		// Waiting for init is capped at the same 30 s as an event wait, polling every
		// BATCH_WINDOW_MS. That gives 300 sleeps of 100 ms at most.
		long eventWaitMilis = EVENT_WAIT_SECONDS * 1000L;
		
		long sleepInterval = BATCH_WINDOW_MS;
		long slept = 0;

		try {
			//wait untill the init method completes
			while (!app.isInitDone() && eventWaitMilis > 0L) {
				Thread.sleep(sleepInterval);
				eventWaitMilis -= sleepInterval;
				slept += sleepInterval;
				
				// A progress message is logged once per accumulated second of waiting, not on
				// every 100 ms poll.
				if (slept >= 1000L){ //Log 
					Messages.debugMsg("Waiting for init API to complete...");  
					slept = 0L;
				}
			}
		} catch (InterruptedException e){ //Fine!
			Messages.debugMsg("Interrupted while waiting for init to complete");
		}
		
		if (!app.isInitDone()) {
			throw new IllegalStateException("Intenral Error: AutoVue Application initialization was not completed properly");
		}
		
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void setPage(int layoutType, String frameID){
		outputDebugCallInfo("setPage", layoutType);
		getApp().setPage(layoutType, frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setFile(String aFile, String frameID){
		outputDebugCallInfo("setFile", aFile);
		getApp().setFile(aFile, frameID);
	}
	

	/**
	 * {@inheritDoc}
	 */
	public void openMarkup(String aMarkup, String frameID){
		outputDebugCallInfo("openMarkup", aMarkup);
		getApp().openMarkup(aMarkup, frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveModifiedMarkups(boolean allModified, String frameID){
		outputDebugCallInfo("saveModifiedMarkups", allModified);
		getApp().saveModifiedMarkups(allModified, frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public boolean checkModifiedMarkups(String frameID){
		outputDebugCallInfo("checkModifiedMarkups", "");
		return getApp().checkModifiedMarkups(frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public void saveActiveMarkup(String aFile, String frameID){
		outputDebugCallInfo("saveActiveMarkup", aFile);
		getApp().saveActiveMarkup(aFile, frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public void setCompareFile(String aFile, String frameID){
		outputDebugCallInfo("setCompareFile", aFile);
		getApp().setCompareFile(aFile, frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public void printFile(Object printProfile, boolean bNoGUI, String frameID){
		outputDebugCallInfo("printFile", new Object[]{printProfile, bNoGUI});
		getApp().printFile(buildPrintProperties((LinkedHashMap)printProfile), bNoGUI, frameID);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void batchPrint(Object fileVector, Object printProfile, boolean bNoGUI, boolean bDefaultProfile, String frameID){
		outputDebugCallInfo("batchPrint", new Object[]{fileVector, printProfile, bNoGUI, bDefaultProfile});
		getApp().batchPrint(buildStringVector((ArrayList)fileVector), 
							buildPrintProperties((LinkedHashMap)printProfile), bNoGUI, bDefaultProfile, frameID);
	}
	
	public Boolean isPrinting(){
		outputDebugCallInfo("isPrinting", "");
		return getApp().isPrinting();
	}

	/**
	 * {@inheritDoc}
	 */
	public void convertFile(Object convertOptions, String aFile){
		outputDebugCallInfo("convertFile", convertOptions);
		getApp().convertFile(buildConvertOptions((LinkedHashMap) convertOptions), aFile);
	}
	
	/**
	 * {@inheritDoc}
	 */
	public void crossProbe(String itemID, String frameID){
		outputDebugCallInfo("crossProbe", itemID);
		getApp().crossProbe(itemID, frameID);
	}
	
	public void import3DFile(String fileList, Object HMatrixVector, String frameID){
		outputDebugCallInfo("import3DFile", new Object[]{fileList, HMatrixVector});
		getApp().import3DFile(fileList, buildTransform((ArrayList)HMatrixVector), frameID);
	}
	
	public void addOverlay(String filePath, String frameID){
		outputDebugCallInfo("addOverlay", filePath);
		getApp().addOverlay(filePath, frameID);
	}

	public void invokeAction(String menuAction, String frameID){
		outputDebugCallInfo("invokeAction", menuAction);
		getApp().invokeAction(menuAction, frameID);
	}
	
	public void setGUI(String xmlDefPath, String frameID){
		outputDebugCallInfo("setGUI", xmlDefPath);		
		getApp().setGUI(xmlDefPath, frameID);
	}
	
	public void closeDocument(String frameID){
		outputDebugCallInfo("closeDocument", "");		
		getApp().closeDocument(frameID);
	}
	
	public void closeAutoVue(){
		outputDebugCallInfo("closeAutoVue", "");
		getApp().close();
	}
	
	public void setStatusListener(String callbackName, String frameID){
		outputDebugCallInfo("setStatusListener", callbackName);
		getApp().setStatusListener(callbackName, frameID);
	}
	
	public void setEventListener(String callbackName, int eventID){
		outputDebugCallInfo("setEventListener", new Object[]{callbackName, eventID});
		getApp().setEventListener(callbackName, eventID);
	}
	
	public void setHotSpotHandler(String itemID, String handlerType, 
									String callbackName, String frameID){
		outputDebugCallInfo("setHotSpotHandler", new Object[]{itemID, handlerType, callbackName});
		getApp().setHotSpotHandler(itemID, handlerType, callbackName, frameID);
	}
	
	public void performHotSpot(String itemID, String hotspotType, 
								String handlerOrActionName, String parameter, String frameID){
		outputDebugCallInfo("performHotSpot", new Object[]{itemID, hotspotType, handlerOrActionName, parameter});
		getApp().performHotSpot(itemID, hotspotType, handlerOrActionName, parameter, frameID);
	}
	
	public void getInfo(String infoID, String aParam, String frameID){
		outputDebugCallInfo("getInfo", new Object[]{infoID, aParam});
		getApp().getInfo(infoID, aParam, frameID);
	}
	
	public void collaborationInit(String listenerName, String frameID){
		outputDebugCallInfo("collaborationInit",  listenerName);
		getApp().collaborationInit(listenerName, frameID);
	}
	
	public void collaborationJoin(String eventHandlerName, String frameID){
		outputDebugCallInfo("collaborationJoin",  eventHandlerName);
		getApp().collaborationJoin(eventHandlerName, frameID);
	}

	/**
	 * {@inheritDoc}
	 */
	public synchronized Object getNextEvents() throws InterruptedException{
		// A non-null latch means another caller is already blocked in this method. That caller
		// cannot be holding the monitor here, so this branch only appears if the wait happens
		// outside the monitor. The second caller gets null rather than a second latch.
		if (eventWaitLatch == null){
			
			// Marks the start of the batching window that notifyCallback measures against
			// CALLBACK_DELAY_MS.
			lastDrainTime = System.currentTimeMillis();
			
			//wait for events only when none are queued yet
			if (eventQueue.isEmpty()){
				eventWaitLatch = new CountDownLatch(1);
				// A timeout is not an error: an empty Vector is returned after EVENT_WAIT_SECONDS
				// (30 s) and the client asks again.
				eventWaitLatch.await(EVENT_WAIT_SECONDS, TimeUnit.SECONDS);
				// Cleared so that notifyCallback and its release job stop counting down a latch
				// that is no longer awaited.
				eventWaitLatch = null;
			}
			
			//wake up -- drain the event queue
			Vector events  = new Vector();
			// Moves every queued event in FIFO order, so the client gets them in the order they
			// must be processed.
			eventQueue.drainTo(events);
			return events;
		} else {
			//another call is already waiting for events
			return null;
		}
	}
	
	public void waitForLastMethod(String frameID){
		outputDebugCallInfo("waitForLastMethod", "");
		getApp().waitForLastMethod(frameID);
	}
	
	//Package access
	void setJVue(JVueApp jVue){
		this.app = jVue;
	}
	
	/**
	 * Called by the AutoVue application to queue a script callback for the client.
	 * 
	 * The waiting thread is released right away when the batching window after the last
	 * drain has passed; otherwise a job is scheduled to release it at the end of that window.
	 * 
	 * @param callback The name of the callback
	 * @param params The parameters of the callback
	 * @param frameId The frame the callback is issued from, or null for the main frame
	 */
	void notifyCallback(String callback, Object[] params, String frameId){
		LinkedHashMap event = new LinkedHashMap();
		event.put("callback", callback);
		event.put("args", params);
		event.put("frameID", frameId);
		
		
		//when there is no active thread waiting to inspect the event queue
		//we expect that the queue is empty
		boolean noThreadWaiting = eventQueue.isEmpty();
		
		try {
			// Blocks for at most twice CALLBACK_DELAY_MS (200 ms) while the queue holds
			// QUEUE_CAPACITY (100) events. If it times out, the oldest event is discarded so the
			// newest is kept.
			if (!eventQueue.offer(event, CALLBACK_DELAY_MS * 2, TimeUnit.MILLISECONDS)){ //We waited double the batch window
				//the queue is full: drop the oldest event
				Messages.error("Script callbacks queue is full (review scripting code). Dropping the least recent call: " 	
						+ serializeEvent((LinkedHashMap)eventQueue.poll()));
				
				//Append this event at the end
				if (!eventQueue.offer(event)){
					Messages.error("failed to call the scripting callback (Internal Error): " + serializeEvent(event));
				}
				
			}
		} catch (InterruptedException e){			
			Messages.error("failed to call the scripting callback (Intetnal Error): " + serializeEvent(event), e);
			return;
		}
		
		// Released right away only if a thread is waiting and more than CALLBACK_DELAY_MS has
		// passed since its last drain. Example: drain at t=1000, event at t=1150 releases now, but
		// an event at t=1050 falls through to the else branch.
		if (eventWaitLatch != null 
				&& System.currentTimeMillis() > (lastDrainTime + CALLBACK_DELAY_MS)){
			//the batching window has passed, release the waiting thread now
			eventWaitLatch.countDown();
		} else if (noThreadWaiting){ //starting from a new window, let us give it a little bit of time
			//Wake-up thread after some milliseconds to flush the event queue i.e. call "countDown"
			getApp().getActiveVueBean().
				getRootJobGroup().add(new Job("Fire Event to custom script"){
					@Override
					public void doWork() {
						try {
							if (eventWaitLatch != null){
								// Waits out the rest of the window. Example: lastDrainTime=1000
								// and now=1040 gives a 60 ms wait. A zero or negative remainder
								// returns at once. The latch is only awaited here, so the wait
								// ends early if another event counts it down first.
								eventWaitLatch.await(lastDrainTime + CALLBACK_DELAY_MS 
										- System.currentTimeMillis(), TimeUnit.MILLISECONDS);
							}
						} catch (InterruptedException e) {
							Messages.debugMsg("\"Fire Event to custom script\" interupted.", e);
						}
						// Checked again because the waiting thread may have timed out and cleared
						// the latch while this job slept.
						if (eventWaitLatch != null){
							eventWaitLatch.countDown();
						}
					}
				});
		}

	}
	
	private JVueApp getApp() throws IllegalStateException {
		if (app == null){
			throw new IllegalStateException("Intenral Error: AutoVue Application not intialized properly");
		}
		return app;
	}
	
	private PrintProperties buildPrintProperties(LinkedHashMap printOptions){
		PrintProperties printProperties = new PrintProperties();
		// The active profile is the base. Only the keys present in printOptions override it, and a
		// parsing error leaves the fields set so far in place.
		printProperties.setProfile(app.getActiveVueBean().getProfile());
		
		if (printOptions != null){
			try {
				if (printOptions.containsKey("printer")){
					printProperties.getOptions().setPrinter((String) printOptions.get("printer"));
				}
				
				if (printOptions.containsKey("forceToBlack")){
					printProperties.getOptions().setForceToBlack(toBoolean("forceToBlack", printOptions.get("forceToBlack")));
				}
				
				LinkedHashMap pages = (LinkedHashMap) printOptions.get("pages");
				if (pages != null){
					if (pages.containsKey("choice")){
						printProperties.getOptions().setPages(toInt("pages.choice", pages.get("choice")));
					}
					if (pages.containsKey("from")){
						printProperties.getOptions().setFromPage(toInt("pages.from", pages.get("from")));
					}
					if (pages.containsKey("to")){
						printProperties.getOptions().setToPage(toInt("pages.to", pages.get("to")));
					}
				}
				
				LinkedHashMap scale = (LinkedHashMap) printOptions.get("scale");
				if (scale != null){
					if (scale.containsKey("value")){
						String aScaleValue = (String) scale.get("value");
						// Three scale forms are handled. "FIT" gives scaling 0. A value ending in
						// '%' with at least two characters before it gives scaling 2; for example
						// "50%" becomes 50.0. Anything else is parsed as a factor with scaling 1,
						// so "5%" is treated as a factor and fails to parse.
						if (aScaleValue.equals("FIT")){
							//fit to page
							printProperties.getOptions().setScaling(0);
						} else if (aScaleValue.length() > 2 && aScaleValue.charAt(aScaleValue.length()-1) == '%') {
							printProperties.getOptions().setScale(
									toDouble("scale.percentage", aScaleValue.substring(0, aScaleValue.length() - 1)));
							//scale by percentage
							printProperties.getOptions().setScaling(2);
						} else {
							printProperties.getOptions().setFactor2(toDouble("scale.factor", aScaleValue));
							//scale by factor
							printProperties.getOptions().setScaling(1);
						}
					}
					if (scale.containsKey("units")){
						printProperties.getOptions().setUnits(toInt("scale.units", scale.get("units")));
					}
				}
				
				LinkedHashMap paper = (LinkedHashMap) printOptions.get("paper");
				if (paper != null){
					if (paper.containsKey("choice")){
						printProperties.getOptions().setPaperSize(toInt("paper.choice", paper.get("choice")));
					}
					if (paper.containsKey("orientation")){
						printProperties.getOptions().setOrientation(toInt("paper.orientation", paper.get("orientation")));
					}
				}
				
				LinkedHashMap margins = (LinkedHashMap) printOptions.get("margins");
				if (margins != null){
					if (margins.containsKey("top")){
						printProperties.getMargins().setTop(toDouble("margins.top", margins.get("top")));
					}
					if (margins.containsKey("bottom")){
						printProperties.getMargins().setBottom(toDouble("margins.bottom", margins.get("bottom")));
					}
					if (margins.containsKey("left")){
						printProperties.getMargins().setLeft(toDouble("margins.left", margins.get("left")));
					}
					if (margins.containsKey("right")){
						printProperties.getMargins().setRight(toDouble("margins.right", margins.get("right")));
					}
					if (margins.containsKey("units")){
						printProperties.getMargins().setUnits(toInt("margins.units", margins.get("units")));
					}
				}
				
				LinkedHashMap headers = (LinkedHashMap) printOptions.get("headers");
				if (headers != null){
					if (headers.containsKey("lh")){
						printProperties.getHeaders().setTopLeftText(
								(String) headers.get("lh"));
					}
					if (headers.containsKey("ch")){
						printProperties.getHeaders().setTopCenterText(
								(String) headers.get("ch"));
					}
					if (headers.containsKey("rh")){
						printProperties.getHeaders().setTopRightText(
								(String) headers.get("rh"));
					}
					if (headers.containsKey("lf")){
						printProperties.getHeaders().setBottomLeftText(
								(String) headers.get("lf"));
					}
					if (headers.containsKey("cf")){
						printProperties.getHeaders().setBottomCenterText(
								(String) headers.get("cf"));
					}
					if (headers.containsKey("rf")){
						printProperties.getHeaders().setBottomRightText(
								(String) headers.get("rf"));
					}
				}
				
			} catch (Exception ex){
				Messages.error("Error while parsing Print Options", ex);
			}
		}
		
		return printProperties;
	}
	
	private ConvertOptions buildConvertOptions(LinkedHashMap convertionOptions){
		ConvertOptions convOpts = null;
		
		try {
			// A missing "file" key is reported as IllegalArgumentException. Without this check,
			// the null file would fail at file.get below with a less clear error.
			LinkedHashMap file = (LinkedHashMap)convertionOptions.get("file");
			if (!convertionOptions.containsKey("file")){
				throw new IllegalArgumentException("Missing \"file\" Information");
			} 
			
			String format = (String)file.get("format");
			if (format == null){
				throw new IllegalArgumentException("Missing Conversion Format");
			}
			
			// The format prefix selects the options class. Any other prefix is rejected.
			if (format.startsWith("PCVC_")){
				convOpts = new VectorConvertOptions();
			} else if (format.startsWith("PCRS_")){
				convOpts = new RasterConvertOptions();
			} else {
				throw new IllegalArgumentException("Conversion Format not valid");
			}

			convOpts.setFormat(format);
			
			// The cast holds because both accepted option classes are used as ConvertOptions2D
			// here. Page and output settings are read from the top-level map, not from "file".
			buildConvertOptions2D((ConvertOptions2D) convOpts, convertionOptions);
			
			if(file.containsKey("subFormat")){
				convOpts.setSubFormatID(toInt("file.subFormat", file.get("subFormat")));
			}
			if (file.containsKey("filePath")){
				convOpts.setFileName((String)file.get("filePath"));
			}
			
		} catch (Exception ex){
			Messages.error("Error while parsing Conversion Options", ex);
		}

		return convOpts;
	}

	private void buildConvertOptions2D(ConvertOptions2D convOpts2d, LinkedHashMap printOptions) throws Exception{
		LinkedHashMap pages = (LinkedHashMap) printOptions.get("pages");
		if (pages != null){
			if (pages.containsKey("choice")){
				convOpts2d.setPages(toInt("pages.choice", pages.get("choice")));
			}
			if (pages.containsKey("from")){
				convOpts2d.setFromPage(toInt("pages.from", pages.get("from")));
			}
			if (pages.containsKey("to")){
				convOpts2d.setToPage(toInt("pages.to", pages.get("to")));
			}
		}

		LinkedHashMap decoration = (LinkedHashMap) printOptions.get("output");
		if (decoration != null){
			if (decoration.containsKey("colorDepth")){
				convOpts2d.setColorDepth(toInt("output.colorDepth", decoration.get("colorDepth")));
			}
			if (decoration.containsKey("fgColor")){
				convOpts2d.setForeground(toInt("output.fgColor", decoration.get("fgColor")));
			}
			if (decoration.containsKey("stepsPerInch")){
				convOpts2d.setStepsPerInch(toInt("output.stepsPerInch", decoration.get("stepsPerInch")));
			}
		}
		
		convOpts2d.setInputRange(app.getActiveVueBean().getPageSizeEx());
	}
	
	private Vector buildStringVector(ArrayList fileVector){
		Vector returnVector = new Vector(fileVector.size());
		for (int i=0; i<fileVector.size(); i++){
			returnVector.add(fileVector.get(i));
		}
		return returnVector;		
	}
	
	/**
	 * Builds transformation Matrix
	 * @param matrixList List of rows, each a list of values, that defines the matrix layout
	 * @return transformation HMatrix
	 */
	private HMatrix buildTransform(ArrayList matrixList){
		if (matrixList == null){
			return null;
		}
		
		HMatrix hmatrix = new HMatrix();
		final int MAX_DIM = 4;
		try {
			// Reads a 4x4 matrix from rows of lists. A shorter row or list throws at the first
			// missing cell, and the cells filled before it stay set in the returned matrix.
			for (int i=0; i< MAX_DIM; i++){
				for (int j=0; j< MAX_DIM; j++){
					hmatrix.setElement(i, j, toDouble("transform.["+ i + "][" + j +"]", ((ArrayList)matrixList.get(i)).get(j)));
				}
			}
		} catch (Exception ex){
			Messages.error("Unvalid transformation matrix", ex);
		}
		
		return hmatrix;
	}	
	

	private double toDouble(String propertyName, Object val) throws NumberFormatException {
		// JSON numbers may arrive as Double or in another form. Everything else goes through
		// toString, so the string "2.5" parses too.
		if (val instanceof Double) return ((Double)val).doubleValue();
		try {
			return Double.parseDouble(val.toString());
		} catch (NumberFormatException ex){
			throw new NumberFormatException("Failed to interpret the value of " + propertyName + ": " + val);
		} catch (NullPointerException e){
			throw new NullPointerException("Invalid " + propertyName + " value");
		}
	}
	
	private int toInt(String propertyName, Object val) throws NumberFormatException {
		if (val instanceof Integer) return ((Integer)val).intValue();
		// Non-Integer values are truncated toward zero. For example, 2.9 becomes 2 and -2.9
		// becomes -2.
		return (int) toDouble(propertyName, val);
	}
	
	private boolean toBoolean(String propertyName, Object val) throws NumberFormatException {
		if (val instanceof Boolean) return ((Boolean)val).booleanValue();
		try {
			// Any value other than a case-insensitive "true" yields false rather than an error.
			return (val.toString().equalsIgnoreCase("True"));
		} catch (NumberFormatException ex){
			throw new NumberFormatException("Failed to interpret the value of " + propertyName + ": " + val);
		} catch (NullPointerException e){
			throw new NullPointerException("Invalid " + propertyName + " value");
		}
	}
	
	
	private String serializeEvent(LinkedHashMap event){
		String eventString = (String) event.get("callback") + '(';
		
		Object[] args = (Object[]) event.get("args");
		if (args != null){
			if (args.length > 0){
				eventString += args[0];
				for (int i=1; i<args.length; i++){
					eventString += (", " + args[i]);
				}
			}
		}
		String frameID = (String) event.get("frameID");
		eventString += ") issued from " + (frameID == null ? "main frame" : "frame "+ frameID); 
		return eventString;
	}
	
	/**
	 * @param methodName The name of the called method
	 * @param paramsObj Array of parameters (all are converted to string)
	 */
	private void outputDebugCallInfo(String methodName, Object paramsObj){
		String params = "";
		if (paramsObj instanceof Object[]){
			Object[] oArray = (Object[])paramsObj;
			// An empty parameter array logs nothing at all, not even the method name.
			if (oArray.length == 0){
				return;
			}
			params = toString(oArray[0]);
			for (int i=1; i< oArray.length; i++){
				params += ("," + toString(oArray[i]));
			}
		} else if (paramsObj != null){
			params = toString(paramsObj);
		}
		
		Messages.debugMsg("JSON-RPC Call (Call: " +  methodName 
				+ "(" + params + "), Thread ID: " +  Thread.currentThread().getId() + ")");
	}
	
	
	
	private String toString(Object obj){
		if (obj == null){
			return "null";
		}
		return obj.toString();
	}
}
