package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * The boolean flags default to false when absent, while the session id stays null.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtcSession", propOrder = {
    "clbSaveChat",
    "clbSessionId",
    "clbSessionTypeIsPublic",
    "label"
})
public class RtcSession {

    protected boolean clbSaveChat;
    protected String clbSessionId;
    protected boolean clbSessionTypeIsPublic;
    // A nillable list, so nil label entries arrive as null items.
    @XmlElement(nillable = true)
    protected List<Field> label;

    /**
     * Gets the value of the clbSaveChat property.
     * 
     */
    public boolean isClbSaveChat() {
        return clbSaveChat;
    }

    /**
     * Sets the value of the clbSaveChat property.
     * 
     */
    public void setClbSaveChat(boolean value) {
        this.clbSaveChat = value;
    }

    /**
     * Gets the value of the clbSessionId property.
     * 
     * @return
     *     possible object is
     *     {@link String }
     *     
     */
    public String getClbSessionId() {
        return clbSessionId;
    }

    /**
     * Sets the value of the clbSessionId property.
     * 
     * @param value
     *     allowed object is
     *     {@link String }
     *     
     */
    public void setClbSessionId(String value) {
        this.clbSessionId = value;
    }

    /**
     * Gets the value of the clbSessionTypeIsPublic property.
     * 
     */
    public boolean isClbSessionTypeIsPublic() {
        return clbSessionTypeIsPublic;
    }

    /**
     * Sets the value of the clbSessionTypeIsPublic property.
     * 
     */
    public void setClbSessionTypeIsPublic(boolean value) {
        this.clbSessionTypeIsPublic = value;
    }

    /**
     * Gets the value of the label property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the label property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getLabel().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link Field }
     * 
     * 
     */
    public List<Field> getLabel() {
        // Returns the live list, created on first use; a missing element reads as empty.
        if (label == null) {
            label = new ArrayList<Field>();
        }
        return this.label;
    }

}
