package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The fixed flag is a primitive, so it reads false whenever the element is missing from the
 * message.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "optionList", propOrder = {
    "fixed",
    "options"
})
public class OptionList {

    protected boolean fixed;
    // Nillable lets a null entry travel as an explicit nil element instead of being dropped.
    @XmlElement(nillable = true)
    protected List<String> options;

    /**
     * Gets the value of the fixed property.
     * 
     */
    public boolean isFixed() {
        return fixed;
    }

    /**
     * Sets the value of the fixed property.
     * 
     */
    public void setFixed(boolean value) {
        this.fixed = value;
    }

    /**
     * Gets the value of the options property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the options property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOptions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getOptions() {
        // Created lazily, so callers never get null, and an empty list is what a missing element
        // reads as.
        if (options == null) {
            options = new ArrayList<String>();
        }
        return this.options;
    }

}
