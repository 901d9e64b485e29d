package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * Pairs a document identifier with a display name; either may be null if the element was absent.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "relatedDocument", propOrder = {
    "docID",
    "docName"
})
public class RelatedDocument {

    protected WsDocID docID;
    protected String docName;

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
     * Gets the value of the docName property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDocName() {
        return docName;
    }

    /**
     * Sets the value of the docName property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDocName(String value) {
        this.docName = value;
    }

}
