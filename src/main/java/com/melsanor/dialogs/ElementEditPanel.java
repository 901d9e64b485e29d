package com.melsanor.dialogs;

import com.melsanor.core.GUIElement;
import com.melsanor.core.GUIElementEdit;
import com.melsanor.core.Property;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CPasswordField;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vuelink.io.Base64;
import com.melsanor.util.Crypto;
import com.melsanor.util.Encrypter;
import com.melsanor.util.HashSpec;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.util.Hashtable;
import java.util.Vector;

/** 
 * Panel of labelled input fields built from a list of GUIElements.
 */

public class ElementEditPanel extends BasicDialogPanel
{
	/** The size of input fields. Used for all such fields. */
	static final protected Dimension FIELD_SIZE = new Dimension(210, 27);
	static final protected Dimension AREA_SIZE = new Dimension(210, 108);
	static final protected int DEFAULT_COLUMNS = 20;
	protected Hashtable columnWidths = new Hashtable();

	protected CPanel panel = null;
	
	// a vector of pairs of objects: { element ID, input component }
	private Vector fieldEntries = new Vector();

	private GUIElement [] elements = null;
	private Hashtable defaultValues = new Hashtable();
	
	/** If the Edit section of the property definition has no children, then
	 * this element set defines a label and an editable field next to it. */
	private static final GUIElement [] DEFAULT_ELEMENTS =
		new GUIElement [] {
			new GUIElementEdit("MarkupID", "MARKUP_ID", "", false),
		};


	public ElementEditPanel()
	{
		// Elements must be set before the dialog is built. buildDialog() reads them only once, at
		// construction time.
		super((Container) GUIFactory.createPanel(), null, null, null, true);
    }

	@Override
	protected void buildDialog() {
		super.buildDialog();
		// now factor the panel in (<em>after</em> the components were built)
		panel = GUIFactory.createPanel();
		if (elements != null) {
			// The panel is added only when elements exist. With null elements, addRow() would
			// still work on a detached panel.
			addToCenter(panel);
			addElements(elements); 
		}
	}
  
	public final void setElements(GUIElement [] elems) {
		elements = elems;
	}


	/** This takes the raw uiProperty and extracts the display and edit properties
	 * out of it. */
	public final void loadProperties(Property props) {
		setElements(parseElements(props));
		// Replaces any column widths that were set earlier, including with an empty table.
		columnWidths = parseDisplayValues(props);
	}

	public final void setDefaultValue(String id, String v) {
		defaultValues.put(id, v);
	}

	
	public static final Hashtable parseDisplayValues(Property prop) {
		Hashtable vals = new Hashtable();
		if (prop == null) {
			return vals;
		}
		Property [] dProps = prop.getChildrenWithName("Display");
		// Exactly one Display child is required; zero or several give no widths.
		if (dProps.length != 1) {
			return vals;
		}

		Property [] list = dProps[0].getChildren();
		if (list == null) {
			return vals;
		}
		for (int i = 0; i < list.length; i++) {
			try	{
				Messages.debugMsg(list[i].getName());
				// Each Display child maps an element ID to a column count. For example, a child
				// named MarkupID with value 30 gives MarkupID -> 30.
				vals.put(list[i].getName(), new Integer(list[i].getValue()));
			} catch (Throwable t) {
				// values that are not numbers are skipped
			}
		}
		return vals;
	}

	
	/** Whether the elements are the default set used when the Edit section
	 * of the property has no children. */
	public boolean usesDefaultElements() {
		// This compares identity with the shared array, not equality of contents.
		return (elements == DEFAULT_ELEMENTS);
	}
	
	public static GUIElement [] parseElements(Property defProp) {
		if (defProp == null) {
			return null;
		}
		Property [] editList = defProp.getChildrenWithName("Edit");
		// A missing or repeated Edit section gives null, which means no fields at all. This is
		// different from an empty Edit section, which gives DEFAULT_ELEMENTS.
		if ((editList == null) || (editList.length != 1)) {
			return null;
		}

		Property [] list = editList[0].getChildren();
		if ((list == null) || (list.length == 0)) {
			return DEFAULT_ELEMENTS;
		}
		GUIElement [] elems = new GUIElement[list.length];
		for (int i = 0; i < list.length; i++) {
			elems[i] = null;
			// Children that are not GUIElements leave null slots. addElement() and findElement()
			// skip those slots.
			if (list[i] instanceof GUIElement) {
				elems[i] = (GUIElement) list[i];
			}
		}
		return elems;
	}
	
	
	private Integer getColumnWidth(String id) {
		Integer i = (Integer) columnWidths.get(id);
		if ((i == null) && (id != null)) {
			if (id.equals("MarkupID")) {
				i = new Integer(DEFAULT_COLUMNS);
			}
		}

		return i;
	}
	
	/** Set the field columns to the specifed column width. If
	 * there is no width, the generic DEFAULT_COLUMNS constant is used. */
	private void sizeField(String id, CTextField f) {
		Integer colCount = getColumnWidth(id);
		
		// The fixed preferred size controls the displayed width, so setColumns() affects only the
		// computed preferred width.
		f.setPreferredSize(FIELD_SIZE);
		int i = DEFAULT_COLUMNS;
		if (colCount != null) {
			i = colCount.intValue();
		}
		f.setColumns(i);
	}
    

	/** Add a pair of GUI components: the label on the left and the
	 * input component on the right. A missing label is replaced by
	 * an empty one. */
	protected void addRow(CComponent label, CComponent entry) {
		if (label == null) {
			panel.add((Component) GUIFactory.createLabel());
		} else {
			panel.add((Component) label);
		}
		panel.add((Component) entry);
	} 

	
	public Property [] getProperties() {
		if (fieldEntries.size() <= 0) {
			return null;
		}

		Property [] list = new Property[fieldEntries.size()];

		for (int i = 0; i < fieldEntries.size(); i++) {
			Object [] pair = (Object []) fieldEntries.elementAt(i);
			// Each ID was recorded from an element in the current array. If setElements() has
			// replaced the array since buildDialog(), el may be null here.
			GUIElement el = findElement((String) pair[0]);
			if (el.isEncrypted()) {
				char [] pwd = getComponentChars((CComponent)pair[1]);
				list[i] = encryptProperty((String) pair[0], pwd, el);
				// The password chars are wiped right after use. For a non-password field this
				// wipes only the copy returned by toCharArray().
				Crypto.obliterate(pwd);
			} else {
				String value = getComponentValue((CComponent) pair[1]);
				list[i] = new Property((String)pair[0], value, null);
			}
		}
		
		return list;
	}


	/** Called for elements that are encrypted. There are two cases <br>
	 *		(a) just hash it, or <br>
	 * 	(b) encrypt it with the public key given in the element's internal data. */
    private Property encryptProperty(String name, char [] pwd, GUIElement el) {
		Property [] children = null;
		String encValue = null;

		String pubKey = el.getInternalData();
		// If the element carries internal data, the value is encrypted with that Base64 key.
		// Otherwise it is hashed.
		if (pubKey != null) {
			 try
			 {
				byte [] key = Base64.decode(pubKey);
				byte[][] encrypted = Encrypter.getEncrypter().encrypt(Crypto.toByteArray(pwd), key);
			 
				if ((encrypted != null) && (encrypted[0] != null)) {
					// The ciphertext becomes the property value, and the second array entry
					// becomes a PK child. On failure the value stays null and no child is added,
					// but a property is still returned.
					encValue = Base64.encode(encrypted[0], -1);
					Crypto.obliterate(encrypted[0]);
					children = new Property [] {
						new Property("PK", Base64.encode(encrypted[1], -1))
					};
				}

				if (children == null) {
					Messages.error("Failed to encrypt data");
				}

			 } catch (Exception e) { Messages.error("Failed to encrypt data"); }

		} else { //if not a special key, then simply hash it.
			 byte [] hvalue = null;
			 HashSpec hashSpec = findHashSpec(el);
			 if (hashSpec != null) {
					byte [] data = Crypto.toByteArray(pwd);
					hvalue = Crypto.hash(data, hashSpec);
					Crypto.obliterate(data);
			 }

			 // With no hash spec among the element's children, the value is null and the secret is
			 // discarded.
			 if (hvalue != null) {
					encValue = Base64.encode(hvalue, -1);
					Crypto.obliterate(hvalue);
			 }
		}
		
      return new Property(name, encValue, children);
    }

	private HashSpec findHashSpec(GUIElement el) {

		Property[] hashSpecs = el.getChildren();
		if (hashSpecs != null) {
			for (int j=0; j<hashSpecs.length; j++) {
				// The first child that converts to a HashSpec wins.
				HashSpec hashSpec = HashSpec.propertyToHashSpec(hashSpecs[j]);
				if (hashSpec != null) {
					return hashSpec;
				}
			}
		}
		return null;
	}


	/** Convenience method that maps from ID to the GUIElement */
	private GUIElement findElement(String name) {
		GUIElement el = null;
		for (int i = 0; i < elements.length; i++) {
			if ((elements[i] != null) && name.equals(elements[i].getID())) {
				el = elements[i];
				break;
			}
		}
		return el;
    }

	private void addElements(GUIElement [] elems) {
		if (elems == null) {
			return;
		}

    // Two columns: label, then input, per row, matching addRow().
    panel.setLayout(new StackLayout(2, 16, 7, 7));


		for (int i = 0; i < elems.length; i++) {
		   addElement(elems[i]);
		}
    
	}
    

	private void addElement(GUIElement el) {
		if (el == null) {
			return;
		}

		CLabel label = GUIFactory.createLabel(getLocalizedText(el.getLabel()));
		CComponent entry = null;

		if (el.isMultiValued()) {
			entry = createMultiValueComponent(el);
		} else if (el.isEditable()) {
			entry = createTextComponent(el);
		} else {
			entry = createStaticArea(el);
			// Read-only elements show their label text inside the area, so the left label is
			// blanked to avoid showing it twice.
			label.setText("");
		}
		// Static areas are not recorded, so getProperties() returns values only for combo and text
		// entries.
		if (el.isMultiValued() || el.isEditable()) { //remember in set so can fetch later
			fieldEntries.addElement(new Object [] {el.getID(), entry});
		}
		
		addRow(label, entry);
	} 


	private CComponent createMultiValueComponent(GUIElement el) {
		CComponent entry = null;
		CComboBox combo = null;
		if (el.getValues() != null) {
			combo = GUIFactory.createComboBox(el.getValues());
			String dft = getInitialValue(el);
			if (dft != null) {
				// The initial value is applied only when a list of values exists; an empty combo
				// ignores it.
				combo.setSelectedItem(dft);
			}
		} else {
			combo = GUIFactory.createComboBox();
		} 
		combo.setEditable(el.isEditable());
		entry = combo;
		return entry;
	}


	private CComponent createTextComponent (GUIElement el) {
		CComponent entry;
		CTextField field = null;
		if (el.isHidden()) {
			field = GUIFactory.createPasswordField(getInitialValue(el));
		} else {
			field = GUIFactory.createTextField(getInitialValue(el));
		}
		sizeField(el.getID(), field);
		entry = field;

		return entry;
	}

	private String getInitialValue(GUIElement el) {
		// Defaults set through setDefaultValue() take precedence over the element's own default.
		// They must be set before buildDialog() runs.
		String defaultValue = (String)defaultValues.get(el.getID());
		if (defaultValue != null) {
			return defaultValue;
		}

		return el.getDefaultValue();
	}
	
	private CComponent createStaticArea(GUIElement el) {
		CComponent entry;
		CTextArea area = GUIFactory.createTextArea();
		area.setText(el.getLabel());
		area.setEditable(false);
		area.setBackground(Color.lightGray);
		area.setLineWrap(true);
		Dimension dim = area.getPreferredSize();
		Messages.debugMsg(20, "static elem = " + dim);
		CScrollPane scroller = GUIFactory.createScrollPane(area);
		scroller.setPreferredSize(AREA_SIZE);

		entry = scroller;
		return entry;
    }

	  
	private String getComponentValue(CComponent comp) {
		if (comp == null) {
			return null;
		}
		String value = null;
		if (comp instanceof CTextField) {
			value = ((CTextField)comp).getText();
		} else if (comp instanceof CComboBox) {
			value = (String)((CComboBox)comp).getCSelectedItem();
		}
		return value;
	}
	/** Returns the component's value as chars, so that secret values
	  * can be encrypted or hashed and then wiped. */
	private char [] getComponentChars(CComponent comp) {
		if (comp == null) {
			return null;
		}
		char [] value = null;
		if (comp instanceof CPasswordField) {
			value = ((CPasswordField)comp).getPassword();
		} else if (comp instanceof CTextField) {
			value = ((CTextField)comp).getText().toCharArray();
		} else if (comp instanceof CComboBox) {
			// Throws if the combo has no selected item.
			value = ((String)((CComboBox)comp).getCSelectedItem()).toCharArray();
		}
		return value;
	}
  
}
