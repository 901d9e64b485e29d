package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for docList complex type.
 * 
 * <p>The following schema fragment specifies the expected content contained within this class.
 * 
 * <pre>
 * &lt;complexType name="docList">
 *   &lt;complexContent>
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType">
 *       &lt;sequence>
 *         &lt;element name="docID" type="wsDocID" minOccurs="0"/>
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/>
 *         &lt;element name="optionField" type="field" maxOccurs="unbounded" minOccurs="0"/>
 *       &lt;/sequence>
 *     &lt;/restriction>
 *   &lt;/complexContent>
 * &lt;/complexType>
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "docList", propOrder = {
    "docID",
    "name",
    "optionField"
})
@XmlSeeAlso({
    // Listing the subclass lets JAXB bind it too, so a docList element that arrives with an
    // xsi:type for the subclass can unmarshal to that subtype. Callers may therefore get instances
    // that are more than a plain DocList.
    MarkupList.class
})
public class DocList {

    // The propOrder fixes the element order as docID, name, optionField. Both docID and name are
    // optional, so either may be null after unmarshalling.
    protected WsDocID docID;
    protected String name;
    // An optionField element that is explicitly nil is kept as a null item in the list.
    @XmlElement(nillable = true)
    protected List<Field> optionField;

    /**
     * Gets the value of the docID property.
     * 
     * @return
     *     possible object is
     *     {@link WsDocID }
     *     
     */
    public WsDocID getDocID() {
        return docID;
    }

    /**
     * Sets the value of the docID property.
     * 
     * @param value
     *     allowed object is
     *     {@link WsDocID }
     *     
     */
    public void setDocID(WsDocID value) {
        this.docID = value;
    }

    /**
     * Gets the value of the name property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getName() {
        return name;
    }

    /**
     * Sets the value of the name property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setName(String value) {
        this.name = value;
    }

    /**
     * Gets the value of the optionField property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the optionField property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getOptionField().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Field }
     * 
     * 
     */
    public List<Field> getOptionField() {
        // Lazy creation means the getter never returns null. An absent list and an empty list
        // cannot be told apart here.
        if (optionField == null) {
            optionField = new ArrayList<Field>();
        }
        return this.optionField;
    }

}
