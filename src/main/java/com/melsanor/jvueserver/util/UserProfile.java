/*
 * Keeps INI-style data, sections of key-value pairs, in memory, together with the two files it is
 * saved to: a common user profile and a session profile. Values come in through read, update or
 * putValue and go out through getValue, getEntries or write. setProfiles must be called before the
 * save and path methods, because until then both file fields are null. write uses the system
 * default charset when it can encode every section, key and value, and UTF-16LE otherwise. read
 * uses the charset detected from the file.
 */
package com.melsanor.jvueserver.util;

import com.melsanor.core.WIN_INIENTRY;
import com.melsanor.vuelink.util.SectionPropertiesFile;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Serializable;
import java.nio.charset.Charset;
import java.nio.charset.CharsetEncoder;
import java.util.Iterator;
import java.util.Vector;

public class UserProfile implements Serializable {
    static final long serialVersionUID = 7172271205752848153L;

    /**
     * This is the only store; the common and session profiles are both written from this same
     * content.
     */
    private final SectionPropertiesFile m_props = new SectionPropertiesFile();

    // Session Ini file
    private File m_sessionIni = null;

    // User Ini file
    private File m_commonIni = null;

    /**
     * @param entries
     *            entries to store; null elements are skipped
     */
    public void update(final WIN_INIENTRY[] entries) {
        final SectionPropertiesFile props = m_props;
        // The entries array itself must not be null, since its length is read directly.
        for (int i = 0; i < entries.length; i++) {
            final WIN_INIENTRY e = entries[i];
            if (e != null) {
                props.putValue(e.getSection(), e.getKey(), e.getValue());
            }
        }
    }

    /**
     * @param section
     *            section
     * @param key
     *            key
     * @param value
     *            value
     */
    public void putValue(final String section, final String key, final String value) {
        m_props.putValue(section, key, value);
    }

    /**
     * @param section
     *            section
     * @param key
     *            key
     */
    public void removeValue(final String section, final String key) {
        m_props.removeValue(section, key);
    }

    /**
     * @return String
     *
     * @param section
     *            section
     * @param key
     *            key
     */
    public String getValue(final String section, final String key) {
        return m_props.getValue(section, key);
    }

    /**
     * @param section
     *            section
     * @param key
     *            key
     * @param defaultValue
     *            defaultValue
     *
     * @return boolean
     */
    public boolean getBoolean(final String section, final String key, final boolean defaultValue) {
        // The value is stored as an integer and any nonzero number counts as true; for example
        // "0x10" parses to 16 and gives true. A value that cannot be parsed falls back to the
        // default, which is encoded as 1 or 0.
        final int result = getInteger(section, key, defaultValue ? 1 : 0);
        return (result != 0);
    }

    /**
     * Reads a decimal or 0x-prefixed hexadecimal value, falling back to the default when it can't be parsed.
     *
     * @return int
     *
     * @param section
     *            section
     * @param key
     *            key
     * @param defaultValue
     *            defaultValue
     */
    private int getInteger(final String section, final String key, final int defaultValue) {
        // The default is passed in as a string so that a missing key parses back to the same
        // number.
        final String dv = "" + defaultValue;
        final String val = m_props.getValue(section, key, dv);
        int n = defaultValue;
        try {
            final String valtmp = val.trim().toLowerCase();
            if (valtmp.startsWith("0x")) {
                // The prefix is matched after trimming and lowercasing, so " 0X1F " becomes "1f"
                // and parses to 31.
                n = Integer.parseInt(valtmp.substring(2), 16);
            } else {
                n = Integer.parseInt(valtmp);
            }
        } catch (final NumberFormatException e) {
        }
        // If parsing failed, n still holds defaultValue.
        return n;
    }

    /**
     * @param iniUser
     *            iniUser
     * @param iniSession
     *            iniSession
     */
    public void setProfiles(final File iniUser, final File iniSession) {
        m_commonIni = iniUser;
        m_sessionIni = iniSession;
    }

    public String getCommonProfileFile() {
        // Throws NullPointerException if setProfiles has not set a common profile file.
        return m_commonIni.getPath();
    }

    public boolean saveCommonProfile() throws IOException {
        return write(m_commonIni);
    }

    public boolean saveSessionProfile() throws IOException {
        return write(m_sessionIni);
    }

    /**
     * Returns false when no session file is set, when the file is missing, or when the delete
     * fails.
     */
    public boolean deleteSessionProfile() {
        if (m_sessionIni != null && m_sessionIni.exists()) {
            return m_sessionIni.delete();
        }
        return false;
    }

    public final String getSessionSpecificProfile() {
        return m_sessionIni.getAbsolutePath();
    }

    /**
     * @param entries
     *            entries whose values are filled in, or null to collect all non-empty entries
     *
     * @return WIN_INIENTRY[]
     */
    public WIN_INIENTRY[] getEntries(WIN_INIENTRY[] entries) {

        WIN_INIENTRY[] result = null;
        final SectionPropertiesFile props = m_props;

        // Fill-in mode: every non-null entry gets its value from the store, a missing key becomes
        // "", and the caller's array is returned.
        if (null != entries) {
            for (int i = 0; i < entries.length; ++i) {
                final WIN_INIENTRY entry = entries[i];

                if (null == entry) {
                    continue;
                }

                String value = props.getValue(entry.getSection(), entry.getKey());

                if (value == null) {
                    value = "";
                }

                entry.setValue(value);
            }

            result = entries;
        } else { // collect all non-empty entries
            final Vector entryVector = new Vector();

            Iterator sections = props.getSections();
            while (sections.hasNext()) {
                final String section = sections.next().toString();
                final Iterator keys = props.getKeys(section);
                while (keys != null && keys.hasNext()) {
                    final String key = keys.next().toString();
                    final String value = props.getValue(section, key);

                    if (value != null && value.length() != 0) {
                        final WIN_INIENTRY entry = new WIN_INIENTRY(section, key, value);
                        entryVector.addElement(entry);
                    }
                }
            }
            // When no entry has a non-empty value, the result stays null rather than being an
            // empty array.
            if (entryVector.size() > 0) {
                result = new WIN_INIENTRY[entryVector.size()];
                entryVector.copyInto(result);
            }
        }
        return result;
    }

    /**
     * @param fout
     * @return boolean write successful
     * @throws IOException
     */
    public boolean write(final File fout) throws IOException {
        // Any existing file is deleted first. If createNewFile then returns false, for example
        // because the delete failed, nothing is written and false is returned.
        if (fout.exists()) {
            fout.delete();
        }
        if (fout.createNewFile()) {
            final FileOutputStream out = new FileOutputStream(fout);
            // The stream is closed inside write(OutputStream), when the writer is closed.
            write(out);
            return true;
        }
        return false;
    }

    /**
     * @param out
     */
    public void write(final OutputStream out) throws IOException {

        String charSet = Unicode.getSystemDefaultCharset();
        // The system default charset may not be able to encode every value.
        if (!canEncodeInCharset(m_props, charSet)) {
            // UTF-16LE can encode any Java string, so it is used whenever the default charset
            // cannot encode some text.
            charSet = "UTF-16LE"; // only this format is safe.
        }

        // Create writer with appropriate character set. (for Ini file)
        final OutputStreamWriter writer = new OutputStreamWriter(out, charSet);
        final SectionPropertiesFile props = m_props;
        props.save(writer, null);
        writer.close();
    }

    /**
     * @param fin
     * @param clear
     * @return boolean read successful
     * @throws IOException
     */
    public boolean read(final File fin, final boolean clear) throws IOException {
        if (fin == null || !fin.exists() || !fin.canRead()) {
            return false;
        }

        // The charset is detected from the file, with UTF-16LE as the fallback passed to the
        // detector.
        String charSet = Unicode.getCharsetNameFromFile(fin.getAbsolutePath(), "UTF-16LE");
        final FileInputStream in = new FileInputStream(fin);

        final InputStreamReader reader = new InputStreamReader(in, charSet);

        final SectionPropertiesFile props = m_props;
        // With clear set to false, the values loaded from the file are merged into those already
        // held.
        if (clear) {
            props.clear();
        }

        props.load(reader);
        reader.close();
        return true;
    }

    /**
     * Checks every section name, key and value against an encoder for the named charset and stops
     * at the first string it cannot encode. Charset.forName throws if the name is unknown or not
     * supported.
     */
    private boolean canEncodeInCharset(SectionPropertiesFile props, String charSetName) {
        Charset charset = Charset.forName(charSetName);
        CharsetEncoder encoder = charset.newEncoder();

        Iterator sections = props.getSections();
        while (sections != null && sections.hasNext()) {
            String section = sections.next().toString();

            if (!encoder.canEncode(section))
                return false;

            Iterator keys = props.getKeys(section);
            while (keys != null && keys.hasNext()) {
                String key = keys.next().toString();

                String value = props.getValue(section, key);

                if (!encoder.canEncode(key) || !encoder.canEncode(value))
                    return false;
            }
        }
        return true;
    }

}
