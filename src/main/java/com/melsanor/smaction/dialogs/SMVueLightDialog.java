/*
 * Non-modal dialog for editing the lighting of an SMActionLight. Three radio buttons choose
 * default, two-light or custom lighting, and a slider sets the ambient intensity. An OpenGL
 * preview draws a lit ellipsoid with one marker per light; the user can drag a marker,
 * double-click it to edit it, or right-click for a popup menu that creates, removes, edits or
 * snaps lights. Every edit writes into the LightProfile held as the dialog's configuration, marks
 * the mode as custom (2) and saves, then calls applyLighting, which pushes the profile to the
 * action and refreshes the preview. The canvas listener and the popup listener share selectedLight
 * and lastPoint.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CMenuItem;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPopupMenu;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CSlider;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.smaction.SMActionLight;
import com.melsanor.smaction.profiles.LightProfile;
import com.melsanor.smaction.profiles.SMProfile;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

import javax.media.opengl.GL2;
import javax.media.opengl.GLAutoDrawable;
import javax.media.opengl.GLEventListener;
import javax.media.opengl.awt.GLCanvas;
import javax.media.opengl.awt.GLJPanel;
import javax.media.opengl.glu.GLU;
import javax.media.opengl.glu.GLUquadric;
import javax.swing.WindowConstants;

public final class SMVueLightDialog extends SMVueProfileDialog implements CChangeListener,
    ComponentListener, MouseListener {

    // update popupMenuKeys if any changes are made to the following
    // constants
    private static final int CREATE_ITEM = 0;
    /**
     * These constants are indexes into menuItems rather than positions inside one menu. The
     * empty-space menu is built first and gives index 0 (CREATE). The light menu then gives REMOVE
     * 1, PROPERTIES 2, FRONT 3, LEFT 4, RIGHT 5, TOP 6 and BOTTOM 7.
     */
    private static final int REMOVE_ITEM = CREATE_ITEM + 1;
    private static final int PROPERTIES_ITEM = REMOVE_ITEM + 1;
    private static final int FRONT_ITEM = PROPERTIES_ITEM + 1;
    private static final int LEFT_ITEM = FRONT_ITEM + 1;
    private static final int RIGHT_ITEM = LEFT_ITEM + 1;
    private static final int TOP_ITEM = RIGHT_ITEM + 1;
    private static final int BOTTOM_ITEM = TOP_ITEM + 1;

    /**
     * Row 0 builds the empty-space menu and row 1 the light menu. A null entry becomes a separator
     * and takes no menuItems index, so the constants above skip it.
     */
    private static final String[][] popupMenuKeys = {{"CREATE_LIGHT"}, 
        {"REMOVE_LIGHT", null, "LIGHT_PROPERTIES", null, "LIGHT_FRONT", "LIGHT_LEFT", "LIGHT_RIGHT", 
        "LIGHT_TOP", "LIGHT_BOTTOM"}};

    // update buttonKeys if any changes are made to the following
    // constants
    private static final int CLOSE_ITEM = 0;
    /**
     * Button indexes match positions in buttonKeys, and buttonAction switches on them.
     */
    private static final int HELP_ITEM = CLOSE_ITEM + 1;

    private static final String[] buttonKeys = {"CLOSE", "HELP"};

    /**
     * Identity-only keys that pick one of the two cached menus in popupMenus.
     */
    private static final Object emptySpaceMenuKey = new Object();
    private static final Object lightMenuKey = new Object();

    private SMActionLight action;

    /**
     * -1 means no light is selected; selectLight stores only indexes inside 0..capacity-1.
     */
    private int selectedLight = -1;
    /**
     * Stays empty until the first popup request, when buildPopupMenus fills it.
     */
    private final Hashtable popupMenus = new Hashtable(3);
    /**
     * Flat list of the items from both menus in creation order; the action listener finds a
     * clicked item's index by searching it.
     */
    private final Vector menuItems = new Vector();
    /**
     * Canvas pixel where the last popup opened; CREATE places the new light at the sphere point
     * under it.
     */
    private Point lastPoint = null;

    private CRadioButton defaultRadio;
    private CRadioButton twoLightsRadio;
    private CRadioButton customRadio;

    private CSlider intensitySlider;

    private CLabel minLabel;
    private CLabel maxLabel;
    private CLabel ambientLabel;

    /**
     * Either a GLCanvas or a GLJPanel, chosen in createCanvas; it is cast to Component wherever
     * AWT calls are needed.
     */
    private GLAutoDrawable canvas = null;

    private LightEventListener lightListener = new LightEventListener();

    /**
     * Used in display to create and delete the quadrics for the sphere and the markers.
     */
    private GLU glu = new GLU();

    /**
     * The menu last returned by getPopupMenu; hidePopup acts only on this one.
     */
    private CPopupMenu currentMenu;

    /**
     * Creates the lighting dialog for the given action. If the configuration has no ambient
     * setting, the default lighting is applied.
     */
    public SMVueLightDialog(java.awt.Window frame, SMActionLight action) {
        // The button keys given here are dispatched to buttonAction by their index.
        super(frame, "LIGHTING", buttonKeys, null, true);

        setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE); // dispose on close

        // Controls must exist before the configuration is read, because setLightingMode and
        // applyProfile touch the slider and the canvas.
        createControls();
        setAction(action);
        readConfiguration();
        // A profile with no ambient value is replaced by a fresh default-mode profile.
        if (getLightConfiguration().hasAmbient() == false) {
            setLightingMode(false);
        }

        // The superclass was created modal; this turns it non-modal.
        setModal(false); // make the dialog non-modal

        // position the dialog
        java.awt.Point point = getFrame().getActiveView().getCurrentBean().getClientArea()
            .getLocationOnScreen();
        // The dialog is placed at the screen position of the active view's client area; center()
        // is overridden so this location is kept.
        setLocation(point);

        addComponentListener(this);

        addMouseListener(this);
    }

    /**
     * Left empty so the superclass cannot move the dialog away from the constructor's position.
     */
    @Override
    public void center() {
        // keeps the location set in the constructor
    }

    /**
     * Returns either a GLCanvas or a GLJPanel depending on whether the performer's client area is
     * heavyweight.
     */
    private GLAutoDrawable createCanvas() {
        // A heavyweight client area gets the AWT GLCanvas, sized directly; otherwise the Swing
        // GLJPanel gets a preferred size. Both are 150×150.
        if (getPerformer().isClientAreaHeavyWeight()) {
            GLCanvas canvas = new GLCanvas();
            canvas.setSize(new Dimension(150, 150));
            return canvas;
        } else {
            GLJPanel panel = new GLJPanel();
            panel.setPreferredSize(new Dimension(150, 150));
            return panel;
        }
    }

    /**
     * Create the user interface component.
     */
    protected void createControls() {
        // show the default light option
        CButtonGroup buttonGroup = GUIFactory.createButtonGroup();

        // All three radios share one group, so only one mode can be selected at a time.
        defaultRadio = buildRadioButton("LIGHTING_DEFAULT", buttonGroup, null);
        twoLightsRadio = buildRadioButton("LIGHTING_TWO_LIGHTS", buttonGroup, null);
        customRadio = buildRadioButton("LIGHTING_CUSTOM", buttonGroup, null);

        // Choosing default or two lights rebuilds the whole configuration, so custom lights are
        // dropped. Custom is then disabled, and only enableCustomLighting turns it back on after
        // an edit.
        defaultRadio.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setLightingMode(false);
                customRadio.setEnabled(false);
            }
        });

        twoLightsRadio.addActionListener(new ActionListener() {

            @Override
            public void actionPerformed(ActionEvent e) {
                setLightingMode(true);
                customRadio.setEnabled(false);
            }
        });

        // create the slider
        intensitySlider = GUIFactory.createSlider();
        // A range of 0..1 matches display, which uses the ambient value directly as the RGB
        // components of the global ambient light.
        intensitySlider.setRealRange(0.0, 1.0);

        canvas = createCanvas(); // creates either a Canvas or a JPanel
        // The same listener both paints the preview and handles the mouse on it.
        canvas.addGLEventListener(lightListener);
        ((java.awt.Component) canvas).addMouseListener(lightListener);
        ((java.awt.Component) canvas).addMouseMotionListener(lightListener);

        minLabel = buildLabel("MIN_LABEL");
        maxLabel = buildLabel("MAX_LABEL");
        ambientLabel = buildLabel("AMBIENT_LIGHT");
    }

    /**
     * Lay out the user interface component.
     */
    @Override
    protected void buildDialog() {
        // build superclass dialog
        super.buildDialog();

        // create the canvas panel ----------------------------
        CPanel pnlCanvas = GUIFactory.createPanel(new StackLayout(1));
        // The canvas sits in an etched-border panel wrapped in a borderless one.
        pnlCanvas.setBorder(GUIFactory.createEtchedBorder());
        pnlCanvas.add((java.awt.Component) canvas);

        CPanel pnlCanvas2 = GUIFactory.createPanel(new StackLayout(1));
        pnlCanvas2.setBorder(null);
        pnlCanvas2.add((java.awt.Component) pnlCanvas);

        // create the intensity panel ---------------------------
        intensitySlider.addChangeListener(this);
        ((java.awt.Component) intensitySlider).addMouseListener(this);

        // min and max labels on either side, the slider below them
        CPanel pnlSlider = GUIFactory.createPanel(new java.awt.BorderLayout());
        pnlSlider.setBorder(null);
        pnlSlider.add((java.awt.Component) minLabel, java.awt.BorderLayout.LINE_START);
        pnlSlider.add((java.awt.Component) maxLabel, java.awt.BorderLayout.LINE_END);
        // The min and max labels sit at either end and the slider lies under them.
        pnlSlider.add((java.awt.Component) intensitySlider, java.awt.BorderLayout.PAGE_END);

        // intensity stuff
        CPanel pnlIntensity = GUIFactory.createPanel(new StackLayout(1));
        pnlIntensity.setBorder(null);
        pnlIntensity.add((java.awt.Component) ambientLabel);

        // put the canvas and intensity group together
        CPanel pnlCanvasAndIntensity = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
        pnlCanvasAndIntensity.add((java.awt.Component) pnlCanvas2);
        pnlCanvasAndIntensity.add((java.awt.Component) pnlSlider);
        pnlCanvasAndIntensity.add((java.awt.Component) pnlIntensity);

        // put the properties panels together ---------------------
        CPanel pnlLighting = GUIFactory.createPanel(new StackLayout(1, 16, 0, 0));
        pnlLighting.add((java.awt.Component) defaultRadio);
        pnlLighting.add((java.awt.Component) twoLightsRadio);
        pnlLighting.add((java.awt.Component) customRadio);

        // The values 0, 1 and 2 are the same ones that setLightingMode and enableCustomLighting
        // store. Any other value leaves every radio unselected.
        switch (getLightConfiguration().getDefaultLight()) {
        case 0: // default light
            defaultRadio.setSelected(true);
            customRadio.setEnabled(false);
            break;
        case 1: // two lights
            twoLightsRadio.setSelected(true);
            customRadio.setEnabled(false);
            break;
        case 2: // custom
            enableCustomLighting();
            break;
        default:
            break;
        }

        // put the lighting related and intensity panels together
        CPanel pnlBody = GUIFactory.createPanel(new java.awt.BorderLayout());
        pnlBody.add((java.awt.Component) pnlLighting, java.awt.BorderLayout.LINE_START);
        pnlBody.add((java.awt.Component) pnlCanvasAndIntensity, java.awt.BorderLayout.LINE_END);

        // this is the center panel -------------------------------------
        addToCenter(pnlBody);
    }

    /**
     * Selects and enables the custom lighting option and stores it in the configuration.
     */
    private void enableCustomLighting() {
        // Every user edit passes through here. It selects custom, re-enables the custom radio,
        // stores mode 2 and saves the configuration each time.
        customRadio.setSelected(true);
        customRadio.setEnabled(true);
        getLightConfiguration().setDefaultLight(2);
        saveConfiguration();
    }

    /**
     * Creates a new profile.
     * 
     * @return The new profile.
     */
    @Override
    protected SMProfile createProfile() {
        // The action supplies a fresh profile; setLightingMode uses it to discard the current
        // lights.
        return getAction().initConfiguration();
    }

    /**
     * Applys the profile selected.
     */
    @Override
    protected boolean applyProfile(SMProfile profile, boolean forApply) {
        // With forApply true, the profile is copied into the current configuration and the copy's
        // result is returned. With forApply false, only the slider and the preview are refreshed,
        // and only if the profile has an ambient value. Any other profile type returns false.
        if (profile instanceof LightProfile) {
            LightProfile lightNow = (LightProfile) profile;
            if (forApply) {
                return profile.copy(getConfiguration());
            } else {
                if (lightNow.hasAmbient()) {
                    intensitySlider.setRealValue(lightNow.getAmbient());
                    canvas.display();
                }
            }
            return true;
        } else {
            return false;
        }
    }

    /**
     * Returns the light configuration.
     */
    private LightProfile getLightConfiguration() {
        // The configuration must be a LightProfile, or this cast throws.
        return (LightProfile) getConfiguration();
    }

    /**
     * Applies the lighting to the action and refreshes the preview.
     */
    final void applyLighting() {
        // The action receives the profile first; the slider and the preview are refreshed
        // afterwards.
        getAction().setLight(getLightConfiguration());
        applyProfile(getLightConfiguration(), false);
    }

    /**
     * Resets the configuration and selects either the default or the two-lights mode.
     */
    private final void setLightingMode(boolean twoLightsMode) {
        // The configuration is replaced, not edited, so any lights added in custom mode are lost
        // before the mode is stored as 1 or 0.
        setConfiguration(createProfile());

        getLightConfiguration().setDefaultLight(twoLightsMode ? 1 : 0);
        saveConfiguration();

        applyLighting();
    };

    /**
     * Retrieves the action associated with this dialog.
     * 
     * @return The action associated with this dialog.
     */
    public SMActionLight getAction() {
        return action;
    }

    /**
     * Sets the action associated with this dialog.
     * 
     * @param action
     *            The action associated with this dialog.
     */
    public void setAction(SMActionLight action) {
        this.action = action;
    }

    @Override
    public void close() {
        // The configuration is saved and any open popup is hidden before the superclass closes the
        // dialog.
        saveConfiguration();
        hidePopup();
        super.close();
    }

    /**
     * Edits the light properties of the light within the #canvas at the specified index.
     * 
     * @param which
     *            Index of the light to the edited.
     * @return <code>true</code> if the properties are modified;
     *         <code>false</code> otherwise.
     */
    private final boolean editLight(int which) {
        // A negative index, meaning no light was under the pointer, returns false without opening
        // the properties dialog.
        boolean yN = false;

        if (which < 0) {
            return yN;
        }

        LightPropertiesDialog dlg = new LightPropertiesDialog(this, getLightConfiguration(), which);
        dlg.show();
        // Only a true result from the properties dialog counts as a change; the caller then marks
        // the lighting custom.
        if (dlg.getResult()) {
            yN = true;
        }
        return yN;
    }

    // property accessors ============================================================
    private java.awt.Point getLastPoint() {
        return lastPoint;
    }

    private void setLastPoint(java.awt.Point tracepoint) {
        lastPoint = tracepoint;
    }

    private int getSelectedLight() {
        return selectedLight;
    }

    private boolean selectLight(int index) {
        // An index outside 0..capacity-1 clears the selection. For example, with a capacity of 8,
        // index 8 gives -1 and the method returns false.
        selectedLight = (index >= 0 && index < getLightConfiguration().getCapacity()) ? index : -1;
        return (selectedLight != -1);
    }

    /*
     * MOUSE EVENTS
     * ***********************************************************************
     */
    private CPopupMenu getPopupMenu(java.awt.Point p) {
        if (canvas == null) {
            return null;
        }

        // Both menus are built once, on the first request, and then reused.
        if (popupMenus.size() == 0) {
            buildPopupMenus();
        }
        ((CMenuItem) menuItems.elementAt(CREATE_ITEM)).setEnabled(
            getLightConfiguration().getLightCount() < getLightConfiguration().getCapacity());
        // A selected light gets the light menu; otherwise the empty-space menu is used. The create
        // item was re-enabled or disabled just above from the current light count.
        currentMenu = (CPopupMenu) ((getSelectedLight() >= 0) ? popupMenus.get(lightMenuKey)
            : popupMenus.get(emptySpaceMenuKey));
        return currentMenu;
    }

    private void buildPopupMenus() {
        popupMenus.put(emptySpaceMenuKey, createPopupMenu(popupMenuKeys[0]));
        popupMenus.put(lightMenuKey, createPopupMenu(popupMenuKeys[1]));
    }

    private CPopupMenu createPopupMenu(String[] menuKeys) {
        if (menuKeys == null) {
            return null;
        }

        // Only non-null keys get an item, so the array is sized without separators. The light row
        // has 9 keys and 2 nulls, which gives 7 items.
        int length = menuKeys.length;
        for (int i = 0; i < menuKeys.length; i++) {
            if (menuKeys[i] == null) {
                length--;
            }
        }

        CPopupMenu popup = GUIFactory.createPopupMenu();
        CMenuItem[] items = new CMenuItem[length];
        String element;
        char mnemonic;

        int c = 0;
        PopupMenuActionListener listener = new PopupMenuActionListener();

        for (int i = 0; i < menuKeys.length; i++) {
            if (menuKeys[i] == null) {
                popup.add((java.awt.Component) GUIFactory.createPopupMenuSeparator());
            } else {
                items[c] = GUIFactory.createMenuItem();
                menuItems.addElement(items[c]);

                // If the resource text is missing, the item is still added without a label, which
                // keeps the menuItems indexes aligned with the constants.
                element = Resources.getText(getResource(menuKeys[i]));
                if (element != null) {
                    mnemonic = Resources.getMnemonic(getResource(menuKeys[i]));

                    items[c].setText(element);
                    // A space means the resource defines no mnemonic.
                    if (mnemonic != ' ') {
                        items[c].setMnemonic(mnemonic);
                    }
                }
                items[c].addActionListener(listener);
                popup.add(items[c]);
                c++;
            }
        }

        // The create item is disabled once every light slot is taken. Because menus are cached,
        // getPopupMenu refreshes this state each time a menu is shown.
        if ((menuKeys == popupMenuKeys[0])
            && getLightConfiguration().getLightCount() == getLightConfiguration().getCapacity()) {
            // max capacity encountered
            items[0].setEnabled(false);
        }

        return popup;
    }

    /**
     * The point is stored before the menu opens so a later CREATE can place the light there.
     */
    public void showPopup(CPopupMenu popup, java.awt.Point p) {
        setLastPoint(p);
        popup.show((java.awt.Component) canvas, p.x, p.y);
    }

    private void hidePopup() {
        // The current menu is hidden only when it reports no invoker.
        if (currentMenu != null && currentMenu.getInvoker() == null) {
            currentMenu.setVisible(false);
        }
    }

    /*
     * EVENT METHODS
     * **************************************************************
     * **********
     */
    @Override
    protected void buttonAction(int which) {
        // The cases follow the button order in buttonKeys: Close, then Help.
        switch (which) {
        case CLOSE_ITEM:
            close();
            break;

        case HELP_ITEM:
            getFrame().help();
            break;

        default:
            break;
        }
    }

    /**
     * Called when one of the controls is changed.
     */
    @Override
    public void stateChanged(EventObject e) {
        intensitySlider.getValueIsAdjusting();
        double intensityRatio = intensitySlider.getRealValue();
        // only a significant change of the slider switches to custom lighting
        double difference = getLightConfiguration().getAmbient() - intensityRatio;
        // With ambient 0.5, a slider value of 0.50005 differs by 0.00005 and is ignored. A value
        // of 0.6 differs by 0.1, so it is stored and switches the mode to custom.
        if (e.getSource() == intensitySlider && Math.abs(difference) > 0.0001) {
            getLightConfiguration().setAmbient(intensitySlider.getRealValue());
            enableCustomLighting();
        }

        // The lighting is reapplied for every change event, even an ignored one.
        applyLighting();

    }// end method stateChanged

    /**
     * When the dialog moves, dismisses the popupmenu.
     */
    @Override
    public void componentMoved(ComponentEvent e) {
        // Only moves of the dialog itself hide the popup.
        if (e.getSource() == this) {
            hidePopup();
        }
    }

    /**
     * When the dialog is shown this method is invoked.
     */
    @Override
    public void componentShown(ComponentEvent event) {
    }

    /***************************************************************************
     * When the dialog is hidden this method is invoked.
     **************************************************************************/
    @Override
    public void componentHidden(ComponentEvent event) {
    }

    /***************************************************************************
     * When the dialog is resized this method is invoked.
     **************************************************************************/
    @Override
    public void componentResized(ComponentEvent e) {
    }

    /**
     * When a mouse button is pressed on the dialog, hides the popupmenu.
     */
    @Override
    public void mousePressed(MouseEvent event) {
        // A press anywhere on the dialog body or the slider dismisses the popup.
        hidePopup();
    }

    @Override
    public void mouseReleased(MouseEvent event) {
    }

    @Override
    public void mouseClicked(MouseEvent event) {
    }

    @Override
    public void mouseEntered(MouseEvent event) {
    }

    @Override
    public void mouseExited(MouseEvent event) {
    }

    // /////////////////////////////////////////////////////////////////////////////

    private final class LightEventListener implements MouseListener, MouseMotionListener,
        GLEventListener {

        /**
         * Light index n is drawn with GL_LIGHTn.
         */
        private final int[] lightIds = {GL2.GL_LIGHT0, GL2.GL_LIGHT1, GL2.GL_LIGHT2, GL2.GL_LIGHT3,
            GL2.GL_LIGHT4, GL2.GL_LIGHT5, GL2.GL_LIGHT6, GL2.GL_LIGHT7};
        /**
         * The preview sphere's radius. display flattens its depth by 0.65/0.85, so the z half-axis
         * is 0.65.
         */
        private final double sphereRadius = .85;
        private final double dimRadius = .65;
        /**
         * The marker radius, which also serves as the hit tolerance in findNearestLight.
         */
        private final double pointRadius = .065;
        /**
         * Stored positions are scaled by 0.9 for GL light positions and for markers. It is also
         * the smallest divisor in toSpherePoint.
         */
        private final double pointScale = .9;

        ////////////////////////////////////////////////////////////////////////////
        //

        /*
         * INITIAL CONDITIONS -----------------------------------------------------------------------------
         */
        /**
         * Canvas is ready to perform paint on screen. initialize the scene. an OpenGL context is
         * already available at this time
         */
        @Override
        public void init(GLAutoDrawable gLAutoDrawable) {
            GL2 glContext = gLAutoDrawable.getGL().getGL2();

            // Depth testing, two-sided lighting and normalization are set once per GL context.
            // With color material on, the glColor calls in display act as the material color.
            glContext.glEnable(GL2.GL_DEPTH_TEST);
            glContext.glLightModelf(GL2.GL_LIGHT_MODEL_TWO_SIDE, GL2.GL_TRUE);
            glContext.glEnable(GL2.GL_NORMALIZE);
            glContext.glDisable(GL2.GL_CULL_FACE);

            // Set material properties

            float[] myambient = new float[]{1.0f, 1.0f, 1.0f, 1.0f};
            float[] mydiffuse = new float[]{1.0f, 1.0f, 1.0f, 1.0f};

            // Turn on color tracking
            glContext.glEnable(GL2.GL_COLOR_MATERIAL);
            // Ambient material for both faces
            glContext.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_AMBIENT, myambient, 0);
            // Diffuse material for both faces
            glContext.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_DIFFUSE, mydiffuse, 0);

            // Specular highlights for both faces
            float[] mySpecular = new float[]{0.6f, 0.6f, 0.6f, 1.0f};
            // Set the specular exponent for both faces
            float[] myShininess = new float[]{20.0f};
            // Specular 0.6 with shininess 20 gives a moderate highlight on both faces.
            glContext.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SPECULAR, mySpecular, 0);
            glContext.glMaterialfv(GL2.GL_FRONT_AND_BACK, GL2.GL_SHININESS, myShininess, 0);
        }

        /**
         * Draws the lit sphere and a marker for each light.
         */
        @Override
        public void display(GLAutoDrawable gLAutoDrawable) {
            GL2 gl = gLAutoDrawable.getGL().getGL2();
            // Clear the background to sky-like blue
            gl.glClearColor(0.204f, 0.808f, 0.937f, 0.0f);

            gl.glClear(GL2.GL_COLOR_BUFFER_BIT | GL2.GL_DEPTH_BUFFER_BIT);

            // The ambient ratio fills all three RGB components, so 0.3 gives {0.3, 0.3, 0.3, 1}.
            final float alphaArray[] = {(float) getLightConfiguration().getAmbient(),
                (float) getLightConfiguration().getAmbient(),
                (float) getLightConfiguration().getAmbient(), 1.0f};

            gl.glLightModelfv(GL2.GL_LIGHT_MODEL_AMBIENT, alphaArray, 0);

            // view setup
            gl.glMatrixMode(GL2.GL_MODELVIEW);
            gl.glPushMatrix();
            try {
                gl.glLoadIdentity();

                // The sphere centre is placed at z = -5, between the frustum's near plane (4) and
                // far plane (6). The flattened sphere spans about -4.35 to -5.65, so it is not
                // clipped.
                gl.glTranslated(0.0, 0.0, -5.0);

                gl.glMatrixMode(GL2.GL_PROJECTION);
                gl.glPushMatrix();
                try {
                    gl.glLoadIdentity();

                    gl.glFrustum(-1.0, 1.0, -1.0, 1.0, 4.0, 6.0);

                    // light setup
                    for (int which = 0; which < getLightConfiguration().getCapacity(); which++) {
                        gl.glDisable(lightIds[which]);
                    }

                    // A light is enabled only after all three setters succeed. A bad color or a
                    // null position throws, is logged and leaves that light off.
                    for (int which = 0; which < getLightConfiguration().getLightCount(); which++) {
                        try {
                            gl.glLightfv(lightIds[which], GL2.GL_DIFFUSE, colorToFloats(getLightConfiguration()
                                .getDiffuseRgb(which)), 0);
                            gl.glLightfv(lightIds[which], GL2.GL_SPECULAR, colorToFloats(getLightConfiguration()
                                .getSpecularRgb(which)), 0);
                            // pointToFloats returns w = 1, so each light is positional, at 0.9
                            // times its stored position.
                            gl.glLightfv(lightIds[which], GL2.GL_POSITION, pointToFloats(getLightConfiguration()
                                .getLightPosition(which)), 0);
                            gl.glEnable(lightIds[which]);
                        } catch (RuntimeException re) {
                            Messages.debugMsg("Bad settings for light" + which);
                        }
                        // try-catch
                    }// end for

                    // Lighting is on only while the sphere is drawn and is disabled again before
                    // the markers, so markers show their diffuse color unshaded.
                    gl.glEnable(GL2.GL_LIGHTING);
                    gl.glEnable(GL2.GL_POLYGON_SMOOTH);
                    gl.glEnable(GL2.GL_CULL_FACE);
                    gl.glEnable(GL2.GL_AUTO_NORMAL);

                    // Through color material, this sets the sphere's base color.
                    gl.glColor3f(0.813f, 0.8196f, 0.952f);

                    GLUquadric quadric = glu.gluNewQuadric();
                    try {
                        glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
                        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);

                        gl.glMatrixMode(GL2.GL_MODELVIEW);

                        // Depth scale 0.65/0.85 ≈ 0.765, applied to the modelview because the mode
                        // was switched just above.
                        gl.glScaled(1.0, 1.0, 0.65 / 0.85);
                        glu.gluSphere(quadric, sphereRadius, 25, 25);
                    } finally {
                        // A quadric is created per frame and always deleted in finally, even if
                        // drawing throws.
                        glu.gluDeleteQuadric(quadric);
                    }
                } finally {
                    // This pops the modelview matrix because the mode was switched before drawing;
                    // the outer finally restores the projection matrix.
                    gl.glPopMatrix();
                }
            } finally {
                gl.glMatrixMode(GL2.GL_PROJECTION);
                gl.glPopMatrix();
            }
            gl.glDisable(GL2.GL_LIGHTING);

            // The markers use their own quadric, deleted in the finally below.
            GLUquadric quadric = glu.gluNewQuadric();
            try {
                glu.gluQuadricDrawStyle(quadric, GLU.GLU_FILL);
                glu.gluQuadricNormals(quadric, GLU.GLU_SMOOTH);

                for (int which = 0; which < getLightConfiguration().getLightCount(); which++) {
                    gl.glPushMatrix();
                    try {
                        // translate to coords
                        PAN_CtlPoint at = (PAN_CtlPoint) getLightConfiguration()
                            .getLightPosition(which).clone();
                        // The position was cloned, so scaling by 0.9 leaves the stored light
                        // unchanged. For example, (0, 0, 1) becomes (0, 0, 0.9) and is translated
                        // to z = -0.9.
                        at.scale(pointScale);
                        gl.glTranslated(at.x, at.y, -at.z);

                        // paint it
                        gl
                            .glColor4fv(colorToFloats(getLightConfiguration().getDiffuseRgb(which)), 0);
                        glu.gluQuadricOrientation(quadric, GLU.GLU_OUTSIDE);
                        glu.gluQuadricNormals(quadric, GLU.GLU_FLAT);
                        glu.gluSphere(quadric, pointRadius, 10, 10);
                    } catch (RuntimeException e) {
                        // skip lights with bad settings
                        continue;
                    } finally {
                        // The matrix is popped even for a skipped light, so one bad entry does not
                        // shift the markers after it.
                        gl.glPopMatrix();
                    }
                }
            } finally {
                glu.gluDeleteQuadric(quadric);
            }
        }
        
        @Override
        public void dispose(GLAutoDrawable arg0) {
        }        

        @Override
        public void reshape(GLAutoDrawable glAutoDrawable, int x, int y, int width, int height) {
        }

        public void onVisibilityChanged(GLAutoDrawable arg0, boolean arg1, boolean arg2) {
        }

        //-----------------------------------------------------------------------------
        @Override
        public void mousePressed(MouseEvent event) {
            // Each press reselects, giving the nearest light under the pointer or -1. That choice
            // decides which menu a popup trigger shows.
            if (event.getSource() == canvas) {
                selectLight(findNearestLight(toSpherePoint(event.getPoint())));

                if (event.isPopupTrigger()) {
                    CPopupMenu popup = getPopupMenu(event.getPoint());
                    showPopup(popup, event.getPoint());
                }
            }// end if
        }// end method mousePressed

        //-----------------------------------------------------------------------------
        @Override
        public void mouseReleased(MouseEvent event) {
            if (event.getSource() == canvas) {
                // The popup trigger is checked on both press and release, because Swing may report
                // it on either, depending on the platform.
                if (event.isPopupTrigger()) {
                    CPopupMenu popup = getPopupMenu(event.getPoint());
                    showPopup(popup, event.getPoint());
                } else if (Util.isLeftButtonPressed(event)) {
                    // A left release clears the selection, so later drags no longer move the
                    // light.
                    selectLight(-1);
                }
            }// end if
        }// end method mouseReleased

        //-----------------------------------------------------------------------------
        @Override
        public void mouseClicked(MouseEvent event) {
            if ((event.getSource() == canvas) && Util.isLeftButtonPressed(event)) {
                // A double left-click edits the light under the pointer; the lighting is reapplied
                // whether or not anything changed.
                if (event.getClickCount() == 2) {
                    if (editLight(findNearestLight(toSpherePoint(event.getPoint())))) {
                        enableCustomLighting();
                    }
                    applyLighting();
                }
            }// end if
        }// end method mouseClicked

        @Override
        public void mouseEntered(MouseEvent event) {
        }// end method mouseEntered

        @Override
        public void mouseExited(MouseEvent event) {
        }// end method mouseExited

        /*
         * MOUSE-MOTION EVENT HANDLERS
         * ************************************************************
         * *************
         */
        //-------------------------------------------------------------------
        @Override
        public void mouseMoved(MouseEvent event) {
        }

        //-------------------------------------------------------------------
        @Override
        public void mouseDragged(MouseEvent event) {
            // Only a left drag with a selected light moves it, to the sphere point under the
            // mouse; every drag event still reapplies the lighting.
            if (event.getSource() == canvas && Util.isLeftButtonPressed(event)
                && getSelectedLight() >= 0) {
                getLightConfiguration().setLightPosition(getSelectedLight(),
                    toSpherePoint(event.getPoint()));
                enableCustomLighting();
            }
            applyLighting();
        }

        /*
         * MOUSE-UTILITY FUNCTIONS
         * ************************************************************
         * *************
         */
        // -------------------------------------------------------------------
        private int findNearestLight(PAN_CtlPoint to) {
            // The search starts with the marker radius as its tolerance and shrinks it to each
            // hit. Because the test is <=, a later light at an equal distance wins. It returns -1
            // when no light is within 0.065.
            int nearestIndex = -1;
            double nearestTolerance = pointRadius;

            PAN_CtlPoint offset = new PAN_CtlPoint();
            double distance;

            for (int which = 0; which < getLightConfiguration().getLightCount(); which++) {
                offset.setPoint(to);
                offset.offset(getLightConfiguration().getLightPosition(which));
                // The z component is zeroed so only the distance in the screen plane counts.
                offset.z = 0.0;

                distance = offset.norm();
                if (distance <= nearestTolerance) {
                    nearestIndex = which;
                    nearestTolerance = distance;
                }
            }// end for

            return nearestIndex;
        }

        // -------------------------------------------------------------------
        private final PAN_CtlPoint toSpherePoint(java.awt.Point mouse) {
            Dimension dim = ((java.awt.Component) canvas).getSize();

            // get light point linear position along x
            double x = 2.0 * ((double) mouse.x) / ((double) dim.width) - 1.0;
            double y = 1.0 - 2.0 * ((double) mouse.y) / dim.height;

            // add depth and 3d mapping to sphere
            double maxDimension = Math.max(pointScale, Math.sqrt(x * x + y * y));
            double z_n = maxDimension * maxDimension - (x * x + y * y);
            // When maxDimension equals the radius, rounding can make z_n slightly negative;
            // clamping keeps sqrt from returning NaN.
            if (z_n < 0) {
                z_n = 0;
            }

            PAN_CtlPoint returnPoint = new PAN_CtlPoint(x / maxDimension, y / maxDimension,
                Math.sqrt(z_n) / maxDimension);

            return returnPoint;
        }

        /**
         * Converts the given RGB value to OpenGL color components; throws a RuntimeException if
         * the value is not a valid RGB color.
         */
        private final float[] colorToFloats(int color) throws RuntimeException {
            // Channels are read from the int by java.awt.Color and scaled by 1/255, so 0xFF8000
            // gives {1.0, 0.502, 0.0, 1.0}.
            if (Util.isRGB(color)) {
                Color c = new Color(color);

                final float k = 1 / 255f;
                final float r = k * c.getRed();
                final float g = k * c.getGreen();
                final float b = k * c.getBlue();

                return new float[]{r, g, b, 1.0f};
            } else {
                // display catches this exception and skips the light.
                throw new RuntimeException();
            }
        }

        private final float[] pointToFloats(PAN_CtlPoint point) throws RuntimeException {
            if (point != null) {

                // The position is scaled by pointScale with w = 1, so (0, 0, 1) becomes {0, 0,
                // 0.9, 1}.
                final float px = (float) (pointScale * point.x);
                final float py = (float) (pointScale * point.y);
                final float pz = (float) (pointScale * point.z);

                return new float[]{px, py, pz, 1.0f};
            } else {
                throw new RuntimeException();
            }
        }

    }

    /**
     * An action listener for the popup menu.
     * 
     */
    private class PopupMenuActionListener implements ActionListener {

        /**
         * Called when a menu item is chosen.
         */
        @Override
        public void actionPerformed(ActionEvent e) {
            // determine where the click came from
            int index = menuItems.size();
            // The loop searches backwards; when the source is not found, the post-decrement leaves
            // index at -1.
            while (index-- > 0 && e.getSource() != menuItems.elementAt(index)) {
                ;
            }
            if (index < 0) {
                hidePopup();
                return; // not found
            }

            // With no light selected, only CREATE applies. Any other item returns without
            // refreshing the lighting or hiding the popup.
            if (getSelectedLight() < 0) {
                switch (index) {
                case CREATE_ITEM:
                    // The new light is placed on the sphere under the click point that opened the
                    // menu, white, with diffuse and specular intensity 1.
                    int lightIndex = getLightConfiguration().appendBlankLight();

                    getLightConfiguration().setLightPosition(lightIndex,
                        lightListener.toSpherePoint(getLastPoint()));
                    getLightConfiguration().setLightColor(lightIndex, java.awt.Color.WHITE);
                    getLightConfiguration().setSpecularColor(lightIndex, java.awt.Color.WHITE);

                    getLightConfiguration().setDiffuseIntensity(lightIndex, 1.0);
                    getLightConfiguration().setSpecularIntensity(lightIndex, 1.0);

                    enableCustomLighting();
                    break;

                default:
                    return;
                } // switch

            } else {
                // The variable starts as the current position; the direction items replace it
                // before the write-back below.
                PAN_CtlPoint to = getLightConfiguration().getLightPosition(getSelectedLight());

                switch (index) {
                case REMOVE_ITEM:
                    getLightConfiguration().removeLight(getSelectedLight());
                    selectLight(-1); // deselect any
                    enableCustomLighting();
                    break;

                case PROPERTIES_ITEM:
                    if (editLight(getSelectedLight())) {
                        enableCustomLighting();
                    }

                    break;

                case FRONT_ITEM:
                    // (0, 0, 1) is the point toSpherePoint returns for the canvas centre, so this
                    // places the light facing the viewer.
                    to = new PAN_CtlPoint(0., 0., 1.);
                    enableCustomLighting();
                    break;

                case LEFT_ITEM:
                    to = new PAN_CtlPoint(-1., 0., 0.);
                    enableCustomLighting();
                    break;

                case RIGHT_ITEM:
                    to = new PAN_CtlPoint(1., 0., 0.);
                    enableCustomLighting();
                    break;

                case TOP_ITEM:
                    to = new PAN_CtlPoint(0., 1., 0.);
                    enableCustomLighting();
                    break;

                case BOTTOM_ITEM:
                    to = new PAN_CtlPoint(0., -1., 0.);
                    enableCustomLighting();
                    break;

                default:
                    return;
                } // switch

                // After REMOVE the selection is -1, so this write-back is skipped.
                if (getSelectedLight() >= 0) {
                    getLightConfiguration().setLightPosition(getSelectedLight(), to);
                }
            }

            // The lighting is pushed and repainted once, after whichever item ran.
            applyLighting();

            hidePopup();
        }// end method actionPerformed
    }// end class PopupMenuActionListener

}
