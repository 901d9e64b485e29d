/*
 * Non-modal dialog that holds one tab for each measuring options panel and keeps exactly one of
 * them measuring at a time. addTab puts each panel both in the tabs vector and in the tabbed pane,
 * so an index means the same tab in both, and stateChanged relies on this to map a user's tab
 * switch back to that index. Geometry, point and reset calls go to whichever tab is selected.
 * close stops measuring on every tab, disposes it and drops the result listener.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Pan2DGeometry;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CChangeListener;
import com.melsanor.gui.CTabbedPane;
import com.melsanor.gui.GUIFactory;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Window;
import java.util.EventObject;
import java.util.Vector;

public class MeasureDialog2 extends VueBasicDialog implements CChangeListener {
  /**
   * buttonAction dispatches by position in this array: 0 resets the measurement, 1 closes the
   * dialog and 2 opens help.
   */
  private static final String [] BUTTON_LABELS   = {
      "RESET",   "CLOSE",   "HELP"
    }; // BUTTON_LABELS

  private CTabbedPane  tabbedPane           = null;
  private Vector       tabs                 = new Vector(10);
  /**
   * Index into tabs of the tab that is measuring. setSelectedTab keeps it in step with the tabbed
   * pane.
   */
  private int          selectedIndex        = 0;
  private PolygonSketchTool resultListener    = null;

  public MeasureDialog2(Window window) {
    this(window, "MEASURE");
  } // MeasureDialog2(Window)

  public MeasureDialog2 (Window window, String name) {
    super(window, name, null, BUTTON_LABELS, false);
    initTabbedPane ();
    // 2 is the Swing window constant for disposing the dialog when it is closed.
    setDefaultCloseOperation (2);
    setModal (false);
    // The dialog opens at the screen position of the performer's client area.
    setLocation (getPerformer ().getClientArea ().getLocationOnScreen ());
  } // MeasureDialog2(Window, String)

  protected void initTabbedPane () {
    this.tabbedPane = GUIFactory.createTabbedPane ();
    this.tabbedPane.setBorder (null);
    // The dialog listens to its own tabbed pane, so a tab switch made by the user reaches
    // stateChanged.
    this.tabbedPane.addChangeListener (this);
  } // initTabbedPane()

  public void addTab (MeasureOptionsPanel tab) {
    // A null tab is ignored, so tabs and pane stay the same length and getTab never returns null
    // for an index below getTabCount.
    if (tab != null) {
      this.tabs.addElement (tab);
      this.tabbedPane.add (tab.getRootPanel ());
    } // if
  } // addTab(MeasureOptionsPanel)

  public MeasureOptionsPanel getTab (int index) {
    // An out-of-range index returns null instead of throwing.
    if ((index >= 0) && (index < this.getTabCount ())) {
      return (MeasureOptionsPanel) this.tabs.elementAt (index);
    } // if
    return null;
  } // getTab(int)

  public int getTabCount () {
    return this.tabs.size ();
  } // getTabCount()

  public void addChangeListener (CChangeListener listener) {
    this.tabbedPane.addChangeListener (listener);
  } // addChangeListener(CChangeListener)

  protected void buildDialog () {
    super.buildDialog ();
    this.addToCenter (this.tabbedPane);
  } // buildDialog()

  public void openDialog (boolean reset) {
    this.openTab (0, reset);
  } // openDialog(boolean)

  public void openTab (int index, boolean reset) {
    // The dialog is shown first, so it is already visible when the selected tab starts measuring.
    this.show ();
    if (reset) {
      // On reset, the reset button at index 0 is disabled and every tab is marked modified before
      // a tab is selected.
      CButton button = this.getActionButton (0);
      if (button != null) {
        button.setEnabled (false);
      } // if
      for (int i=0; i<this.getTabCount (); i++) {
        this.getTab (i).setModified (true);
      } // for
    } // if
    this.selectTab (index);
  } // openTab(int, boolean)

  public void close () {
    // Tabs are stopped and disposed only while a performer is present. The listener is cleared and
    // the dialog closed in either case.
    if (this.getPerformer () != null) {
      for (int i=0; i<this.getTabCount (); i++) {
        this.getTab (i).setMeasuring (false);
        this.getTab (i).dispose ();
      } // for
    } // if
    this.resultListener = null;
    super.close ();
  } // close()

  protected void buttonAction (int buttonID) {
    switch (buttonID) {
      case 0:  this.performSelected ();  break;
      case 1:  this.close ();            break;
      case 2:  this.getFrame ().help (); break;
      default: super.buttonAction (buttonID);
    } // switch
  } // buttonAction(int)

  public void stateChanged (EventObject event) {
    Component current = this.tabbedPane.getSelectedComponent ();
    int count = this.tabbedPane.getTabCount ();
    for (int i=0; i<count; i++) {
      // Tabs were added to both lists in the same order, so the pane index of the selected
      // component is also its index in tabs. The chosen tab then reloads its measurement units.
      if (current == this.tabbedPane.getComponentAt (i)) {
        this.selectTab (i);
        this.getTab (i).loadMeasurementUnits ();
        break;
      } // if
    } // for
  } // stateChanged(EventObject)

  public void selectTab (int index) {
    // The currently selected tab's modified flag is passed along with the new index.
    this.setSelectedTab (index, this.getSelectedTab ().isModified ());
  } // selectTab(int)

  public void setSelectedTab (int index, boolean enable) {
    // The previously selected tab stops measuring before the new one starts, so at most one tab
    // measures at a time.
    if (this.getSelectedTab () != null) {
      this.getSelectedTab ().setMeasuring (false);
    } // if
    // An out-of-range index falls back to the first tab. For example, index 5 with three tabs
    // selects index 0.
    if ((index < 0) || (index >= this.getTabCount ())) {
      index = 0;
    } // if
    this.selectedIndex = index;
    this.tabbedPane.setSelectedIndex (index);
    this.getSelectedTab ().setMeasuring (true);
  } // setSelectedTab(int, boolean)

  public int getSelectedIndex () {
    return this.selectedIndex;
  } // getSelectedIndex()

  public MeasureOptionsPanel getSelectedTab () {
    return this.getTab (this.getSelectedIndex ());
  } // getSelectedTab()

  /**
   * This override is empty, so no background is painted.
   */
  public void paintBackground (Graphics context) {
  } // paintBackground(Graphics)

  /**
   * The reset button clears the measurement of the selected tab only, not of the other tabs.
   */
  public void performSelected () {
    this.getSelectedTab ().resetMeasurement ();
  } // performSelected()

  public void setGeometry (Pan2DGeometry geom) {
    this.getSelectedTab ().setGeometry (geom);
  } // setGeometry(Pan2DGeometry)

  public Pan2DGeometry getGeometry () {
    return this.getSelectedTab ().getGeometry ();
  } // getGeometry()

  public void setSelectedItems (Vector items, boolean clear) {
    this.getSelectedTab ().setSelectedPoints (items, clear);
  } // setSelectedItems(Vector, boolean)

  public void setItems (Vector items) {
    this.getSelectedTab ().applyPoints (items);
  } // setItems(Vector)

  public void setResultListener (PolygonSketchTool tool) {
    this.resultListener = tool;
  } // setResultListener(PolygonSketchTool)

  public PolygonSketchTool getResultListener () {
    return this.resultListener;
  } // getResultListener()
} // class MeasureDialog2

// end of file
