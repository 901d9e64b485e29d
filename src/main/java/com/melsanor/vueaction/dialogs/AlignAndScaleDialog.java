package com.melsanor.vueaction.dialogs;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.graphics2d.CBasicStroke;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CAbstractButton;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.PreviewPanelBase;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Vector;
import javax.swing.WindowConstants;

/**
 * the dialog for getting user input to align and/or scale the second frame referenced to the first in a compare.
 */
final public class AlignAndScaleDialog extends VueBasicDialog implements VueViewListener {
  /** the profile related to this dialog **/
  private static final String PROFILE_SECTION = "COMPARE";

  /** the automatic scale and offset option **/
  private static final String AUTO_SCALEOFFSET_KEY = "AUTO_SCALEOFFSET";
  /** the align option **/
  private static final String ALIGNMODE_KEY = "ALIGNMODE";
  /** the align and scale option **/
  private static final String ALIGNSCALEMODE_KEY = "ALIGNSCALEMODE";

  private static final int MODE_AUTOMATIC = 0;
  private static final int MODE_ALIGN = 1;
  private static final int MODE_ALIGN_AND_SCALE = 2;
  private static final int MODE_CUSTOM = 3;

  private static final int FLAG_ENDPOINT = 1;
  private static final int FLAG_MIDPOINT = 2;
  private static final int FLAG_CENTER = 4;
  private static final int FLAG_FREE = 8;

  /** the buttons for the dialog **/
  private static final String[] BUTTON_LABELS = { "OK", "APPLY", "RESET", "CANCEL" };

  /** the color of the point feedback **/
  private static final Color HIGHLIGHT_COLOR = new Color(255, 0, 0);

  /** the stroke for the feedback rectangles **/
  private static final CBasicStroke THIN_STROKE = Graphics2DFactory.createBasicStroke(3f);

  /** the stroke for the feedback lines that mark the points **/
  private static final CBasicStroke THICK_STROKE = Graphics2DFactory.createBasicStroke(4f);

  // All of the UI components:
  private CButton firstEndpointButton = null;
  private CButton firstMidpointButton = null;
  private CButton firstCenterButton = null;
  private CButton firstFreeButton = null;
  private CButton secondEndpointButton = null;
  private CButton secondMidpointButton = null;
  private CButton secondCenterButton = null;
  private CButton secondFreeButton = null;
  private CRadioButton autoScaleRadio = null;
  private CRadioButton customScaleRadio = null;
  private CRadioButton alignAndScaleRadio = null;
  private CRadioButton alignRadio = null;
  private CTextField scaleField = null;
  private CTextField xOffsetField = null;
  private CTextField yOffsetField = null;

  // The points used for alignment, starting with the first view
  private PAN_CtlPoint firstPointA = null;
  private PAN_CtlPoint firstPointB = null;
  private PAN_CtlPoint secondPointA = null;
  private PAN_CtlPoint secondPointB = null;
  private double unitScale;

  /** the icons loaded for the buttons **/
  private Vector iconNames = new Vector();

  /** the first interactive tool for geometry selection **/
  private AlignPointTool firstTool = null;

  /** the 2nd interactive tool for geometry selection **/
  private AlignPointTool secondTool = null;

  /**
   * Create the dialog
   * @param owner The "parent" of this non-modal dialog
   */
  public AlignAndScaleDialog(Window owner) {
    super(owner, "ALIGNANDSCALE", BUTTON_LABELS, null, true);
    // The value 2 is the dispose-on-close operation.
    setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
    setModal(false);
  }

  /**
   * build the gui for this dialog
   */
  @Override
  protected void buildDialog() {
    super.buildDialog();
    CButtonGroup group = GUIFactory.createButtonGroup();
    autoScaleRadio = buildRadioButton("SCALEOFFSET_AUTOMATIC", group, this);
    customScaleRadio = buildRadioButton("SCALEOFFSET_CUSTOM", group, this);
    alignAndScaleRadio = buildRadioButton("SELECT_POINTS_TO_ALIGN_AND_SCALE", group, this);
    alignRadio = buildRadioButton("SELECT_POINTS_TO_ALIGN", group, this);

    CPanel offsetPanel = buildOffsetPanel();

    // Layout the middle panel
    CPanel mainPanel = GUIFactory.createPanel(new GridBagLayout());
    GridBagConstraints constraints = new GridBagConstraints();

    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.weightx = 1;
    constraints.insets.right = 5;
    constraints.insets.top = 5;

    mainPanel.add((Component) autoScaleRadio, constraints);
    constraints.gridy++;

    mainPanel.add((Component) alignRadio, constraints);
    constraints.gridy++;

    CPanel row;
    createFirstSnapButtons();
    row = buildSnapRow(firstEndpointButton, firstMidpointButton, firstCenterButton, firstFreeButton);
    mainPanel.add((Component) row, constraints);
    constraints.gridy++;

    mainPanel.add((Component) alignAndScaleRadio, constraints);
    constraints.gridy++;

    createSecondSnapButtons();
    row = buildSnapRow(secondEndpointButton, secondMidpointButton, secondCenterButton, secondFreeButton);
    mainPanel.add((Component) row, constraints);
    constraints.gridy++;

    mainPanel.add((Component) customScaleRadio, constraints);
    constraints.gridy++;

    mainPanel.add((Component) offsetPanel, constraints);

    addToCenter(mainPanel);

    // Set up from the persisted data
    initFromProfile();
  }

  /*
   * Create and layout the offset fields
   * @return the panel with offset controls
   */
  private CPanel buildOffsetPanel() {
    CPanel panel = GUIFactory.createPanel();
    panel.setBorder(null);
    panel.setLayout(new GridBagLayout());

    GridBagConstraints constraints = new GridBagConstraints();
    Dimension dim = new Dimension(200, 25);

    CLabel scaleLabel = GUIFactory.createLabel(getResource("SCALE_"));
    scaleField = GUIFactory.createTextField();
    scaleField.setPreferredSize(dim);

    CLabel xLabel = GUIFactory.createLabel(getResource("XOFFSET_"));
    xOffsetField = GUIFactory.createTextField();
    xOffsetField.setPreferredSize(dim);

    CLabel yLabel = GUIFactory.createLabel(getResource("YOFFSET_"));
    yOffsetField = GUIFactory.createTextField();
    yOffsetField.setPreferredSize(dim);

    // Layout the offsets
    constraints.insets.top = 2;
    constraints.insets.left = 20;
    constraints.insets.bottom = 2;
    constraints.insets.right = 5;
    constraints.fill = GridBagConstraints.HORIZONTAL;
    constraints.anchor = GridBagConstraints.WEST;
    constraints.gridx = 0;
    constraints.gridy = 0;

    panel.add((Component) scaleLabel, constraints);
    constraints.insets.left = 5;
    constraints.gridx++;
    panel.add((Component) scaleField, constraints);

    constraints.gridx = 0;
    constraints.gridy++;

    constraints.insets.left = 20;
    panel.add((Component) xLabel, constraints);
    constraints.insets.left = 5;
    constraints.gridx++;
    panel.add((Component) xOffsetField, constraints);

    constraints.gridx = 0;
    constraints.gridy++;
    constraints.insets.left = 20;

    panel.add((Component) yLabel, constraints);
    constraints.insets.left = 5;
    constraints.gridx++;
    constraints.insets.bottom = 5;
    panel.add((Component) yOffsetField, constraints);

    return panel;
  }

  /*
   * Create and setup the snap button
   * @param The resource key used for loading/setting the icon / tool tip text
   * @return The button
   */
  private CButton createSnapButton(String key) {
    CButton button = GUIFactory.createButton();

    Object res[] = loadButtonResources(key);
    button.setIcon((CIcon) res[0]);
    if (res[1] != null) {
      button.setToolTipText((String) res[1]);
    }

    button.addActionListener(this);
    button.setPreferredSize(new Dimension(25, 25));
    return button;
  }

  /*
   * Load the resources for a button from a dialog formatted resource
   * @param key The resource key
   * @return Object[] containing the icon or null, and a String for the tool tip text or null
   */
  private final Object[] loadButtonResources(String key) {
    StringBuffer reader = Resources.loadDialogStringBuffer(key);

    // Parse the tool bar resources to get the text and icon
    Resources.nextPart(reader);

    // Get the icon
    String iconName = Resources.nextPart(reader);
    CIcon icon = IconCache.loadIcon(iconName);
    if (icon != null) {
      // Only icons that loaded are recorded, so releaseIcons releases exactly the icons this
      // dialog loaded.
      iconNames.addElement(iconName);
    }

    // Get the tool tip text
    String toolTipText = Resources.nextPart(reader);

    return new Object[] { icon, toolTipText };
  }

  /*
   * Create the snap buttons for the align mode
   */
  private void createFirstSnapButtons() {
    firstEndpointButton = createSnapButton("ECAD_SNAP_ENDPOINT");
    firstMidpointButton = createSnapButton("ECAD_SNAP_MIDPOINT");
    firstCenterButton = createSnapButton("ECAD_SNAP_CENTERPOINT");
    firstFreeButton = createSnapButton("ECAD_SNAP_FREE");
  }

  /*
   * Create the snap buttons for the align and scale mode
   */
  private void createSecondSnapButtons() {
    secondEndpointButton = createSnapButton("ECAD_SNAP_ENDPOINT");
    secondMidpointButton = createSnapButton("ECAD_SNAP_MIDPOINT");
    secondCenterButton = createSnapButton("ECAD_SNAP_CENTERPOINT");
    secondFreeButton = createSnapButton("ECAD_SNAP_FREE");
  }

  /*
   * Create and layout a row with snap buttons.
   * This does some of the layout work for us and sets the start
   * button states
   */
  private CPanel buildSnapRow(CButton b1, CButton b2, CButton b3, CButton b4) {
    CLabel label = buildLabel("ECAD_SNAP_TO_");

    CPanel row = GUIFactory.createPanel(new GridBagLayout());
    row.setBorder(null);

    GridBagConstraints constraints = new GridBagConstraints();

    // Add the label and the buttons
    constraints.insets.top = 0;
    constraints.insets.left = 20;
    constraints.insets.bottom = 0;
    constraints.insets.right = 2;

    constraints.gridy = 0;
    constraints.gridx = 0;
    row.add((Component) label, constraints);

    constraints.gridx = 1;
    row.add((Component) b1, constraints);

    constraints.insets.left = 2;
    constraints.gridx = 2;
    row.add((Component) b2, constraints);

    constraints.gridx = 3;
    row.add((Component) b3, constraints);

    constraints.gridx = 4;
    constraints.insets.left = 8;
    constraints.insets.right = 10;
    row.add((Component) b4, constraints);

    // Default snap state is endpoint, midpoint and center on, free off; initFromProfile overrides
    // it.
    setButtonPressed(b1, true);
    setButtonPressed(b2, true);
    setButtonPressed(b3, true);
    setButtonPressed(b4, false);

    return row;
  }

  /*
   * Set the button to be pressed or not pressed
   * @param button The button/toggle button
   * @param pressed The pressed state
   */
  private void setButtonPressed(CAbstractButton button, boolean pressed) {
    button.setSelected(pressed);
    if (button instanceof CButton) {
      if (pressed) {
        // Set a lowered bevel border
        button.setBorder(GUIFactory.createBevelBorder(1, Color.white, Color.lightGray, Color.black,
            Color.darkGray));
      } else {
        // Set an etched border
        button.setBorder(GUIFactory.createEtchedBorder());
      }
    }
    button.setBorderPainted(true);
  }

  /*
   * Initialize the various fields from the profile
   */
  private void initFromProfile() {
    // Assumes the active view is a compare view; any other view fails the cast.
    CompareFrame frame = (CompareFrame) getFrame().getActiveView();

    // Listen for view events
    getFrame().getVueEventBroadcaster().addViewListener(this);

    Profile profile = frame.getFirstBean().getProfile();

    // Set the mode from the profile
    int mode = profile.getInteger(PROFILE_SECTION, AUTO_SCALEOFFSET_KEY, MODE_AUTOMATIC);
    autoScaleRadio.setSelected(mode == MODE_AUTOMATIC);
    alignRadio.setSelected(mode == MODE_ALIGN);
    alignAndScaleRadio.setSelected(mode == MODE_ALIGN_AND_SCALE);
    customScaleRadio.setSelected(mode == MODE_CUSTOM);

    // Set the "align" snap modes
    mode = profile.getInteger(PROFILE_SECTION, ALIGNMODE_KEY, FLAG_ENDPOINT | FLAG_MIDPOINT | FLAG_CENTER);
    // Each snap button maps to one bit: 1 endpoint, 2 midpoint, 4 center, 8 free.
    setButtonPressed(firstEndpointButton, 0 != (mode & FLAG_ENDPOINT));
    setButtonPressed(firstMidpointButton, 0 != (mode & FLAG_MIDPOINT));
    setButtonPressed(firstCenterButton, 0 != (mode & FLAG_CENTER));
    setButtonPressed(firstFreeButton, 0 != (mode & FLAG_FREE));

    // Set the "align and scale" snap modes
    mode = profile.getInteger(PROFILE_SECTION, ALIGNSCALEMODE_KEY, FLAG_ENDPOINT | FLAG_MIDPOINT | FLAG_CENTER);
    setButtonPressed(secondEndpointButton, 0 != (mode & FLAG_ENDPOINT));
    setButtonPressed(secondMidpointButton, 0 != (mode & FLAG_MIDPOINT));
    setButtonPressed(secondCenterButton, 0 != (mode & FLAG_CENTER));
    setButtonPressed(secondFreeButton, 0 != (mode & FLAG_FREE));

    // Set the values for the fields
    loadTransformIntoFields();

    // Setup the controls
    setScaleFieldsEnabled(customScaleRadio.isSelected());
    updateModeState();
  }

  /*
   * Load the transform into the fields
   */
  private void loadTransformIntoFields() {
    CompareFrame frame = (CompareFrame) getFrame().getActiveView();

    HMatrix xF = frame.getSecondBean().getUserTransform();
    unitScale = frame.getUnitScale();

    // With no user transform on the second view the fields show identity: scale 1, offset 0,0.
    if (xF == null) { // No alignment do 1:1
      scaleField.setText("1");
      xOffsetField.setText("0");
      yOffsetField.setText("0");
    } else { // Reset to the controlling value
      PAN_CtlPoint offset = xF.getTranslation(null);

      // Fields show the transform divided by unitScale, so Apply followed by a reload shows the
      // same numbers the user typed.
      scaleField.setText(formatDouble(xF.getScales().x / unitScale));
      xOffsetField.setText(formatDouble(offset.x / unitScale));
      yOffsetField.setText(formatDouble(offset.y / unitScale));
    }
  }

  /*
   * Handle the mode radio buttons and the snap buttons
   * @param e The event
   */
  @Override
  public void dialogAction(ActionEvent e) {
    Object source = e.getSource();
    if ((source == autoScaleRadio) || (source == alignAndScaleRadio) || (source == alignRadio) || (source == customScaleRadio)) {
      updateModeState();
      updateActionButtons();
      setScaleFieldsEnabled(customScaleRadio.isSelected());
    } else { // Assume this is a snap button
      CButton button = (CButton) source;
      // Snap buttons act as toggles; the new state is pushed to both tools, creating them if
      // needed.
      setButtonPressed(button, !button.isSelected());
      applySnapMode(getFirstTool(true));
      applySnapMode(getSecondTool(true));
    }
  }

  /*
   * Something changed the mode state; respond by enabling/disabling controls
   */
  private void updateModeState() {
    boolean enableAlign = alignRadio.isSelected();
    firstEndpointButton.setEnabled(enableAlign);
    firstMidpointButton.setEnabled(enableAlign);
    firstCenterButton.setEnabled(enableAlign);
    firstFreeButton.setEnabled(enableAlign);

    boolean enableAlignAndScale = alignAndScaleRadio.isSelected();
    secondEndpointButton.setEnabled(enableAlignAndScale);
    secondMidpointButton.setEnabled(enableAlignAndScale);
    secondCenterButton.setEnabled(enableAlignAndScale);
    secondFreeButton.setEnabled(enableAlignAndScale);

    // Changing mode discards any half-picked points so the next mode starts from a clean state.
    clearPendingPoints();
    // In auto or custom mode both tools are switched off (activate() deactivates) but kept
    // registered until the dialog closes.
    if (!enableAlign && !enableAlignAndScale) {
      // Deactivate both tools
      AlignPointTool firstTool = getFirstTool(false);
      AlignPointTool secondTool = getSecondTool(false);
      if (firstTool != null) {
        firstTool.activate();
      }
      if (secondTool != null) {
        secondTool.activate();
      }
    } else {
      // Something must have changed along the way - activate the
      // appropriate tools
      updateToolStates();
    }
    updateActionButtons();
  }

  /*
   * Update the action buttons
   */
  private void updateActionButtons() {
    CButton resetButton = getActionButtons()[2];
    CButton okButton = getActionButtons()[0];
    CButton applyButton = getActionButtons()[1];

    if (autoScaleRadio.isSelected()) {
      resetButton.setEnabled(false);
      okButton.setEnabled(true);
      applyButton.setEnabled(true);
    } else if (alignRadio.isSelected()) {
      // Reset is useful only once at least one point has been picked; OK and Apply wait until both
      // views are ready.
      resetButton.setEnabled((firstPointA != null) || (secondPointA != null));
      okButton.setEnabled(areBothViewsReady());
      applyButton.setEnabled(areBothViewsReady());
    } else if (alignAndScaleRadio.isSelected()) {
      resetButton.setEnabled((firstPointA != null) || (secondPointA != null));
      okButton.setEnabled(areBothViewsReady());
      applyButton.setEnabled(areBothViewsReady());
    } else {
      resetButton.setEnabled(true);
      okButton.setEnabled(true);
      applyButton.setEnabled(true);
    }
  }

  /**
   * Clear the pending points from the state (but not the controls)
   */
  private void clearPendingPoints() {
    CompareFrame frame = (CompareFrame) getFrame().getActiveView();
    AlignPointTool tool = getFirstTool(false);
    if (tool != null) {
      tool.getMarker().clear();
      // A repaint is requested only when there were points to wipe from the view.
      if ((firstPointA != null) || (firstPointB != null)) {
        frame.getFirstBean().getClientArea().repaint();
        firstPointA = null;
        firstPointB = null;
      }
    }

    tool = getSecondTool(false);
    if (tool != null) {
      tool.getMarker().clear();
      if ((secondPointA != null) || (secondPointB != null)) {
        frame.getSecondBean().getClientArea().repaint();
        secondPointA = null;
        secondPointB = null;
      }
    }
  }

  /*
   * Update the fields so that they are either enabled or disabled.
   * @param enable If true, enable the fields, disable them otherwise.
   */
  private void setScaleFieldsEnabled(boolean enable) {
    scaleField.setEnabled(enable);
    xOffsetField.setEnabled(enable);
    yOffsetField.setEnabled(enable);
  }

  /*
   * Get the first tool, possibly creating it to reflect the attributes of
   * the dialog.
   * @return The first tool
   */
  private AlignPointTool getFirstTool(boolean create) {
    if ((firstTool == null) && create) {
      CompareFrame frame = (CompareFrame) getFrame().getActiveView();
      firstTool = createTool(frame.getFirstBean());
    }
    return firstTool;
  }

  /*
   * Get the second tool, possibly creating it to reflect the attributes of
   * the dialog.
   * @return The second tool
   */
  private AlignPointTool getSecondTool(boolean create) {
    if ((secondTool == null) && create) {
      CompareFrame frame = (CompareFrame) getFrame().getActiveView();
      secondTool = createTool(frame.getSecondBean());
    }
    return secondTool;
  }

  /*
   * Create the tool and register it with the bean's mouse tool manager
   */
  private AlignPointTool createTool(VueBean bean) {
    VueMouseToolManager mouseManager = bean.getMouseToolManager();
    AlignPointTool tool = new AlignPointTool(getFrame(), bean);
    applySnapMode(tool);
    // Tools are registered in slot 2 of each view's mouse manager; removeTool must use the same
    // slot.
    mouseManager.setMouseListener(2, tool);
    mouseManager.setMouseMotionListener(2, tool);
    return tool;
  }

  /*
   * Apply the snap mode from the dialog to the tool/figure recognizer.
   * @param tool The tool to apply the snap mode to
   */
  private void applySnapMode(AlignPointTool tool) {
    int mode = 0x0;
    String[] layers = null;
    boolean free = true;

    // Documents that cannot be aligned always use free picking with an empty snap mask.
    if (!isAlignableDocument()) {
      // Mode is free
      free = true;
    } else { // Set the correct snap mode
      boolean align = alignRadio.isSelected();
      // Align mode uses the first button row, every other mode the second; the snap flags are
      // collected into a bit mask.
      boolean button = (align) ? firstEndpointButton.isSelected() : secondEndpointButton.isSelected();
      if (button) {
        mode |= FLAG_ENDPOINT;
      }
      button = (align) ? firstMidpointButton.isSelected() : secondMidpointButton.isSelected();
      if (button) {
        mode |= FLAG_MIDPOINT;
      }
      button = (align) ? firstCenterButton.isSelected() : secondCenterButton.isSelected();
      if (button) {
        mode |= FLAG_CENTER;
      }
      free = (align) ? firstFreeButton.isSelected() : secondFreeButton.isSelected();
    }
    configureTool(tool, mode, layers, free, false, 0xff);
  }

  /*
   * Configure the recognition tool to have certain properties
   * @param The tool to configure
   * @param snapMode The snap mode
   * @param layers either null for all layers or the list of layers to
   * recognize points on.
   * @param freeMode If true, then snap to free, false means use the
   * points under the state params
   * @param toleranceCircles Set to true to show the aperture on repaints
   * @param agentMask The mask to apply
   */
  private void configureTool(AlignPointTool tool, int snapMode, String[] layers, boolean freeMode, boolean toleranceCircles,
      int agentMask) {
    if (tool != null) {
      tool.setSnapMode(snapMode);
      tool.setLayers(layers);
      tool.setFiltering(freeMode);
      tool.setToleranceCircles(toleranceCircles);
      tool.setSnapFilter(agentMask);
    }
  }

  /*
   * Predicate indicating if the first view has been adjusted 'far enough'
   * to use it in aligning or scaling the second view.
   * @return If true, then the first view can be used.
   */
  private boolean isFirstViewReady() {
    // Align mode needs one point per view (A); align-and-scale needs two (B), and B is only set
    // after A.
    return alignRadio.isSelected() ? (firstPointA != null) : (firstPointB != null);
  }

  /*
   * Predicate indicating if the second view has been adjusted 'far enough'
   * to use it to adjust the first view.
   * @return If true, then the second view is ready
   */
  private boolean isSecondViewReady() {
    return alignRadio.isSelected() ? (secondPointA != null) : (secondPointB != null);
  }

  /*
   * Predicate indicating if both views are ready to use
   * @return If true, then the display can be updated
   */
  private boolean areBothViewsReady() {
    return isFirstViewReady() && isSecondViewReady();
  }

  /*
   * Update the tool's activation states based on the pick state of the dialog
   */
  private void updateToolStates() {
    AlignPointTool firstTool = getFirstTool(true);
    AlignPointTool secondTool = getSecondTool(true);

    // Update the controls directions
    applySnapMode(firstTool);
    applySnapMode(secondTool);

    boolean activate1 = false;
    boolean activate2 = false;
    if (alignRadio.isSelected()) { // Align mode - we need both interactions
      // In plain align mode each view needs only point A, so each tool is active until its own
      // view has that point.
      activate1 = !isFirstViewReady();
      activate2 = !isSecondViewReady();
    } else { // Align and scale - interdependent interaction
      // In align-and-scale mode this view stays active while it still needs points, unless it is
      // ahead of the other view: it already has point A while the other has none.
      activate1 = !isFirstViewReady() && (firstPointA != null || secondPointA == null || isSecondViewReady());
      // Mirrors the rule above for the second view, so the user picks A in each view before either
      // view takes its B.
      activate2 = !isSecondViewReady() && (secondPointA != null || firstPointA == null || isFirstViewReady());
    }

    if (activate1) {
      // Despite its name, this call activates the tool (setActive(true)); activate() below
      // deactivates it.
      firstTool.getPointListener();
    } else {
      firstTool.activate();
    }

    if (activate2) {
      secondTool.getPointListener();
    } else {
      secondTool.activate();
    }
  }

  /*
   * Predicate indicating if the document has geometry supporting
   * alignment and scaling modes
   * @return If true, then the drawing can be directly manipulated
   */
  private boolean isAlignableDocument() {
    PAN_CtlFileInfo info = getPerformer().getFileInfo();
    // Both the file type and the hint bit must match; any other file type counts as not alignable.
    return (info.getType() == 2) && 0 == (info.getHints() & 2);
  }

  /*
   * Predicate indicating if the value just entered is 'good enough'
   * @return If true, then the values entered here are okay
   */
  private boolean validateInput() {
    if (customScaleRadio.isSelected()) {
      return validateFields();
    } else {
      return true;
    }
  }

  /*
   * Predicate indicating if the document should be auto-scaled
   * @return If true, do the auto scale options
   */
  private boolean isAutoScale() {
    return autoScaleRadio.isSelected();
  }

  /*
   * Get the specified scale
   * @return the scale
   */
  private double computeScale() {
    double result = 1;
    if (alignRadio.isSelected()) { // Align - only the unit scale
      result = unitScale;
    } else if (alignAndScaleRadio.isSelected()) {
      // The scale is the ratio of the horizontal spans of the two picked pairs; the second span is
      // converted by unitScale first. E.g. spans 100 and 50 with unitScale 1 give 2. Equal x
      // values in the second view fall back to the vertical spans.
      double dx1 = (firstPointB.x - firstPointA.x);
      double dx2 = (secondPointB.x - secondPointA.x) * unitScale;
      if (dx2 == 0) {
        dx1 = (firstPointB.y - firstPointA.y);
        dx2 = (secondPointB.y - secondPointA.y) * unitScale;
      }
      double scale = Math.abs(dx1 / dx2);
      result = scale * unitScale;
    } else {
      try {
        result = Util.parseDouble(scaleField.getText());
        result *= unitScale; // Set to the correct units scale
      } catch (ParseException x) {
        // No result
      }
    }
    return result;
  }

  /*
   * Get the specified offset
   * @return the offset
   */
  private PAN_CtlPoint computeOffset() {
    PAN_CtlPoint result = new PAN_CtlPoint(0, 0);
    if (alignRadio.isSelected() || alignAndScaleRadio.isSelected()) {
      // Given the scale and the first points...
      result.x = firstPointA.x - secondPointA.x * computeScale();
      result.y = firstPointA.y - secondPointA.y * computeScale();
    } else {
      try {
        result.x = Util.parseDouble(xOffsetField.getText());
        result.y = Util.parseDouble(yOffsetField.getText());
        // The field values are in display units; multiplying by unitScale turns them into the
        // transform's units, the reverse of loadTransformIntoFields.
        result.scale(unitScale);
      } catch (ParseException x) {
        // No result
      }
    }
    return result;
  }

  /*
   * Save the current values for this dialog to the profile.
   */
  private void saveProfile() {
    CompareFrame frame = (CompareFrame) getFrame().getActiveView();
    Profile profile = frame.getFirstBean().getProfile();

    int mode = MODE_AUTOMATIC;
    if (alignRadio.isSelected()) {
      mode = MODE_ALIGN;
    } else if (alignAndScaleRadio.isSelected()) {
      mode = MODE_ALIGN_AND_SCALE;
    } else if (customScaleRadio.isSelected()) {
      mode = MODE_CUSTOM;
    }
    profile.addInteger(PROFILE_SECTION, AUTO_SCALEOFFSET_KEY, mode);

    // Set the "align" snap modes
    mode = 0;
    if (firstEndpointButton.isSelected()) {
      mode |= FLAG_ENDPOINT;
    }
    if (firstMidpointButton.isSelected()) {
      mode |= FLAG_MIDPOINT;
    }
    if (firstCenterButton.isSelected()) {
      mode |= FLAG_CENTER;
    }
    if (firstFreeButton.isSelected()) {
      mode |= FLAG_FREE;
    }
    profile.addInteger(PROFILE_SECTION, ALIGNMODE_KEY, mode);

    // Set the "align and scale" snap modes
    mode = 0;
    if (secondEndpointButton.isSelected()) {
      mode |= FLAG_ENDPOINT;
    }
    if (secondMidpointButton.isSelected()) {
      mode |= FLAG_MIDPOINT;
    }
    if (secondCenterButton.isSelected()) {
      mode |= FLAG_CENTER;
    }
    if (secondFreeButton.isSelected()) {
      mode |= FLAG_FREE;
    }
    profile.addInteger(PROFILE_SECTION, ALIGNSCALEMODE_KEY, mode);
  }

  /**
   * action handler for the buttons that the user can press.
   * @param index The index of the button begin pressed
   */
  @Override
  protected void buttonAction(int index) {
    switch (index) {
    case 0:
      // The OK button - save off the scale and offset
      if (validateInput()) {
        saveProfile();
        // Close the dialog
        setResult(true);
        // The dialog is closed before the transform is applied; applyTransform still reads the
        // radio and field state.
        closeDialog();

        applyTransform();
        updateActionButtons();
      }
      break;
    case 1:
      // The apply button
      if (validateInput()) {
        saveProfile();
        // Apply the content - do not close the dialog
        applyTransform();
        // Reloading converts the applied transform back into display units, so the fields match
        // what was applied.
        loadTransformIntoFields();

        updateActionButtons();
      }
      break;
    case 2:
      // The reset button
      resetFields();
      break;
    case 3:
      // The cancel button
      clearPendingPoints();
      setResult(false);
      closeDialog();
      break;
    default:
      break;
    }
  }

  /*
   * reset the field states.
   */
  private void resetFields() {
    updateModeState();
    if (customScaleRadio.isSelected()) {
      scaleField.setText("1");
      xOffsetField.setText("0");
      yOffsetField.setText("0");
    }
  }

  /*
   * Perform the cancel action
   */
  @Override
  public void close() {
    clearPendingPoints();
    closeDialog();
  }

  /*
   * Close the dialog
   */
  private void closeDialog() {
    // Listener, tools and icons are released before the base close so nothing still refers to a
    // disposed dialog.
    getFrame().getVueEventBroadcaster().removeViewListener(this);
    removeToolListeners();
    releaseIcons();
    super.close();
  }

  /*
   * Remove the listeners
   */
  private void removeToolListeners() {
    PreviewPanelBase view = getFrame().getActiveView();

    if (view instanceof CompareFrame) {
      CompareFrame frame = (CompareFrame) view;
      AlignPointTool tool = getFirstTool(false);
      if (tool != null) {
        removeTool(tool, frame.getFirstBean());
      }
      tool = getSecondTool(false);
      if (tool != null) {
        removeTool(tool, frame.getSecondBean());
      }
    } else {
      AlignPointTool tool = getFirstTool(false);
      if (tool != null) {
        removeTool(tool, view.getVueBean());
      }
    }
  }

  /*
   * Remove the tool
   * @param tool the tool to remove
   */
  private void removeTool(AlignPointTool tool, VueBean bean) {
    VueMouseToolManager mouseManager = bean.getMouseToolManager();
    if (tool != null) {
      mouseManager.removeMouseListener(2, tool);
      mouseManager.removeMouseMotionListener(2, tool);
      tool.releaseTip();
      tool = null;
    }
  }

  /*
   * releases the icons loaded for the buttons in this dialog.
   */
  private void releaseIcons() {

    for (Enumeration e = iconNames.elements(); e.hasMoreElements();) {
      String s = (String) e.nextElement();

      IconCache.releaseIcon(s);
    }

    iconNames.removeAllElements();
  }

  /*
   * Apply the transform to the frame - the scale and offset as specified
   * by the user in this dialog
   */
  private void applyTransform() {
    CompareFrame frame = (CompareFrame) getFrame().getActiveView();
    // The first view is made active before the transform is set.
    frame.setCurrentBean(frame.getFirstBean());

    if (isAutoScale()) { // Auto scale the document
      frame.autoScale();
    } else { // Compute the transform
      double scale = computeScale();
      PAN_CtlPoint offset = computeOffset();

      if (alignRadio.isSelected() || alignAndScaleRadio.isSelected()) {
        // We're done - fix the values
        clearPendingPoints();
        updateToolStates();
      }
      frame.setScaleAndOffset(scale, offset.x, offset.y);
    }
  }

  /*
   * checks the contents of the fields making sure they are valid. If no,
   * an advice will be given to the user.
   */
  private boolean validateFields() {
    boolean result = true;

    try {
      double value = Util.parseDouble(scaleField.getText());
      // Scale must be strictly positive; zero or negative values are rejected along with text that
      // cannot be parsed.
      if (value <= 0) {
        result = false;
      }
    } catch (ParseException x) { // Error parsing the field
      result = false;
    }

    // Validation stops at the first bad field, and the warning selects that field so the user can
    // retype it.
    if (!result) {
      showFieldWarning("ASKPOSITIVEVALUE", null, scaleField);
      return result;
    }

    try {
      Util.parseDouble(xOffsetField.getText());
    } catch (ParseException x) {
      result = false;
    }

    if (!result) {
      showFieldWarning("ASKDOUBLE", null, xOffsetField);
      return result;
    }

    try {
      Util.parseDouble(yOffsetField.getText());
    } catch (ParseException x) {
      result = false;
    }

    if (!result) {
      showFieldWarning("ASKDOUBLE", null, yOffsetField);
    }

    return result;
  }

  /*
   * show the warning message for the field specified
   * @param key the key to get the warning message from.
   * @param keywords the keywords for the warning message
   * @param field the field to select and give focus to
   */
  private void showFieldWarning(String key, Object[] keywords, CTextField field) {
    if (key != null) {
      showWarning(key);
      if (field != null) {
        field.requestFocus();
        field.selectAll();
      }
    }
  }

  /*
   * Record the point to either the 'first' or 'second' group.
   * This is a little tricky because the 'next' is figured out based on
   * the currently selected picks
   * @param tool The tool used to get the point
   * @param point The point to add
   */
  private void recordPoint(AlignPointTool tool, PAN_CtlPoint point) {
    CompareFrame frame = (CompareFrame) getFrame().getActiveView();
    VueBean firstBean = frame.getFirstBean();
    VueBean secondBean = frame.getSecondBean();

    // Record the value
    if (tool == getFirstTool(true)) {
      // The first pick in a view fills A, and every later pick overwrites B.
      if (firstPointA == null) {
        firstPointA = point;
      } else {
        firstPointB = point;
      }

      // Make the second view active
      if (isFirstViewReady()) {
        // After this view has enough points, focus moves to the other view so the user picks there
        // next.
        frame.setCurrentBean(secondBean);
      }
    } else {
      if (secondPointA == null) {
        secondPointA = point;
      } else {
        secondPointB = point;
      }

      // Make the first view active
      if (isSecondViewReady()) {
        frame.setCurrentBean(firstBean);
      }
    }
    updateToolStates();
    updateActionButtons();
  }

  /*
   * Draw feedback for the point picked.
   * @param tool The source tool
   * @param point The picked point
   */
  private void drawPointFeedback(AlignPointTool tool, PAN_CtlPoint point) {
    // Erase the existing points
    if (alignRadio.isSelected()) {
      CGraphics2D g2d = Graphics2DFactory.createGraphics2D(getPerformer().getClientArea().getGraphics());
      try {
        // Redrawing the current marker erases it (XOR) before the crosshair is drawn at the new
        // point.
        tool.getMarker().paint(g2d); // Erase what is currently there ...
        drawCrosshair(g2d, point);
      } finally {
        g2d.dispose();
      }
    } else {
      tool.getMarker().setPoint(point);
    }
  }

  /*
   * Draw the points rectangle in the specified bean
   * @param bean The bean to highlight
   * @param a The 1st point
   * @param b The 2nd point
   */
  private void drawRectangle(VueBean bean, PAN_CtlPoint a, PAN_CtlPoint b) {
    CGraphics2D g2d = Graphics2DFactory.createGraphics2D(bean.getClientArea().getGraphics());
    try {
      drawRubberBand(g2d, bean, a, b);
    } finally {
      g2d.dispose();
    }
  }

  /**
   * draw the rectangle rubberband on the graphics context using XOR
   * @param g2d the Graphics2D object
   * @param bean the bean source
   * @param a The first point
   * @param b The second point
   */
  public void drawRubberBand(CGraphics2D g2d, VueBean bean, PAN_CtlPoint a, PAN_CtlPoint b) {

    // Transform to client coordinates
    PAN_CtlPoint r1 = new PAN_CtlPoint(a);
    bean.worldToClient(r1);
    PAN_CtlPoint r2 = new PAN_CtlPoint(b);
    bean.worldToClient(r2);

    g2d.setStroke(THIN_STROKE);
    g2d.setColor(HIGHLIGHT_COLOR);
    g2d.setXORMode(getPerformer().getBackground());
    g2d.drawRect(r1.x, r1.y, r2.x - r1.x, r2.y - r1.y);
  }

  /*
   * Predicate for testing if a point B in the first view and B' in the second
   * view are axis aligned just like A in the first and A' in the second.
   * @param point The point on a view
   * @return true if aligned correctly
   */
  private boolean isAxisAligned(PAN_CtlPoint point) {
    if ((firstPointA != null) && (secondPointA != null)) {
      double t1 = 0;
      double t2 = 0;

      // In the first view, set t1 ...
      if (firstPointB != null) {
        // Direction of the B-A vector in each view; the pick is rejected unless both views point
        // into the same quadrant, so the scale is not negative.
        t1 = signOf(firstPointB.x - firstPointA.x);
        t2 = signOf(firstPointB.y - firstPointA.y);
      } else {
        t1 = signOf(point.x - firstPointA.x);
        t2 = signOf(point.y - firstPointA.y);
      }

      double t3 = 0;
      double t4 = 0;
      if (secondPointB != null) {
        t3 = signOf(secondPointB.x - secondPointA.x);
        t4 = signOf(secondPointB.y - secondPointA.y);
      } else {
        t3 = signOf(point.x - secondPointA.x);
        t4 = signOf(point.y - secondPointA.y);
      }

      // A zero component counts as its own sign, so a purely horizontal pair in one view must be
      // purely horizontal in the other.
      return (t1 == t3) && (t2 == t4);
    } else {
      // Until both views have point A there is nothing to compare, so any point is accepted.
      return true;
    }
  }

  /*
   * Compute the sign of the value
   * @param v the value
   */
  private int signOf(double v) {
    if (v > 0) {
      return 1;
    } else if (v == 0) {
      return 0;
    } else {
      return -1;
    }
  }

  /*
   * adjusts the point to be aligned (x or y) or have the same slope as
   * the secondary point
   * @param point The point to constrain - modify the point
   */
  private void constrainPoint(PAN_CtlPoint point) {
    PAN_CtlPoint p1;
    PAN_CtlPoint p2;
    PAN_CtlPoint secondary;

    // Once this view has both of its points, it supplies the reference slope and the other view's
    // first point is the anchor; otherwise the roles swap.
    if (isFirstViewReady()) {
      p1 = firstPointA;
      p2 = firstPointB;
      secondary = secondPointA;
    } else {
      p1 = secondPointA;
      p2 = secondPointB;
      secondary = firstPointA;
    }

    // Slope here is dx/dy, not dy/dx, so a vertical reference line gives 0 and a horizontal one
    // divides by zero; e.g. A=(0,0), B=(4,2) gives 2.
    double slopeA = (p2.x - p1.x) / (p2.y - p1.y); // Align secondary
    double dx = point.x - secondary.x;
    double dy = point.y - secondary.y;
    double slopeB = dx / dy; // The point to align

    // Whichever ratio is larger in magnitude decides which coordinate is moved, so the point keeps
    // the reference line's dx/dy ratio measured from the other view's first point; e.g. slopeA=2,
    // secondary=(10,10), point=(13,11) gives dy=1 and x becomes 12.
    if (Math.abs(slopeA) > Math.abs(slopeB)) { // x is closer
      // Set the slope to equal slopeA
      point.x = slopeA * dy + secondary.x;
    } else if (Math.abs(slopeA) < Math.abs(slopeB)) { // y is closer
      // Set the slope to equal slopeA
      point.y = dx / slopeA + secondary.y;
    } else { // Both x and y are equal
      // No change
    }
  }

  //-----------------------------------------------------------------------
  // VueViewListener Methods
  //-----------------------------------------------------------------------

  /*
   * The view is repainted, check the vuebean and the type of event, if the
   * vuebean is the active bean, then we redraw the highlight
   * @param event the VueEvent
   */
  @Override
  public void onViewEvent(VueEvent event) {
    // Only paint events that carry a Graphics object are handled, and only in the point-picking
    // modes, so the highlights survive a repaint.
    if ((event.getEvent() == 3012) && (event.getParameter() instanceof Graphics)
        && (alignRadio.isSelected() || alignAndScaleRadio.isSelected())) {
      // This requires an 'active' frame to get a source of either the reference or
      // modifier
      CGraphics2D g2d = Graphics2DFactory.createGraphics2D(((Graphics) event.getParameter()));
      VueBean bean = ((VueBean) event.getSource());

      PreviewPanelBase view = getFrame().getActiveView();
      // The dialog may outlive the compare view; without one there is nothing to highlight.
      if (!(view instanceof CompareFrame)) {
        return;
      }

      CompareFrame frame = ((CompareFrame) view);
      AlignPointTool tool1 = getFirstTool(false);
      AlignPointTool tool2 = getSecondTool(false);

      try {
        if ((bean == frame.getFirstBean()) && (tool1 != null)) {
          if (firstPointB != null) {
            drawRubberBand(g2d, frame.getFirstBean(), firstPointA, firstPointB);
          }

          if (alignRadio.isSelected() && (firstPointA != null)) {
            drawCrosshair(g2d, firstPointA);
          } else {
            // The marker is drawn twice on purpose; assuming it draws in XOR like the rubber band,
            // the second call undoes the first after a repaint.
            tool1.getMarker().paint(g2d);
            tool1.getMarker().paint(g2d);
          }
        } else if ((bean == frame.getSecondBean()) && (tool2 != null)) {
          if (secondPointB != null) {
            drawRubberBand(g2d, frame.getSecondBean(), secondPointA, secondPointB);
          }
          if (alignRadio.isSelected() && (secondPointA != null)) {
            drawCrosshair(g2d, secondPointA);
          } else {
            tool2.getMarker().paint(g2d);
            tool2.getMarker().paint(g2d);
          }
        } else {
          // Ignore
        }
      } finally {
        g2d.dispose();
      }
    }
  }

  /*
   * Draw a crosshair on the point
   * @param g2d The graphics to draw to
   * @param point The point where the crosshair goes
   */
  private void drawCrosshair(CGraphics2D g2d, PAN_CtlPoint point) {
    PAN_CtlPoint point2 = new PAN_CtlPoint(point);
    getPerformer().worldToClient(point2);
    // Client coordinates are truncated to whole pixels; the crosshair arms reach 8 pixels each
    // way.
    Point clientPoint = new Point((int) point2.x, (int) point2.y);

    g2d.setStroke(THICK_STROKE);
    g2d.setColor(HIGHLIGHT_COLOR);
    g2d.setMode(false);
    g2d.drawLine(clientPoint.x - 8, clientPoint.y, clientPoint.x + 8, clientPoint.y);
    g2d.drawLine(clientPoint.x, clientPoint.y - 8, clientPoint.x, clientPoint.y + 8);
  }

  /**
   * An interactive tool for picking the alignment points.
   */
  private class AlignPointTool extends SnapTooltipTool implements MouseListener, MouseMotionListener {
    PAN_CtlPoint pendingPoint = null;
    /** Marks the point picked with this tool */
    private SnapHighlighter marker = null;

    /** Create the tool to pick points **/
    public AlignPointTool(VueFrame frame, VueBean bean) {
      super(frame, bean);
      setTipMode(0);
      setSnapEnabled(true);
      marker = new SnapHighlighter(bean);
    }

    /** @return the marker of the picked point */
    public SnapHighlighter getMarker() {
      return marker;
    }

    @Override
    public void setToleranceCircles(boolean show) {
      super.setToleranceCircles(show);
      marker.setToleranceCircles(show);
    }

    /**
     * Activate this tool.
     */
    public void getPointListener() {
      // Enable yourself
      setActive(true);
    }

    /**
     * Deactivate this tool.
     */
    public void activate() {
      // Disable yourself
      setActive(false);
    }

    /**
     * Picks the point
     * @param e the Mouse event
     *
     */
    @Override
    public void mouseClicked(MouseEvent e) {
      if (e.isConsumed()) {
        return;
      }
      if (isSnapEnabled() && isActive()) { // Generate a point at this location...
        Point cpt = toClientPoint(e);
        PAN_CtlPoint world = clientToWorldPoint(cpt);
        PAN_CtlPoint snap = getSnapPoint();
        // When the tool is not filtering, a click only counts when it lands on snappable geometry;
        // the hit point then replaces the raw mouse position.
        if (!isFiltering()) {
          // Nothing is snapable here - return without snapping
          Pan2DHitInfo info = findSnapHit(cpt);
          if (info == null) {
            return;
          } else {
            world = info.getHitPoint();
          }
        }

        // Must be axis aligned (if any points have been set)
        if (!isAxisAligned(world)) {
          return;
        }

        // A snap point takes priority over the raw or hit position; the event is consumed so no
        // other listener handles the same click.
        if (snap != null) { // Generate a point if any exists
          acceptPoint(snap);
          e.consume();
        } else if (isFiltering()) { // Use this point
          acceptPoint(world);

          CompareFrame frame = (CompareFrame) AlignAndScaleDialog.this.getFrame().getActiveView();
          if ((getBean() == frame.getFirstBean()) && (firstPointB != null)) {
            drawRectangle(getBean(), firstPointA, firstPointB);
          } else if ((getBean() == frame.getSecondBean()) && (secondPointB != null)) {
            drawRectangle(getBean(), secondPointA, secondPointB);
          }
          e.consume();
        }
      }
    }

    /*
     * Accept a point implementation
     * @param pt The point to accept
     */
    protected boolean acceptPoint(PAN_CtlPoint pt) {
      drawPointFeedback(this, pt);

      // Think about align and scale modes ...
      PAN_CtlPoint pt2 = pt;
      // Constraining starts only after both first points exist and one view already has its second
      // point, because a slope needs two points in one view.
      if ((firstPointA != null) && (secondPointA != null) && ((firstPointB != null) || (secondPointB != null))) {
        // Must adjust the point
        constrainPoint(pt2);
      }
      recordPoint(this, pt2);
      pendingPoint = null;
      return true;
    }

    /*
     * Apply a snap and filter hit - we are showing the feedback
     */
    @Override
    protected void applySnapHit(Pan2DHitInfo hit, PAN_CtlPoint lastSnap, PAN_CtlPoint snap) {
      // Live rectangle feedback is shown only in align-and-scale mode, and only while a view has A
      // but not yet B.
      if (alignAndScaleRadio.isSelected()) {
        if ((firstPointA != null) && (firstPointB == null)) {
          // Erase if existing
          if (pendingPoint != null) {
            // The rubber band is drawn in XOR mode, so drawing the old rectangle again erases it
            // before the new one is drawn.
            drawRectangle(getBean(), firstPointA, pendingPoint);
          }

          if (hit == null || hit.getHitPoint() == null) { // Ignore
            pendingPoint = null;
          } else { // Draw
            pendingPoint = new PAN_CtlPoint(hit.getHitPoint());
            // Must make sure the point is adjusted (if any points have
            // been set)
            if (!isAxisAligned(pendingPoint)) {
              pendingPoint = null;
              return;
            }

            if (isSecondViewReady()) {
              constrainPoint(pendingPoint);
            }
            drawRectangle(getBean(), firstPointA, pendingPoint);
          }
        } else if ((secondPointA != null) && (secondPointB == null)) {
          // Erase if existing
          if (pendingPoint != null) {
            drawRectangle(getBean(), secondPointA, pendingPoint);
          }

          if (hit == null || hit.getHitPoint() == null) { // Ignore
            pendingPoint = null;
          } else { // Draw
            pendingPoint = new PAN_CtlPoint(hit.getHitPoint());
            // Must make sure the point is adjusted (if any points have
            // been set)
            if (!isAxisAligned(pendingPoint)) {
              pendingPoint = null;
              return;
            }

            if (isFirstViewReady()) {
              constrainPoint(pendingPoint);
            }
            drawRectangle(getBean(), secondPointA, pendingPoint);
          }
        }
      }

      super.applySnapHit(hit, lastSnap, snap);
    }

    @Override
    public void mousePressed(MouseEvent e) {
    }

    @Override
    public void mouseReleased(MouseEvent e) {
    }

    @Override
    public void mouseEntered(MouseEvent e) {
    }

    @Override
    public void mouseExited(MouseEvent e) {
      hideTip();
    }

    @Override
    public void mouseDragged(MouseEvent e) {
    }

    @Override
    public void mouseMoved(MouseEvent e) {
      hideTip();
      super.mouseMoved(e);
    }

    @Override
    protected int getTipTimeout() {
      // The tip never times out; it is hidden on mouse move and exit instead.
      return Integer.MAX_VALUE;
    }

    /*
     * Format the value the way the dialog does
     * @param value The value
     * @return the string representation
     */
    @Override
    protected String formatCoord(double value) {
      return AlignAndScaleDialog.this.formatDouble(value);
    }
  }
}
