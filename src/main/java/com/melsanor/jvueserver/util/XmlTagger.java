/*
 * Writes XML for the Tagger output by appending to a StringBuffer. header writes the declaration,
 * startTag and endTag write elements whose names are turned from space-separated words into
 * capitalized camel case, and tagValue writes escaped text. Indentation comes from the inherited
 * alignBuffer and tab: startTag opens a nesting level and endTag closes one. An empty tag name
 * writes nothing but still changes the nesting level, so the empty calls must pair up too.
 */
package com.melsanor.jvueserver.util;

public class XmlTagger extends Tagger {

    /**
     * Indexed by character code up to 127; a null slot means the character is copied unchanged.
     */
    private static final String[] escapeTable = new String[128];

    private static final long serialVersionUID = 6430281093072818550L;

    private static final int maxEscapableChar = 127;

    /**
     * Static initializer. Instantiate escape characters once.
     */
    static {
        for (int i = 0; i < escapeTable.length; i++) {
            escapeTable[i] = null;
        }
        escapeTable['<'] = "&lt;";
        escapeTable['>'] = "&gt;";
        escapeTable['\"'] = "&quot;";
        escapeTable['\''] = "&apos;";
        escapeTable['&'] = "&amp;";
    }

    /**
     * One builder is reused by every escape call on this instance and is emptied at the start of
     * each call.
     */
    private final StringBuilder escapedBuilder = new StringBuilder();

    /***************************************************************************
     * {@inheritDoc}
     **************************************************************************/
    @Override
    public void header(final StringBuffer b) {
        b.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
    }

    /***************************************************************************
     * {@inheritDoc}
     **************************************************************************/
    @Override
    public void startTag(final StringBuffer b, String tag, final int index) {
        String tagName = tag;

        // Even with an empty name, tab.startParent still runs below, so the matching endTag call
        // must also pass an empty name.
        if (!"".equals(tagName)) {
            alignBuffer(b);
            b.append("<");
            tagName = normalizeCapCamelCase(tagName);
            b.append(tagName);
            b.append(">");
        }
        tab.startParent(index);
    }

    /**
     * Joins the space-separated words of a tag name, each capitalized.
     *
     * @param value
     *            tag name
     * @return the tag name in capitalized camel case
     */
    private String normalizeCapCamelCase(String value) {

        // For example, "user profile" becomes "UserProfile" and "DATA" becomes "Data".
        String[] words = value.split(" ");
        StringBuilder buffer = new StringBuilder();

        for (String element : words) {
            buffer.append(captilize(element));
        }

        return buffer.toString();
    }

    private String captilize(String m) {
        // Uppercases the first character and lowercases the rest, so "hELLO" becomes "Hello".
        return m.substring(0, 1).toUpperCase() + m.substring(1).toLowerCase();
    }

    /***************************************************************************
     * {@inheritDoc}
     **************************************************************************/
    @Override
    public void endTag(final StringBuffer b, String tag) {
        String tagName = tag;

        // The level is closed before alignBuffer runs, so the closing tag is aligned at the level
        // restored by endChild.
        tab.endChild();
        if (!"".equals(tagName)) {
            alignBuffer(b);
            b.append("</");
            tagName = normalizeCapCamelCase(tagName);
            b.append(tagName);
            b.append(">");
        }
    }

    /***************************************************************************
     * {@inheritDoc}
     **************************************************************************/
    @Override
    public void tagValue(final StringBuffer b, final String value) {
        // A tab is written before the alignment, which sets a value off from the tag around it.
        b.append("\t");
        alignBuffer(b);

        final String escapedValue = escapeInvalidChars(value);
        b.append(escapedValue);
    }

    /***************************************************************************
     * {@inheritDoc}
     **************************************************************************/
    @Override
    public String extension() {
        return ".xml";
    }

    /***************************************************************************
     * Replace characters that contradict the xml DTD like &lt; and &gt; with their escaped equivalents.
     *
     * The escape table covers the ASCII range; characters above it are copied unchanged.
     *
     * @param value
     *            The String that needs to be checked.
     * @return The escaped String.
     *
     **************************************************************************/
    private String escapeInvalidChars(final String value) {

        escapedBuilder.setLength(0);
        for (int i = 0; i < value.length(); i++) {
            final char ch = value.charAt(i);
            // The range check comes before the table lookup so that characters above 127 never
            // index past the table; for example, "a<b" becomes "a&lt;b", while "é" is copied as
            // is.
            if (XmlTagger.maxEscapableChar >= ch && null != XmlTagger.escapeTable[ch]) {
                escapedBuilder.append(XmlTagger.escapeTable[ch]);
            } else {
                escapedBuilder.append(ch);
            }
        }

        return escapedBuilder.toString();
    }
}
