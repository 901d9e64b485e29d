package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for docAttribute complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="docAttribute">
 *   &lt;complexContent>
 *     &lt;extension base="basicAttribute">
 *       &lt;sequence>
 *         &lt;element name="optionalFields" type="attribute" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/extension>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "docAttribute", propOrder = {
    "optionalFields"
})
public class DocAttribute
    extends BasicAttribute
{

    // Because of nillable, an optionalFields element marked xsi:nil unmarshals to a null entry
    // rather than being dropped. Ordering and field layout after the inherited part follow the
    // basicAttribute extension.
    @XmlElement(nillable = true)
    protected List<Attribute> optionalFields;

    /**
     * Gets the value of the optionalFields property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the optionalFields property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOptionalFields().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     * 
     * 
     */
    public List<Attribute> getOptionalFields() {
        // The list is made lazily, so a docAttribute with no optionalFields yields an empty list,
        // not null. Items added to it are written out when the object is marshalled.
        if (optionalFields == null) {
            optionalFields = new ArrayList<Attribute>();
        }
        return this.optionalFields;
    }

}
