/*
 * Holds the rendition formats as an XML enumeration, and each constant keeps the exact string it
 * is written as.
 */
package com.melsanor.vuelink.wsclient.artifact;

import javax.xml.bind.annotation.XmlEnum;
import javax.xml.bind.annotation.XmlEnumValue;
import javax.xml.bind.annotation.XmlType;

@XmlType(name = "rendType")
@XmlEnum
public enum RendType {

    CSI_META("CSI_META"),
    PCRS_TIF("PCRS_TIF"),
    /**
     * Without this annotation JAXB would write the constant name PCRS_GP_4, so it makes the XML
     * text PCRS_GP4.
     */
    @XmlEnumValue("PCRS_GP4")
    PCRS_GP_4("PCRS_GP4"),
    PCRS_EPS("PCRS_EPS"),
    PCRS_PCL("PCRS_PCL"),
    PCRS_PCX("PCRS_PCX"),
    PCVC_PDF("PCVC_PDF"),
    PCRS_RLC("PCRS_RLC"),
    PCRS_BMP("PCRS_BMP");
    private final String value;

    RendType(String v) {
        value = v;
    }

    public String value() {
        return value;
    }

    /**
     * Scans every constant with a case-sensitive match, and an unknown or null string throws
     * IllegalArgumentException.
     */
    public static RendType fromValue(String v) {
        for (RendType c: RendType.values()) {
            if (c.value.equals(v)) {
                return c;
            }
        }
        throw new IllegalArgumentException(v);
    }

}
