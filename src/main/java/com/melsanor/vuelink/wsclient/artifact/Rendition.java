package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Lists the rendition types available for one document.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rendition", propOrder = {
    "supportedRenditions",
    "wsDocID"
})
public class Rendition {

    // A nil entry unmarshals as a null element in the list, so code reading the list must allow
    // nulls.
    @XmlElement(nillable = true)
    protected List<RendType> supportedRenditions;
    protected WsDocID wsDocID;

    /**
     * Gets the value of the supportedRenditions property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the supportedRenditions property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getSupportedRenditions().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RendType }
     * 
     * 
     */
    public List<RendType> getSupportedRenditions() {
        // Lazily created so the getter never returns null; clearing the list is done through the
        // returned reference.
        if (supportedRenditions == null) {
            supportedRenditions = new ArrayList<RendType>();
        }
        return this.supportedRenditions;
    }

    /**
     * Gets the value of the wsDocID property.
     * 
     * @return
     *     possible object is
     *     {@link WsDocID }
     *     
     */
    public WsDocID getWsDocID() {
        return wsDocID;
    }

    /**
     * Sets the value of the wsDocID property.
     * 
     * @param value
     *     allowed object is
     *     {@link WsDocID }
     *     
     */
    public void setWsDocID(WsDocID value) {
        this.wsDocID = value;
    }

}
