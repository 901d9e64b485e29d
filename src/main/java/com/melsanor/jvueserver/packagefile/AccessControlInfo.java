/*
 * Reads and writes the access control block of a package file in this order: a version byte, an
 * encryption algorithm name for older versions only, the base file protection data, an optional
 * expiry date, a count of markup name and protection data pairs, and the crypto info section for
 * the current version only. load and save walk these fields in the same order, so a change to one
 * must be matched in the other. Markup entries live in a map keyed by markup name, created on
 * first use.
 */
package com.melsanor.jvueserver.packagefile;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

/**
 * The AccessControlInfo class describes the access control information
 * for the package file and markup files. It is versioned for backward compatibility.
 *
 */
public class AccessControlInfo {
    /**
     * Format version given to new instances. load refuses any higher value, and only this version
     * stores the crypto info in its own section instead of an algorithm name after the version
     * byte.
     */
    public static final int VERSION      = 3;

    /**
     * Flag byte written before an expiry date. load treats any positive flag byte as meaning a
     * date follows.
     */
    private static final int EXPIRY_PRESENT_FLAG    = 0x4;

    PackageFileCryptoInfo cryptoInfo = null;

    private byte[] baseFileProtectionData  = null;
    private GregorianCalendar expiryDate            = null;
    private HashMap markupPasswords      = null;       // Each markup file can have an independent password
    /**
     * Starts at VERSION, and load overwrites it with the stored byte, so save writes back the same
     * layout that was read.
     */
    private int version = VERSION;

    AccessControlInfo() {
        // The crypto info is built for the current version; load replaces it with one built for
        // the stored version.
        cryptoInfo = new PackageFileCryptoInfo(version);
    }

    void setCryptoInfo(PackageFileCryptoInfo cryptoInfo) {
        this.cryptoInfo = cryptoInfo;
    }

    PackageFileCryptoInfo getCryptoInfo() {
        return cryptoInfo;
    }

    void setBaseFileProtectionData(byte[] data) {
        baseFileProtectionData = data;
    }

    void setExpiryDate(Date d) {
        // Date.getYear counts from 1900, and getMonth is already 0-based like GregorianCalendar,
        // so only the year is shifted. The time of day is dropped.
        expiryDate = new GregorianCalendar(d.getYear() + 1900, d.getMonth(), d.getDate());
    }

    void addMarkupProtectionData(String markupName, byte[] data) {
        if (markupPasswords == null) {
            markupPasswords = new HashMap();
        }
        markupPasswords.put(markupName, data);
    }

    int getVersion() {
        return version;
    }

    static AccessControlInfo load(InputStream in) throws IOException {
        AccessControlInfo aci = new AccessControlInfo();

        int ver = in.read();
        // Files in a newer format are refused rather than misread.
        if (ver > VERSION) {
            throw new IOException("Can not open the package file");
        }
        aci.version = ver;

        String encAlgorithm = null;
        if (ver < VERSION) {
            // Older versions keep the algorithm name at this point. It is applied to the crypto
            // info only after the rest of the block has been read.
            byte[] bytes = PackageFileUtil.readData(in, 2);
            encAlgorithm = new String(bytes);
        }

        // read secured base file if any
        aci.baseFileProtectionData = PackageFileUtil.readData(in, 1);

        // read expiry date if any
        int flags = in.read();
        if (flags > 0) {
            short year = PackageFileUtil.readShort(in);
            int month = in.read() - 1;      // make month 0-based
            int date = in.read();
            // Only year, month and day are kept. save writes the month back as month + 1, so a
            // stored 12 becomes 11 here and is written as 12 again.
            aci.expiryDate = new GregorianCalendar(year, month, date);
        }

        // read markup protection data if any
        int num = (int) PackageFileUtil.readShort(in);
        if (num > 0) {
            byte[] markupName, pw;
            for (int i = 0; i < num; ++i) {
                markupName = PackageFileUtil.readData(in, 2);
                pw = PackageFileUtil.readData(in, 1);
                // A missing name or missing data ends the load with an error rather than storing a
                // partial entry.
                if ((markupName == null) || (pw == null)) {
                    throw new IOException("Can not open the package file");
                }
                // If a markup name repeats, only its last data is kept, because the map replaces
                // the earlier value.
                aci.getMarkupPasswords().put(new String(markupName), pw);
            }
        }

        // Built for the stored version. Only the current version reads its own crypto section,
        // which follows the markup entries.
        aci.cryptoInfo = new PackageFileCryptoInfo(ver);
        if (ver >= VERSION) {
            aci.cryptoInfo.load(in);
        } else {
            // only set the algorithm when it is neither null nor empty
            if ((encAlgorithm != null) && (encAlgorithm.length() > 0)) {
                aci.cryptoInfo.setEncryptionAlgorithm(encAlgorithm);
            }
        }

        return aci;
    }

    void save(OutputStream out) throws IOException {
        // write the version first
        out.write(version);

        // Older versions write the algorithm name again so that load finds it in the same place,
        // right after the version byte.
        if (version < VERSION) {
            PackageFileUtil.writeData(out, cryptoInfo.getEncryptionAlgorithm().getBytes(), 2);   // encAlgorithm always present
        }
        // write secured base file data
        PackageFileUtil.writeData(out, baseFileProtectionData, 1);

        // write expiry date if any
        if (expiryDate != null) {
            // After the flag come a 2-byte year, a 1-based month byte and a day byte.
            out.write(EXPIRY_PRESENT_FLAG);
            PackageFileUtil.writeShort(out, (short) expiryDate.get(Calendar.YEAR));
            out.write(expiryDate.get(Calendar.MONTH) + 1);    // restore 1-based month
            out.write(expiryDate.get(Calendar.DATE));
        } else {
            // A zero flag tells load that no date follows.
            out.write(0);
        }

        // write markup protection data
        PackageFileUtil.writeShort(out, (short) getMarkupPasswords().size());
        Map.Entry entry;
        String markupName;
        byte[] pwData;
        // Entries are written in the map's iteration order, which is not fixed. load puts them
        // back into a map by name, so the order does not matter.
        for (Iterator it = getMarkupPasswords().entrySet().iterator(); it.hasNext(); ) {
            entry = (Map.Entry) it.next();
            markupName = (String) entry.getKey();
            pwData     = (byte[]) entry.getValue();

            // The name and the data are written with the same width arguments that load reads them
            // with.
            PackageFileUtil.writeData(out, markupName.getBytes(), 2);
            PackageFileUtil.writeData(out, pwData, 1);
        }

        if (version >= VERSION) {
            cryptoInfo.save(out);
        }
    }

    byte[] getBaseFilePassword() {
        return baseFileProtectionData;
    }

    GregorianCalendar getExpiredDate() {
        return expiryDate;
    }

    byte[] getMarkupPassword(String markupName) {
        return(byte[]) getMarkupPasswords().get(markupName);
    }

    void addMarkupPassword(String markupName, byte[] data) {
        getMarkupPasswords().put(markupName, data);
    }

    void removeMarkupPassword(String markupName) {
        getMarkupPasswords().remove(markupName);
    }

    /**
     * Created on first use, so callers never see null. An empty map is saved as a count of zero.
     */
    private HashMap getMarkupPasswords() {
        if (markupPasswords == null) {
            markupPasswords = new HashMap();
        }
        return markupPasswords;
    }
}
