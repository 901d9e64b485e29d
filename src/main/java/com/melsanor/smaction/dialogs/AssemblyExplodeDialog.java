/*
 * Builds a non-modal dialog that spreads the selected parts of a 3D model apart, one tree level at
 * a time, and can draw lines from each part to its moved position. rebuildLevels wraps the current
 * selection in VirtualModel and walks that tree to fill the level combo box. The first slider drag
 * or ">>" click runs prepareExplodeLayout, which stores a full offset per entity in entityOffsets
 * by growing and separating bounding boxes. applyExplosion then scales those offsets by level for
 * the slider value, turns them into NodeModifiers for the 3D controller, and records them in
 * displacedPoints for the arrows and the saved dialog state. close() puts back the modifiers
 * captured at layout time unless OK was pressed.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.DialogState;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.job.Job;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueAttributeModifiers;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityInfo;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.model.Vue3DPage;
import com.melsanor.smaction.SMActionViewViews;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Compatible;
import com.melsanor.view.RenderListener;
import com.melsanor.view.PrintingPageRenderer;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.Component;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.GLContext;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;

/**
 * Acts as the listener for its own buttons, combo box and check boxes, for slider changes and for
 * model events; all of them share the level, layout and offset state held in the fields below.
 */
public class AssemblyExplodeDialog extends VueBasicDialog implements CChangeListener, VueModelListener, ActionListener, ItemListener {
  /**
   * Keys into the DialogState hashtable written by getDialogState and read by setDialogState;
   * Hashtable matches them by value, so any Integer with the same number finds the entry.
   */
  private static final Integer MIN_LEVEL_KEY = new Integer(1000);
  private static final Integer MAX_LEVEL_KEY = new Integer(1001);
  private static final Integer EXPLODE_VALUE_KEY = new Integer(1002);
  private static final Integer ENTITY_OFFSETS_KEY = new Integer(1003);
  /**
   * Profile keys for the two check boxes, stored in the "SMView" section by saveProfile and read
   * back in loadProfileSettings.
   */
  private static final String ANIMATED_PROFILE_KEY = "EXPLOSION_ANIMATED";
  private static final String SHOW_ARROW_PROFILE_KEY = "EXPLOSION_SHOW_ARROW";
  /**
   * Threshold in separateOverlaps: once the largest pairwise overlapDistance exceeds 3, scaling
   * every box outward from the center is dropped in favour of pushing boxes apart pair by pair.
   */
  private static final double MAX_DISTANCE_RATIO = 3;
  /**
   * Values of explodeState; prepareExplodeLayout holds MODE_ARROWS while it runs, and stateChanged
   * ignores slider events in that state.
   */
  private static final int MODE_NONE = 0;
  private static final int MODE_ARROWS = 1;
  private static final int MODE_FULL = 2;

  private CComboBox levelComboBox;
  private CCheckBox animatedCheckBox;
  private CCheckBox showArrowCheckBox;
  private CButton okButton;
  private CButton cancelButton;
  private CButton saveViewButton;
  private CButton helpButton;

  private CSlider levelSlider;
  private CButton previousLevelButton;
  private CButton nextLevelButton;

  /**
   * Stay -1 until rebuildLevels computes them; the slider value minLevel - 1 is the unexploded
   * resting position.
   */
  private int minLevel = -1;
  private int maxLevel = -1;
  /**
   * Created while the dialog's fields are initialised, so the controller returned by
   * get3DController9 must already exist when the constructor runs.
   */
  private VirtualModel virtualModel = new VirtualModel();
  private int explodeState = MODE_NONE; // 0-none, 1-processing(avoid reentry), 2-complete.
  /**
   * True whenever the last applied slider value differs from minLevel - 1; while it is set, model
   * events do not reset the dialog and the combo box stays disabled.
   */
  private boolean exploded = false;
  /**
   * Set for the length of an animation job; dialogAction ignores OK, Cancel, "<<" and ">>" while
   * it is true.
   */
  private boolean animationRunning = false;
  /**
   * Full-size offset for each entity as produced by the layout; applyExplosion scales copies of
   * these and never changes the stored points.
   */
  private Hashtable entityOffsets = new Hashtable();    // (VueEntity -> PAN_CtlPoint)
  /**
   * Selected maximum level used by the last layout, so a combo selection that names the same level
   * does not discard the layout.
   */
  private int lastMaxLevel = 0;
  /**
   * Non-null only while an arrow renderer is attached to the page view.
   */
  private ArrowDisplayList arrowDisplayList = null;
  /**
   * Modifiers the controller held at the last capture; restoreModifiers puts this array back on
   * close.
   */
  private NodeModifier[] originalModifiers = null;
  private Hashtable entityModifiers = new Hashtable(); // (VueEntity -> NodeModifier)
  private boolean readOnly = false;
  /**
   * Offset actually applied to each entity at the current slider value; drawArrows reads it and
   * toPersistentIdMap saves it.
   */
  private Hashtable displacedPoints = new Hashtable(); // (VueEntity -> PAN_CtlPoint)
  /**
   * Arrow offsets restored from a saved dialog state, keyed by native entity ID; drawArrows uses
   * them only for entities missing from displacedPoints.
   */
  private Hashtable savedIdMap = null;                 // (Integer -> PAN_CtlPoint)
  /**
   * Both ID maps are built once, on first use, from the controller's root entity.
   */
  private Hashtable nativeToPersistentIdMap = null;    // (Integer -> Integer)
  private Hashtable persistentToNativeIdMap = null;    // (Integer -> Integer)
  /**
   * Cleared only by OK, which keeps the exploded modifiers in place after close.
   */
  private boolean restoreOnClose = true;
  private GLU glu;

  /**
   * Registers for model events before the dialog is built; close() removes the listener again.
   */
  public AssemblyExplodeDialog(Window owner) {
    super(owner, "EXPLODE", null, null, true);
    setModal(false);
    getFrame().getVueEventBroadcaster().addModelListener(this);
    glu = new GLU();
  }

  /**
   * Creates every control and routes all of them except the slider to this dialog's action
   * handling; the slider listener is added later, after its first range and value are set.
   */
  private void createControls() {
    levelComboBox = GUIFactory.createComboBox();
    levelComboBox.addActionListener(this);
    animatedCheckBox = GUIFactory.createCheckBox();
    animatedCheckBox.setText(getResource("ANIMATED"));
    animatedCheckBox.addActionListener(this);
    okButton = buildButton("OK");
    okButton.addActionListener(this);
    cancelButton = buildButton("CANCEL");
    cancelButton.addActionListener(this);
    saveViewButton = GUIFactory.createButton(getResource("SAVE_VIEW_AS_"));
    saveViewButton.addActionListener(this);
    helpButton = buildButton("HELP");
    helpButton.addActionListener(this);
    showArrowCheckBox = GUIFactory.createCheckBox();
    showArrowCheckBox.setText(getResource("SHOW_ARROW"));
    showArrowCheckBox.addActionListener(this);

    levelSlider = GUIFactory.createSlider();
    previousLevelButton = GUIFactory.createButton("<<");
    previousLevelButton.addActionListener(this);
    nextLevelButton = GUIFactory.createButton(">>");
    nextLevelButton.addActionListener(this);
  }

  /**
   * createControls must run before the panels are built because the panels place those controls.
   * The options panel spans columns 0 to 2 of row 0 with the button stack in column 3, and the
   * slider panel fills all four columns of row 1.
   */
  protected void buildDialog() {
    super.buildDialog();
    createControls();
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets.top = 5;
    gbc.insets.bottom = 5;
    gbc.insets.right = 5;
    gbc.insets.left = 5;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.gridwidth = 3;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add((Component) createOptionsPanel(), gbc);
    gbc.gridx = 3;
    gbc.gridwidth = 1;
    gbc.anchor = GridBagConstraints.EAST;
    panel.add((Component) createDialogButtonPanel(), gbc);
    gbc.gridx = 0;
    gbc.gridwidth = 4;
    gbc.gridy = 1;
    gbc.anchor = GridBagConstraints.WEST;
    panel.add((Component) createSliderPanel(), gbc);
    addToCenter(panel);
    loadProfileSettings();
  }

  private CPanel createDialogButtonPanel() {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 10));
    panel.setBorder(null);
    panel.add((Component) okButton);
    panel.add((Component) cancelButton);
    panel.add((Component) saveViewButton);
    panel.add((Component) helpButton);
    return panel;
  }

  /**
   * Slider with the "<<" and ">>" step buttons to its right, all stretched horizontally in one
   * row.
   */
  private CPanel createSliderPanel() {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createTitledBorder(getResource("SCROLL_EXPLODE")));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.fill = GridBagConstraints.HORIZONTAL;
    gbc.insets.top = 5;
    gbc.insets.bottom = 5;
    gbc.insets.left = 2;
    gbc.insets.right = 2;
    gbc.gridx = 0;
    panel.add((Component) levelSlider, gbc);
    gbc.gridx = 1;
    panel.add((Component) previousLevelButton, gbc);
    gbc.gridx = 2;
    panel.add((Component) nextLevelButton, gbc);
    return panel;
  }

  /**
   * Label and level combo box share row 0; the two check boxes go in column 0 of rows 2 and 3, so
   * row 1 stays empty.
   */
  private CPanel createOptionsPanel() {
    CPanel panel = GUIFactory.createPanel(new GridBagLayout());
    panel.setBorder(GUIFactory.createTitledBorder(getResource("OPTIONS")));
    GridBagConstraints gbc = new GridBagConstraints();
    gbc.insets.top = 5;
    gbc.insets.bottom = 5;
    gbc.insets.left = 5;
    gbc.insets.right = 5;
    CLabel label = GUIFactory.createLabel(getResource("MAXIMUM_DEPTH_"));
    gbc.anchor = GridBagConstraints.WEST;
    gbc.gridx = 0;
    gbc.gridy = 0;
    gbc.weightx = 1;
    panel.add((Component) label, gbc);
    gbc.gridwidth = 1;
    gbc.gridx = 1;
    gbc.gridy = 0;
    panel.add((Component) levelComboBox, gbc);
    gbc.gridx = 0;
    gbc.gridy = 2;
    gbc.insets.left = 5;
    panel.add((Component) animatedCheckBox, gbc);
    gbc.gridx = 0;
    gbc.gridy = 3;
    panel.add((Component) showArrowCheckBox, gbc);
    return panel;
  }

  /**
   * Animation defaults to on and arrows to off when the profile has no value. The slider starts on
   * a 0 to 1 range until prepareExplodeLayout sets minLevel - 1 to the selected maximum.
   */
  private void loadProfileSettings() {
    captureOriginalModifiers();
    Profile profile = getPerformer().getProfile();
    boolean isAnimated = profile.getBoolean("SMView",
            ANIMATED_PROFILE_KEY, true);
    boolean isShowArrow = profile.getBoolean("SMView",
            SHOW_ARROW_PROFILE_KEY, false);
    animatedCheckBox.setSelected(isAnimated);
    showArrowCheckBox.setSelected(isShowArrow);
    levelSlider.setRealRange(0, 1.0);
    levelSlider.setRealValue(0.0);
    resetState();
    // Added only now, so setting the initial range and value above does not reach stateChanged.
    levelSlider.addChangeListener(this);
  }

  /**
   * Maps each current modifier to the entity that carries its ID. The map filled here during
   * loadProfileSettings is emptied again by resetState; the map the layout reads comes from the
   * later call in prepareExplodeLayout.
   */
  private void captureOriginalModifiers() {
    originalModifiers = get3DController9().getModifiers();
    entityModifiers.clear();
    if ((originalModifiers != null) && (originalModifiers.length > 0)) {
      for (int i = 0; i < originalModifiers.length; i++) {
        VueEntity entity = get3DController9().findEntity(originalModifiers[i].getID());
        entityModifiers.put(entity, originalModifiers[i]);
      }
    }
  }

  /**
   * Returns the dialog to its unexploded state without touching the modifiers already applied to
   * the view; rebuildLevels then enables the slider and ">>" again when the selection has levels.
   */
  private void resetState() {
    levelSlider.setEnabled(false);
    previousLevelButton.setEnabled(false);
    nextLevelButton.setEnabled(false);
    entityOffsets.clear();
    entityModifiers.clear();
    displacedPoints.clear();
    explodeState = MODE_NONE;
    exploded = false;
    rebuildLevels();
  }

  /**
   * Reads the current selection into the virtual model and lists one combo item per level.
   * Example: minLevel 1 and maxLevel 3 give items "1", "2" and "3", with the last (index 2)
   * selected, so getSelectedMaxLevel returns 1 + 2 = 3.
   */
  private void rebuildLevels() {
    levelComboBox.removeAllItems();
    VueEntity[] selection = (get3DController9().getSelector()).get();
    virtualModel.setExplicitChildren(selection);
    minLevel = computeMinDepth(virtualModel, 0);
    maxLevel = computeMaxDepth(virtualModel, 0);
    // A root that is not expandable (-1) or an empty range gets a single disabled "0" item, and
    // stepping is disabled.
    if ((minLevel == -1) || (minLevel > maxLevel)) {
      levelComboBox.addItem(getResource("LEVEL") + " 0");
      levelComboBox.setEnabled(false);
      levelSlider.setEnabled(false);
      nextLevelButton.setEnabled(false);
      previousLevelButton.setEnabled(false);
    } else {
      int index = -1;
      for (int i = minLevel; i <= maxLevel; i++) {
        index++;
        levelComboBox.addItem(getResource("LEVEL") + " " + i);
      }
      levelComboBox.setSelectedIndex(index);
      levelComboBox.setEnabled(true);
      levelSlider.setEnabled(true);
      nextLevelButton.setEnabled(true);
      previousLevelButton.setEnabled(false);
    }
  }

  /**
   * Walks down a chain of single children and adds one per step, stopping at the first entity with
   * two or more children after counting one more. Example: a root with one child whose node has
   * three children gives 0, then 1 at the child, then 2 at the branching point. An entity with no
   * children ends the walk, and a non-expandable entity anywhere on the chain makes the result -1.
   */
  private int computeMinDepth(VueEntity entity, int depth) {
    int min = depth;
    while (entity != null) {
      if (!isExpandable(entity)) {
        return -1;
      }
      VueEntity[] children = entity.getChildren();
      if ((children == null) || (children.length == 0)) {
        break;
      }
      if (children.length >= 2) {
        min++;
        break;
      }
      min++;
      entity = children[0];
    }
    return min;
  }

  /**
   * Deepest level still worth exploding. A single child passes through with depth + 1; among
   * several children, at most two explodable ones are counted. None gives 0, exactly one recurses
   * into that child alone, and two or more give at least depth + 1 or the deepest child's result.
   * Example: a root with two explodable children that have no children of their own gives max(1,
   * 0, 0) = 1.
   */
  private int computeMaxDepth(VueEntity entity, int depth) {
    if (!isExpandable(entity)) {
      return 0;
    }
    VueEntity[] children = entity.getChildren();
    if ((children == null) || (children.length == 0)) {
      return 0;
    }
    if (children.length == 1) // Just one child. Look at that, instead.
    {
      return computeMaxDepth(children[0], depth + 1);
    }
    // First, find out how many explodable children we have. If > 1,
    // then the current depth still matters, so account for itself
    // plus the max depth of any of its children.
    int count = 0;
    int chosen = -1;
    for (int i = 0; i < children.length; i++) {
      if (isExplodable(children[i])) {
        count++;
        chosen = i;
      }
      if (count >= 2) {
        break;
      }
    }
    if (count < 1) {
      return 0;
    }
    if (count == 1) {
      return computeMaxDepth(children[chosen], depth + 1);
    }
    int computedDepth = depth + 1;
    for (int i = 0; i < children.length; i++) {
      computedDepth = Math.max(computedDepth, computeMaxDepth(children[i], depth + 1));
    }
    return computedDepth;
  }

  /**
   * Controls handed to the base dialog's state handling; the help button is left out.
   */
  protected CComponent[] getStateComponents() {
    return (new CComponent[] {levelComboBox, animatedCheckBox, showArrowCheckBox, levelSlider, previousLevelButton, nextLevelButton, okButton, cancelButton, saveViewButton});
  }

  protected int getDialogType() {
    return 5;
  }

  /**
   * For state id 0, stores the slider range and value plus the applied offsets keyed by persistent
   * ID. The lower bound is saved as minLevel - 1 to match the slider range; the 0 and 1 defaults
   * match the initial range from loadProfileSettings when no levels were computed.
   */
  public DialogState getDialogState(int id) {
    DialogState ds = super.getDialogState(id);
    if (id == 0) {
      Hashtable state = ds.getState();
      state.put(MIN_LEVEL_KEY, new Double((minLevel != -1) ? minLevel - 1 : 0));
      state.put(MAX_LEVEL_KEY, new Double((maxLevel != -1) ? maxLevel : 1));
      state.put(EXPLODE_VALUE_KEY, new Double(levelSlider.getRealValue()));
      state.put(ENTITY_OFFSETS_KEY, toPersistentIdMap());
    }
    return ds;
  }

  /**
   * Re-keys displacedPoints from entities to persistent IDs, keeping the native ID when the map
   * has no entry. The values put in are the same point objects held in displacedPoints.
   */
  private Hashtable toPersistentIdMap() {
    VueEntity model = get3DController9().getVueEntity();
    if (nativeToPersistentIdMap == null) {
      nativeToPersistentIdMap = Vue3DUtil.getNativeToPersistentIdMap(model, null);
    }
    Hashtable nativeMap = displacedPoints; // Entity->Point
    Hashtable ret = new Hashtable(); // Id->Point
    for (Enumeration e = nativeMap.keys(); e.hasMoreElements(); ) {
      VueEntity child = (VueEntity) e.nextElement();
      Integer nativeId = new Integer(child.getID());
      Integer persistentId = (Integer) nativeToPersistentIdMap.get(nativeId);
      if (persistentId == null) {
        persistentId = nativeId;
      }
      ret.put(persistentId, nativeMap.get(child));
    }
    return ret;
  }

  /**
   * Maps each saved key through persistentToNativeIdMap, keeping the key itself when there is no
   * entry; the result is read by drawArrows using the current entity IDs.
   */
  private Hashtable toNativeIdMap(Hashtable map) // Id->Point
  {
    VueEntity model = get3DController9().getVueEntity();
    if (persistentToNativeIdMap == null) {
      persistentToNativeIdMap = Vue3DUtil.getPersistentToNativeIdMap(model, null);
    }
    Hashtable ret = new Hashtable();
    for (Enumeration e = map.keys(); e.hasMoreElements(); ) {
      Integer nativeObj = (Integer) e.nextElement();
      Integer persistentId = (Integer) persistentToNativeIdMap.get(nativeObj);
      if (persistentId == null) {
        persistentId = nativeObj;
      }
      ret.put(persistentId, map.get(nativeObj));
    }
    return ret;
  }

  /**
   * Restores the slider range and value and the saved arrow offsets, but does not apply modifiers
   * itself. A non-null state must hold all four keys written by getDialogState, since a missing
   * Double fails on unboxing. The local minLevel and maxLevel hide the fields, which stay
   * unchanged.
   */
  public void setDialogState(DialogState ds) {
    super.setDialogState(ds);
    if (ds == null) {
      return;
    }
    Hashtable state = ds.getState();
    if (state != null) {
      double minLevel = ((Double) state.get(MIN_LEVEL_KEY)).doubleValue();
      double maxLevel = ((Double) state.get(MAX_LEVEL_KEY)).doubleValue();
      double level = ((Double) state.get(EXPLODE_VALUE_KEY)).doubleValue();
      levelSlider.setRealRange(minLevel, maxLevel);
      levelSlider.setRealValue(level);
      savedIdMap = toNativeIdMap((Hashtable) state.get(ENTITY_OFFSETS_KEY));
    }
    setArrowsVisible(showArrowCheckBox.isSelected());
  }

  /**
   * Entering read-only disables the dialog, skips the profile save in close and stops model events
   * from resetting the state; setting it back to false does not re-enable the controls.
   */
  public void setReadOnly(boolean ro) {
    readOnly = ro;
    if (readOnly) {
      setDialogEnabled(false);
    }
  }

  public boolean isReadOnly() {
    return readOnly;
  }

  /**
   * Always reports state id 0, the only id for which getDialogState adds this dialog's entries.
   */
  private void fireDialogStateChanged() {
    notifyDialogState(0);
  }

  protected void dialogAction(ActionEvent event) {
    Object source = event.getSource();
    if (source == levelComboBox) {
      // A different maximum discards the layout and returns to MODE_NONE, so the next slider drag
      // or ">>" lays the parts out again for the new depth; parts already moved are not moved back
      // here.
      if (lastMaxLevel != getSelectedMaxLevel()) {
        entityOffsets.clear();
        entityModifiers.clear();
        displacedPoints.clear();
        explodeState = MODE_NONE;
        exploded = false;
        fireDialogStateChanged();
      }
    } else if ((!animationRunning) && (source == okButton)) {
      restoreOnClose = false;
      close();
    } else if ((!animationRunning) && (source == cancelButton)) {
      close();
    } else if ((!animationRunning) && (source == previousLevelButton)) {
      // Steps down to the previous whole level; a value just above a whole number counts as
      // already on it. Example: 2.5 gives floor 2 with overshoot 0.5, ratio 0.25, and lands on 2,
      // while 2.01 has ratio 0.005 and lands on 1. When the floor is 0 the ratio is infinite or
      // NaN, so the value stays 0.
      double value = levelSlider.getRealValue();
      double newValue = Math.floor(value);
      double overshoot = value - newValue;
      if ((overshoot / newValue) < 0.02) {
        newValue--;
      }
      if (newValue >= (minLevel - 1)) {
        if (animatedCheckBox.isSelected()) {
          startAnimation(levelSlider.getRealValue(), newValue);
        } else {
          applyExplosion(newValue);
          levelSlider.setRealValue(newValue);
          fireDialogStateChanged();
        }
      }
      // "<<" stays enabled only while the target is above the resting value minLevel - 1; in the
      // animated case the buttons are set from the target before the animation reaches it.
      previousLevelButton.setEnabled(newValue > (minLevel - 1));
      nextLevelButton.setEnabled(true);
      refreshViewer();
      fireDialogStateChanged();
    } else if ((!animationRunning) && (source == nextLevelButton)) {
      // The first step may come before any slider drag, so the layout has to exist before offsets
      // can be scaled.
      if (explodeState == MODE_NONE) {
        prepareExplodeLayout();
      }
      // Steps up to the next whole level; a value just below a whole number counts as reaching it.
      // Example: 1.5 goes to 2, 1.99 (undershoot 0.01, ratio 0.005) goes to 3, and 0 goes to 1
      // through the explicit zero test that avoids dividing by it.
      double value = levelSlider.getRealValue();
      double newValue = Math.ceil(value);
      double undershoot = newValue - value;
      if ((value == 0) || ((undershoot / value) < 0.02)) {
        newValue++;
      }
      if (newValue <= getSelectedMaxLevel()) {
        if (animatedCheckBox.isSelected()) {
          startAnimation(levelSlider.getRealValue(), newValue);
        } else {
          levelSlider.setRealValue(newValue);
          fireDialogStateChanged();
          applyExplosion(newValue);
        }
      }
      previousLevelButton.setEnabled(true);
      nextLevelButton.setEnabled(newValue < getSelectedMaxLevel());
      refreshViewer();
      fireDialogStateChanged();
    } else if (source == showArrowCheckBox) {
      setArrowsVisible(showArrowCheckBox.isSelected());
      fireDialogStateChanged();
    } else if (source == animatedCheckBox) {
      fireDialogStateChanged();
    } else if (source == saveViewButton) {
      saveViewAs();
    } else if (source == helpButton) {
      getFrame().help();
    }
  }

  /**
   * Moves the slider toward high in steps of 0.05, applying each step and pausing 50 ms, inside a
   * job added to the performer's root job group. Example: 1 to 2 gives about 20 steps, and the
   * last step is forced to exactly 2 so rounding in low + i * delta cannot stop short. Going
   * downward uses -0.05, and equal bounds give no steps, so only the flags are reset.
   */
  private void startAnimation(final double low, final double high) {
    animationRunning = true;
    saveViewButton.setEnabled(false);
    getPerformer().getRootJobGroup().add(
      new Job("3D Explode Animation") {
        public void doWork() {
          double range = high - low;
          double delta = range >= 0 ? 0.05d : -0.05d;
          int count = (int) Math.ceil(range / delta);
          for (int i = 1; i <= count; i++) {
            double d = low + i * delta;
            if (i == count) {
              d = high;
            }
            levelSlider.setRealValue(d);
            fireDialogStateChanged();
            applyExplosion(d);
            try {
              Thread.sleep(50);
            } catch (InterruptedException e) {
            }
            if (d == high) {
              break;
            }
          }
          saveViewButton.setEnabled(true);
          animationRunning = false;
        }
      });

  }

  /**
   * Only the level slider is handled. MODE_ARROWS means a layout is in progress, so the events its
   * range change can cause are dropped; a slider at rest in MODE_NONE still triggers the layout.
   */
  public void stateChanged(EventObject e) {
    if (e.getSource() == levelSlider) {
      if (explodeState == MODE_ARROWS) {
        return;
      }
      if (explodeState == MODE_NONE) {
        prepareExplodeLayout();
      }

      // Offsets are applied only while the slider reports that it is being adjusted; the buttons
      // and the animation call applyExplosion themselves.
      if (levelSlider.getValueIsAdjusting()) {
        fireDialogStateChanged();
        applyExplosion(levelSlider.getRealValue());
      }
    }
  }

  /**
   * Scales the layout offsets for value and sends the resulting modifiers to the controller; an
   * empty list leaves the modifiers already on the view as they are. Back at the resting value, a
   * changed selection rebuilds the levels; otherwise the step buttons follow the value and the
   * combo box is locked while exploded.
   */
  private void applyExplosion(double value) {
    VirtualModel model = virtualModel;
    Vector modifierList = new Vector();
    collectExplodedModifiers(model, 0, value, modifierList);
    if (modifierList.size() > 0) {
      NodeModifier[] modifiers = new NodeModifier[modifierList.size()];
      modifierList.copyInto(modifiers);
      getPerformer().getController().get3DController().setModifiers(modifiers, 0);
    }
    exploded = (value != (minLevel - 1));
    if (!exploded && selectionChanged()) {
      resetState();
    } else {
      previousLevelButton.setEnabled(exploded);
      nextLevelButton.setEnabled(value < getSelectedMaxLevel());
      levelComboBox.setEnabled(!exploded);
    }
  }

  /**
   * Stores both check box states under the same keys loadProfileSettings reads.
   */
  private void saveProfile() {
    Profile profile = getPerformer().getProfile();
    profile.addBoolean("SMView",
            ANIMATED_PROFILE_KEY,
            animatedCheckBox.isSelected());
    profile.addBoolean("SMView",
            SHOW_ARROW_PROFILE_KEY,
            showArrowCheckBox.isSelected());
  }

  /**
   * Puts back the array from the most recent captureOriginalModifiers call.
   */
  private void restoreModifiers() {
    get3DController9().setModifiers(originalModifiers, 0xff);
  }

  private void saveViewAs() {
    SMActionViewViews.addUserDefinedView(getFrame());
  }

  /**
   * Event type 9 starts over with the current selection, but only while nothing is exploded and
   * the dialog is editable; type 28 reapplies the arrow visibility.
   */
  public void onModelEvent(VueModelEvent event) {
    switch (event.getType()) {
      case 9:
        if (!exploded && !readOnly) {
          resetState();
        }
        break;
      case 28:
        setArrowsVisible(showArrowCheckBox.isSelected());
        break;
    }
  }

  public void itemStateChanged(ItemEvent e) {
  }

  /**
   * Modifiers are restored unless OK was pressed, the clb view is locked, or the performer is not
   * on a 3D page. The arrow renderer is detached with renderLabels, the call setArrowsVisible also
   * uses to detach it.
   */
  public void close() {
    if (!isClbViewLocked() && restoreOnClose && getPerformer().is3dPage()) {
      restoreModifiers();
    }
    if (arrowDisplayList != null) {
      getViewer2().renderLabels(arrowDisplayList);
      arrowDisplayList = null;
      refreshViewer();
    }
    if (!readOnly) {
      saveProfile();
    }
    getFrame().getVueEventBroadcaster().removeModelListener(this);
    super.close();
  }

  /**
   * Showing arrows attaches one ArrowDisplayList as a render listener and is a no-op while one is
   * already attached; hiding detaches it and clears the field so the next show creates a new one.
   */
  private void setArrowsVisible(boolean isVisible) {
    if (isVisible) {
      // Accuracy of the arrows depends upon the positions of the moved entities, which in turn
      // is dependent upon the actions performed using this dialog. Skip drawing the arrows if
      // the dialog has not been used yet...
      if (entityOffsets.isEmpty() && !isClbViewLocked()) {
        return;
      }
      if (arrowDisplayList == null) {
        arrowDisplayList = new ArrowDisplayList();
        getViewer2().renderStencilOutline(arrowDisplayList);
        refreshViewer();
      }
    } else if (arrowDisplayList != null) {
      getViewer2().renderLabels(arrowDisplayList);
      arrowDisplayList = null;
      refreshViewer();
    }
  }

  /**
   * Every controller access in this class goes through the performer's current controller rather
   * than a stored reference.
   */
  private Vue3DController get3DController9() {
    return getPerformer().getController().get3DController();
  }

  /**
   * Casts assume the controller's entity is a Vue3DPage whose page view is a PrintingPageRenderer;
   * any other kind fails with ClassCastException.
   */
  private PrintingPageRenderer getViewer2() {
    Vue3DController controller = get3DController9();
    VueEntity entity = controller.getVueEntity();
    return (PrintingPageRenderer) (((Vue3DPage) entity).getContext()).getPageView();
  }

  /**
   * Asks both the page renderer and the performer's viewer to draw again, since arrows and
   * modifiers show in both.
   */
  private void refreshViewer() {
    getViewer2().requestRedraw();
    getPerformer().getViewer().requestRepaint();
  }

  /**
   * Combo index counted from minLevel. Example: minLevel 2 with index 1 gives 3; the single
   * disabled item of an empty range gives minLevel itself.
   */
  private int getSelectedMaxLevel() {
    int level = levelComboBox.getSelectedIndex();
    return minLevel + level;
  }

  /**
   * Counts parents up to the root, so an entity without a parent has depth 0.
   */
  private int getEntityDepth(VueEntity entity) {
    int depth = 0;
    VueEntity p = entity.getParent();
    while (p != null) {
      depth++;
      p = p.getParent();
    }
    return depth;
  }

  /**
   * Compares the selection with the virtual model's children by identity and position, so the same
   * entities in another order count as changed; null against an empty array also counts as
   * changed.
   */
  private boolean selectionChanged() {
    VueEntity[] newSelection = (get3DController9().getSelector()).get();
    VueEntity[] oldSelection = virtualModel.getExplicitChildren();
    if ((newSelection == null) && (oldSelection == null)) {
      return false;
    }
    if ((newSelection == null) || (oldSelection == null)) {
      return true;
    }
    if (newSelection.length != oldSelection.length) {
      return true;
    }
    boolean diff = false;
    for (int i = 0; i < newSelection.length; i++) {
      if (newSelection[i] != oldSelection[i]) {
        diff = true;
        break;
      }
    }
    return diff;
  }

  /**
   * Transform of the modifier captured for the entity at the last capture, or null when it had
   * none.
   */
  private HMatrix getModifierTransform(VueEntity entity) {
    NodeModifier modifier = (NodeModifier) entityModifiers.get(entity);
    return (modifier != null) ? modifier.getTransform() : null;
  }

  /*
   * An entity is "explodable" if it is an assembly or a part that can be expanded/exploded.  Parts hidden
   * underneath assemblies are NOT explodable in this respect
   */
  private boolean isExplodable(VueEntity entity) {
    if (isHiddenEntity(entity)) {
      return false;
    }
    // Type codes outside 1 to 4 are rejected before the visibility check.
    int type = entity.getType();
    if ((type != 1) &&
            (type != 2) &&
            (type != 3) &&
            (type != 4)) {
      return false;
    }
    return isSelectableEntity(entity);
  }

  /*
   * An entity is "expandable" if it may contain explodable entities within it.  Parts hidden
   * underneath assemblies are NOT expandable in this respect
   */
  private boolean isExpandable(VueEntity entity) {
    if (isHiddenEntity(entity)) {
      return false;
    }
    int type = entity.getType();
    // Types 1 and 2 depend only on visibility; type 3 also needs children and is rejected when its
    // only child has type 4.
    if ((type == 1) ||
            (type == 2)) {
      return isSelectableEntity(entity);
    } else if (type == 3) {
      VueEntity[] children = entity.getChildren();
      if ((children == null) || (children.length == 0)) {
        return false;
      }
      if ((children.length == 1) && (children[0].getType() == 4)) {
        return false;
      }
      return isSelectableEntity(entity);
    }
    return false;
  }

  /*
   * A "selectable" entity is one that the model reports as visible
   */
  private boolean isSelectableEntity(VueEntity entity) {
    // Assumes the controller's root entity is a VueModelBase.
    VueEntity page = get3DController9().getVueEntity();
    return ((VueModelBase) page).isEntityVisible(entity);
  }

  /*
   * A "hidden" entity is one that is buried within an assembly
   * A "hidden" entity is an assembly all of whose subparts are hidden
   */
  private boolean isHiddenEntity(VueEntity entity) {
    // Type 5 is always hidden and any type other than 2 or 3 never is. Types 2 and 3 are hidden
    // only when every child is; an empty child array leaves the result true, while a null array
    // gives false.
    int type = entity.getType();
    if (type == 5) {
      return true;
    }
    if ((type != 3) && (type != 2)) {
      return false;
    }
    VueEntity[] children = entity.getChildren();
    if (children == null) {
      return false;
    }
    boolean hidden = true;
    for (int i = 0; i < children.length; i++) {
      hidden = isHiddenEntity(children[i]);
      if (!hidden) {
        break;
      }
    }
    return hidden;
  }

  /**
   * Wraps the matrix with the parent's complete transform: transform times parent, then the
   * parent's inverse times that. An entity without a parent keeps the matrix unchanged.
   */
  private HMatrix applyParentTransform(VueEntity entity, HMatrix transform) {
    if (entity.getParent() != null) {
      HMatrix parentTrans = (entity.getParent().getEntityTransform()).getCompleteTransform(null);
      HMatrix trans = transform.mult(parentTrans);
      parentTrans = parentTrans.invert();
      transform = parentTrans.mult(trans);
    }
    return transform;
  }

  /**
   * Same walk as collectExplodedModifiers but with the full layout offset at every level: each
   * explodable child with an offset gets a modifier built from its captured transform plus that
   * offset, and the offset is recorded in displacedPoints.
   */
  private void collectModifiers(VueEntity entity, Vector vModifiers) {
    VueEntity[] children = entity.getChildren();
    if ((children == null) || (children.length == 0)) {
      return;
    }
    for (int i = 0; i < children.length; i++) {
      if (!isExplodable(children[i]))
      // Skip invisible/buried entitites...
      {
        continue;
      }
      PAN_CtlPoint offset = (PAN_CtlPoint) entityOffsets.get(children[i]);
      if (offset != null) {
        HMatrix trans = getModifierTransform(children[i]);
        if (trans == null) {
          trans = new HMatrix();
        }
        trans.translate(offset, false);
        displacedPoints.put(children[i], offset);
        trans = applyParentTransform(children[i], trans);
        NodeModifier modifier = new NodeModifier(children[i].getID(),
                128);
        modifier.setTransform(trans);
        vModifiers.addElement(modifier);
      }
      if (isExpandable(children[i])) {
        collectModifiers(children[i], vModifiers);
      }
    }
  }

  /**
   * Each level's share of the explosion is explodeValue minus its depth, clamped to 0..1. Example:
   * at 1.5, children of the root (level 0) get 1, their children 0.5 and the next level 0, so
   * outer levels finish moving before deeper ones start. Children at or below the value still get
   * a modifier, carrying only their captured transform and a zero offset.
   */
  private void collectExplodedModifiers(VueEntity entity, int level, double explodeValue, Vector vModifiers) {
    VueEntity[] children = entity.getChildren();
    if ((children == null) || (children.length == 0)) {
      return;
    }

    double childExplodeValue = explodeValue - level;
    if (childExplodeValue > 1) {
      childExplodeValue = 1;
    } else if (childExplodeValue < 0) {
      childExplodeValue = 0;
    }
    for (int i = 0; i < children.length; i++) {
      if (!isExplodable(children[i]))
      // Skip invisible/buried entitites...
      {
        continue;
      }
      // A copy of the stored offset is scaled, so entityOffsets keeps the full layout value for
      // later slider positions.
      PAN_CtlPoint offset = (PAN_CtlPoint) entityOffsets.get(children[i]);
      PAN_CtlPoint displaced = null;
      if (offset != null) {
        PAN_CtlPoint off = new PAN_CtlPoint(offset);
        off.scale(childExplodeValue);
        HMatrix trans = getModifierTransform(children[i]);
        if (trans == null) {
          trans = new HMatrix();
        }
        displaced = off.scale(childExplodeValue);
        trans.translate(displaced, false);
        displacedPoints.put(children[i], displaced);
        trans = applyParentTransform(children[i], trans);
        NodeModifier modifier = new NodeModifier(children[i].getID(),
                128);
        modifier.setTransform(trans);
        vModifiers.addElement(modifier);
      }
      // Non-explodable children are skipped together with their subtrees, since the recursion
      // happens only below explodable ones.
      if (isExpandable(children[i])) {
        collectExplodedModifiers(children[i], level + 1, explodeValue, vModifiers);
      }
    }
  }

  /**
   * Lays out offsets for the current selection and maximum level. The root's bounding box is moved
   * into world space in place, and layoutEntities grows it as children are pushed out. The slider
   * range becomes minLevel - 1 up to the selected maximum, and explodeState reaches MODE_FULL only
   * after everything is set.
   */
  private void prepareExplodeLayout() {
    explodeState = MODE_ARROWS;
    captureOriginalModifiers();
    VueEntity root = virtualModel;
    entityOffsets.clear();
    displacedPoints.clear();
    PAN_CtlRange bounds = root.getEntityInfo().getBoundingBox(null);
    Vue3DUtil.transform((root.getEntityTransform()).getCompleteTransform(null),
            bounds,
            null,
            bounds);
    layoutEntities(root, bounds, 0, getSelectedMaxLevel());
    levelSlider.setRealRange(minLevel - 1, getSelectedMaxLevel());
    lastMaxLevel = getSelectedMaxLevel();
    explodeState = MODE_FULL;
  }

  /**
   * Works bottom-up. Expandable children below maxLevel are laid out first, which enlarges their
   * boxes to hold their own moved parts; children not laid out further get boxes scaled by 1.2 to
   * leave gaps. The boxes are then separated around the parent's center. bounds is changed in
   * place, so the caller's child box ends up covering everything placed under it. Example: with
   * maxLevel 2, level 0 recurses into expandable children at level 1, whose own children are only
   * scaled.
   */
  private void layoutEntities(VueEntity entity, PAN_CtlRange bounds, int level, int maxLevel) {
    if (level >= maxLevel) {
      return;
    }
    if (bounds == null) {
      return;
    }
    VueEntity[] children = entity.getChildren();
    if ((children == null) || (children.length == 0)) {
      return;
    }
    // First, get the explodable kids...
    Vector vExplodableEntities = new Vector();
    for (int i = 0; i < children.length; i++) {
      if (isExplodable(children[i])) {
        vExplodableEntities.addElement(children[i]);
      }
    }
    if (vExplodableEntities.size() == 0) {
      return;
    }

    VueEntity[] explodableChildren = new VueEntity[vExplodableEntities.size()];
    vExplodableEntities.copyInto(explodableChildren);
    PAN_CtlRange[] childBounds = new PAN_CtlRange[explodableChildren.length];
    PAN_CtlPoint parentCenter = bounds.center();
    for (int i = 0; i < explodableChildren.length; i++) {
      // Child boxes are taken into world space the same way as the root's box, so all comparisons
      // share one coordinate frame.
      childBounds[i] = explodableChildren[i].getEntityInfo().getBoundingBox(null);
      Vue3DUtil.transform((explodableChildren[i].getEntityTransform()).getCompleteTransform(null),
              childBounds[i],
              null,
              childBounds[i]);
    }
    // Let's find out how far away our kids need to be from one another...
    int[] index = sortByDistance(childBounds, parentCenter);
    int childLevel = level + 1;
    for (int i = 0; i < explodableChildren.length; i++) {
      if (childBounds[i] != null) {
        if (isExpandable(explodableChildren[i]) && (childLevel < maxLevel)) {
          layoutEntities(explodableChildren[i], childBounds[i], childLevel, maxLevel);
        } else {
          childBounds[i].scale(1.2);
        }
      }
    }
    // Grows the parent box over its children before separation, then again after it so the boxes
    // that moved are included.
    PAN_CtlRange bbox = bounds;
    for (int i = 0; i < childBounds.length; i++) {
      if (childBounds[i] != null) {
        bbox = bbox.union(childBounds[i]);
      }
    }
    bounds.copyFrom(bbox);
    separateOverlaps(childBounds, explodableChildren, parentCenter, index);
    for (int i = 0; i < childBounds.length; i++) {
      if (childBounds[i] != null) {
        bbox = bbox.union(childBounds[i]);
      }
    }
    bounds.copyFrom(bbox);
  }

  /**
   * Picks one of two ways to separate the child boxes around reference. The scan keeps the largest
   * overlapDistance seen and stops once it exceeds MAX_DISTANCE_RATIO. Below that, every box is
   * moved along its line to the reference by childSearch times its distance. Otherwise boxes are
   * pushed apart pair by pair in distance order.
   */
  private void separateOverlaps(PAN_CtlRange[] pa_boxes, VueEntity[] entities, PAN_CtlPoint reference, int[] pa_index) {
    if ((pa_boxes == null) || (pa_boxes.length < 1)) {
      return;
    }

    // Let's find out how far away our kids need to be from one another...
    double childSearch = 0.0;
    boolean overlaps = false;
    for (int i = 0; i < pa_boxes.length; i++) {
      if (pa_boxes[i] == null) {
        continue;
      }
      for (int j = i + 1; j < pa_boxes.length; j++) {
        if (pa_boxes[j] == null) {
          continue;
        }
        childSearch = Math.max(childSearch, overlapDistance(pa_boxes[i], pa_boxes[j], reference));
        if (childSearch > MAX_DISTANCE_RATIO) {
          overlaps = true;
          break;
        }
      }
      if (overlaps) {
        break;
      }
    }

    if (overlaps)
    // But that might be wrong if boxes are overlapping...
    {
      // For each ordered pair, the box later in the sorted order is moved off the earlier one.
      // Offsets add to any offset the entity already has, and the box itself is moved so that
      // later pairs see its new position.
      for (int i = 0; i < pa_boxes.length; i++) {
        int i_ind = pa_index[i];
        if (pa_boxes[i_ind] == null) {
          continue;
        }
        for (int j = 0; j < pa_boxes.length; j++) {
          if (i == j) {
            continue;
          }
          int j_ind = pa_index[j];
          if (pa_boxes[j_ind] == null) {
            continue;
          }
          // Let's move the one closer to the center over the one farther...
          VueEntity toMove = null;
          PAN_CtlRange boxToMove = null;
          PAN_CtlPoint offset = null;
          if (i < j) {
            toMove = entities[j_ind];
            boxToMove = pa_boxes[j_ind];
            offset = separationOffset(
                    new PAN_CtlRange(pa_boxes[i_ind]),
                    new PAN_CtlRange(pa_boxes[j_ind]),
                    reference);
          } else {
            toMove = entities[i_ind];
            boxToMove = pa_boxes[i_ind];
            offset = separationOffset(
                    new PAN_CtlRange(pa_boxes[j_ind]),
                    new PAN_CtlRange(pa_boxes[i_ind]),
                    reference);
          }
          if (offset == null)
          // The boxes do not overlap
          {
            continue;
          }
          PAN_CtlPoint origOff = (PAN_CtlPoint) entityOffsets.get(toMove);
          if (origOff != null) {
            origOff.translate(offset);
          } else {
            entityOffsets.put(toMove, offset);
          }
          boxToMove.translate(offset);
        }
      }
    } else {
      // Radial move. Example: childSearch 0.5 and a center 10 units from the reference give an
      // offset of length 5 along that line. With no overlaps childSearch stays 0, so no offsets
      // are stored. This branch replaces any earlier offset for the entity instead of adding to
      // it.
      for (int i = 0; i < entities.length; i++) {
        if (pa_boxes[i] == null) {
          continue;
        }
        // We can rely on just radial motion over the reference point to separate our boxes...
        PAN_CtlPoint direction = pa_boxes[i].center();
        direction.offset(reference);
        double magnitude = direction.norm();
        direction.normalize();
        direction.scale(magnitude * childSearch);
        // Don't add the offset if it's going to end up being pretty much zero!
        if ((Math.abs(direction.x) > 1e-6) ||
                (Math.abs(direction.y) > 1e-6) ||
                (Math.abs(direction.z) > 1e-6)) {
          entityOffsets.put(entities[i], direction);
          pa_boxes[i].translate(direction);
        }
      }
    }
  }

  /**
   * Returns 0 for boxes that do not intersect. Coinciding centers return Double.MAX_VALUE, which
   * always exceeds the threshold and so forces the pairwise branch. Otherwise, for each axis where
   * moveVector is non-zero, the remaining overlap (sum of half-sizes minus center gap) is divided
   * by that component, and the smallest result is kept. Example: widths 4 and 4, centers 1 apart
   * on x, x component 1, no y or z component: |4 - 1| / 1 = 3, which does not exceed 3.
   */
  private double overlapDistance(PAN_CtlRange box1,
                                 PAN_CtlRange box2,
                                 PAN_CtlPoint reference) {
    PAN_CtlPoint centerPt1 = box1.center();
    PAN_CtlPoint centerPt2 = box2.center();
    PAN_CtlRange intersection = intersectBoxes(box1, box2);
    if (intersection != null) {
      if (centerPt1.equals(reference) &&
              centerPt2.equals(reference)) {
        return Double.MAX_VALUE;
        // So we can just return a boolean value, we're returning this instead of a converged distance to move
      }
      if (centerPt1.equals(centerPt2)) // Same centers, but not the same reference pt...
      {
        return Double.MAX_VALUE;
      }
      PAN_CtlPoint moveVector = new PAN_CtlPoint(centerPt1).offset(reference);
      moveVector.offset(new PAN_CtlPoint(centerPt2).offset(reference));
      // Find the vector (relative to the reference point) between the two boxes.
      // The goal of this calculation is to answer the question, "how far apart
      // do we have to move along this vector"...
      double targetDelta = Double.MAX_VALUE;
      if (moveVector.x != 0.0) {
        double deltaX = Math.abs(centerPt1.x - centerPt2.x);
        targetDelta = Math.min(targetDelta, Math.abs((((box1.width() + box2.width()) / 2) - deltaX) / moveVector.x));
      }
      if (moveVector.y != 0.0) {
        double deltaY = Math.abs(centerPt1.y - centerPt2.y);
        targetDelta = Math.min(targetDelta, Math.abs((((box1.height() + box2.height()) / 2) - deltaY) / moveVector.y));
      }
      if (moveVector.z != 0.0) {
        double deltaZ = Math.abs(centerPt1.z - centerPt2.z);
        targetDelta = Math.min(targetDelta, Math.abs((((box1.depth() + box2.depth()) / 2) - deltaZ) / moveVector.z));
      }
      return targetDelta;
    }
    return 0.0;
  }

  /**
   * Orders each range's corners per axis, so boxes with swapped min and max still compare
   * correctly. Overlap must be thicker than 1e-6 on every axis, so touching boxes count as apart.
   * Example: x ranges [0,2] and [1,3] overlap on [1,2].
   */
  private PAN_CtlRange intersectBoxes(PAN_CtlRange b1, PAN_CtlRange b2) {
    double x1Min = Math.min(b1.min.x, b1.max.x);
    double x1Max = Math.max(b1.min.x, b1.max.x);
    double y1Min = Math.min(b1.min.y, b1.max.y);
    double y1Max = Math.max(b1.min.y, b1.max.y);
    double z1Min = Math.min(b1.min.z, b1.max.z);
    double z1Max = Math.max(b1.min.z, b1.max.z);
    double x2Min = Math.min(b2.min.x, b2.max.x);
    double x2Max = Math.max(b2.min.x, b2.max.x);
    double y2Min = Math.min(b2.min.y, b2.max.y);
    double y2Max = Math.max(b2.min.y, b2.max.y);
    double z2Min = Math.min(b2.min.z, b2.max.z);
    double z2Max = Math.max(b2.min.z, b2.max.z);
    // Intersecting intervals share their maximum minimum and minimum maximum...
    double xMin = Math.max(x1Min, x2Min);
    double xMax = Math.min(x1Max, x2Max);
    double yMin = Math.max(y1Min, y2Min);
    double yMax = Math.min(y1Max, y2Max);
    double zMin = Math.max(z1Min, z2Min);
    double zMax = Math.min(z1Max, z2Max);
    if (((xMax - xMin) < 1e-6) ||
            ((yMax - yMin) < 1e-6) ||
            ((zMax - zMin) < 1e-6)) {
      return null;
    }
    return new PAN_CtlRange(xMin, yMin, zMin, xMax, yMax, zMax);
  }

  /**
   * Entry k of the result is the original position in pa_boxes of the k-th wrapper after Util.sort
   * orders them with isCompatibleWith.
   */
  private int[] sortByDistance(PAN_CtlRange[] pa_boxes, PAN_CtlPoint reference) {
    int[] index = new int[pa_boxes.length];
    DistanceSortable[] sortarr = new DistanceSortable[index.length];
    for (int i = 0; i < pa_boxes.length; i++) {
      sortarr[i] = new DistanceSortable(i, pa_boxes[i], reference);
    }
    Util.sort(sortarr, "MergeSort", sortarr.length);
    for (int i = 0; i < index.length; i++) {
      index[i] = sortarr[i].index;
    }
    return index;
  }

  /**
   * Returns null for boxes that do not intersect. If both centers sit on the reference, box2 moves
   * along the axis with the smallest summed half-size: half-sizes summing to 3, 6 and 8 give
   * (3,0,0). Otherwise it moves along the unit vector between the reference and its center, by the
   * least per-axis distance needed to clear. Example: centers at x 0 and 1, widths 4 and 4,
   * direction (1,0,0): (4 + (0 - 1)) / 1 = 3, so box2 moves to x 4, just touching.
   */
  private PAN_CtlPoint separationOffset(PAN_CtlRange box1, PAN_CtlRange box2, PAN_CtlPoint reference) {
    PAN_CtlPoint centerPt1 = box1.center();
    PAN_CtlPoint centerPt2 = box2.center();
    PAN_CtlRange intersection = intersectBoxes(box1, box2);
    if (intersection != null) {
      PAN_CtlPoint offset = null;
      if (centerPt1.equals(reference) &&
              centerPt2.equals(reference)) {
        double dX = (box1.width() + box2.width()) / 2;
        double dY = (box1.height() + box2.height()) / 2;
        double dZ = (box1.depth() + box2.depth()) / 2;
        if ((dX <= dY) && (dX <= dZ)) {
          offset = new PAN_CtlPoint(dX, 0, 0);
        } else if ((dY <= dX) && (dY <= dZ)) {
          offset = new PAN_CtlPoint(0, dY, 0);
        } else {
          offset = new PAN_CtlPoint(0, 0, dZ);
        }
        return offset;
      }
      offset = new PAN_CtlPoint(centerPt2).offset(reference);
      offset.normalize();
      // Find the vector (relative to the reference point) between the two boxes.
      // The goal of this calculation is to answer the question, "how far apart
      // do we have to move along this vector"...
      double targetDelta = Double.MAX_VALUE;
      if (offset.x != 0.0) {
        double deltaX = centerPt1.x - centerPt2.x;
        if (offset.x > 0) {
          targetDelta = Math.min(targetDelta, Math.abs((((box1.width() + box2.width()) / 2) + deltaX) / offset.x));
        } else {
          targetDelta = Math.min(targetDelta, Math.abs((((box1.width() + box2.width()) / 2) - deltaX) / offset.x));
        }
      }
      if (offset.y != 0.0) {
        double deltaY = centerPt1.y - centerPt2.y;
        if (offset.y > 0) {
          targetDelta = Math.min(targetDelta, Math.abs((((box1.height() + box2.height()) / 2) + deltaY) / offset.y));
        } else {
          targetDelta = Math.min(targetDelta, Math.abs((((box1.height() + box2.height()) / 2) - deltaY) / offset.y));
        }
      }
      if (offset.z != 0.0) {
        double deltaZ = centerPt1.z - centerPt2.z;
        if (offset.z > 0) {
          targetDelta = Math.min(targetDelta, Math.abs((((box1.depth() + box2.depth()) / 2) + deltaZ) / offset.z));
        } else {
          targetDelta = Math.min(targetDelta, Math.abs((((box1.depth() + box2.depth()) / 2) - deltaZ) / offset.z));
        }
      }
      return offset.scale(targetDelta);
    }

    return null;
  }

  /**
   * Sort wrapper that keeps each box's original position in index, so sortByDistance can return
   * positions instead of boxes.
   */
  private class DistanceSortable implements Compatible {
    public int index;
    public PAN_CtlRange range;
    public PAN_CtlPoint referencePoint;

    public DistanceSortable(int i, PAN_CtlRange range, PAN_CtlPoint refPt) {
      index = i;
      this.range = range;
      referencePoint = refPt;
    }

    /**
     * Nearer centers order first and equal distances fall back to the smaller radius. A null range
     * answers true only when this wrapper's own range is null.
     */
    public boolean isCompatibleWith(Compatible compatible) {
      DistanceSortable sortable = (DistanceSortable) compatible;
      if ((range == null) || (sortable.range == null)) {
        return (range == null);
      }
      double dist1 = range.center().distanceFrom(referencePoint);
      double dist2 = sortable.range.center().distanceFrom(referencePoint);
      if (dist1 == dist2) {
        return range.getRadius() <= sortable.range.getRadius();
      } else {
        return dist1 < dist2;
      }
    }
  }

  /**
   * Entity that stands for the controller's root but reports the current selection as its
   * children, so depth counts, layout, modifiers and arrows all start from the selection. Apart
   * from the children, isNonZoomable and getDescendants, every call passes through to the wrapped
   * root.
   */
  private class VirtualModel implements VueEntity {
    VueEntity wrappedEntity = null;
    VueEntity[] explicitChildren = null;

    public VirtualModel() {
      // The wrapped root is fixed when the dialog's fields are set up and is not refreshed later.
      wrappedEntity = get3DController9().getVueEntity();
    }

    public void setExplicitChildren(VueEntity[] children) {
      explicitChildren = children;
    }

    public VueEntity[] getExplicitChildren() {
      return explicitChildren;
    }

    public int getID() {
      return wrappedEntity.getID();
    }

    public int getGroupID() {
      return wrappedEntity.getGroupID();
    }

    public int getType() {
      return wrappedEntity.getType();
    }

    public int getSMType() {
      return wrappedEntity.getSMType();
    }

    public int getSubType() {
      return wrappedEntity.getSubType();
    }

    public boolean isBOMLeaf() {
      return wrappedEntity.isBOMLeaf();
    }

    public boolean isNonZoomable() {
      return false;
    }

    public VueEntity getParent() {
      return wrappedEntity.getParent();
    }

    // Get the nearest ancestor of this entity
    // which matches the specified filter.
    public VueEntity getAncestor(EntityFilter filter) {
      return wrappedEntity.getAncestor(filter);
    }

    public int getChildCount() {
      // Relies on getChildren returning an array; a wrapped root with null children would fail
      // here.
      return getChildren().length;
    }

    /**
     * With no selection the root's own children are used. A single selected entity of type 1 is
     * opened so its children count as the top level; any other selection is returned as the
     * children.
     */
    public VueEntity[] getChildren() {
      if ((explicitChildren == null) || (explicitChildren.length == 0)) {
        return wrappedEntity.getChildren();
      }
      if ((explicitChildren.length == 1) &&
              (explicitChildren[0].getType() == 1)) {
        return explicitChildren[0].getChildren();
      }
      return explicitChildren;
    }

    /**
     * The filter is ignored.
     */
    public VueEntity[] getDescendants(EntityFilter filter) {
      // Only the direct children are returned.
      return getChildren();
    }

    public VueEntityInfo getEntityInfo() {
      return wrappedEntity.getEntityInfo();
    }

    public VueEntityAttributes getEntityAttributes() {
      return wrappedEntity.getEntityAttributes();
    }

    public VueEntityTransform getEntityTransform() {
      return wrappedEntity.getEntityTransform();
    }

    public VueAttributeModifiers getAttributeModifiers()
    {
      return wrappedEntity.getAttributeModifiers();
    }

    public GeometryEntity getGeometry() {
      return wrappedEntity.getGeometry();
    }

    public int getLayerIndex() {
      return wrappedEntity.getLayerIndex();
    }
  }

  /**
   * Render listener that draws a line for each displaced entity after every frame while arrows are
   * shown, reading the dialog's slider, offsets and virtual model each time.
   */
  class ArrowDisplayList implements RenderListener {
    private double arrowScale = 1.5;
    double arrowRadius = 1;

    @Override
    public void afterRender() {
      // Drawing needs a current OpenGL context; without one the frame gets no arrows.
      GLContext context = GLContext.getCurrent();
      if (context == null) {
        return;
      }
      GL2 gl = context.getGL().getGL2();
      // The radius follows the current zoom, so it is recomputed every frame before drawing.
      updateArrowRadius();
      gl.glColor4f((float) (90.0 / 255.0),
              (float) (198.0 / 255.0),
              153f / 255f,
              1f);
      // A quadric is created per frame and deleted in finally even when drawing throws.
      GLUquadric quadratic = glu.gluNewQuadric();
      try {
        VueEntity root = virtualModel;
        drawArrows(gl,
                quadratic,
                root,
                (root.getParent() != null) ? 1 : 0);
      } finally {
        glu.gluDeleteQuadric(quadratic);
      }
    }

    /**
     * Maps client points (0,0) and (1,1) into world space and scales the distance between them by
     * arrowScale. Example: points 0.02 apart give a radius of 0.03.
     */
    private void updateArrowRadius() {
      PAN_CtlPoint screenPt1 = new PAN_CtlPoint(0, 0);
      PAN_CtlPoint screenPt2 = new PAN_CtlPoint(1.0, 1.0);
      PAN_CtlPoint worldPt1 = get3DController9().clientToWorld(screenPt1, screenPt1);
      PAN_CtlPoint worldPt2 = get3DController9().clientToWorld(screenPt2, screenPt2);
      worldPt1 = worldPt1.offset(worldPt2);
      arrowRadius = arrowScale * worldPt1.norm();
    }

    private void drawArrows(GL2 gl, GLUquadric quadratic, VueEntity entity, int level) {
      // Post-increment: the test uses this entity's level and the children are walked one level
      // deeper. Example: at slider 1.5, children of level 0 and level 1 are drawn, but nothing
      // below level 2.
      if (level++ >= levelSlider.getRealValue()) {
        return;
      }
      VueEntity[] children = entity.getChildren();
      if ((children == null) || (children.length == 0)) {
        return;
      }
      for (int i = 0; i < children.length; i++) {
        if (!isExplodable(children[i])) {
          continue;
        }

        // Explodable children whose effective visibility attribute is false get no line, and
        // neither do their descendants, because the recursion below is skipped as well.
        Object vizAtt = children[i].getEntityAttributes().getEffectiveAttribute(VueEntityAttributes.ATTRIB_VISIBILITY);
        if ((vizAtt != null) && (vizAtt instanceof Boolean) && !((Boolean) vizAtt).booleanValue()) {
          continue;
        }

        PAN_CtlRange bounds = children[i].getEntityInfo().getBoundingBox(null);
        if (bounds == null) {
          continue;
        }
        PAN_CtlPoint offset = (PAN_CtlPoint) displacedPoints.get(children[i]);
        // Offsets from the current session win; saved offsets are looked up by the entity's
        // current ID.
        if ((offset == null) && (savedIdMap != null)) // Must be restored from a saved session...
        {
          offset = (PAN_CtlPoint) savedIdMap.get(new Integer(children[i].getID()));
        }
        if (offset != null) {
          // The line starts at the center of the world-space box and runs to that center offset by
          // the applied displacement.
          Vue3DUtil.transform((children[i].getEntityTransform()).getCompleteTransform(null),
                  bounds,
                  null,
                  bounds);
          PAN_CtlPoint start = bounds.center();
          PAN_CtlPoint end = new PAN_CtlPoint(start).offset(offset);
          gl.glBegin(GL2.GL_LINES);
          try {
            gl.glVertex3d(start.x, start.y, start.z);
            gl.glVertex3d(end.x, end.y, end.z);
          } finally {
            gl.glEnd();
          }
        }
        if (isExpandable(children[i])) {
          drawArrows(gl, quadratic, children[i], level);
        }
      }
    }

    // Given a range and a vector outside of it, find the point just outside of the range
    // that the vector crosses...
    private PAN_CtlPoint computeArrowTip(PAN_CtlRange range, PAN_CtlPoint pt) {
      // Along the unit direction from the center toward pt, targetDelta is the distance to the box
      // surface, capped by the radius; pt at or inside that distance gives null. Example: width 4,
      // direction (1,0,0), radius larger than 2: targetDelta 2, and pt 12 away gives a tip at
      // max(min(3, 4), 2) = 3 from the center.
      PAN_CtlPoint center = range.center();
      PAN_CtlPoint offset = new PAN_CtlPoint(pt).offset(center);
      offset.normalize();
      double targetDelta = range.getRadius();
      if (offset.x != 0.0) {
        targetDelta = Math.min(targetDelta, range.width() / (2 * Math.abs(offset.x)));
      }
      if (offset.y != 0.0) {
        targetDelta = Math.min(targetDelta, range.height() / (2 * Math.abs(offset.y)));
      }
      if (offset.z != 0.0) {
        targetDelta = Math.min(targetDelta, range.depth() / (2 * Math.abs(offset.z)));
      }
      double distance = center.distanceFrom(pt);
      if (distance <= targetDelta) {
        return null;
      }

      // Use (at most) one third the distance between the point and the range, but make sure that's reasonable...
      offset.scale(Math.max(Math.min(targetDelta * 1.5, distance / 3), distance / 6));
      center.translate(offset);
      return center;
    }

    /**
     * tip is used as a direction, not a point. The +Z axis is turned onto it about the axis z ×
     * tip, and a cone with base radius arrowRadius and length three times that is drawn from
     * start. The pushed modelview matrix is popped afterwards, and the result is always true.
     */
    private boolean drawArrow(GL2 gl, GLUquadric quadratic, PAN_CtlPoint start, PAN_CtlPoint tip, int ind) {
      gl.glMatrixMode(GL2.GL_MODELVIEW);
      gl.glPushMatrix();
      gl.glTranslated(start.x, start.y, start.z);
      PAN_CtlPoint axis = new PAN_CtlPoint(0.0, 0.0, 1.0).cross(tip);
      axis.normalize();
      HMatrix rotTrans = rotationMatrix(axis, GeometryMath.angleBetween(new PAN_CtlPoint(0.0, 0.0, 1.0), tip));
      double[] elements = rotTrans.getMatrix(null, false);
      gl.glMultMatrixd(elements, 0);
      glu.gluCylinder(quadratic, arrowRadius, 0.0, 3 * arrowRadius, 30, 30);
      gl.glPopMatrix();
      return true;
    }

    /**
     * Axis-angle rotation for a unit axis. Example: axis (0,0,1) at 90 degrees gives (0,0) = 0,
     * (0,1) = -1, (1,0) = 1, (2,2) = 1.
     */
    private HMatrix rotationMatrix(PAN_CtlPoint axis, double angle) {
      // Rotation about a unit axis by the given angle, written out element by element.
      HMatrix rot = HMatrix.IDENTITY();
      // Angles below 1e-12 return the identity unchanged.
      if (Math.abs(angle) < 1e-12) {
        return rot;
      }
      double c = Math.cos(angle), s = Math.sin(angle);
      rot.setElement(0, 0, (axis.x * axis.x) + (c * (1 - (axis.x * axis.x))));
      rot.setElement(1, 1, (axis.y * axis.y) + (c * (1 - (axis.y * axis.y))));
      rot.setElement(2, 2, (axis.z * axis.z) + (c * (1 - (axis.z * axis.z))));
      rot.setElement(0, 1, (axis.x * axis.y * (1 - c)) - axis.z * s);
      rot.setElement(1, 0, (axis.x * axis.y * (1 - c)) + axis.z * s);
      rot.setElement(0, 2, (axis.x * axis.z * (1 - c)) + axis.y * s);
      rot.setElement(2, 0, (axis.x * axis.z * (1 - c)) - axis.y * s);
      rot.setElement(1, 2, (axis.y * axis.z * (1 - c)) - axis.x * s);
      rot.setElement(2, 1, (axis.y * axis.z * (1 - c)) + axis.x * s);
      return rot;
    }
  }

}
