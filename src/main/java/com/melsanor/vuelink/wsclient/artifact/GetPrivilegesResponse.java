package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType>
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="return" type="{http://www.w3.org/2001/XMLSchema}boolean" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "_return"
})
@XmlRootElement(name = "getPrivilegesResponse")
public class GetPrivilegesResponse {

    // Each repeated boolean return element fills one array slot, in document order. When no return
    // elements are present, the array stays null rather than empty.
    @XmlElement(name = "return")
    protected boolean[] _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * The field's own array is returned, not a copy; it may be null.
     * 
     * @return
     *     possible object is
     *     boolean array
     *     
     */
    public boolean[] getReturn() {
        // Callers must check for null before reading the array's length.
        return this._return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     boolean array
     *     
     */
    public void setReturn(boolean[] value) {
        this._return = value;
    }

}
