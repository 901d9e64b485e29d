package com.melsanor.vueaction;

import com.bc.amviewxbeans.JVueWrapper;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.DMSInfo;
import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.Property;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueAction;
import com.melsanor.vueaction.dialogs.BCPrintOptionsDialog;
import com.melsanor.vueaction.dialogs.DocIDListDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

import java.util.ArrayList;

public class BCActionPrintProperties extends VueAction
{

	/**
	 * The PrintProperties defined by the user for this job.
	 */
	private PrintProperties m_PrintProp = null;

	/**
	 * Set once the print loading idle task message has been logged.
	 */
	private boolean idleTaskQueued = false;

	/**
	 * Indicates print indexs values.
	 */
	private static final int PRINT = 0;
	private static final int PRINT_PREVIEW = 1;
	private static final int BATCH_PRINT = 2;

	/**
	 * Flag to indicate that the print dialog is open.
	 */
	private boolean printing = false;

	/**
	 * The resource bundle from which to extract resource information.
	 */
	private static final String RESOURCE_BUNDLE_NAME = "/EditMarkupAction";
	public JVueWrapper m_pOwner = null;

	/**
	 * Constructor
	 */
	public BCActionPrintProperties() 
	{
		super("PRINT_PROP", "/EditMarkupAction");
		setCheckboxes(false);
		setExclusion(false);
	}

	/**
	 * Adds a Frame to this' context.
	 */
	@Override
	public void addViewToContext(Object context, String includedViews) 
	{
		super.addViewToContext(context, includedViews);
		// Batch enablement follows the product on every add, but the debug message is logged only
		// once per instance.
		setEnabledChoice(BATCH_PRINT, getProduct().isOption4());
		if (idleTaskQueued) return;
		Messages.debugMsg("Add print loading idle task");
		idleTaskQueued = true;
	}

	public void ShowInfoMsg(String strMessage)
	{
		if(m_pOwner != null)
		{
			m_pOwner.ShowInfoMsg(strMessage);
		}
		else
			System.out.println(strMessage);
	}
	public void GetOwner() {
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
							// A value that is not a JVueWrapper throws ClassCastException here,
							// and nothing in this method catches it.
							m_pOwner = (JVueWrapper)args[i].getAttribute("Object");
							ShowInfoMsg("BCActionPrintProperties - got Owner");	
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

	/**
	 * Shows the print options dialog.
	 */
	public void perform()
	{
		DocID[] docIds = null;
		m_PrintProp = new PrintProperties();
		m_PrintProp.setProfile(getProfile());
		// A copy is used so printer defaults can be read without changing m_PrintProp; only
		// printer and paper are copied back.
		PrintProperties printerDefaults = new PrintProperties(m_PrintProp);

		// if the printer name is empty, set the print properties to the active view as a startpoint ...
		if (m_PrintProp.getOptions().getPrinter().equals("")) {
			printerDefaults = getFrame().getVueController().getPrinter(getPerformer(),printerDefaults).getPrintProperties();
			m_PrintProp.getOptions().setPrinter(printerDefaults.getOptions().getPrinter());
			m_PrintProp.getOptions().setPaper(printerDefaults.getOptions().getPaperSize(),printerDefaults.getOptions().getPaperDimensions(),printerDefaults.getOptions().getPaperSizeString());
		}

		// Printer defaults above are resolved even if a dialog is already open, before this early
		// return.
		if (printing)
			return;

		try
		{
			GetOwner();
			if(m_pOwner != null)
				ShowInfoMsg("BCActionPrintProperties Got Owner!!!");
			else
				ShowInfoMsg("No Owner!!!");	
			try {
				BCPrintOptionsDialog printDialog = new BCPrintOptionsDialog(getFrame(), getPerformer(),m_pOwner);
				printDialog.setDocIds(docIds);
				printing = true;
				printDialog.construct();
				printDialog.applyFileInfo(getPerformer().getFileInfo());
				printDialog.setPrintProperties(m_PrintProp);
				// This dialog always opens in preview mode, unlike the menu action, which passes
				// true only for preview.
				printDialog.setPreviewMode(true);
				if (!hasPermission("PERM_HEADERS")) {
					printDialog.setHeadersEnabled(false);
				}
				if (!hasPermission("PERM_WATERMARK")) {
					printDialog.setWatermarkEnabled(false);
				}
				ShowInfoMsg("Before Show Dialog!!!");	
				// The owner is notified with event (1, 801) before show(), so it can react before
				// the dialog is shown.
				if(m_pOwner != null)
				{
					VueEvent veClosePrintOptions = new VueEvent(1, 801);
					m_pOwner.NotifyOwner(veClosePrintOptions);
				} 
				printDialog.show();
			} catch (Exception ex)
			{
				ShowInfoMsg("Show Dialog Exception "+ex.toString());	
			}
		} finally {
			printing = false;
		}   
	}

	/**
	 * Chooses the documents that should be batched for printing.  Shows a dialog
	 * that lists the documents that are oped and lets the user choose one or
	 * more documents.
	 */
	private DocID[] chooseBatchDocuments() {
		DocID[] openDocIds = collectOpenDocuments();
		DocIDListDialog batchDialog = new DocIDListDialog(getFrame(), "BATCHPRINT", "MSG_BATCHPRINT", openDocIds);
		StringBuffer approveBuffer = Resources.loadDialogStringBuffer("PRINT");
		String approveText = Resources.nextPart(approveBuffer);
		batchDialog.setApproveButtonText(approveText);
		batchDialog.setMultiSelectionEnabled(true);
		batchDialog.setDuplicateAllowed(false);
		batchDialog.show();
		DocID[] selectedDocIds = null;
		if (batchDialog.getResult()) {
			selectedDocIds = batchDialog.getSelectedDocIDs();
		}
		return selectedDocIds;
	}

	/**
	 * Returns a list of DocIDs for all open documents for which the print
	 * operation makes sense.
	 */
	private DocID[] collectOpenDocuments() {
		ArrayList docIdList = new ArrayList();
		VueFrame[] frames = getAllFrames();
		if (frames != null && frames.length > 0) {
			for (int i=0; i<frames.length; i++) {
				VueBean vueBean = frames[i].getActiveView().getVueBean();
				DocID docId = vueBean.getDocID();
				if (docId != null && isPrintable(vueBean.getFileInfo())) {
					docIdList.add(docId);
				}
			}
		}
		return (DocID[])docIdList.toArray(new DocID[docIdList.size()]);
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
			if ((hints & 0x20000000) == 0) 
			{
				printable = true;
			}
		}
		return printable;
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
		{
			// Throws if there is no performer when a file is set.
			PAN_CtlFileInfo fileInfo = getPerformer().getFileInfo();
			setEnabled((fileInfo != null) && (isPrintable(fileInfo)));
			setEnabledChoice(BATCH_PRINT, getProduct().isOption4());
		}
		break;
		default:
		}
	}
}
