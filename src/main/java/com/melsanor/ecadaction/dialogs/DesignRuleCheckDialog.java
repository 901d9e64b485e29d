package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.Constants;
import com.melsanor.core.DRCRequest;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Profile;
import com.melsanor.util.Util;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Font;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.text.ParseException;
import java.util.Enumeration;
import java.util.Hashtable;

/**
 * Dialog displaying the various Design Rule Checks (DRC) that can
 * be performed on an ECAD PCB design.  Provide a selection of measurement 
 * units that is applied to all displayed values in the dialog.  
 */
public class DesignRuleCheckDialog extends VueBasicDialog 
                                   implements ItemListener {

  private static final int PAD_TO_PAD_ROW = 1;
  private static final int PAD_TO_TRACE_ROW = 2;
  private static final int TRACE_TO_TRACE_ROW = 3;
  private static final int COMP_TO_COMP_ROW = 4;
  private static final int ANNULAR_RING_ROW = 5;
  private static final int PAD_DIAMETER_ROW = 6;
  private static final int VIA_COUNT_ROW = 7;
  private static final int ACUTE_ANGLE_ROW = 8;
  private static final int MIN_DRILL_ROW = 9;
  private static final int MAX_DRILL_ROW = 10;
  private static final int MIN_ROUTE_WIDTH_ROW = 11;
  private static final int MAX_ROUTE_WIDTH_ROW = 12;
  private static final int MIN_ROUTE_LENGTH_ROW = 13;
  private static final int MAX_ROUTE_LENGTH_ROW = 14;
  private static final int EMPTY_NETS_ROW = 15;
  private static final int UNROUTED_TRACES_ROW = 16;
  private static final int SINGLE_CONNECTION_ROW = 17;
  private static final int SHORT_CIRCUIT_ROW = 18;
  private static final int UNCONNECTED_PIN_ROW =19;

  private static final String PROFILE_SECTION = "ECAD";
  private static final String MAX_VIOLATION_KEY = "ECAD_DRC_EDIT_MAXVIOLATION";
  private static final String SHORT_CIRCUIT_CHECK_KEY =
                                "ECAD_DRC_CHECK_SHORTCIRCUIT";
  private static final String PAD_TO_PAD_CHECK_KEY = "ECAD_DRC_CHECK_PP";
  private static final String PAD_TO_PAD_VALUE_KEY = "ECAD_DRC_EDIT_PP";
  private static final String PAD_TO_TRACE_CHECK_KEY = "ECAD_DRC_CHECK_PT";
  private static final String PAD_TO_TRACE_VALUE_KEY = "ECAD_DRC_EDIT_PT";
  private static final String TRACE_TO_TRACE_CHECK_KEY = "ECAD_DRC_CHECK_TT";
  private static final String TRACE_TO_TRACE_VALUE_KEY = "ECAD_DRC_EDIT_TT";
  private static final String COMP_TO_COMP_CHECK_KEY = "ECAD_DRC_CHECK_CC";
  private static final String COMP_TO_COMP_VALUE_KEY = "ECAD_DRC_EDIT_CC";
  private static final String ANNULAR_RING_CHECK_KEY =
                                "ECAD_DRC_CHECK_ANULARRING";
  private static final String ANNULAR_RING_VALUE_KEY =
                                "ECAD_DRC_EDIT_ANULARRING";
  private static final String PAD_DIAMETER_CHECK_KEY = "ECAD_DRC_CHECK_PADDIA";
  private static final String PAD_DIAMETER_VALUE_KEY = "ECAD_DRC_EDIT_PADDIA";
  private static final String ACUTE_ANGLE_CHECK_KEY =
                                "ECAD_DRC_CHECK_ACUTEANGLE";
  private static final String ACUTE_ANGLE_VALUE_KEY =
                                "ECAD_DRC_EDIT_ACUTEANGLE";
  private static final String MIN_ROUTE_WIDTH_CHECK_KEY =
                                "ECAD_DRC_CHECK_MINROUTEWIDTH";
  private static final String MIN_ROUTE_WIDTH_VALUE_KEY =
                                "ECAD_DRC_EDIT_MINROUTEWIDTH";
  private static final String MAX_ROUTE_WIDTH_CHECK_KEY =
                                "ECAD_DRC_CHECK_MAXROUTEWIDTH";
  private static final String MAX_ROUTE_WIDTH_VALUE_KEY =
                                "ECAD_DRC_EDIT_MAXROUTEWIDTH";
  private static final String MIN_ROUTE_LENGTH_CHECK_KEY =
                                "ECAD_DRC_CHECK_MINROUTELENGTH";
  private static final String MIN_ROUTE_LENGTH_VALUE_KEY =
                                "ECAD_DRC_EDIT_MINROUTELENGTH";
  private static final String MAX_ROUTE_LENGTH_CHECK_KEY =
                                "ECAD_DRC_CHECK_MAXROUTELENGTH";
  private static final String MAX_ROUTE_LENGTH_VALUE_KEY =
                                "ECAD_DRC_EDIT_MAXROUTELENGTH";
  private static final String VIA_COUNT_CHECK_KEY = "ECAD_DRC_CHECK_VIACOUNT";
  private static final String VIA_COUNT_VALUE_KEY = "ECAD_DRC_EDIT_VIACOUNT";
  private static final String MIN_DRILL_CHECK_KEY =
                                "ECAD_DRC_CHECK_MINDRILLSIZE";
  private static final String MIN_DRILL_VALUE_KEY =
                                "ECAD_DRC_EDIT_MINDRILLSIZE";
  private static final String MAX_DRILL_CHECK_KEY =
                                "ECAD_DRC_CHECK_MAXDRILLSIZE";
  private static final String MAX_DRILL_VALUE_KEY =
                                "ECAD_DRC_EDIT_MAXDRILLSIZE";
  private static final String EMPTY_NETS_CHECK_KEY =
                                "ECAD_DRC_CHECK_EMPTYNETS";
  private static final String UNROUTED_TRACES_CHECK_KEY =
                                "ECAD_DRC_CHECK_UNROUTEDTRACES";
  private static final String SINGLE_CONNECTION_CHECK_KEY =
                                "ECAD_DRC_CHECK_SINGLECONN";
  private static final String UNCONNECTED_PIN_CHECK_KEY =
                                "ECAD_DRC_CHECK_UNCONNECTEDPIN";

  private static final String[] BUTTON_LABELS = { "ECAD_RUNDRC",
                                                  "ECAD_CLOSE",
                                                  "HELP"
                                                };
  //unit codes offered in the units combo box, indices into Constants.UNITS
  private static final int[] UNIT_CODES = { 1, 9, 10, 2, 5, 7, 14, 12, 13, 15 };
   /**
    * Row numbers double as the keys of checkBoxesByRow and as the number shown at the left of each
    * row; addRuleRow places row n at grid row n + 1 because grid rows 0 and 1 hold the top
    * controls and the column headers.
    */
   private static final int MAX_ROWS = 200;
   /**
    * Initial capacities match the 19 rule rows and the 14 rows that carry a value field.
    */
   private final Hashtable checkBoxesByRow = new Hashtable(19);
   /**
    * Keyed by check box, not row, so dialogAction can go straight from the event source to its
    * field.
    */
   private final Hashtable valueFieldsByCheckBox = new Hashtable(14);
   private CComboBox unitsCombo = null;
   private CTextField maxViolationField = null;
   private GridBagConstraints layoutConstraints = null;
   /**
    * Units code whose values are currently shown in the fields; itemStateChanged needs it to
    * rescale from the old units to the new ones, so it must change whenever the combo selection
    * changes.
    */
   private int previousUnits = 1;


   /**
   Constructor
   @param parent
   */
   public DesignRuleCheckDialog( final Window parent ) {

     // Modal dialog titled by resource key, using the three button labels in the order
     // buttonAction expects.
     super( parent, "ECAD_VERIFYDESIGN", BUTTON_LABELS, null, true );
     setDefaultCloseOperation( DISPOSE_ON_CLOSE );
   } //end of constructor

   /**
    * Build the dialog's user interface
    */
   protected void buildDialog() {

     super.buildDialog();
     CPanel dialogPanel =
        GUIFactory.createPanel( new GridBagLayout());
     layoutConstraints = new GridBagConstraints();
     //add in the maximum violation text box
     layoutConstraints.gridx = 0;
     layoutConstraints.gridy = 0;
     layoutConstraints.anchor = GridBagConstraints.WEST;
     layoutConstraints.gridwidth = 2;
     // Maximum violation field spans the label and check box columns of the top row.
     dialogPanel.add( createMaxViolationPanel(), layoutConstraints );
     //now add in the units combo box
     layoutConstraints.gridwidth = 1;
     layoutConstraints.gridx = 2;
     // Units selector sits above the value column.
     dialogPanel.add( createUnitsPanel(), layoutConstraints );
     //Column headers
     addColumnHeaders( dialogPanel );
     layoutConstraints.anchor = GridBagConstraints.WEST;
     //Add the drc rules
     addRuleRow( dialogPanel, PAD_TO_PAD_ROW, "ECAD_MINCLEARANCE_PADTOPAD", true );
     addRuleRow( dialogPanel, PAD_TO_TRACE_ROW, "ECAD_MINCLEARANCE_PADTOTRACE", true );
     addRuleRow( dialogPanel, TRACE_TO_TRACE_ROW, "ECAD_MINCLEARANCE_TRACETOTRACE", true );
     addRuleRow( dialogPanel, COMP_TO_COMP_ROW, "ECAD_MINCLEARANCE_COMPTOCOMP", true );
     addRuleRow( dialogPanel, ANNULAR_RING_ROW, "ECAD_MINANNULARRING", true );
     addRuleRow( dialogPanel, PAD_DIAMETER_ROW, "ECAD_MINPADDIAMETER", true );
     addRuleRow( dialogPanel, VIA_COUNT_ROW, "ECAD_MAXVIACOUNT", true );
     addRuleRow( dialogPanel, ACUTE_ANGLE_ROW, "ECAD_ACUTEANGLE", true );
     addRuleRow( dialogPanel, MIN_DRILL_ROW, "ECAD_MINDRILLHOLESIZE", true );
     addRuleRow( dialogPanel, MAX_DRILL_ROW, "ECAD_MAXDRILLHOLESIZE", true );
     addRuleRow( dialogPanel, MIN_ROUTE_WIDTH_ROW, "ECAD_MINROUTEWIDTH", true );
     addRuleRow( dialogPanel, MAX_ROUTE_WIDTH_ROW, "ECAD_MAXROUTEWIDTH", true );
     addRuleRow( dialogPanel, MIN_ROUTE_LENGTH_ROW, "ECAD_MINROUTELENGTH", true );
     addRuleRow( dialogPanel, MAX_ROUTE_LENGTH_ROW, "ECAD_MAXROUTELENGTH", true );
     //simple checks go here
     layoutConstraints.insets.top = 2;
     addRuleRow( dialogPanel, EMPTY_NETS_ROW, "ECAD_EMPTYNETS", false );
     addRuleRow( dialogPanel, UNROUTED_TRACES_ROW, "ECAD_UNROUTEDTRACES", false );
     addRuleRow( dialogPanel, SINGLE_CONNECTION_ROW, "ECAD_SINGLECONNECTION", false );
     addRuleRow( dialogPanel, SHORT_CIRCUIT_ROW, "ECAD_SHORTCIRCUIT", false );
     addRuleRow( dialogPanel, UNCONNECTED_PIN_ROW, "ECAD_UNCONNECTEDPIN", false );
     //add in the dialog button and panel
     addToCenter( dialogPanel );
     //Now we select the units of the current file
     selectCurrentUnits();
     //Finally populate the settings with perferences from last time
     loadProfileSettings();

   } //end of buildDialog

  /**
   * Creates the panel holding the units label and the combo box used to
   * set the units of the values displayed in this dialog
   * @return CPanel
   */
  private CPanel createUnitsPanel() {

    CPanel panel = GUIFactory.createPanel( new GridBagLayout());
    panel.setBorder(null);
    final CLabel label =
      GUIFactory.createLabel( getResource( "DIST_UNITS" ));
    final GridBagConstraints constraints = new GridBagConstraints();
    constraints.gridx = 0;
    constraints.gridy = 0;
    constraints.anchor = GridBagConstraints.EAST;
    panel.add( label, constraints );
    //now add in the combo box
    constraints.gridx = 1;
    constraints.anchor = GridBagConstraints.WEST;
    panel.add( createUnitsCombo(), constraints );
    return panel;
  } //end of createUnitsPanel

  private CComboBox createUnitsCombo() {

    unitsCombo = GUIFactory.createComboBox();
    // Shows three units at a time in the drop-down.
    unitsCombo.setMaximumRowCount( 3 );
    String unitString = null;
    for ( int i = 0;  i < UNIT_CODES.length; i++){
      unitString = 
        ( UNIT_CODES[ i ] == 65535 ) ?
        "UNKNOWN":
        Constants.UNITS[ 1 ][ UNIT_CODES[ i ]];
      String localizedUnits =
        getResource( "MEASURE_" + unitString );
      // Falls back to the raw units name when no localized resource exists.
      if ( localizedUnits == null )
        localizedUnits = unitString;
      unitsCombo.addItem( localizedUnits );
    }
    unitsCombo.setEditable( false );
    unitsCombo.setFont( new Font( "SansSerif", Font.PLAIN, 12 ) );
    // Registered after the items are added, so filling the list does not trigger a rescale.
    unitsCombo.addItemListener( this );
    return unitsCombo;
  } //end of createUnitsCombo

  /**
   * Column header labels for the rule descriptions and the values
   * @param panel
   */
  private void addColumnHeaders( final CPanel panel ) {

    final CLabel descLabel =
      GUIFactory.createLabel( getResource( "ECAD_DESCRIPTION" ));
    final CLabel valueLabel =
      GUIFactory.createLabel( getResource( "ECAD_VALUE" ));
    layoutConstraints.gridx = 0;
    layoutConstraints.gridy = 1;
    layoutConstraints.gridwidth = 2;
    layoutConstraints.anchor = GridBagConstraints.CENTER;
    panel.add( descLabel, layoutConstraints );
    layoutConstraints.gridx = 2;
    layoutConstraints.gridwidth = 1;
    panel.add( valueLabel, layoutConstraints );
  } //end of addColumnHeaders

  /**
   * Adds the controlling row control, the row label, check box and the optional
   * value
   * @param panel
   * @param ruleRow
   * @param ruleLabel
   * @param includeValue - whether the control includes a value
   */
  private void addRuleRow( final CPanel panel,
                           final int ruleRow,
                           final String ruleLabel,
                           final boolean includeValue){

    //start with the row label
    CLabel rowLabel = createRowLabel( ruleRow );
    layoutConstraints.gridx = 0;
    // Offset by one so the first rule row falls below the column headers.
    layoutConstraints.gridy = ruleRow + 1;
    panel.add( rowLabel, layoutConstraints );
    //add in the rule's check box
    CCheckBox ruleCheckBox = createRuleCheckBox( ruleLabel );
    layoutConstraints.gridx = 1;
    panel.add( ruleCheckBox, layoutConstraints );
    //add the mapping of check box to row
    checkBoxesByRow.put( new Integer( ruleRow ), ruleCheckBox );
    if ( includeValue ) {
      //lastly add the row's value text box
      CTextField valueField = createValueField();
      //make sure we position the text field correctly
      layoutConstraints.gridx = 2;
      // Value fields are right-aligned; the anchor is reset to WEST afterwards so later labels and
      // check boxes stay left-aligned.
      layoutConstraints.anchor = GridBagConstraints.EAST;
      panel.add( valueField, layoutConstraints );
      //also make sure that we reset the anchor point
      layoutConstraints.anchor = GridBagConstraints.WEST;
      //now add into the field/checkbox association map
      valueFieldsByCheckBox.put( ruleCheckBox, valueField );
    }

  } //end of addRuleRow

  private CPanel createMaxViolationPanel(){

    CPanel panel = GUIFactory.createPanel( new FlowLayout());
    panel.setBorder( null );
    CLabel maxViolationLabel =
      GUIFactory.createLabel( getResource( "ECAD_MAX_VIOLATION" ));
    maxViolationField = createValueField();
    panel.add( maxViolationLabel );
    panel.add( maxViolationField );
    return panel;
  } //end of createMaxViolationPanel
  /**
   * Adds in the maximum violation allowed row.
   * @param panel
   */
  private void addMaxViolationRow( final CPanel panel ) {

    CPanel maxViolationPanel = GUIFactory.createPanel( new FlowLayout());
    maxViolationPanel.setBorder( null );
    CLabel maxViolationLabel =
      GUIFactory.createLabel( getResource( "ECAD_MAX_VIOLATION" ));
    maxViolationField = createValueField();
    maxViolationPanel.add( maxViolationLabel );
    maxViolationPanel.add( maxViolationField );
    layoutConstraints.gridx = 1;
    layoutConstraints.gridy = 20;
    layoutConstraints.anchor = GridBagConstraints.CENTER;
    panel.add( maxViolationPanel, layoutConstraints );
  } //end of addMaxViolationRow
  private CLabel createRowLabel( final int rowNumber ){

    return GUIFactory.createLabel( rowNumber + "" );
  } //end of createRowLabel
  /**
   * Simple method to handle the need for a description of the rule
   * @param ruleLabel - label for the rule description will be localized
   * @return CCheckBox
   */
  private CCheckBox createRuleCheckBox( final String ruleLabel ) {

    CCheckBox checkBox = GUIFactory.createCheckBox();
    checkBox.setText( getResource( ruleLabel ));
    // Clicks reach dialogAction, which toggles the row's field and the Run DRC button.
    checkBox.addActionListener( this );
    return checkBox;
  } //end of createRuleCheckBox

  /**
   * Creates a value text field with a fixed preferred size
   * @return CTextField
   */
  private CTextField createValueField(){

    CTextField valueField = GUIFactory.createTextField();
    // Fixed preferred size keeps all value fields the same width in the grid.
    valueField.setPreferredSize( new Dimension( 85, 21 ));
    return valueField;
  } //end of createValueField
  
  protected void buttonAction( final int selectedButton ){

    switch( selectedButton ) {
      // Case numbers follow the order of BUTTON_LABELS: run, close, help.
      case 0: //Run DRC
        // Validation runs before the result is set and the profile is saved, so rejected values
        // are never stored; the dialog stays open for correction.
        if ( !validateInputs()){
           return; //let the user fix whatever it is
        }
        setResult( true );
        saveProfileSettings();
        close();
        break;
      case 1: //Close dialog
        setResult( false );
        close();
        break;
      case 2: //Help on this dialog
        getFrame().help();
        break;
      default:
    }
  } //end of buttonAction

  /**
   * Selects the units of the current file in the units combo box
   */
  private void selectCurrentUnits(){

   int fileUnits = getFileUnits();
   for ( int i = 0; i < UNIT_CODES.length; i++ ){
     if ( fileUnits == UNIT_CODES[ i ]) {
       // Selecting here fires itemStateChanged; if the file's units are not among UNIT_CODES the
       // combo keeps its default selection.
       unitsCombo.setSelectedIndex( i );
       previousUnits = UNIT_CODES[ i ]; //finally lets remember what we selected
       break;//done
     }
   }
  } //end of selectCurrentUnits
  private void loadProfileSettings() {

    Profile profile = getPerformer().getProfile();
    // Stored lengths are kept relative to units code 2 (see getDisplayUnitsFactor); dividing by
    // the display factor converts them to the selected units, and saveProfileSettings multiplies
    // by the same factor, so a value survives a save and reload unchanged when the units stay the
    // same.
    double adjustment =  1 / getDisplayUnitsFactor();
    //maximum violations
    maxViolationField.setText( profile.getInteger( PROFILE_SECTION,
                                                   MAX_VIOLATION_KEY,
                                                   500 ) +
                              "" );
    //Pad to Pad
    setRuleChecked( PAD_TO_PAD_ROW, profile.getBoolean( PROFILE_SECTION,
                                                        PAD_TO_PAD_CHECK_KEY, true
                                                      ));
    setRuleValue( PAD_TO_PAD_ROW, adjustment * profile.getDouble( PROFILE_SECTION,
                                                       PAD_TO_PAD_VALUE_KEY, 1.0 ));
    //Pad to Trace
    setRuleChecked( PAD_TO_TRACE_ROW, profile.getBoolean( PROFILE_SECTION,
                                                      PAD_TO_TRACE_CHECK_KEY, true
                                                    ));
    setRuleValue( PAD_TO_TRACE_ROW, adjustment * profile.getDouble( PROFILE_SECTION,
                                                       PAD_TO_TRACE_VALUE_KEY, 1.0 ));
    //Trace to Trace checks
    setRuleChecked( TRACE_TO_TRACE_ROW, profile.getBoolean( PROFILE_SECTION,
                                                          TRACE_TO_TRACE_CHECK_KEY,
                                                          true ));
    setRuleValue( TRACE_TO_TRACE_ROW, adjustment * profile.getDouble( PROFILE_SECTION,
                                                             TRACE_TO_TRACE_VALUE_KEY,
                                                             1.0 ));
    //Comp to Comp checks
    setRuleChecked( COMP_TO_COMP_ROW, profile.getBoolean( PROFILE_SECTION,
                                                          COMP_TO_COMP_CHECK_KEY,
                                                          true ));
    setRuleValue( COMP_TO_COMP_ROW, adjustment * profile.getDouble( PROFILE_SECTION,
                                                             COMP_TO_COMP_VALUE_KEY,
                                                             1.0 ));
    //Via Count
    setRuleChecked( VIA_COUNT_ROW, profile.getBoolean( PROFILE_SECTION,
                                                       VIA_COUNT_CHECK_KEY,
                                                       true ));
    // Via count is a plain integer and is not scaled.
    setRuleCount( VIA_COUNT_ROW, profile.getInteger( PROFILE_SECTION,
                                                      VIA_COUNT_VALUE_KEY,
                                                      10 ));
    //Min drill hole size
    setRuleChecked( MIN_DRILL_ROW, profile.getBoolean( PROFILE_SECTION,
                                                       MIN_DRILL_CHECK_KEY,
                                                       true ));
    setRuleValue( MIN_DRILL_ROW, adjustment * profile.getDouble( PROFILE_SECTION,
                                                       MIN_DRILL_VALUE_KEY, 1.0 ));
    //Max drill hole size
    setRuleChecked( MAX_DRILL_ROW, profile.getBoolean( PROFILE_SECTION,
                                                       MAX_DRILL_CHECK_KEY, true ));
    setRuleValue( MAX_DRILL_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  MAX_DRILL_VALUE_KEY, 10.0 ));
    //Min Route Width
    setRuleChecked( MIN_ROUTE_WIDTH_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        MIN_ROUTE_WIDTH_CHECK_KEY, true ));
    setRuleValue( MIN_ROUTE_WIDTH_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  MIN_ROUTE_WIDTH_VALUE_KEY, 1.0 ));
    //Max Route Width
    setRuleChecked( MAX_ROUTE_WIDTH_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        MAX_ROUTE_WIDTH_CHECK_KEY, true ));
    setRuleValue( MAX_ROUTE_WIDTH_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  MAX_ROUTE_WIDTH_VALUE_KEY, 10.0 ));
    //Min Route Length
    setRuleChecked( MIN_ROUTE_LENGTH_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        MIN_ROUTE_LENGTH_CHECK_KEY, true ));
    setRuleValue( MIN_ROUTE_LENGTH_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  MIN_ROUTE_LENGTH_VALUE_KEY,
                                                  1.0 ));
    //Max Route Length
    setRuleChecked( MAX_ROUTE_LENGTH_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        MAX_ROUTE_LENGTH_CHECK_KEY, true ));
    setRuleValue( MAX_ROUTE_LENGTH_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  MAX_ROUTE_LENGTH_VALUE_KEY,
                                                  100.0 ));
    //Pad Diameter
    setRuleChecked( PAD_DIAMETER_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        PAD_DIAMETER_CHECK_KEY, true ));
    setRuleValue( PAD_DIAMETER_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  PAD_DIAMETER_VALUE_KEY,
                                                  1.0 ));

    //finally the simple checks
    setRuleChecked( SHORT_CIRCUIT_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        SHORT_CIRCUIT_CHECK_KEY, true ));
    setRuleChecked( UNCONNECTED_PIN_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        UNCONNECTED_PIN_CHECK_KEY, true ));

    setRuleChecked( EMPTY_NETS_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        EMPTY_NETS_CHECK_KEY, true ));

    setRuleChecked( UNROUTED_TRACES_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        UNROUTED_TRACES_CHECK_KEY, true ));

    setRuleChecked( SINGLE_CONNECTION_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        SINGLE_CONNECTION_CHECK_KEY, true ));

    //annular ring
    setRuleChecked( ANNULAR_RING_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        ANNULAR_RING_CHECK_KEY, true ));
    setRuleValue( ANNULAR_RING_ROW,
                  adjustment * profile.getDouble( PROFILE_SECTION,
                                                  ANNULAR_RING_VALUE_KEY,
                                                  1.0 ));

    //acute angle
    setRuleChecked( ACUTE_ANGLE_ROW,
                    profile.getBoolean( PROFILE_SECTION,
                                        ACUTE_ANGLE_CHECK_KEY, true ));
    // Degrees, so no units adjustment on load or save.
    setRuleValue( ACUTE_ANGLE_ROW,
                  profile.getDouble( PROFILE_SECTION,
                                     ACUTE_ANGLE_VALUE_KEY,
                                     45.0 ));

  } //end of loadProfileSetttings

  /**
   * Enables or disables the affects of the check boxes
   * @param ruleRow
   * @param checked
   */
  private void setRuleChecked( final int ruleRow,
                               final boolean checked ){
   //first the base check box itself
   Object keyObject = new Integer( ruleRow );
   Object checkBox = checkBoxesByRow.get( keyObject );
   if ( checkBox != null ){
     ((CCheckBox)checkBox).setSelected( checked );
     CTextField valueField = getRuleField( ruleRow );
     if ( valueField != null ){
       // A value is only editable while its rule is checked, matching what dialogAction does on
       // user clicks.
       valueField.setEditable( checked );
     } //no else as some controls do not have values
   }
  } //end of setRuleChecked

  private void setRuleValue( final int ruleRow, final double value ){

    CTextField valueField = getRuleField( ruleRow );
    if ( valueField != null ){
      valueField.setText( formatDouble( value ));
    } //no else as some controls do not have values
  } //end of setRuleValue
  private void setRuleCount( final int ruleRow, final int count ){

    CTextField valueField = getRuleField( ruleRow );
    if ( valueField != null ){
      valueField.setText( count + "" );
    } //no else as some controls do not have values
  } //end of setRuleCount
  private void saveProfileSettings(){

    Profile profile = getPerformer().getProfile();
    double conversionFactor = getDisplayUnitsFactor();
    //Max Violations
    profile.addInteger( PROFILE_SECTION,
                        MAX_VIOLATION_KEY,
                        parseFieldInt( maxViolationField ));
    //pad-to-pad
    boolean checked = isRuleChecked( PAD_TO_PAD_ROW );
    profile.addBoolean( PROFILE_SECTION, PAD_TO_PAD_CHECK_KEY, checked);
    // Values are written only for checked rules, so an unchecked rule keeps its last stored value
    // for the next time it is checked.
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           PAD_TO_PAD_VALUE_KEY,
                           conversionFactor * getRuleValue( PAD_TO_PAD_ROW ));
    }
    //pad-to-trace
    checked = isRuleChecked( PAD_TO_TRACE_ROW );
    profile.addBoolean( PROFILE_SECTION, PAD_TO_TRACE_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           PAD_TO_TRACE_VALUE_KEY,
                           conversionFactor * getRuleValue( PAD_TO_TRACE_ROW ));
    }

    //Trace to Trace
    checked = isRuleChecked( TRACE_TO_TRACE_ROW );
    profile.addBoolean( PROFILE_SECTION, TRACE_TO_TRACE_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           TRACE_TO_TRACE_VALUE_KEY,
                           conversionFactor * getRuleValue( TRACE_TO_TRACE_ROW ));
    }
    //component to component
    checked = isRuleChecked( COMP_TO_COMP_ROW );
    profile.addBoolean( PROFILE_SECTION, COMP_TO_COMP_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           COMP_TO_COMP_VALUE_KEY,
                           conversionFactor * getRuleValue( COMP_TO_COMP_ROW ));
    }
    //Via Count
    checked = isRuleChecked( VIA_COUNT_ROW );
    profile.addBoolean( PROFILE_SECTION, VIA_COUNT_CHECK_KEY, checked );
    if ( checked ){
        profile.addInteger( PROFILE_SECTION,
                            VIA_COUNT_VALUE_KEY,
                            getRuleCount( VIA_COUNT_ROW ));
    }
    //Min Drill
    checked = isRuleChecked( MIN_DRILL_ROW );
    profile.addBoolean( PROFILE_SECTION, MIN_DRILL_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           MIN_DRILL_VALUE_KEY,
                           conversionFactor * getRuleValue( MIN_DRILL_ROW ));
    }
    //Max hole size
    checked = isRuleChecked( MAX_DRILL_ROW );
    profile.addBoolean( PROFILE_SECTION, MAX_DRILL_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           MAX_DRILL_VALUE_KEY,
                           conversionFactor * getRuleValue( MAX_DRILL_ROW ));
    }
    //Min Route Width
    checked = isRuleChecked( MIN_ROUTE_WIDTH_ROW );
    profile.addBoolean( PROFILE_SECTION, MIN_ROUTE_WIDTH_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           MIN_ROUTE_WIDTH_VALUE_KEY,
                           conversionFactor * getRuleValue( MIN_ROUTE_WIDTH_ROW ));
    }
    //Max Route Width
    checked = isRuleChecked( MAX_ROUTE_WIDTH_ROW );
    profile.addBoolean( PROFILE_SECTION, MAX_ROUTE_WIDTH_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           MAX_ROUTE_WIDTH_VALUE_KEY,
                           conversionFactor * getRuleValue( MAX_ROUTE_WIDTH_ROW ));
    }
    //Min Route Length
    checked = isRuleChecked( MIN_ROUTE_LENGTH_ROW );
    profile.addBoolean( PROFILE_SECTION, MIN_ROUTE_LENGTH_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           MIN_ROUTE_LENGTH_VALUE_KEY,
                           conversionFactor * getRuleValue( MIN_ROUTE_LENGTH_ROW ));
    }
    //Max Route Length
    checked = isRuleChecked( MAX_ROUTE_LENGTH_ROW );
    profile.addBoolean( PROFILE_SECTION, MAX_ROUTE_LENGTH_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           MAX_ROUTE_LENGTH_VALUE_KEY,
                           conversionFactor * getRuleValue( MAX_ROUTE_LENGTH_ROW ));
    }
    //Pad diameter
    checked = isRuleChecked( PAD_DIAMETER_ROW );
    profile.addBoolean( PROFILE_SECTION, PAD_DIAMETER_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           PAD_DIAMETER_VALUE_KEY,
                           conversionFactor * getRuleValue( PAD_DIAMETER_ROW ));
    }
    //simple checks
    profile.addBoolean( PROFILE_SECTION, SHORT_CIRCUIT_CHECK_KEY,
                        isRuleChecked( SHORT_CIRCUIT_ROW ));
    profile.addBoolean( PROFILE_SECTION, UNCONNECTED_PIN_CHECK_KEY,
                        isRuleChecked( UNCONNECTED_PIN_ROW ));
    profile.addBoolean( PROFILE_SECTION, EMPTY_NETS_CHECK_KEY,
                        isRuleChecked( EMPTY_NETS_ROW ));
    profile.addBoolean( PROFILE_SECTION, UNROUTED_TRACES_CHECK_KEY,
                        isRuleChecked( UNROUTED_TRACES_ROW ));
    profile.addBoolean( PROFILE_SECTION, SINGLE_CONNECTION_CHECK_KEY,
                        isRuleChecked( SINGLE_CONNECTION_ROW ));
    //annular ring
    checked = isRuleChecked( ANNULAR_RING_ROW );
    profile.addBoolean( PROFILE_SECTION, ANNULAR_RING_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           ANNULAR_RING_VALUE_KEY,
                           conversionFactor * getRuleValue( ANNULAR_RING_ROW ));
    }
    //acute angle
    checked = isRuleChecked( ACUTE_ANGLE_ROW );
    profile.addBoolean( PROFILE_SECTION, ACUTE_ANGLE_CHECK_KEY, checked );
    if ( checked ){
        profile.addDouble( PROFILE_SECTION,
                           ACUTE_ANGLE_VALUE_KEY,
                           getRuleValue( ACUTE_ANGLE_ROW ));
    }

  } //end of saveProfileSettings
  
  /**
   * Callback used when the user selects or de-selects a drc check box.
   * @param e
   */
  protected void dialogAction( final ActionEvent e ) {

    Object source = e.getSource();
    if ( source != null ){
      // Only rows added with a value field have an entry; for the others the lookup is null and
      // just the button state is updated.
      Object keyObject = valueFieldsByCheckBox.get( source );
      if ( keyObject != null ){
        ((CTextField)keyObject).setEditable( ((CCheckBox)source).isSelected());
      } //no else as some do not have associcated values
      //Now look for at least one checked box
      Enumeration e2 = checkBoxesByRow.elements();
      boolean itemChecked = false;
      while( e2.hasMoreElements()){
        CCheckBox checkBox = (CCheckBox)e2.nextElement();
        if ( checkBox.isSelected()){
          itemChecked = true;
          break;
        }
      }
      //Run DRC is only enabled while at least one check is selected
      getActionButtons()[ 0 ].setEnabled( itemChecked );
    } //no else, we do have a source
  } //end of dialogAction
  /**
   * Before closing the dialog we must check that all pertinent values
   * are not negative
   */
  private boolean validateInputs() {

    // Stops at the first bad field so only one warning is shown and focus lands on that field.
    boolean isOK = true;
    //we are only verifying those with values
    if ( isRuleChecked( PAD_TO_PAD_ROW )){
      isOK = isPositiveValue( getRuleField( PAD_TO_PAD_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
    if (isRuleChecked( PAD_TO_TRACE_ROW )){
      isOK = isPositiveValue( getRuleField( PAD_TO_TRACE_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
    
    if (isRuleChecked( TRACE_TO_TRACE_ROW )){
      isOK = isPositiveValue( getRuleField( TRACE_TO_TRACE_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
    if (isRuleChecked( COMP_TO_COMP_ROW )){
      isOK = isPositiveValue( getRuleField( COMP_TO_COMP_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    //Makes sure a non-negative integer is used
    if ( isRuleChecked( VIA_COUNT_ROW )){
      // Via count may be zero but must parse as a whole number.
      isOK = isIntegerAtLeast( getRuleField( VIA_COUNT_ROW ), 0 );
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
    if (isRuleChecked( MIN_DRILL_ROW )){
      isOK = isPositiveValue( getRuleField( MIN_DRILL_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
    if (isRuleChecked( MAX_DRILL_ROW )){
      isOK = isPositiveValue( getRuleField( MAX_DRILL_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    if (isRuleChecked( MIN_ROUTE_WIDTH_ROW )){
      isOK = isPositiveValue( getRuleField( MIN_ROUTE_WIDTH_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    if (isRuleChecked( MAX_ROUTE_WIDTH_ROW )){
      isOK = isPositiveValue( getRuleField( MAX_ROUTE_WIDTH_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    if (isRuleChecked( MIN_ROUTE_LENGTH_ROW )){
      isOK = isPositiveValue( getRuleField( MIN_ROUTE_LENGTH_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    if (isRuleChecked( MAX_ROUTE_LENGTH_ROW )){
      isOK = isPositiveValue( getRuleField( MAX_ROUTE_LENGTH_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
  
    if (isRuleChecked( PAD_DIAMETER_ROW )){
      isOK = isPositiveValue( getRuleField( PAD_DIAMETER_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    if (isRuleChecked( ANNULAR_RING_ROW )){
      isOK = isPositiveValue( getRuleField( ANNULAR_RING_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }

    if (isRuleChecked( ACUTE_ANGLE_ROW )){
      isOK = isPositiveValue( getRuleField( ACUTE_ANGLE_ROW ));
      if ( !isOK ){
        return isOK; //we are stopping at this
      }
    }
    //make sure that this is greater than 0
    isOK = isIntegerAtLeast( maxViolationField, 1 );
    return isOK;
  } //end of validateInputs

  /**
   * Checks to see whether the field contains a value that is not negative
   * @param fieldLocation - Location of the field to be checked
   * @return boolean
   */
  private boolean isPositiveValue( final CTextField fieldLocation ) {

    boolean isOK = true;
    try {
      double value = Util.parseDouble( fieldLocation.getText());
      // Zero is accepted; only negative or unparsable text is rejected.
      isOK = value < 0 ? false : true;
    } catch (ParseException e) {
      isOK = false;
    }
    if ( !isOK ){
      showValidationError( "ASKPOSITIVEVALUE", null, fieldLocation );
    }
    return isOK;
  } //end of isPositiveValue

  private boolean isIntegerAtLeast( final CTextField fieldLocation, 
                                    final int minValue ){

    boolean isOK = true;
    try {
      // Integer.valueOf rejects blank text and decimals with NumberFormatException, which counts
      // as invalid.
      int value = Integer.valueOf( fieldLocation.getText()).intValue();
      isOK = value < minValue ? false : true;
    } catch ( NumberFormatException e) {
      isOK = false;
    }
    if ( !isOK ){
      showValidationError( "ASKPOSITIVEINTEGER", null, fieldLocation );
    }
    return isOK;
  } //end of isIntegerAtLeast
  private void showValidationError(final String errorCode,
                                   final Object[] data,
                                   final CTextField erroredField ) {

    if ( errorCode != null ){
      showWarning( errorCode, data );
      if ( erroredField != null ){
        //highlight the offending value
        erroredField.requestFocus();
        erroredField.selectAll();
      }
    }

  } //end of showValidationError
  public DRCRequest buildRequest(){

    DRCRequest request = new DRCRequest();
    //convert from display units to the file's units
    double conversionFactor = getUnitsFactorToInternal();
    //Pad to Pad
    if ( isRuleChecked( PAD_TO_PAD_ROW )) {
      request.setMinClearancePadToPad( conversionFactor * getRuleValue( PAD_TO_PAD_ROW ));
    }
    //Pad to Trace
    if ( isRuleChecked( PAD_TO_TRACE_ROW )) {
      request.setMinClearancePadToTrace( conversionFactor * getRuleValue( PAD_TO_TRACE_ROW ));
    }
    //Trace to Trace
    if ( isRuleChecked( TRACE_TO_TRACE_ROW )) {
      request.setMinClearanceTraceToTrace( conversionFactor * getRuleValue( TRACE_TO_TRACE_ROW ));
    }
    //Component to Component
    if ( isRuleChecked( COMP_TO_COMP_ROW )) {
      request.setMinClearanceCompToComp( conversionFactor * getRuleValue( COMP_TO_COMP_ROW ));
    }
    //Via Count
    if ( isRuleChecked( VIA_COUNT_ROW )) {
      request.setMaxViaCount( getRuleCount( VIA_COUNT_ROW ));
    }
    //Min Drill Hole
    if ( isRuleChecked( MIN_DRILL_ROW )) {
      request.setMinDrillHoleSize( conversionFactor * getRuleValue( MIN_DRILL_ROW ));
    }
    //Max Drill Hole
    if ( isRuleChecked( MAX_DRILL_ROW )) {
      request.setMaxDrillHoleSize( conversionFactor * getRuleValue( MAX_DRILL_ROW ));
    }
    //Min Route width
    if ( isRuleChecked( MIN_ROUTE_WIDTH_ROW )) {
      request.setMinRouteWidth( conversionFactor * getRuleValue( MIN_ROUTE_WIDTH_ROW ));
    }
    //Max Route Width
    if ( isRuleChecked( MAX_ROUTE_WIDTH_ROW )) {
      request.setMaxRouteWidth( conversionFactor * getRuleValue( MAX_ROUTE_WIDTH_ROW ));
    }
    //Min Route Length
    if ( isRuleChecked( MIN_ROUTE_LENGTH_ROW )) {
      request.setMinRouteLength( conversionFactor * getRuleValue( MIN_ROUTE_LENGTH_ROW ));
    }
    //Max Route Length
    if ( isRuleChecked( MAX_ROUTE_LENGTH_ROW )) {
      request.setMaxRouteLength( conversionFactor * getRuleValue( MAX_ROUTE_LENGTH_ROW ));
    }
    //Pad Diameter
    if ( isRuleChecked( PAD_DIAMETER_ROW )) {
      request.setMinPadDia( conversionFactor * getRuleValue( PAD_DIAMETER_ROW ));
    }
    //Simple checks
    request.setShortCircuit( isRuleChecked( SHORT_CIRCUIT_ROW ));
    request.setUnconnectedPin( isRuleChecked( UNCONNECTED_PIN_ROW ));
    request.setEmptyNets( isRuleChecked( EMPTY_NETS_ROW ));
    request.setUnRoutedTraces( isRuleChecked( UNROUTED_TRACES_ROW ));
    request.setSingleConnection( isRuleChecked( SINGLE_CONNECTION_ROW ));

    //annular ring
    if ( isRuleChecked( ANNULAR_RING_ROW )) {
      // Annular ring is a length and takes the units factor; acute angle is passed as entered.
      request.setMinAnnularRing( conversionFactor * getRuleValue( ANNULAR_RING_ROW ));
    }
    //acute angle
    if ( isRuleChecked( ACUTE_ANGLE_ROW )) {
      request.setAcuteAngle( getRuleValue( ACUTE_ANGLE_ROW ));
    }
    //finally set the maximum number of violations
    request.setMaxViolations( parseFieldInt( maxViolationField ));
    //save off the conversion value to enable its application to returned values
    request.setUnitsFactor( 1 / conversionFactor );
    //and the string that describes it
    request.setUnitsString((String)unitsCombo.getCSelectedItem());
    return request;
  } //end of buildRequest

  /**
   * Rescales all length values shown in the dialog by the given factor
   * @param conversionFactor
   */
  private void applyUnitsFactor( final double conversionFactor ){

    //Pad to Pad
    scaleRuleValue( PAD_TO_PAD_ROW, conversionFactor );
    //Pad to Trace
    scaleRuleValue( PAD_TO_TRACE_ROW, conversionFactor );
    //Trace to Trace
    scaleRuleValue( TRACE_TO_TRACE_ROW, conversionFactor );
    //Component to Component
    scaleRuleValue( COMP_TO_COMP_ROW, conversionFactor );
    //min drill
    scaleRuleValue( MIN_DRILL_ROW, conversionFactor );
    //Max drill 
    scaleRuleValue( MAX_DRILL_ROW, conversionFactor );
    //Min Route width
    scaleRuleValue( MIN_ROUTE_WIDTH_ROW, conversionFactor );
    //Max Route width
    scaleRuleValue( MAX_ROUTE_WIDTH_ROW, conversionFactor );
    //Min Route length
    scaleRuleValue( MIN_ROUTE_LENGTH_ROW, conversionFactor );
    //Max Route length
    scaleRuleValue( MAX_ROUTE_LENGTH_ROW, conversionFactor );
    //Pad Diameter
    scaleRuleValue( PAD_DIAMETER_ROW, conversionFactor );
    //Annular Ring
    scaleRuleValue( ANNULAR_RING_ROW, conversionFactor );

  } //end of applyUnitsFactor
  /**
   * Multiplies a rule's value by the factor, if the value is valid
   * @param ruleRow
   * @param conversionFactor
   */
  private void scaleRuleValue( final int ruleRow, final double conversionFactor ) {

     // Empty or unparsable fields read as -1, so they are left as typed instead of being
     // overwritten with a scaled sentinel.
     double value = getRuleValue( ruleRow );
     if ( value >= 0 ) {
       setRuleValue( ruleRow, conversionFactor * value );
     }//no else as this value is not entered
  }  //end of scaleRuleValue

  /**
   * Returns the check box's selected state
   * @param ruleRow
   * @return boolean
   */
  private boolean isRuleChecked( final int ruleRow ) {

    Object keyObject = new Integer( ruleRow );
    Object checkBox = checkBoxesByRow.get( keyObject );
    boolean checked = false;
    if ( checkBox != null ){
      checked = ((CCheckBox)checkBox).isSelected();
    } //no else, then the return value is obviously false for not checked
    return checked;
  } //end of isRuleChecked

  /**
   *
   * @param ruleRow
   * @return CTextField - the rule's value field, or null if it has none
   */
  private CTextField getRuleField( final int ruleRow ) {

    Object keyObject = new Integer( ruleRow );
    Object checkBox = checkBoxesByRow.get( keyObject );

    if ( checkBox != null ){
      // Rows without a value field have no entry, so this yields null for them.
      return (CTextField)valueFieldsByCheckBox.get( checkBox );
    } //no else as we are returning null
    return null;
  } //end of getRuleField
  /**
   *
   * @param ruleRow
   * @return double - invalid is negative value such as -1
   */
  private double getRuleValue( final int ruleRow ) {

    return parseFieldDouble( getRuleField( ruleRow ));
  } //end of getRuleValue

  private double parseFieldDouble( final CTextField field ){

    if ( field != null ){
      try {
        return Util.parseDouble( field.getText());
      } catch (Exception e) {
        // -1 marks an empty, unparsable or missing field; callers treat any negative result as
        // "not entered".
        return -1;
      }
    } else {
      return -1;
    }
  } //end of parseFieldDouble
  /**
   *
   * @param ruleRow
   * @return int - invalid is negative value such as -1
   */
  private int getRuleCount( final int ruleRow) {

    return parseFieldInt( getRuleField( ruleRow ));
  } //end of getRuleCount
  private int parseFieldInt( final CTextField field ){

    if ( field != null ){
      try {
        return new Integer( field.getText()).intValue();
      } catch (Exception e) {
        // -1 is the invalid marker here too; validation runs before the save and the request so it
        // is not normally passed on.
        return -1;
      }
    } else {
      return -1;
    }
  }//end of parseFieldInt

  /**
   * Currently only responds to the change in selected item of an combo box.
   * @param e
   */
  public void itemStateChanged( final ItemEvent e ){

    if ( e.getSource() == unitsCombo ){
      int index = unitsCombo.getSelectedIndex();
      // No selection means no target units, so nothing is rescaled.
      if ( index < 0){//nothing is selected
        return;
      }
      // Combo indices line up with UNIT_CODES because createUnitsCombo adds one item per code in
      // array order; reordering either side breaks the mapping.
      int newUnits = UNIT_CODES[ index ];
      // Resolution of the file, needed by the conversion factors.
      int dpi = (int)getPerformer().getFileInfo().getInsertion().dpi.x;
      double oldConversionFactor =
        Util.getConversionFactor( previousUnits, dpi, getFileUnits());
      double newConversionFactor =
        Util.getConversionFactor( newUnits, dpi, getFileUnits());
      // Ratio of the new units factor to the old one, so each shown value is rescaled without
      // passing through file units. If the old factor is 2 and the new is 4, a field holding 1.5
      // becomes 3.
      double conversionFactor = newConversionFactor / oldConversionFactor;
      // Updated before rescaling so the next change measures from the units now shown.
      previousUnits = newUnits;
      //rescale the displayed values to the new units
      applyUnitsFactor( conversionFactor );
    }else {
      //no other action defined
      return;
    }
  } //end of itemStateChanged

  /**
   * Factor that converts a value in the selected display units into the file's own units, for
   * values sent to the DRC request.
   */
  private double getUnitsFactorToInternal () {

    int ourUnits = getFileUnits();
    int databaseUnits =UNIT_CODES[ unitsCombo.getSelectedIndex()];
    //resolution of the file
    int dpi = (int)getPerformer().getFileInfo().getInsertion().dpi.x;
    double conversionFactor =
      Util.getConversionFactor( ourUnits, dpi );
    //divide by the conversion factor of the selected units
    return conversionFactor /
           Util.getConversionFactor( databaseUnits, dpi, ourUnits );
  } //end of getUnitsFactorToInternal

  /**
   * Factor between the selected display units and the fixed reference code 2 used for stored
   * profile values, taking the file's resolution into account. Assumes the combo has a selection;
   * an index of -1 would fail the array lookup.
   */
  private double getDisplayUnitsFactor(){

    int databaseUnits = UNIT_CODES[ unitsCombo.getSelectedIndex()];
    //resolution of the file
    int dpi = (int)getPerformer().getFileInfo().getInsertion().dpi.x;
    double conversionFactor =
      Util.getConversionFactor( 2, dpi );
    //divide by the conversion factor of the selected units
    return conversionFactor /
           Util.getConversionFactor( databaseUnits, dpi, getFileUnits());
  } //end of getDisplayUnitsFactor

  private int getFileUnits() {

    // The insertion's units code decides which entry the combo preselects and is the target of all
    // conversions.
    int activeUnits = getPerformer().getFileInfo().getInsertion().units;
    //unknown units (65535) fall back to the default units code 1
    if ( activeUnits == 65535 ){
      activeUnits = 1;
    }
    return activeUnits;
  }
}// end of class
