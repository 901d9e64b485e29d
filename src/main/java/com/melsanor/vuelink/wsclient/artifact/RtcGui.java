package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Combines display labels with one display-option object; the option object may be null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtcGui", propOrder = {
    "displayLabel",
    "displayOption"
})
public class RtcGui {

    // Label entries can be nil and so unmarshal as nulls.
    @XmlElement(nillable = true)
    protected List<Field> displayLabel;
    protected RtcDisplayOption displayOption;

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
        // Created on first access, so the getter never returns null.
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
     *     {@link RtcDisplayOption }
     *     
     */
    public RtcDisplayOption getDisplayOption() {
        return displayOption;
    }

    /**
     * Sets the value of the displayOption property.
     * 
     * @param value
     *     allowed object is
     *     {@link RtcDisplayOption }
     *     
     */
    public void setDisplayOption(RtcDisplayOption value) {
        this.displayOption = value;
    }

}
