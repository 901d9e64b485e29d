package com.melsanor.vuelink.wsclient.artifact;

import java.util.ArrayList;
import java.util.List;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlElement;
import javax.xml.bind.annotation.XmlType;

/**
 * Holds the collaboration sessions together with the users already invited and the users still to
 * be invited.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtcCollaboration", propOrder = {
    "rtcSession",
    "userInvited",
    "userToBeInvited"
})
public class RtcCollaboration {

    // Each list is nillable, so null entries may appear after unmarshalling.
    @XmlElement(nillable = true)
    protected List<RtcSession> rtcSession;
    @XmlElement(nillable = true)
    protected List<String> userInvited;
    @XmlElement(nillable = true)
    protected List<String> userToBeInvited;

    /**
     * Gets the value of the rtcSession property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the rtcSession property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getRtcSession().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link RtcSession }
     * 
     * 
     */
    public List<RtcSession> getRtcSession() {
        // Each getter creates its list on first use and returns the live list; there are no
        // setters, so all changes go through the reference it returns.
        if (rtcSession == null) {
            rtcSession = new ArrayList<RtcSession>();
        }
        return this.rtcSession;
    }

    /**
     * Gets the value of the userInvited property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userInvited property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserInvited().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getUserInvited() {
        // An absent element and an empty list look the same to callers.
        if (userInvited == null) {
            userInvited = new ArrayList<String>();
        }
        return this.userInvited;
    }

    /**
     * Gets the value of the userToBeInvited property.
     * 
     * <p>
     * This accessor method returns a reference to the live list,
     * not a snapshot. Therefore any modification you make to the
     * returned list will be present inside the JAXB object.
     * This is why there is not a <CODE>set</CODE> method for the userToBeInvited property.
     * 
     * <p>
     * For example, to add a new item, do as follows:
     * <pre>
     *    getUserToBeInvited().add(newItem);
     * </pre>
     * 
     * 
     * <p>
     * Objects of the following type(s) are allowed in the list
     * {@link String }
     * 
     * 
     */
    public List<String> getUserToBeInvited() {
        // Lazily created like the other lists in this class.
        if (userToBeInvited == null) {
            userToBeInvited = new ArrayList<String>();
        }
        return this.userToBeInvited;
    }

}
