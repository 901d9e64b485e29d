package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlAccessType;
import javax.xml.bind.annotation.XmlAccessorType;
import javax.xml.bind.annotation.XmlType;

/**
 * <p>Java class for markupDisplayOption complex type.
 * 
 */
@XmlAccessorType(XmlAccessType.FIELD)
@XmlType(name = "markupDisplayOption", propOrder = {
    "allowDelete",
    "allowExport",
    "allowImport",
    "allowModifyLayers",
    "allowNew",
    "allowNewLayers",
    "showPreviousVersions"
})
public class MarkupDisplayOption {

    // Field order must match propOrder, which fixes the XML element order.
    protected boolean allowDelete;
    protected boolean allowExport;
    protected boolean allowImport;
    protected boolean allowModifyLayers;
    protected boolean allowNew;
    protected boolean allowNewLayers;
    // Like the other flags, this defaults to false when the element is missing.
    protected boolean showPreviousVersions;

    /**
     * Gets the value of the allowDelete property.
     * 
     */
    public boolean isAllowDelete() {
        return allowDelete;
    }

    /**
     * Sets the value of the allowDelete property.
     * 
     */
    public void setAllowDelete(boolean value) {
        this.allowDelete = value;
    }

    /**
     * Gets the value of the allowExport property.
     * 
     */
    public boolean isAllowExport() {
        return allowExport;
    }

    /**
     * Sets the value of the allowExport property.
     * 
     */
    public void setAllowExport(boolean value) {
        this.allowExport = value;
    }

    /**
     * Gets the value of the allowImport property.
     * 
     */
    public boolean isAllowImport() {
        return allowImport;
    }

    /**
     * Sets the value of the allowImport property.
     * 
     */
    public void setAllowImport(boolean value) {
        this.allowImport = value;
    }

    /**
     * Gets the value of the allowModifyLayers property.
     * 
     */
    public boolean isAllowModifyLayers() {
        return allowModifyLayers;
    }

    /**
     * Sets the value of the allowModifyLayers property.
     * 
     */
    public void setAllowModifyLayers(boolean value) {
        this.allowModifyLayers = value;
    }

    /**
     * Gets the value of the allowNew property.
     * 
     */
    public boolean isAllowNew() {
        return allowNew;
    }

    /**
     * Sets the value of the allowNew property.
     * 
     */
    public void setAllowNew(boolean value) {
        this.allowNew = value;
    }

    /**
     * Gets the value of the allowNewLayers property.
     * 
     */
    public boolean isAllowNewLayers() {
        return allowNewLayers;
    }

    /**
     * Sets the value of the allowNewLayers property.
     * 
     */
    public void setAllowNewLayers(boolean value) {
        this.allowNewLayers = value;
    }

    /**
     * Gets the value of the showPreviousVersions property.
     * 
     */
    public boolean isShowPreviousVersions() {
        return showPreviousVersions;
    }

    /**
     * Sets the value of the showPreviousVersions property.
     * 
     */
    public void setShowPreviousVersions(boolean value) {
        this.showPreviousVersions = value;
    }

}
