/*
 * Builds a property page of 3D viewer options from combo boxes, check boxes, a text field and a
 * slider, arranged as titled panels in a left and a right column. setConfiguration keeps a
 * reference to an SMConfiguration and loads its values into the controls. updateProperties later
 * calls applyToConfiguration, which writes the control states back into that same object. Most
 * combo indices are stored as they are, but mesh resolution and digit count are offset by one.
 * validateProperties checks the tree level text, and the action listener opens the color and PMI
 * filter dialogs.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.dialogs.units.event.UnitChangeDispatcher;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.vueaction.dialogs.PropertyPageBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.StringTokenizer;

public class SMOptions extends PropertyPageBase implements ActionListener
{

	/**
	 * Number of entries in the decimal digits combo; buildControls fills it with "1" through "18",
	 * so index i stands for i + 1 digits.
	 */
	private static final int DIGIT_COUNT = 18;

	/**
	 * Rendering mode codes; applyToConfiguration stores the dynamic rendering combo index
	 * directly, so a name's position in RENDER_MODE_NAMES is the value written.
	 */
	public static final int RENDER_CURRENT_MODE = 0;
	public static final int RENDER_FLAT_SHADING = 1;
	public static final int RENDER_WIRE_POLYGONS = 2;
	public static final int RENDER_WIRE_FRAME = 3;
	public static final int RENDER_POINTS = 4;
	public static final int RENDER_FAST_FRAME = 6;
	public static final int RENDER_BOUNDING_BOX = 5;

	/**
	 * Resource keys that fillComboBox looks up in order; the array order fixes the combo indices
	 * read from and written to the configuration.
	 */
	public static final String[] RENDER_MODE_NAMES =
	{"CURRENT_MODE", "FLAT_SHADING", "WIRE_POLYGONS", "DM_WIRE_FRAME", "DM_POINTS", "DM_FAST_FRAME", "DM_BOUNDING_BOX"};

	public static final int HIGHLIGHT_BBOX = 0;
	public static final int HIGHLIGHT_ENTCOLOR = 1;

	public static final String[] HIGHLIGHT_MODE_NAMES =
	{"BBOX", "ENTCOLOR"};

	/**
	 * Mesh resolution positions in the combo; the configuration holds these plus one, so MESH_LOW
	 * is stored as 1 and MESH_VERYHIGH as 4.
	 */
	public static final int MESH_LOW = 0;
	public static final int MESH_MEDIUM = 1;
	public static final int MESH_HIGH = 2;
	public static final int MESH_VERYHIGH = 3;

	public static final String[] MESH_RES_NAMES =
	{"LOW", "MEDIUM", "HIGH", "VERYHIGH"};

	public static final String[] PMI_STYLE_NAMES =
	{"NATIVESETTINGS", "3D", "FLATTOSCREEN"};

	public static final String[] VISIBILITY_NAMES =
	{"DEFAULTVISIBILITY", "ALLVISIBLE", "ALLINVISIBLE"};

	private ComboBoxUnit unitsManager;

	private CComboBox unitsCombo;

	private CComboBox dynRenderingCombo;

	private CComboBox highlightCombo;

	private CComboBox meshResCombo;

	private CComboBox pmiStyleCombo;

	private CComboBox digitsCombo;
	
	private CComboBox initialVisibilityCombo;

	private CButton colorOptionsButton;

	private CButton pmiFilterButton;

	private CCheckBox smoothShadingBox;

	private CCheckBox backFaceRemovalBox;

	private CCheckBox lineStyleBox;

	private CCheckBox preciseHiddenLineBox;

	private CCheckBox showAxesBox;

	private CCheckBox triStripBox;

	private CCheckBox unusedBox;

	private CCheckBox dynamicLoadManagerBox;

	private CCheckBox manipAlignCurUcsBox;

	private CTextField expandTreeLevelField;

	// local copies of configuration.
	private SMConfiguration configuration;

	/**
	 * Holds the result of calling duplicate() on the configuration's color profile, set in
	 * setConfiguration; the color dialog receives this object, and applyToConfiguration stores it
	 * back as the profile.
	 */
	private SMColorsConfiguration colorsConfiguration;

	//
	// Control panel for frame rate settings
	//
	private CSlider frameRateSlider;

	private CLabel lowLabel;

	private CLabel highLabel;


	/**
	 * Controls are built in the constructor, so every control field is non-null once construction
	 * returns.
	 */
	public SMOptions( VueBasicDialog owner )
	{
		super( owner );
		buildControls();
	}

	protected void buildControls()
	{
		dynRenderingCombo = GUIFactory.createComboBox();
		fillComboBox( dynRenderingCombo, RENDER_MODE_NAMES );

		highlightCombo = GUIFactory.createComboBox();
		fillComboBox( highlightCombo, HIGHLIGHT_MODE_NAMES );

		meshResCombo = GUIFactory.createComboBox();
		fillComboBox( meshResCombo, MESH_RES_NAMES );

		pmiStyleCombo = GUIFactory.createComboBox();
		fillComboBox( pmiStyleCombo, PMI_STYLE_NAMES );

		initialVisibilityCombo = GUIFactory.createComboBox();
		fillComboBox( initialVisibilityCombo, VISIBILITY_NAMES );

		// ComboBoxUnit manages the items and selection of the units combo, using the list returned
		// by Units.getList.
		int[] unitList = Units.getList( UnitConstants.UNIT_TABLE, 1 );
		unitsCombo = GUIFactory.createComboBox();
		unitsManager = new ComboBoxUnit( unitsCombo, 1, unitList, new UnitChangeDispatcher(), 16 );

		digitsCombo = GUIFactory.createComboBox();
		// Post-increment means the test sees 0 to 17 while the body sees 1 to 18, giving eighteen
		// items "1" to "18" in order.
		int count = 0;
		while ( count++ < DIGIT_COUNT )
		{
			digitsCombo.addItem( new Integer( count ).toString() );
		}

		pmiFilterButton = createButton( "PMI_FILTERING_" );
		colorOptionsButton = createButton( "COLOR_OPTIONS_" );

		smoothShadingBox = createCheckBox( "SMOUTH_SHADING" );
		backFaceRemovalBox = createCheckBox( "BACK_FACE_RMOVAL" );
		lineStyleBox = createCheckBox( "LINESTYLE" );
		preciseHiddenLineBox = createCheckBox( "PRECISE_HIDDEN_LINE" );
		showAxesBox = createCheckBox( "SHOW_GLOBAL_AXES" );
		triStripBox = createCheckBox( "TRISTRIP" );
		unusedBox = GUIFactory.createCheckBox();
		dynamicLoadManagerBox = createCheckBox( "LOAD_MANAGER" );
		// These two check boxes and the two buttons register this page as listener;
		// actionPerformed opens dialogs only for the buttons.
		dynamicLoadManagerBox.addActionListener( this );
		manipAlignCurUcsBox = createCheckBox( "MANIPALIGNWITHUCS" );
		manipAlignCurUcsBox.addActionListener( this );
		// Starts at 3 until setConfiguration replaces it with the stored level.
		expandTreeLevelField = GUIFactory.createTextField( Integer.toString( 3 ));
		expandTreeLevelField.setColumns( 8 );

		lowLabel = createLabel( "LOW" );
		highLabel = createLabel( "HIGH" );

		frameRateSlider = GUIFactory.createSlider();
		// The slider runs from 0 to 10, and its value goes unchanged to setPreferredFrameRate.
		frameRateSlider.setIntRange( 0, 10 );
		frameRateSlider.setPreferredSize( new Dimension( 160, 20 ) );

		// The page panel receives the left column (display, frame rate) and then the right column
		// (measure, model tree, manipulator, model, buttons), in that order.
		getPanel().setLayout( new StackLayout( 2 ) );

		CPanel displayPanel = createDisplayPanel();
		CPanel frameRatePanel = createFrameRatePanel();

		CPanel leftColumn = GUIFactory.createPanel( new StackLayout( 1, 0, 10, 10 ) );
		leftColumn.setBorder( null );

		leftColumn.add( displayPanel );
		leftColumn.add( frameRatePanel );

		CPanel measurePanel = createMeasurePanel();
		CPanel modelPanel = createModelPanel();
		CPanel manipulatorPanel = createManipulatorPanel();
		CPanel modelTreePanel = createModelTreePanel();

		CPanel buttonPanel = GUIFactory.createPanel( new StackLayout( 1, 5, 10, 10 ) );
		buttonPanel.setBorder( GUIFactory.createEmptyBorder( new Insets( 5, 0, 10, 0 ) ) );
		buttonPanel.add( pmiFilterButton );
		pmiFilterButton.addActionListener( this );
		buttonPanel.add( colorOptionsButton );
		colorOptionsButton.addActionListener( this );

		CPanel rightColumn = GUIFactory.createPanel( new StackLayout( 1, 0, 10, 10 ) );
		rightColumn.setBorder( null );
		rightColumn.add( measurePanel );
		rightColumn.add( modelTreePanel );
		rightColumn.add( manipulatorPanel );
		rightColumn.add( modelPanel );

		rightColumn.add( buttonPanel );

		getPanel().add( leftColumn );
		getPanel().add( rightColumn );
	}

	protected CPanel createDisplayPanel()
	{
		CPanel panel = GUIFactory.createPanel( new StackLayout( 1, 5, 5, 5 ) );
		panel.setBorder( GUIFactory.createTitledBorder( getResource( "DISPLAY" ) ) );
		panel.add( smoothShadingBox );
		panel.add( backFaceRemovalBox );
		panel.add( showAxesBox );
		panel.add( triStripBox );
		// Each caption label is added just before the combo it names, so caption and control
		// alternate down the stack.
		panel.add( createLabel( "DYN_RENDERING" ) );
		panel.add( dynRenderingCombo );
		panel.add( createLabel( "HIGHLIGHT_SELCTION" ) );
		panel.add( highlightCombo );
		panel.add( createLabel( "DEF_MESH_RES" ) );
		panel.add( meshResCombo );
		panel.add( createLabel( "PMI_TEXT_RENDERING_STYLE_" ) );
		panel.add( pmiStyleCombo );

		return panel;
	}

	protected CPanel createFrameRatePanel()
	{
		CPanel panel = GUIFactory.createPanel( new BorderLayout() );

		panel.setBorder( GUIFactory.createTitledBorder( getResource( "FRAME_RATE" ) ) );

		CPanel labelPanel = GUIFactory.createPanel( new BorderLayout() );
		labelPanel.setBorder( null );
		labelPanel.add( lowLabel, BorderLayout.LINE_START );
		labelPanel.add( highLabel, BorderLayout.LINE_END );

		panel.add( labelPanel, BorderLayout.PAGE_START );
		panel.add( frameRateSlider, BorderLayout.CENTER );
		return panel;
	}

	protected CPanel createMeasurePanel()
	{
		CPanel panel = GUIFactory.createPanel( new StackLayout( 2, 0, 10, 10 ) );
		panel.setBorder( GUIFactory.createTitledBorder( getResource( "MEASURE" ) ) );
		CLabel label = createLabel( "DEF_UNITS" );
		panel.add( createLabel( "DECIMAL_DIGITS" ) );
		panel.add( digitsCombo );
		panel.add( label );
		panel.add( unitsCombo );
		return panel;
	}

	protected CPanel createModelPanel()
	{
		CPanel panel = GUIFactory.createPanel( new StackLayout( 1, 0, 5, 5 ) );
		panel.setBorder( GUIFactory.createTitledBorder( getResource( "MODEL" ) ) );
		panel.add( dynamicLoadManagerBox );
		panel.add( createLabel("INITIALVISIBILITY") );
		panel.add( initialVisibilityCombo );
		return panel;
	}

	protected CPanel createModelTreePanel()
	{
		CPanel panel = GUIFactory.createPanel( new StackLayout( 2, 0, 10, 10 ) );
		panel.setBorder( GUIFactory.createTitledBorder( getResource( "MODELTREE" ) ) );
		panel.add( createLabel( "TREELEVEL" ) );
		panel.add( expandTreeLevelField );
		return panel;
	}

	protected CPanel createManipulatorPanel()
	{
		CPanel panel = GUIFactory.createPanel( new StackLayout( 1, 0, 5, 5 ) );
		panel.setBorder( GUIFactory.createTitledBorder( getResource( "MANIPULATOR" ) ) );
		panel.add( manipAlignCurUcsBox );
		return panel;
	}

	public void setReadOnly( boolean readOnly )
	{
		// Only true has an effect: it disables the listed controls. False leaves every enabled
		// state as it is, and the slider and the two buttons are never touched.
		if ( readOnly )
		{
			unitsCombo.setEnabled( false );
			dynRenderingCombo.setEnabled( false );
			highlightCombo.setEnabled( false );
			meshResCombo.setEnabled( false );
			pmiStyleCombo.setEnabled( false );
			digitsCombo.setEnabled( false );
			initialVisibilityCombo.setEnabled( false );
			smoothShadingBox.setEnabled( false );
			backFaceRemovalBox.setEnabled( false );
			lineStyleBox.setEnabled( false );
			preciseHiddenLineBox.setEnabled( false );
			showAxesBox.setEnabled( false );
			triStripBox.setEnabled( false );
			unusedBox.setEnabled( false );
			dynamicLoadManagerBox.setEnabled( false );
			manipAlignCurUcsBox.setEnabled( false );
			expandTreeLevelField.setEnabled( false );
		}
	}

	public SMColorsConfiguration getColorsConfiguration()
	{
		return this.colorsConfiguration;
	}

	private void setColorsConfiguration( SMColorsConfiguration config )
	{
		this.colorsConfiguration = config;
	}

	void applyToConfiguration()
	{
		// Before setConfiguration has run there is no target object, so nothing is written.
		if (configuration == null)  return;
		
		configuration.setSmoothShading( this.smoothShadingBox.isSelected() );
		configuration.setBackFaceRemoval( this.backFaceRemovalBox.isSelected() );
		configuration.setAxesShow( this.showAxesBox.isSelected() );
		configuration.enableTriStrip( this.triStripBox.isSelected() );
		configuration.setDynRendering( this.dynRenderingCombo.getSelectedIndex() );
		configuration.setSelHighlight( this.highlightCombo.getSelectedIndex() );
		// Combo positions start at 0 while stored values start at 1: MEDIUM at index 1 is saved as
		// 2, and digits index 4, which shows "5", is saved as 5.
		configuration.setDefMeshRes( this.meshResCombo.getSelectedIndex() + 1 );
		configuration.setDigitNumber( this.digitsCombo.getSelectedIndex() + 1 );
		configuration.setColorProfile( getColorsConfiguration() );
		configuration.setDynamicLoadManager( this.dynamicLoadManagerBox.isSelected() );
		configuration.setManipulatorAlignedWithCurUCS( this.manipAlignCurUcsBox.isSelected() );
		// Non-numeric text makes valueOf throw. The exception is swallowed, the tree level stays
		// as it was, and the remaining settings are still written.
		try
		{
			configuration.setExpandTreeLevel( Integer.valueOf( expandTreeLevelField.getText() ).intValue() );
		}
		catch ( Exception ex )
		{}
		configuration.setInitialVisibility( this.initialVisibilityCombo.getSelectedIndex() );
		configuration.setPreferredFrameRate( this.frameRateSlider.getIntValue() );
		configuration.setPmiRenderingStyle( this.pmiStyleCombo.getSelectedIndex() );
	}

	public SMConfiguration getConfiguration()
	{
		return this.configuration;
	}

	/**
	 * The argument must not be null, because its getters are called right after it is kept. Later
	 * edits are written back into this same object by applyToConfiguration.
	 */
	public void setConfiguration( SMConfiguration configuration )
	{
		this.configuration = configuration;

		this.smoothShadingBox.setSelected( configuration.isSmoothShading() );
		this.backFaceRemovalBox.setSelected( configuration.isBackFaceRemoval() );
		this.showAxesBox.setSelected( configuration.isAxesShow() );
		this.triStripBox.setSelected( configuration.isTriStripEnabled() );
		this.dynRenderingCombo.setSelectedIndex( configuration.getDynRendering() );
		this.highlightCombo.setSelectedIndex( configuration.getSelHighlight() );
		int defaultRes = configuration.getDefMeshRes();
		try
		{
			// Stored resolution 1 to 4 becomes index 0 to 3. An exception from setSelectedIndex is
			// reported through Messages.error, and the rest of the fields still load.
			this.meshResCombo.setSelectedIndex( defaultRes - 1 );
		}
		catch ( Exception e )
		{
			Messages.error( "Wrong mesh resolutuion ... " + e );
		}

		// A stored digit count n selects index n - 1, which is the item showing n.
		this.digitsCombo.setSelectedIndex( configuration.getDigitNumber() - 1 );
		// The page keeps what duplicate() returns, not the profile object returned by
		// getColorProfile.
		setColorsConfiguration( ( configuration.getColorProfile() ).duplicate() );
		boolean manipAlignedWithUCS = configuration.isManipulatorAlignedwithCurUCS();
		this.manipAlignCurUcsBox.setSelected( manipAlignedWithUCS );

		int expandTreeLevel = configuration.getExpandTreeLevel();
		this.expandTreeLevelField.setText( new Integer( expandTreeLevel ).toString() );

		boolean dynamicLoadManager = configuration.isDynamicLoadManager();
		this.dynamicLoadManagerBox.setSelected( dynamicLoadManager );
		
		this.initialVisibilityCombo.setSelectedIndex( configuration.getInitialVisibility() );
		
		this.frameRateSlider.setIntValue( configuration.getPreferredFrameRate() );
		this.pmiStyleCombo.setSelectedIndex( configuration.getPmiRenderingStyle() );
	}

	@Override
	public void selectNotify()
	{
	}

	@Override
	public void updateProperties()
	{
		applyToConfiguration();
	}

	@Override
	public boolean validateProperties()
	{
		// Only an integer from 1 to 20 passes. For example, "25" or "abc" sets notInt, shows
		// ENTERRANGEINT with "1" and "20" as arguments, and returns false.
		boolean notInt = false;
		try
		{
			int tempInt = Integer.valueOf( expandTreeLevelField.getText() ).intValue();
			if ( ( tempInt >= 1 ) && ( tempInt <= 20 ) )
			{
				return true;
			}
			else
			{
				notInt = true;
			}
		}
		catch ( NumberFormatException ex )
		{
			notInt = true;
		}

		if ( notInt )
		{
			showRangeWarning( "ENTERRANGEINT", new String[] {"1","20"}, expandTreeLevelField );
			return false;
		}

		return false;
	}

	@Override
	public void setProperties( Object obj )
	{
	}

	/**
	 * Shows the warning through the dialog, then focuses the field and selects its text so the
	 * user can retype it. A null message does nothing, and a null field skips the focus step.
	 */
	private void showRangeWarning( String msg, Object[] values, CTextComponent tc )
	{
		if ( msg != null )
		{
			getDialog().showWarning( msg, values );
			if ( tc != null )
			{
				tc.requestFocus();
				tc.selectAll();
			}
		}
	}

	@Override
	public String getTitle()
	{
		// Returns fixed text here, not a resource lookup like the other captions.
		return "3D";
	}

	/* ****************************************************** */
	/* ActionListener */
	/* ****************************************************** */
	@Override
	public void actionPerformed( ActionEvent e )
	{
		// Compared by identity against the controls this page registered in buildControls.
		Object comp = e.getSource();
		if ( comp == this.colorOptionsButton )
		{
			// The dialog gets the same color configuration object that applyToConfiguration later
			// stores as the color profile.
			SMVueColorOptionDialog guidedDlg = new SMVueColorOptionDialog( getDialog(), getColorsConfiguration() );
			guidedDlg.show();
		}
		else if ( comp == this.dynamicLoadManagerBox )
		{
		}
		else if ( comp == this.pmiFilterButton )
		{
			SMVuePMIFilterDialog guidedDlg = new SMVuePMIFilterDialog( getDialog() );
			guidedDlg.show();
		}

		return;
	}

	private void fillComboBox( CComboBox cb, String[] base_names )
	{
		// A failed lookup or add is swallowed and that item is skipped, so later items shift up
		// one index. Indices match the name arrays only when every lookup succeeds.
		for ( int i = 0; i < base_names.length; i++ )
		{
			try
			{
				cb.addItem( getResource( base_names[i] ) );
			}
			catch ( Throwable ex )
			{}
		}
	}

	/* ****************************************************** */
	/*                                                        */
	/*       Loading button icons                             */
	/*                                                        */
	/* ****************************************************** */
	protected void loadButtonIcon( CButton button, String resKey )
	{
		CIcon icon = null;
		String localRes = getResource( resKey );
		// A package prefix exists only if the class name contains '/'. For a dotted name,
		// lastIndexOf returns -1, pkgName stays null and the first attempt is skipped.
		int lastPtrPos = getClass().getName().lastIndexOf( '/' );
		String pkgName = null;

		if ( lastPtrPos != -1 )
		{
			pkgName = getClass().getName().substring( 0, lastPtrPos ) + "/";
		}

		// first attempt
		if ( pkgName != null )
		{
			icon = IconCache.loadIcon( "URL:"+pkgName + localRes );
		}

		// second attempt: path built from the class name's package parts
		if ( icon == null )
		{
			// Every token except the last is appended with a trailing slash. For a class a.b.C
			// with no '/', tCount is 3, the loop appends "a/" and "b/", and the path becomes
			// "/a/b/images/" plus the resource value.
			StringTokenizer tokenizer = new StringTokenizer( getClass().getName(), "." );

			int tCount = tokenizer.countTokens();
			String rPackage;

			rPackage = ( pkgName == null ) ? "/" : "URL:"+pkgName;

			int i = 1;
			while ( i++ < tCount )
			{
				rPackage += tokenizer.nextToken() + "/";
			}

			rPackage += "images/" + localRes;
			icon = IconCache.loadIcon( rPackage );
		}
		// third attempt
		if ( icon == null )
		{
			// Last fallback under "3d/". If this also returns null, only a debug message is logged
			// and the button keeps its current icon.
			icon = IconCache.loadIcon( "3d/" + localRes );
		}

		if ( icon == null )
		{
			Messages.debugMsg( "icon not found from download path" );
		}
		else
		{
			button.setIcon( icon );
		}
	}

	private CButton createButton( String key )
	{
		// Controls are built by the dialog returned by getDialog(), which receives the resource
		// key used for their text.
		VueBasicDialog dlg = getDialog();
		return dlg.buildButton( key );
	}

	private CCheckBox createCheckBox( String key )
	{
		VueBasicDialog dlg = getDialog();
		return dlg.buildCheckBox( key );
	}

	private CLabel createLabel( String key )
	{
		VueBasicDialog dlg = getDialog();
		return dlg.buildLabel( key );
	}
}
