package com.melsanor.vueaction;

import com.bc.amviewxbeans.JVueWrapper;
import com.bc.amviewxbeans.WatermarkHandler;
import com.melsanor.common.PrintHeaders;
import com.melsanor.common.PrintProperties;
import com.melsanor.common.PrintWatermark;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CStatusBar;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vueaction.dialogs.BCPrintOptionsDialog;
import com.melsanor.vueaction.dialogs.DocIDListDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueconnection.ServerControl;
import com.melsanor.vueframe.VueFrame;

import java.awt.event.ActionEvent;
import java.util.ArrayList;

public class BCActionPrintPreview extends VueActionMultiMenu {

	private static boolean initialized = false;

	/**
	 * Resource strings indicating the choices for PrintPreview commands.
	 */
	private static final String[] CHOICE_NAMES =
	{
		"Print",
		"PrintPreview",
		"BatchPrint"
	};

	/**
	 * Menu resource keys for PrintPreview commands.
	 */
	private static final String[] MENU_RESOURCE_KEYS =
	{
		"FILE_PRINT",
		"FILE_PRINTPREVIEW",
		"FILE_BATCHPRINT"
	};

	/**
	 * Indicates print indexs values.
	 */
	private static final int PRINT = 0;
	private static final int PRINT_PREVIEW = 1;
	private static final int BATCH_PRINT = 2;

	/**
	 * The status bar progress button.
	 */
	private CButton progressButton = null;
	/**
	 * The status bar text for this operation.
	 */
	private String statusText = "";
	/**
	 * A separate text for batch printing.
	 */
	private String batchStatusText = CHOICE_NAMES[BATCH_PRINT];

	private int currentChoice = -1;
	/**
	 * Flag to indicate that the print dialog is open.
	 */
	private boolean inPrintDialog = false;
	public JVueWrapper m_pOwner = null;

	/**
	 * Constructor
	 */
	public BCActionPrintPreview() 
	{
		// The three arrays are passed in parallel: choice index i uses MENU_RESOURCE_KEYS[i] and
		// CHOICE_NAMES[i], so PRINT, PRINT_PREVIEW and BATCH_PRINT must stay 0, 1 and 2.
		super(null, null, MENU_RESOURCE_KEYS, CHOICE_NAMES);
		setCheckboxes(false);
		setExclusion(false);

		GetOwner();
		loadStatusStrings();
	}

	/**
	 * Looks up the owning wrapper once; it returns at once when m_pOwner is already set, so the
	 * first owner found is kept. It tries the frame's app first, then a DMS argument named
	 * "OwnerWrapper", and leaves m_pOwner null if neither yields one.
	 */
	public void GetOwner() {

		if(m_pOwner != null)
			return;
		try
		{
			VueFrame vf = this.getFrame();
			if(vf != null)
			{
				Object app = vf.getApp();
				if(app != null && app instanceof JVueWrapper)
				{
					m_pOwner = (JVueWrapper)app;
					return;
				}
			}

			VueBean vueBean = this.getPerformer();
			if(vueBean != null)
			{
				System.out.println("Have vueBeans");
				DMSInfo info = vueBean.getDMSInfo();
				if(info != null)
				{
					Property []args = info.getDMSArguments();
					if(args != null)
					{
						System.out.println("args "+args.length);
						for(int i=0; i<args.length;i++)
						{
							System.out.println("args "+i+" "+args[i].getName());
							if(args[i].getName().equals("OwnerWrapper"))
							{
								// The cast throws if the "Object" attribute is not a JVueWrapper;
								// the catch below swallows that and m_pOwner stays null.
								m_pOwner = (JVueWrapper)args[i].getAttribute("Object");
								return;
							}
						}
					}
					else
						System.out.println("No args");

				}
				else
					System.out.println("No DMSInfo");
			}
		}
		catch(Exception ex)
		{
			System.out.println("Exception in GetOwner");
		}
	}

	/**
	 * Adds a Frame to this' context.
	 */
	@Override
	public void addViewToContext(Object context, String includedViews) 
	{
		super.addViewToContext(context, includedViews);
	}

	/**
	 * Resets the per-operation state of this action; currently there is
	 * nothing to reset.
	 */
	private void resetState() 
	{

	}

	/**
	 * Removes a Frame to this' context.
	 */
	@Override
	public void removeViewFromContext(Object context) 
	{
		try
		{
			super.removeViewFromContext(context);
			if (context instanceof CStatusBar)
			{
				((CStatusBar)context).remove(progressButton);
				progressButton = null;
			}
		}
		finally
		{
			resetState();
		}
	}

	/**
	 * Ignore.
	 */
	public void unrecognizedAction(ActionEvent e) 
	{}

	/**
	 * Causes an action related to the argument choice.
	 * @param choice the argument choice.
	 */
	public void choiceAction(int choice)
	{
		DocID[] docIds = null;
		// if batch mode, choose the documents to print
		if (choice == BATCH_PRINT) {
			docIds = chooseBatchDocuments();
			if (docIds == null || docIds.length <= 0){
				return;
			}
		}
		currentChoice = choice;

		resetState();
		PrintProperties printProps = new PrintProperties();

		ServerControl serverControl = getFrame().getServerControl();
		if (serverControl!=null) {
			printProps.setProfile(serverControl.getProfile());
		} else {
			printProps.setProfile(getProfile());
		}

		// A copy is used so that asking the controller for printer defaults does not alter
		// printProps directly; only printer and paper are copied back below.
		PrintProperties printerDefaults = new PrintProperties(printProps);
		// if the printer name is empty, set the print properties to the active view as a startpoint ...
		if (printProps.getOptions().getPrinter().equals("")) {
			printerDefaults = getFrame().getVueController().getPrinter(getPerformer(),printerDefaults).getPrintProperties();
			printProps.getOptions().setPrinter(printerDefaults.getOptions().getPrinter());
			printProps.getOptions().setPaper(printerDefaults.getOptions().getPaperSize(),printerDefaults.getOptions().getPaperDimensions(),printerDefaults.getOptions().getPaperSizeString());
		}
		// Guards against opening a second dialog while one is running; the finally block always
		// clears the flag, even if the dialog throws.
		if (!inPrintDialog) {
			
			try {
				BCPrintOptionsDialog printOptions = new BCPrintOptionsDialog(getFrame(), getPerformer());
				// The doc ids are handed over before construct(), while the file info and
				// properties are set after it.
				printOptions.setDocIds(docIds);
				inPrintDialog = true;
				printOptions.construct();
				printOptions.applyFileInfo(getPerformer().getFileInfo());
				printOptions.setPrintProperties(printProps);
				printOptions.setPreviewMode(choice == PRINT_PREVIEW);
				if (!hasPermission("PERM_HEADERS")) {
					printOptions.setHeadersEnabled(false);
				}
				if (!hasPermission("PERM_WATERMARK")) {
					printOptions.setWatermarkEnabled(false);
				}

				// The owner may not have been reachable when the constructor ran, so lookup is
				// retried here.
				if(m_pOwner == null)
					GetOwner();
				if(m_pOwner != null)
				{
					PrintWatermark printWatermark = new PrintWatermark();
					PrintHeaders printHeaders = new PrintHeaders();
					if(m_pOwner.m_Watermarks != null)
					{	
						this.SetWatermarkInfo(m_pOwner.m_Watermarks,printWatermark,printHeaders);
					}
					// Headers and watermark are replaced with fresh objects whenever an owner
					// exists, even with no watermark source, which clears any taken from the
					// profile.
					printProps.setHeaders(printHeaders);
					printProps.setWatermark(printWatermark);
				}
				printOptions.DoPrint(printProps,docIds);
				if (printOptions.getResult() && choice == BATCH_PRINT) {
					onPrintFinished(true);
				}
			} finally {
				inPrintDialog = false;
			}			
		}
	}
	/**
	 * Copies owner watermark settings into the print watermark and headers. The argument must not
	 * be null: only the text check guards it, and later field reads would throw.
	 */
	public void SetWatermarkInfo(WatermarkHandler watermarks,PrintWatermark printWatermark,PrintHeaders printHeaders)
	{
		if (watermarks != null && watermarks.m_strText != null && !watermarks.m_strText.isEmpty()){
			printWatermark.setText(watermarks.m_strText);
		}
		boolean fBold = false;
		boolean fItalic = false;
		if(-1 != watermarks.m_nStyle)
		{	
			// Source style bits 0x20 (bold) and 0x40 (italic) map to font style 1 and 2; both set
			// gives 3. -1 means no style, so it stays plain.
			fBold =((watermarks.m_nStyle & 0x20) != 0);
			fItalic = ((watermarks.m_nStyle & 0x40) != 0);
		}				
		int nFontStyle = 0;
		if(fBold) nFontStyle|= 1;// bold
		if(fItalic) nFontStyle |= 2;// italic

		if((watermarks.m_strFont == null) || (watermarks.m_strFont.isEmpty()))
		{
			CFont defaultFont = Graphics2DFactory.getDefaultFont();
			// A missing font name is filled in on the handler itself with the default font, so the
			// change remains for later calls.
			if(defaultFont != null)
				watermarks.m_strFont = defaultFont.getName();
		}
		if (watermarks.m_strFont != null && !watermarks.m_strFont.isEmpty() ){
			CFont fnt = Graphics2DFactory.createFont(watermarks.m_strFont,
					nFontStyle, 
					watermarks.m_nSize);
			printWatermark.setFont(fnt);
		}

		int nOrientation = 0;
		// Only angles 0 and 180 give horizontal and 90 and 270 give vertical; any other angle
		// leaves orientation 0.
		if(watermarks.m_nAngle == 0 ||watermarks.m_nAngle == 180)
			nOrientation = 1;// Horizontal
		if(watermarks.m_nAngle == 90 || watermarks.m_nAngle == 270)
			nOrientation = 2;// Vertical

		printWatermark.setOrientation(nOrientation);

		String strTopLeft = null;
		String strTopCenter = null;
		String strTopRight = null;
		String strBottomLeft = null;
		String strBottomCenter = null;
		String strBottomRight = null;

		int nHStyle = 0;
		if((watermarks.m_nTitleStyle & 0x20)!=0)// bold
			nHStyle|= 1;
		if((watermarks.m_nTitleStyle & 0x40)!= 0)// Italic
			nHStyle |= 2;

		// Both the 0x20/0x40 and 0x2000/0x4000 pairs go into the same header style, so either bit
		// of a pair sets it.
		if((watermarks.m_nTitleStyle & 0x2000) != 0)// header bold
			nHStyle|=1;
		if((watermarks.m_nTitleStyle & 0x4000) != 0)// header italic
			nHStyle |=2;

		if(watermarks.m_strHeaderText != null && !watermarks.m_strHeaderText.isEmpty())
		{
			switch(watermarks.m_nHeaderAlignment)
			{
			// Alignment 0 and 1 both mean left; 2 is right and 3 is center; other values place no
			// text.
			case 0:
			case 1: strTopLeft =watermarks.m_strHeaderText; break;//TopLeft  
			case 2: strTopRight = watermarks.m_strHeaderText; break;//TopRight  
			case 3: strTopCenter = watermarks.m_strHeaderText; break;//TopCenter
			default: break;
			}
		}
		if(watermarks.m_strFooterText != null && !watermarks.m_strFooterText.isEmpty())
		{
			switch(watermarks.m_nFooterAlignment)
			{
			case 0:
			case 1: strBottomLeft =watermarks.m_strFooterText; break;//BottomLeft  
			case 2: strBottomRight = watermarks.m_strFooterText; break;//BottomRight  
			case 3: strBottomCenter = watermarks.m_strFooterText; break;//BottomCenter
			default: break;
			}
		}	
		// All six slots are always set, so positions with no text are cleared to null.
		printHeaders.setTopLeftText(strTopLeft);
		printHeaders.setTopRightText(strTopRight);
		printHeaders.setTopCenterText(strTopCenter);
		printHeaders.setBottomLeftText(strBottomLeft);
		printHeaders.setBottomRightText(strBottomRight);
		printHeaders.setBottomCenterText(strBottomCenter);

		// default header size
		if(-1 == watermarks.m_nHeaderSize)
			watermarks.m_nHeaderSize = 12;

		if(watermarks.m_strHeaderFont != null && !watermarks.m_strHeaderFont.isEmpty() )
		{
			CFont fnt = Graphics2DFactory.createFont(watermarks.m_strHeaderFont,
					nHStyle, 
					watermarks.m_nHeaderSize);
			printHeaders.setFont(fnt);
		}
	}

	/**
	 * Causes the enablement of this action to be refreshed based on document
	 * state specific to this action.
	 */
	private void refreshEnablement()
	{
		// Throws if there is no performer; callers rely on one being attached when event 18
		// arrives.
		PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
		setEnabled((fileInfo != null) && (isPrintable(fileInfo)));
		setEnabledChoice(BATCH_PRINT, getProduct().isOption4());
	}

	/**
	 * Chooses the documents that should be batched for printing.  Shows a dialog
	 * that lists the documents that are oped and lets the user choose one or
	 * more documents.
	 */
	private DocID[] chooseBatchDocuments()
	{
		DocID[] openDocIds = collectOpenDocuments();
		DocIDListDialog batchDialog = new DocIDListDialog(getFrame(), "BATCHPRINT", "MSG_BATCHPRINT", openDocIds);
		StringBuffer approveBuffer = Resources.loadDialogStringBuffer("PRINT");
		String approveText = Resources.nextPart(approveBuffer);
		batchDialog.setApproveButtonText(approveText);
		batchDialog.setMultiSelectionEnabled(true);
		batchDialog.setDuplicateAllowed(false);
		batchDialog.show();
		DocID[] selectedDocIds = null;
		if (batchDialog.getResult())
		{
			selectedDocIds = batchDialog.getSelectedDocIDs();
		}
		return selectedDocIds;
	}

	/**
	 * Returns a list of DocIDs for all open documents for which the print
	 * operation makes sense.
	 */
	private DocID[] collectOpenDocuments() 
	{
		ArrayList docIdList = new ArrayList();
		VueFrame[] frames = getAllFrames();
		if (frames != null && frames.length > 0)
		{
			for (int i=0; i<frames.length; i++)
			{
				// Assumes every frame has an active view and bean; a null there would throw here.
				VueBean vueBean = frames[i].getActiveView().getVueBean();
				DocID docId = vueBean.getDocID();
				if (docId != null && isPrintable(vueBean.getFileInfo()))
				{
					docIdList.add(docId);
				}
			}
		}
		return (DocID[])docIdList.toArray(new DocID[docIdList.size()]);
	}

	/**
	 * Disables this action on some file events and refreshes its enablement
	 * when a file is set.
	 */
	public void onFileEvent(VueEvent e)
	{
		switch (e.getEvent()) 
		{
		case 6:
		case 16:
		case 19:
			setEnabled(false);
			setEnabledChoice(BATCH_PRINT, getProduct().isOption4());
			break;
		case 18:
			refreshEnablement();
			break;
		default:
		}
	}

	/**
	 * Returns true if this action can be applied to files of type indicated by
	 * argument info.
	 */
	private boolean isPrintable(PAN_CtlFileInfo fileInfo)
	{
		boolean printable = false;
		if (fileInfo != null)
		{
			int hints = fileInfo.getHints();
			// Bit 0x20000000 in the hints marks a file as not printable; a null info is also not
			// printable.
			if ((hints & 0x20000000) == 0) {
				printable = true;
			}
		}
		return printable;
	}

	/**
	 * Called when a batch print has finished; does nothing.
	 */
	private final void onPrintFinished(boolean success)
	{
	}

	/**
	 * Loads the strings used by this operation to communicate its state in the
	 * status bar.  The first part of the resource is skipped, the next two are
	 * the status text and the batch status text.
	 */
	private void loadStatusStrings() 
	{
		// The first part of the resource is skipped; the next two parts fill the status and batch
		// texts in that order.
		StringBuffer statusBuffer = loadResourceStringBuffer("STATUS_PRINT_PROGRESS");
		Resources.nextPart(statusBuffer);
		statusText = Resources.nextPart(statusBuffer);
		batchStatusText = Resources.nextPart(statusBuffer);
	}

}
