package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlRootElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for anonymous complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="arg0" type="wsDocID" minOccurs="0"/&gt;
 *         &lt;element name="arg1" type="field" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="arg2" type="attribute" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *         &lt;element name="arg3" type="sessionData" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
		"arg0",
		"arg1",
		"arg2",
		"arg3"
})
@XmlRootElement(name = "dmsSearch")
public class DmsSearch {

	protected WsDocID arg0;
	@XmlElement(nillable = true)
	protected List<Field> arg1;
	@XmlElement(nillable = true)
	protected List<Attribute> arg2;
	protected SessionData arg3;

	/**
     * Gets the value of the arg0 property.
     * 
     * @return
     *     possible object is
     *     {@link WsDocID }
     *     
     */
    public WsDocID getArg0() {
        return arg0;
    }

    /**
     * Sets the value of the arg0 property.
     * 
     * @param value
     *     allowed object is
     *     {@link WsDocID }
     *     
     */
    public void setArg0(WsDocID value) {
        this.arg0 = value;
    }

    /**
     * Gets the value of the arg1 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg1 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg1().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Field }
     * 
     * 
     */
    public List<Field> getArg1() {
        // Created on first access so callers can add search fields without checking for null.
        if (arg1 == null) {
            arg1 = new ArrayList<Field>();
        }
        return this.arg1;
    }

    /**
     * Gets the value of the arg2 property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the arg2 property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getArg2().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     * 
     * 
     */
    public List<Attribute> getArg2() {
        // Created on first access, so when no attributes are given an empty list is used and
        // nothing is serialized.
        if (arg2 == null) {
            arg2 = new ArrayList<Attribute>();
        }
        return this.arg2;
    }

    /**
     * Gets the value of the arg3 property.
     * 
     * @return
     *     possible object is
     *     {@link SessionData }
     *     
     */
    public SessionData getArg3() {
        return arg3;
    }

    /**
     * Sets the value of the arg3 property.
     * 
     * @param value
     *     allowed object is
     *     {@link SessionData }
     *     
     */
    public void setArg3(SessionData value) {
        this.arg3 = value;
    }
}
