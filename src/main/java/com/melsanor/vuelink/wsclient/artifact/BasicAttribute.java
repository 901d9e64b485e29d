package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlSeeAlso;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for basicAttribute complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="basicAttribute"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="docID" type="wsDocID" minOccurs="0"/&gt;
 *         &lt;element name="folder" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="lastModifiedDate" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="multiContent" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="size" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "basicAttribute", propOrder = {
		"docID",
		"folder",
		"lastModifiedDate",
		"multiContent",
		"name",
		"size"
})
@XmlSeeAlso({
	// Listed so JAXB knows about the DocAttribute subclass when binding a BasicAttribute.
	DocAttribute.class
})
public class BasicAttribute {

	// Size and last-modified date are carried as strings, so no number or date format is enforced
	// here.
	protected WsDocID docID;
	protected String folder;
	protected String lastModifiedDate;
	protected String multiContent;
	protected String name;
	protected String size;

	  /**
	     * document id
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
	     * Gets the value of the folder property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getFolder() {
	        return folder;
	    }

	    /**
	     * Sets the value of the folder property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setFolder(String value) {
	        this.folder = value;
	    }

	    /**
	     * Gets the value of the lastModifiedDate property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getLastModifiedDate() {
	        return lastModifiedDate;
	    }

	    /**
	     * Sets the value of the lastModifiedDate property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setLastModifiedDate(String value) {
	        this.lastModifiedDate = value;
	    }

	    /**
	     * Gets the value of the multiContent property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getMultiContent() {
	        return multiContent;
	    }

	    /**
	     * Sets the value of the multiContent property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setMultiContent(String value) {
	        this.multiContent = value;
	    }

	    /**
	     * document name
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
	     * Gets the value of the size property.
	     * 
	     * @return
	     *     possible object is
	     *     {@link String }
	     *     
	     */
	    public String getSize() {
	        return size;
	    }

	    /**
	     * Sets the value of the size property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link String }
	     *     
	     */
	    public void setSize(String value) {
	        this.size = value;
	    }
}
