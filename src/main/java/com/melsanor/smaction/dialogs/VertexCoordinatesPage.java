package com.melsanor.smaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.smaction.dialogs.units.ComboBoxUnit;
import com.melsanor.util.Units;

import java.awt.Graphics;
import java.awt.Insets;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

/**
 *  Measure vertex coordinates page.
 */
public class VertexCoordinatesPage extends MeasurePage implements ItemListener {

    /**
     * The entity types handled by this page
     */
    public final static short[] currentTypes = {0};
    /**
     * Field length for text controls in columns
     */
    private static final int COLUMN_WIDTH = 12;

    /**
     * Die vertex entity
     */
    private PAN_CtlPoint point;
    /**
     * The container for XYZ textfields and labels
     */
    private CoordFields coordFields;
    /**
     * The current onscreen measurement unit.
     */
    private ComboBoxUnit lengthUnitSelector;
    /**
     * The combobox which displays units
     */
    private CComboBox unitComboBox;

    /**
     * The length units conversion factor
     */
    private double calibration = 1.0;

    /**
     *Constructor for the VertexPage object
     *
     *@param  dialog  The parent dialog
     */
    public VertexCoordinatesPage(VueBasicDialog dialog) {
        super(dialog);
        // Creates the fields and unit selector before buildPanel adds them to the layout.
        loadIdMaps();
        buildPanel();
    }


    /**
     *Create the controls used by this page
     */
    protected void loadIdMaps() {
        coordFields = new CoordFields();
        int[] lengthUnits = Constants.LENGTHUNITS_LIST;
        unitComboBox = GUIFactory.createComboBox();
        unitComboBox.setMaximumRowCount(5);
        lengthUnitSelector = new ComboBoxUnit(unitComboBox, 1,
                lengthUnits, getUnitsListener(), getModelUnit());
        // Starts with the unit saved in the profile, defaulting to 1 when there is none.
        lengthUnitSelector.setFirstValue(getProfile().getInteger("Options", "MEASUREMENTUNITS", 1));
        // The listener is added after the initial selection, so that selection does not trigger
        // setMeasurementUnits.
        unitComboBox.addItemListener(this);
    }


    /**
     * Build a Panel for the dialog.
     */
    public void buildPanel() {

        // Add the location x, y, z fields
        CPanel p2 = GUIFactory.createPanel(new StackLayout(2,
                3, 5, 5));
        p2.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        coordFields.getxTextField_GUI().setColumns(COLUMN_WIDTH);
        coordFields.getyTextField_GUI().setColumns(COLUMN_WIDTH);
        coordFields.getzTextField_GUI().setColumns(COLUMN_WIDTH);
        p2.add(coordFields.getxLabel());
        p2.add(coordFields.getxTextField_GUI());
        p2.add(coordFields.getyLabel());
        p2.add(coordFields.getyTextField_GUI());
        p2.add(coordFields.getzLabel());
        p2.add(coordFields.getzTextField_GUI());

        // Add the units combo box
        CPanel p3 = GUIFactory.createPanel(new StackLayout(2,
                3, 5, 5));
        p3.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
        p3.add(buildLabel("UNITS_"));
        p3.add(unitComboBox);

        // Join all these groups into a single panel
        CPanel p1 = GUIFactory.createPanel(new StackLayout(2, 3, 5, 5));
        p1.setBorder(GUIFactory.createTitledBorder(getResource("COORDINATES")));
        p1.add(p2);
        p1.add(p3);

        // Add mouse Tool Page
        CPanel measurePanel = getPanel();
        measurePanel.setLayout(new StackLayout(1, 3, 5, 5));
        measurePanel.setBorder(null);
        measurePanel.setName(getTitle());
        measurePanel.add(p1);
    }


    /**
     *  Gets the calibration attribute of the VertexPage object
     *
     *@return    The calibration value
     */
    public double getCalibration() {
        return this.calibration;
    }


    /**
     *  Convert a measurement from model units to the specifed units.
     *
     *@param  units  The specifed units.
     */
    protected void setCalibration(double units) {
        // The calibration factor scales model coordinates into the chosen units before they are
        // displayed.
        calibration = Units.getCalibrationFactor(1,
                units);
    }


    /**
     *  Add a new entity to the selected set
     *
     *@param  pointSet  the picks
     *@return           changeCode
     */
    public int addEntity(EntityPointSet pointSet, boolean currentTypeOnly) {
        VueEntity entity = pointSet.getEntity();
        // Only entities of type 9 are taken; any other pick leaves the current point and display
        // as they are.
        if (entity != null && entity.getType() == 9) {
            // The snap options get the previous point along with the entity.
            this.point = getSnapOptions().getSnapPoint(entity, point);
            displayPoint();
            setMeasurementPerformed(true);
        }
        // Always reports change code 0, whatever was picked.
        return 0;
    }


    /**
     * The coordinate system has changed, so update coordinates.
     */
    public void onCoordinateSystemChanged() {
        displayPoint();
    }


    /**
     * Draw the selected picks.
     */
    public void draw(Graphics g) {
        drawPoint(g, this.point, 0);
    }

    /**
     *Gets the currentTypes attribute of the VertexPage object
     *
     *@return    The currentTypes value
     */
    public short[] getCurrentTypes() {
        return currentTypes;
    }


    /**
     *Gets the title attribute of the VertexPage object
     *
     *@return    The title value
     */
    public String getTitle() {
        return getResource("VERTEX");
    }


    /**
     *  Reset the UI controls to the original state.
     */
    public void reset() {
        setMeasurementPerformed(false);
        this.point = null;
        coordFields.clear();
        getActiveBean().repaint();
    }


    /**
     *  Clear all the controls. This should be called after a close.
     *
     *@param  fullClear    The flag indicate this is a full clear.
     */
    public void clear(boolean fullClear) {
        setMeasurementPerformed(false);
        super.clear(fullClear);
        // Stores the selected unit under the page's own profile key when the page is cleared.
        getProfile().addInteger("SMView", "VERTEX_LENGTH_UNIT", lengthUnitSelector.getFirstValue());
    }



    /**
     *  Display the point
     */
    private void displayPoint() {
        if (this.point == null) {
            coordFields.clear();
        } else {
            // Scales a copy so the stored point stays in model units and can be scaled again when
            // the units change.
            PAN_CtlPoint temp = new PAN_CtlPoint(this.point);
            this.coordFields.setPoint(temp.scale(getCalibration()));
        }
    }



    /**
     * Implementation of the ItemListener interface.
     */
    public void itemStateChanged(ItemEvent evt) {
        // Guards against events fired before loadIdMaps has created the selector.
        if (lengthUnitSelector != null) {
            Object source = evt.getSource();
            if (source == unitComboBox) {
                setMeasurementUnits(lengthUnitSelector.getFirstValue());
            }
        }
    }


    /**
     * Update length unit selector from profile.
     */
    public void updateLengthUnitFromProfile() {
        lengthUnitSelector.setFirstValue(getMeasurementUnits());
    }
}
