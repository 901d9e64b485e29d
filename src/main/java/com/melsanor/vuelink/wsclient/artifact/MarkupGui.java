package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for markupGui complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "markupGui", propOrder = {
    "displayLabel",
    "displayOption",
    "editAttribute"
})
public class MarkupGui {

    @XmlElement(nillable = true)
    protected List<Field> displayLabel;
    // May be null if the response omits it, so check before reading its flags.
    protected MarkupDisplayOption displayOption;
    @XmlElement(nillable = true)
    protected List<Attribute> editAttribute;

    /**
     * Gets the value of the displayLabel property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the displayLabel property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getDisplayLabel().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Field }
     * 
     * 
     */
    public List<Field> getDisplayLabel() {
        // Lazy creation spares callers a null check. The live list is edited in place.
        if (displayLabel == null) {
            displayLabel = new ArrayList<Field>();
        }
        return this.displayLabel;
    }

    /**
     * Gets the value of the displayOption property.
     * 
     * @return
     *     possible object is
     *     {@link MarkupDisplayOption }
     *     
     */
    public MarkupDisplayOption getDisplayOption() {
        return displayOption;
    }

    /**
     * Sets the value of the displayOption property.
     * 
     * @param value
     *     allowed object is
     *     {@link MarkupDisplayOption }
     *     
     */
    public void setDisplayOption(MarkupDisplayOption value) {
        this.displayOption = value;
    }

    /**
     * Gets the value of the editAttribute property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the editAttribute property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getEditAttribute().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     * 
     * 
     */
    public List<Attribute> getEditAttribute() {
        // Same lazy pattern: an empty list stands for "no editable attributes".
        if (editAttribute == null) {
            editAttribute = new ArrayList<Attribute>();
        }
        return this.editAttribute;
    }

}
