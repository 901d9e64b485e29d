package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Session payload passed with most requests; expired is a primitive and defaults to false when
 * absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "sessionData", propOrder = {
    "data",
    "expired"
})
public class SessionData {

    @XmlElement(nillable = true)
    protected List<Field> data;
    protected boolean expired;

    /**
     * Gets the value of the data property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the data property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getData().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Field }
     * 
     * 
     */
    public List<Field> getData() {
        // Created on first access; changes made through the returned list are what gets sent.
        if (data == null) {
            data = new ArrayList<Field>();
        }
        return this.data;
    }

    /**
     * Gets the value of the expired property.
     * 
     */
    public boolean isExpired() {
        return expired;
    }

    /**
     * Sets the value of the expired property.
     * 
     */
    public void setExpired(boolean value) {
        this.expired = value;
    }

}
