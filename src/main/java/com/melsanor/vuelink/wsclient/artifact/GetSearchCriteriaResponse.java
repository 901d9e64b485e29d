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
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "", propOrder = {
    "_return"
})
@XmlRootElement(name = "getSearchCriteriaResponse")
public class GetSearchCriteriaResponse {

    // Binds to the XML element "return", which is a Java keyword, hence the underscore. Nillable
    // means an item may arrive as xsi:nil and show up as a null entry in the list.
    @XmlElement(name = "return", nillable = true)
    protected List<Attribute> _return;

    /**
     * Gets the value of the return property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the return property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getReturn().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Attribute }
     * 
     * 
     */
    public List<Attribute> getReturn() {
        // Created lazily so callers never receive null. An absent element and an empty list
        // therefore look the same to callers, and a response with no items yields an empty list.
        if (_return == null) {
            _return = new ArrayList<Attribute>();
        }
        return this._return;
    }

}
