package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for attribute complex type.
 * 
 * <p>
 * The following schema fragment specifies the expected content contained within
 * this class.
 * 
 * <pre>
 * &lt;complexType name="attribute"&gt;
 *   &lt;complexContent&gt;
 *     &lt;restriction base="{http://www.w3.org/2001/XMLSchema}anyType"&gt;
 *       &lt;sequence&gt;
 *         &lt;element name="multiValues" type="{http://www.w3.org/2001/XMLSchema}boolean"/&gt;
 *         &lt;element name="name" type="{http://www.w3.org/2001/XMLSchema}string" minOccurs="0"/&gt;
 *         &lt;element name="optionList" type="optionList" minOccurs="0"/&gt;
 *         &lt;element name="values" type="{http://www.w3.org/2001/XMLSchema}string" maxOccurs="unbounded" minOccurs="0" nillable="true"/&gt;
 *       &lt;/sequence&gt;
 *     &lt;/restriction&gt;
 *   &lt;/complexContent&gt;
 * &lt;/complexType&gt;
 * </pre>
 * 
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "attribute", propOrder = {
		"multiValues",
		"name",
		"optionList",
		"values"
})
public class Attribute {

	// Fields are bound directly because of FIELD access, so renaming a field changes the XML
	// element name.
	protected boolean multiValues;
	protected String name;
	protected OptionList optionList;
	@XmlElement(nillable = true)
	protected List<String> values;

	 /**
	     * true for multi value attribute false for single value one
	     * 
	     */
	    public boolean isMultiValues() {
	        return multiValues;
	    }

	    /**
	     * Sets the value of the multiValues property.
	     * 
	     */
	    public void setMultiValues(boolean value) {
	        this.multiValues = value;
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
	     * attribute option list
	     * 
	     * @return
	     *     possible object is
	     *     {@link OptionList }
	     *     
	     */
	    public OptionList getOptionList() {
	        return optionList;
	    }

	    /**
	     * Sets the value of the optionList property.
	     * 
	     * @param value
	     *     allowed object is
	     *     {@link OptionList }
	     *     
	     */
	    public void setOptionList(OptionList value) {
	        this.optionList = value;
	    }

	    /**
	     * Gets the value of the values property.
	     * 
	     * <p>
	     * This accessor method returns a reference to the live list,
	     * not a snapshot. Therefore any modification you make to the
	     * returned list will be present inside the JAXB object.
	     * This is why there is not a <CODE>set</CODE> method for the values property.
	     * 
	     * <p>
	     * For example, to add a new item, do as follows:
	     * <pre>
	     *    getValues().add(newItem);
	     * </pre>
	     * 
	     * 
	     * <p>
	     * Objects of the following type(s) are allowed in the list
	     * {@link String }
	     * 
	     * 
	     */
	public List<String> getValues() {
        // Created on first access so callers never receive null. An empty list is serialized with
        // no "values" elements at all.
        if (values == null) {
            values = new ArrayList<String>();
        }
        return this.values;
    }

}
