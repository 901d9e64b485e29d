package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for intellistamp complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "intellistamp", propOrder = {
    "definition",
    "image"
})
public class Intellistamp {

    // Both fields are written in propOrder order, definition before image. A null definition is
    // left out of the XML because the element is not nillable.
    protected String definition;
    // Nillable, so individual images may be present as xsi:nil and read back as null list entries.
    @XmlElement(nillable = true)
    protected List<RelatedDocument> image;

    /**
     * Gets the value of the definition property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDefinition() {
        return definition;
    }

    /**
     * Sets the value of the definition property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDefinition(String value) {
        this.definition = value;
    }

    /**
     * Gets the value of the image property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the image property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getImage().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RelatedDocument }
     * 
     * 
     */
    public List<RelatedDocument> getImage() {
        // Lazily created, and mutated in place through the returned reference, since there is no
        // setter for this list.
        if (image == null) {
            image = new ArrayList<RelatedDocument>();
        }
        return this.image;
    }

}
