package com.melsanor.vueframe;

import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCompareFile;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.job.Job;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Units;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.Enumeration;

/**
 * A frame used for comparing two documents.
 */
public class CompareFrame extends PreviewPanelBase implements VueFileListener,
		VueModelListener, VueViewListener, ActionListener, MouseListener,
		MouseMotionListener
{

	// title texts of the compare pane
	private String compareText = "Compare";
	private String cannotCompareText = "Cannot compare";

	// set once both files are loaded
	private int started = 0;

	// fields

	private CLabel firstLabel = null;

	private CLabel secondLabel = null;

	private CLabel compareLabel = null;

	private String firstTitle = "File 1";

	private String secondTitle = "File 2";

	private Color inactiveColor = new Color(163, 163, 209);

	private Color activeColor = new Color(100, 100, 180);

	private Object userData = null;

	// gui members

	private CPanel firstPanel;

	private CPanel secondPanel;

	private CPanel comparePanel;

	// non gui members

	private VueBean currentBean;

	private String title = null;

	private VueBean firstBean;

	private VueBean secondBean;

	private CompareVueBean compareBean;

	private VueBean savedBean = null;

	private VueBean pendingBeanA = null;

	private VueBean pendingBeanB = null;

	private boolean syncRotation = false;

	// end non gui members

	/****************************************************************************************
	 * Create a new frame.
	 * 
	 * @param frame
	 *            A reference to VueFrame
	 * @param firstBean
	 *            the starting bean for the split view window
	 ****************************************************************************************/
	public CompareFrame(final VueFrame frame, final VueBean firstBean,
			final VueBean secondBean, final CompareVueBean compareBean)
	{
		super(frame);
		title = "";
		try
		{
			// initialize builds Swing components, so it runs on the event dispatch thread. From
			// any other thread the constructor blocks until it has finished.
			if (GUIFactory.getUtilities().isEventDispatchThread() == true)
			{
				initialize(frame, firstBean, secondBean, compareBean);
			}
			else
			{
				GUIFactory.getUtilities().invokeAndWait(new Runnable()
				{
					public void run()
					{
						initialize(frame, firstBean, secondBean, compareBean);
					}
				});
			}
		}
		catch (Exception e)
		{
			// A failure during setup is only logged, and the frame may be left with null panels or
			// beans.
			Messages.error("Failed to initialize compare frame", e); //$NON-NLS-1$
		}
	}

	private void initialize(final VueFrame frame, final VueBean firstBean,
			final VueBean secondBean, final CompareVueBean compareBean)
	{
		registerListeners();

		// make the first vue bean
		this.firstBean = firstBean;
		firstLabel = GUIFactory.createLabel("File 1"); //$NON-NLS-1$
		firstPanel = createPane(this.firstBean, firstLabel);
		// All three viewers start inactive. setCurrentBean later marks only the focused one
		// active.
		this.firstBean.getViewer().setActiveView(false);

		// second vue bean
		this.secondBean = secondBean;
		secondLabel = GUIFactory.createLabel("File 2 with a very long name"); //$NON-NLS-1$ 
		secondPanel = createPane(this.secondBean, secondLabel);
		this.secondBean.getViewer().setActiveView(false);

		// compare window
		this.compareBean = compareBean;
		compareLabel = GUIFactory.createLabel("Compare"); //$NON-NLS-1$
		comparePanel = createPane(this.compareBean, compareLabel);
		this.compareBean.getViewer().setActiveView(false);
		// Filter settings are read from the "Compare" profile section, and each defaults to on.
		setAdditionsEnabled(getVueFrame().getProfile().getBoolean("Compare", //$NON-NLS-1$
				"ViewAdditions", true)); //$NON-NLS-1$
		setDeletionsEnabled(getVueFrame().getProfile().getBoolean("Compare", //$NON-NLS-1$
				"ViewDeletions", true)); //$NON-NLS-1$
		setUnchangedEnabled(getVueFrame().getProfile().getBoolean("Compare", //$NON-NLS-1$
				"ViewUnchanged", true)); //$NON-NLS-1$

		layoutPanels();
	}

	private CompareFrame self()
	{
		return (this);
	}

	private void setButtonIcon(CButton clButton, String srImage)
	{
		clButton.setIcon(IconCache.loadIcon(srImage));
	}

	private CPanel createTitleBar(CLabel label)
	{
		CPanel pnlTitle = GUIFactory.createPanel(new GridLayout(1, 3));
		CButton btnMax = GUIFactory.createButton();
		CButton btnMin = GUIFactory.createButton();
		CButton btnRestore = GUIFactory.createButton();
		Dimension dim = null;

		setButtonIcon(btnMin, "/com/melsanor/vueframe/images/minimize.gif"); //$NON-NLS-1$
		setButtonIcon(btnMax, "/com/melsanor/vueframe/images/maximize.gif"); //$NON-NLS-1$
		setButtonIcon(btnRestore, "/com/melsanor/vueframe/images/restore.gif"); //$NON-NLS-1$

		// set with and height of all the items
		dim = label.getPreferredSize();
		// This dimension object is reused for the label, the buttons and the button panel. Each
		// setPreferredSize call uses its values at that point: label height 20, buttons 20 by 20,
		// panel 60 by 20.
		dim.height = 20;
		label.setPreferredSize(dim);
		dim.width = 20;

		btnMin.setPreferredSize(dim);
		btnMax.setPreferredSize(dim);
		btnRestore.setPreferredSize(dim);
		dim.width = 60;
		dim.height = 20;
		pnlTitle.setPreferredSize(dim);
		pnlTitle.setBorder(null);

		// add button listeners
		btnMin.setActionCommand("MINIMIZE"); //$NON-NLS-1$
		btnMax.setActionCommand("MAXIMIZE"); //$NON-NLS-1$
		btnRestore.setActionCommand("RESTORE"); //$NON-NLS-1$
		btnMax.addActionListener(this);
		btnMin.addActionListener(this);
		btnRestore.addActionListener(this);

		pnlTitle.add(btnMin);
		pnlTitle.add(btnMax);
		pnlTitle.add(btnRestore);

		// the outterpanel to add the title and the buttons
		final CPanel pnlOutter = GUIFactory.createPanel(new BorderLayout());

		pnlOutter.add(label, "Center"); //$NON-NLS-1$
		// "After" is the trailing edge in BorderLayout, so the buttons sit after the label in the
		// reading direction.
		pnlOutter.add(pnlTitle, "After"); //$NON-NLS-1$

		return (pnlOutter);
	}

	/**
	 * Create a vue pane.
	 * 
	 * @param bean
	 *            The bean to add to the pane.
	 * @param pnlTitle
	 *            The label to be added to the title of the pane.
	 * @return The constructed pane.
	 */
	private CPanel createPane(final VueBean bean, final CLabel pnlTitle)
	{

		final CPanel pnlFront;
		final CPanel pnlOutside;

		pnlTitle.setOpaque(true);
		pnlTitle.setForeground(Color.white);
		bean.setOwner(this);

		pnlFront = createTitleBar(pnlTitle);

		pnlTitle.addMouseListener(self());

		pnlOutside = GUIFactory.createPanel();
		pnlOutside.setLayout(new BorderLayout());
		pnlOutside.add(bean, "Center"); //$NON-NLS-1$

		pnlOutside.addMouseListener(self());

		final CPanel result = GUIFactory.createPanel();

		result.setLayout(new BorderLayout());
		result.add(pnlFront, "North"); //$NON-NLS-1$
		result.add(pnlOutside, "Center"); //$NON-NLS-1$

		result.setBorder(GUIFactory.createBevelBorder(0, Color.lightGray,
				Color.darkGray));

		return result;
	}

	/**
	 * The bean of the view is the bean with focus.
	 */
	@Override
	public VueBean getVueBean()
	{
		return getCurrentBean();
	}

	@Override
	public void setVueBean(final VueBean bean)
	{
		setCurrentBean(bean);
	}

	/**
	 * Get the bean with focus.
	 */
	@Override
	public VueBean getCurrentBean()
	{
		return currentBean;
	}

	/**
	 * Set the bean with focus.
	 */
	@Override
	public void setCurrentBean(final VueBean currentBean)
	{
		final VueBean previousBean = this.currentBean;

		if (this.currentBean != null)
		{
			this.currentBean.getViewer().setActiveView(false);
		}

		this.currentBean = currentBean;

		if (this.currentBean != null)
		{
			this.currentBean.getViewer().setActiveView(true);
		}

		highlightBean(currentBean);

		// Listeners receive the bean that had focus before this change.
		final VueEvent ve = new VueEvent(1, 1, getVueFrame(), previousBean);

		getVueFrame().getVueEventBroadcaster().notifyListeners(ve);
	}

	/**
	 * Get the first bean.
	 */
	public VueBean getFirstBean()
	{
		return firstBean;
	}

	/**
	 * Get the second bean.
	 */
	public VueBean getSecondBean()
	{
		return secondBean;
	}

	/**
	 * Get the compare bean.
	 */
	public CompareVueBean getCompareBean()
	{
		return compareBean;
	}

	/**
	 * Length of one unit of the second file in the units of the first file: 1 when the units of
	 * either file are unset (65535) or both files use the same unit.
	 */
	public double getUnitScale()
	{
		PAN_CtlFileInfo first = getFirstBean().getFileInfo();
		PAN_CtlFileInfo second = getSecondBean().getFileInfo();
		if ((first == null) || (second == null))
		{
			return 1;
		}
		int firstUnits = first.getInsertion().units;
		int secondUnits = second.getInsertion().units;
		if ((firstUnits == 65535) || (secondUnits == 65535) || (firstUnits == secondUnits))
		{
			return 1;
		}
		return Units.convertLengthUnit(1, secondUnits, firstUnits);
	}

	/**
	 * Jump to specific page of each file.
	 */
	public void goToPage(int page_f, int page_s)
	{
		// A page beyond either file's page count aborts the whole call. The value -1 means the
		// page of that file is left unchanged.
		if (page_f > getPageCount(getFirstBean())
				|| page_s > getPageCount(getSecondBean()))
			return;

		PAN_CtlCompareFile compare_model = null;
		if (this.getCompareBean().is3DMode())
		{
			compare_model = (PAN_CtlCompareFile) getCompareBean()
					.getController().get3DController().getVueEntity()
					.getEntityAttributes().getUserAttribute(
							VueModelAttributes.ATTRIB_COMPARE_MODEL);

			// Reset the 3D Comparision results -> this will reset compare
			// bean back to original mode.
			// later, we either
			// - set the original compare model back, if page_s is not changed
			// - change the original compare model, if page_s is different.
			// either ways, this will set the correct model to the compare bean.
			getFirstBean().getController().get3DController().endCompare();
			// In 3D mode the previous compare model is kept before the compare is reset. It is
			// either applied again below or given the new second page.
			getCompareBean().reset3DCompare();
		}

		if ((page_f != -1) && page_f != getFirstBean().getPage())
		{
			getFirstBean().setPage(page_f);
			if (page_s == -1)
			{
				// same second doc, but need to switch pages
				page_s = (compare_model != null) ? compare_model.getPage()
						: getSecondBean().getPage();
			}
		}

		if (page_s != -1)
		{
			boolean changed = compare_model != null;
			boolean setpage = true;
			if (getFirstBean().is3dPage())
			{
				if (compare_model == null)
				{
					compare_model = new PAN_CtlCompareFile(getSecondBean()
							.getDocID());
				}
				compare_model.setPage(page_s);
				// A successful 3D compare sets up the compare bean itself, so the file reload and
				// page set below are skipped.
				if (getFirstBean().getController().get3DController()
						.compare3DFile(compare_model))
				{
					changed = false;
					setpage = false;
					getCompareBean().setup3DCompare();
				}
			}

			if (changed)
			{
				// compare model has been created or changed
				DocID docID = new DocID(compare_model.getDocID()); // DocID copy
				docID.setMockup(false);
				getSecondBean().setFile(docID);
			}

			if (setpage && page_s != getSecondBean().getPage())
			{
				getSecondBean().setPage(page_s);
			}
		}

		autoScale();
		updateTitles();

		getCompareBean().notifyVueEvent(1, 12);

		getVueFrame().getActiveView().setCurrentBean(getCurrentBean());

		// Assumes a focused bean has been set before this is called.
		getCurrentBean().getController().zoomFit();
	}

	@Override
	public String getTitle()
	{
		String title_2;
		if (getVueFrame().getParentFrame() == null)
		{
			title_2 = Resources.loadFrameString("JVUE_SHORTNAME_MAINWINDOW"); //$NON-NLS-1$
		}
		else
		{
			title_2 = Resources.loadFrameString("JVUE_SHORTNAME_SECONDARYWINDOW"); //$NON-NLS-1$
		}
		return title + " - " + title_2; //$NON-NLS-1$
	}

	/**
	 * Specify the title.
	 * 
	 * @param theTitle
	 *            The new window title.
	 */
	public void setTitle(final String theTitle)
	{
		title = theTitle;
	}

	/**
	 * Initialize resources.
	 */
	public void onInit()
	{
		// do nothing, handled in the ctor
	}

	/**
	 * Refresh the view.
	 */
	@Override
	public void refreshView()
	{
		setCurrentBean(firstBean);
		updateTitles();
	}

	/**
	 * Update the titles.
	 */
	public void updateTitles()
	{
		// For a 3D page the second label comes from the compare model, either as set names or as
		// the compared file name. Only the first label is then taken from the bean below.
		final boolean firstIsCmpSets = firstBean.is3dPage();
		boolean bCmpSets = false;
		String fileName = null;

		if (firstIsCmpSets)
		{
			// if the compare bean is is 3d compare set mode then
			// we will get the URL from the compare file
			final PAN_CtlCompareFile cmpfile = (PAN_CtlCompareFile) firstBean
					.getController().get3DController().getVueEntity()
					.getEntityAttributes().getUserAttribute(
							VueModelAttributes.ATTRIB_COMPARE_MODEL);
			{
				if (cmpfile != null)
				{
					if (cmpfile.getFirstSet() != null
							|| cmpfile.getSecondSet() != null)
					{
						Messages.msg("Setting titles from Resources"); //$NON-NLS-1$

						// The first label is given "SET2" and the second "SET1".
						firstLabel.setText(Resources.loadFrameString("SET2")); //$NON-NLS-1$
						secondLabel.setText(Resources.loadFrameString("SET1")); //$NON-NLS-1$
						bCmpSets = true;
					}

					if (!bCmpSets)
					{
						fileName = cmpfile.getDocID().getDocName();

						if (fileName == null)
						{
							Messages.msg("fileName is null, use OriginalUrl"); //$NON-NLS-1$
							fileName = baseName(cmpfile.getDocID()
									.getOriginalUrl());
						}
						secondTitle = fileName;
						Messages.msg("Setting secondTitle to: " + fileName); //$NON-NLS-1$
						secondLabel.setText(fileName);
					}
				}
			}
		}

		if (bCmpSets == false)
		{

			Messages.msg("bCmpSets not null"); //$NON-NLS-1$
			final String firstDMSID = getBeanName(firstBean);
			if (firstDMSID == null)
			{
				Messages.msg("firstDMSID is null"); //$NON-NLS-1$
			}
			fileName = firstDMSID != null ? firstDMSID : baseName(firstBean
					.getFileInfo().getFileName());
			firstTitle = fileName;
			Messages.msg("Setting firstTitle to: " + fileName); //$NON-NLS-1$
			firstLabel.setText(fileName);

			if (!firstIsCmpSets)
			{
				final String secondDMSID = getBeanName(secondBean);
				fileName = secondDMSID != null ? secondDMSID : baseName(secondBean.getFileInfo().getFileName());
				secondTitle = fileName;
				secondLabel.setText(fileName);
			}
		}

		// The resource holds up to three parts, in order: window title, compare label and
		// cannot-compare label. A missing part keeps the current text.
		final StringBuffer sb = Resources
				.loadFrameStringBuffer("COMPARE_RESULT_STRINGS"); //$NON-NLS-1$

		final String cTemp = Resources.nextPart(sb);

		if (cTemp != null)
		{
			title = cTemp;
		}

		final String cTemp2 = Resources.nextPart(sb);

		if (cTemp2 != null)
		{
			compareText = cTemp2;
		}

		final String cTemp3 = Resources.nextPart(sb);

		if (cTemp3 != null)
		{
			cannotCompareText = cTemp3;
		}

		// update the compare title
		if (firstBean.getFileInfo().getType() != secondBean.getFileInfo()
				.getType())
		{ // different types cannot compare

			compareLabel.setText(cannotCompareText);
		}
		else
		{

			compareLabel.setText(compareText);
		}
	}

	/**
	 * Get the name of the bean from the file info.
	 */
	private String getBeanName(final VueBean bean)
	{
		String result = null;
		final PAN_CtlFileInfo fInfo = bean.getFileInfo();
		if (fInfo != null)
		{
			result = fInfo.getDocName();
		}
		return result;
	}

	/**
	 * Get the base name of a filename.
	 */
	String baseName(final String fileName)
	{
		// find the last backslash or slash
		if (fileName.lastIndexOf('\\') != -1)
		{
			return fileName.substring(fileName.lastIndexOf('\\') + 1);
		}
		else
		{
			return fileName.substring(fileName.lastIndexOf('/') + 1);
		}

	}

	private void layoutPanels()
	{
		setLayout(new CompareLayoutManager());

		// Each panel is keyed by its bean's hash code. actionPerformed builds the same key to tell
		// the layout manager which pane to maximize, minimize or restore.
		add("" + firstBean.hashCode(), (Component) firstPanel); //$NON-NLS-1$
		add("" + secondBean.hashCode(), (Component) secondPanel); //$NON-NLS-1$
		add("" + compareBean.hashCode(), (Component) comparePanel); //$NON-NLS-1$
		validate();

	}

	/**
	 * Clean up on exit.
	 */
	@Override
	public void cleanup()
	{
		unregisterListeners();

		removeMouseListeners(self());
		remove((Component) firstPanel);
		remove((Component) secondPanel);
		remove((Component) comparePanel);
		compareBean = null;
		firstBean = null;
		secondBean = null;
	}

	/**
	 * Highlight one of the vue beans, using the highlight to indicate which
	 * bean has focus.
	 */
	void highlightBean(final VueBean whichBean)
	{
		if (whichBean == firstBean)
		{
			firstLabel.setBackground(activeColor);
			secondLabel.setBackground(inactiveColor);
			compareLabel.setBackground(inactiveColor);
		}
		else if (whichBean == secondBean)
		{
			secondLabel.setBackground(activeColor);
			firstLabel.setBackground(inactiveColor);
			compareLabel.setBackground(inactiveColor);
		}
		else if (whichBean == compareBean)
		{
			compareLabel.setBackground(activeColor);
			firstLabel.setBackground(inactiveColor);
			secondLabel.setBackground(inactiveColor);
		}
	}

	/**
	 * Update the title of one of the vue bean panels.
	 */
	void updateBeanTitle(final VueBean whichBean)
	{
		String fileName;

		if (whichBean == firstBean)
		{
			fileName = getBeanName(whichBean);
			firstLabel.setText(fileName != null ? fileName : baseName(whichBean
					.getFileInfo().getFileName()));
		}
		else if (whichBean == secondBean)
		{
			fileName = getBeanName(whichBean);
			secondLabel.setText(fileName != null ? fileName : baseName(whichBean
					.getFileInfo().getFileName()));
		}

		// update the compare title
		if (firstBean.getFileInfo() != null
				&& secondBean.getFileInfo() != null)
		{
			if (firstBean.getFileInfo().getType() != secondBean.getFileInfo()
					.getType())
			{
				// different types cannot compare
				compareLabel.setText(cannotCompareText);
			}
			else
			{
				compareLabel.setText(compareText);
			}
		}
	}

	/**
	 * File load listener.
	 */
	public void onFileEvent(final VueEvent fe)
	{

		final Object some = fe.getSource();

		switch (fe.getEvent())
		{
		case 4:
			// started keeps this setup to a single run, on the first file event where both beans
			// have file info. Later events of this kind do nothing here.
			if (started == 0 && getFirstBean().getFileInfo() != null
					&& getSecondBean().getFileInfo() != null)
			{
				started = 1;
				compareBean.setBackground(Color.black);
				firstBean.showFile(true);
				if (firstBean.getProfile().getBoolean("Options", //$NON-NLS-1$
						"NOVIEWPORTS", false))
				{
					getFirstBean().setTileMode(2);
					getSecondBean().setTileMode(2);
					getFirstBean().getController().zoomFit();
				}

				// Mouse listeners are added only once both files are loaded. Before that, clicks
				// do not change the focused bean.
				addMouseListeners(self());

			}

			break;

		case 5:
			getCompareBean().reRender();
			break;

		case 17:
			if (some instanceof VueBean)
			{
				getCompareBean().reRender();
				// When the pages of the two ECAD files differ, the page of the bean that raised
				// the event is copied to the other bean. That bean's own page change then finds
				// the pages equal, so the exchange stops there.
				if (getFirstBean().getProfile().getBoolean("ECAD", //$NON-NLS-1$
						"COMPARE_PROPAGATE_PAGE", true)
						&& getFirstBean().isEcadPage()
						&& getSecondBean().isEcadPage()
						&& (getSecondBean().getPage() != getFirstBean()
								.getPage()))
				{
					if (some == getFirstBean())
					{
						getSecondBean().setPage(getFirstBean().getPage());
					}
					else if (some == getSecondBean())
					{
						getFirstBean().setPage(getSecondBean().getPage());
					}
				}
			}
			break;

		case 18:

			autoScale();

			if (some instanceof VueBean)
			{
				final VueBean sourceBean = (VueBean) fe.getSource();

				if ((sourceBean == this.firstBean)
						|| (sourceBean == this.secondBean))
				{
					updateBeanTitle(sourceBean);
				}

				// make sure there are two files loaded before
				// refreshing.

				if (getFirstBean().getFileInfo() != null
						&& getSecondBean().getFileInfo() != null)
				{
					getCompareBean().reRender();
				}

			}

			if (isArtworkPair())
			{

				final VueBean bcFirst = getFirstBean();

				final VueBean bcSecond = getSecondBean();

				final PAN_CtlFileInfo cifFirst = bcFirst.getFileInfo();

				VueBean pcbBean = bcSecond;

				// The file with bit 0x100000 set is checked for physical layers. Otherwise the
				// second file is checked.
				if ((cifFirst.getHints() & 0x100000) != 0)
					pcbBean = bcFirst;

				if (hasPhysicalLayer(pcbBean))
					showPcbArtworkDialog();
			}

			break;

		}

	}

	private boolean hasPhysicalLayer(final VueBean bean)
	{
		final Vue2DController controller2D = bean.getController().get2DController();

		// Loads the LAYER entities before they are listed, so the enumeration below is filled in.
		controller2D.forceEntityListLoad(new String[] { "LAYER" }); //$NON-NLS-1$

		final Enumeration eLayers = controller2D.getEntities("LAYER"); //$NON-NLS-1$

		if (eLayers != null)
		{

			while (eLayers.hasMoreElements())
			{

				final Vue2DEntity entLayer = (Vue2DEntity) eLayers.nextElement();

				final String pLayerName = (String) entLayer.getAttribute("Physical Layer"); //$NON-NLS-1$
				// Only a layer whose "Physical Layer" attribute is not blank counts.
				if ((pLayerName != null) && (!pLayerName.trim().equals(""))) //$NON-NLS-1$
					return true;
			}
		}

		return false;
	}

	private void showPcbArtworkDialog()
	{
		try
		{
			// The dialog class is found by name at run time, so this class can be built without
			// it. Any failure to load or show it is logged and ignored.
			final Class artwork_d = Class
					.forName("com.melsanor.ecadaction.dialogs.p"); //$NON-NLS-1
			final Constructor acts_cst = artwork_d.getConstructor(new Class[] { VueFrame.class });
			final Object acts = acts_cst.newInstance(new Object[] { getVueFrame() });

			final Method show_m = artwork_d.getMethod("show", (Class[]) null); //$NON-NLS-1$
			show_m.invoke(acts, (Object[]) null);
		}
		catch (final Exception e)
		{
			Messages.msg("Cann't show PCBArtworkCompareDialog!", e); //$NON-NLS-1$
		}
	}

	private boolean isArtworkPair()
	{

		final PAN_CtlFileInfo first = getFirstBean().getFileInfo();
		final PAN_CtlFileInfo second = getSecondBean().getFileInfo();

		boolean ret = false;

		if ((first != null) && (second != null))
		{

			// True when one file has hint bit 0x100000 and the other has bit 0x1000000, in either
			// order.
			ret = (((first.getHints() & 0x100000) != 0) && ((second.getHints() & 0x1000000) != 0))
					|| (((first.getHints() & 0x1000000) != 0) && ((second.getHints() & 0x100000) != 0));

		}
		return ret;
	}

	/**
	 * View listener.
	 */
	public void onViewEvent(final VueEvent fe)
	{

		// don't process events when mode changes
		if (getCompareBean().isMixedMode())
		{
			return;
		}

		switch (fe.getEvent())
		{

		case 3003:

			if (getFirstBean().getFileInfo() != null
					&& getSecondBean().getFileInfo() != null)
			{
				// Only a view change in the focused bean is spread to the others. This keeps the
				// synced beans from feeding their own changes back.
				if (getCurrentBean() == fe.getSource())
				{
					saveSyncState();
					restoreState(fe.getSource());
				}
			}

			break;

		case 3012:

			if ((getFirstBean() == fe.getSource() || getSecondBean() == fe
					.getSource())
					&& !getCompareBean().is3dPage())
			{

				// reset compare view when either of the 2 views resets itself
				getCompareBean().getViewer().requestRepaint();
			}
			break;

		case 3020:

			if (!(fe.getSource() instanceof VueBean))
			{
				break;
			}

			if (getFirstBean().getFileInfo() != null
					&& getSecondBean().getFileInfo() != null)
			{
				final VueBean bean = getCurrentBean();
				if (bean != null && bean.getViewExtents() != null)
				{
					// Rotation and flip are copied as well only for this event. The flag is
					// cleared once the second target has been synced.
					syncRotation = true;
					saveSyncState();
					restoreState(fe.getSource());
				}
			}

			break;

		case 3023:

			if (getFirstBean().isEcadPage()
					&& getSecondBean().isEcadPage()
					&& getFirstBean()
							.getProfile()
							.getBoolean("ECAD", "COMPARE_PROPAGATE_LAYER", true))
			{ //$NON-NLS-2$
				final Object reference = fe.getSource();
				final PAN_LAYER[] layers_ref = ((VueBean) reference)
						.getLayersState();

				final VueBean targetBean;

				// obtain targetBean
				if (reference == getFirstBean())
				{
					targetBean = getSecondBean();
				}
				else if (reference == getSecondBean())
				{
					targetBean = getFirstBean();
				}
				else
				{
					break;
				}

				// The event source is cast to VueBean above and is expected to be one of the two
				// file beans. Any other source ends the handling of this event above.
				final PAN_LAYER[] layers_target = targetBean.getLayersState();

				if (layersDiffer(layers_ref, layers_target))
				{
					for (int i = 0; i < layers_target.length; i++)
					{
						layers_target[i].setName(layers_ref[i].getName());
						layers_target[i].setState(layers_ref[i].getState());
						layers_target[i].setColor(layers_ref[i].getColor());
						layers_target[i].setPrintable(layers_ref[i]
								.isPrintable());
					}

					// The layer state is applied on the target bean's job group rather than
					// directly in this listener.
					targetBean.getRootJobGroup().add(new Job("Set Layers") //$NON-NLS-1$
					{
						public void doWork()
						{
							targetBean.setLayersState(layers_target);
						};
					});
				}
			}
			break;
		}
	}

	/**
	 * Model listener.
	 */
	public void onModelEvent(final VueModelEvent me)
	{
		if (getFirstBean().is3dPage())
		{
			getFirstBean().getViewer().requestRepaint();
			getSecondBean().getViewer().requestRepaint();
			getCompareBean().getViewer().requestRepaint();
		}
	}

	/**
	 * Returns true only when both arrays have the same length and the same set of names, and at
	 * least one position differs in name, state, colour or printable flag. Null arrays, different
	 * lengths or unmatched names give false, so no copy is made.
	 */
	private boolean layersDiffer(final PAN_LAYER[] layers_1,
			final PAN_LAYER[] layers_2)
	{
		boolean same = true;
		if ((layers_1 == null) || (layers_2 == null)
				|| layers_1.length != layers_2.length)
		{
			same = false;
		}
		else
		{
			// Do all names of first group occurr in second group?
			for (int i = 0; i < layers_1.length; i++)
			{
				boolean found = false;
				final String name_1 = layers_1[i].getName();
				for (int j = 0; j < layers_2.length; j++)
				{
					if (layers_2[j].getName().equals(name_1))
					{
						found = true;
						break;
					}
				}
				if (found == false)
				{
					same = false;
					break;
				}
			}
		}

		boolean differAttr = false;

		if (same == true)
		{ // all names are the same, check for differences
			for (int i = 0; i < layers_1.length; i++)
			{
				// Entries are compared position by position, so the same names in a different
				// order count as a difference, and the copy loop in the caller then overwrites
				// them by index.
				if (!layers_1[i].getName().equals(layers_2[i].getName())
						|| layers_1[i].getState() != layers_2[i].getState()
						|| layers_1[i].getColor() != layers_2[i].getColor()
						|| layers_1[i].isPrintable() != layers_2[i]
								.isPrintable())
				{

					differAttr = true;
					break;
				}
			}
		}

		return (same == true && differAttr == true);
	}

	/**
	 * Redraw when the compare bean's automatic scale and offset applies.
	 */
	public void autoScale()
	{
		if (getCompareBean().autoScaleOffset())
		{
			getSecondBean().redraw();
			getCompareBean().reRender();
		}
	}

	/**
	 * Two transforms count as equal when both are null, or when their x scale and their x and y
	 * translation are close. The y scale and any rotation are not compared.
	 */
	private boolean matricesEqual(final HMatrix a, final HMatrix b)
	{
		if ((a == null) && (b == null))
		{
			return true;
		}
		else if ((a == null) || (b == null))
		{
			return false;
		}

		final double ax = a.getScales().x;
		final double bx = b.getScales().x;
		final PAN_CtlPoint ax_pnt = a.getTranslation(null);
		final PAN_CtlPoint bx_pnt = b.getTranslation(null);

		if (doublesClose(ax, bx) && doublesClose(ax_pnt.x, bx_pnt.x)
				&& doublesClose(ax_pnt.y, bx_pnt.y))
		{
			return true;
		}
		return false;
	}

	private boolean doublesClose(double d1, double d2)
	{
		double diff = Math.abs(d1 - d2);
		if (diff == 0d)
		{
			return true;

		}
		else
		{
			// Relative tolerance of one part in a million, measured against the larger magnitude,
			// so very large and very small scales compare alike. The exact-zero check comes first
			// because it covers both values being zero, where the division would be zero over
			// zero.
			return ((diff / Math.max(Math.abs(d1), Math.abs(d2))) < 0.000001d);
		}
	}

	public void setScaleAndOffset(double scale, double offx, double offy)
	{
		HMatrix wm = new HMatrix();
		wm.scale(scale, true);
		wm.translate(new PAN_CtlPoint(offx, offy), true);

		// The second bean is redrawn only when the new transform differs, so repeated calls with
		// the same values cost nothing.
		if (!matricesEqual(wm, getSecondBean().getUserTransform()))
		{
			getSecondBean().setUserTransform(wm);

			getSecondBean().redraw();
			getCompareBean().reRender();
		}
	}

	public void matchPageSizes()
	{
		PAN_CtlRange pr1 = getFirstBean().getPageSize();
		PAN_CtlRange pr2 = getSecondBean().getPageSize();

		// A page of zero width or height gives an infinite or NaN ratio here, and that value then
		// goes straight into the transform.
		double dx_ratio = pr1.width() / pr2.width();
		double dy_ratio = pr1.height() / pr2.height();
		double r;

		// use the ratio with the larger magnitude
		r = ((Math.abs(dx_ratio) > Math.abs(dy_ratio)) ? dx_ratio : dy_ratio);
		// The offset maps the second page's minimum corner onto the first page's minimum corner
		// after scaling. For example, 10 - 5 * 2 = 0.
		double minx = pr1.min.x - (pr2.min.x * r);
		double miny = pr1.min.y - (pr2.min.y * r);

		HMatrix wm = new HMatrix();
		wm.scale(r, true);
		wm.translate(new PAN_CtlPoint(minx, miny), true);
		getSecondBean().setUserTransform(wm);
		getSecondBean().getController().zoomFit(true, true);
		getCompareBean().reRender();
	}

	/**
	 * Records which bean the sync starts from and queues the other two as targets, at most two.
	 * While a sync is running, further calls are ignored until restoreState finishes and clears
	 * savedBean.
	 */
	private void saveSyncState()
	{
		// If already in progress return
		if (savedBean != null)
			return;

		savedBean = getCurrentBean();
		if (firstBean != savedBean)
			pendingBeanA = firstBean;
		if (secondBean != savedBean)
		{
			if (pendingBeanA == null)
				pendingBeanA = secondBean;
			else
				pendingBeanB = secondBean;
		}
		if (compareBean != savedBean)
			pendingBeanB = compareBean;
	}

	/**
	 * The argument is not used. Targets are taken from the queue filled by saveSyncState.
	 */
	private void restoreState(final Object object)
	{

		if (savedBean == null)
			return;

		if (pendingBeanA != null)
		{
			syncViewTo(pendingBeanA);
			pendingBeanA = null;
		}

		if (pendingBeanB != null)
		{
			syncViewTo(pendingBeanB);
			if (syncRotation)
			{
				syncRotation = false;
			}
			pendingBeanB = null;
			// savedBean is cleared only once the second target has been synced. If there is no
			// second target, the saved state stays set and later saveSyncState calls return early.
			savedBean = null;
		}
		highlightBean(getCurrentBean());
	}

	/**
	 * Copies the saved bean's view onto the target. The view is first mapped through the saved
	 * bean's user transform into shared coordinates, then through the inverse of the target's
	 * transform into the target's own coordinates.
	 */
	private void syncViewTo(final VueBean bean)
	{

		final PAN_CtlRange extents;

		// Rotation and flip are copied before the extents so that the extents are applied to the
		// target's final orientation.
		if (syncRotation)
		{

			final int rotation = savedBean.getRotate();
			final int flip = savedBean.getFlip();

			if (bean.getRotate() != rotation)
				bean.setRotate(rotation);

			if (bean.getFlip() != flip)
				bean.setFlip(flip);

		}

		// Get the view extents, and convert them from the saved bean
		// coordinates to something appropriate for the target.

		extents = savedBean.getViewExtents();

		// either user transform may not be set yet

		final HMatrix userTransformSaved = savedBean.getUserTransform();
		if (userTransformSaved != null)
			TransformUtil.transformRange(userTransformSaved, extents);

		final HMatrix userTransformTarget = bean.getUserTransform();
		if (userTransformTarget != null)
			TransformUtil.transformRange(userTransformTarget.invert(), extents);

		// Next, make sure the view has the same flip as the saved bean.

		final PAN_CtlRange pageSize = bean.getPageSize();

		// If the sign of x and y has changed, swap min and max of x and y
		// to maintain the original flip state.

		if (pageSize.width() * extents.width() < 0)
			extents.swapX();

		if (pageSize.height() * extents.height() < 0)
			extents.swapY();

		// Now set the view of the target bean.

		bean.setViewExtents(extents);
	}

	public void setAdditionsEnabled(final boolean on)
	{
		getCompareBean().enableAdditions(on);
	}

	public void setDeletionsEnabled(final boolean on)
	{
		getCompareBean().enableDeletions(on);
	}

	public void setUnchangedEnabled(final boolean on)
	{
		getCompareBean().enableUnchanged(on);
	}

	public void mousePressed(final MouseEvent e)
	{
		final VueBean evtBean = beanFromComponent(e.getSource());
		if (evtBean != this.getCurrentBean()) 
		{
			// A click outside any known pane yields null, which clears the focus and leaves every
			// label highlight as it was.
			this.setCurrentBean(evtBean);
		}
	}

	public void mouseReleased(final MouseEvent e)
	{
	}

	public void mouseEntered(final MouseEvent e)
	{
	}

	public void mouseExited(final MouseEvent e)
	{
	}

	public void mouseClicked(final MouseEvent e)
	{
	}

	public void mouseMoved(final MouseEvent e)
	{
	}

	public void mouseDragged(MouseEvent e)
	{
	}

	private void addMouseListeners(final MouseListener m)
	{
		addListenerTo(getFirstBean(), m);
		addListenerTo(getSecondBean(), m);
		addListenerTo(getCompareBean(), m);
	}

	/**
	 * Add a mouse listener to each component of a bean
	 * 
	 * @param vueBean
	 *            the bean
	 * @param m
	 *            the listener
	 */
	private void addListenerTo(final VueBean vueBean, final MouseListener m)
	{
		final Component[] comps = vueBean.getComponents();
		for (int i = 0; i < comps.length; i++)
		{
			comps[i].addMouseListener(m);
		}
	}

	/**
	 * Remove a mouse listener from the components of the first bean
	 * 
	 * @param m
	 *            The listener
	 */
	private void removeMouseListeners(final MouseListener m)
	{
		// Only the first bean's components are detached, although addMouseListeners attached the
		// listener to all three beans.
		final Component[] comps = getFirstBean().getComponents();
		for (int i = 0; i < comps.length; i++)
		{
			comps[i].removeMouseListener(m);
		}

	}

	@Override
	public MouseListener setMouseListener2(MouseListener ml)
	{
		getFirstBean().setMouseListener(ml);
		getSecondBean().setMouseListener(ml);
		getCompareBean().setMouseListener(ml);
		// These always return null rather than any previous listener.
		return null;
	}

	@Override
	public MouseMotionListener setMouseMotionListener2(MouseMotionListener mml)
	{
		getFirstBean().setMouseMotionListener(mml);
		getSecondBean().setMouseMotionListener(mml);
		getCompareBean().setMouseMotionListener(mml);
		return null;
	}

	@Override
	public void clearMouseListeners()
	{
		getFirstBean().setMouseListener(null);
		getFirstBean().setMouseMotionListener(null);
		getSecondBean().setMouseListener(null);
		getSecondBean().setMouseMotionListener(null);
		getCompareBean().setMouseListener(null);
		getCompareBean().setMouseMotionListener(null);
	}

	/**
	 * Get the VueBean correcsponding to a component (needed to get the vueBean
	 * corresponding to the component receiving a mouse/key event)
	 * 
	 * @param component
	 *            the component
	 * @return the corresponding bean, or null
	 */
	private VueBean beanFromComponent(final Object component)
	{
		// A component placed directly in a bean maps to that bean. Otherwise the title label or
		// pane panel decides, and anything else gives null.
		final Component compo = (Component) component;
		final Container parent = compo.getParent();
		VueBean rValue = null;

		if (parent instanceof VueBean)
		{
			rValue = (VueBean) parent;
		}
		else
		{
			if (compo == firstLabel || parent == firstPanel)
			{
				rValue = firstBean;
			}
			else if (compo == secondLabel || parent == secondPanel)
			{
				rValue = secondBean;
			}
			else if (compo == compareLabel || parent == comparePanel)
			{
				rValue = compareBean;
			}
		}

		return rValue;
	}

	/**
	 * Set the client cursor on all beans.
	 */
	@Override
	public void setClientCursor2(final Cursor aCursor)
	{
		getFirstBean().setClientCursor(aCursor);
		getSecondBean().setClientCursor(aCursor);
		getCompareBean().setClientCursor(aCursor);
	}

	/**
	 * Action listener for compare buttons events (maximize, minimize and
	 * restore)
	 */
	public void actionPerformed(final ActionEvent e)
	{
		// get the bean
		final Component comp = (Component) e.getSource();
		// The button sits in the button panel, which sits in the title bar. Two getParent calls
		// reach the title bar, whose parent is the pane that beanFromComponent recognises.
		final Container parent = comp.getParent().getParent();
		final VueBean eBean = beanFromComponent(parent);

		if (eBean == null)
		{
			return;
		}
		final String beanKey = eBean.hashCode() + ""; //$NON-NLS-1$

		// Maximize bean
		if (e.getActionCommand().equals("MAXIMIZE")) //$NON-NLS-1$
		{
			// The bean is hidden while the layout changes and shown again afterwards, whether or
			// not the layout manager accepted the change.
			eBean.setVisible(false);
			if (((CompareLayoutManager) getLayout()).maximizeWindow(beanKey,
					eBean) == true)
			{
				((CompareLayoutManager) getLayout()).setOtherWindowsVisible(
						beanKey, false);
				eBean.setVisible(true);
				getVueFrame().getApp().validate();
			}
			eBean.setVisible(true);
		}

		// Minimize Bean
		else if (e.getActionCommand().equals("MINIMIZE")) //$NON-NLS-1$
		{
			eBean.setVisible(false);
			if (((CompareLayoutManager) getLayout()).minimizeWindow(beanKey,
					eBean) == true)
			{
				((CompareLayoutManager) getLayout()).setOtherWindowsVisible(
						beanKey, true);
				getVueFrame().getApp().validate();
			}
		}

		// Restore bean
		else if (e.getActionCommand().equals("RESTORE")) //$NON-NLS-1$
		{
			eBean.setVisible(false);
			if (((CompareLayoutManager) getLayout()).restoreWindow(beanKey,
					eBean, this) == true)
			{
				((CompareLayoutManager) getLayout()).setOtherWindowsVisible(
						beanKey, true);
				eBean.setVisible(true);
				getVueFrame().getApp().validate();
			}
			eBean.setVisible(true);
		}
	}

	/**
	 * Register all listeners.
	 */
	private void registerListeners()
	{
		// register view, model and file listeners
		final VueFrame clFrame = getVueFrame();
		if (clFrame != null)
		{
			clFrame.getVueEventBroadcaster().addViewListener(this);
			clFrame.getVueEventBroadcaster().addModelListener(this);
			clFrame.getVueEventBroadcaster().addFileListener(this);
		}
	}

	/**
	 * Unregister all listeners.
	 */
	private void unregisterListeners()
	{
		final VueFrame clFrame = getVueFrame();
		if (clFrame != null)
		{
			clFrame.getVueEventBroadcaster().removeViewListener(this);
			clFrame.getVueEventBroadcaster().removeModelListener(this);
			clFrame.getVueEventBroadcaster().removeFileListener(this);
		}
	}

	public PAN_CtlCompareFile getCompareFile()
	{

		if (getCurrentBean().is3dPage())
		{

			return (PAN_CtlCompareFile) this.getCurrentBean().getController()
					.get3DController().getVueEntity().getEntityAttributes()
					.getUserAttribute(VueModelAttributes.ATTRIB_COMPARE_MODEL);

		}

		return null;

	}

	public int getCurrentPage()
	{
		if (getSecondBean() == getCurrentBean())
		{
			// For the second bean the page is taken from the 3D compare model when the focused
			// bean has one, because the loaded file may not show it.
			final PAN_CtlCompareFile cfile = getCompareFile();
			if (cfile == null)
				return getSecondBean().getPage();
			else
				return cfile.getPage();
		}
		return getCurrentBean().getPage();
	}

	public com.melsanor.core.PAN_CtlFileInfo getCurrentFileInfo()
	{
		if (getSecondBean() == getCurrentBean())
		{
			final PAN_CtlCompareFile cfile = getCompareFile();
			if (cfile != null)
			{
				return cfile.getFileInfo();
			}
		}
		return getCurrentBean().getFileInfo();
	}

	public String getFirstTitle()
	{
		return firstTitle;
	}

	public String getSecondTitle()
	{
		return secondTitle;
	}

	public int getPageCount(final VueBean vb)
	{
		if (vb == getSecondBean())
		{
			// The compare model is looked up from the focused bean, not from vb.
			final PAN_CtlCompareFile cfile = getCompareFile();
			if (cfile != null)
			{
				return cfile.getFileInfo().getPagesNumber();
			}
		}
		return vb.getFileInfo().getPagesNumber();
	}

	void setUserData(Object data)
	{
		userData = data;
	}

	Object getUserData()
	{
		return userData;
	}
}
