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
import java.awt.Dimension;
import java.awt.Window;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A <code>VueDBeans</code> dialog that prompts for a set of values
 * based on one or more {@link GUIElement} objects acquired via a
 * configuration <code>Property</code> object.
 */

public class ElementEditDialog extends VueBasicDialog {	
    protected final static Dimension  FIELD_SIZE = new Dimension(210, 27);
    protected final static Dimension  AREA_SIZE = new Dimension(210, 108);
    protected final static int      DEFAULT_COLUMNS = 20;
    
    protected Hashtable             columnWidths = new Hashtable();
    protected CPanel                contentPanel = null;
    private Vector                  elementEntries = new Vector();
    private GUIElement[]            elements = null;
    private Hashtable               values = new Hashtable();
    private static final GUIElement[]  
                                    MARKUP_ID_ELEMENTS = new GUIElement[] {
                                        new GUIElementEdit("MarkupID", "MARKUP_ID", "", false)};
    
    /**
     * Creates an element edit dialog instance.
     */
    public ElementEditDialog(Window owner, String resourceKey){
        super(owner, resourceKey);
    }
    
    /**
     * Creates an element edit dialog instance with custom button labels.
     */
    public ElementEditDialog(Window owner, String resourceKey,
            String[] bLabels, String[] bResourceKeys, boolean modal){
        super(owner, resourceKey, bLabels, bResourceKeys, modal);
    }
   
    /**
     * Constructs and layout this dialog's user interface.
     */
    protected void buildDialog(){
        super.buildDialog();
        contentPanel = GUIFactory.createPanel();
        if (elements != null){
            addToCenter(contentPanel);
            buildElements(elements);
        }
    }

    /**
     * Sets the GUIElement objects defined in the Edit section 
     * of the configuration property for this dialog.
     */
    public final void setElements(GUIElement[] elements){
        this.elements = elements;
    }
    
    /**
     * Sets this dialog's elements from a configuration property by
     * parsing and applying values from the Edit and Display sections.
     */
    public final void applyProperty(Property configProperty){
        setElements(parseElements(configProperty));
        columnWidths = parseDisplayWidths(configProperty);
    }
    
    /**
     * Sets an initial value for the specified element.
     */
    public final void setValue(String name, String value){
        values.put(name, value);
    }
        
	/**
     * Parse the desired Display widths from the configuration property.
     * @return a Hashtable whose elements are element IDs and column widths.
     */
    public final static Hashtable parseDisplayWidths(Property configProperty){
        Hashtable hash = new Hashtable();
		
		if (configProperty == null)
			return hash;
			
        Property[] pprops = configProperty.getChildrenWithName("Display");
        // Exactly one Display section is required, and anything else yields an empty table.
        if (pprops.length != 1)
            return hash;
        
        Property[] iprops = pprops[0].getChildren();
        if (iprops == null)
            return hash;
            
        // Entries whose value is not an integer are skipped silently, so the table holds only
        // widths that parsed.
        for (int ii = 0; ii < iprops.length; ii++){
            try{
                Messages.debugMsg(iprops[ii].getName());
                hash.put(iprops[ii].getName(), new Integer(iprops[ii].getValue()));
            }catch (Throwable thr){}
        }
        return hash;    
    }
    
    /**
     * Returns whether the Edit section was empty, so that the
     * Markup ID element default was applied.
     */
    public boolean isMarkupDefault(){
        // This compares by identity with the shared default array, so only a result of
        // parseElements on an empty Edit section counts, not an equal array built elsewhere.
        return (elements == MARKUP_ID_ELEMENTS);
    }
    
    /**
     * Parse the desired GUIElement objects from specified configuration property.
     */
    public static GUIElement[] parseElements(Property configProperty){
        if (configProperty != null){
            Property[] pprops = configProperty.getChildrenWithName("Edit");
            // A missing or repeated Edit section yields null. An Edit section with no children
            // yields the shared MarkupID default.
            if (pprops == null || pprops.length != 1)
                return null;

            Property[] iprops = pprops[0].getChildren();
            if (iprops == null || iprops.length == 0)
                return MARKUP_ID_ELEMENTS;
            
            GUIElement[] ges = new GUIElement[iprops.length];
            for (int ii = 0; ii < iprops.length; ii++){
				// Children that are not GUIElement leave null slots, and buildElement skips null
				// slots.
				if (iprops[ii] instanceof GUIElement)
					ges[ii] = (GUIElement)iprops[ii];
            }     
			return ges;
        }
		return null;
    }
    
    private Integer getColumnWidth(String name){
        Integer i = (Integer)columnWidths.get(name);
        // MarkupID gets DEFAULT_COLUMNS even without a Display entry. Other names without an entry
        // return null, and sizeField then falls back to the same default.
        if (i == null && name != null && name.equals("MarkupID"))
            i = new Integer(DEFAULT_COLUMNS);
        return i;
    }

    /**
     * Sets the preferred size for the specified text field.
     */
    private void sizeField(String name, CTextField field){
        Integer width = getColumnWidth(name);
        field.setPreferredSize(FIELD_SIZE);
        int cols = (width != null) ? width.intValue() : DEFAULT_COLUMNS;
        field.setColumns(cols);
    }
    
    /**
     * Adds a component row to the contents panel.
     */
    protected void addRow(CComponent c1, CComponent c2){
        if (c1 == null)
            contentPanel.add((Component)GUIFactory.createLabel());
        else
            contentPanel.add((Component)c1);
        contentPanel.add((Component)c2);        
    }
        
    /**
     * Builds configuration properties from the user's entries.
     */
    public Property[] collectProperties(){
        // Only multi-valued and editable elements are recorded in elementEntries, so static text
        // areas produce no property.
        if (elementEntries.size() <= 0)
            return null;
        
        Property[] props = new Property[elementEntries.size()];
        for (int ii = 0; ii < elementEntries.size(); ii++){
            Object[] data = (Object[])elementEntries.elementAt(ii);
            GUIElement ele = findElementById((String)data[0]);
            // Encrypted values are read as a char array and wiped after use, so the secret is
            // never held as a String here.
            if (ele.isEncrypted()){
                char[] credentials = getComponentChars((CComponent)data[1]);
                props[ii] = buildEncryptedProperty((String)data[0], credentials, ele);
                Crypto.obliterate(credentials);
            }
            else{
                String value = getComponentText((CComponent)data[1]);
                props[ii] = new Property((String)data[0], value, null);
            }
        }
        return props;
    }
    
    /**
     * Returns a property holding the specified value, either encrypted
     * with the element's public key or hashed with its hash spec.
     */
    private Property buildEncryptedProperty(String name, char[] credentialChars, GUIElement element){
        // An element with internal data has it treated as a Base64 public key and is encrypted.
        // Otherwise it is hashed with the first hash spec found among its children. If neither
        // works, the property is returned with a null value.
        String enc = null;
        Property[] subProperties = null;
        String hdr = element.getInternalData();
        
        if (hdr != null){
            try{
                byte[] publicKey = Base64.decode(hdr);
                byte[][] data = Encrypter.getEncrypter().encrypt(
                    Crypto.toByteArray(credentialChars),
                    publicKey);
                
                // The first entry is the ciphertext. The second is stored Base64-encoded as a PK
                // sub-property alongside it.
                if (data != null && data[0] != null){
                    enc = Base64.encode(data[0], -1);
                    Crypto.obliterate(data[0]);
                    subProperties = new Property[] {
                        new Property("PK", Base64.encode(data[1], -1))
                    };                    
                }
                if (subProperties == null)
                    Messages.error("Failed to encrypt data");
            }
            catch (Exception thr){
                Messages.error("Failed to encrypt data");
            }
        }
        else{
            byte[] result = null;
            HashSpec spec = findHashSpec(element);
            if (spec != null){
                byte[] credentialBytes = Crypto.toByteArray(credentialChars);
                result = Crypto.hash(credentialBytes, spec);
                Crypto.obliterate(credentialBytes);
            }
            if (result != null){
                enc = Base64.encode(result, -1);
                Crypto.obliterate(result);
            }
        }
        return new Property(name, enc, subProperties);
    }
    
    private HashSpec findHashSpec(GUIElement element){
        Property[] children = element.getChildren();
        if (children != null){
            for (int i = 0; i < children.length; i++){
                HashSpec spec = HashSpec.propertyToHashSpec(children[i]);
                if (spec != null)
                    return spec;
            }
        }
        return null;
    }
    
    /**
     * Finds the active element with the specified ID.
     */
    private GUIElement findElementById(String elementID){
        GUIElement element = null;
        // Returns the first element with a matching ID, or null if there is none. A duplicate ID
        // resolves to the earlier element.
        for (int ii = 0; ii < elements.length; ii++){
            if (elements[ii] != null && elementID.equals(elements[ii].getID())){
                element = elements[ii];
                break;
            }
        }
        return element;
    }
    
    /**
     * Constructs the elements in this dialog.
     */
    private void buildElements(GUIElement[] elements){
        if (elements == null)
            return;
        // The layout uses two columns, one for the label and one for the field, as filled by
        // addRow.
        contentPanel.setLayout(new StackLayout
            (2, 16, 7, 7));
        for (int ii = 0; ii < elements.length; ii++)
            buildElement(elements[ii]);
    }
    
    /**
     * Constructs a single element by adding a label and 
     * a text field, combo box, or static display area.
     */
    private void buildElement(GUIElement element){
        if (element == null)
            return;
        
        CLabel label = GUIFactory.createLabel(getResource(element.getLabel()));
        CComponent field = null;
        
        if (element.isMultiValued())
            field = buildComboBox(element);
        else if (element.isEditable())
            field = buildTextField(element);
        else{
            field = buildStaticArea(element);
            // A static element shows its label text inside the area, so the label column is
            // blanked to avoid showing it twice.
            label.setText(""); // show text only
        }
        
        if (element.isMultiValued() || element.isEditable())
            elementEntries.addElement(new Object[] {element.getID(), field});
        addRow(label, field);
    }
    
    /**
     * Constructs a combo box.
     */
    private CComponent buildComboBox(GUIElement element){
        CComboBox accessorCB = null;

        if (element.getValues() != null){
            accessorCB = GUIFactory.createComboBox(element.getValues());
            String init = getInitialValue(element);
            if (init != null)
                accessorCB.setSelectedItem(init);
        }
        else
            accessorCB = GUIFactory.createComboBox();
        accessorCB.setEditable(element.isEditable());
        return accessorCB;
    }
    
    /**
     * Constructs a text field.
     */
    private CComponent buildTextField(GUIElement element){
        // Hidden elements use a password field so that getComponentChars can read them without a
        // String.
        CTextField tf = (element.isHidden()) ? 
                GUIFactory.createPasswordField(getInitialValue(element)) :
                GUIFactory.createTextField(getInitialValue(element));
        sizeField(element.getID(), tf);
        return tf;
    }
    
    /**
     * Returns the initial value of the specified element.
     */
    private String getInitialValue(GUIElement element){
        // Values given through setValue take precedence over the element's default.
        String init = (String)values.get(element.getID());
        if (init != null)
            return init;
        else 
            return element.getDefaultValue();
    }
    
    /**
     * Constructs an uneditable text block
     */
    private CComponent buildStaticArea(GUIElement element)
    {
        CTextArea tfa = GUIFactory.createTextArea();
        tfa.setText(element.getLabel());
        tfa.setEditable(false);
        tfa.setBackground(Color.lightGray);
        tfa.setLineWrap(true);
       
        Dimension dim = tfa.getPreferredSize();
        Messages.debugMsg(20, "static elem = " + dim);
        
        CScrollPane scrollPane = GUIFactory.createScrollPane(tfa);
        scrollPane.setPreferredSize(AREA_SIZE);
        return scrollPane;
    }
    
    
    /**
     * Returns the text in the specified component.
     */
    private String getComponentText(CComponent c){
        if (c == null)
            return null;
        String value = null;
        if (c instanceof CTextField)
            value = ((CTextField)c).getText();
        else if (c instanceof CComboBox)
            value = (String)((CComboBox)c).getCSelectedItem();
        return value;
    }
    
    
    /**
     * Returns the characters in the specified component.
     */
    private char[] getComponentChars(CComponent c){
        if (c == null)
            return null;
        char[] value = null;
        if (c instanceof CPasswordField)
            value = ((CPasswordField)c).getPassword();
        else if (c instanceof CTextField)
            value = ((CTextField)c).getText().toCharArray();
        else if (c instanceof CComboBox)
            value = ((String)((CComboBox)c).getCSelectedItem()).toCharArray();
        return value;
    }
}
