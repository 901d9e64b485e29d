/*
 * Parses an ampersand-separated key=value license string into a serializable value holding type,
 * serial number, version, expiry time, product type and format classes, and decides whether it has
 * expired. Parsing happens once, in the string constructor; afterwards only the serial number, the
 * type (back to demo) and a manual expired flag can change. Product turns the product code into a
 * type number and back into a name. expired() combines the manual flag with the parsed date, so a
 * demo license with no usable date counts as expired.
 */
package com.melsanor.jvueserver.util;

import java.io.Serializable;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.StringTokenizer;

/**
 * License information for the server and hub.
 */
public class License implements Serializable {

    /**
     * Serial Version Unique ID.
     */
    static final long serialVersionUID = -3681238527497708146L;

    private static final String DEMO_TYPE_STRING = "DEMO";
    private static final String PROD_TYPE_STRING = "PROD";

    /** License type for demo version product */
    public static final int LICENSE_TYPE_DEMO = 0;
    /** License type for production version product */
    public static final int LICENSE_TYPE_PROD = 1;

    /**
     * Defaults hold when the string is null, empty or lacks a key: a demo license, expiry 0, a
     * null version and product type AVEM.
     */
    private int m_type = LICENSE_TYPE_DEMO;
    private String m_serialNumber = "";
    private String m_version = null;
    private long m_expDate = 0;
    private boolean m_expired = false;

    private int m_productType = Product.TYPE_AVEM;
    private String m_formatClasses = "";

    /**
     * Constructor<br>
     * <p>
     * Syntax:<br>
     * T=(value)&SN=(value)&RL=(value)&V=yyyy/mm/dd&B=(value)&FC=(value), where:<br>
     * T=DEMO for a demo license, any other value for a production license<br>
     * SN=serial number<br>
     * RL=version<br>
     * V=expiration date, yyyy/mm/dd<br>
     * B=product code<br>
     * FC=format classes<br>
     * Other keys are ignored.
     * </p>
     *
     * @param   licStr  license string
     */
    public License(String licStr) {
        // A null or empty string keeps every default, so the result is a demo license that
        // expired() reports as expired, since its date is 0.
        if (licStr == null || licStr.length() < 1) {
            return;
        }

        // Tokens are split on '&' and then on '='; StringTokenizer drops empty tokens, so "SN="
        // has no value and is skipped, and "FC=a=b" keeps only "a" because the second nextToken
        // stops at the next '='.
        StringTokenizer st = new StringTokenizer(licStr, "&");
        String token;
        String key;
        String value;

        while (st.hasMoreTokens()) {
            token = st.nextToken();

            // Get the key and value
            StringTokenizer stAA = new StringTokenizer(token, "=");
            key = (stAA.hasMoreTokens() ? stAA.nextToken() : null);
            value = (stAA.hasMoreTokens() ? stAA.nextToken() : null);
            if (key == null || value == null) {
                // just skip this bogus token
                continue;
            }

            // Now get values
            if (key.equals("T")) {
                // Only the exact, case-sensitive string DEMO gives a demo type; "demo" and "PROD"
                // both give production.
                m_type = getLicenseTypeFromString(value);
            } else if (key.equals("SN")) {
                m_serialNumber = value;
            } else if (key.equals("RL")) {
                m_version = value;
            } else if (key.equals("V")) {
                // Reset first so that a later V key that fails to parse leaves 0 rather than an
                // earlier date.
                m_expDate = 0;
                try {
                    SimpleDateFormat sdf = new SimpleDateFormat("yyyy/MM/dd");
                    // SimpleDateFormat is lenient by default, so out-of-range fields roll over
                    // instead of failing; the parsed time is midnight of that day in the default
                    // time zone.
                    Date d = sdf.parse(value);
                    m_expDate = d.getTime();
                } catch (Exception e) {
                    // leave the expiration date at 0
                }
            } else if (key.equals("B")) {
                // An unrecognized code yields Product.TYPE_UNKNOWN (-1), which getProductName
                // reports as UNKNOWN.
                m_productType = Product.getProductType(value);
            } else if (key.equals("FC")) {
                m_formatClasses = value;
            }
        }
    }

    /**
     * Constructor.
     *
     * @param   lic  a <code>License</code> object
     */
    public License(License lic) {
        // Copies every field, including the manual expired flag; lic must not be null.
        this.m_type = lic.getType();
        this.m_serialNumber = lic.getSerialNumber();
        this.m_version = lic.getVersion();
        this.m_expDate = lic.m_expDate;
        this.m_expired = lic.m_expired;
        this.m_productType = lic.getProductType();
        this.m_formatClasses = lic.getFormatClasses();
    }

    /**
     * Null keeps the demo type; any other string that is not exactly DEMO means production.
     */
    private static int getLicenseTypeFromString(String typeStr) {
        int type = LICENSE_TYPE_DEMO;
        if (typeStr != null && !DEMO_TYPE_STRING.equals(typeStr)) {
            type = LICENSE_TYPE_PROD;
        }
        return type;
    }

    private static String getLicenseTypeStringFromType(int type) {
        return ((type == LICENSE_TYPE_DEMO) ? DEMO_TYPE_STRING : PROD_TYPE_STRING);
    }

    public int getType() {
        return m_type;
    }

    /**
     * Forcing the demo type makes expired() compare the expiry date with the current time again.
     */
    public void resetType() {
        m_type = LICENSE_TYPE_DEMO;
    }

    public String getTypeString() {
        return getLicenseTypeStringFromType(getType());
    }

    public String getVersion() {
        return m_version;
    }

    public String getSerialNumber() {
        return m_serialNumber;
    }

    public void setSerialNumber(String sn) {
        m_serialNumber = sn;
    }

    public long getExpirationDate() {
        return m_expDate;
    }

    public void setExpired(boolean expired) {
        m_expired = expired;
    }

    /**
     * The manual flag wins for any type; a production license expires only through setExpired,
     * while a demo license also expires once m_expDate is earlier than the current time.
     */
    public boolean expired() {
        if (m_expired) {
            return true;
        }
        if (getType() == LICENSE_TYPE_DEMO && m_expDate < System.currentTimeMillis()) {
            return true;
        }
        return false;
    }

    public int getProductType() {
        return m_productType;
    }

    public String getProductName() {
        return Product.getProductName(getProductType());
    }

    public String getFormatClasses() {
        return m_formatClasses;
    }

    /**
     * Compares type, product, serial, version and expiry date; format classes and the expired flag
     * take no part.
     */
    public boolean equals(License lic) {
        return getType() == lic.getType()
                && getProductType() == lic.getProductType()
                && getSerialNumber().equals(lic.getSerialNumber())
                && getVersion().equals(lic.getVersion())
                && getExpirationDate() == lic.getExpirationDate();
    }

    /**
     * Tests for equality.
     *
     * @param   obj  an object for comparison
     * @return  true if equal, false otherwise
     */
    public boolean equals(Object obj) {
        if (obj instanceof License) {
            return equals((License) obj);
        } else {
            return false;
        }
    }

    /**
     * The type appears as its number, 0 or 1, not as DEMO or PROD.
     */
    public String toString() {
        return "License type: "
                + m_type
                + ", serial: "
                + m_serialNumber + ", product: "
                + getProductName();
    }
}
