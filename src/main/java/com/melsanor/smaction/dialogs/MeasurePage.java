package com.melsanor.smaction.dialogs;

import com.melsanor.common.SMColorsConfiguration;
import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.MeasureInfo;
import com.melsanor.core.PAN_CtlPlane;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.graphics.CursorFactory;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CAbstractLabel;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.HighlightOptions;
import com.melsanor.jvue3d.RayTraceOptions;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEdgeInfo;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueHighlight;
import com.melsanor.jvue3d.util.ColorHighlightOptions;
import com.melsanor.jvue3d.util.RayTraceOptionsImpl;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.MarkupMeasure;
import com.melsanor.smaction.dialogs.units.TextFieldUnit;
import com.melsanor.smaction.dialogs.units.UnitConstants;
import com.melsanor.smaction.dialogs.units.event.UnitChangeDispatcher;
import com.melsanor.smaction.mouseTools.SnapListener;
import com.melsanor.smaction.mouseTools.SnapTool;
import com.melsanor.smaction.profiles.CalibrationProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.DialogStrings;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.EventQueue;
import java.awt.Graphics;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.awt.event.WindowEvent;
import java.text.MessageFormat;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 * The base page for measurement dialog pages that includes most of
 * the workings for measurement dialogs: snap point info, selection processing,
 * UI convenience function, and coordinate system handling.
 */
public abstract class MeasurePage implements SnapListener, ActionListener {

	/** Default radius in pixels for screen snapping */
	static public final int SNAP_DISTANCE = 5;

	/** No option combination set */
	static public final int OPTION_NONE = 0;
	/** Single option should be set */
	static public final int OPTION_SINGLE = 1;

	static final int SNAP_ENDPOINT = 1;
	static final int SNAP_MIDPOINT = 2;
	static final int SNAP_GRID = 4;
	static final int SNAP_CENTER = 8;
	static final int SNAP_EDGE_MIDDLE = 16;
	static final int SNAP_PERPENDICULAR = 32;
	static final int SNAP_TANGENT = 64;
	static final int SNAP_NEAREST = 128;
	static final int SNAP_INTERSECTION = 256;

	private VueBasicDialog dialog;
	private CPanel panel;

	/** List of the selected entities */
	private final Vector entities = new Vector();

	private SnapTool snapTool;
	private boolean snapping = false;
	private RayTraceOptionsImpl snapOptions;

	private boolean busy = false;

	/** List of the HighlightOptions mapped by the entity type (short) */
	private final Hashtable highlightsByType = new Hashtable(11);
	/** Persistent highlights (options or colors) mapped by the highlighted entity. */
	private final Hashtable entityHighlights = new Hashtable(11);

	private HighlightOptions highlightOptions = null;

	private UnitChangeDispatcher unitsListener = null;
	private int[][] supportedUnits = null;

	private boolean readOnly;

	private Hashtable nativeToPersistentIds = null;
	private Hashtable persistentToNativeIds = null;

	private boolean massPropertiesEnabled = false;
	private EntityFilter entityFilter;

	private boolean measurementPerformed = false;

	private int measureId = -1;

	public MeasurePage(VueBasicDialog dialog) {
		this.dialog = dialog;

		supportedUnits = UnitConstants.UNIT_TABLE;
		this.snapTool = new SnapTool(getFrame(), true);

		this.snapTool.setDefaultCursor(CursorFactory.getCursor(Cursor.DEFAULT_CURSOR));
		
		this.unitsListener = new UnitChangeDispatcher();
		this.unitsListener.addListener(snapTool);
		this.panel = GUIFactory.createPanel();
		this.readOnly = false;
	}

	public VueBasicDialog getDialog() {
		return this.dialog;
	}
	
	public CPanel getPanel() {
		return panel;
	}
	
	public void setReadOnly(boolean readOnly) {
		this.readOnly = readOnly;
	}
	
	public boolean isReadOnly() {
		return readOnly;
	}

	/**
	 * Returns the title to display on this page in the dialog.
	 * 
	 * @return Return the title of this measurement page.
	 */
	public abstract String getTitle();

	/**
	 * Returns the current array of entity types supported by the page.
	 * 
	 * @return Returns the valid entity types.
	 */
	public abstract short[] getCurrentTypes();

	protected void setCalibration(double value) {
	}

	protected void applyCalibration(double value) {
		getActiveBean().getProfile().addDouble("Measure", "Calibration", value);

		// Markups are recalibrated only in markup mode with a markup bean present; the profile
		// value is stored either way.
		if(getActiveBean().isMarkupModeEnabled() &&  getActiveBean().getMarkupBean() != null) {		
			Markup[] markups = getActiveBean().getMarkupBean().getMarkups();
			for(int i=0; i<markups.length; i++) {
				markups[i].setCalibration(value);
			}
		}
	}

	/**
	 * Asks the user whether to update measurement markups or not.
	 * @param parent		The parent for the dialog.
	 * @return				The index of the selected option.
	 */
	public static int getRecalibrateMeasurementEntities(Component parent) {
		String title = DialogStrings.getString("UPDATE_MEASUREMENT_MARKUPS");
		String msg = DialogStrings.getString("UPDATE_MEASUREMENT_CALIBRATION");
		String strYes = DialogStrings.getString("YES");
		String strNo = DialogStrings.getString("NO");
		String strCancel = Resources.getText(DialogStrings.getString("CANCEL"));

		// The dialog offers Yes, No and Cancel, with Yes as the default choice.
		int displayIcon = 1;
		Object[] objEntries = new Object[3];
		objEntries[0] = strYes;
		objEntries[1] = strNo;
		objEntries[2] = strCancel;

		MessageFormat mf = new MessageFormat(msg);
		String message = mf.format(null);

		int opResult = DialogStrings.showOptions(	parent,
													message,
													title, displayIcon,
													3, null, objEntries,
													objEntries[0]);
		return opResult;
	}

	/**
	 * Update the text labels of measurement entities in the given bean.
	 * @param bean			The bean to check.
	 * @param page			The page for which to update the measurement entities.
	 */
	public static void updateMeasurementEntityLabels(MarkupBean bean, int page) {
		Markup[] markups = bean.getMarkups();
		for (int i = 0; i < markups.length; i++) {
			MarkupLayer[] markupLayers = markups[i].getLayers();
			for (int k = 0; k < markupLayers.length; k++) {
				MarkupEntity[] markupEntities = markupLayers[k].getEntities();
				for (int l = 0; l < markupEntities.length; l++) {
					if (markupEntities[l].getPage() == page && markupEntities[l] instanceof MarkupMeasure) {
						MarkupMeasure measurement = (MarkupMeasure)markupEntities[l];
						if(measurement.usesCalibration()) {
							measurement.updateText();
						}						
					}
				}
			}
		}
		// After relabelling, the markup selection is cleared and the bean repainted.
		bean.selectionClear();
		bean.repaint();
	}

	/**
	 * Returns the internal instance of meausure tool handling the user input.
	 * 
	 * @return Measure tool intance.
	 */
	public SnapTool getSnapTool() {
		return snapTool;
	}

	/**
	 * Returns true it the page is attached to the current handler of user input
	 * and thus can update with new values.
	 * 
	 * @return True if handling input.
	 */
	public boolean isSnapping() {
		return snapping;
	}

	/**
	 * Toggles dispatching of user input to this page via measure tool.
	 * 
	 * @param enable
	 *            Set to true to attach the snap tool to the mouse manager of
	 *            the active view.
	 */
	public void enableSnapping(boolean enable) {
		// Repeated calls with the same state return early, so listeners are never added twice.
		if (snapping == enable) {
			return;
		}
		snapping = enable;

		// Layer 2 of the mouse manager is also used by onActiveView when the snap tool moves to
		// another view.
		int layer = 2;
		SnapTool snapTool = getSnapTool();
		VueMouseToolManager mtm = getMouseToolManager();

		if (enable) {
			getSnapTool().addSnapListener(this);
			mtm.setMouseListener(layer, snapTool);
			mtm.setMouseMotionListener(layer, snapTool);
		} else {
			getSnapTool().removeSnapListener(this);
			mtm.removeMouseListener(layer, snapTool);
			mtm.removeMouseMotionListener(layer, snapTool);
		}
	}

	/**
	 * Returns the mouse manager for an active view.
	 * 
	 * @return Mouse manager.
	 */
	public VueMouseToolManager getMouseToolManager() {
		return getActiveBean().getMouseToolManager();
	}

	/**
	 * Default callback for at snap point event.
	 * 
	 * This does nothing.
	 * 
	 * @param options
	 *            Snap options.
	 */
	@Override
	public void onSnap(RayTraceOptions options) {
	}

	/**
	 * Default callback for selection event.
	 * 
	 * This method takes the hit entity or entities from the options and stores
	 * them in internal list.
	 * 
	 * @param options
	 *            Selection options.
	 * @param addSelection
	 *            Set to true for multi selection.
	 */
	@Override
	public void onSelection(RayTraceOptions options, boolean addSelection) {
		if (options == null || snapOptions == null) {
			return;
		}
		// Drops selections produced under an older set of snap options; the creation time
		// identifies which options object this selection came from, so results from a previous
		// filter never reach the entity list.
		if (((RayTraceOptionsImpl) options).getCreationTime() != snapOptions.getCreationTime()) {
			return;
		}

		final RayTraceOptionsImpl impl = (RayTraceOptionsImpl) options;
		final VueEntity[] entitys = impl.getHitEntities();

		// A null or empty hit list adds nothing and leaves the current selection unchanged.
		if ((entitys == null ? 0 : entitys.length) == 0) {
			return;
		}

		short[] sectionOutlineTypes = getCurrentTypes();

		// Mass properties are requested only when the page accepts type 2 or 3 and the hit
		// entities lack usable measurement support; the busy flag set here is cleared by
		// onEntityChanged.
		boolean computeMass = false;
		for (int ii = 0; sectionOutlineTypes != null && ii < sectionOutlineTypes.length; ii++) {
			if (sectionOutlineTypes[ii] == 2 || sectionOutlineTypes[ii] == 3) {
				if (!isMeasurementSupportAvailable(entitys)) {
					computeMass = true;
					setBusy(true);

					get3DController().getMassProperties(entitys);
				}
				break;
			}
		}

		final boolean massComputed = computeMass;
		// On the event dispatch thread the busy wait would block the UI, so entities are added
		// from a new thread working on a copy of the options; off that thread the work runs inline
		// and may sleep.
		if (massComputed && EventQueue.isDispatchThread()) {
			final RayTraceOptionsImpl copy = new RayTraceOptionsImpl(impl);
			Thread t = new Thread() {
				@Override
				public void run() {
					addSelectedEntities(copy, entitys, massComputed, addSelection);
				}
			};
			t.start();
		} else {
			addSelectedEntities(impl, entitys, massComputed, addSelection);
		}
	}

	private void addSelectedEntities(final RayTraceOptionsImpl impl, VueEntity[] entitys, boolean computeMass, boolean addSelection) {
		try {
			// Waits in 100 ms steps while the page is busy, at most 100 times, so a pending
			// mass-properties computation gets about ten seconds before entities are added anyway;
			// an interrupt ends the wait early and processing continues.
			for (int jj = 0; isBusy() && jj < 100; jj++) {
				Thread.currentThread().sleep(100);
			}
		} catch (InterruptedException ie) {
		}
		for (int kk = 0; entitys != null && kk < entitys.length; kk++) {
			final VueEntity entity = entitys[kk];
			// The snap point is moved to the edge middle or arc center only after mass properties
			// were requested for this selection.
			if (computeMass)
				adjustSnapPoint(entity, impl);
			final EntityPointSet data = new EntityPointSet(entity, impl.getHitPoint(entity, null), 
					impl.getSnapPoint(entity, null), impl.getNormal(entity, null), impl.getTangent(entity, null));
			addEntity(data, addSelection);
		}
	}

	/**
	 * Adds the entity to the internal list.
	 * 
	 * @param entry
	 *            The entry to add.
	 * @param addSelection
	 *            True if the entry extends the earlier selection; not used
	 *            by this implementation.
	 * @return Return the new size of the entry list.
	 */
	public int addEntity(EntityPointSet entry, boolean addSelection) {
		if (entry != null) {
			getEntities().addElement(entry);
		}
		return getEntityCount();
	}

	/**
	 * Access the list of all currently selected entities.
	 * 
	 * @return Returns the list as vector.
	 */
	public Vector getEntities() {
		return this.entities;
	}

	/**
	 * Returns the number entries in the selection list.
	 * 
	 * @return Returns the number of actievly selected object.
	 */
	public int getEntityCount() {
		return getEntities().size();
	}
	
	public boolean isMeasurementPerformed() {
		return measurementPerformed;
	}
	
	void setMeasurementPerformed(boolean measurementPerformed) {
		this.measurementPerformed = measurementPerformed;
	}

	/**
	 * Returns the entry for the indexed selection.
	 * 
	 * @param index
	 *            Index of the entry to return: <tt>0..getEntityCount()</tt>
	 * @return The entry at the index.
	 */
	public EntityPointSet getEntity(int index) {
		if (index >= 0 && index < getEntityCount()) {
			return (EntityPointSet) getEntities().elementAt(index);
		} else {
			Messages.debugMsg("Failed to get entity: index out of range:" + index);
		}
		return null;
	}

	/**
	 * Removes the entity from the measurement slections. Removes the persistent
	 * highlight for the measurement entity if any.
	 * 
	 * @param index
	 *            Index of the entry to remove.
	 * @return Return the removed entry.
	 */
	public EntityPointSet removeEntity(int index) {
		EntityPointSet entry = getEntity(index);
		if (entry != null) {
			getEntities().removeElementAt(index);
			VueEntity entity = entry.getEntity();
			if (entity != null) {
				removeEntityHighlight(entity);
			}
		}
		return entry;
	}

	public boolean removeEntity(EntityPointSet entry) {
		// Removes the highlight even when the entry was not in the list; a null entry throws here.
		boolean result = getEntities().removeElement(entry);
		if (entry.getEntity() != null) {
			removeEntityHighlight(entry.getEntity());
		}
		return result;
	}

	/** Clear the selection list and remove the highlights of its entities. */
	public void clearEntities() {
		// Removing index 0 repeatedly also clears each entity's persistent highlight.
		while (getEntities().size() > 0) {
			removeEntity(0);
		}
	}

	/**
	 * Resets the measure page: clears the selected entities and their
	 * highlights.
	 */
	public void reset() {
		clear(false);
	}

	/**
	 * Clears all entities and saved positions on the screen as well as on the
	 * 3D model.
	 * 
	 * @param snapping
	 *            True to also disable snapping and remove the type highlights.
	 */
	public void clear(boolean snapping) {
		clearEntities();
		clearEntityHighlights();

		// With snapping true the snap tool is detached and the per-type highlights are removed;
		// otherwise only the selection is cleared.
		if (snapping) {
			enableSnapping(false);
			clearHighlights();
		}

		getActiveBean().repaint();
	}

	/**
	 * Enables snapping and updates the snapping filter options and the
	 * calibration.
	 */
	public void updateSnapOptions() {
		enableSnapping(true);
		setSnapOptions(getCurrentTypes());
		setCalibration(CalibrationProfile.readFactor(getFrame().getProfile(), 
				getActiveBean().getFileInfo().getDescription()));
	}

	public boolean setSnapOptions(short[] typeArray) {
		boolean findGrid = false;

		for (int jj = 0; typeArray != null && jj < typeArray.length; jj++) {
			// Type 4 in the list turns on bit 0 of the flags, which the full overload reads as the
			// first boolean of the ray trace options.
			if (typeArray[jj] == 4) {
				findGrid = true;
				break;
			}
		}

		return setSnapOptions(typeArray, true, (byte) (findGrid ? 1 : 0));
	}

	public boolean setSnapOptions(short[] typeArray, boolean hilightable, byte flags) {
		return setSnapOptions(typeArray, hilightable, flags, 0);
	}

	/**
	 * Does nothing and returns false while snapping is off; an empty type list, or a filter that
	 * matches no descendants, clears the type highlights and the snap tool options and returns
	 * true.
	 */
	public boolean setSnapOptions(short[] typeArray, boolean hilightable, byte flags, int intChoices) {
		if (!isSnapping()) {
			return false;
		}
		if (typeArray == null || typeArray.length == 0) {
			updateHighlights(null);
			getSnapTool().setSnapOptions(null, false, -1);

			return true;
		}

		VueEntity[] entitys = null;
		if (getEntityFilter() != null) {
			entitys = get3DController().getVueEntity().getDescendants(getEntityFilter());
			if (entitys == null) {
				updateHighlights(null);
				getSnapTool().setSnapOptions(null, false, -1);

				return true;
			}
		}

		// With the profile option off, toHighlightTypes is skipped and updateHighlights(null) only
		// disables the existing type highlights.
		boolean enableHighlighting = getProfile().getBoolean("Options", "SHOW_MEASUREMENT_HIGHLIGHT", true);
		short[] highlightTypeArray = (enableHighlighting ? toHighlightTypes(typeArray) : null);				
		int[] optionTypeArray = toSnapOptionFlags(typeArray);
		int[] entityTypeArray = toEntityTypes(typeArray);
		updateHighlights(highlightTypeArray);

		// Set the filter parameters.
		RayTraceOptionsImpl options = new RayTraceOptionsImpl(SNAP_DISTANCE,
						(flags & 1) > 0, (flags & 2) > 0, entityTypeArray,
						optionTypeArray);
		options.setEntities(entitys);

		getSnapTool().setSnapOptions(options, hilightable, intChoices);
		// Kept so onSelection can match incoming selections against the creation time of the
		// options now active.
		this.snapOptions = options;
		return true;
	}

	/**
	 * Convert the snap option to display entity highlight, especially when the
	 * user prefers to highlight a whole entity when snapping to it.
	 * 
	 * @param snapOption
	 *            The snap type to convert.
	 * @return Returns the corresponding highlight type.
	 */
	public short getHighlightType(short snapOption) {
		// Types 9 to 11 map to highlight type 0 and type 2 to 1; any other type is used unchanged.
		switch (snapOption) {
		case 9:
		case 10:
		case 11:
			return 0;

		case 2:
			return 1;

		default:
			break;
		}

		return snapOption;
	}

	/**
	 * Converts a snap option to the entity type used to filter ray tracing.
	 * 
	 * @param snapOption
	 *            The snap option to convert.
	 * @return The corresponding entity type.
	 */
	public int getEntityType(int snapOption) {
		// Unlisted snap options map to entity type 0.
		switch (snapOption) {
		case 0:
		case 9:
		case 10:
		case 11:
			return 9;

		case 1:
		case 2:
		case 3:
		case 8:
		case 12:
			return 8;

		case 4:
			return 7;

		case 5:
			return 4;

		case 6:
			return 3;

		case 7:
			return 2;
		}

		return 0;
	}

	/**
	 * Convert an array of input snap options used internally by the measure
	 * tool to filter VueEntity highlights types.
	 * 
	 * @param snapTypes
	 *            An array of input snap option.
	 * @return The corresponding holights types.
	 */
	protected short[] toHighlightTypes(short[] snapTypes) {
		if (snapTypes == null) {
			return null;
		}
		short[] result = new short[snapTypes.length];
		for (int ii = 0; ii < snapTypes.length; ii++) {
			result[ii] = getHighlightType(snapTypes[ii]);
		}
		return result;
	}

	/**
	 * Convert an array of input snap options used internally by the measure
	 * tool to filter ray tracing (or snapping).
	 * 
	 * @param typeArray
	 *            An array of input snap option.
	 * @return Corresponding topological selection types, or null if mass
	 *         properties are not enabled.
	 */
	protected int[] toSnapOptionFlags(short[] typeArray) {
		if (!massPropertiesEnabled || typeArray == null) {
			return null;
		}

		// Each input type adds at most five flags (type 4 adds five), so five slots per entry
		// always suffice; e.g. {0, 4} fills 6 of 10 slots and is trimmed to length 6 below.
		int[] optionTypeArray = new int[typeArray.length * 5];
		int ii = 0;
		for (int jj = 0; jj < typeArray.length; jj++) {
			switch (typeArray[jj]) {
			case 0:
				optionTypeArray[ii++] = 1;
				break;
			// Types 1 and 2 add flag 2 and then also flag 3; types 3 and 8 add only flag 3.
			case 1:
			case 2:
				optionTypeArray[ii++] = 2;
				// fall through intended
			case 3:
			case 8:
				optionTypeArray[ii++] = 3;
				break;
			case 4:
				optionTypeArray[ii++] = 4;
				optionTypeArray[ii++] = 5;
				optionTypeArray[ii++] = 6;
				optionTypeArray[ii++] = 7;
				optionTypeArray[ii++] = 8;
				break;
			case 12:
				optionTypeArray[ii++] = 2;
				break;
			default:
				optionTypeArray[ii++] = 0;
				break;
			}
		}
		// Trims unused slots so callers see only the flags that were written.
		if (ii < optionTypeArray.length) {
			int[] copyBuf = new int[ii];
			for (int jj = 0; jj < ii; jj++) {
				copyBuf[jj] = optionTypeArray[jj];
			}
			optionTypeArray = copyBuf;
		}

		return optionTypeArray;
	}

	/**
	 * Convert an array of input snap options used internally by the measure
	 * tool to the entity types filtering ray tracing (or snapping).
	 * 
	 * @param typeArray
	 *            An array of input snap option.
	 * @return Corresponding entity types.
	 */
	protected int[] toEntityTypes(short[] typeArray) {
		if (typeArray == null) {
			return null;
		}
		int[] optionTypeArray = new int[typeArray.length];
		for (int jj = 0; jj < typeArray.length; jj++) {
			optionTypeArray[jj] = getEntityType(typeArray[jj]);
		}
		return optionTypeArray;
	}

	/**
	 * The the last options set for selection and snapping.
	 * 
	 * @return Returns the active filtering options.
	 */
	protected RayTraceOptionsImpl getSnapOptions() {
		return this.snapOptions;
	}

	/**
	 * Gets the first hit entity in the options.
	 * 
	 * @param options
	 *            The options returned from selection or snap.
	 * 
	 * @return The first entity in the list or null.
	 */
	protected VueEntity getFirstEntity(RayTraceOptions options) {
		if (options == null) {
			return null;
		}
		VueEntity[] entities = ((RayTraceOptionsImpl) options).getHitEntities();
		// Assumes a non-null hit array has at least one element; an empty array would throw here.
		return entities != null ? entities[0] : null;
	}

	/**
	 * Converts a selection entry into a point.
	 * 
	 * @param entry
	 *            The entry to convert.
	 * @return The point in the entry or null.
	 */
	protected PAN_CtlPoint toControlPoint(EntityPointSet entry) {
		if (entry != null) {
			return new PAN_CtlPoint(entry.getPointOne());
		} else {
			return null;
		}
	}

	private void adjustSnapPoint(VueEntity entity, RayTraceOptionsImpl impl) {
		// Only type 8 entities are adjusted; snap option 2 or 16 uses the edge middle point and 8
		// the arc center, other options leave the hit point as it is.
		if (entity == null || entity.getType() != 8) {
			return;
		}

		PAN_CtlPoint point = null;
		switch (impl.getSnapOption()) {
		case 2:
		case 16:
			point = ((VueEdgeInfo) entity.getEntityInfo()).getMiddlePoint(point);
			break;
		case 8:
			point = ((VueEdgeInfo) entity.getEntityInfo()).getArcInfo().getCenter(point);
			break;
		default:
			break;
		}
		if (point != null) {
			// The edge point is in the entity's local space and is moved into world space with the
			// entity's complete transform before it replaces the hit point.
			impl.setHitPoint(entity, entity.getEntityTransform().getCompleteTransform(null).transform(point, point));
		}
	}

	/**
	 * Returns the currently displayed highlights.
	 * 
	 * @return The actual highlight objects.
	 */
	protected Hashtable getHighlightsByType() {
		return this.highlightsByType;
	}

	/**
	 * Returns the currently active highlight options.
	 * 
	 * @return the actively enabled highlights.
	 */
	protected HighlightOptions getHighlightOptions() {
		return this.highlightOptions;
	}

	/**
	 * Returns the highlights options for a type.
	 * 
	 * @param type
	 *            The selected type.
	 * @return The option for that type.
	 */
	protected HighlightOptions getHighlight(short type) {
		return (HighlightOptions) getHighlightsByType().get(new Short(type));
	}

	/**
	 * Updates display highlight options. Turns off all highlights and turns
	 * on highlighting for the given types.
	 * 
	 * @param typeArray
	 *            The types to visualize.
	 */
	protected void updateHighlights(short[] typeArray) {
		// Every known highlight is disabled first so only the given types stay on; types with no
		// highlight yet are created and added by createHighlight.
		HighlightOptions options = null;

		// Disable all highlights
		Enumeration enum2 = getHighlightsByType().elements();
		while (enum2.hasMoreElements()) {
			options = (HighlightOptions) enum2.nextElement();
			getVueHighlight().enableHighlight(false, options);
		}

		// Enable highlights for selected types
		for (int ii = 0; typeArray != null && ii < typeArray.length; ii++) {
			short type = typeArray[ii];
			options = getHighlight(type);
			if (options != null) {
				getVueHighlight().enableHighlight(true, options);
			} else {
				createHighlight(type);
			}
		}
	}

	/**
	 * Converts from the selectable object type to the enabled highlighting
	 * types.
	 * 
	 * @param type
	 *            The snapped object type.
	 * @return The highlight types.
	 */
	protected int[] toHighlightTypeIds(short type) {
		switch (type) {
		case 0:
			return new int[] { 1 };

		case 3:
		case 8:
			return new int[] { 3 };

		case 12:
			return new int[] { 2 };

		default:
			break;
		}
		return null;
	}

	/**
	 * Creates a highlight option for the type.
	 * 
	 * @param type
	 *            The object type to create a highlight for.
	 * @return Created highlight option to highlight the object type.
	 */
	protected HighlightOptions createHighlight(short type) {
		// Only types 0, 1, 3, 8 and 12 get a highlight; any other type returns null and is not
		// stored, so updateHighlights tries it again on each call.
		int docEntities = 0;
		int colorIndex = 6;

		switch (type) {
		case 0:
			docEntities = 9;
			colorIndex = 7;
			break;

		case 1:
		case 3:
		case 8:
		case 12:
			docEntities = 8;
			colorIndex = 8;
			break;

		default:
			return null;
		}
		int[] highlightTypeIds = toHighlightTypeIds(type);
		Color color = getColor(colorIndex);

		// Find entities for this page
		VueEntity[] entities = null;
		if (getEntityFilter() != null) {
			entities = get3DController().getVueEntity().getDescendants(getEntityFilter());
			if (entities == null) {
				return null;
			}
		}
		HighlightOptions options = new ColorHighlightOptions(entities, true, color.getRGB(), new int[] { docEntities }, highlightTypeIds);
		((ColorHighlightOptions) options).setOwner(getClass().getName());
		getHighlightsByType().put(new Short(type), options);
		getVueHighlight().addHighlight(options);
		return options;
	}

	/**
	 * Disables and removes all of the highlights for the measure page.
	 */
	protected void clearHighlights() {
		Enumeration enum2 = getHighlightsByType().elements();
		while (enum2.hasMoreElements()) {
			removeHighlight((HighlightOptions) enum2.nextElement());
		}
		getHighlightsByType().clear();
	}

	/**
	 * Disables and removes aggiven options.
	 * 
	 * @param options
	 *            The options to remove.
	 * @return True if performed.
	 */
	protected boolean removeHighlight(HighlightOptions options) {
		boolean result = false;
		if (options != null) {
			try {
				getVueHighlight().removeHighlight(options);
				result = true;
			} catch (RuntimeException re) {
				result = false;
			}
		}
		return result;
	}

	/**
	 * @return The highlight view.
	 */
	public VueHighlight getVueHighlight() {
		return get3DController().getHighlight();
	}

	/**
	 * Access the list of persistent highlights.
	 * 
	 * @return Return list of actively highlighted entities.
	 */
	protected Hashtable getEntityHighlights() {
		return this.entityHighlights;
	}

	/**
	 * Access an options from persistent highlight list.
	 * 
	 * @param entity
	 *            The entity to look for in the list.
	 * @return The options associated with the entity.
	 */
	protected HighlightOptions getEntityHighlight(VueEntity entity) {
		if (entity == null) {
			return null;
		}
		Object data = getEntityHighlights().get(entity);
		return data instanceof HighlightOptions ? (HighlightOptions) data : null;
	}

	/**
	 * The type of the highlight geometry to to display on the screen.
	 * 
	 * @param entity
	 *            The highlighted entity.
	 * @return The entity type.
	 */
	protected int getEntityHighlightType(VueEntity entity) {
		// Types 9 and 8 are highlighted as themselves; every other type is highlighted as type 7.
		int type = entity.getType();
		if (type == 9 || type == 8) {
			return type;
		}
		return 7;
	}

	/**
	 * Reversible mode is switched off only while this one highlight is drawn through the snap
	 * tool, then switched back on.
	 */
	protected void outputTransientHighlight(VueEntity entity) {
		getSnapTool().setReversibleMode(false);
		HighlightOptions options = new ColorHighlightOptions(entity, true, 0, new int[] { getEntityHighlightType(entity) }, null);
		getVueHighlight().outputHighlight(options, getSnapTool());
		getSnapTool().setReversibleMode(true);
	}

	/**
	 * Add a pesistent entity highlight to the 3D view.
	 * 
	 * @param entity
	 *            The entity to highlight.
	 * @param highlightColor
	 *            The color to use for the highlight.
	 * @return The highlight options created for the entity.
	 */
	protected HighlightOptions addEntityHighlight(VueEntity entity, Color highlightColor) {
		if (entity == null || highlightColor == null) {
			Messages.error("Falied to create persistent highlight: " + (entity == null ? "Entity" : "Color not valid"));
			return null;
		}

		boolean nonCompareBean = (getFrame().getActiveView() instanceof CompareFrame);
		int highlightType = getEntityHighlightType(entity);
		
		// Outside a compare view and without a hotspot manager, a non-face entity whose highlight
		// type falls back to 7 is colored through an attribute instead; the map then holds a Color
		// instead of options, and null is returned.
		if (!nonCompareBean 
				&& getFrame().getFrameProperty("HOTSPOT_MANAGER") == null
				&& highlightType == 7 && entity.getType() != 7) {
			entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, highlightColor);
			getEntityHighlights().put(entity, highlightColor);
			return null;
		}

		HighlightOptions options = new ColorHighlightOptions(entity, true, highlightColor.getRGB(), new int[] { getEntityHighlightType(entity) }, null);
		
		((ColorHighlightOptions) options).setOwner(getClass().getName());
		
		getVueHighlight().addHighlight(options);
		getEntityHighlights().put(entity, options);
		return options;
	}

	protected HighlightOptions addDefaultHighlight(VueEntity entity) {
		Color persistentHighlightColor = getColor(6);
		return addEntityHighlight(entity, persistentHighlightColor);
	}

	/**
	 * Removes the highlight object for the entity.
	 * 
	 * @param entity
	 *            The entity to clear highlights for.
	 */
	protected boolean removeEntityHighlight(VueEntity entity) {
		if (entity == null) {
			Messages.debugMsg("Failed to remove highlight: null entity!");
			return false;
		}
		// The map value is either a Color for attribute-based highlights or HighlightOptions; both
		// forms must be undone in their own way.
		Object data = getEntityHighlights().remove(entity);

		if (data instanceof Color) {
			entity.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, null);
			return true;
		}

		return removeHighlight((HighlightOptions) data);
	}

	/**
	 * Removes the highlights for all currently selected object. This should be
	 * used with <tt>clearEntities()</tt>.
	 */
	protected void clearEntityHighlights() {
		// Handles both value kinds like removeEntityHighlight; the map is cleared only after the
		// loop, so iterating its keys stays valid.
		Enumeration enum2 = getEntityHighlights().keys();
		while (enum2.hasMoreElements()) {
			VueEntity removeHighlight = (VueEntity) enum2.nextElement();
			Object data = getEntityHighlights().get(removeHighlight);

			if (data instanceof Color) {
				removeHighlight.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_HIGHLIGHT_COLOR, null);
			} else {
				removeHighlight((HighlightOptions) data);
			}
		}
		getEntityHighlights().clear();
	}

	protected Profile getProfile() {
		return getFrame().getProfile();
	}

	protected Color getColor(int type) {
		return SMColorsConfiguration.getColor(getProfile(), type);
	}

	private void loadIdMaps() {
		VueEntity root = get3DController().getVueEntity();
		this.nativeToPersistentIds = Vue3DUtil.getNativeToPersistentIdMap(root, null);
		this.persistentToNativeIds = Vue3DUtil.getPersistentToNativeIdMap(root, null);
	}

	/**
	 * Both maps are built together on first use and kept afterwards; an id with no mapping is
	 * returned unchanged.
	 */
	private int convertId(int nativeId, boolean nativeToPersistent) {
		if (nativeToPersistentIds == null) {
			loadIdMaps();
		}
		Hashtable mapping = nativeToPersistent ? nativeToPersistentIds : persistentToNativeIds;
		Integer id = (Integer) mapping.get(new Integer(nativeId));
		return id != null ? id.intValue() : nativeId;
	}

	/**
	 * Returns the saved state of the currently selected entity highlights.
	 * 
	 * @return Array of persistent ids for the entity direct parent, the entity,
	 *         the entity type and the highlight color. One array per entity.
	 */
	protected int[][] getHighlightState() {
		Enumeration enum2 = getEntityHighlights().keys();
		// Row layout: parent id, entity id, entity type, RGB color. The parent id is always
		// converted to persistent; the entity id only for type 4, other entities keep their native
		// id, which restoreHighlightState uses relative to the parent.
		int[][] highlightArray = new int[getEntityHighlights().size()][4];
		for (int ii = 0; enum2.hasMoreElements(); ii++) {
			VueEntity entity = (VueEntity) enum2.nextElement();
			VueEntity parent = entity.getParent();
			highlightArray[ii][0] = convertId(parent.getID(), true);
			if (entity.getType() == 4) {
				highlightArray[ii][1] = convertId(entity.getID(), true);
			} else {
				highlightArray[ii][1] = entity.getID();
			}
			highlightArray[ii][2] = entity.getType();
			Object data = getEntityHighlights().get(entity);
			highlightArray[ii][3] = data instanceof Color ? ((Color) data).getRGB() : ((HighlightOptions) data).getHighlightColor();
		}
		return highlightArray;
	}

	/**
	 * Recreates the persistent highlights from the data given by array.
	 * 
	 * @param highlightArray
	 *            Persistent ids and object types for the selected array have to
	 *            be given here.
	 */
	protected void restoreHighlightState(int[][] highlightArray) {
		clearEntityHighlights();
		if (highlightArray != null) {
			Vue3DController c3d = get3DController();
			for (int ii = 0; ii < highlightArray.length; ii++) {
				VueEntity entity = null;
				// Type 4 entities are found directly by id; others are rebuilt as highlight
				// entities under their parent, and a missing parent skips the row.
				if (highlightArray[ii][2] == 4) {
					entity = c3d.findEntity(convertId(highlightArray[ii][1], false));
				} else {
					VueEntity parent = c3d.findEntity(convertId(highlightArray[ii][0], false));
					if (parent != null) {
						entity = c3d.getHighlight().createHighlightEntity(highlightArray[ii][1], highlightArray[ii][2], parent);
					}
				}
				if (entity != null) {
					addEntityHighlight(entity, new Color(highlightArray[ii][3]));
				}
			}
		}
	}

	protected UnitChangeDispatcher getUnitsListener() {
		return this.unitsListener;
	}

	protected void setUnitsListener(UnitChangeDispatcher listener) {
		this.unitsListener = listener;
	}

	public int[][] getSupportedUnits() {
		return this.supportedUnits;
	}

	/**
	 * Set unit types this page should support. This page will set the ui
	 * elements to support everything given in this array, no filtering done on
	 * the array.
	 * 
	 * @param newSupportedUnits
	 *            A 2D array of unit values.
	 */
	public void setSupportedUnits(int[][] newSupportedUnits) {
		this.supportedUnits = newSupportedUnits;
	}

	/**
	 * Get the current unit in the dialog.
	 * 
	 * @param type
	 *            The document type to Get unit for.
	 * @return The measurement unit encoded as integer.
	 */
	public int getCurrentUnit(int type) {
		return getUnitsListener().getUnitValue(type);
	}

	/**
	 * Returns the units of the active model, or the default file unit if the
	 * model units are undefined.
	 * 
	 * @return Model unit.
	 */
	public int getModelUnit() {
		int unit = getActiveBean().getFileInfo().getInsertion().units;
		// 65535 means the model unit is undefined, so the profile default is used instead.
		if (unit == 65535) {
			unit = getDefaultFileUnit();
		}
		return unit;
	}
	
	/** 
	 * Gets the default model unit from the profile.
	 * @return The default unit value.
	 */
	public int getDefaultFileUnit() {
		return getProfile().getInteger("Options", "DEFAULTFILEUNITS", 1);
	}

	@Override
	public void actionPerformed(ActionEvent e) {
	}

	public void onEntityChanged() {
		setBusy(false);
	}

	public void onCoordinateSystemChanged() {
	}

	public void onSelectionChanged() {
	}

	public void snapPoint(MeasureInfo info) {
	}

	public void updateOnRemoteEvent(MeasureInfo info) {
	}

	void setMeasureId(int id) {
		measureId = id;
	}

	int getMeasureId() {
		return measureId;
	}

	public void notifyMeasureEvent(MeasureInfo info) {
		// Slot 0 of the info carries this page's measure id, -1 until setMeasureId is called.
		info.addInfo(0, new Integer(getMeasureId()));
		VueModelEvent modelEvent = new VueModelEvent(11, null, null, info);
		getActiveBean().getVueEventBroadcaster().notifyListeners(modelEvent);
	}

	public void windowIconified(WindowEvent e) {
	}

	/**
	 * Marks the page as waiting for a model update; selection handling waits
	 * while the page is busy.
	 * 
	 * @param busy
	 *            The state to set.
	 */
	protected void setBusy(boolean busy) {
		this.busy = busy;
	}

	/**
	 * Access the page busy state.
	 * 
	 * @return Page state.
	 */
	protected boolean isBusy() {
		return this.busy;
	}

	/**
	 * Access the graphics context that draws the transient markers.
	 * 
	 * @param g
	 *            The graphics context to draw with.
	 */
	public void draw(Graphics g) {
		getSnapTool().draw(g);
	}

	/**
	 * Draw a point on screen.
	 * 
	 * @param g
	 *            Graphics context to paint on.
	 * @param pnt
	 *            The point to draw.
	 * @param style
	 *            0 for a filled square, 1 for a cross.
	 * @return Returns true if the drawing was successful.
	 */
	protected boolean drawPoint(Graphics g, PAN_CtlPoint pnt, int style) {
		if (pnt == null) {
			return false;
		}
		PAN_CtlPlane clip = getClipPlane();
		// A point behind the clip plane is skipped but still counts as drawn, so callers see true.
		if (clip != null && clip.relativePosition(pnt) < 0) {
			return true;
		}
		boolean result = true;
		try {

			pnt = get3DController().worldToClient(pnt, null);
			int x = (int) pnt.x;
			int y = (int) pnt.y;
			// Symbols span 2 * s = 6 pixels around the point.
			int s = 3; // size of the square and cross symbols

			switch (style) {
			case 0:
				g.setColor(getColor(6));

				g.fillRect(x - s, y - s, 2 * s, 2 * s);
				g.setColor(Color.black);
				g.drawRect(x - s, y - s, 2 * s, 2 * s);
				break;
			case 1:
				g.setColor(getColor(6));
				// Each diagonal of the cross is three pixels wide
				g.drawLine(x - s, y - s - 1, x + s, y + s - 1);
				g.drawLine(x - s, y - s, x + s, y + s);
				g.drawLine(x - s, y - s + 1, x + s, y + s + 1);
				g.drawLine(x - s, y + s - 1, x + s, y - s - 1);
				g.drawLine(x - s, y + s, x + s, y - s);
				g.drawLine(x - s, y + s + 1, x + s, y - s + 1);
				break;

			default:
				Messages.error("Failed to draw point: Style not supported");
				break;
			}
		} catch (Throwable th) {
			result = false;
		}
		return result;
	}

	/**
	 * Draw a line on screen.
	 * 
	 * @param g
	 *            Graphics context to paint on.
	 * @param start
	 *            The start point.
	 * @param end
	 *            Then end point.
	 * 
	 * @return Returns true if the drawing was successful.
	 */
	protected boolean drawLine(Graphics g, PAN_CtlPoint start, PAN_CtlPoint end) {
		return drawSegment(g, start, end, false);
	}

	protected boolean drawSegment(Graphics g, PAN_CtlPoint start, PAN_CtlPoint end, boolean drawArrow) {
		if (start == null || end == null) {
			Messages.debugMsg("Failed to draw line: Input arguments are not valid");
			return false;
		}

		boolean result = true;
		try {
			PAN_CtlPoint startClipPoint = new PAN_CtlPoint(start);
			PAN_CtlPoint endClipPoint = new PAN_CtlPoint(end);
			PAN_CtlPlane clip = getClipPlane();
			// A segment fully clipped away is not drawn but still returns true; the clip works on
			// copies so the caller's points stay unchanged.
			if (clip != null && !clip.clipSegment(startClipPoint, endClipPoint)) {
				return true;
			}

			getActiveBean().getController().get3DController().worldToClient(startClipPoint, startClipPoint);
			getActiveBean().getController().get3DController().worldToClient(endClipPoint, endClipPoint);
			int x1 = (int) startClipPoint.x;
			int y1 = (int) startClipPoint.y;
			int x2 = (int) endClipPoint.x;
			int y2 = (int) endClipPoint.y;
			g.setColor(getColor(6));

			// Try to draw a "wide" line by drawing the line on level up,
			// and one down from the given coords. The 'line' function
			// does not antialias, so two extra lines make it really 3 lines
			// wide
			g.drawLine(x1 - 1, y1, x2 - 1, y2);
			g.drawLine(x1, y1, x2, y2); // Draw the line
			g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);

			if (drawArrow) {
				// Draw the arrows end
				int[] xPoints = new int[4];
				int[] yPoints = new int[4];

				int width = x2 - x1;
				int height = y2 - y1;
				// A zero-length segment gives a zero hypotenuse and NaN arrow offsets, which cast
				// to 0, so the arrow collapses onto the end point.
				double hypotenuse = Math.sqrt(width * width + height * height);

				// Arrow head: the base is 7 px back along the line, the wings 10 px back and 3.5
				// px to each side; for a horizontal line of width 100 the points are (x2-7,y2),
				// (x2-10,y2-3), (x2,y2), (x2-10,y2+3).
				xPoints[0] = x2 - (int) (7.0 * width / hypotenuse);
				yPoints[0] = y2 - (int) (7.0 * height / hypotenuse);

				xPoints[1] = x2 - (int) (10.0 * width / hypotenuse - 7.0 * height / hypotenuse / 2.0);
				yPoints[1] = y2 - (int) (10.0 * height / hypotenuse + 7.0 * width / hypotenuse / 2.0);

				xPoints[2] = x2;
				yPoints[2] = y2;

				xPoints[3] = x2 - (int) (10.0 * width / hypotenuse + 7.0 * height / hypotenuse / 2.0);
				yPoints[3] = y2 - (int) (10.0 * height / hypotenuse - 7.0 * width / hypotenuse / 2.0);

				g.fillPolygon(xPoints, yPoints, 4);
			}
		} catch (Throwable tr) {
			result = false;
		}
		return result;
	}

	/**
	 * Draws a polyline on the view.
	 * 
	 * @param g
	 *            Graphics context to draw with.
	 * @param enum2
	 *            The list of points forming the polyline.
	 * @return True if succussfull.
	 */
	protected boolean drawPolyline(Graphics g, Enumeration enum2) {
		if (enum2 == null) {
			return false;
		}
		boolean result = true;
		try {
			PAN_CtlPlane clip = getClipPlane();

			if (clip != null) {
				PAN_CtlPoint startPnt = null;
				PAN_CtlPoint endPnt = new PAN_CtlPoint();
				PAN_CtlPoint tempPnt = null;

				Color color = getColor(6);

				while (enum2.hasMoreElements()) {
					// The first point only seeds the start; every later point draws one segment
					// from the previous point.
					if (startPnt == null) {
						startPnt = new PAN_CtlPoint((PAN_CtlPoint) enum2.nextElement());
						continue;
					}

					tempPnt = (PAN_CtlPoint) enum2.nextElement();
					endPnt.setPoint(tempPnt);

					if (clip.clipSegment(startPnt, endPnt)) {
						get3DController().worldToClient(startPnt, startPnt);
						get3DController().worldToClient(endPnt, endPnt);
						int x1 = (int) startPnt.x;
						int y1 = (int) startPnt.y;
						int x2 = (int) endPnt.x;
						int y2 = (int) endPnt.y;

						g.setColor(color);
						g.drawLine(x1 - 1, y1, x2 - 1, y2);
						g.drawLine(x1, y1, x2, y2);
						g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);
					}
					// Resets the start from the original point, since clipSegment and
					// worldToClient changed startPnt in place.
					startPnt.setPoint(tempPnt);
				}
			} else {
				PAN_CtlPoint startPnt = null;
				PAN_CtlPoint endPnt = null;

				while (enum2.hasMoreElements()) {
					if (startPnt == null) {
						startPnt = get3DController().worldToClient(
								(PAN_CtlPoint) enum2.nextElement(), null);
						continue;
					}
					int x1 = (int) startPnt.x;
					int y1 = (int) startPnt.y;

					// The start point object is reused as the output, so start and end share one
					// instance after this call; the next segment starts from this converted end.
					endPnt = get3DController().worldToClient(
							(PAN_CtlPoint) enum2.nextElement(), startPnt);

					int x2 = (int) endPnt.x;
					int y2 = (int) endPnt.y;

					g.setColor(getColor(6));
					g.drawLine(x1 - 1, y1, x2 - 1, y2);
					g.drawLine(x1, y1, x2, y2);
					g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);

				}
			}
		} catch (Throwable tr) {
			result = false;
		}
		return result;
	}

	/**
	 * Draws an arrow along a vector.
	 * 
	 * @param g
	 *            The graphics content to draw with.
	 * @param point
	 *            Start point of the vector.
	 * @param dir
	 *            The direction of the vector.
	 * @param color
	 *            The color to use for drawing.
	 * @return Return true if successful.
	 */
	protected boolean drawVector(Graphics g, PAN_CtlPoint point, PAN_CtlPoint dir, Color color) {
		if (point == null || dir == null || color == null) {
			Messages.debugMsg("Failed to draw vector: Input arguments are not valid");
			return false;
		}
		// The vector is drawn a quarter of the model's bounding radius long, whatever the
		// magnitude of dir.
		double radius = get3DController().getModelExtents().getMaxExtents().getRadius();
		radius /= 4;
		PAN_CtlPoint endPoint = new PAN_CtlPoint(point).add(dir, radius);
		boolean result = true;
		try {
			PAN_CtlPoint startClipPoint = new PAN_CtlPoint(point);
			PAN_CtlPoint endClipPoint = endPoint;
			PAN_CtlPlane clip = getClipPlane();
			if (clip != null && !clip.clipSegment(startClipPoint, endClipPoint)) {
				return true;
			}

			get3DController().worldToClient(startClipPoint, startClipPoint);
			get3DController().worldToClient(endClipPoint, endClipPoint);
			int x1 = (int) startClipPoint.x;
			int y1 = (int) startClipPoint.y;
			int x2 = (int) endClipPoint.x;
			int y2 = (int) endClipPoint.y;
			g.setColor(color);

			// Try to draw a "wide" line by drawing the line on level up,
			// and one down from the given coords. The 'line' function does not
			// antialias, so two extra lines make it really 3 lines wide
			g.drawLine(x1 - 1, y1, x2 - 1, y2);
			g.drawLine(x1, y1, x2, y2); // Draw the line
			g.drawLine(x1, y1 + 1, x2 + 1, y2 + 1);

			// Draw the arrows end
			int[] xPoints = new int[4];
			int[] yPoints = new int[4];

			int width = x2 - x1;
			int height = y2 - y1;
			double hypotenuse = Math.sqrt(width * width + height * height);

			// Same arrow shape as drawSegment but larger: base 10 px back, wings 15 px back and 5
			// px to each side.
			xPoints[0] = x2 - (int) (10.0 * width / hypotenuse);
			yPoints[0] = y2 - (int) (10.0 * height / hypotenuse);

			xPoints[1] = x2 - (int) (15.0 * width / hypotenuse - 10.0 * height / hypotenuse / 2.0);
			yPoints[1] = y2 - (int) (15.0 * height / hypotenuse + 10.0 * width / hypotenuse / 2.0);

			xPoints[2] = x2;
			yPoints[2] = y2;

			xPoints[3] = x2 - (int) (15.0 * width / hypotenuse + 10.0 * height / hypotenuse / 2.0);
			yPoints[3] = y2 - (int) (15.0 * height / hypotenuse - 10.0 * width / hypotenuse / 2.0);

			g.fillPolygon(xPoints, yPoints, 4);
		} catch (Throwable tr) {
			result = false;
		}
		return result;
	}

	/**
	 * Load elements representing a button from resources. The resource is
	 * specified as field separated buffer with the first field containing the
	 * button label; the second the icon; and the thrid a tooltip string.
	 * 
	 * @param resource
	 *            The identifier for the resource to parse.
	 * @return Array of the elements forming the button.
	 */
	protected Object[] loadButtonResources(String resource) {
		StringBuffer tz = Resources.loadDialogStringBuffer(resource);
		String label = Resources.nextPart(tz);
		CIcon icon_ = IconCache.loadIcon(Resources.nextPart(tz));
		String tooltip = Resources.nextPart(tz);

		return new Object[] { label, icon_, tooltip };
	}

	protected CButton createToolButton(String resource) {
		CButton button_ = GUIFactory.createButton();
		Object[] buttonResources = loadButtonResources(resource);

		if (buttonResources[0] != null) {
		}
		if (buttonResources[1] != null) {
			button_.setIcon((CIcon) buttonResources[1]);
		}
		if (buttonResources[2] != null) {
			button_.setToolTipText((String) buttonResources[2]);
		}
		button_.addActionListener(this);
		button_.setPreferredSize(new Dimension(30, 30));
		setButtonSelected(button_, false);

		return button_;
	}

	protected void setButtonSelected(CAbstractButton button_, boolean state) {
		button_.setSelected(state);
		if (button_ instanceof CButton) {
			if (state) {
				button_.setBorder(GUIFactory.createBevelBorder(1, Color.white, Color.lightGray,
										Color.black, Color.darkGray));
			} else {
				button_.setBorder(GUIFactory.createEtchedBorder());
			}
		}
		button_.setBorderPainted(true);
	}

	protected void setLabelIcon(CAbstractLabel label, String resourceKey) {
		String imgFile = getResource(resourceKey);
		String pkgPath = "/", imagePath = null;

		// Builds a resource path from every package segment of the class name, skipping the class
		// name itself; e.g. a.b.C gives "/a/b/images/".
		int lastSlash = getClass().getName().lastIndexOf('/');
		StringTokenizer tz = new StringTokenizer(getClass().getName().substring(lastSlash + 1), ".");
		int count = tz.countTokens();
		int nz = 1;
		while (nz++ < count) {
			pkgPath += tz.nextToken() + "/";
		}
		imagePath = pkgPath + "images/";
		CIcon icon = null;

		if (icon == null) {
			icon = IconCache.loadIcon(imagePath + imgFile);
		}

		// The URL-style fallbacks are tried only when the class name contains a slash.
		if (icon == null && lastSlash != -1) {
			String pathRoot = "URL:" + getClass().getName().substring(0, lastSlash);
			icon = IconCache.loadIcon(pathRoot + "/" + imgFile);
			if (icon == null) {
				icon = IconCache.loadIcon(pathRoot + imagePath + imgFile);
			}
		}

		if (icon == null) {
			Messages.debugMsg("Failed to download icon from path " + imgFile);
		} else {
			label.setIcon(icon);
		}
	}

	protected VueBean getActiveBean() {
		return getFrame().getActiveView().getCurrentBean();
	}

	protected final String formatValue(double value) {
		return Util.formatDouble(value, getIntegralDigits(), getFractionalDigits(), true);
	}

	protected final String formatValue(double value, int digits) {
		return Util.formatDouble(value, getIntegralDigits(), digits, true);
	}

	protected final String formatValue(double value, int inDigits, int fracDigits) {
		return Util.formatDouble(value, inDigits, fracDigits, true);
	}

	protected Vue3DController get3DController() {
		return getActiveBean().getController().get3DController();
	}

	protected VueFrame getFrame() {
		return getDialog().getFrame();
	}

	// helper to shorten code that needs calls to dialog object.
	protected CButton buildButton(String key) {
		return getDialog().buildButton(key);
	}

	protected CLabel buildLabel(String key) {
		return getDialog().buildLabel(key);
	}

	protected CCheckBox buildCheckBox(String key) {
		return getDialog().buildCheckBox(key);
	}

	protected CRadioButton buildRadioButton(String key, CButtonGroup group, ActionListener action) {
		return getDialog().buildRadioButton(key, group, action);
	}

	protected int getIntegralDigits() {
		return getDialog().getNumIntegralDigits();
	}

	protected int getFractionalDigits() {
		return getDialog().getNumFractionalDigits();
	}

	protected String getResource(String resource) {
		return getDialog().getResource(resource);
	}

	protected String getDialogResource(String key, String defaultValue) {
		return VueBasicDialog.getResource(key, defaultValue);
	}

	protected void setMassPropertiesEnabled(boolean enable) {
		massPropertiesEnabled = enable;
		// Enabling asks the controller for mass properties of the whole model by passing null.
		if (enable) {
			get3DController().getMassProperties(null);
		}
	}

	/**
	 * Sets the entity filter restricting the entities used for snapping and
	 * type highlights.
	 * 
	 * @param filter
	 *            Filter to use.
	 */
	public void setEntityFilter(EntityFilter filter) {
		this.entityFilter = filter;
	}

	public EntityFilter getEntityFilter() {
		return entityFilter;
	}

	/**
	 * True if the entity is situated under an assembly.
	 * <p>
	 * Only entities with direct parentage to an assembly are considered.
	 * </p>
	 * 
	 * @param entity
	 *            The entity to check.
	 * @return True if there is a parent hierarchy to an assembly.
	 */
	protected boolean isInAssembly(VueEntity entity) {
		int type = entity.getType();

		// Types 7, 8 and 9 are checked through their direct parent; only a parent of type 5 counts
		// as an assembly.
		if (type == 7 || type == 8 || type == 9) {
			entity = entity.getParent();
		}
		return entity != null ? entity.getType() == 5
				: false;
	}

	public void onActiveView(VueEvent event) {
		VueBean bean = getActiveBean();

		// Views that are not 3D leave the page state untouched.
		if (!bean.is3dPage()) {
			return;
		}

		reset();
		// Clearing the options makes onSelection ignore selections still pending from the old view
		// until updateSnapOptions installs new ones.
		snapOptions = null;

		VueBean oldPage = (VueBean) event.getParameter();

		// Type highlights belong to the old view's highlighter; remove them there and drop the
		// cache so updateSnapOptions creates new ones for this view.
		if (oldPage != bean) {
			if (oldPage != null && oldPage.is3dPage()) {
				VueHighlight oldHighlight = oldPage.getController().get3DController().getHighlight();
				Enumeration enum2 = getHighlightsByType().elements();
				while (enum2.hasMoreElements()) {
					try {
						oldHighlight.removeHighlight((HighlightOptions) enum2.nextElement());
					} catch (RuntimeException re) {
					}
				}
			}
			getHighlightsByType().clear();
		}

		// The snap tool is moved to the new view's mouse manager on layer 2, the same layer
		// enableSnapping uses.
		if (isSnapping() && oldPage != null && oldPage != bean) {
			SnapTool mouseTool = getSnapTool();
			oldPage.getMouseToolManager().removeMouseListener(2, mouseTool);
			oldPage.getMouseToolManager().removeMouseMotionListener(2, mouseTool);

			bean.getMouseToolManager().setMouseListener(2, mouseTool);
			bean.getMouseToolManager().setMouseMotionListener(2, mouseTool);
		}

		updateSnapOptions();
	}

	protected void setMeasurementUnits(int unit) {
		getProfile().addInteger("Options", "MEASUREMENTUNITS", unit);
	}

	protected int getMeasurementUnits() {
		
		return getProfile().getInteger("Options", "MEASUREMENTUNITS", 1);
	}

	public void updateLengthUnitFromProfile() {
		
	}

	public boolean isMeasurementSupportAvailable(VueEntity[] entitys) {
		boolean isSupported = true;

		// Returns false as soon as any entity or descendant has valid curve or evaluator data;
		// sub-7 entities without geometry are not checked through their parent.
		for (int i = 0; entitys != null && i < entitys.length; i++) {
			GeometryEntity ent = entitys[i].getGeometry();
			if (ent == null && entitys[i].getType() > 6) {
				ent = entitys[i].getParent().getGeometry();
			}
			if (ent != null && ent.getTypeCode() > 0) {
				GeomCurve geomCurve = ent.getStyle();
				Evaluator evaluator = ent.getMarkup();
				if (geomCurve != null && geomCurve.isValid() || evaluator != null
						&& evaluator.isValid()) {
					return false;
				}
			}
			// Once a subtree reports false, the remaining siblings are no longer searched
			// recursively.
			if (isSupported) {
				isSupported = isMeasurementSupportAvailable(entitys[i].getChildren());
			}
		}

		return isSupported;
	}

	/** 
	 * Gets the current clip plane from the active 3D view.
	 * @return The clip plane; can be null.
	 */
	private PAN_CtlPlane getClipPlane() {
		
		return getActiveBean().getController().get3DController().getCamera().getClipPlane();
	}
	
	
	
	protected final class CoordFields implements TextListener {
			
			TextFieldUnit xField;
			TextFieldUnit yField;
			TextFieldUnit zField;
			
			CLabel xLabel;
			CLabel yLabel;
			CLabel zLabel;
			
			CTextField xTextField;
			CTextField yTextField;			
			CTextField zTextField;
			
			CTextField coordTextField;
			
			public CoordFields() {

				xLabel = getDialog().buildLabel("XX");
				xTextField = GUIFactory.createTextField();
				xTextField.setEditable(false);
				xField = new TextFieldUnit(xTextField, 1, getIntegralDigits(), getFractionalDigits(), getModelUnit());
				getUnitsListener().addListener(xField);
				xField.setSupportedUnits(getSupportedUnits());
				
				yLabel = getDialog().buildLabel("YY");				
				yTextField = GUIFactory.createTextField();
				yTextField.setEditable(false);
				yField = new TextFieldUnit(yTextField, 1, getIntegralDigits(), getFractionalDigits(), getModelUnit());
				getUnitsListener().addListener(yField);				
				yField.setSupportedUnits(getSupportedUnits());

				zLabel = buildLabel("ZZ");
				zTextField = GUIFactory.createTextField();
				zTextField.setEditable(false);
				// Only the z field drives the combined text, since the fields are set x, y, z in
				// order and z is last.
				zTextField.addTextListener(this);
				zField = new TextFieldUnit(zTextField, 1, getIntegralDigits(), getFractionalDigits(), getModelUnit());
				getUnitsListener().addListener(zField);				
				zField.setSupportedUnits(getSupportedUnits());
				
				coordTextField = GUIFactory.createTextField();
				coordTextField.setEditable(false);
			}
			
			public CLabel getxLabel() {
				return xLabel;
			}
			
			public CLabel getyLabel() {
				return yLabel;
			}
			
			public CLabel getzLabel() {
				return zLabel;
			}
			
			public CTextField getxTextField_GUI() {
				return xTextField;
			}

			public CTextField getyTextField_GUI() {
				return yTextField;
			}

			public CTextField getzTextField_GUI() {
				return zTextField;
			}

			public CTextField getCoordTextField_GUI() {
				return coordTextField;
			}

			public void setText(String text) {
				if (getCoordTextField_GUI() != null) {
					getCoordTextField_GUI().setText(text);
				}
			}

			public void setPoint(PAN_CtlPoint point) {

				int unit = getModelUnit();		
				
				CoordinateSystem activeSystem = get3DController().getCoordinateSystem().getActiveSystem();
				if (activeSystem != null) {
					point = CoordinateSystem.getCoordinate(point, null, null, activeSystem);
				}

				// Values within 0.0001 of zero are shown as exactly 0.0, avoiding tiny residues
				// after the coordinate system conversion.
				if (Math.abs(point.x) < 0.0001)
					point.x = 0.0;
				if (Math.abs(point.y) < 0.0001)
					point.y = 0.0;
				if (Math.abs(point.z) < 0.0001)
					point.z = 0.0;				
										
				xField.setValueInUnitWithWidth(point.x, unit, getFractionalDigits());
				yField.setValueInUnitWithWidth(point.y, unit, getFractionalDigits());
				zField.setValueInUnitWithWidth(point.z, unit, getFractionalDigits());				
				
				updateCoordinateText();
			}

			public PAN_CtlPoint getPoint() {

				int unit = getModelUnit();
				
				PAN_CtlPoint point = null;													
				point = new PAN_CtlPoint(xField.getValueInUnit(unit), yField.getValueInUnit(unit), zField.getValueInUnit(unit));														
				
				CoordinateSystem activeSystem = get3DController().getCoordinateSystem().getActiveSystem();
				if (activeSystem != null) {
					// Converts back from the active coordinate system into world coordinates,
					// mirroring setPoint.
					point = CoordinateSystem.getCoordinate(point, activeSystem, point, null);
				}

				return point;
			}

			public void setCalibration(double calibration) {
				xField.setScale(calibration);
				yField.setScale(calibration);				
				zField.setScale(calibration);
				updateCoordinateText();
			}

			public void clear() {
				xField.clear();
				yField.clear();				
				zField.clear();
				updateCoordinateText();
			}
			
			// Implements TextListener:
			
			@Override
			public void textValueChanged(TextEvent e) {
			
				updateCoordinateText();
				
			}
			/** 
			 * Updates the coordinate text (xyz) based on x,y,z values.
			 * The x,y,z values are treated as strings only.
			 */
			private void updateCoordinateText() {
				
				coordTextField.setText("");
				
				String xValue = xTextField.getText();
				String yValue = yTextField.getText();
				String zValue = zTextField.getText();
				
				// The combined text is shown only when all three fields are non-empty; otherwise
				// it stays empty.
				if (!"".equals(xValue) && !"".equals(yValue) && !"".equals(zValue)) {
					String coordinateText = "( " + xValue + ", " + yValue + ", " + zValue + " )";
					
					coordTextField.setText(coordinateText);
				}
			}
	}
}
