/*
 * Builds and refreshes a dialog page that lists the attributes of one selected 3D entity in a
 * read-only, sortable table. A refresh takes the first entity of the current selection. That
 * selection is narrowed by an optional entity filter, or replaced by the controller's current
 * entity when nothing is selected. Then, on the UI thread, the refresh loads the entity's
 * attributes, rebuilds the table panel and swaps it into the page. Rows come from the entity's
 * type definition: only displayable attributes with a value are listed, some values are turned
 * into readable text, and some are dropped or expanded into extra rows.
 */
package com.melsanor.smaction.dialogs;

import com.melsanor.core.PAN_LAYER;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityDefinition;
import com.melsanor.jvue3d.VueEntityDefinitionAttribute;
import com.melsanor.smaction.search.PmiSearchHelper;
import com.melsanor.util.Units;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Insets;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.List;
import java.util.Vector;

import javax.swing.JTable;

/**
 * <code> AttributesPage </code> presents information about 3D entities that
 * are selected in the active 3D view.
 * This data is presented in a tabular format using a
 * CTable.
 *
 */
public class AttributesPage {

	private static final int NAME_COLUMN_WIDTH = 150;
	private static final int TYPE_COLUMN_WIDTH = 75;
	private static final int VALUE_COLUMN_WIDTH = 700;

	/**
	 * Shared by every instance and overwritten from the old table on each rebuild, so resized
	 * columns keep their widths in the next table and on other pages.
	 */
	private static int nameColumnWidth = NAME_COLUMN_WIDTH;
	private static int typeColumnWidth = TYPE_COLUMN_WIDTH;
	private static int valueColumnWidth = VALUE_COLUMN_WIDTH;

	private Object[] columnTitles = null;
	private VueBasicDialog dialog = null;
	private EntityFilter entityFilter = null;
	private CPanel page = null;
	private CPanel attributesPanel = null;
	private CTable table = null;

    /**
     * Creates a new <code> AttributesPage </code> instance.
     */
	public AttributesPage(VueBasicDialog dialog) {
		this.dialog = dialog;
		columnTitles = new Object[] {dialog.getResource("NAME"),
									 dialog.getResource("DATA_TYPE"),
									 dialog.getResource("VALUE")};
	}

    /**
     * Returns the page.
     */
	public CPanel getPage() {
		if (page == null) {
			// Created lazily on first request; refresh also goes through here, so the page exists
			// before a panel is added to it.
			page = GUIFactory.createPanel(new BorderLayout());
			page.setBorder(GUIFactory.createEmptyBorder(new Insets(5, 5, 5, 5)));
		}
		return page;
	}

	private CPanel createEntityPanel(VueEntity entity) {
		CPanel panel = GUIFactory.createPanel(new BorderLayout(10, 10));
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(10, 10, 10, 10)));
		List al = getAttributeList(entity);
		AttributesModel model = new AttributesModel(columnTitles, al);
		// Replaces the table field, which refresh reads to save column widths before the next
		// rebuild, so the field must refer to the table inside the current attributesPanel.
		table = GUIFactory.createTable();
		table.setModel(model);
		table.setPreferredColumnWidth(0, nameColumnWidth);
		table.setPreferredColumnWidth(1, typeColumnWidth);
		table.setPreferredColumnWidth(2, valueColumnWidth);
		// 0: no automatic column resizing
		table.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
		table.setColumnReorderingAllowed(true);
		table.setRowSelectionAllowed(true);
		table.setColumnTitles(columnTitles);

		CScrollPane scrollPane = GUIFactory.createScrollPane();
		scrollPane.setOpaque(true);
		scrollPane.setViewportView((Component) table);
		panel.add((Component) scrollPane, "Center");
		String entityLabel = PmiSearchHelper.getEntityLabel(entity.getType(), entity.getSubType());
		// "First" places the heading above the table: the entity's string followed by its type
		// label in angle brackets.
		panel.add((Component) GUIFactory.createLabel(entity.toString() + " <" + entityLabel + ">:"), "First");
		return panel;
    }

	private void refresh() {
        if (this.getBean().getController().get3DController() == null) {
        	return;
        }

        VueEntity[] selected = getSelectedEntities();
       	// Only the first entity is ever shown. A missing controller, an empty or null selection,
       	// or a null first entry leaves the current panel unchanged.
       	if (selected == null || selected.length == 0 || selected[0] == null) {
        	return;
       	}

        // The entity is captured in a final local because the panel is rebuilt later on the UI
        // thread through invokeLater.
        final VueEntity entity = selected[0];

        GUIFactory.getUtilities().invokeLater(new Runnable() {
    		public void run() {
    			CPanel page = getPage();
    			VueEntity[] selected = {entity};
    			// Makes the entity's attributes available before createEntityPanel reads them
    			// through getAttributeList.
    			getBean().getController().get3DController().ensureEntityAttributes(selected);
    			// Widths are copied from the outgoing table before it is removed, so a user's
    			// resizing survives the rebuild; on the first refresh there is no panel yet and
    			// the stored widths apply.
    			if (attributesPanel != null) {
    				nameColumnWidth = table.getColumnWidth(0);
    				typeColumnWidth = table.getColumnWidth(1);
    				valueColumnWidth = table.getColumnWidth(2);
    				page.remove((Component) attributesPanel);
    			}
    			attributesPanel = createEntityPanel(entity);
    			page.add((Component) attributesPanel, "Center");
    			// After swapping children, validate lays out the new panel and repaint draws it.
    			page.validate();
    			page.repaint();
    		}
    	});
    }

    private String getTypeName(VueEntityDefinitionAttribute att) {
    	String typeName = "OTHER";
		byte type = att.getType();
		// bits above the low seven mark a vector attribute
		boolean vector = (type & ~0x7f) != 0;
		// Only the low seven bits choose the name. For example, 0x8C is a vector with base 12,
		// giving "STRING (vector)", and unlisted codes such as 15 stay "OTHER".
		type = (byte)(type & 0x7f);
		switch (type) {
			case 0:
				typeName = "NONE";
	    		break;
			case 1:
				typeName = "INT";
	    		break;
			case 2:
				typeName = "LONG";
	    		break;
			case 3:
				typeName = "SHORT";
	    		break;
			case 4:
				typeName = "CHAR";
	    		break;
			case 5:
				typeName = "UINT";
	    		break;
			case 6:
				typeName = "ULONG";
	    		break;
			case 7:
				typeName = "USHORT";
	    		break;
			case 8:
				typeName = "UCHAR";
	    		break;
			case 9:
				typeName = "DOUBLE";
	    		break;
			case 10:
				typeName = "FLOAT";
	    		break;
			case 11:
				typeName = "BOOLEAN";
	    		break;
			case 12:
				typeName = "STRING";
	    		break;
			case 13:
				typeName = "WCHAR";
	    		break;
			case 14:
				typeName = "WSTRING";
	    		break;
			case 16:
				typeName = "POINT";
	    		break;
			case 19:
				typeName = "COLOR";
	    		break;
			case 80:
				typeName = "PHYSICAL DENSITY";
	    		break;
			case 75:
				typeName = "PHYSICAL ANGLE";
	    		break;
			case 85:
				typeName = "PHYSICAL INTERTIA";
	    		break;
			case 68:
				typeName = "PHYSICAL_LENGTH";
	    		break;
			case 83:
				typeName = "PHYSICAL MASS";
	    		break;
			case 69:
				typeName = "PHYSICAL AREA";
	    		break;
			case 70:
				typeName = "PHYSICAL VOLUME";
	    		break;
		}
		if (vector)
			typeName = typeName + " (vector)";
		return typeName;
    }

    private List getAttributeList(VueEntity entity) {
		boolean DEBUG = false;
    	List rtnList = new ArrayList();
		VueEntityAttributes att = entity.getEntityAttributes();
		// An entity without attributes, without a definition for its type label, or without an
		// attribute enumeration yields an empty list rather than null.
		if (att == null)
			return rtnList;
		String entityLabel = PmiSearchHelper.getEntityLabel(entity.getType(), entity.getSubType());
		VueEntityDefinition definition = getBean().getController().get3DController().getEntityDefinition(entityLabel);
		if (definition == null)
			return rtnList;

		Enumeration attDefinitions = definition.getAttributes();
		if (attDefinitions == null)
			return rtnList;
		while (attDefinitions.hasMoreElements()) {
			VueEntityDefinitionAttribute attDefinition = (VueEntityDefinitionAttribute)attDefinitions.nextElement();
			if (DEBUG) {
				System.out.println("AttributesPage.getAttributes: " + attDefinition.getDisplayName() + " (" + attDefinition.getName()
								   + "), type=" + attDefinition.getType() + ", type name=" + getTypeName(attDefinition));
			}
			boolean displayable = attDefinition.isDisplayable();
			// Non-displayable attributes and the file-properties attribute never produce rows.
			if ( displayable != false ) {
				if( attDefinition.getName().equals( VueEntityAttributes.ATTRIB_FILE_PROPERTIES ) ) {
					continue;
				}
				Object val = att.getEffectiveAttribute(attDefinition.getName());
				byte type = attDefinition.getType();
				boolean isRenderMode = VueEntityAttributes.ATTRIB_RENDERMODE.equals( attDefinition.getName() );
				// Render mode is listed even without a value, since getRenderModeName treats a
				// missing value as mode 1.
				if (val != null || isRenderMode) {
					String data = "";
					if ( isRenderMode ) {
						data = getRenderModeName( val );
					}
					else if ((VueEntityAttributes.ATTRIB_COLOR.equals( attDefinition.getName() ) )
                        && (val instanceof Color)) {
						// Colors are shown as an RGB triple; the alpha component is left out.
						Color color = (Color) val;
                        int red = color.getRed();
                        int green = color.getGreen();
                        int blue = color.getBlue();
						data = "(" + red + ", " + green + ", " + blue +")";
					}
					else if ( VueEntityAttributes.ATTRIB_LAYERINDEX.equals(attDefinition.getName())) {
						// The layer index adds its own rows and sets data to null so the generic
						// add below is skipped. A non-negative index gives an index row, plus a
						// STRING-typed "Layer" row with the layer's name when the index falls
						// inside the bean's layer list and that layer exists.
						data = null;
						if (val != null && val instanceof Integer) {
							int layerIndex = ((Integer)val).intValue();
							if (layerIndex >= 0) {
								rtnList.add(new Attribute(attDefinition.getDisplayName(), type, val.toString()));
								PAN_LAYER[] layers = this.getBean().getLayersState();
								if (layers != null && layerIndex < layers.length) {
									PAN_LAYER layer = layers[layerIndex];
									if (layer != null) {
										rtnList.add(new Attribute("Layer", (byte) 12, layer.getName()));
									}
								}
							}
						}

					}
					else if( VueEntityAttributes.ATTRIB_MESHRESOLUTION.equals( attDefinition.getName() ) ) {
						if( ( val instanceof Number ) ) {
							final Number num = ( Number )val;
							// Codes 0 to 3 become Low, Medium, High and Very High; any other code,
							// or a non-numeric value, leaves data empty and falls back to the
							// value's own text.
							switch( num.intValue() ) {
								case 0 :
									data = "Low";
									break;
								case 1 :
									data = "Medium";
									break;
								case 2 :
									data = "High";
									break;
								case 3 :
									data = "Very High";
									break;
								default :
									break;
							}
						}
						if( data == null || data.length() == 0 ) {
							data = val.toString();
						}
					}
					else if ( VueEntityAttributes.ATTRIB_DENSITY.toString().equalsIgnoreCase( attDefinition.getName() ) ) {
										// A null data value drops the density row from the table.
										data = null;
					}
					else if ( VueEntityAttributes.ATTRIB_DENSITY_VALUE.toString().equalsIgnoreCase( attDefinition.getName() ) ) {
						int m_type = entity.getSMType();
						// For SM type 5, the value gets a unit string built from the first two
						// entries of the density units. Without units, data stays empty and the
						// row is listed with a blank value.
						if ( m_type == 5 ) {
							short[] densityUnits = ( short[] ) att.getEffectiveAttribute( VueEntityAttributes.ATTRIB_DENSITY_UNITS );
							if ( densityUnits != null ) {
								String unitText = Units.getUnitString( 5, new int[]{densityUnits[0], densityUnits[1]} );
								data = val.toString() + " " + unitText;
							}
						}
						else {
							data = val.toString();
						}

					}
					else if (type == 13) {
                        // Type 13 values are shown as their numeric character code, so 'A' becomes
                        // "65".
                        char c = (((Character)val).charValue());
                        data = Integer.toString(c);
                    }
					else {
						data = val.toString();
                    }

                    if (data != null) {
    					rtnList.add(new Attribute(attDefinition.getDisplayName(), type, data));
                    }
                }

            }
        }
    	return rtnList;
    }

    private int getIntegralDigits() {
		return dialog.getNumIntegralDigits();
    }
    
    private int getFractionalDigits() {
		return dialog.getNumFractionalDigits();
    }
    
    private VueEntity[] getSelectedEntities() {
        
        // retrieve current selected entities
        VueEntity[] ets = getBean().getController().get3DController().getSelector().get();

        // if NULL selection, use current entity
        if( ets == null ) {
            // When the selector returns null, the controller's current entity is used instead,
            // which may itself be null; refresh checks for that.
            ets = new VueEntity[]{ getBean().getController().get3DController().getVueEntity() };
        }

        // filter selection
        else if(entityFilter != null ) {

            // get filter reference
            final EntityFilter filter = entityFilter;

            // create new filtered container
            final Vector filtered = new Vector(ets.length);

            // apply filter
            for( int i = 0; i < ets.length; i++ ) {
                if( filter.ok( ets[ i ] ) ) {
                    filtered.addElement( ets[ i ] );
                }
            }

            // did the filter remove any entity?
            if( filtered.size() != ets.length ) {
                // copy into final array
                ets = new VueEntity[ filtered.size() ];
                filtered.copyInto( ets );
            }
        }

        // return selection
        return ets;
    }

	private Object getAttribute(VueEntityAttributes att, Object attIdentifier) {
		return att.getEffectiveAttribute(attIdentifier);
	}

    private String getRenderModeName( Object modeValue ) {
        // A null or non-Integer value defaults to mode 1, the shaded label. Codes outside the
        // listed ones return null, which drops the render mode row.
        int mode = 1;
		if ( modeValue != null && modeValue instanceof Integer ) {
			mode = ( ( Integer ) modeValue ).intValue();
		}
		String retVal = null;
		switch ( mode ) {
			case 1:
				retVal = dialog.getResource( "SMVIEW_SHADED" );
				break;
			case 2:
				retVal = dialog.getResource( "SMVIEW_WIREPOLYGONS" );
				break;
			case 4:
				retVal = dialog.getResource( "SMVIEW_WIREFRAME" );
				break;
			case 8:
				retVal = dialog.getResource( "SMVIEW_HIDDENLINE" );
				break;
			case 16:
				retVal = dialog.getResource( "SMVIEW_SILHOUETTE" );
				break;
			case 32:
				retVal = dialog.getResource( "SMVIEW_SHADEDWIRE" );
				break;
			case 16384:
				retVal = dialog.getResource( "SMVIEW_REFLECTIVE" );
				break;
			case 32768:
				retVal = dialog.getResource( "SMVIEW_REFLECTIVEWIRE" );
				break;
			default:
		}
        return retVal;
    }

	private VueBean getBean() {
		// Resolved on each call, so the page follows whichever bean is current in the dialog
		// frame's active view.
		return dialog.getFrame().getActiveView().getCurrentBean();
    }

	/**
	 * Update the attributes display
	 */
	public void update() {
		refresh();
	}

    /**
     * Monitor model events.
     * @param vme The event to process.
     */
	public void onModelEvent(VueModelEvent vme) {
        switch (vme.getType()) {
			// Only model events of type 5 trigger a rebuild; all others are ignored.
			case 5:
				refresh();
				break;
			default:
                break;
        }
	}

	/**
	 * Set the entity filter so that only entities of a particular type are listed
	 */
	public void setEntityFilter(EntityFilter filter) {
		entityFilter = filter;
	}

	private class Attribute{
        private String name;
        private byte type;
        private String value;

		public Attribute(String name, byte type, String value) {
            this.name = name;
            this.type = type;
            this.value = value;
        }

		public String getName() {
			return name;
        }

        public String getDisplayType() {
			// "FILEPATH" rows get their own label; every other row shows the broad category of its
			// type code.
			if (name.equals("FILEPATH"))
				return "FILE PATH";
			else
				return getTypeCategory(type);

        }

		public String getValue() {
			return value;
        }

        private String getTypeCategory(byte type) {
        	String typeCategory = "OTHER";
        	// Vector codes carry the high bit, which makes the byte negative, so none of these
        	// cases match them and they show as "OTHER".
        	switch(type) {
        		case 0:
		    		typeCategory = "NONE";
		    		break;
        		case 1:
        		case 2:
        		case 3:
        		case 4:
        		case 5:
        		case 6:
        		case 7:
        		case 8:
        		case 9:
        		case 10:
        		case 13:
				case 80:
        		case 75:
				case 85:
        		case 68:
				case 83:
        		case 69:
				case 70:
		    		typeCategory = "NUMBER";
		    		break;
        		case 11:
		    		typeCategory = "BOOLEAN";
		    		break;
        		case 19:
		    		typeCategory = "COLOR";
		    		break;
				case 12:
        		case 14:
		    		typeCategory = "STRING";
		    		break;
        	}
        	return typeCategory;
		}

		}

    private class AttributesModel implements CSortableTableModel {

        private Object[] columnNames = null;
        private List rows = null;

        /** Holds the order of the rows in the table**/
		private int[] rowOrder = null;

		AttributesModel(Object[] cNames, List r) {
            columnNames = cNames;
            rows = r;
            // rowOrder maps each displayed row to an index in rows and starts as the identity. It
            // stays null for an empty list, which does no harm because getValueAt then rejects
            // every row index.
            if (rows.size() > 0) {
				rowOrder = new int[rows.size()];
				for (int i = 0; i < rowOrder.length; i++)
					rowOrder[i] = i;
            }
        }

        public int getColumnCount() {
            return columnNames.length;
        }

        public int getRowCount() {
            return rows.size();
        }

        public Object getValueAt(int row, int column) {
            if (rows == null || row < 0 || row >= getRowCount()) {
                return null;
            }
			// Every column reads through rowOrder, so sorting changes the displayed order without
			// reordering rows; unknown columns give null.
			switch (column) {
                case 0:
					return ((Attribute)rows.get(rowOrder[row])).getName();
				case 1:
					return ((Attribute)rows.get(rowOrder[row])).getDisplayType();
				case 2:
					return ((Attribute)rows.get(rowOrder[row])).getValue();
				default:
					break;
			}
            return null;
        }

        public String getColumnName(int column) {
            if (column >= 0 && column < columnNames.length) {
                return (String) columnNames[column];
            }
            return null;
        }

        public Class getColumnClass(int column) {
            return String.class;
        }

		public boolean isCellEditable(int row, int column) {
            return false;
        }

		/**
		 * Nothing is stored because isCellEditable refuses every cell.
		 */
		public void setValueAt(Object newVal, int row, int column) {
        }

		public Object getComparableValueAt(int row, int collumn) {
			return getValueAt(row, collumn);
        }

		public boolean sortable(int column) {
			return true;
		}

		/**
		 * Returns true when first may sort before second: nulls first, strings in natural order,
		 * false after true; other types count as already in order.
		 */
		public boolean compare(Object first, Object second) {
			if (first == null)
				return true;
			if (second == null)
				return false;
			if ((first instanceof String) && (second instanceof String)) {
				return ((String)first).compareTo((String)second) <= 0;
			} else {
				if ((first instanceof Boolean) && (second instanceof Boolean)) {
					if (((Boolean)first).booleanValue() == ((Boolean)second).booleanValue())
						return true;
					return ((Boolean)first).booleanValue();
				} else {
					return true;
				}
			}
		}

		public void setOrder(int[] tableRowsOrder) {
			// The new order is composed with the current one. With rowOrder {2,0,1} and a table
			// order {1,2,0}, newOrder is {rowOrder[1], rowOrder[2], rowOrder[0]} = {0,1,2}.
			int[] newOrder = new int[tableRowsOrder.length];
			for (int i = 0; i < newOrder.length; i++)
				newOrder[i] = rowOrder[tableRowsOrder[i]];
			rowOrder = newOrder;
		}
    }
}
