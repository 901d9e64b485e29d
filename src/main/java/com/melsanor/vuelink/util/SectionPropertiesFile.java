package com.melsanor.vuelink.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Writer;
import java.io.Serializable;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.Vector;

/**
 * Section Enabled Properties file. This class is basically a replacement for the Properties
 * class, with the added functionality to deal with files with section headings. The property
 * file format uses '[' and ']' to separate sections in the file. Clients request String values
 * by section name and key.<p>
 * This class can read/write property files with the following format:
 * <blockquote><code><pre>
 *   ! This is a comment.
 *   # So is this.
 *   ; And this.
 *   [somesection]
 *   key=value
 * </pre></code></blockquote>
 * <p>
 * Sections begin with a name enclosed by '<code>[.]</code>'<br>
 * Keys and values are separated by '<code>=</code>'. Lines before the first section are
 * ignored. A line without a separator is ignored, or, if empty values are accepted, is
 * stored as a key with an empty value.
 * <p>
 * If case sensitivity is false, then section and key names are compared without regard to case.
 * <p>
 * 
 *****************************************************************************/

public class SectionPropertiesFile implements Serializable {

	static final long serialVersionUID = -2888274518293481951L;
	private static char[] hexDigit = {'0', '1', '2', '3', '4', '5', '6', '7', '8', '9', 'A', 'B', 'C', 'D', 'E', 'F'};

    private final Hashtable<Object, Hashtable<Object, String>> m_hashtable = new Hashtable<Object, Hashtable<Object, String>>();

    final boolean m_caseSensistive;
	
    private boolean m_accecptEmptyValue;
    
	/**
	 * Constructs a SectionPropertiesFile. Will accept empty values for keys depending on 
	 * what the user chooses
	 * 
	 * @param caseSensistive whether or not to be case sensitive
	 * @param acceptEmptyVal accept empty values or not
	 */
	public SectionPropertiesFile(boolean caseSensistive, boolean acceptEmptyVal) {
		m_caseSensistive = caseSensistive;
		m_accecptEmptyValue = acceptEmptyVal;
	}

	public SectionPropertiesFile(boolean caseSensistive) {
		this(caseSensistive, false);
	}

	public SectionPropertiesFile() {
		this(false, false);
	}

	/**
	 *  Loads properties from the input stream.
	 *
	 * @exception IOException I/O error.
	 */
	public void load(InputStream inStream) throws IOException {
		// This uses the platform default charset. save writes with the default charset as well.
		InputStreamReader is = new InputStreamReader(inStream);
		load(is);
		return;
	}

	/**
	 * Loads properties from the reader.
	 *
	 * @exception IOException I/O error.
	 */
	public synchronized void load(InputStreamReader in) throws IOException {
		final String IGNORE_CHARS = "#;!";
		BufferedReader reader = new BufferedReader(in);
		String currentSection = null;
		Object lastKey = null;
		int indexSize = 0;
		int line_num = 0;
		String line = null;
		while ((line = reader.readLine()) != null) {
			line = line.trim();
			line_num++;
			if (line.length() > 0) {
				// Leading whitespace is trimmed first, so indented comment lines are skipped too.
				if (IGNORE_CHARS.indexOf(line.charAt(0)) >= 0) {
					continue;
				}
				if (line.charAt(0) == '[') {
					// Get section name
					int index = line.lastIndexOf(']'); //NOTE: must use last to account for
						// brackets inside the section name
					if (index < 0) {
						// missing closing bracket
						index = line.length();
					}
					// Text after the last "]" is discarded, and a missing "]" takes the rest of
					// the line. For example, "[a]b" is read as section "a".
					currentSection = line.substring(1, index).trim();
					continue;
				}

				// Not a section header, and does not start with special char, so
				// keywords and values start here.
				// Is there an equal sign?
				int equi = line.indexOf('=');

				// if not cached section, we are ignoring this line.
				if (currentSection == null) {
					continue;
				}

				String key = null;
				String value = null;
				// equi > 0 rejects a line that starts with "="; such a line, like one with no "=",
				// is handled only as an empty-value key. For example, "=x" becomes the key "=x"
				// with value "". With empty values turned off, the line is dropped.
				if (equi > 0 && equi < line.length()) {
					key = line.substring(0, equi).trim();
					value = line.substring(equi + 1).trim();

				} else if (m_accecptEmptyValue) {
					// The whole trimmed line, including any "=", becomes the key.
					key = line;
					value = "";
				}
				if (key != null) {
					// Now put the option in the lookup table of the section.
					putValue(currentSection, key, value);
				}
			}
		}
	}

	/**
	 *  Saves properties to the output stream. If a header is given, it is written first
	 * as a comment line.
	 *
	 * @param out an output stream.
	 * @param header a description of the property list.
	 */
	public synchronized void save(OutputStream out, String header) {
		OutputStreamWriter os = new OutputStreamWriter(out);
		save(os, header);
	}

	/**
	 *  Saves properties to the writer. If a header is given, it is written first
	 * as a comment line.
	 *
	 * @param os an output stream writer.
	 * @param header a description of the property list.
	 */
	public synchronized void save(OutputStreamWriter os, String header) {
		save(os, header, true);
	}

	/**
	 *  Saves properties to the writer. If a header is given, it is written first
	 * as a comment line. With <i>filter</i>, the sections and OPTIONS values that belong to the
	 * server's own settings (JAVA, Runtime, OS, HELP, OEM; CMFLIMIT and the resolution levels)
	 * are left out.
	 *
	 * @param os a writer.
	 * @param header a description of the property list.
	 * @param filter whether to leave out the server's own settings.
	 */
	public synchronized void save(Writer os, String header, boolean filter) {
		PrintWriter out = new PrintWriter(os);

		// Write the header.
		if (header != null) {
			out.write('#');
			out.println(header);
		}

		Iterator<Object> e = getSections();
		while (e != null && e.hasNext()) {
			String section = e.next().toString();
			// skip sections we don't want to be in the ini file
			if (filter && (section.equalsIgnoreCase("JAVA") || section.equalsIgnoreCase("Runtime")
					|| section.equalsIgnoreCase("OS") || section.equalsIgnoreCase("HELP")
					|| section.equalsIgnoreCase("OEM"))) {
				continue;
			}
			out.println("[" + section + "]");
			saveKeyValue(section, out, filter);
		}
		out.flush();
	}

	private void saveKeyValue(String section, PrintWriter out, boolean filter) {
		// Write properties for this section.
		Iterator<Object> e = getKeys(section);
		while (e != null && e.hasNext()) {
			String key = (e.next()).toString();
			// skip the limit value properties if there are any in this section.
			if (filter && section.equalsIgnoreCase("OPTIONS") && (key.equalsIgnoreCase("CMFLIMIT")
					|| key.equalsIgnoreCase("MINRESLEVEL") || key.equalsIgnoreCase("MAXRESLEVEL")
					|| key.equalsIgnoreCase("DELTARESLEVEL"))) {
				continue;
			}
			String value = getValue(section, key);

			// Only "\n" is escaped as "%r". load never unescapes it, so a multi-line value does
			// not survive a round trip unchanged.
			value = new String(translateNewLinesToEsc(value, null));
			out.println(key + "=" + value);
		}
	}

	public void clear() {
		m_hashtable.clear();
	}

	public String getValue(String section, String key) {
		return getValue(section, key, (String) null);
	}

	public String getValue(String section, String key, String defaultValue) {
		Object sec = section;
		Object k = key;
		if (!m_caseSensistive) {
			// In case-insensitive mode, keys are stored as CaselessString. Lookups and updates
			// must wrap in the same way, or they will miss.
			sec = new CaselessString(section);
			k = new CaselessString(key);
		}
		return getValue(sec, k, defaultValue);
	}

	private String getValue(Object section, Object key, String defaultValue) {
		synchronized (m_hashtable) {
			Hashtable<?, ?> sec = (Hashtable<?, ?>) m_hashtable.get(section);
			if (sec != null) {
				Object value = sec.get(key);
				// When a section has no such key, defaultValue is returned; stored values are
				// never null.
				if (value instanceof String) {
					return (String) value;
				}
			}
			return defaultValue;
		}
	}

	/**
	 * Given a string of a section, this function will return the list of keys in
	 * that section.
	 *
	 * @param section the name of the section in the ini file.
	 * @return an Iterator over the keys found, or null if the section does not exist.
	 */
	public Iterator<Object> getKeys(String section) {
		Object sec = section;
		if (!m_caseSensistive) {
			sec = new CaselessString(section);
		}
		return getKeys(sec);
	}

	public Iterator<Object> getKeys(Object section) {
		synchronized (m_hashtable) {
			Hashtable<Object, String> sec = m_hashtable.get(section);
			if (sec != null) {
				// Iterators are live views, and iterating outside the lock may see concurrent
				// changes.
				return sec.keySet().iterator();
			} else {
				return null;
			}
		}
	}

	/**
	 * Returns an iterator over all the sections
	 *
	 * @return the iterator over the section(s) found
	 */
	public Iterator<Object> getSections() {
		// The caller receives a live view of the table rather than a copy, and changes through it
		// bypass the case wrapping.
		return m_hashtable.keySet().iterator();
	}
	
	public Hashtable<Object, Hashtable<Object, String>> getAllProperties() {
		return m_hashtable;
	}

	/**
	 * Counts and returns the total number of properties in the complete object
	 *
	 * @return the number of properties
	 */
	public int getSize() {
		int total = 0;
		synchronized (m_hashtable) {
			Iterator<Object> e = getSections();
			while (e.hasNext()) {
				Object key = e.next();
				Hashtable<?, ?> sec = (Hashtable<?, ?>) m_hashtable.get(key);
				if (sec != null) {
					total += sec.size();
				}
			}
		}
		return total;
	}

	public boolean putValue(String section, String key, String value) {
		// A null value is refused rather than stored, so every stored value is non-null.
		if (section == null || key == null || value == null) {
			return false;
		}

		Object sec = section;
		Object k = key;

		if (!m_caseSensistive) {
			sec = new CaselessString(section);
			k = new CaselessString(key);
		}
		return putValue(sec, k, value);
	}

	private boolean putValue(Object section, Object key, String value) {
		if (section == null || key == null || value == null) {
			return false;
		}
		Hashtable<Object, String> sec;
		synchronized (m_hashtable) {
			sec = m_hashtable.get(section);
			if (sec == null) {
				sec = new Hashtable<Object, String>();
				// A section comes into existence only when it receives its first value, so a
				// header with no keys leaves no section behind.
				m_hashtable.put(section, sec);
			}
			sec.put(key, value);
		}
		return true;
	}

	public boolean removeValue(String section, String key) {
		Object sec = section;
		Object k = key;
		if (!m_caseSensistive) {
			sec = new CaselessString(section);
			k = new CaselessString(key);
		}
		return removeValue(sec, k);

	}

	private boolean removeValue(Object section, Object key) {
		Hashtable<?, ?> sec;
		synchronized (m_hashtable) {
			sec = (Hashtable<?, ?>) m_hashtable.get(section);
			if (sec != null) {
				sec.remove(key);
			}
		}
		// This always returns true, even when the section or key was absent.
		return true;
	}

	public synchronized boolean containsSection(String section) {
		Object sec = section;
		if (!m_caseSensistive) {
			sec = new CaselessString(section);
		}
		return m_hashtable.containsKey(sec);
	}

	/**
	 *  Convert a nibble to a hex character.
	 *
	 * @param  nibble  the nibble to convert.
	 * @return hex char that represents the nibble
	 */
	protected static char toHex(int nibble) {
		return hexDigit[(nibble & 0xF)];
	}

	/**
	 * Escape the string replacing new line characters with "%r".
	 *
	 */
	private StringBuffer translateNewLinesToEsc(String str, StringBuffer buf) {
		if (str == null) {
			return null;
		}
		if (buf == null) {
			buf = new StringBuffer();
		}
		char c;
		int i = 0;
		while (i < str.length()) {
			c = str.charAt(i++);
			if (c == '\n') { // newline
				buf.append("%r");
			} else { // it's ok
				buf.append(c);
			}
		}
		return buf;
	}

	/**
	* Fetches the trimmed, non-empty values of all keys with the given prefix
	* in a section into an array of strings.
	*@param section the section name
	*@param prefix the key prefix, compared without regard to case
	*@return  An array of values, or null if none found.
	*/
	public final synchronized String[] getEntries(String section, String prefix) {
		Iterator<Object> e = getKeys(section);
		if (e == null) {
			return null;
		}

		Vector<Object> paths = new Vector<Object>();
		while (e.hasNext()) {
			// In case-insensitive mode this is CaselessString.toString(), and the key is then
			// wrapped again when passed to getValue.
			String key = e.next().toString();
			if (key == null) {
				continue;
			}
			// The prefix is compared without regard to case even in case-sensitive mode. A null
			// prefix throws NullPointerException.
			if (key.toUpperCase().startsWith(prefix.toUpperCase())) {
				String path = getValue(section, key, null);
				if (path == null) {
					continue;
				}
				path = path.trim();
				if (path.length() > 0) {
					paths.addElement(path.trim());
				}
			}
		}
		String[] arr = null;
		if (paths.size() > 0) {
			arr = new String[paths.size()];
			paths.copyInto(arr);
		}
		return arr;
	}
}
