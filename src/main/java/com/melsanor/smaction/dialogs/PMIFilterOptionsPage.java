package com.melsanor.smaction.dialogs;

import com.melsanor.common.Configuration;
import com.melsanor.common.PMIProfile;
import com.melsanor.common.SMConfiguration;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.CTriStateCheckBox;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.util.Util;
import com.melsanor.vueaction.dialogs.CompositePropertyPage;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.jgoodies.forms.builder.DefaultFormBuilder;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

public class PMIFilterOptionsPage extends CompositePropertyPage {
	
	private CTable pmiTable;
	private FilterTableModel tableModel;
	private CRadioButton nativeRadio;
	private CRadioButton radio3D;
	private CRadioButton flatRadio;
	
	//misc
	private boolean readOnly = false;
	private Component page = null;
	private Configuration configuration = null;

	/**
	 * Constructor
	 */
	public PMIFilterOptionsPage(VueBasicDialog dialog) {
		super(dialog);
		buildControls();
	}
	
	/**
	 * Builds and configures components
	 */
	private void buildControls() {		
		this.pmiTable = GUIFactory.createTable();
		this.pmiTable.setColumnReorderingAllowed(false);
		setupTable();
		
		CButtonGroup btnGrp = GUIFactory.createButtonGroup();
		this.nativeRadio = getDialog().buildRadioButton("NATIVESETTINGS", btnGrp, null);
		this.radio3D = getDialog().buildRadioButton("3D", btnGrp, null);
		this.flatRadio = getDialog().buildRadioButton("FLATTOSCREEN", btnGrp, null);
	}
	
	@Override
	public String getName() {
		return getResource("PMI");
	}
	
	@Override
	public String getTitle() {
		return getResource("3D-PMI");
	}
	
	@Override
	public void updateProperties(){		
		saveFilterSettings();
		
		//save the PMI rendering style
		SMConfiguration smConfig = configuration.getSMConfiguration();
		// These codes must match the cases in setConfiguration. If no radio button is selected,
		// the stored style is left unchanged.
		if (nativeRadio.isSelected()) {
			smConfig.setPmiRenderingStyle(0);
		} else if (radio3D.isSelected()) {
			smConfig.setPmiRenderingStyle(0x200000);
		} else if (flatRadio.isSelected()) {
			smConfig.setPmiRenderingStyle(0x100000);
		}
	}

	@Override
	public Component getPage() {
		if (page != null) {
			return page;
		}
		
		//Set the layout
		FormLayout layout = new FormLayout("6dlu, default:grow, 10dlu, default:grow");
		DefaultFormBuilder builder = new DefaultFormBuilder(layout);
		builder.setLeadingColumnOffset(1);
		builder.setDefaultDialogBorder();

		builder.appendSeparator(getResource("PMI_FILTERING"));
		builder.nextLine();
		CScrollPane scrollPane = buildScrollPane();
		builder.append((Component) scrollPane, 3);
		builder.appendSeparator(getResource("PMI_TEXT_RENDERING_STYLE"));
		builder.append((Component) nativeRadio, (Component) radio3D);
		builder.nextLine();
		builder.append((Component) flatRadio);
		
		page = builder.getPanel();
		return page;
	}
	
	/**
	 * Returns the preconfigured CScrollPane component that contains the table.
	 */
	private CScrollPane buildScrollPane() {
		CScrollPane sp = GUIFactory.createScrollPane(pmiTable);
		sp.setOpaque(true);
		// The table's parent is the scroll pane viewport, which exists only after
		// createScrollPane. Its background is set so the empty area below the rows is white.
		sp.setPreferredSize(new Dimension(285, 235));
		((Component) pmiTable).getParent().setBackground(Color.white);
		
		return sp;
	}
	
	/**
	 * Creates the initial table model for the table and configures it to look
	 * a particular way.
	 */
	private void setupTable() {
		//Create the model
		String[] colTitles = new String[] {
			getResource("TYPE"),
			getResource("TREE"),
			getResource("VIEW")
		};
		tableModel = new FilterTableModel(colTitles, createEntries());
		pmiTable.setModel(tableModel);

		//Set the selection mode
		pmiTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
		pmiTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		
		//Create the tri state check boxes for the header
		CTriStateCheckBox treeHeaderCBox = GUIFactory.createTriStateCheckBox();
		treeHeaderCBox.setText(getResource("TREE"));
		CTriStateCheckBox viewHeaderCBox = GUIFactory.createTriStateCheckBox();
		viewHeaderCBox.setText(getResource("VIEW"));
		
		//Set the header.
		pmiTable.setHeaderAutoCheck(true);
		pmiTable.setColumnTitles(new Object[] {
			getResource("TYPE"),
			treeHeaderCBox,
			viewHeaderCBox
		});
		
		//Set the column widths
		pmiTable.setPreferredColumnWidth(0, 150);
		pmiTable.setPreferredColumnWidth(1, 60);
		pmiTable.setPreferredColumnWidth(2, 60);
	}
	
	/**
	 * Creates the array of PMIEntry objects based on the filter settings
	 * of the 3D model.
	 * @return The table data.
	 */
	private PMIEntry[] createEntries() {
		boolean[] treeVis = null;
		int[] viewVis = null;
		if (getActiveBean().is3dPage()) {
			VueEntityAttributes attribs = get3DController().getVueEntity().getEntityAttributes();
			treeVis = (boolean[])attribs.getEffectiveAttribute(
				VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
		}
		
		// Values not taken from the 3D model attributes fall back to the active bean's PMI
		// profile.
		if (treeVis == null || viewVis == null) {
			PMIProfile profile = new PMIProfile();
			profile.setProfile(getActiveBean().getProfile());
			if (treeVis == null) {
				treeVis = profile.getTreeVisibility();
			}
			if (viewVis == null) {
				viewVis = profile.getViewVisibility();
			}
		}
		
		// Row count is the longer of the two visibility arrays. Missing tree entries default to
		// visible and missing view entries to state 2.
		PMIEntry[] pmiEntries = new PMIEntry[Math.max(viewVis.length, treeVis.length)];
		for (int i = 0; i < pmiEntries.length; i++) {
			boolean visible = i < treeVis.length ? treeVis[i] : true;
			int viewState = i < viewVis.length ? viewVis[i] : 2;
			pmiEntries[i] = new PMIEntry(i, getEntryName(i), new Boolean(visible),
				new Integer(viewState));
		}
		return pmiEntries;
	}
	
	/**
	 * Returns the i18n version of the entry type.  Turns the int type into 
	 * a String based on the type's name.
	 * @param i The entry type.
	 * @return The name representing the entry type.
	 */
	private String getEntryName(int i) {
		// Index order must match the visibility arrays from PMIProfile. Indexes beyond 14 get an
		// empty name.
		switch (i) {
			case 0:
				return getResource("COORDINATE_SYSTEMS");
			case 1:
				return getResource("DATUM_FEATURE_SYMBOLES");
			case 2:
				return getResource("DATUM_TARGETS");
			case 3:
				return getResource("DIMENSIONS");
			case 4:
				return getResource("FEATURE_CONTROL_FRAMES");
			case 5:
				return getResource("LINE_WELDS");
			case 6:
				return getResource("LOCATORS");
			case 7:
				return getResource("NOTES");
			case 8:
				return getResource("REFERENCE_GEOMETRY");
			case 9:
				return getResource("SPOT_WELDS");
			case 10:
				return getResource("SURFACE_FINISHES");
			case 11:
				return getResource("WIRES");
			case 12:
				return getResource("CAPTURES");
			case 13:
				return getResource("VIEWS");
			case 14:
				return getResource("REFERENCES");
			default:
				return "";
		}
	}
	
	@Override
	public void setConfiguration(Configuration configuration) {
		this.configuration = configuration;
		SMConfiguration smConfig = this.configuration.getSMConfiguration();
		int pmiRndr = smConfig.getPmiRenderingStyle();
		// Any other stored style selects no radio button, and updateProperties then leaves the
		// style as it was.
		switch (pmiRndr) {
			case 0:
				nativeRadio.setSelected(true);
				break;
			case 0x100000:
				flatRadio.setSelected(true);
				break;
			case 0x200000:
				radio3D.setSelected(true);
				break;
		}
	}

	/**
	 * Saves the table model's values to the attributes.
	 */
	private void saveFilterSettings() {
		//Create tree and view visibility arrays
		PMIEntry[] entries = tableModel.getEntries();
		// One slot for each of the 15 PMI types named in getEntryName. Types with no table row
		// keep the defaults: tree visible, view state 2.
		boolean[] treeVis = new boolean[15];
		int[] viewVis = new int[15];
		for (int i = 0; i < 15; i++) {
			treeVis[i] = true;
			viewVis[i] = 2;
		}
		for (int i = 0; i < entries.length; i++) {
			// Entries are indexed by their own type index, not by row position, so a sorted table
			// still writes to the right slot.
			treeVis[entries[i].getIndex()] = entries[i].getVisible().booleanValue();
			viewVis[entries[i].getIndex()] = entries[i].getViewState().intValue();
		}
		
		PMIProfile profile = new PMIProfile();
		profile.setProfile(getActiveBean().getProfile());
		boolean equals = false;
		boolean[] oldTreeVis = profile.getTreeVisibility();
		int[] oldViewVis = profile.getViewVisibility();
		// If both arrays match the profile, nothing is written, and the profile and 3D attributes
		// are left untouched.
		equals = Util.equals(oldTreeVis, treeVis);
		equals &= Util.equals(oldViewVis, viewVis);
		if (equals) {
			return;
		}
		
		//Write the new values to the profile
		profile.setTreeVisibility(treeVis);
		profile.setViewVisibility(viewVis);
		profile.writeProfile(getActiveBean().getProfile());
		
		//Update the 3D model attributes as well.
		if (getActiveBean().is3dPage()) {
			VueEntityAttributes attribs = get3DController().getVueEntity().getEntityAttributes();
			boolean[] oldVis = (boolean[])attribs.getUserAttribute(
				VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY);
			// The tree attribute is set only when it changes, while the view attribute is always
			// set.
			if (!Util.equals(oldVis, treeVis)) {
				attribs.setUserAttribute(VueModelAttributes.ATTRIB_PMI_TREE_VISIBILITY, treeVis);
			}
			attribs.setUserAttribute(VueModelAttributes.ATTRIB_PMI_VIEW_VISIBILITY, viewVis);
		}
	}
	
	/**
	 * Returns the active VueBean.
	 * @return The active VueBean.
	 */
	private VueBean getActiveBean() {
		return getDialog().getFrame().getActiveView().getVueBean();
	}
	
	/**
	 * Returns the Vue3DController of the active vuebean.
	 * @return The Vue3DController of the active vuebean.
	 */
	private Vue3DController get3DController() {
		VueBean bean = getActiveBean();
		return bean.getController().get3DController();
	}
	
	/**
	 * Disables the components on the page.
	 */
	@Override
	public void setReadOnly(boolean readOnly) {
		pmiTable.setEnabled(!readOnly);
		nativeRadio.setEnabled(!readOnly);
		radio3D.setEnabled(!readOnly);
		flatRadio.setEnabled(!readOnly);
		this.readOnly = readOnly;
	}
	
	/**
	 * Class that will represent the information that is displayed in the table.
	 */
	private class PMIEntry {
		private int index;
		private String name;
		private Boolean visible;
		private Integer viewState;
		
		/**
		 * Constructor
		 */
		public PMIEntry(int i, String n, Boolean visible, Integer viewState) {
			this.index = i;
			this.name = n;
			this.visible = visible;
			this.viewState = viewState;
		}
		
		/**
		 * Returns the index.
		 * @return The index.
		 */
		public int getIndex() {
			return this.index;
		}
		
		/**
		 * Returns the name.
		 * @return The name.
		 */
		public String getName() {
			return this.name;
		}
		
		/**
		 * Returns the visibility.
		 * @return The visibility.
		 */
		public Boolean getVisible() {
			return this.visible;
		}
		
		/**
		 * Sets the visibility.
		 * @param visible The visibility.
		 */
		public void setVisible(Boolean visible) {
			this.visible = visible;
		}
		
		/**
		 * Returns the view state.
		 * @return The view state.
		 */
		public Integer getViewState() {
			return this.viewState;
		}
		
		/**
		 * Sets the view state, unless the current state is 3 (not settable).
		 * @param newViewState The view state.
		 */
		public void setViewState(Integer newViewState) {
			if (viewState.intValue() != 3) {
				this.viewState = newViewState;
			}
		}
	}
	
	/**
	 * Class used as a table model for the pmi entries.
	 */
	private class FilterTableModel implements CSortableTableModel {
		
		//Constants
		public static final int COL_TYPE = 0;
		public static final int COL_TREE = 1;
		public static final int COL_VIEW = 2;
		
		//members
		private String[] columnNames;
		private PMIEntry[] entries;
		
		/**
		 * Constructor.
		 * @param colNames The names of the columns.
		 * @param entries The entries to populate the table.
		 */
		public FilterTableModel(String[] colNames, PMIEntry[] entries) {
			this.columnNames = colNames;
			this.entries = entries;
		}
		
		@Override
		public Object getValueAt(int rowIndex, int columnIndex) {
			switch (columnIndex) {
				case COL_TYPE:
					return entries[rowIndex].getName();
				case COL_TREE:
					return entries[rowIndex].getVisible().booleanValue() ? Boolean.TRUE : Boolean.FALSE;
				case COL_VIEW:
					Integer viewState = entries[rowIndex].getViewState();
					// State 3 is shown as an empty cell. States 0 to 2 are shown as a tri-state
					// checkbox in the matching state.
					if (viewState.intValue() == 3) {
						return "";
					} else {
						CTriStateCheckBox cBox = GUIFactory.createTriStateCheckBox();
						cBox.setTriStateEditMode(true);
						switch (viewState.intValue()) {
							case 0:
								cBox.setState(0);
								break;
							case 1:
								cBox.setState(1);
								break;
							case 2:
								cBox.setState(2);
								break;
						}
						return cBox;
					}
				default:
					return null;
			}
		}

		@Override
		public Object getComparableValueAt(int rowIndex, int columnIndex) {
			return getValueAt(rowIndex, columnIndex);
		}
		
		/**
		 * Returns the view state for the given row in the table.
		 * @param rowIndex The table row.
		 * @return The view state.
		 */
		public int getViewStateAt(int rowIndex) {
			return entries[rowIndex].getViewState();
		}
		
		/**
		 * Returns the visible state for the given row in the table.
		 * @param rowIndex The table row.
		 * @return The visible state.
		 */
		public boolean isVisibleAt(int rowIndex) {
			return entries[rowIndex].getVisible();
		}
		
		@Override
		public void setValueAt(Object value, int rowIndex, int columnIndex) {
			// The value must be a Boolean, Integer or CTriStateCheckBox. Anything else is ignored,
			// so the tree column cast only meets Booleans.
			if (readOnly) {
				return;
			}
			//make sure the value is a Boolean, an Integer or a CTriStateCheckBox
			if (!(value instanceof Boolean) && 
				!(value instanceof Integer) && 
				!(value instanceof CTriStateCheckBox)) {
					return;
			}
			switch (columnIndex) {
				case COL_TYPE:
					//do nothing, cannot set property
					break;

				case COL_TREE:
					entries[rowIndex].setVisible((Boolean)value);
					break;
					
				case COL_VIEW:
					// Rejects edits to rows whose view state is 3.
					if (isCellEditable(rowIndex, columnIndex)) {
						if (value instanceof CTriStateCheckBox) {
							entries[rowIndex].setViewState(new Integer(((CTriStateCheckBox)value).getState()));
						} else {
							entries[rowIndex].setViewState((Integer)value);
						}
					}
					break;
			}
		}

		@Override
		public int getColumnCount() {
			return columnNames.length;
		}

		@Override
		public int getRowCount() {
			return entries.length;
		}

		@Override
		public String getColumnName(int columnIndex) {
			return columnNames[columnIndex];
		}

		@Override
		public Class getColumnClass(int columnIndex) {
			// The column class is taken from row 0, so the table must have at least one row. The
			// view column reports the class of whatever row 0 returns.
			return getValueAt(0, columnIndex).getClass();
		}

		@Override
		public boolean isCellEditable(int rowIndex, int columnIndex) {
			if (readOnly) {
				return false;
			}
			if (columnIndex == COL_TREE) {
				return true;
			} else if (columnIndex == COL_VIEW) {
				return entries[rowIndex].getViewState().intValue() != 3;
			} else {
				return false;
			}
		}

		@Override
		public boolean sortable(int columnIndex) {
			return columnIndex == COL_TYPE;
		}

		@Override
		public boolean compare(Object first, Object second) {
			// Returns true when first should sort at or before second. Nulls sort first, and checked
			// Booleans sort before unchecked ones.
			if (first == null) {
				return true;
			} else if (second == null) {
				return false;
			} else {
				if (first instanceof String && second instanceof String) {
					return ((String)first).compareTo((String)second) <= 0;
				} else if (first instanceof Boolean && second instanceof Boolean) {
					//compare the booleans - checked comes first
					boolean isT1 = ((Boolean)first).booleanValue();
					boolean isT2 = ((Boolean)second).booleanValue();
					if (isT1 == isT2) {
						return true;
					} else {
						return isT1;
					}
				} else {
					return true;
				}
			}
		}

		@Override
		public void setOrder(int[] order) {
			// order[i] is the old row index placed at row i. An array of a different length leaves
			// the order unchanged.
			if (order.length != entries.length) {
				//they should be the same length, if not do not set the order
				return;
			}
			PMIEntry[] newEntries = new PMIEntry[entries.length];
			for (int i = 0; i < order.length; i++) {
				newEntries[i] = entries[order[i]];
			}
			entries = newEntries;
		}
		
		/**
		 * Handles updating the table values when header check box
		 * has been checked.
		 * @param col The column of the check box.
		 */
		public void checkColumn(int col) {
			switch (col) {
				case COL_TYPE:
					//Do nothing.
					break;
				case COL_TREE:
					for (int i = 0; i < entries.length; i++) {
						entries[i].setVisible(Boolean.TRUE);
					}
					break;
				case COL_VIEW:
					// Checking the header sets every view state to 1, and unchecking sets it to 0.
					// Rows in state 3 keep it.
					Integer checked = new Integer(1);
					for (int i = 0; i < entries.length; i++) {
						entries[i].setViewState(checked);
					}
					break;
			}
		}
		
		/**
		 * Handles updating the table values when the header check box
		 * has been unchecked.
		 * @param col The column of the check box.
		 */
		public void uncheckColumn(int col) {
			switch (col) {
				case COL_TYPE:
					//Do nothing.
					break;
				case COL_TREE:
					for (int i = 0; i < entries.length; i++) {
						entries[i].setVisible(Boolean.FALSE);
					}
					break;
				case COL_VIEW:
					Integer checked = new Integer(0);
					for (int i = 0; i < entries.length; i++) {
						entries[i].setViewState(checked);
					}
					break;
			}
		}
		
		/**
		 * Handles updating the table values when the column has been reset
		 * in the header check box.
		 * @param col The column of the check box.
		 */
		public void resetColumn(int col) {
			switch (col) {
				case COL_TYPE:
				case COL_TREE:
					//do nothing
					break;
				case COL_VIEW:
					//view must be set back to default
					Integer checked = new Integer(2);
					for (int i = 0; i < entries.length; i++) {
						entries[i].setViewState(checked);
					}
					break;
			}
		}
		
		/**
		 * Returns the array of entries.
		 * @return The array of entries.
		 */
		public PMIEntry[] getEntries() {
			return this.entries;
		}
	}

}
