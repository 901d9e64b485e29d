/*
 * Drives a non-modal dialog that places and configures a section plane through an
 * SMActionViewSection and shows the summed area of the shaded section faces. The plane combo
 * either sets a coordinate-axis normal of the active coordinate system, starts entity picking
 * through a SnapTool whose hits arrive in onSelection, or opens a plane entry dialog. The slider
 * then places the plane as a fraction 0..1 across the slightly enlarged bounding box of the
 * sectioned entities, and the cut combo selects which side or edges are shown. setupDialog works
 * the other way, mapping SectioningOptions back onto the controls. Two flags each swallow one
 * event caused by the dialog's own control updates.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.SectioningOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueSectioning;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.smaction.SMActionViewSection;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.smaction.profiles.SectionViewProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueMouseToolManager;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.util.Enumeration;
import java.util.EventObject;

import javax.swing.JOptionPane;
import javax.swing.WindowConstants;

public final class SMVueSectionDialog
    extends SMVueUnitDialog
    implements CChangeListener, SnapListener
{
	/**
	 * EXPORT has no entry in BUTTON_LABELS, which holds only the labels for ids 0 and 1.
	 */
	private static final int       BUTTON_EXPORT        = 2;
	private static final int       BUTTON_CLOSE         = 0;
	private static final int       BUTTON_HELP          = 1;
	private static final String[]  BUTTON_LABELS        = new String[] {
	                                                            "CLOSE", "HELP"
	                                                    };
	
	/**
	 * The plane constants are combo indices and must stay in the same order as PLANE_LABELS.
	 */
	private static final int       PLANE_XYPLANE        = 0;
	private static final int       PLANE_YZPLANE        = 1;
	private static final int       PLANE_XZPLANE        = 2;
	private static final int       PLANE_FROM_3_VERTICES = 3;
	private static final int       PLANE_FROM_FACE_NORMAL = 4;
	private static final int       PLANE_FRONT_EDGE_TANGENT = 5;
	private static final int       PLANE_DEFINE         = 6;
	private static final String[]  PLANE_LABELS         = new String[] {
	                                                            "XYPLANE", "YZPLANE", "XZPLANE", "FROM3VERTICES",
	                                                            "FROMFACENORMAL", "FRONEDGETANGENT", "DEFINEPLANE"
	                                                    };
	
	/**
	 * The cut constants are cutCombo indices in CUT_LABELS order, and performOptionCombo switches
	 * on them.
	 */
	private static final int       CUT_NONE             = 0;
	private static final int       CUT_CUT              = 1;
	private static final int       CUT_INVERT           = 2;
	private static final int       CUT_SHOW_BOTH        = 3;
	private static final int       CUT_EDGES_ONLY       = 4;
	private static final String[]  CUT_LABELS           = new String[] {
	                                                            "NOCUT", "CUT", "INVERT", "SHOWBOTH", "EDGESONLY"
	                                                    };
	
	private static final int       SNAP_TOLERANCE       = 5;
	private static final int       DEFAULT_LIMIT        = 10;
	
	private CSlider                positionSlider       = GUIFactory.createSlider();
	private CCheckBox              dynamicCheckBox      = GUIFactory.createCheckBox();
	private CCheckBox              showPlaneCheckBox    = GUIFactory.createCheckBox();
	private CCheckBox              fillCheckBox         = GUIFactory.createCheckBox();
	private CComboBox              planeCombo;
	private CComboBox              cutCombo;
	
	private ComboBoxUnit           unitComboHandler;
	private TextFieldUnit          unitTextHandler;
	private CLabel                 unitsLabel;
	private CComboBox              unitsCombo;
	private CTextField             measuredTextField;
	
	/**
	 * Receives every plane, origin and cut change the dialog makes. All handlers that read
	 * getSectioningOptions() return early while it is null.
	 */
	private SMActionViewSection    sectionAction;
	/**
	 * When true, the next slider stateChanged is consumed without recomputing the origin, and the
	 * flag is then reset.
	 */
	private boolean                ignoreSliderChange   = false;
	
	/**
	 * Written by applySelectedPlane before configureSnapping reads it, so snapping follows the
	 * newly chosen plane mode.
	 */
	private int                    lastPlaneIndex       = -1;
	private int                    lastCutIndex         = -1;
	
	private SnapTool               snapTool             = null;
	private HighlightOptions       highlightOptions     = null;
	/**
	 * Three reusable slots for the vertices picked in three-vertex mode, filled in order by
	 * onSelection.
	 */
	private PAN_CtlPoint           pickedPoints[]       = {
	                                                            new PAN_CtlPoint(), new PAN_CtlPoint(),
	                                                            new PAN_CtlPoint()
	                                                    };
	/**
	 * Index of the next slot in pickedPoints to fill, so it also counts the points already
	 * accepted. draw shows that many points, and enableSnapping(false) resets it to 0.
	 */
	private int                    pickCount            = 0;
	
	/**
	 * Despite its name, false means "skip the next plane combo event": applySelectedPlane then
	 * only sets it back to true and returns.
	 */
	private boolean                ignoreComboEvent     = true;
	
	/**
	 * Controls are created and the action is stored before the snap tool registers this dialog as
	 * listener, so snap callbacks always find a section action.
	 */
	public SMVueSectionDialog( Window owner, SMActionViewSection action )
	{
		super( owner, "SECTION", BUTTON_LABELS, null, true, UnitConstants.UNIT_TABLE );
		setDefaultCloseOperation( WindowConstants.DISPOSE_ON_CLOSE );
		initControls();
		setAction( action );
		setModal( false );
		
		snapTool = new SnapTool( getFrame() );
		snapTool.addSnapListener( this );
		
		// Opens at the screen position of the active view's client area; center() is overridden so
		// this placement is kept.
		setLocation( getFrame().getActiveView().getCurrentBean().getClientArea().getLocationOnScreen() );
		updateAreaDisplay( 0 );
	}
	
	protected void initControls()
	{
		positionSlider = GUIFactory.createSlider();
		// The slider's real value is the plane position as a fraction of the entity extent along
		// the normal: 0 is one end of the box and 1 the other.
		positionSlider.setRealRange( 0, 1 );
		
		measuredTextField = GUIFactory.createTextField();
		measuredTextField.setEditable( false );
		measuredTextField.setColumns( DEFAULT_LIMIT );
		// Formats the read-only area field and is registered with the unit broadcaster, so a unit
		// change in the combo reformats the area.
		unitTextHandler = new TextFieldUnit( measuredTextField, 3, getNumIntegralDigits(),
		        getNumFractionalDigits(), getModelUnit() );
		getUnitBroadCaster().addListener( unitTextHandler );
		unitTextHandler.setSupportedUnits(getSupportedUnits());
		unitsLabel = buildLabel( "UNITS_" );
		
		unitsCombo = GUIFactory.createComboBox();
		unitsCombo.setMaximumRowCount( 4 );
		int[] unitListType = Constants.LENGTHUNITS_LIST;
		unitComboHandler = new ComboBoxUnit( unitsCombo, 3, unitListType, getUnitBroadCaster(),
		        getModelUnit() );
		// Restores the last unit chosen, stored in the profile under Options/MEASUREMENTUNITS with
		// a default of 1. dialogAction writes the value back on each change.
		unitComboHandler.setFirstValue( getPerformer().getProfile().getInteger( "Options", "MEASUREMENTUNITS",
		        1 ) );
		unitsCombo.addActionListener( this );
		
		dynamicCheckBox = buildCheckBox( "DYNAMIC" );
		showPlaneCheckBox = buildCheckBox( "SHOWPLANE" );
		fillCheckBox = buildCheckBox( "FILL" );
		
		planeCombo = GUIFactory.createComboBox();
		populateCombo( planeCombo, PLANE_LABELS );
		planeCombo.addActionListener( this );
		
		cutCombo = GUIFactory.createComboBox();
		populateCombo( cutCombo, CUT_LABELS );
		cutCombo.addActionListener( this );
	}
	
	/**
	 * Lays out plane and cut combos side by side, then the position slider, the area row with its
	 * unit controls, and the three checkboxes. Listeners for the slider and checkboxes are
	 * attached here, and their defaults are dynamic on, show plane on, fill off.
	 */
	@Override
	protected void buildDialog()
	{
		super.buildDialog();
		
		CPanel optionsPanel = GUIFactory.createPanel( new StackLayout( 2 ) );
		optionsPanel.setBorder( null );
		
		CPanel sectionPlanePanel = GUIFactory.createPanel( new StackLayout( 1 ) );
		sectionPlanePanel.setBorder( GUIFactory.createTitledBorder( getResource( "SECTIONPLANE" ) ) );
		sectionPlanePanel.add( ( Component )planeCombo );
		
		CPanel cutOptionsPanel = GUIFactory.createPanel( new StackLayout( 1 ) );
		cutOptionsPanel.setBorder( GUIFactory.createTitledBorder( getResource( "CUTOPTIONS" ) ) );
		cutOptionsPanel.add( ( Component )cutCombo );
		
		optionsPanel.add( ( Component )sectionPlanePanel );
		optionsPanel.add( ( Component )cutOptionsPanel );
		
		CPanel positionPanel = GUIFactory.createPanel( new StackLayout( 1 ) );
		positionPanel.setBorder( GUIFactory.createTitledBorder( getResource( "PLANEPOS" ) ) );
		positionPanel.add( ( Component )positionSlider );
		positionSlider.addChangeListener( this );
		
		CPanel sectionedAreaPanel = GUIFactory.createPanel( new StackLayout( 3 ) );
		sectionedAreaPanel.setBorder( GUIFactory.createTitledBorder( getResource( "MEASURED_SURFACE" ) ) );
		sectionedAreaPanel.add( ( Component )measuredTextField );
		sectionedAreaPanel.add( ( Component )unitsLabel );
		sectionedAreaPanel.add( ( Component )unitsCombo );
		
		CPanel checkBoxPanel = GUIFactory.createPanel( new StackLayout( 3 ) );
		checkBoxPanel.setBorder( null );
		checkBoxPanel.add( ( Component )dynamicCheckBox );
		dynamicCheckBox.addActionListener( this );
		dynamicCheckBox.setSelected( true );
		checkBoxPanel.add( ( Component )showPlaneCheckBox );
		showPlaneCheckBox.addActionListener( this );
		showPlaneCheckBox.setSelected( true );
		checkBoxPanel.add( ( Component )fillCheckBox );
		fillCheckBox.addActionListener( this );
		fillCheckBox.setSelected( false );
		
		CPanel mainPanel = GUIFactory.createPanel( new StackLayout( 1 ) );
		mainPanel.add( ( Component )optionsPanel );
		mainPanel.add( ( Component )positionPanel );
		mainPanel.add( ( Component )sectionedAreaPanel );
		mainPanel.add( ( Component )checkBoxPanel );
		
		addToCenter( mainPanel );
	}
	
	@Override
	public void center()
	{
		// The section dialog is not centered; it stays where it was placed
	}
	
	@Override
	protected SMProfile createProfile()
	{
		return new SectionViewProfile();
	}
	
	/**
	 * With apply true the three checkbox states are copied into the SectionViewProfile; with apply
	 * false they are restored from it. Only a SectionViewProfile is handled, and any other profile
	 * returns false.
	 */
	@Override
	protected boolean applyProfile( SMProfile profile, boolean apply )
	{
		if ( profile instanceof SectionViewProfile )
		{
			SectionViewProfile p = ( SectionViewProfile )profile;
			if ( apply )
			{
				p.setDynamicSection( dynamicCheckBox.isSelected() );
				p.setShowSectionPlane( showPlaneCheckBox.isSelected() );
				p.setShowShadedSection( fillCheckBox.isSelected() );
			}
			else
			{
				dynamicCheckBox.setSelected( p.getDynamicSection() );
				showPlaneCheckBox.setSelected( p.getShowSectionPlane() );
				fillCheckBox.setSelected( p.getShowShadedSection() );
			}
			return true;
		}
		return false;
	}
	
	public void setOptionShowShadedSection( boolean show )
	{
		fillCheckBox.setSelected( show );
	}
	
	@Override
	public void onSnap( RayTraceOptions snapOptions )
	{
	}
	
	/**
	 * Handles one snap hit for the current picking mode. Face hits give the normal and edge hits
	 * give the tangent at the hit. Vertex hits are collected until three distinct ones are
	 * available, and the plane normal is their cross product. The normal is then sent to the
	 * action, the slider is moved to the hit position, and picking is turned off.
	 */
	@Override
	public void onSelection( RayTraceOptions rayTraceOptions, boolean singlePickFlag )
	{
		// ignore selections while there is no sectioning
		if ( getSectionAction().getSectioningOptions() == null )
			return;
		if ( rayTraceOptions != null )
		{
			RayTraceOptionsImpl rt = ( RayTraceOptionsImpl )rayTraceOptions;
			VueEntity[] selected = rt.getHitEntities();
			if ( ( selected == null ? 0 : selected.length ) > 0 )
			{
				VueEntity e = selected[0];
				PAN_CtlPoint normal = null;
				switch ( e.getType() )
				{
					// The hit types 7, 8 and 9 match the valid_types that configureSnapping
					// requests for the face-normal, edge-tangent and three-vertex modes.
					case 7:
						normal = rt.getNormal( e, normal );
						break;
					case 8:
						normal = rt.getTangent( e, normal );
						break;
					case 9:
						// The hit point is written into the current slot. A rejected pick leaves
						// pickCount unchanged, so the next hit overwrites the same slot.
						if ( rt.getHitPoint( e, pickedPoints[pickCount] ) == null )
							return; // didn't get point, skip this pick
						boolean validPoints = true; // assume valid, check below
						// Check multiple points are unique before computing plane normal
						if ( pickCount > 0 && pickedPoints[pickCount].equals( pickedPoints[pickCount - 1] ) )
							validPoints = false;
						if ( pickCount > 1 )
						{
							// On the third point the normal is built from the vectors from point 0
							// to points 1 and 2. A zero-length result makes the plane undefined,
							// so validPoints is false.
							normal = new PAN_CtlPoint( pickedPoints[1] )
							    .offset( pickedPoints[0] )
							    .cross( pickedPoints[2].offset( pickedPoints[0] ) )
							    .normalize();
							validPoints = normal.norm() != 0;
						}
						if ( validPoints )
						{
							// After one or two accepted points the method waits for the next hit.
							// The third accepted point resets the counter and goes on to set the
							// plane.
							pickCount++;
							if ( pickCount <= 2 )
								return; // wait for the remaining points
							pickCount = 0;
						}
						else
						{
							String title = getResource( "WARNING" );
							String message = getResource( "DIFFERENT_VERTEX" );
							GUIFactory.createOptionPane().showMessageDialog( this, message, title, JOptionPane.WARNING_MESSAGE );
							return;
						}
						break;
					default:
						return; // ignore other entity types
				}
				// The plane fraction is measured against the entity bounding box scaled by 1.0001,
				// the same box setupDialog and computeNewSectionOrigin use, so slider values match
				// between them.
				getSectionAction().sectionSetNormal( normal, false );
				PAN_CtlRange extentRange = Vue3DUtil.getBoundingBox( getSectionAction().getSectioningOptions()
				        .getEntities() );
				extentRange.scale( 1.0001 );
				
				// getHitPoint writes into slot 0 here, and because pickCount is already 0 no
				// picked markers are drawn afterwards.
				double newPos = computePlaneFraction( extentRange, rt.getHitPoint( e, pickedPoints[0] ), normal );
				positionSlider.setRealValue( newPos );
				enableSnapping( false ); // turn off picking
			}
		}
	}
	
	/**
	 * Registers the snap tool for mouse and motion events in manager slot 2, or removes it.
	 * Turning it off also clears the pick highlight and the collected points, so a new picking run
	 * starts empty.
	 */
	public void enableSnapping( boolean on )
	{
		VueMouseToolManager mouseToolManager = getPerformer().getMouseToolManager();
		if ( on )
		{
			mouseToolManager.setMouseListener( 2, getSnapTool() );
			mouseToolManager.setMouseMotionListener( 2, getSnapTool() );
		}
		else
		{
			mouseToolManager.removeMouseListener( 2, getSnapTool() );
			mouseToolManager.removeMouseMotionListener( 2, getSnapTool() );
			setHighlightOptions( null );
			pickCount = 0;
		}
	}
	
	/**
	 * Called to overlay the vertices already picked, so during three-vertex picking the user sees
	 * one or two markers before the plane is set.
	 */
	public void draw( Graphics g )
	{
		// pickCount at this point indicates next point to be picked
		for ( int i = 0; i < pickCount; i++ )
			drawPoint( g, pickedPoints[i] );
	}
	
	private SMActionViewSection getSectionAction()
	{
		return sectionAction;
	}
	
	public void setAction( SMActionViewSection action )
	{
		sectionAction = action;
	}
	
	/**
	 * Applies the plane combo choice. Axis planes take the Z, X or Y axis of the active coordinate
	 * system, with translation removed so only its rotation applies. They also reset the slider to
	 * the middle and move the origin there. Picking modes only arm snapping. DEFINE edits the
	 * current plane in a dialog. Each path ends by re-applying the cut option.
	 */
	private void applySelectedPlane()
	{
		// ignore combo events while there is no sectioning
		if ( getSectionAction().getSectioningOptions() == null )
			return;
		// Consumes the one event that setupDialog causes when it selects a plane index, so
		// reflecting the current state does not re-apply a plane.
		if ( !ignoreComboEvent )
		{
			ignoreComboEvent = true;
			return;
		}
		
		int selectedIndex = planeCombo.getSelectedIndex();
		setLastPlaneIndex( selectedIndex );
		// Must follow setLastPlaneIndex, because configureSnapping reads the stored index to
		// choose what can be picked.
		configureSnapping();
		
		HMatrix worldCoordSys = getVue3DController().getCoordinateSystem().getActiveSystem()
		        .getMatrixData( null );
		worldCoordSys.removeTranslation();
		PAN_CtlPoint normal = new PAN_CtlPoint();
		VueEntity[] entities = getSectionAction().getSectioningOptions().getEntities();
		switch ( selectedIndex )
		{
			case PLANE_XYPLANE:
			{
				normal.setPoint( 0.0, 0.0, 1.0 );
				PAN_CtlPoint transformedNormal = worldCoordSys.transform( normal, normal ); // zaxis
				getSectionAction().sectionSetNormal( transformedNormal ); // zaxis
				// Moving the slider to 0.5 comes before computing the origin, because
				// computeNewSectionOrigin reads the slider value.
				positionSlider.setRealValue( 0.5 );
				getSectionAction().sectionSetOrigin( computeNewSectionOrigin( entities ) );
				break;
			}
			case PLANE_YZPLANE:
			{
				normal.setPoint( 1.0, 0.0, 0.0 );
				PAN_CtlPoint transformedNormal = worldCoordSys.transform( normal, normal ); // xaxis
				getSectionAction().sectionSetNormal( transformedNormal ); // xaxis
				positionSlider.setRealValue( 0.5 );
				getSectionAction().sectionSetOrigin( computeNewSectionOrigin( entities ) );
				break;
			}
			case PLANE_XZPLANE:
			{
				normal.setPoint( 0.0, 1.0, 0.0 );
				PAN_CtlPoint transformedNormal = worldCoordSys.transform( normal, normal ); // yaxis
				getSectionAction().sectionSetNormal( transformedNormal ); // yaxis
				positionSlider.setRealValue( 0.5 );
				getSectionAction().sectionSetOrigin( computeNewSectionOrigin( entities ) );
				break;
			}
			case PLANE_FROM_3_VERTICES:
			case PLANE_FROM_FACE_NORMAL:
			case PLANE_FRONT_EDGE_TANGENT:
				// the plane is set when the picking completes
				break;
			case PLANE_DEFINE:
			{
				PAN_CtlPlane planeData = new PAN_CtlPlane();
				// The edit dialog starts from the current origin and normal. Only a confirmed
				// result is used.
				planeData.setPoint( getSectionAction().getSectioningOptions().getPlaneOrigin( null ) );
				planeData.setNormal( getSectionAction().getSectioningOptions().getPlaneNormal( null ) );
				SMVuePlaneSelectDialog plane = new SMVuePlaneSelectDialog( this );
				plane.setPlane( planeData );
				plane.show();
				if ( plane.getResult() )
				{
					planeData = plane.getPlane();
					PAN_CtlPoint planeNorm = planeData.getNormal();
					PAN_CtlPoint planePt = planeData.getPoint();
					// This matrix keeps its translation, so the point is fully transformed and the
					// normal only through transformRelative.
					HMatrix transf = getVue3DController().getCoordinateSystem().getActiveSystem()
					        .getMatrixData( null );
					// Transform the plane point with the active coordinate system
					planeData.setPoint( transf.transform( planePt, planePt ) );
					// Transform the plane normal with the active coordinate system
					planeData.setNormal( transf.transformRelative( planeNorm, planeNorm ) );
					PAN_CtlPoint normal1 = planeData.getNormal();
					getSectionAction().sectionSetNormal( normal1 );
					PAN_CtlRange extentRange = Vue3DUtil.getBoundingBox( entities );
					extentRange.scale( 1.0001 );
					double newPos = computePlaneFraction( extentRange, planeData.getPoint(), normal1 );
					// Setting the slider would otherwise make stateChanged recompute the origin
					// from the fraction, replacing the exact entered point set on the next lines.
					ignoreSliderChange = true; // ignore this update: plane is set already
					positionSlider.setRealValue( newPos );
					getSectionAction().sectionSetOrigin( planeData.getPoint() );
					computeShadedFaceArea( entities );
				}
				break;
			}
		}
		// apply the selected cut option
		performOptionCombo();
	}
	
	/**
	 * Maps the cut combo index to the matching section action call. An index outside 0..4, such as
	 * -1 with no selection, changes nothing.
	 */
	public void performOptionCombo()
	{
		int selectedIndex = cutCombo.getSelectedIndex();
		switch ( selectedIndex )
		{
			case CUT_NONE:
				getSectionAction().sectionNoCut();
				break;
			case CUT_CUT:
				getSectionAction().sectionShowFront();
				break;
			case CUT_INVERT:
				getSectionAction().sectionShowBack();
				break;
			case CUT_SHOW_BOTH:
				getSectionAction().sectionShowBoth();
				break;
			case CUT_EDGES_ONLY:
				getSectionAction().sectionEdgesOnly();
				break;
		}
	}
	
	/**
	 * Adds the localized text of each key, or the key itself when no resource exists, so item
	 * positions always match the label array indices.
	 */
	private void populateCombo( CComboBox combo, String[] comboNames )
	{
		combo.removeAllItems();
		for ( int i = 0; i < comboNames.length; i++ )
		{
			String value = getResource( comboNames[i] );
			if ( value != null )
				combo.addItem( value );
			else
				combo.addItem( comboNames[i] );
		}
	}
	
	/**
	 * Copies SectioningOptions back onto the controls, but only while the dialog is visible. With
	 * bAdjustCombos false the combos are left alone and only the slider, sectioning state and cut
	 * option are refreshed.
	 */
	public void setupDialog( SectioningOptions opts, boolean bAdjustCombos )
	{
		// Only update the controls while the dialog is visible
		if ( isVisible() )
		{
			boolean frontState = opts.getOptionShowFront(), backState = opts.getOptionShowBack(), edgeState = opts
			        .getOptionShowEdges();
			// map the front/back/edges options to the cut combo index
			int index = -1;
			// Without a section the cut is NONE. Otherwise, if front, back and edges are all on,
			// it is SHOW_BOTH; if exactly one of front and back is on together with edges (^ binds
			// tighter than &&), it is CUT or INVERT. Edges alone give EDGES_ONLY. Example: front
			// true, back false, edges true gives CUT.
			if ( !getSectionAction().hasSection() )
				index = CUT_NONE;
			else
			{
				if ( frontState && backState && edgeState )
					index = CUT_SHOW_BOTH;
				else if ( frontState ^ backState && edgeState )
				{
					index = frontState ? CUT_CUT : CUT_INVERT;
				}
				else if ( edgeState )
					index = CUT_EDGES_ONLY;
				else
					index = CUT_NONE;
			}
			
			if ( bAdjustCombos )
				cutCombo.setSelectedIndex( index );
			PAN_CtlPoint opNormal = opts.getPlaneNormal( null );
			// The normal is taken into the active coordinate system through the inverted
			// rotation-only matrix, so a normal equal to that system's Z axis maps to (0,0,1).
			// Only an exact match to an axis selects an axis plane; any other normal shows DEFINE.
			PAN_CtlPoint mxNormal = getVue3DController().getCoordinateSystem().getActiveSystem().getMatrixData( null )
			        .removeTranslation().invert().transform( opNormal, opNormal );
			lastCutIndex = index;
			int planeIndex = -1;
			// check if X, Y, or Z matches the plane normal from options
			// set the plane combo box index to match
			if ( mxNormal.equals( new PAN_CtlPoint( 0, 0, 1 ) ) )
				planeIndex = PLANE_XYPLANE;
			else if ( mxNormal.equals( new PAN_CtlPoint( 0, 1, 0 ) ) )
				planeIndex = PLANE_XZPLANE;
			else if ( mxNormal.equals( new PAN_CtlPoint( 1, 0, 0 ) ) )
				planeIndex = PLANE_YZPLANE;
			else
				planeIndex = PLANE_DEFINE;
			
			if ( bAdjustCombos && planeIndex != -1 )
			{
				// skip the next plane combo event
				ignoreComboEvent = false;
				planeCombo.setSelectedIndex( planeIndex );
			}
			
			// compute the slider position from the plane origin
			PAN_CtlRange extentRange = Vue3DUtil.getBoundingBox( opts.getEntities() );
			extentRange.scale( 1.0001 );
			double newPosition = computePlaneFraction( extentRange, opts.getPlaneOrigin( null ), opts.getPlaneNormal( null ) );
			
			if ( newPosition < 0 )
				newPosition = 0;
			if ( newPosition > 1 )
				newPosition = 1;
			
			if ( Math.abs( newPosition - positionSlider.getRealValue() ) > 0.0001 )
				positionSlider.setRealValue( newPosition );
			
			// update the state of the sectioning
			getSectionAction().updateSectioning();
			
			// apply the selected cut option
			performOptionCombo();
		}
	}
	
	/**
	 * Lets the section action ask whether the plane should be drawn.
	 */
	public boolean isPlaneDisplayed()
	{
		return showPlaneCheckBox.isSelected();
	}
	
	/**
	 * Close and Help are handled here, and any other id goes to the superclass.
	 */
	@Override
	protected void buttonAction( int id )
	{
		switch ( id )
		{
			case BUTTON_CLOSE:
				close();
				break;
			case BUTTON_HELP:
				getFrame().help();
				break;
			case BUTTON_EXPORT:
				getSectionAction().export();
				break;
			default:
				super.buttonAction( id );
				break;
		}
	}
	
	/**
	 * Routes each control event to the section action. Every change that can alter the section
	 * (fill, plane, cut, units) also recomputes the area, and fill off shows zero.
	 */
	@Override
	protected void dialogAction( ActionEvent evt )
	{
		Object source = evt.getSource();
		if ( source == showPlaneCheckBox )
		{
			getSectionAction().updateDisplayedPlane();
		}
		else if ( source == fillCheckBox )
		{
			boolean showFill = fillCheckBox.isSelected();
			getSectionAction().showSectionFaces( showFill );
			if ( showFill )
			{
				if ( getSectionAction().getSectioningOptions() != null )
					computeShadedFaceArea( getSectionAction().getSectioningOptions().getEntities() );
			}
			// else clear the dialog box display
			else
				updateAreaDisplay( 0 );
		}
		else if ( source == planeCombo )
		{
			applySelectedPlane();
			// compute and show area of sectioned faces
			if ( getSectionAction().getSectioningOptions() != null )
				computeShadedFaceArea( getSectionAction().getSectioningOptions().getEntities() );
		}
		else if ( source == cutCombo )
		{
			performOptionCombo();
			// compute and show area of sectioned faces
			if ( getSectionAction().getSectioningOptions() != null )
				computeShadedFaceArea( getSectionAction().getSectioningOptions().getEntities() );
		}
		else if ( unitComboHandler != null && source == unitsCombo )
		{
			getPerformer().getProfile().addInteger( "Options", "MEASUREMENTUNITS",
			        unitComboHandler.getFirstValue() );
			// update measured area in newly selected units
			if ( getSectionAction().getSectioningOptions() != null )
				computeShadedFaceArea( getSectionAction().getSectioningOptions().getEntities() );
		}
	}
	
	/**
	 * Moves the section origin as the slider changes. Without dynamic mode, intermediate drag
	 * values are ignored and only the released value applies. While dragging with front or back
	 * shown, edges are hidden and come back on release. Each applied value recomputes the origin
	 * and area and re-applies the cut option.
	 */
	@Override
	public void stateChanged( EventObject e )
	{
		// ignore slider changes while there is no sectioning
		if ( getSectionAction().getSectioningOptions() == null )
			return;
		if ( e.getSource() == positionSlider )
		{
			if ( ignoreSliderChange )
			{
				ignoreSliderChange = false;
				return;
			}
			if ( !dynamicCheckBox.isSelected() && positionSlider.getValueIsAdjusting() )
				return;// if not in dynamic update mode and mouse button down return
			if ( positionSlider.getValueIsAdjusting() && ( getSectionAction().getSectioningOptions().getOptionShowFront() || getSectionAction().getSectioningOptions().getOptionShowBack() ) )
				// hide the edges while dragging
				getSectionAction().sectionShowEdges( false );
			else
				// start showing edges after the mouse has been released
				getSectionAction().sectionShowEdges( true );
			
			VueEntity[] tEntities = getSectionAction().getSectioningOptions().getEntities();
			
			//recompute new section origin (based on slider value)
			PAN_CtlPoint newSectionOrigin = computeNewSectionOrigin( tEntities );
			getSectionAction().sectionSetOrigin( newSectionOrigin );
			
			// compute and show area of sectioned faces
			computeShadedFaceArea( tEntities );
			
			performOptionCombo();
		}
	}
	
	/**
	 * Converts the slider fraction into a section origin inside the entity bounding box scaled by
	 * 1.0001. An exact axis normal moves only that coordinate, keeping the box centre for the
	 * others. For example, with the X extent min 0 and width 10 and a slider value of 0.3, x is 3.
	 * Other normals use computePlanePoint. The result is null without a box or without sectioning
	 * options. The area is recomputed as a side effect.
	 */
	public PAN_CtlPoint computeNewSectionOrigin( VueEntity[] tEntities )
	{
		
		double percent = positionSlider.getRealValue();
		PAN_CtlRange extentRange = Vue3DUtil.getBoundingBox( tEntities );
		if ( extentRange == null )
			return null;
		extentRange.scale( 1.0001 );
		
		if ( getSectionAction().getSectioningOptions() == null )
			return null;
		
		computeShadedFaceArea( getSectionAction().getSectioningOptions().getEntities() );
		
		// the section origin follows the position slider
		double xO = extentRange.getMinX();
		double yO = extentRange.getMinY();
		double zO = extentRange.getMinZ();
		double xC, yC, zC;
		
		PAN_CtlPoint pNormal = getSectionAction().getSectioningOptions().getPlaneNormal( null );
		
		// if normal is along X, set x value only
		if ( pNormal.equals( new PAN_CtlPoint( 1, 0, 0 ) ) )
		{
			xC = xO + percent * extentRange.getWidth();
			yC = extentRange.getCenterY();
			zC = extentRange.getCenterZ();
		}
		// if normal is along Y, set y value only
		else if ( pNormal.equals( new PAN_CtlPoint( 0, 1, 0 ) ) )
		{
			xC = extentRange.getCenterX();
			yC = yO + percent * extentRange.getHeight();
			zC = extentRange.getCenterZ();
		}
		// if normal is along Z, set z value only
		else if ( pNormal.equals( new PAN_CtlPoint( 0, 0, 1 ) ) )
		{
			xC = extentRange.getCenterX();
			yC = extentRange.getCenterY();
			zC = zO + percent * extentRange.getDepth();
		}
		else
		// arbitrarily oriented plane: place the origin along the normal
		{
			return computePlanePoint( extentRange, pNormal, percent );
		}
		
		PAN_CtlPoint newSectionOrigin = new PAN_CtlPoint( xC, yC, zC );
		return newSectionOrigin;
	}
	
	private int getLastPlaneIndex()
	{
		return lastPlaneIndex;
	}
	
	/**
	 * Stores the new plane mode and returns the previous one.
	 */
	private int setLastPlaneIndex( int i )
	{
		int ret = lastPlaneIndex;
		lastPlaneIndex = i;
		return ret;
	}
	
	/**
	 * Inverse of computePlanePoint. min and max are the smallest and largest projections of the
	 * box corners, relative to the centre, onto the normalized normal. position projects the
	 * offset between the centre and the plane point onto it, and the fraction is (position + min)
	 * / (min - max). Example: with min -0.5 and max 0.5 the divisor is -1, so position 0 gives 0.5
	 * and position -0.5 gives 1. With no box, 0.5 is returned. The normal passed in is normalized
	 * in place.
	 */
	private double computePlaneFraction( PAN_CtlRange bbox, PAN_CtlPoint pointOnPlane, PAN_CtlPoint normal )
	{
		if ( bbox == null )
			return 0.5;
		
		normal.normalize();
		double min = 0.0;
		double max = 0.0;
		PAN_CtlPoint centre = bbox.center();
		
		for ( Enumeration eVerts = bbox.enumVertices( 3, new PAN_CtlPoint() ); eVerts
		        .hasMoreElements(); )
		{
			double dist = ( ( PAN_CtlPoint )eVerts.nextElement() ).offset( centre ).dot( normal );
			if ( dist < min )
				min = dist;
			else if ( dist > max )
				max = dist;
		}
		
		double position = centre.offset( pointOnPlane ).dot( normal );
		double fraction = ( position + min ) / ( min - max );
		
		return fraction;
	}
	
	/**
	 * Moves the box centre along the normalized normal by (fraction - 0.5) times the box span
	 * along that normal. Example: with a span of 2 and a fraction of 0.75, the point is 0.5 from
	 * the centre. A fraction of 0.5 gives the centre itself. The normal passed in is normalized in
	 * place.
	 */
	private PAN_CtlPoint computePlanePoint( PAN_CtlRange bbox, PAN_CtlPoint normal, double fraction )
	{
		if ( bbox == null )
			return null;
		
		normal.normalize();
		double min = 0.0;
		double max = 0.0;
		PAN_CtlPoint centre = bbox.center();
		
		for ( Enumeration eVerts = bbox.enumVertices( 3, new PAN_CtlPoint() ); eVerts
		        .hasMoreElements(); )
		{
			double dist = ( ( PAN_CtlPoint )eVerts.nextElement() ).offset( centre ).dot( normal );
			if ( dist < min )
				min = dist;
			else if ( dist > max )
				max = dist;
		}
		
		PAN_CtlPoint pointOnPlane = centre.translate( new PAN_CtlPoint( normal ).scale( ( fraction - 0.5 ) * ( max - min ) ) );
		return pointOnPlane;
	}
	
	private SnapTool getSnapTool()
	{
		return snapTool;
	}
	
	/**
	 * Turning snapping off first clears any earlier registration, highlight and partial pick.
	 * Modes that pick nothing clear the snap options and return false. Picking modes restrict ray
	 * hits to one entity type, request a normal or tangent as needed, highlight vertices or edges,
	 * and register the tool again.
	 */
	private boolean configureSnapping()
	{
		enableSnapping( false );
		int index = getLastPlaneIndex();
		boolean computeTangent = false;
		boolean computeNormal = false;
		int valid_types = 0;
		switch ( index )
		{
			case PLANE_FROM_3_VERTICES:
				valid_types = 9;
				break;
			case PLANE_FROM_FACE_NORMAL:
				valid_types = 7;
				computeNormal = true;
				break;
			case PLANE_FRONT_EDGE_TANGENT:
				valid_types = 8;
				computeTangent = true;
				break;
			default:
				getSnapTool().setSnapOptions( null, false );
				return false; // indicate not using entity picking
		}
		highlightEntityType( valid_types );
		getSnapTool().setSnapOptions(
		        new RayTraceOptionsImpl( SNAP_TOLERANCE, computeNormal, computeTangent,
		                new int[] { valid_types }, null ), true, 4 );
		enableSnapping( true );
		return true; // indicate entity picking is in use
	}
	
	private HighlightOptions getHighlightOptions()
	{
		return highlightOptions;
	}
	
	/**
	 * Removes the highlight installed before, then installs the new one. Passing null, as
	 * enableSnapping(false) does, leaves no pick highlight.
	 */
	private void setHighlightOptions( HighlightOptions options )
	{
		getVue3DController().getHighlight().removeHighlight( getHighlightOptions() );
		VueHighlight highlight = getVue3DController().getHighlight();
		highlightOptions = options;
		highlight.addHighlight( options );
	}
	
	/**
	 * Only types 9 and 8 are highlighted, with colour slot 8 for type 8 and slot 7 otherwise. For
	 * face picking (type 7) it returns false and leaves the current highlight unchanged.
	 */
	private boolean highlightEntityType( int type )
	{
		if ( type != 9 && type != 8 )
			return false; // not an entity type to highlight
		
		Color highlightColor = SMColorsConfiguration.getColor( getFrame().getProfile(), type == 8 ? 8 : 7 );
		setHighlightOptions( new ColorHighlightOptions( true, highlightColor.getRGB(), new int[] { type }, null ) );
		return true;
	}
	
	// draws a picked point as a small square
	protected boolean drawPoint( Graphics paint, PAN_CtlPoint p )
	{
		// Projects the world point to client coordinates and draws a 6×6 square centred on it. Any
		// Throwable from the projection or drawing is caught, and the method then returns false.
		if ( p == null )
			return false;
		
		boolean success = true;
		try
		{
			PAN_CtlPoint h = getVue3DController().worldToClient( p, null );
			int x = ( int )h.x;
			int y = ( int )h.y;
			paint.setColor( Color.white );
			paint.fillRect( x - 3, y - 3, 6, 6 );
			paint.setColor( Color.black );
			paint.drawRect( x - 3, y - 3, 6, 6 );
		}
		catch ( Throwable e )
		{
			success = false;
		}
		return success;
	}
	
	/**
	 * Passes the calibration factor for the new display scale to the area formatter, so the area
	 * shows in calibrated units.
	 */
	@Override
	protected void applyScale( double displayScale )
	{
		double scale = Units.getCalibrationFactor( 3, displayScale );
		unitTextHandler.setScale( scale );
	}
	
	/**
	 * Adds up the shaded section face area of each entity from the model's sectioning. For
	 * example, entities with 2.5 and 1.5 give 4.0. A null array gives 0. If an exception is
	 * thrown, it is logged and the partial sum is kept. The field shows the area only while fill
	 * is checked, but the sum is returned either way.
	 */
	public double computeShadedFaceArea( VueEntity[] tEntities )
	{
		double area = 0.0;
		try
		{
			VueSectioning sectioning = ( ( VueModel )getVue3DController().getVueEntity() ).getSectioning();
			double faceArea = 0;
			int i = 0;
			int n = ( tEntities != null ) ? tEntities.length : 0;
			for ( i = 0; i < n; i++ )
			{
				faceArea = sectioning.getShadedFaceArea( tEntities[i] );
				area += faceArea;
			}
		}
		catch ( Exception e )
		{
			Messages.debugMsg( "Exception while computing shaded face area", e );
		}
		
		updateAreaDisplay( fillCheckBox.isSelected() ? area : 0 );
		
		return area;
	}
	
	/**
	 * Writes the area with the dialog's fractional digit count in the model unit. A model unit of
	 * 65535 is replaced by 1. resetInput follows so the formatted value is what the field shows.
	 */
	private void updateAreaDisplay( double area )
	{
		int digits = getNumFractionalDigits();
		int modelUnit = getModelUnit();
		if ( modelUnit == 65535 )
			modelUnit = 1;
		unitTextHandler.setValueInUnitWithWidth( area, modelUnit, digits );
		unitTextHandler.resetInput();
	}
	
	/**
	 * Every view query and highlight change in the dialog goes through the controller the
	 * performer currently returns, which is looked up again on each call.
	 */
	private Vue3DController getVue3DController()
	{
		return getPerformer().getController().get3DController();
	}
	
}
