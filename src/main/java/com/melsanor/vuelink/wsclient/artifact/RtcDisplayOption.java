package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * All four permissions are primitives, so a missing element reads as false, and the flags are
 * always written out.
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "rtcDisplayOption", propOrder = {
    "allowAdd",
    "allowAddNew",
    "allowLayerColor",
    "allowRemove"
})
public class RtcDisplayOption {

    // propOrder above fixes the element order on the wire; a new field must be added to it as
    // well.
    protected boolean allowAdd;
    protected boolean allowAddNew;
    protected boolean allowLayerColor;
    protected boolean allowRemove;

    /**
     * Gets the value of the allowAdd property.
     * 
     */
    public boolean isAllowAdd() {
        return allowAdd;
    }

    /**
     * Sets the value of the allowAdd property.
     * 
     */
    public void setAllowAdd(boolean value) {
        this.allowAdd = value;
    }

    /**
     * Gets the value of the allowAddNew property.
     * 
     */
    public boolean isAllowAddNew() {
        return allowAddNew;
    }

    /**
     * Sets the value of the allowAddNew property.
     * 
     */
    public void setAllowAddNew(boolean value) {
        this.allowAddNew = value;
    }

    /**
     * Gets the value of the allowLayerColor property.
     * 
     */
    public boolean isAllowLayerColor() {
        return allowLayerColor;
    }

    /**
     * Sets the value of the allowLayerColor property.
     * 
     */
    public void setAllowLayerColor(boolean value) {
        this.allowLayerColor = value;
    }

    /**
     * Gets the value of the allowRemove property.
     * 
     */
    public boolean isAllowRemove() {
        return allowRemove;
    }

    /**
     * Sets the value of the allowRemove property.
     * 
     */
    public void setAllowRemove(boolean value) {
        this.allowRemove = value;
    }

}
