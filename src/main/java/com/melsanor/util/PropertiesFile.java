package com.melsanor.util;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.io.Serializable;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Set;

/**
 * Provides functionality similar to a Properties object.  The greatest 
 * difference is that the load and save methods of PropertiesFile allow
 * comments to be preserved.
 */
public class PropertiesFile implements Serializable {
    
    /**
     * Associates keys with LineInfo values.  Comment and blank lines are 
     * keyed by an Integer containing their line number. 
     */
    private LinkedHashMap m_lines = null;
    
    /** 
     * Maintains the current line number.  
     * This is needed only for keeping track of comment lines.
     */
    private int m_lineNumber = 0;
    
    //
    //
    // CONSTRUCTORS
    //
    //

    /**
     * Creates an empty property list with no default values.
     */
    public PropertiesFile() {
        m_lines = new LinkedHashMap();
        m_lineNumber = 0;
    }
    
    //
    //
    // PUBLIC METHODS
    //
    //
    
    /**
     * Reads a property list from an input stream.
     * Comment lines and blank lines are preserved.
     * Lines without a key or without a value are not loaded into the list.
     * @param inStream The input stream from which to load the properties.
     * @throws IOException if an error occurred while reading the input stream.
     */
    public void load(InputStream inStream) throws IOException {
        // The stream is decoded with the platform default charset.
        load(new InputStreamReader(inStream));
    }
    
    /**
     * Reads a property list from an input stream reader.
     * Comment lines and blank lines are preserved.
     * Lines without a key or without a value are not loaded into the list.
     * @param reader The input stream reader from which to load the properties.
     * @throws IOException if an error occurred while reading the input stream.
     */    
    public synchronized void load(InputStreamReader reader) throws IOException {
        BufferedReader bufferedReader = new BufferedReader(reader);
        LineInfo lineInfo = null;
        String lineString = null;
        // Lines are read one at a time and kept in file order by the LinkedHashMap. Calling load
        // twice appends to the existing entries instead of replacing them.
        while ((lineString = bufferedReader.readLine()) != null) {
            // Each LineInfo takes the current counter as its number. For a comment line this
            // number becomes its map key, so it must not repeat within one PropertiesFile.
            lineInfo = new LineInfo(lineString, m_lineNumber);
            // The line counter advances only for recognized lines, so an Integer key counts stored
            // comment and property lines, not raw lines read from the stream. Because the keys are
            // unique, a repeated comment text still gets its own entry.
            if (addLine(lineInfo)) {
                m_lineNumber++;
            }
        }
    }
    
    /**
     * Writes this property list to the specified output stream.
     * The header can be null.  If the header is neither null nor empty, its 
     * first line is written as a comment line prefixed with '#', unless the 
     * first stored line is already that comment.
     * @param outStream The output stream to write the properties to.
     * @param header The comment to prepend at the top of the output 
     * stream.
     */
    public synchronized void store(OutputStream outStream, String header) {
        // The writer uses the platform default charset.
        store(new OutputStreamWriter(outStream), header);
    }
    
    /**
     * Writes this property list to the specified output stream writer.
     * The header can be null.  If the header is neither null nor empty, its 
     * first line is written as a comment line prefixed with '#', unless the 
     * first stored line is already that comment.
     * @param outStreamWriter The output stream writer to write the properties 
     * to.
     * @param header The comment to prepend at the top of the output 
     * stream.
     */    
    public synchronized void store(
        OutputStreamWriter outStreamWriter, String header) {
        
        PrintWriter writer = new PrintWriter(outStreamWriter);
        writeHeader(writer, header);
        LineInfo lineInfo;
        // Values come out in insertion order, so comments stay next to the properties around them.
        Iterator iter = m_lines.values().iterator();
        while (iter.hasNext()) {
            lineInfo = (LineInfo)iter.next();
            // Comment lines are written back verbatim. Property lines are rebuilt as key=value, so
            // original spacing around '=' is not kept.
            writer.println(lineInfo.toString());
        }
        // The PrintWriter is flushed and not closed, so the caller's stream stays open.
        writer.flush();
    }
    
    /**
     * Clears all properties from this property list.
     */
    public synchronized void clear() {
        m_lines.clear();
    }
    
    /**
     * Searches this property list for the specified key. 
     * As {@link #getProperty(String, String)}, but uses <code>null</code> as 
     * the default value when <code>keyBuffer</code> is not found.
     * @param keyBuffer the key whose value is sought.
     * @return the value corresponding to <code>keyBuffer</code>, or 
     * <code>null</code> if the key is not found.
     */
    public synchronized String getProperty(String keyBuffer) {
        return getProperty(keyBuffer, null);
    }
    
    /**
     * Searches this property list for the specified key. The value is 
     * returned if found. If not found, returns the specified default value.
     * @param key the key whose value is sought.
     * @param default_ the default value.
     * @return the value corresponding to <code>key</code>, or 
     * <code>default_</code> if the key is not found.
     */
    public synchronized String getProperty(String key, String default_) {
        // A null key lookup simply misses, because no entry is stored under null.
        LineInfo element = (LineInfo)m_lines.get(key);
        if (element != null) {
            return element.getValue();
        }
        return default_;
    }
    
    /**
     * Returns an iterator over this property list's keys. 
     * @return An iterator over this property list's keys. 
     */
    public synchronized Iterator propertyNames() {
        // Only String keys are copied; the Integer keys belong to comment lines. The HashSet does
        // not keep file order.
        Set set = new HashSet();
        
        Set keySet = m_lines.keySet();
        Iterator iter = keySet.iterator();
        Object key = null;
        while (iter.hasNext()) {
            key = iter.next();
            // The instanceof check is what separates property keys from comment line numbers.
            if (key instanceof String) {
                set.add((String)key);
            }
        }
        return set.iterator();
    }
    
    /**
     * Sets the value associated with a key.
     * Sets the <code>value</code> associated with <code>keyBuffer</code>.  If 
     * a property already exists, its value is replaced; otherwise a new 
     * property is added.  If <code>keyBuffer</code> or <code>value</code> is 
     * <code>null</code>, no operation is performed.  Before a property is
     * set, leading and trailing whitespace in <code>value</code> is trimmed.  
     * Properties with empty values will not be set.
     * @param keyBuffer The property to set.
     * @param value The value to associate with <code>keyBuffer</code>.
     * @return Returns <code>true</code> if the property was set.
     */
    public synchronized boolean setProperty(String keyBuffer, String value) {

        if ((keyBuffer == null) || (value == null)) {
            return false;
        }
        
        // The value is trimmed here as well as in LineInfo. A value of only whitespace is rejected
        // before any entry is created.
        String modifiedBuffer = value.trim();
        if (modifiedBuffer.equals("")) {
            return false;
        }
        
        LineInfo element = (LineInfo)m_lines.get(keyBuffer);
        if (element != null) {
            // Here the key already exists, so only the value changes and the line keeps its
            // position in the output.
            element.setValue(modifiedBuffer);
        } else {
            // The counter is incremented here even if addLine rejects the line. New properties
            // therefore get numbers after every line loaded so far.
            element = new LineInfo(keyBuffer, modifiedBuffer, m_lineNumber++);
            return addLine(element);
        }
        return true;
    }
    
    /**
     * Removes a property with a specified key from this property list. 
     * Returns whether or not the property existed prior to calling this 
     * method.
     * @param key the key for which to remove a property.
     * @return <code>true</code> if the property existed prior to calling this
     * method.
     */
    public synchronized boolean removeProperty(String key) {
        // Removing a comment line this way needs its Integer key; a String key only ever finds a
        // property.
        if (m_lines.remove(key) == null) {
            return false;
        }
        return true;
    }

    /**
     * Returns an iterator over this property list's property values whose 
     * keys have a specified prefix.
     * The prefix check is case insensitive.
     * @param objectType not used.
     * @param keyBufferPrefix the string prefix to be matched.
     * @return an iterator over this property list's property values whose 
     * keys have a specified prefix.
     */
    public final synchronized Iterator valuesWithPrefix(
        String objectType, String keyBufferPrefix) {
        
        Iterator iter = propertyNames();
        Object nextKey = null;

        Set set = new HashSet();
        while (iter.hasNext()) {
            nextKey = iter.next();
            // Key matching compares upper-cased text. For example, prefix "ab" matches keys "AB1"
            // and "abc".
            String nextStr = nextKey.toString();
            if (nextStr != null) {
                nextStr = nextStr.toUpperCase();
            }
            if ((nextStr != null) && 
                (nextStr.startsWith(keyBufferPrefix.toUpperCase()))) {
                    
                // The results go into a Set, so two keys with equal values give one entry, and
                // order is not kept.
                set.add(getProperty(nextKey.toString()));
            }
        }
        return set.iterator();
    }

    //
    //
    // PRIVATE METHODS
    //
    //

    /**
     * A shorthand method for writing the file header if it exists.
     * Writes only the first line of the header, prefixed with a hash mark, 
     * unless the first stored line is already that comment.
     * @param writer The PrintWriter to use for printing the header.
     * @param header The header text.
     */
    private void writeHeader(PrintWriter writer, String header) {
        // A null or empty header writes nothing, not even a bare "#".
        if ((header == null) || (header.equals(""))) {
            return;
        }

        // Peek at the first line to see if it's already commented.
        LineInfo element = null;
        Iterator i = m_lines.values().iterator();
        if (i.hasNext()) {
            element = (LineInfo)i.next();
        }
        // Only the text before the first newline is written. With "A\nB", the output is "#A".
        String lines[] = header.split("\n");
        String temp = lines[0];
        // The header is skipped when the first stored line is exactly "#" plus the header's first
        // line. This keeps repeated load/store cycles from stacking copies of the same header. For
        // example, with header "Settings" and first line "#Settings", nothing is added.
        if ((element != null) && (("#" + temp).equals(element.getLineContent()))) {
            return;
        } else {
            writer.println("#" + temp);
        }
    }
    
    /**
     * Adds a line to the list of stored lines.
     * @param line The line to add to the list.
     * @return Whether the line was recognized and stored.
     */

    private boolean addLine(LineInfo line) {
        // Lines that are neither a comment nor a key=value pair with a non-empty value are
        // dropped. They will not appear when the list is stored again.
        if (!line.isRecognized()) {
            return false;
        }
        if (line.isProperty()) {
            
            // A key that appears twice keeps its first position in the map; only the value is
            // replaced. On store the key is written where it first appeared, with the last value
            // read.
            LineInfo element = (LineInfo)m_lines.get(line.getKey());
            if (element == null) {
                m_lines.put(line.getKey(), line);
            } else {
                element.setValue(line.getValue());
            }
        } else {
            // Comment and blank lines are keyed by their Integer line number and property lines by
            // their String key. The two key types never collide, and propertyNames relies on that
            // to tell properties from comments.
            m_lines.put(new Integer(line.getLineNumber()), line);
        }
        return true;
    }
    
    //
    //
    // INNER CLASSES
    //
    //
    
    /**
     * Stores information about a property file line.
     * Expects properties in the standard Java key=value format.  An example:
     *
     *   key=value 
     *
     * ...where the key ends at the first '=' character.  Lines starting with
     * '#', '!' or ';' and blank lines are comments.  Lines with an empty key
     * or an empty value are not loaded.  
     *
     * New properties are inserted with a key and a value.  Another constructor
     * passes in a string in Properties format.  Note that passing in an 
     * incorrectly formatted string results in no property being stored.
     */
    
    private static class LineInfo implements Serializable {
        
        /** The entire text of a parsed line. */
        private String m_lineContent = null;
        
        /** Does this line represent a comment? */
        private boolean m_isComment = false;
        
        /** The key to this line, or null if the line is a comment. */
        private String m_key = null;
        
        /** The value to this line, or null if the line is a comment. */
        private String m_value = null;
        
        /** The line number of this line. */
        private int m_lineNumber = -1;

        /**
         * Creates a property with a provided key and value.
         * @param key The key of the property.
         * @param value The value of the property.
         * @param lineNumber The number of the line to associate with this
         * property.
         */
        LineInfo(String key, String value, int lineNumber) {
            m_lineNumber = lineNumber;
            // The key is trimmed; an all-whitespace key leaves both key and value null, so the
            // line is not recognized.
            m_key = key.trim();
            if (m_key.equals("")) {
                m_key = null;
                return;
            }
            m_value = value.trim();
            if (m_value.equals("")) {
                m_value = null;
            }
        }

        /**
         * Creates a property from a line of text.
         * @param lineInfoBuffer The line to parse and split into a property.
         * @param lineNumber The line number associated with this line.
         */
        LineInfo(String lineInfoBuffer, int lineNumber) {
            m_lineNumber = lineNumber;
            m_lineContent = lineInfoBuffer;
            String trimmed = m_lineContent.trim();
            // A blank or whitespace-only line is treated as a comment so that it is kept on store.
            if (trimmed.length() == 0) {
                m_isComment = true;
                return;
            }
            
            // A trimmed line that starts with ';', '#' or '!' is a comment, so leading whitespace
            // before the marker still counts.
            switch (trimmed.charAt(0)) {
                case ';': 
                case '#':
                case '!': 
                    m_isComment = true;
                    return;
                default: break;
            }
            
            int index;
            String value;
            // The key ends at the first '='. Any later '=' stays in the value, so "a=b=c" gives
            // key "a" and value "b=c".
            index = trimmed.indexOf('=');
            // A line with no '=' or with '=' first has no key. Its value stays null, so it is not
            // recognized and not loaded.
            if (index > 0) {
                m_key = trimmed.substring(0, index).trim();
                if (index == trimmed.length()) {
                    m_value = null;  
                } else {
                    // The value is trimmed, so "k =  v " gives key "k" and value "v".
                    value = trimmed.substring(index + 1).trim();
                    if (value.equals("")) {
                        m_value = null;
                    } else {
                        m_value = value;
                    }
                }
            }
            return;
        }
        
        /**
         * Whether this line represents a property.  This means that it 
         * has a key and a value.
         * If so, <code>true</code> is returned; otherwise, <code>false</code>
         * is returned.
         * @return Whether this line represents a property.
         */
        boolean isProperty() {
            // A line counts as a property only when it is not a comment and has a value. A key
            // with an empty value is never a property.
            return !m_isComment && (m_value != null);
        }
        
        /**
         * Whether this line represents a comment or a property.
         * If so, <code>true</code> is returned; otherwise, <code>false</code>
         * is returned.
         * @return Whether this line represents a comment or a property.
         */
        boolean isRecognized() {
            // Recognized means it will be stored: either a comment, or a line with a non-empty
            // value.
            return m_isComment || (m_value != null);
        }
        
        /**
         * The key associated with this property.
         * @return The key associated with this property.
         */
        String getKey() {
            return m_key;
        }
        
        /**
         * The value associated with this property.
         * @return The value associated with this property.
         */
        String getValue() {
            return m_value;
        }
        
        /**
         * The line number associated with this property.
         * @return The line number associated with this property.
         */
        int getLineNumber() {
            return m_lineNumber;
        }
        
        /**
         * The content of this line, regardless of if it is a property.
         * @return The content of this line, regardless of if it is a property.
         */
        String getLineContent() {
            return m_lineContent;
        }
        
        /**
         * Sets the value of this property.
         * @param value The new value of this property.
         * @return Whether <code>value</code> was successfully set.  If 
         * <code>value</code> is empty after trimming, set fails.
         */
        boolean setValue(String value) {
            // An empty or whitespace-only value is refused and the old value is kept, so a stored
            // property never loses its value this way.
            String trimmed = value.trim();
            if (trimmed.equals("")) {
                return false;
            }
            m_value = trimmed;
            return true;
        }
        
        /**
         * Returns a <code>String</code> object representing this 
         * <code>Object</code>'s value. A new <code>String</code> object is
         * allocated upon each call.
         * @return A <code>String</code> object representing this object's value.
         */
        @Override
        public String toString() {
            // Non-property lines print their original text.
            if (!isProperty()) {
                return m_lineContent;
            }
            // Embedded newlines are removed so that one property always stays on one output line;
            // '\r' is not removed.
            return stripNewlines(m_key + "=" + m_value);
        }
        
        /**
         * A shorthand method for removing newline characters.  Assumes 
         * non-escaped newline characters.
         * @param inputString The string to strip newline characters from.
         * @return The string with no newline characters.
         */
        private String stripNewlines(String inputString) {

            if (inputString == null) {
                return null;
            }
            StringBuffer buffer = new StringBuffer();
            int index = 0;
            while (index < inputString.length()) {
                char nextChar = inputString.charAt(index++);
                if (nextChar != '\n') {
                    buffer.append(nextChar);
                }
            }
            return buffer.toString();
        }
    }
}
