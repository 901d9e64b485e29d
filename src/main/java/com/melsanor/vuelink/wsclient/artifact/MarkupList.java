package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for markupList complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "markupList", propOrder = {
    "baseRevision",
    "markupType",
    "readOnly",
    "markupData",
    "markupDefColor"
})
public class MarkupList
    extends DocList
{

    protected String baseRevision;
    protected String markupType;
    // Primitive, so a missing element reads as false and the value is always sent on marshal.
    protected boolean readOnly;
    // Carried as base64 text in XML under the standard JAXB byte[] mapping. The getter and setter
    // share the array reference without copying it.
    protected byte[] markupData;
    // Primitive int, so a missing element reads as 0. No range is enforced here.
    protected int markupDefColor;

    /**
     * Gets the value of the baseRevision property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getBaseRevision() {
        return baseRevision;
    }

    /**
     * Sets the value of the baseRevision property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setBaseRevision(String value) {
        this.baseRevision = value;
    }

    /**
     * Gets the value of the markupType property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getMarkupType() {
        return markupType;
    }

    /**
     * Sets the value of the markupType property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setMarkupType(String value) {
        this.markupType = value;
    }

    /**
     * Gets the value of the readOnly property.
     * 
     */
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Sets the value of the readOnly property.
     * 
     */
    public void setReadOnly(boolean value) {
        this.readOnly = value;
    }

    /**
     * Gets the value of the markupData property.
     * 
     * @return
     *     possible object is
     *     byte[]
     */
    public byte[] getMarkupData() {
        // The caller gets the internal array itself, so changes to it alter this object.
        return markupData;
    }

    /**
     * Sets the value of the markupData property.
     * 
     * @param value
     *     allowed object is
     *     byte[]
     */
    public void setMarkupData(byte[] value) {
        this.markupData = value;
    }

    /**
     * Gets the value of the markupDefColor property.
     * 
     */
    public int getMarkupDefColor() {
        return markupDefColor;
    }

    /**
     * Sets the value of the markupDefColor property.
     * 
     */
    public void setMarkupDefColor(int value) {
        this.markupDefColor = value;
    }

}
