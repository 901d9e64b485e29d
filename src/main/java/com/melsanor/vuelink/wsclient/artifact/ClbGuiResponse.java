package com.melsanor.vuelink.wsclient.artifact;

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
 *         &lt;element name="return" type="rtcGui" minOccurs="0"/&gt;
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
		"_return"
})
@XmlRootElement(name = "clbGuiResponse")
public class ClbGuiResponse {

	// "return" is a Java keyword, so the field is named _return and mapped back to the element
	// name "return".
	@XmlElement(name = "return")
	protected RtcGui _return;

	/**
     * Gets the value of the return property.
     * 
     * @return
     *     possible object is
     *     {@link RtcGui }
     *     
     */
    public RtcGui getReturn() {
        return _return;
    }

    /**
     * Sets the value of the return property.
     * 
     * @param value
     *     allowed object is
     *     {@link RtcGui }
     *     
     */
    public void setReturn(RtcGui value) {
        this._return = value;
    }

}
