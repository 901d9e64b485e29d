/*
 * Provides a dialog page that edits a background setting held in the configuration: a gradient
 * choice and an ordered list of background images. A single string field, backgroundType, carries
 * the gradient choice as "PLAIN", an angle key of the directional grid, or a position key of the
 * radial grid. Radio buttons pick the kind and switch a card panel, while toggle buttons in two
 * 3x3 grids pick the exact value. The image list is a Vector of
 * BackgroundImageEditDialog.BackgroundImageSpec entries that the Add, Edit, Remove, Up and Down
 * buttons change, and refreshImageList mirrors it into the on-screen list of paths.
 * setConfiguration must follow construction, since it looks values up in the button maps built
 * there, and updateProperties writes both settings back through saveConfiguration.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.SMConfiguration;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CToggleButton;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.event.CListDataListener;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.mrkaction.ColorIcon;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.CardLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GradientPaint;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;
import java.awt.image.Raster;
import java.awt.image.WritableRaster;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;

/**
 *
 * A property page class for the background
 * properties
 */


public class BackgroundOptionsPage
        extends CompositePropertyPage
        implements CListDataListener, CListSelectionListener, ActionListener {

    /**
     * Each grid toggle button is this many pixels square, which leaves room around the ICON_SIZE
     * icon and its yellow selection outline, drawn up to two pixels outside the icon.
     */
    private final static int BUTTON_SIZE = 36;
    /**
     * Icon edge length in pixels; createRadialIcon places its center coordinates within this
     * range, at 0, 12 or 23.
     */
    private final static int ICON_SIZE = 24;
    /** color of the gradient icons */
    private final static Color GRADIENT_COLOR = Color.BLUE;

    /**
     * Gradient value chosen when the directional radio is picked; it must be a key of
     * directionalButtons so showSelectedGradient can find its button, the top-left cell.
     */
    private final static String DEFAULT_DIRECTION = "135";
    /**
     * Gradient value chosen when the radial radio is picked; it must be a key of radialButtons.
     */
    private final static String DEFAULT_POSITION = "TOP_LEFT";

    private CRadioButton plainRadio;
    private CRadioButton directionalRadio;
    private CRadioButton radialRadio;

    private CPanel radioPanel = null;
    private CPanel plainPanel = null;
    private CPanel directionalPanel = null;
    /**
     * Maps each angle string of directionalAngles to its toggle button; isDirectionalType
     * classifies a stored background type by key membership in this map.
     */
    Map directionalButtons = null;
    /**
     * Angle labels in grid order, read row by row; the empty center entry gets no button because
     * the center cell is hidden.
     */
    private static String[][] directionalAngles = {
            { "135", "90", "45" },
            { "180", "", "0" },
            { "225", "270", "315" }
        };
    private CPanel radialPanel = null;
    /**
     * Maps each position name of radialPositions to its toggle button, covering all nine cells.
     */
    Map radialButtons = null;
    private static String[][] radialPositions = {
            { "TOP_LEFT", "TOP", "TOP_RIGHT" },
            { "LEFT", "CENTER", "RIGHT" },
            { "BOTTOM_LEFT", "BOTTOM", "BOTTOM_RIGHT" }
        };

    /**
     * Switches cardPanel between the "Plain", "Directional" and "Radial" cards;
     * showSelectedGradient picks the card from the radio state.
     */
    private CardLayout cardLayout = new CardLayout();
    private CPanel cardPanel = null;

    private CPanel gradientPanel = null;

    /**
     * Serialized image list format: each entry ends with ENTRY_SEPARATOR and its fields (path,
     * position name, stretch name) are joined by FIELD_SEPARATOR, e.g. "a.png,CENTER,FILL;".
     */
    private static final String ENTRY_SEPARATOR = ";";
    private static final String FIELD_SEPARATOR = ",";

    private CList imageList;
    private CScrollPane listScroll;
    private CButton addButton;
    private CButton editButton;
    private CButton removeButton;
    private CButton upButton;
    private CButton downButton;

    /**
     * Ordered image entries that run parallel to the rows of imageList: index i of this Vector is
     * row i of the list, which the edit and move actions rely on.
     */
    private Vector imageSpecs = new Vector();

    /**
     * Stretch names as stored in the configuration; a spec's stretch value is an index into this
     * array, so FILL is 1.
     */
    private String[] stretchModes = {
            "NONE",
            "FILL",
            "UNIFORM",
            "UNIFORM_TO_FILL"
        };
    private static final int DEFAULT_INDEX = 0; // index of "NONE" option

    /**
     * Position names as stored in the configuration; a spec's position value is an index into this
     * array, so CENTER is 4.
     */
    private String[] positionModes = {
            "TOP_LEFT",
            "TOP",
            "TOP_RIGHT",
            "LEFT",
            "CENTER",
            "RIGHT",
            "BOTTOM_LEFT",
            "BOTTOM",
            "BOTTOM_RIGHT"
        };
    private static final int ZERO_INDEX = 0; // default to top-left

    private Configuration configuration;
    /**
     * Cached page, built on the first getPage call.
     */
    private Component page = null;
    /**
     * Current gradient choice, which saveConfiguration stores as-is; it stays "PLAIN" until
     * setConfiguration or a button changes it.
     */
    private String backgroundType = "PLAIN";


    /**
     * Constructor
     * @param dialog - the parent dialog
     */
    public BackgroundOptionsPage(VueBasicDialog dialog) {
        super(dialog);
        // Builds every widget and both button maps, which setConfiguration depends on.
        initComponents();
    }

    /**
     * Creates the widgets and wires their listeners; getPage assembles the page layout later.
     */
    protected void initComponents() {
        CButtonGroup buttonGroup = GUIFactory.createButtonGroup();
        plainRadio =
            getDialog().buildRadioButton("PLAIN_GRADIENT", buttonGroup, null);
        directionalRadio =
            getDialog().buildRadioButton("DIRECTIONAL_GRADIENT", buttonGroup, null);
        radialRadio =
            getDialog().buildRadioButton("RADIAL_GRADIENT", buttonGroup, null);

        // define card panel
        cardPanel = GUIFactory.createPanel(cardLayout);

        plainPanel = GUIFactory.createPanel();
        directionalPanel = createDirectionalPanel();
        radialPanel = createRadialPanel();

        cardPanel.add(plainPanel, "Plain");
        cardPanel.add(directionalPanel, "Directional");
        cardPanel.add(radialPanel, "Radial");
        // The plain card stays shown until a radio choice or setConfiguration switches it.
        cardLayout.show((java.awt.Container) cardPanel, "Plain");

        radioPanel = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
        radioPanel.add(plainRadio);
        radioPanel.add(directionalRadio);
        radioPanel.add(radialRadio);

        // now layout overall panel
        gradientPanel = GUIFactory.createPanel(new java.awt.BorderLayout());
        // The radio buttons sit on the leading side and the card for the chosen kind on the
        // trailing side.
        gradientPanel.add(radioPanel, java.awt.BorderLayout.BEFORE_LINE_BEGINS);
        gradientPanel.add(cardPanel, java.awt.BorderLayout.AFTER_LINE_ENDS);

        // listeners for the radio buttons
        plainRadio.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    backgroundType = "PLAIN";
                    showSelectedGradient();
                }
            }
        );
        directionalRadio.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Switching to directional always resets the choice to DEFAULT_DIRECTION, so a
                    // previously picked angle is not kept; showSelectedGradient then marks that
                    // button.
                    backgroundType = DEFAULT_DIRECTION;
                    showSelectedGradient();
                }
            }
        );
        radialRadio.addActionListener(
            new ActionListener() {
                public void actionPerformed(ActionEvent e) {
                    // Likewise resets to DEFAULT_POSITION, the top-left radial button.
                    backgroundType = DEFAULT_POSITION;
                    showSelectedGradient();
                }
            }
        );

        // now the layout for the image list
        imageList = GUIFactory.createList(true);
        // valueChanged, registered here, keeps the Edit, Remove, Up and Down buttons in step with
        // the selection.
        imageList.addListSelectionListener(this);
        // With single selection, the multi-index loops in actionPerformed handle at most one
        // index.
        imageList.setSelectionMode(javax.swing.ListSelectionModel.SINGLE_SELECTION);

        listScroll = GUIFactory.createScrollPane(imageList);
        listScroll.setPreferredSize(new Dimension(200, 100));
        listScroll.setOpaque(true);

        addButton = getDialog().buildButton("ADD_");
        addButton.addActionListener(this);

        editButton = getDialog().buildButton("EDIT_");
        editButton.addActionListener(this);
        // Edit, Remove, Up and Down start disabled because nothing is selected yet.
        editButton.setEnabled(false);

        removeButton = getDialog().buildButton("REMOVE");
        removeButton.addActionListener(this);
        removeButton.setEnabled(false);

        upButton = getDialog().buildButton("UP");
        upButton.addActionListener(this);
        upButton.setEnabled(false);

        downButton = getDialog().buildButton("DOWN");
        downButton.addActionListener(this);
        downButton.setEnabled(false);
    }

    private CPanel createDirectionalPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(3, 5, 3, 3));
        directionalButtons = new HashMap();
        CButtonGroup group = GUIFactory.createButtonGroup();

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                final CToggleButton button = GUIFactory.createToggleButton();
                button.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
                panel.add(button);

                // The center cell still gets a button so the 3x3 layout keeps its shape, but that
                // button is hidden and disabled, and gets no icon, action, map entry or group.
                if (row == 1 && col == 1) {
                    // don't display center button for directions
                    button.setVisible(false);
                    button.setEnabled(false);
                    continue;
                }

                button.setIcon(createDirectionalIcon(row, col));
                String name = directionalAngles[row][col];
                // The action command is the angle string, so the listener below can store it
                // directly as backgroundType.
                button.setActionCommand(name);
                button.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            backgroundType = e.getActionCommand();
                        }
                    }
                );
                directionalButtons.put(name, button);
                // The shared button group keeps at most one angle selected.
                group.add(button);
            }
        }

        return panel;
    }

    private CPanel createRadialPanel() {
        CPanel panel = GUIFactory.createPanel(new StackLayout(3, 5, 3, 3));
        radialButtons = new HashMap();
        CButtonGroup group = GUIFactory.createButtonGroup();

        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 3; col++) {
                final CToggleButton button = GUIFactory.createToggleButton();
                button.setPreferredSize(new Dimension(BUTTON_SIZE, BUTTON_SIZE));
                // Unlike the directional grid, all nine cells get a button, including CENTER.
                button.setIcon(createRadialIcon(row, col));
                String name = radialPositions[row][col];
                button.setActionCommand(name);
                button.addActionListener(
                    new ActionListener() {
                        public void actionPerformed(ActionEvent e) {
                            backgroundType = e.getActionCommand();
                        }
                    }
                );
                radialButtons.put(name, button);
                group.add(button);
                panel.add(button);
            }
        }

        return panel;
    }

    /**
     * Implements the actionPerformed method of the ActionListener
     * interface.
     *
     * @param e ActionEvent
     */
    public void actionPerformed(ActionEvent e) {
        // Dispatches on the source button; all five list buttons share this listener, while the
        // radio and toggle buttons have listeners of their own.
        Object source = e.getSource();
        if (source == addButton) {
            // A new entry starts from index 0 for both stretch and position.
            BackgroundImageEditDialog dlg = new BackgroundImageEditDialog(getDialog(), "", 0, 0);
            dlg.setVisible(true);
            // Only a confirmed dialog changes the list, and the new entry goes to the end.
            if (dlg.getResult()) {
                imageSpecs.addElement(dlg.getSelectedPath());
                refreshImageList(imageSpecs);
            }
        } else if (source == editButton) {
            String filepath = null;
            int[] selrows = imageList.getSelectedIndices();
            // Edit acts only when exactly one row is selected.
            if (selrows != null && selrows.length == 1) {
                // define dialog to edit the selected item
                BackgroundImageEditDialog.BackgroundImageSpec bis = (BackgroundImageEditDialog.BackgroundImageSpec)imageSpecs.elementAt(selrows[0]);
                BackgroundImageEditDialog dlg =
                    new BackgroundImageEditDialog(
                            getDialog(),
                            bis.getPath(),
                            bis.getStretch(),
                            bis.getPosition());
                dlg.setVisible(true);
                if (dlg.getResult()) {
                    // The edited entry replaces the old one at the same index, so the order of the
                    // list is unchanged.
                    imageSpecs.set(selrows[0], dlg.getSelectedPath());
                    refreshImageList(imageSpecs);
                }
            }
        } else if (source == removeButton) {
            int[] selrows = imageList.getSelectedIndices();
            if (selrows != null) {
                // Removes from the highest selected index down, so no removal shifts a lower index
                // that is still to be removed.
                for (int i = selrows.length - 1; i >= 0; i--) {
                    imageSpecs.removeElementAt(selrows[i]);
                }
                refreshImageList(imageSpecs);
            }
        } else if (source == upButton) {
            int[] selrows = imageList.getSelectedIndices();
            // Skipped when the first selected row is already at the top. Example: with rows a, b,
            // c and b selected, b is taken out of index 1 and reinserted at 0, giving b, a, c, and
            // the selection becomes index 0.
            if (selrows != null && selrows.length > 0 && selrows[0] != 0) {
                for (int i = 0; i < selrows.length; i++) {
                    Object fname = imageSpecs.elementAt(selrows[i]);
                    imageSpecs.removeElementAt(selrows[i]);
                    selrows[i]--;
                    imageSpecs.insertElementAt(fname, selrows[i]);
                }
                refreshImageList(imageSpecs);
                // Reselects the rows at their new indices so the moved entries stay selected after
                // the list is refilled.
                imageList.setSelectedIndices(selrows);
            }
        } else if (source == downButton) {
            int[] selrows = imageList.getSelectedIndices();
            if (selrows != null
                    && selrows.length > 0
                    && selrows[selrows.length - 1] != imageSpecs.size() - 1) {
                for (int i = 0; i < selrows.length; i++) {
                    Object fname = imageSpecs.elementAt(selrows[i]);
                    imageSpecs.removeElementAt(selrows[i]);
                    selrows[i]++;
                    imageSpecs.insertElementAt(fname, selrows[i]);
                }
                refreshImageList(imageSpecs);
                imageList.setSelectedIndices(selrows);
            }
        }
    }

    /**
     * Builds the icon for a directional grid cell: the row chooses the vertical ends of the
     * gradient and the column the horizontal ends, with white at startPoint and GRADIENT_COLOR at
     * endPoint. Example: row 0, column 2 (the "45" cell) gives start (24,0) and end (0,24), so
     * white at the top-right corner fades to blue at the bottom-left.
     */
    private CIcon createDirectionalIcon(int row, int col) {
        PAN_CtlPoint startPoint = new PAN_CtlPoint();
        PAN_CtlPoint endPoint = new PAN_CtlPoint();

        switch (row) {
        case 0:
            startPoint.y = 0.;
            endPoint.y = (double)ICON_SIZE;
            break;
        // Middle row: both y values are 0, so the gradient runs purely horizontally, as for the
        // "180" and "0" cells.
        case 1:
            startPoint.y = 0.;
            endPoint.y = 0.;
            break;
        case 2:
        // Any other row value falls here and is treated like the bottom row.
        default:
            startPoint.y = (double)ICON_SIZE;
            endPoint.y = 0.;
            break;
        }
        switch (col) {
        case 0:
            startPoint.x = 0.;
            endPoint.x = (double)ICON_SIZE;
            break;
        // Middle column: both x values are 0, giving a purely vertical gradient for the "90" and
        // "270" cells.
        case 1:
            startPoint.x = 0.;
            endPoint.x = 0.;
            break;
        case 2:
            startPoint.x = (double)ICON_SIZE;
            endPoint.x = 0.;
            break;
        }
        return new DirectionalGradientIcon(GRADIENT_COLOR, ICON_SIZE, startPoint, endPoint);
    }

    /**
     * Picks the gradient center for a radial grid cell: rows give y and columns give x as 0, 12 or
     * 23, so the center lands on one edge, the middle or the opposite edge of the icon. Example:
     * the "BOTTOM_RIGHT" cell, row 2 and column 2, gets center (23,23).
     */
    private CIcon createRadialIcon(int row, int col) {
        PAN_CtlPoint center = new PAN_CtlPoint();

        switch (row) {
        case 0:
            center.y = 0.;
            break;
        case 1:
            center.y = 12.;
            break;
        case 2:
        // Any other row value is treated like the bottom row.
        default:
            center.y = 23.;
            break;
        }
        switch (col) {
        case 0:
            center.x = 0.;
            break;
        case 1:
            center.x = 12.;
            break;
        case 2:
            center.x = 23.;
            break;
        }
        return new RadialGradientIcon(GRADIENT_COLOR, ICON_SIZE, center);
    }

    /**
     * Returns the property page
     *
     * @return Component
     */
    public Component getPage() {
        // The page is built once; later calls return the same component.
        if (page != null) {
            return page;
        }

        // Columns are a 6dlu indent, a growing content column, a 10dlu gap and a second growing
        // column; the leading column offset below makes appended rows start after the indent.
        FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
        DefaultFormBuilder builder = new DefaultFormBuilder(layout);
        builder.setLeadingColumnOffset(1);
        builder.setDefaultDialogBorder();
        builder.appendSeparator(getResource("BACKGROUND_GRADIENT"));
        builder.nextLine();
        // The gradient panel and the image panel each take one row under their own separator.
        builder.append((Component) gradientPanel);
        builder.nextLine();
        builder.appendSeparator(getResource("BACKGROUND_IMAGES"));
        builder.nextLine();

        // Column 1 holds the list and column 3 the buttons, with pref rows alternating with 1dlu
        // gaps.
        FormLayout images = new FormLayout(
            "pref, 10dlu, pref",
            "pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref");
        PanelBuilder imageBuilder = new PanelBuilder(images);
        imageBuilder.setDefaultDialogBorder();
        CellConstraints cons = new CellConstraints();

        // The list spans rows 1 to 9 so its height covers the five buttons at rows 1, 3, 5, 7 and
        // 9 and the gaps between them.
        imageBuilder.add((Component) listScroll, cons.xywh(1, 1, 1, 9));
        imageBuilder.add((Component) addButton, cons.xy(3, 1));
        imageBuilder.add((Component) editButton, cons.xy(3, 3));
        imageBuilder.add((Component) removeButton, cons.xy(3, 5));
        imageBuilder.add((Component) upButton, cons.xy(3, 7));
        imageBuilder.add((Component) downButton, cons.xy(3, 9));
        builder.append(imageBuilder.getPanel());

        page = builder.getPanel();

        return page;
    }

    /**
     * Toggles every input on the page; the grid toggle buttons are changed through
     * setPanelEnabled.
     */
    public void setReadOnly(boolean isReadOnly) {
        plainRadio.setEnabled(!isReadOnly);
        directionalRadio.setEnabled(!isReadOnly);
        radialRadio.setEnabled(!isReadOnly);
        // setPanelEnabled touches all direct children, so leaving read-only also enables the
        // hidden center button of the directional grid, which stays invisible.
        setPanelEnabled(directionalPanel, !isReadOnly);
        setPanelEnabled(radialPanel, !isReadOnly);

        imageList.setEnabled(!isReadOnly);
        // Add needs no selection, so it simply follows the read-only state.
        addButton.setEnabled(!isReadOnly);
        // Going read-only disables the other list buttons. Leaving read-only does not re-enable
        // them; the selection listener does that on the next selection change.
        if (isReadOnly) {
            editButton.setEnabled(!isReadOnly);
            removeButton.setEnabled(!isReadOnly);
            upButton.setEnabled(!isReadOnly);
            downButton.setEnabled(!isReadOnly);
        }
    }

    private void setPanelEnabled(CPanel panel, boolean isEnabled) {
        // only the direct children of the panel are changed
        if (panel != null) {
            Component[] components = panel.getComponents();
            for (int i = 0; i < components.length; i++) {
                components[i].setEnabled(isEnabled);
            }
        }
    }

    /**
     * Writes the page state into the configuration's SMConfiguration; setConfiguration must have
     * run first so that configuration is set.
     */
    private void saveConfiguration() {
        SMConfiguration smConfig = configuration.getSMConfiguration();

        // background type
        smConfig.setBackgroundType(backgroundType);

        // the images
        String images = "";
        // Each entry is written as path, position name and stretch name, and every entry, the last
        // included, ends with ENTRY_SEPARATOR. Example: two specs give
        // "a.png,CENTER,FILL;b.png,TOP_LEFT,NONE;", and an empty list gives an empty string.
        for (int i=0; i<imageSpecs.size(); i++) {
            BackgroundImageEditDialog.BackgroundImageSpec bis = (BackgroundImageEditDialog.BackgroundImageSpec)imageSpecs.elementAt(i);
            // getPosition and getStretch serve as array indices here, so they must lie within
            // positionModes and stretchModes.
            images +=
                bis.getPath() +
                FIELD_SEPARATOR +
                positionModes[bis.getPosition()] +
                FIELD_SEPARATOR +
                stretchModes[bis.getStretch()] +
                ENTRY_SEPARATOR;
        }
        setBackgroundImages(smConfig, images);
    }


    /**
     * Sets the configuration object which contains
     * the settings
     *
     * @param configuration Configuration
     */
    public void setConfiguration(Configuration configuration) {
        // Keeps the configuration for saveConfiguration, then loads the gradient choice and the
        // image list into the widgets.
        this.configuration = configuration;

        SMConfiguration smConfig = this.configuration.getSMConfiguration();

        // the background type
        backgroundType = smConfig.getBackgroundType();
        // The stored type decides the radio in this order: "PLAIN", then any angle key of
        // directionalButtons, and anything else is taken as a radial position.
        if (backgroundType.equals("PLAIN")) {
            plainRadio.setSelected(true);
        } else if (isDirectionalType(backgroundType)) {
            directionalRadio.setSelected(true);
        } else {
            radialRadio.setSelected(true);
        }
        // Shows the matching card and selects the toggle button whose key equals backgroundType.
        showSelectedGradient();

        // the background images
        String images = getBackgroundImages(smConfig);
        // A null or empty stored value adds no images.
        if (images != null && ! images.equals("")) {
            // StringTokenizer skips empty tokens, so the trailing ENTRY_SEPARATOR written by
            // saveConfiguration adds no extra entry. Example: "a.png,CENTER,FILL;" yields one
            // entry with position 4 and stretch 1, while "b.png" alone gets position 0 (TOP_LEFT)
            // and stretch 0 (NONE).
            StringTokenizer st = new StringTokenizer(images, ENTRY_SEPARATOR);
            while (st.hasMoreTokens()) {
                String entry = st.nextToken();
                StringTokenizer st2 = new StringTokenizer(entry, FIELD_SEPARATOR);
                // An entry with no fields is dropped.
                if (st2.hasMoreTokens()) {
                    String filename = st2.nextToken();

                    int position = ZERO_INDEX; // default when no position is given
                    if (st2.hasMoreTokens()) {
                        position = positionIndex(st2.nextToken());
                    }

                    int stretch = DEFAULT_INDEX; // default when no stretch mode is given
                    if (st2.hasMoreTokens()) {
                        stretch = stretchIndex(st2.nextToken());
                    }

                    // The spec constructor takes stretch before position, the reverse of the
                    // stored field order.
                    BackgroundImageEditDialog.BackgroundImageSpec bis =
                        new BackgroundImageEditDialog.BackgroundImageSpec(
                                filename, // name
                                stretch,
                                position);
                    imageSpecs.addElement(bis);
                }
            }
        }

        // list each of the images
        refreshImageList(imageSpecs);
    }

    /**
     * Case-insensitive lookup of a stretch name; an unknown name maps to index 0, NONE. Example:
     * "fill" returns 1.
     */
    private int stretchIndex(String value) {
        for (int i=0; i<stretchModes.length; i++) {
            if (stretchModes[i].compareToIgnoreCase(value) == 0) {
                return i;
            }
        }
        return DEFAULT_INDEX;
    }

    /**
     * Case-insensitive lookup of a position name; an unknown name maps to index 0, TOP_LEFT.
     */
    private int positionIndex(String value) {
        for (int i=0; i<positionModes.length; i++) {
            if (positionModes[i].compareToIgnoreCase(value) == 0) {
                return i;
            }
        }
        return ZERO_INDEX;
    }

    /**
     * Rebuilds the on-screen list from the specs, showing only each path and keeping their order
     * so that list rows and Vector indices match.
     */
    private void refreshImageList(Vector bisVector) {
        String[] fileNames = new String[bisVector.size()];
        for (int i = 0; i < fileNames.length; ++i) {
            fileNames[i] = ((BackgroundImageEditDialog.BackgroundImageSpec)bisVector.get(i)).getPath();
        }
        imageList.setListData(fileNames);
        imageList.addListDataListener(this);
    }

    // accessors begin
    private String getBackgroundImages(SMConfiguration conf) {
        return conf.getBackgroundImages();
    }

    private void setBackgroundImages(SMConfiguration conf, String val) {
        conf.setBackgroundImages(val);
    }
    // accessors end

    private void showSelectedGradient() {
        // Card and button selection follow the radio state; for directional and radial, the button
        // is looked up by backgroundType, so backgroundType must be a key of that map.
        if (plainRadio.isSelected()) {
            cardLayout.show((java.awt.Container) cardPanel, "Plain");
        } else if (directionalRadio.isSelected()) {
            getDirectionalButton(backgroundType).setSelected(true);
            cardLayout.show((java.awt.Container) cardPanel, "Directional");
        } else {
            getRadialButton(backgroundType).setSelected(true);
            cardLayout.show((java.awt.Container) cardPanel, "Radial");
        }
    }

    /**
     * A type counts as directional exactly when it is one of the eight angle keys.
     */
    private boolean isDirectionalType(String value) {
        return directionalButtons.get(value) != null;
    }

    private CToggleButton getDirectionalButton(String value) {
        return (CToggleButton)directionalButtons.get(value);
    }

    private CToggleButton getRadialButton(String value) {
        return (CToggleButton)radialButtons.get(value);
    }


    /**
     * Returns the property page string
     *
     * @return String
     */
    public String getName() {
        // The name goes through Resources.getText, while getTitle returns the resource value
        // directly.
        return com.melsanor.util.Resources.getText(getResource("BACKGROUND"));
    }

    /**
     * Returns the property page title string
     *
     * @return String
     */
    public String getTitle() {
        return getResource("3D-BACKGROUND");
    }

    /**
     * Validates the property page entries
     *
     * @return boolean
     */
    public boolean validateProperties() {
        // Every entry is accepted; nothing on this page is checked.
        return true;
    }

    /**
     * Updates the configuration entries with the entries
     * of the property page
     */
    public void updateProperties() {
        // Saves the page through saveConfiguration.
        saveConfiguration();
    }


    // CListDataListener interface
    public void contentsChanged(EventObject e) {}

    /**
     * Enables / disables the EDIT, REMOVE, UP and DOWN buttons depending upon
     * the selection in the list
     *
     * @param e EventObject
     */
    public void valueChanged(EventObject e) {
        // Example with three images: index 0 enables Edit, Remove and Down; index 2 enables Edit,
        // Remove and Up; no selection (-1) disables all four.
        int selectedIndex = imageList.getSelectedIndex();
        int totLength = imageSpecs.size();
        editButton.setEnabled(selectedIndex < totLength && selectedIndex >= 0);
        removeButton.setEnabled(selectedIndex < totLength && selectedIndex >= 0);
        upButton.setEnabled(selectedIndex < totLength && selectedIndex > 0);
        downButton.setEnabled (selectedIndex < totLength - 1 && selectedIndex >= 0);
    }

    /**
     * Icon showing a radial gradient
     *
     */
    private static class RadialGradientIcon extends ColorIcon {

        /**
         * Gradient center in icon coordinates; paintIcon offsets it by the paint position.
         */
        private PAN_CtlPoint center = null;

        /**
         * Constructor
         *
         * @param color Color
         * @param size int
         * @param center PAN_CtlPoint
         */
        public RadialGradientIcon(Color color, int size, PAN_CtlPoint center) {
            super(color, size);
            this.center = center;
        }

        /**
         * Paints the icon
         *
         * @param component Component
         * @param g Graphics
         * @param x int
         * @param y int
         */
        public void paintIcon(Component component, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D)g;
            // The gradient radius is the icon diagonal, so white at the center fades to the icon
            // color over that distance; a 24 by 24 icon gives about 33.9 pixels.
            double distance = Math.sqrt(
                    getIconWidth() * getIconWidth() + getIconHeight() * getIconHeight());
            // Only the length of this vector matters: createContext maps it as a delta, and
            // getRaster takes its distance from the origin.
            java.awt.geom.Point2D.Double end = new java.awt.geom.Point2D.Double(0, distance);
            g2d.setPaint(new RadialGradientPaint(
                (float)(x + center.x), (float)(y + center.y),
                Color.WHITE, end, getColor()));
            g2d.fillRect(x, y, getIconWidth(), getIconHeight());

            // A selected toggle button gets a two-pixel yellow outline just outside the icon.
            if (component instanceof CToggleButton
                    && ((CToggleButton)component).isSelected()) {
                g.setColor(Color.YELLOW);
                g.drawRect(x - 1, y - 1, getIconWidth() + 2, getIconHeight() + 2);
                g.drawRect(x - 2, y - 2, getIconWidth() + 4, getIconHeight() + 4);
            }
        }


        /**
         *  A radial gradientpaint
         */
        class RadialGradientPaint implements Paint {

            private Point2D center = new Point2D.Double();
            private Point2D radiusPoint;

            private Color centerColor;
            private Color edgeColor;

            public RadialGradientPaint(
                    double centerX, double centerY,
                    Color centerColor,
                    Point2D radiusPoint,
                    Color edgeColor) {
                center.setLocation(centerX, centerY);

                this.centerColor = centerColor;
                this.radiusPoint = radiusPoint;
                this.edgeColor = edgeColor;
            }

            /**
             * Creates and returns a context used to generate the color pattern
             * @param cm - the color model that receives the Paint data (this is
             *               used only as a hint)
             * @param deviceBounds The device space bounding box of the
             *               graphics primitive being rendered.
             * @param userBounds The user space bounding box of the
             *               graphics primitive being rendered.
             * @param xform The transform from user
             *               space into device space.
             * @param hints - the set of RenderingHints the operation is to
             *                  follow
             * @see RenderingHints
             * @return PaintContext
             */
            public PaintContext createContext(
                    ColorModel cm,
                    Rectangle deviceBounds, Rectangle2D userBounds,
                    AffineTransform xform,
                    RenderingHints hints) {
                // The center is mapped into device space with the full transform, while the radius
                // vector uses deltaTransform so that translation cannot change its length.
                Point2D tCenter = xform.transform(center, null);
                Point2D tDist = xform.deltaTransform(radiusPoint, null);

                return new RadialGradientContext(tCenter, centerColor, tDist, edgeColor);
            }

            private static final int OPAQUE_ALPHA = 255;
            // opaque only when both colors are fully opaque
            public int getTransparency() {
                int cAlpha = centerColor.getAlpha();
                int eAlpha = edgeColor.getAlpha();
                if (cAlpha == OPAQUE_ALPHA &&
                    eAlpha == OPAQUE_ALPHA) {
                    return OPAQUE;
                } else {
                    return TRANSLUCENT;
                }
            }

        }


        /**
         *  The context of a radial gradient paint
         */
        class RadialGradientContext implements PaintContext {

            /**
             * startPoint is the device-space center and endPoint the radius vector, not a second
             * point; startColor applies at the center and endColor at and beyond the radius.
             */
            protected Point2D startPoint;
            protected Point2D endPoint;
            protected Color startColor;
            protected Color endColor;

            public RadialGradientContext(
                    Point2D sPoint, Color sColor,
                    Point2D ePoint, Color eColor) {
                startPoint = sPoint;
                startColor = sColor;
                endPoint   = ePoint;
                endColor   = eColor;
            }

            /**
             * nothing to release
             */
            public void dispose() {}

            /**
             * return a standard default color model
             *
             * @return ColorModel
             */
            public ColorModel getColorModel() {
                return ColorModel.getRGBdefault();
            }

            /**
             * Returns a Raster containing the colors generated for the graphics
             * operation.
             * @param x The x coordinate of the area in device space for
             *           which color values are
             *                    being generated.
             * @param y The y coordinate of the area in device space for
             *            which color values are
             *                    being generated.
             * @param w The width of the area in device space.
             * @param h The height of the area in device space.
             * @see Raster
             * @see WritableRaster
             * @return Raster
             */
            public Raster getRaster(int x, int y, int w, int h) {
                WritableRaster raster =
                    getColorModel().createCompatibleWritableRaster(w, h);

                // Radius length in device pixels.
                double distance = endPoint.distance(0, 0);

                // fill in the pixels
                int[] pixels = new int[w * h * 4];
                int index = 0;
                for (int row = 0; row < h; row ++) {
                    for (int col = 0; col < w; col ++) {
                        // Distance of this device pixel from the center, scaled so that 0 is the
                        // center and 1 the radius; farther pixels are clamped to 1 and take
                        // endColor.
                        double dist = startPoint.distance(x + col, y + row);
                        double tx = dist / distance;
                        if (tx > 1) {
                            tx = 1;
                        }
                        // Each pixel's samples start at their own offset, and the index++ steps
                        // below move through its four bands.
                        index = ((row * w) + col) * 4;
                        // Linear blend per band. Example: white to blue at tx 0.5 gives red 255 +
                        // 0.5 * (0 - 255) = 127.5, cast to 127, while blue stays 255.
                        pixels[index++]=
                            (int)(startColor.getRed() + tx *
                                (endColor.getRed() - startColor.getRed()));
                        pixels[index++] = (int)(startColor.getGreen() + tx *
                                (endColor.getGreen() - startColor.getGreen()));
                        pixels[index++] = (int)(startColor.getBlue() + tx *
                                (endColor.getBlue() - startColor.getBlue()));
                        pixels[index++] = (int)(startColor.getAlpha() + tx *
                                (endColor.getAlpha() - startColor.getAlpha()));
                    }
                }

                raster.setPixels(0, 0, w, h, pixels);

                return raster;
            }

        }
    }


    /**
     * Icon showing a directional gradient
     *
     */
    private static class DirectionalGradientIcon extends ColorIcon {

        /**
         * Gradient end points in icon coordinates; paintIcon shifts them by the icon position.
         */
        private PAN_CtlPoint startPoint = new PAN_CtlPoint();
        private PAN_CtlPoint endPoint = new PAN_CtlPoint();

        /**
         * Constructor
         *
         * @param color Color
         * @param size int
         * @param startPoint PAN_CtlPoint
         * @param endPoint PAN_CtlPoint
         */
        public DirectionalGradientIcon(Color color, int size,
                PAN_CtlPoint startPoint, PAN_CtlPoint endPoint) {
            super(color, size);
            this.startPoint = startPoint;
            this.endPoint = endPoint;
        }

        /**
         * Paints the icon
         *
         * @param component Component
         * @param g Graphics
         * @param x int
         * @param y int
         */
        public void paintIcon(Component component, Graphics g, int x, int y) {
            Graphics2D g2d = (Graphics2D)g;
            // This GradientPaint constructor makes an acyclic gradient, so points before
            // startPoint stay white and points past endPoint stay the icon color.
            g2d.setPaint(new GradientPaint(
                (float)(x + startPoint.x), (float)(y + startPoint.y),
                Color.WHITE,
                (float)(x + endPoint.x),(float)(y + endPoint.y),
                getColor()));
            g2d.fillRect(x, y, getIconWidth(), getIconHeight());

            // Same selection outline as the radial icon.
            if (component instanceof CToggleButton
                    && ((CToggleButton)component).isSelected()) {
                g.setColor(Color.YELLOW);
                g.drawRect(x - 1, y - 1, getIconWidth() + 2, getIconHeight() + 2);
                g.drawRect(x - 2, y - 2, getIconWidth() + 4, getIconHeight() + 4);
            }
        }
    }
}
