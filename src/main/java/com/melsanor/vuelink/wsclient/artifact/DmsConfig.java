package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for dmsConfig complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="dmsConfig"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="browseEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="dmsGui" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="redirect" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="searchEnabled" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "dmsConfig", propOrder = {
		"browseEnabled",
		"dmsGui",
		"redirect",
		"searchEnabled"
})
public class DmsConfig {

	// Primitive booleans default to false when the element is missing, so "absent" cannot be told
	// apart from "false".
	protected boolean browseEnabled;
	protected String dmsGui;
	protected boolean redirect;
	protected boolean searchEnabled;

	/**
     * Gets the value of the browseEnabled property.
     * 
     */
    public boolean isBrowseEnabled() {
        return browseEnabled;
    }

    /**
     * Sets the value of the browseEnabled property.
     * 
     */
    public void setBrowseEnabled(boolean value) {
        this.browseEnabled = value;
    }

    /**
     * Gets the value of the dmsGui property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getDmsGui() {
        return dmsGui;
    }

    /**
     * Sets the value of the dmsGui property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setDmsGui(String value) {
        this.dmsGui = value;
    }

    /**
     * Gets the value of the redirect property.
     * 
     */
    public boolean isRedirect() {
        return redirect;
    }

    /**
     * Sets the value of the redirect property.
     * 
     */
    public void setRedirect(boolean value) {
        this.redirect = value;
    }

    /**
     * Gets the value of the searchEnabled property.
     * 
     */
    public boolean isSearchEnabled() {
        return searchEnabled;
    }

    /**
     * Sets the value of the searchEnabled property.
     * 
     */
    public void setSearchEnabled(boolean value) {
        this.searchEnabled = value;
    }

}
