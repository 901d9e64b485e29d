/*
 * Finds the minimum distance between two sets of model entities that the user builds, and shows
 * the distance, both closest points and a line joining them. Picks from the 3D view, the model
 * tree or a parent-choice popup go through addEntity and addSelectedEntity into firstEntities or
 * secondEntities; the side is whichever arrow button is selected. computeDistance turns each set
 * into entity headers and computes the distance, either synchronously through the 3D controller or
 * in a background Job for compare models. showDistanceResult then caches, displays, draws and
 * broadcasts the result. When client notification is on, state changes go out as MeasureInfo
 * events, and updateOnRemoteEvent reads the same keys back to mirror another page.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.CompareState;
import com.melsanor.core.Constants;
import com.melsanor.core.HMatrix;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.TreeModifier;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.CompositeGeometry;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.EntityTypeFilter;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.VueCamera;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Units;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;
import java.util.Vector;

import javax.swing.ListSelectionModel;

/**
 * Holds two entity sets and at most one result. isSecondSide, driven by the arrow buttons, decides
 * which set each new pick, delete key press or popup choice acts on. Adding to a set discards any
 * shown result first, so Compute is only offered while an unmeasured pair of sets is waiting.
 */
public class MinDistancePage extends MeasurePage implements CListSelectionListener, ItemListener, KeyListener, MouseListener {

  private static final int DISTANCE_FIELD_COLUMNS = 9;
  private static final int COORD_FIELD_COLUMNS = 25;
  /**
   * One Dimension instance is shared as the preferred size of both list scroll panes.
   */
  private static final Dimension LIST_PREFERRED_SIZE = new Dimension(120, 60);
  /**
   * Notified by notifyListeners after each non-null result, in registration order; addElement does
   * not reject duplicates.
   */
  private Vector minDistanceListeners = new Vector();
  
  private CRadioButton geometryModeButton;
  private CRadioButton entityModeButton;
  
  /**
   * Each button menu holds a pair of check items. actionPerformed keeps at most one item of a pair
   * selected, and the menu's selected index, 0 or 1, chooses plain or middle/center snapping in
   * addEntity and getCurrentTypes.
   */
  private CButtonMenu edgeSnapMenu;
  private CButtonMenu arcSnapMenu;
  private CMenuItem edgeSnapItem, edgeMiddleItem;
  private CMenuItem arcSnapItem, arcCenterItem;
  
  private CButton vertexSnapCheck;
  private CButton faceSnapCheck;
  private CButton computeButton;
  
  private CList firstEntityList;
  private CList secondEntityList;
  
  private CButton firstArrowButton;
  private CButton secondArrowButton;
  private CButton firstClearButton;
  private CButton secondClearButton;
  
  /**
   * Wraps unitComboBox; its first value is the unit applied in itemStateChanged.
   */
  private ComboBoxUnit lengthUnitController;
  /**
   * Wraps distanceTextField and formats the distance in a unit with a fixed number of fractional
   * digits.
   */
  private TextFieldUnit distanceField;
  private CoordFields firstCoords;
  private CoordFields secondCoords;
  
  private CComboBox unitComboBox;
  private CLabel unitLabel;
  private CTextField distanceTextField;
  
  private CPopupMenu entityPopupMenu = null;
  /**
   * Both sets hold EntityPointSet entries; showDistanceResult empties both after each computation.
   */
  private Vector firstEntities = new Vector();
  private Vector secondEntities = new Vector();
  /**
   * The latest result, or null. While it is non-null Compute stays disabled, and the next edit to
   * a set or to the snap mode calls reset.
   */
  protected PAN_CtlMinimumDistance minimumDistance = null;
  /**
   * The last successful result, stored with shallow clones of both sets as they were;
   * computeDistance reuses it when both current sets are equal to those clones under
   * Vector.equals.
   */
  private MinDistance cachedResult = null;
  /**
   * Closest points received through updateOnRemoteEvent; draw uses them only while minimumDistance
   * is null.
   */
  private PAN_CtlPoint firstPoint = null;
  private PAN_CtlPoint secondPoint = null;

  /**
   * Keys of the MeasureInfo entries, shared by buildMeasureInfo and updateOnRemoteEvent. Their
   * values run from 1 to 9, then INFO_FIRST_ENTITIES is 11 and INFO_SECOND_ENTITIES is 13.
   * Changing a value changes what receiving pages read.
   */
  private static final int INFO_SECOND_ACTIVE = 1;
  private static final int INFO_ENTITY_MODE = INFO_SECOND_ACTIVE + 1;
  private static final int INFO_ENTITY_CLASS = INFO_ENTITY_MODE + 1;
  private static final int INFO_DISTANCE = INFO_ENTITY_CLASS + 1;
  private static final int INFO_UNIT_INDEX = INFO_DISTANCE + 1;
  private static final int INFO_FIRST_POINT = INFO_UNIT_INDEX + 1;
  private static final int INFO_SECOND_POINT = INFO_FIRST_POINT + 1;
  private static final int INFO_SNAP_FLAGS = INFO_SECOND_POINT + 1;
  private static final int INFO_SNAP_TYPES = INFO_SNAP_FLAGS + 1;
  private static final int INFO_FIRST_ENTITIES = INFO_SNAP_TYPES + 2;
  private static final int INFO_SECOND_ENTITIES = INFO_FIRST_ENTITIES + 2;

  /**
   * Set after each synchronous computation; the next clear(true) queues one Simplify Model job and
   * resets the flag.
   */
  private boolean simplifyPending = false;

	/**
	 * If true, measure changes are sent to clients as measure events.
	 */
  private boolean clbSupported = true;

  /**
   * Background job of a compare-model computation, or null; cancelComputeJob clears the field and
   * cancels the job.
   */
  private Job computeJob = null;
  
  /**
   * Constructor.
   * 
   * @param dialog Base dialog.
   */
  public MinDistancePage(VueBasicDialog dialog) {
    // loadIdMaps creates the controls that buildPanel lays out, so it has to run first.
    super(dialog);
    loadIdMaps();
    buildPanel();
    // The filter uses type 4, the same type that expandDescendantHeaders collects under types 2
    // and 3.
    setEntityFilter(new EntityTypeFilter(4));
    setMassPropertiesEnabled(true);
  }
  
  
  /**
   * Enables or disables snap options.
   * @param snapOptions Snap options to enable.
   */
  @Override
  public boolean setSnapOptions(short[] snapOptions) {
    // Maps incoming option codes to the base page's arguments: 4 turns face snapping on, 2 adds
    // flag 2 and 3 adds flag 8, and other codes are ignored. For {2, 4} the call passes face snap
    // 1 and flags 2. A null array sends no measure event and passes face snap 0 with flags 0.
    if (snapOptions != null)
    fireMeasureEvent();
    boolean faceSnap = false;
    int geomOptionsFlags = 0;
    for (int i = 0; snapOptions != null && i < snapOptions.length; ++i) {
      short option = snapOptions[i];
      if (option == 4) {
        faceSnap = true;
      } else if (option == 2) {
        geomOptionsFlags |= 2;
      } else if (option == 3) {
        geomOptionsFlags |= 8;
      }
    }
    return super.setSnapOptions(snapOptions, false, (byte) (faceSnap ? 1 : 0), geomOptionsFlags);
  }
  
  /**
   * Invoked when an entity is selected in vue view.
   * @param rt Ray trace options containing the information of the selection.
   * @param secondEntity Flag passed on to the base page; when false, a popup to choose a parent entity may be shown instead.
   */
  @Override
  public void onSelection(RayTraceOptions rt, boolean secondEntity) {
    // Nothing happens without a ray trace or a hit entity, or when isIgnoredEntity rejects the
    // hit.
    if (rt == null) return;
    VueEntity entity = getFirstEntity(rt);
    if (entity == null) return;
    if (isIgnoredEntity(entity)) return;
    VueEntity measurableEntity = entity;
    // A measurable pick whose entity, or one of its ancestors, is already in the active set opens
    // a popup of the entity and its measurable ancestors instead of the default selection. Any
    // earlier popup is hidden first.
    if (!secondEntity && isMeasurableEntity(measurableEntity)) {
      if (findMatchingEntity(getActiveEntities(), measurableEntity, true) != null) {
        if (entityPopupMenu != null) entityPopupMenu.hide();
        entityPopupMenu = buildEntityMenu(measurableEntity);
        // The menu opens 5 pixels up and to the left of the ray trace center, in the client area.
        PAN_CtlPoint ce = rt.getCenter(null);
        entityPopupMenu.show(getActiveBean().getClientArea(), (int)ce.x-5, (int)ce.y-5);
        return;
      }
    }
    super.onSelection(rt, secondEntity);
  }

  /**
   * Entities of type 7, 8 or 9 are judged by their parent. The entity is ignored when the judged
   * entity has type 5 or 6, and is kept when such a child has no parent.
   */
  private boolean isIgnoredEntity(VueEntity entity) {
    int type = entity.getType();
    if (type == 7 || type == 8 || type == 9) {
      entity = entity.getParent();
    }
    if (entity == null) return false;
    type = entity.getType();
    return type == 5 || type == 6;
  }

	/**
	 * Computes the distance between the two sets of entities.
	 * Compare models are computed in a background job.
	 */
	private void computeDistance() {
		// Compute is disabled first, so another click cannot start a second computation while this
		// one runs; showDistanceResult evaluates the button again.
		computeButton.setEnabled(false);
		// If either set is empty there is no result and nothing is shown.
		if (firstEntities.isEmpty() || secondEntities.isEmpty()) {
			minimumDistance = null;
		} else if ((cachedResult != null)
				&& firstEntities.equals(cachedResult.firstEntities)
				&& secondEntities.equals(cachedResult.secondEntities)) {
			// The sets are the same as in the cached computation, so the stored result is shown
			// again without asking the 3D controller.
			minimumDistance = cachedResult.result;
			showDistanceResult(minimumDistance);
		} else if (isCompareModel()) {
			// Compare models: any earlier job is cancelled and the headers are built here on the
			// calling thread, so the job itself only runs the calculator and never reads the
			// Vectors.
			cancelComputeJob();
			final PAN_CtlEntityHeader[] firstHeaders = toEntityHeaders(firstEntities);
			final PAN_CtlEntityHeader[] secondHeaders = toEntityHeaders(secondEntities);
			computeJob = new Job("Minimum Distance Job") {
				@Override
				public void doWork() {
					final PAN_CtlMinimumDistance result = (new MinDistanceCalculator(
							get3DController())).computeMinimumDistance(
							firstHeaders, secondHeaders);
					// The result is shown on the GUI thread, which owns the entity vectors, the
					// cache and the controls.
					GUIFactory.getUtilities().invokeLater(new Runnable() {
						public void run() {
							showDistanceResult(result);
						}
					});
				}
			};
			// The job runs under the active bean's root job group; its result reaches
			// showDistanceResult through invokeLater.
			getActiveBean().getRootJobGroup().add(computeJob);
		} else {
			// Other models: the view state built from the camera and node modifiers is applied
			// before the distance is requested and restored afterwards. simplifyPending then makes
			// the next full clear simplify the model.
			get3DController().set3DState(buildTreeModifier());
			PAN_CtlEntityHeader[] firstHeaders = toEntityHeaders(firstEntities);
			PAN_CtlEntityHeader[] secondHeaders = toEntityHeaders(secondEntities);
			PAN_CtlMinimumDistance result = get3DController().getMinimumDistance(
					firstHeaders, secondHeaders);
			simplifyPending = true;
			get3DController().restore3DState(null);
			showDistanceResult(result);
		}
	}

	/**
	 * Shows the distance result.
	 * @param result Computed distance, or null if it could not be computed.
	 */
	private void showDistanceResult(PAN_CtlMinimumDistance result) 
	{
		// On failure the headers stay null, so keepOnlyHeaderMatch below removes every highlight.
		PAN_CtlEntityHeader firstHeader = null;
		PAN_CtlEntityHeader secondHeader = null;
		minimumDistance = result;
		if (minimumDistance == null) {
			// A null result shows a warning and leaves the cache untouched.
			String error = getResource("MSG_UNABLE_TOCOMPUTE_MINDIST");
			getDialog().showWarning(error);
			updateComputeButton();
		} else {
			// The cache keeps clones, so the removeAllElements calls below cannot empty the saved
			// sets.
			cachedResult = new MinDistance((Vector)firstEntities.clone(),
					(Vector)secondEntities.clone(), minimumDistance);
			PAN_CtlPoint firstPosition = minimumDistance.getFirstPosition();
			PAN_CtlPoint secondPosition = minimumDistance.getSecondPosition();
			firstCoords.setPoint(firstPosition);
			secondCoords.setPoint(secondPosition);
			int precision = getFractionalDigits();
			// A model unit of 65535 is replaced by unit 1 before the distance is formatted.
			int unit = getModelUnit();
			if (unit == 65535) {
				unit = 1;
			}
			distanceField.setValueInUnitWithWidth(
					minimumDistance.getDistance(), unit, precision);
			// The result is drawn at once on the client area's graphics.
			draw(getActiveBean().getClientArea().getGraphics());
			fireMeasureEvent();
			// Both arrows show the off icon after a result; their selected state, and with it the
			// active side, is left unchanged.
			setLabelIcon(firstArrowButton, "DIST_ARROW_ICON_OFF");
			setLabelIcon(secondArrowButton, "DIST_ARROW_ICON_OFF");
			setMeasurementPerformed(true);
			notifyListeners();
			updateComputeButton();
			// The result's headers name the entity on each side that produced the closest point.
			firstHeader = minimumDistance.getFirstEntityHeader();
			secondHeader = minimumDistance.getSecondEntityHeader();
		}
		// Only the entries that match those headers keep their highlight. Both sets are then
		// emptied, so both lists show nothing and the next measurement starts from new picks.
		keepOnlyHeaderMatch(firstEntities, firstHeader);
		firstEntities.removeAllElements();
		keepOnlyHeaderMatch(secondEntities, secondHeader);
		secondEntities.removeAllElements();
		refreshList(true);
		refreshList(false);
		// Snapping is turned off and the 3D selection cleared; reset and the mode buttons turn
		// snapping back on.
		enableSnapping(false);
		get3DController().getSelector().set(null);
		fireMeasureEvent();
	}
  
  /**
   * Types 2 and 3 become one header per type-4 descendant, each with sub ID -1. For example, three
   * descendants give three headers, and none gives an empty array, which adds nothing to the set's
   * headers. Any other type comes back unchanged as a one-element array.
   */
  private PAN_CtlEntityHeader[] expandDescendantHeaders(PAN_CtlEntityHeader header) {
    PAN_CtlEntityHeader[] subHeaders = null;
    switch (header.getType()) {
    case 2:
    case 3:
      VueEntity entity = get3DController().getEntity(header.getID());
      VueEntity[] faces = entity.getDescendants(new EntityTypeFilter(4));
      int count = (faces != null) ? faces.length : 0;
      subHeaders = new PAN_CtlEntityHeader[count];
      for (int i = 0; i < count; ++i) {
        subHeaders[i] = new PAN_CtlEntityHeader(
            faces[i].getID(), -1, 4);
      }
      break;
      
    default:
      subHeaders = new PAN_CtlEntityHeader[] { header };
      break;
    }
    return subHeaders;
  }
    
  /**
   * Flattens a set, in Vector order, into the header array that the distance calls take. Each
   * entry goes through toHeader, and entries of type 2 or 3 are replaced by the headers of their
   * type-4 descendants.
   */
  private PAN_CtlEntityHeader[] toEntityHeaders(Vector vec) {
    ArrayList headers = new ArrayList();
    for (int i = 0; i < vec.size(); ++i) {
      EntityPointSet epSet = (EntityPointSet)vec.elementAt(i);
      PAN_CtlEntityHeader header = toHeader(epSet);
      switch (header.getType()) {
      case 2:
      case 3:
        PAN_CtlEntityHeader[] subHeaders = expandDescendantHeaders(header);
        for (int s = 0; s < subHeaders.length; ++s) {
          headers.add(subHeaders[s]);
        }
        break;
        
      default:
        headers.add(header);
        break;
      }
    }
    PAN_CtlEntityHeader[] headerArray = new PAN_CtlEntityHeader[headers.size()];
    headers.toArray(headerArray);
    return headerArray;
  }
  
  /**
   * Builds the header for one entry. Negative IDs are clamped to 0, and an entity ID of 0 makes
   * the header carry its own points, which are filled in below.
   */
  private PAN_CtlEntityHeader toHeader(EntityPointSet epSet) {
    VueEntity entity = epSet.getEntity();
    int entityID = Math.max(0, entity.getID());
    int subID = -1;
    int subType = entity.getType();
    PAN_CtlPoint point = null;
    
    switch (subType) {
    case 8:
      // For type 8, the snap index set in addEntity chooses a point: 3 takes the arc center, 2
      // takes the edge middle point, and other indexes leave the point null.
      if (epSet.getIndex() != -1) {
        VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();
        if (epSet.getIndex() == 3) {
          point = edgeInfo.getArcInfo().getCenter(null);
        } else if (epSet.getIndex() == 2) {
          point = edgeInfo.getMiddlePoint(null);
        }
      }
      if (point != null) {
        // a snapped edge point is sent as a single vertex
        entityID = 0;
        subType = 9;
        break;
      }
      // a plain edge is sent by its parent's ID, like a loop
    case 7:
      // For type 7 and for a type 8 without a snap point, the entity's own ID becomes the sub ID
      // and the parent's ID, clamped at 0, becomes the entity ID.
      subID = entityID;
      entityID = Math.max(0, entity.getParent().getID());
      break;
      
    case 9:
      // Type 9 keeps its ID as the sub ID and sends entity ID 0, so its coordinates are attached
      // below.
      subID = entityID;
      entityID = 0;
      break;

    default:
      break;
    }
    
    PAN_CtlEntityHeader header = new PAN_CtlEntityHeader(entityID, subID, subType);
    // A component index is looked up only for a sub-entity whose parent ID is non-zero;
    // findComponentIndex gives 0 when its geometry test fails.
    if (subID != -1 && entityID != 0) {
      int componentIndex = findComponentIndex(entity, subID, subType);
      header.setComponentID(componentIndex);
    }
    if (entityID == 0) {
      // sub-entity sent by its points in model coordinates
      int geometryID = 0;
      int npolygons = 0;
      int[] points_per_polygon = null;
      PAN_CtlPoint[] points = null;
      // Every point is mapped through the parent's complete transform, whether it is a snap point
      // or comes from the parent's geometry; a null transform leaves the points as they are.
      HMatrix span_transform = entity.getParent().getEntityTransform().getCompleteTransform(null);
      // A snap point becomes one polygon with one point.
      if (point != null) {
        npolygons = 1;
        points_per_polygon = new int[] { 1 };
        points = new PAN_CtlPoint[] { point };
      } else {
        GeometryEntity geomSpan = entity.getParent().getGeometry();
        switch (subType) {
        case 7:
          // single loop
          GeomSurface sur = (GeomSurface)geomSpan;
          ArrayList pnts = new ArrayList();
          // the triangles of the face, three points each
          IntIterator loop = sur.getLoopIterator(subID);
          // Each loop step fills three points, so npolygons is the point count divided by 3. Four
          // steps give 12 points and 4 polygons of 3 points each; a null iterator gives zero
          // polygons and an empty array.
          while (loop != null && loop.hasNext()) {
            PAN_CtlPoint[] triangle = new PAN_CtlPoint[3];
            sur.transformPoints(loop.next(), triangle, null);
            for (int v = 0; v < 3; ++v) {
              pnts.add(triangle[v]);
            }
          }
          npolygons = pnts.size() / 3;
          points_per_polygon = new int[npolygons];
          for (int p = 0; p < npolygons; ++p) {
            points_per_polygon[p] = 3;
          }
          points = new PAN_CtlPoint[pnts.size()];
          pnts.toArray(points);
          break;
          
        case 8:
          // single edge
          pnts = new ArrayList();
          // All bound points of the edge form one polygon, in iterator order; 5 bound points give
          // points_per_polygon {5}.
          IntIterator iter = geomSpan.getBoundsFor(subID);
          while (iter.hasNext()) {
            pnts.add(geomSpan.getPoint(iter.next(), null));
          }
          npolygons = 1;
          points_per_polygon = new int[] { pnts.size() };
          points = new PAN_CtlPoint[pnts.size()];
          pnts.toArray(points);
          break;
          
        case 9:
          // single vertex
          npolygons = 1;
          points_per_polygon = new int[] { 1 };
          points = new PAN_CtlPoint[] { geomSpan.getPoint(subID, null) };
          break;

        // Other types set no counts or points, leaving 0 polygons and null arrays in the header.
        default:
          break;
        }
      }
      if (span_transform != null && points != null) {
        for (int i = 0; i < points.length; ++i) {
          span_transform.transform(points[i], points[i]);
        }
      }
      header.setGeometryID(geometryID);
      header.setNumPolygons(npolygons);
      header.setNumPoints(points_per_polygon);
      header.setPoints(points);
    }
    return header;
    
  }
  
  /**
   * Invoked from button and menu items.
   * @param event Action performed.
   */
  @Override
  public void actionPerformed(ActionEvent event) {
    boolean updateModels = false;
    
    Object source = event.getSource();
    if (source == firstClearButton) {
      // Clearing a side also makes that side active, through setArrowState inside clearSide.
      setArrowState(false);
      clearSide(false);
    } else if (source == secondClearButton) {
      setArrowState(true);
      clearSide(true);
			fireMeasureEvent();
    } else if (source == firstArrowButton) {
      // Switching sides first discards a shown result; updateModels then refreshes the snap
      // options at the end.
      if (minimumDistance != null) reset();
      setArrowState(false);
			fireMeasureEvent();
      updateModels = true;
    } else if (source == secondArrowButton) {
      if (minimumDistance != null) reset();
      setArrowState(true);
			fireMeasureEvent();
      updateModels = true;
    } else if (source == entityModeButton) {
      // Entity mode disables the geometry snap controls and geometry mode enables them. Both modes
      // turn snapping back on after a computed result has turned it off.
      if (minimumDistance != null) reset();
      updateSelector();
      enableSnapping(true);
      setSnapEnabled(false);
      updateModels = true;
    } else if (source == geometryModeButton) {
      if (minimumDistance != null) reset();
      enableSnapping(true);
      setSnapEnabled(true);
      updateSelector();
      updateModels = true;
    } else if (source == vertexSnapCheck) {
      if (minimumDistance != null) reset();
      // The tool button's selected state is flipped here by the page rather than by the button.
      setButtonSelected(vertexSnapCheck, !vertexSnapCheck.isSelected());
      updateModels = true;
    } else if (source == edgeSnapItem || source == edgeMiddleItem) {
      // The two edge items exclude each other. The clicked item's new state is read, both items
      // are cleared and that state is put back, so clicking an item that was already selected
      // leaves neither selected.
      boolean edgeSnap = ((CMenuItem)source).isSelected();
      edgeMiddleItem.setSelected(false);
      edgeSnapItem.setSelected(false);
      ((CMenuItem)source).setSelected(edgeSnap);
      updateModels = true;
    } else if (source == arcSnapItem || source == arcCenterItem) {
      // The arc items follow the same rule as the edge pair above.
      boolean arcSnap = ((CMenuItem)source).isSelected();
      arcSnapItem.setSelected(false);
      arcCenterItem.setSelected(false);
      ((CMenuItem)source).setSelected(arcSnap);
      updateModels = true;
    } else if (source == faceSnapCheck) {
      if (minimumDistance != null) reset();
      setButtonSelected(faceSnapCheck, !faceSnapCheck.isSelected());
      updateModels = true;
    } else if (source == computeButton) {
      computeDistance();
    } else if ((source instanceof CMenuItem) && ((CMenuItem)source).getName().startsWith("000")) {
      int index = (new Integer(((CMenuItem)source).getName())).intValue();
      VueEntity entity = getFirstEntity(getSnapOptions());
      while (entity != null && index > 0) {
        entity = entity.getParent();
        index--;
      }
      if (entity != null) {
        // Both calls act on the active side with toggle on. The first removes the entry that
        // matches the entity or an ancestor; the second adds the chosen entity when no match is
        // left.
        addEntity(new EntityPointSet(entity, null), true);
        addEntity(new EntityPointSet(entity, null), false);
      }
      // The popup reference is dropped, so onSelection builds a new one next time.
      entityPopupMenu = null;
    } else {
      super.actionPerformed(event);
    }
    // computeDistance handles the button itself, and on the job path its result arrives later.
    if (source != computeButton) {
      if (updateModels) updateSnapOptions();
      updateComputeButton();
    }
  }

  @Override
  public void updateSnapOptions() {
    // A read-only page only turns snapping off. Otherwise tree auto-deselection and frame
    // selection highlighting are switched off, the tree takes the active side's colour, and
    // onSelectionChanged syncs the active set before the base class updates snapping.
    if (isReadOnly()) {
      enableSnapping(false);
      return;
    }
    setTreeSelection(Boolean.FALSE, getSideColor(isSecondSide()));
    getFrame().setFrameProperty("SelectionHighLight", Boolean.FALSE);
    onSelectionChanged();
    super.updateSnapOptions();
  }

  @Override
  public void onCoordinateSystemChanged() {
    // The closest points are set into the coordinate fields again so they are formatted anew;
    // nothing changes without a result.
    if (minimumDistance != null) {
      firstCoords.setPoint(minimumDistance.getFirstPosition());
      secondCoords.setPoint(minimumDistance.getSecondPosition());
    }
  }
  
  /**
   * Draws the measure.
   * @param graphics Graphics context to draw in.
   */
  @Override
  public void draw(Graphics graphics) {
    super.draw(graphics);
    // A local result takes priority over points received from a remote page.
    if (minimumDistance != null) {
      PAN_CtlPoint firstPoint = minimumDistance.getFirstPosition();
      PAN_CtlPoint secondPoint = minimumDistance.getSecondPosition();
      drawPoint(graphics, firstPoint, 0);
      drawPoint(graphics, secondPoint, 0);
      drawLine(graphics, firstPoint, secondPoint);
    } else if (this.firstPoint != null && this.secondPoint != null) {
      drawPoint(graphics, this.firstPoint, 0);
      drawPoint(graphics, this.secondPoint, 0);
      drawLine(graphics, this.firstPoint, this.secondPoint);
    }
  }
  
  /**
   * Each entry's toString, in set order, becomes the list payload of a MeasureInfo.
   */
  private Object[] getEntityLabels(boolean second) {
    Vector entities = second ? secondEntities : firstEntities;
    Object[] labels = new Object[entities.size()];
    for (int i = 0; i < entities.size(); ++i) {
      labels[i] = ((EntityPointSet)entities.elementAt(i)).toString();
    }
    return labels;
  }

	/**
	 * Get Measure Info for notification to clients.
	 * @return MeasureInfo
	 */
	private MeasureInfo buildMeasureInfo() {
		// Entries are keyed by the INFO_ constants. Points are added only when a result exists and
		// snap types only when the highlight state has rows, so a receiver may get null for them.
		MeasureInfo info = new MeasureInfo(1, 4);
		info.addInfo(INFO_SECOND_ACTIVE, new Boolean(isSecondSide()));
		info.addInfo(INFO_FIRST_ENTITIES, getEntityLabels(false));
		info.addInfo(INFO_SECOND_ENTITIES, getEntityLabels(true));
		// The distance sent is the field's value converted to the model unit, not the raw result.
		double distance = distanceField.getValueInUnit(getModelUnit());
		info.addInfo(INFO_DISTANCE, new Double(distance));
		info.addInfo(INFO_UNIT_INDEX, new Integer(unitComboBox
				.getSelectedIndex()));
		if (minimumDistance != null) {
			info.addInfo(INFO_FIRST_POINT, minimumDistance.getFirstPosition());
			info.addInfo(INFO_SECOND_POINT, minimumDistance.getSecondPosition());
		}
		int[][] hightlightState = getHighlightState();
		if (hightlightState.length > 0) {
			info.addInfo(INFO_SNAP_TYPES, hightlightState);
		}
		return info;
	}
  
  @Override
  public void updateOnRemoteEvent(MeasureInfo info) {
    // Mirrors a page that sent buildMeasureInfo: the side, distance, unit index and list labels
    // are applied directly. The lists then show only those labels, while firstEntities and
    // secondEntities are left unchanged.
    setArrowState(((Boolean)info.getInfo(INFO_SECOND_ACTIVE)).booleanValue());
    Double report_distance = (Double)info.getInfo(MinDistancePage.INFO_DISTANCE);
    // INFO_DISTANCE and INFO_UNIT_INDEX must be present; buildMeasureInfo always adds both.
    distanceField.setValueInUnitWithWidth(report_distance.doubleValue(), getModelUnit(), getFractionalDigits());
    unitComboBox.setSelectedIndex((Integer)info.getInfo(MinDistancePage.INFO_UNIT_INDEX));
    
    firstEntityList.setListData((Object[])info.getInfo(MinDistancePage.INFO_FIRST_ENTITIES));
    secondEntityList.setListData((Object[])info.getInfo(MinDistancePage.INFO_SECOND_ENTITIES));
    
    // The points are null when the sender had no result; draw uses them only while no local result
    // exists.
    firstPoint = (PAN_CtlPoint)info.getInfo(MinDistancePage.INFO_FIRST_POINT);
    secondPoint = (PAN_CtlPoint)info.getInfo(MinDistancePage.INFO_SECOND_POINT);
    
    if (firstPoint != null && secondPoint != null) {
      firstCoords.setPoint(firstPoint);
      secondCoords.setPoint(secondPoint);
  
      // Drawn at once, in the same way as in showDistanceResult.
      Graphics graphics = getActiveBean().getClientArea().getGraphics();
  
      drawPoint(graphics, firstPoint, 0);
      drawPoint(graphics, secondPoint, 0);
      drawLine(graphics, firstPoint, secondPoint);
    }
    
    // The snap types entry may be absent, and then null is passed on.
    restoreHighlightState((int[][])info.getInfo(INFO_SNAP_TYPES));
  }
  
  /**
   * Applies the calibration factor to the displayed values.
   */
  @Override
  protected void setCalibration(double calibration) {
    // The factor from Units for unit 1 scales the distance field and both coordinate fields alike.
    double factor = Units.getCalibrationFactor(1, calibration);
    distanceField.setScale(factor);
    firstCoords.setCalibration(factor);
    secondCoords.setCalibration(factor);
  }
 
  /**
   * Clears every result display, not only one side, then empties the given set together with its
   * highlights and makes that side active.
   */
  private void clearSide(boolean second) {
    distanceField.clear();
    firstCoords.clear();
    secondCoords.clear();
    minimumDistance = null;
    setArrowState(second);
    // A null header matches nothing, so every entry loses its highlight and the set ends up empty.
    keepOnlyHeaderMatch(second ? secondEntities : firstEntities, (PAN_CtlEntityHeader)null);
    refreshList(second);
    get3DController().getSelector().set(null);
  }

  /**
   * Entities without a compare attribute always pass. Mode 1 drops an entity that is its pair's
   * second entity and mode 2 one that is the first. Mode 3 drops an entity whose counterpart is
   * already in the result, so the earlier member of a selected pair is the one kept. Any other
   * mode keeps everything.
   */
  private VueEntity[] filterByCompareState(VueEntity[] entities, int mode) {
    Vector result = new Vector(entities.length);
    for (int j = 0; j < entities.length; ++j) {
      VueEntity entity = entities[j];
      CompareState attrib = (CompareState)entity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
      if (attrib != null) {
        int eid = entity.getID();
        switch (mode) {
        case 1:
          if (attrib.getSecondEntityID() == eid) continue;
          break;
  
        case 2:
          if (attrib.getFirstEntityID() == eid) continue;
          break;
  
        case 3:
          int dup_id = attrib.getFirstEntityID();
          if (dup_id == eid) dup_id = attrib.getSecondEntityID();
          VueEntity duplicate = get3DController().findEntity(dup_id);
          if (result.contains(duplicate)) continue;
          break;

        default:
          break;
        }
      }
      result.addElement(entity);
    }
    VueEntity[] array = new VueEntity[result.size()];
    result.copyInto(array);
    return array;
  }
  
  @Override
  public void onSelectionChanged() {
    Vector entities = getActiveEntities();
    VueEntity[] selected = get3DController().getSelector().get();
    int count = selected == null ? 0 : selected.length;
    // A selection that starts with the controller's vue entity is not taken as a pick: the
    // selector is cleared when the active set is empty and otherwise rebuilt from the set.
    if (count > 0 && selected[0] == get3DController().getVueEntity()) {
      if (entities.size() == 0)
        get3DController().getSelector().set(null);
      else
        updateSelector();
      return;
    }
    if (count > 0) {
      // In compare mode the selection is filtered first, and the count follows the filtered array.
      int compareState = getActiveBean().getViewer().getCompareMode();
      if (compareState != 0) {
        selected = filterByCompareState(selected, compareState);
        count = selected.length;
      }
    }
    // The loop runs backwards so that removeElementAt keeps the remaining indexes valid. Only
    // measurable entries are dropped, so entries of other types survive a selection change.
    for (int i = entities.size()-1; i >= 0; --i) {
      EntityPointSet pset = (EntityPointSet)entities.elementAt(i);
      VueEntity entity = pset.getEntity();
      if (isMeasurableEntity(entity)) {
        removeEntityHighlight(entity);
        entities.removeElementAt(i);
      }
    }
    boolean otherFound = false;
    // Measurable selected entities are added without toggling, so selecting one again never
    // removes it. Any other selected entity makes updateSelector rebuild the 3D selection from the
    // set, which it does only in entity mode.
    for (int i = 0; i < count; ++i) {
      if (isMeasurableEntity(selected[i])) {
        addSelectedEntity(new EntityPointSet(selected[i], null), false, false);
      } else {
        otherFound = true;
      }
    }
    refreshList(isSecondSide());
    if (otherFound) {
      updateSelector();
    }
  }
  
  @Override
  public int addEntity(EntityPointSet epSet, boolean toggle) {
    // A null entry or entity changes nothing and returns the current count.
    VueEntity entity = epSet == null ? null : epSet.getEntity();
    if (entity == null) return getEntityCount();
    // Edges of shape 2 or 9 get snap index 2 while the middle item is active, and shape 3 gets
    // index 3 while the center item is active; toHeader later turns these indexes into a single
    // point. The label names the snap kind and the parent entity.
    if (entity.getType() == 8) {
      VueEdgeInfo edgeInfo = (VueEdgeInfo)entity.getEntityInfo();
      if (edgeInfo != null) {
        switch (edgeInfo.getShape()) {
        case 2:
        case 9:
          if (edgeSnapMenu.getSelectedIndex() == 1) { // edge middle
            epSet.setIndex(2);
            Object[] labels = loadButtonResources("SM_SNAP_EDGE_MIDDLE");
            epSet.setLabel(labels[0] + ":" + entity.getParent().toString());
          }
          break;
          
        case 3:
          if (arcSnapMenu.getSelectedIndex() == 1) { // arc center
            epSet.setIndex(3);
            epSet.setLabel(getResource("ARC_CENTER") + ":" + entity.getParent().toString());
          } else {
            epSet.setLabel(getResource("ARC") + ":" + entity.getParent().toString());
          }
          break;

        default:
          break;
        }
      }
    }
    // Measurable entries also match existing entries through their ancestors; other entries match
    // only exactly.
    boolean converted = isMeasurableEntity(entity);
    int count = addSelectedEntity(epSet, toggle, converted);
    updateSelector();
    return count;
  }

  /**
   * Every path returns the entity count from the base page.
   */
  private int addSelectedEntity(EntityPointSet epSet, boolean toggle, boolean valid) {
    VueEntity entity = epSet.getEntity();
    if (entity == null) return getEntityCount();
    // Any change to the sets invalidates a shown result.
    if (minimumDistance != null) reset();
    Vector entities1 = isSecondSide() ? secondEntities : firstEntities;
    Vector entities2 = !isSecondSide() ? secondEntities : firstEntities;
    VueEntity found = findMatchingEntity(entities1, entity, valid);
    // With toggle on, the matched entry is removed; for a measurable pick that entry may be an
    // ancestor that is already in the set.
    if (found != null && toggle) {
      removeEntityFrom(found, entities1);
      refreshList(isSecondSide());
      fireMeasureEvent();
      return getEntityCount();
    }
    // Otherwise the entity and any entries below it are removed from both sets, so the same entity
    // never sits on both sides. For example, adding an entity removes entries for its descendants
    // on either side.
    if (removeEntityFrom(entity, entities1)) refreshList(isSecondSide());
    if (removeEntityFrom(entity, entities2)) refreshList(!isSecondSide());
    // An entity that has an ancestor still in either set is not added; only a measure event is
    // sent.
    if (containsAncestor(entities1, entity) || containsAncestor(entities2, entity)) {
      fireMeasureEvent();
      return getEntityCount();
    }
    entities1.addElement(epSet);
    refreshList(isSecondSide());
    addEntityHighlight(entity, getSideColor(isSecondSide()));
    fireMeasureEvent();
    updateComputeButton();
    return getEntityCount();
  }
    
  /**
   * Removes every entry whose entity equals the given one or has it as an ancestor, and removes
   * that entry's highlight. The backwards scan keeps indexes valid, and the result tells whether
   * anything was removed.
   */
  private boolean removeEntityFrom(VueEntity entity, Vector entities) {
    boolean found = false;
    for (int i = entities.size()-1; i >= 0; --i) {
      EntityPointSet epSet = (EntityPointSet)entities.elementAt(i);
      VueEntity existing2 = epSet.getEntity();
      VueEntity existing = existing2;
      while (existing != null) {
        if (existing.equals(entity)) {
          removeEntityHighlight(existing2);
          entities.removeElementAt(i);
          found = true;
          break;
        }
        existing = existing.getParent();
      }
    }
    return found;
  }
  
  /**
   * Compares the entity and then each of its ancestors with the entries, by identity rather than
   * equals.
   */
  private boolean containsAncestor(Vector entities, VueEntity entity) {
    while (entity != null) {
      for (int i = 0; i < entities.size(); ++i) {
        EntityPointSet epSet = (EntityPointSet)entities.elementAt(i);
        if (entity == epSet.getEntity()) return true;
      }
      entity = entity.getParent();
    }
    return false;
  }
  
  /**
   * Removes the highlight of every entity not matching the header and keeps only the matching one.
   */
  private void keepOnlyHeaderMatch(Vector entities, PAN_CtlEntityHeader header) {
    if (entities == null) return;
    // Types 1 to 4 match on the header's ID, and types 7 to 9 match on its sub-entity ID together
    // with the parent's ID. Because the scan runs backwards, the match with the lowest index is
    // kept when several match.
    int matchIndex = -1;
    for (int i = entities.size()-1; i >= 0; --i) {
      EntityPointSet epSet = (EntityPointSet)entities.elementAt(i);
      VueEntity entity = epSet.getEntity();
      if (entity != null && header != null) {
        int type = entity.getType();
        switch (type) {
        case 1:
        case 2:
        case 3:
        case 4:
          if (entity.getID() == header.getID()) {
            matchIndex = i;
            continue;
          }
          break;
          
        case 7:
        case 8:
        case 9:
          if (entity.getID() == header.getSubEntityID() &&
              entity.getParent() != null &&
              entity.getParent().getID() == header.getID()) {
            matchIndex = i;
            continue;
          }
          break;
        
        default:
          break;
        }
      }
      // Only entries that do not match reach this line and lose their highlight; a match skips it
      // through continue.
      removeEntityHighlight(entity);
    }
    // The set ends up holding the matched entry alone, or nothing.
    Object toKeep = matchIndex != -1 ? entities.elementAt(matchIndex) : null;
    entities.removeAllElements();
    if (toKeep != null) entities.addElement(toKeep);
  }
  
  private void setArrowState(boolean second) {
    // isSecondSide reads the arrow buttons' selected state, so this method is the one place that
    // changes the active side. The tree selection colour follows the side.
    setLabelIcon(firstArrowButton, second ? "DIST_ARROW_ICON_OFF" : "DIST_ARROW_ICON");
    setLabelIcon(secondArrowButton, second ? "DIST_ARROW_ICON" : "DIST_ARROW_ICON_OFF");
    firstArrowButton.setSelected(!second);
    secondArrowButton.setSelected(second);
    setTreeSelection(Boolean.FALSE, getSideColor(second));
    updateSelector();
  }
  
  private void setTreeSelection(Boolean autoSelect, Color color) {
    // Both frame properties are passed through under these exact key strings.
    getFrame().setFrameProperty("MODEL_TREE_DESLECTION", autoSelect);
    getFrame().setFrameProperty("MODEL_TREE_SLECTION_COLOR", color);
  }
  
  /**
   * Enables or disables snapping options.
   * @param enable Flag indicating whether to enable or disable snapping.
   */
  @Override
  public void enableSnapping(boolean enable) {
    super.enableSnapping(enable);
  }

  private void cancelComputeJob() {
    // The field is cleared before cancel is called, so computeJob never points at a job that has
    // already been cancelled.
    Job computeJob2 = computeJob;
    if (computeJob2 != null) {
    	computeJob = null;
    	computeJob2.cancel();
    }
  }

  /**
   * Resets the measure and cancels a running computation.
   */
  @Override
  public void reset() {
    // Besides the base reset, a running job is cancelled and snapping is turned back on. Clients
    // receive a MeasureInfo(1, 3) event when notification is on.
    super.reset();
    cancelComputeJob();
    enableSnapping(true);
    if (isClbSupported()) {
      notifyMeasureEvent(new MeasureInfo(1, 3));
    }
  }

  /**
   * Stores the snapping mode and geometry snap options in the profile.
   */
  private void saveOptions() {
    // Writes the same bits that loadIdMaps reads: 1 vertex, 0x40 edge, 0x80 edge middle, 8 arc,
    // 0x10 arc center, 4 face. At most one bit of each menu pair is set, so vertex, edge and face
    // give 0x45, which is 69.
    getProfile().addBoolean("Options", "MIN_DIST_ENTITY_SNAP", entityModeButton.isSelected());
    int geomOptionsFlags = 0;
    if (vertexSnapCheck.isSelected()) {
      geomOptionsFlags |= 1;
    }
    if (edgeSnapItem.isSelected()) {
      geomOptionsFlags |= 0x40;
    } else if (edgeMiddleItem.isSelected()) {
      geomOptionsFlags |= 0x80;
    }
    if (arcSnapItem.isSelected()) {
      geomOptionsFlags |= 8;
    } else if (arcCenterItem.isSelected()) {
      geomOptionsFlags |= 0x10;
    }
    if (faceSnapCheck.isSelected()) {
      geomOptionsFlags |= 4;
    }
    getProfile().addInteger("Options", "MIN_DIST_GEOM_SNAP", geomOptionsFlags);
  }

  /**
   * Resets state of measure.
   */
  @Override
  public void clear(boolean full) {
    // Every clear empties both sides, makes the first side active and saves the snap options.
    setMeasurementPerformed(false);
    super.clear(full);
    clearSide(false);
    clearSide(true);
    setArrowState(false);
    saveOptions();
    // A full clear hands tree selection and selection highlighting back to the frame, queues one
    // model simplification if a synchronous computation ran, and notifies clients.
    if (full) {
      setTreeSelection(Boolean.TRUE, null);
      getFrame().setFrameProperty("SelectionHighLight", Boolean.TRUE);
      if (simplifyPending) {
        simplifyPending = false;
        getActiveBean().getRootJobGroup().add(new Job("Simplify Model") {
          @Override
          public void doWork() {
            PAN_CtlReleaseData relData = new PAN_CtlReleaseData(2, 3, null);
            get3DController().simplifyModel(relData);
          } });
      }
      if(isClbSupported()){
        MeasureInfo measureInfo = new MeasureInfo(1, 3);
        notifyMeasureEvent(measureInfo);
      }
    }
  }

  /**
   * Captures the camera's model transform, position, target, up direction and the node modifiers,
   * so computeDistance can apply that state for the synchronous distance call.
   */
  private TreeModifier buildTreeModifier() {
    TreeModifier modifier = new TreeModifier();
    VueCamera camera = get3DController().getCamera();
    modifier.setModelTransform(camera.getModelTransform(null));
    modifier.setCameraPosition(camera.getCameraPosition(null));
    modifier.setCameraTargetPosition(camera.getCameraTargetPosition(null));
    modifier.setCameraUpDirection(camera.getCameraUpDirection(null));
    modifier.setNodeModifiers(get3DController().getModifiers());
    return modifier;
  }
  
  private void removeHighlights(Vector entities) {
    for (int i = 0; i < entities.size(); ++i) {
      EntityPointSet epSet = (EntityPointSet)entities.elementAt(i);
      removeEntityHighlight(epSet.getEntity());
    }
  }
  
  private void highlightEntities(Vector entities, Color c) {
    for (int i = 0; i < entities.size(); ++i) {
      EntityPointSet epSet = (EntityPointSet)entities.elementAt(i);
      addEntityHighlight(epSet.getEntity(), c);
    }
  }
  
  @Override
  protected void updateHighlights(short[] shortTypes) {
    // Set highlights are removed before clearHighlights and added again after the snap highlights,
    // so the entries of both sets end up in their side colours.
    removeHighlights(firstEntities);
    removeHighlights(secondEntities);
    clearHighlights();
    for (int i = 0; shortTypes != null && i < shortTypes.length; ++i) {
      createHighlight(shortTypes[i]);
    }
    highlightEntities(firstEntities, getSideColor(false));
    highlightEntities(secondEntities, getSideColor(true));
  }
  
  /**
   * Returns an array of current snap option types.
   * @return Array containing currently enabled snapping options.
   */
  @Override
  public short[] getCurrentTypes() {
    // Entity mode yields the single type 5. Geometry mode collects up to four types: 0 for vertex,
    // 2 or 1 for the edge menu at index 1 or otherwise, 8 or 3 for the arc menu at index 0 or 1,
    // and 4 for face. Vertex and face give {0, 4}, and nothing selected gives null.
    if (entityModeButton.isSelected()) {
      return new short[] {5};
    }
    short[] snapTypes = new short[4];
    int snap_types_count = 0;
    if (vertexSnapCheck.isSelected()) {
      snapTypes[snap_types_count++] = 0;
    }
    if (edgeSnapMenu.isSelected()) {
      if (edgeSnapMenu.getSelectedIndex() == 1) {
        snapTypes[snap_types_count++] = 2;
      } else {
        snapTypes[snap_types_count++] = 1;
      }
    }
    if (arcSnapMenu.isSelected()) {
      switch (arcSnapMenu.getSelectedIndex()) {
      case 0:
        snapTypes[snap_types_count++] = 8;
        break;
      case 1:
        snapTypes[snap_types_count++] = 3;
        break;
      default:
        break;
      }
    }
    if (faceSnapCheck.isSelected()) {
      snapTypes[snap_types_count++] = 4;
    }
    short[] shortTypes = null;
    if (snap_types_count > 0) {
      shortTypes = new short[snap_types_count];
      for (int i = 0; i < snap_types_count; ++i) {
        shortTypes[i] = snapTypes[i];
      }
    }
    return shortTypes;
  }

  /**
   * Translates snap option types to highlight indices.
   * @param shortType Snap option type.
   * @return Array of indices corresponding to specified snap option type.
   */
  @Override
  protected int[] toHighlightTypeIds(short shortType) {
    // Passes a single type through toSnapOptionFlags.
    return toSnapOptionFlags(new short[] { shortType });
  }
  
  /**
   * Translates snap option types to highlight indices.
   * @param shortTypes Snap option types.
   * @return Array of indices corresponding to specified snap option types.
   */
  @Override
  protected int[] toSnapOptionFlags(short[] shortTypes) {
    if (shortTypes == null) return null;
    // The array is sized for the worst case of six flags per type, written by case 4, plus one,
    // and is then trimmed. For {0, 4}, 13 slots are allocated, 1, 4, 5, 6, 7, 8 and 0 are written,
    // and those 7 are returned.
    int[] snapOptionFlags = new int[shortTypes.length*6+1];
    int index = 0;
    for (int i = 0; i < shortTypes.length; ++i) {
      switch (shortTypes[i]) {
      case 0:
        snapOptionFlags[index++] = 1;
        break;
        
      case 1:
        snapOptionFlags[index++] = 2;
        snapOptionFlags[index++] = 9;
        // Plain edge snapping also adds flag 0, unless the edge menu is selected with the middle
        // item.
        boolean isEdgeMiddle = edgeSnapMenu.isSelected() && edgeSnapMenu.getSelectedIndex() == 1;
        if (!isEdgeMiddle) snapOptionFlags[index++] = 0;
        break;
        
      case 2:
        // Type 2 adds its flags only while the edge menu is selected.
        if (edgeSnapMenu.isSelected()) {
          snapOptionFlags[index++] = 2;
          snapOptionFlags[index++] = 9;
        }
        break;
        
      case 3:
      case 8:
        snapOptionFlags[index++] = 3;
        break;

      case 4:
        snapOptionFlags[index++] = 4;
        snapOptionFlags[index++] = 5;
        snapOptionFlags[index++] = 6;
        snapOptionFlags[index++] = 7;
        snapOptionFlags[index++] = 8;
        snapOptionFlags[index++] = 0;
        break;

      case 12:
        snapOptionFlags[index++] = 2;
        break;
        
      default:
        snapOptionFlags[index++] = 0;
        break;
      }
    }
    if (index < snapOptionFlags.length) {
      int[] shortFlags = new int[index];
      for (int i = 0; i < index; ++i) {
        shortFlags[i] = snapOptionFlags[i];
      }
      snapOptionFlags = shortFlags;
    }
    return snapOptionFlags;
  }
  
  private Color getSideColor(boolean second) {
    // The first side uses colour 10 and the second side colour 11, both for list highlights and
    // for tree selection.
    return second ? getColor(11) : getColor(10);
  }
  
  private boolean isSecondSide() {
    return secondArrowButton.isSelected();
  }
  
  private VueEntity findMatchingEntity(Vector entities, VueEntity entity, boolean valid) {
    // Returns the entity of the entry equal to the given one. When valid is true it retries with
    // each parent, so the result may be an ancestor; a null entity ends the walk with null.
    if (entity == null) return null;
    for (int i = 0; i < entities.size(); ++i) {
      EntityPointSet epSet = (EntityPointSet)entities.elementAt(i);
      VueEntity existing = epSet.getEntity();
      if (existing.equals(entity)) {
        return existing;
      }
    }
    return valid ? findMatchingEntity(entities, entity.getParent(), true) : null;
  }
  
  private boolean isMeasurableEntity(VueEntity entity) {
    // Types 2, 3 and 4 are measurable. Only these take part in parent matching, the parent-choice
    // popup and the entity-mode selector.
    if (entity == null) return false;
    switch (entity.getType()) {
    case 2:
    case 3:
    case 4:
      return true;
      
    default:
      return false;
    }
  }
  
  private VueEntity[] expandCompareEntities(VueEntity[] entities) {
    // Each entity is followed by its compare companion when it has one, so three entities with two
    // companions give five. Null or empty input is returned as it is.
    if (entities == null || entities.length <= 0) return entities;
    Vector entityVector = new Vector(entities.length*2);
    for (int i = 0; i < entities.length; ++i) {
      VueEntity entity = entities[i];
      entityVector.addElement(entity);
      VueEntity rtentity = getCompanionEntity(entity);
      if (rtentity != null) {
        entityVector.addElement(rtentity);
      }
    }
    entities = new VueEntity[entityVector.size()];
    entityVector.copyInto(entities);
    return entities;
  }
  
  private VueEntity getCompanionEntity(VueEntity entity) {
    // Takes whichever ID of the compare pair is not the entity's own; an ID of 0 or less gives
    // null.
    VueEntity rtentity = null;
    if (entity != null) {
      CompareState attrib = (CompareState)entity.getEntityAttributes().getUserAttribute(VueEntityAttributes.ATTRIB_COMPARE_STATE);
      if (attrib != null) {
        int eid = attrib.getFirstEntityID();
        if (eid == entity.getID()) eid = attrib.getSecondEntityID();
        if (eid > 0) {
          rtentity = get3DController().findEntity(eid);
        }
      }
    }
    return rtentity;
  }
  
  private void updateSelector() {
    // Acts only in entity mode: the 3D selection is set to the measurable entries of the active
    // set (null when there are none), plus their companions in compare mode.
    if (!entityModeButton.isSelected()) return;
    Vector activeEntities = getActiveEntities();
    Vector availableEntities = new Vector();
    for (int j = 0; j < activeEntities.size(); ++j) {
      EntityPointSet epSet = (EntityPointSet)activeEntities.elementAt(j);
      VueEntity entity = epSet.getEntity();
      if (isMeasurableEntity(entity)) {
        availableEntities.addElement(entity);
      }
    }
    VueEntity[] entities = null;
    if (availableEntities.size() > 0) {
      entities = new VueEntity[availableEntities.size()];
      availableEntities.copyInto(entities);
    }
    if (getActiveBean().getViewer().getCompareMode() != 0) {
      entities = expandCompareEntities(entities);
    }
    get3DController().getSelector().set(entities);
  }
  
  private void refreshList(boolean second) {
    if (second) {
      // The list receives the Vector itself, so it shows the set's current entries.
      secondEntityList.setListData(secondEntities);
    } else {
      firstEntityList.setListData(firstEntities);
    }
  }
  
  /**
   * Creates the page's controls and restores the snap options from the profile.
   */
  protected void loadIdMaps() {
    // The first side starts as the active one: its arrow gets the on icon and the second arrow the
    // off icon.
    firstArrowButton = GUIFactory.createButton();
    setLabelIcon(firstArrowButton, "DIST_ARROW_ICON");
    firstArrowButton.addActionListener(this);
    firstClearButton = buildButton("CLEAR");
    firstClearButton.addActionListener(this);
    
    secondArrowButton = GUIFactory.createButton();
    secondArrowButton.addActionListener(this);
    setLabelIcon(secondArrowButton, "DIST_ARROW_ICON_OFF");
    secondClearButton = buildButton("CLEAR");
    secondClearButton.addActionListener(this);
    
    firstEntityList = GUIFactory.createList();
    firstEntityList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    firstEntityList.addKeyListener(this);
    firstEntityList.addMouseListener(this);
    secondEntityList = GUIFactory.createList();
    secondEntityList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
    secondEntityList.addKeyListener(this);
    secondEntityList.addMouseListener(this);
    
    CButtonGroup group = GUIFactory.createButtonGroup();
    entityModeButton = buildRadioButton("ENTITY", group, this);
    geometryModeButton = buildRadioButton("GEOMETRY", group, this);
    
    vertexSnapCheck = createToolButton("SM_SNAP_VERTEX");
    faceSnapCheck = createToolButton("SM_SNAP_FACE");

    createSnapMenus();

    // vertex, face, arc center and edge
    final int default_options = 85;
    // The default 85 (0x55) sets bits 1, 4, 0x10 and 0x40, which select vertex, face, arc center
    // and plain edge. When both bits of a pair are stored, arc bit 8 takes priority over 0x10 and
    // edge bit 0x40 over 0x80.
    int geomOptionsFlags = getProfile().getInteger("Options", "MIN_DIST_GEOM_SNAP", default_options);
    setButtonSelected(vertexSnapCheck, (geomOptionsFlags & 1) != 0);
    if ((geomOptionsFlags & 8) != 0) {
      arcSnapItem.setSelected(true);
      arcSnapMenu.setSelectedIndex(0);
    } else if ((geomOptionsFlags & 0x10) != 0) {
      arcCenterItem.setSelected(true);
      arcSnapMenu.setSelectedIndex(1);
    }
    if ((geomOptionsFlags & 0x40) != 0) {
      edgeSnapItem.setSelected(true);
      edgeSnapMenu.setSelectedIndex(0);
    } else if ((geomOptionsFlags & 0x80) != 0) {
      edgeMiddleItem.setSelected(true);
      edgeSnapMenu.setSelectedIndex(1);
    }
    setButtonSelected(faceSnapCheck, (geomOptionsFlags & 4) != 0);
    // Entity mode is the default, and the geometry snap controls are enabled only in geometry
    // mode.
    boolean profileEntityMode = getProfile().getBoolean("Options", "MIN_DIST_ENTITY_SNAP", true);
    if (profileEntityMode) {
      entityModeButton.setSelected(true);
    } else {
      geometryModeButton.setSelected(true);
    }
    setSnapEnabled(!profileEntityMode);
    computeButton = buildButton("COMPUTE");
    computeButton.setEnabled(false);
    computeButton.addActionListener(this);
    distanceTextField = GUIFactory.createTextField();
    distanceTextField.setColumns(DISTANCE_FIELD_COLUMNS);
    distanceTextField.setEditable(false);
    // The field is read-only output; it is registered with the units listener so that unit changes
    // reach it.
    distanceField = new TextFieldUnit(distanceTextField, 1, getIntegralDigits(), getFractionalDigits(), getModelUnit());
    getUnitsListener().addListener(distanceField);
    distanceField.setSupportedUnits(getSupportedUnits());
    unitLabel = buildLabel("UNITS_");
    
    int[] itemIDs = Constants.LENGTHUNITS_LIST;
    unitComboBox = GUIFactory.createComboBox();
  	lengthUnitController = new ComboBoxUnit(unitComboBox,
  			1, itemIDs, getUnitsListener(), getModelUnit());
    // The combo box starts at the profile's measurement unit, or 1 when none is stored.
    lengthUnitController.setFirstValue(getProfile()
    		.getInteger("Options", "MEASUREMENTUNITS", 1));
    unitComboBox.addItemListener(this);
        
    firstCoords = new CoordFields();
    secondCoords = new CoordFields();
    
    // The snap menus report both clicks and list selections; a list selection ends in
    // valueChanged, which refreshes the snap options.
    this.edgeSnapMenu.addActionListener(this);
    this.arcSnapMenu.addActionListener(this);
    this.edgeSnapMenu.addListSelectionListener(this);
    this.arcSnapMenu.addListSelectionListener(this);
  }

  protected CPanel createFirstPanel() {
    // The arrow and clear buttons sit above a scrolling list, under the SET_1 title;
    // createSecondPanel builds the same layout for the second set.
    CPanel buttonPanel = GUIFactory.createPanel(new GridLayout());
    buttonPanel.setBorder(null);
    buttonPanel.add((Component) firstArrowButton);
    buttonPanel.add((Component) firstClearButton);
    CScrollPane scrollPanel = GUIFactory.createScrollPane(firstEntityList);
    scrollPanel.setPreferredSize(LIST_PREFERRED_SIZE);
    CPanel rootPanel = GUIFactory.createPanel(new BorderLayout());
    rootPanel.setBorder(GUIFactory.createTitledBorder(getResource("SET_1")));
    rootPanel.add((Component) buttonPanel, BorderLayout.PAGE_START);
    rootPanel.add((Component) scrollPanel, BorderLayout.CENTER);
    return rootPanel;
  }
  
  protected CPanel createSecondPanel() {
  	CPanel buttonPanel = GUIFactory.createPanel(new GridLayout());
  	buttonPanel.setBorder(null);
  	buttonPanel.add((Component) secondArrowButton);
  	buttonPanel.add((Component) secondClearButton);
  	CScrollPane scrollPanel = GUIFactory.createScrollPane(secondEntityList);
		scrollPanel.setPreferredSize(LIST_PREFERRED_SIZE);
  	CPanel rootPanel = GUIFactory.createPanel(new BorderLayout());
  	rootPanel.setBorder(GUIFactory.createTitledBorder(getResource("SET_2")));
  	rootPanel.add((Component) buttonPanel, BorderLayout.PAGE_START);
  	rootPanel.add((Component) scrollPanel, BorderLayout.CENTER);
  	return rootPanel;
  }
  
  protected CPanel createSnapPanel() {
  	// Nests the two set panels, the snapping mode panel and the compute button. The geometry radio
  	// button shares a panel with the snap buttons and menus, and that panel sits under the entity
  	// radio button.
  	CPanel sets = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
  	sets.setBorder(null);
	sets.add((Component) createFirstPanel());
	sets.add((Component) createSecondPanel());

		CPanel geometryPanel = GUIFactory.createPanel(new StackLayout(5, 8, 0, 0));
		geometryPanel.setBorder(null);
		geometryPanel.add((Component) geometryModeButton);
		geometryPanel.add((Component) vertexSnapCheck);
		geometryPanel.add((Component) edgeSnapMenu);
		geometryPanel.add((Component) arcSnapMenu);
		geometryPanel.add((Component) faceSnapCheck);
	
	CPanel modePanel = GUIFactory.createPanel(new StackLayout(1, 3, 0, 0));
	modePanel.setBorder(GUIFactory.createTitledBorder(getResource("SM_SNAPPING_MODE")));
	modePanel.add((Component) entityModeButton);
	modePanel.add((Component) geometryPanel);
	
	CPanel measurePanel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
	measurePanel.setBorder(null);
	measurePanel.add((Component) computeButton);
	CPanel navigatePanel = GUIFactory.createPanel(new StackLayout(2, 3, 0, 0));
	navigatePanel.setBorder(null);
	navigatePanel.add((Component) modePanel);
	navigatePanel.add((Component) measurePanel);
	CPanel snapPanel = GUIFactory.createPanel(new StackLayout(1, 3, 0, 0));
	snapPanel.setBorder(null);
	snapPanel.add((Component) sets);
	snapPanel.add((Component) navigatePanel);
	return snapPanel;
  }
  
  private CPanel createResultPanel() {
  	// The distance field with its unit label and combo box, followed by a labelled coordinate
  	// field for each closest point.
  	CPanel resultPanel = GUIFactory.createPanel(new StackLayout(1, 3, 5, 5));
  	resultPanel.setBorder(GUIFactory.createTitledBorder(getResource("MEASURED_MINDISTANCE")));
  	  	
  	CPanel distancePanel = GUIFactory.createPanel(new StackLayout(3, 3, 5, 5));
  	distancePanel.setBorder(null);
  	distancePanel.add((Component) distanceTextField);
  	distancePanel.add((Component) unitLabel);
  	distancePanel.add((Component) unitComboBox);
  	resultPanel.add((Component) distancePanel);
  	
  	CPanel pointPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
  	pointPanel.setBorder(null);
  	pointPanel.add((Component) buildLabel("POSITION1_"));
  	pointPanel.add((Component) firstCoords.getCoordTextField_GUI());
  	firstCoords.getCoordTextField_GUI().setColumns(COORD_FIELD_COLUMNS);
  	resultPanel.add((Component) pointPanel);
  	
  	pointPanel = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
  	pointPanel.setBorder(null);
  	pointPanel.add((Component) buildLabel("POSITION2_"));
  	pointPanel.add((Component) secondCoords.getCoordTextField_GUI());
  	secondCoords.getCoordTextField_GUI().setColumns(COORD_FIELD_COLUMNS);
  	resultPanel.add((Component) pointPanel);
  	
  	return resultPanel;
  }
  
  /**
   * Builds measure page panel.
   */
  public void buildPanel() {
    // Relies on every control already created by loadIdMaps.
    CPanel rootPanel = getPanel();
    rootPanel.setLayout(new StackLayout(1, 3, 5, 5));
    rootPanel.setBorder(null);
    rootPanel.setName(getTitle());
    rootPanel.add((Component) createSnapPanel());
    rootPanel.add((Component) createResultPanel());
  }
  
  private CPopupMenu buildEntityMenu(VueEntity entity) {
    // Lists the entity and each measurable ancestor, stopping at the first ancestor that is not
    // measurable. Item names encode the depth that actionPerformed reads back. Items already in
    // the active set are bold and 2 points larger, or bold 14-point Dialog when the item has no
    // font.
    Vector entities = getActiveEntities();
    CPopupMenu popupMenu = GUIFactory.createPopupMenu();
    int index = 0;
    while (isMeasurableEntity(entity)) {
      CMenuItem item = GUIFactory.createMenuItem();
      item.setName("000" + Integer.toString(index++));
      item.setText(entity.toString());
      item.addActionListener(this);
      if (findMatchingEntity(entities, entity, false) != null) {
        Font currentFont = item.getFont();
        Font boldFont = currentFont == null ? new Font("Dialog", Font.BOLD, 14) :
          new Font(currentFont.getName(), Font.BOLD, currentFont.getSize()+2);
        item.setFont(boldFont);
      }
      popupMenu.add(item);
      entity = entity.getParent();
    }
    return popupMenu;
  }
  
  private Vector getActiveEntities() {
    return isSecondSide() ? secondEntities : firstEntities;
  }
  
  private CList getActiveList() {
    return isSecondSide() ? secondEntityList : firstEntityList;
  }
  
  /**
   * Invoked when delete key is pressed in entity list.
   * @param event Key event causing action.
   */
  @Override
  public void keyPressed(KeyEvent event) {
    switch (event.getKeyCode()) {
    case 127: // delete key
      // Delete toggles the selected entry off through addEntity; with no selection the null entry
      // changes nothing.
      EntityPointSet epSet = (EntityPointSet)getActiveList().getSelectedValue();
      addEntity(epSet, true);
      break;
    }
  }
  
  /**
   * Invoked when a key is released.
   * @param event Key event causing action.
   */
  @Override
  public void keyReleased(KeyEvent event) {
  }
  
  /**
   * Invoked when a key is typed.
   * @param event Key event causing action.
   */
  @Override
  public void keyTyped(KeyEvent event) {
  }

  @Override
  public String getTitle() {
    return getResource("MIN_DISTANCE");
  }
  
  /**
   * Adds a new listener to the collection of listeners for this measure.
   * @param listener A new min distance listener.
   */
  public void addMinDistanceListener(MinDistanceListener listener) {
    // Registered listeners are called from notifyListeners with each non-null result.
    minDistanceListeners.addElement(listener);
  }
  
  /**
   * Removes an existing listener from the collection of listeners for this measure.
   * @param listener An existing min distance listener.
   */
  public void removeMinDistanceListener(MinDistanceListener listener) {
    minDistanceListeners.removeElement(listener);
  }
  
  private void notifyListeners() {
    // Called only from showDistanceResult, after a non-null result is stored.
    for (int i = 0; i < minDistanceListeners.size(); ++i) {
      MinDistanceListener listener = (MinDistanceListener)minDistanceListeners.elementAt(i);
      listener.onMinDistanceComputed(minimumDistance);
    }
  }
  
  /**
   * Sets the read only flag for this dialog.
   * @param readOnly Flag indicating whether the dialog should allow direct manipulation.
   */
  @Override
  public void setReadOnly(boolean readOnly) {
    // Disables the side controls, the mode buttons and the unit combo box, then evaluates Compute
    // again; the snap tool buttons are not changed here.
    super.setReadOnly(readOnly);
    this.geometryModeButton.setEnabled(!readOnly);
    this.entityModeButton.setEnabled(!readOnly);
    this.firstEntityList.setEnabled(!readOnly);
    this.secondEntityList.setEnabled(!readOnly);
    this.firstArrowButton.setEnabled(!readOnly);
    this.secondArrowButton.setEnabled(!readOnly);
    this.firstClearButton.setEnabled(!readOnly);
    this.secondClearButton.setEnabled(!readOnly);
    this.unitComboBox.setEnabled(!readOnly);
    updateComputeButton();
  }
  
  private void updateComputeButton() {
    // Compute is enabled only while the page is editable, both sets hold entries and no result is
    // shown.
    boolean disabled = isReadOnly() || firstEntities.isEmpty() || secondEntities.isEmpty() || minimumDistance != null;
    computeButton.setEnabled(!disabled);
  }
  /**
   * Invoked when an item state has changed.
   * @param event Item event being fired or receive.
   */
  @Override
  public void itemStateChanged(ItemEvent event) {
    if (event.getSource() == unitComboBox) {
      // The unit change is skipped while the controller is null. A measure event goes out only
      // when a result exists, and a failure while building it is logged instead of thrown.
      if (lengthUnitController != null)
      setMeasurementUnits(lengthUnitController.getFirstValue());
      if (minimumDistance != null) try { fireMeasureEvent(); } catch (Exception e) { Messages.error("Failed to create measure info", e); } 
    }
  }

  /**
   * Called when a value changes.
   * @param event Event causing the action.
   */
  @Override
  public void valueChanged(EventObject event) {
    // Reached through the snap menus' list selection.
    updateSnapOptions();
  }

  /**
   * Invoked when mouse is clicked.
   * @param event Mouse event being fired.
   */
  @Override
  public void mouseClicked(MouseEvent event) {
    Object source = event.getSource();
    
    // A click in the list of the inactive side makes that side active. The clicked index is read
    // first and selected again after the side switch and the snap update.
    if ((source == firstEntityList && !firstArrowButton.isSelected()) ||
        (source == secondEntityList && !secondArrowButton.isSelected())) {
      if (minimumDistance != null) reset();
      CList currentList = (CList)source;
      int index = currentList.getSelectedIndex();
      setArrowState(source == secondEntityList);
      fireMeasureEvent();
      updateSnapOptions();
      if (index >= 0) currentList.setSelectedIndex(index);
    }
  }
  
  /**
   * Invoked when mouse enters region.
   * @param event Mouse event being fired.
   */
  @Override
  public void mouseEntered(MouseEvent event) {
  }
  
  /**
   * Invoked when mouse exits region.
   * @param event Mouse event being fired.
   */
  @Override
  public void mouseExited(MouseEvent event) {
  }

  /**
   * Invoked when mouse is pressed.
   * @param event Mouse event being fired.
   */
  @Override
  public void mousePressed(MouseEvent event) {
  }
  
  /**
   * Invoked when mouse is released.
   * @param event Mouse event being fired.
   */
  @Override
  public void mouseReleased(MouseEvent event) {
  }
  
	@Override
	public void updateLengthUnitFromProfile() {
		// Sets the combo box to the page's current measurement units.
		lengthUnitController.setFirstValue(getMeasurementUnits());
  }

	protected CMenuItem createSnapMenuItem(String resourceName) {
		// Resources arrive as text, icon and tip at indexes 0 to 2, and null entries are skipped.
		// The text is also used as the item's name.
		CMenuItem menuItem = GUIFactory.createCheckBoxMenuItem();
		Object[] resources = loadButtonResources(resourceName);
		if (resources[0] != null) {
			menuItem.setText((String) resources[0]); // text
			menuItem.setName((String) resources[0]);
		}
		if (resources[1] != null) {
			menuItem.setIcon((CIcon) resources[1]); // icon
		}
		if (resources[2] != null) {
			menuItem.setToolTipText((String) resources[2]); // tip
		}
		menuItem.addActionListener(this);
		return menuItem;
	}
	
  private void createSnapMenus() {
  	// Items are added in the order that loadIdMaps pairs with selected indexes 0 and 1.
  	edgeSnapMenu = GUIFactory.createButtonMenu(0);
  	edgeSnapMenu.setName("EDGE");
  	edgeSnapItem = createSnapMenuItem("SM_SNAP_EDGE");
  	edgeSnapMenu.add(edgeSnapItem);
    edgeMiddleItem = createSnapMenuItem("SM_SNAP_EDGE_MIDDLE");
  	edgeSnapMenu.add(edgeMiddleItem);
	
  	arcSnapMenu = GUIFactory.createButtonMenu(0);
  	arcSnapMenu.setName("ARC");
  	arcSnapItem = createSnapMenuItem("SM_SNAP_ARC");
  	arcSnapMenu.add(arcSnapItem);
  	arcCenterItem = createSnapMenuItem("SM_SNAP_ARC_CENTER");
  	arcSnapMenu.add(arcCenterItem);
  }
  
  private void setSnapEnabled(boolean enabled) {
    // Only the menu items are switched; the two button menus themselves keep their enabled state.
    this.vertexSnapCheck.setEnabled(enabled);
    this.faceSnapCheck.setEnabled(enabled);
    this.edgeMiddleItem.setEnabled(enabled);
    this.edgeSnapItem.setEnabled(enabled);
    this.arcSnapItem.setEnabled(enabled);
    this.arcCenterItem.setEnabled(enabled);
  }
  
  private int findComponentIndex(VueEntity entity, int subID, int subType) {
    // Applies only when the parent's geometry reports a sub-type count of 4; the geometry is then
    // cast to CompositeGeometry. A running total of per-child counts (getLevel for type 9,
    // getOrderCount otherwise) is compared with subID, and the 1-based index of the first child
    // whose total reaches it is returned. Counts 3 and 5 with subID 6 give 2; otherwise the result
    // is 0.
    GeometryEntity geomSpan = entity.getParent().getGeometry();
    if (geomSpan.getSubTypeCount() == 4) {
      GeomSurface[] components = ((CompositeGeometry)geomSpan).getChildren();
      int totalCount = 0;
      for (int i = 0; i < components.length; ++i) {
        GeomSurface component = components[i];
        if (subType == 9) {
          totalCount += component.getLevel();
        } else {
          totalCount += component.getStyle().getOrderCount(subType);
        }
        if (totalCount >= subID) {
          return i+1;
        }
      }
    }
    return 0;
    
  }
	/**
	 * Sets whether measure changes are sent to clients as measure events.
	 */
  public void setClbSupported(boolean clbSupported) {
  	// fireMeasureEvent, reset and clear check this flag before notifying.
  	this.clbSupported = clbSupported;
  }
  public boolean isClbSupported() {
  	return clbSupported;
  }
  
  private void fireMeasureEvent() {
  	// A full MeasureInfo snapshot is built only when notification is on.
  	if(isClbSupported())
  	  notifyMeasureEvent(buildMeasureInfo());
  }
  
  private boolean isCompareModel() {
	// SM type 5 sends computeDistance down the background job path.
	return get3DController().getVueEntity().getSMType() == 5;
  }
  
  /**
   * Cache entry that pairs a result with the set snapshots it was computed from; computeDistance
   * compares the current sets with both snapshots.
   */
  private class MinDistance {
    Vector firstEntities, secondEntities;
    PAN_CtlMinimumDistance result;
    
    MinDistance(Vector firstEntities, Vector secondEntities, PAN_CtlMinimumDistance result) {
      this.firstEntities = firstEntities;
      this.secondEntities = secondEntities;
      this.result = result;
    }
  }
}
