package com.melsanor.markupbean;

/**
 * A hyperlink markup entity: a link to a document, a web address or an attached file.
 */
public interface Hyperlink extends MarkupEntity {

    /**
     * @return the link (document name, address or file name)
     */
    String getLinkName();

    /**
     * @return true if the link is a file embedded in the markup
     */
    boolean isEmbeded();
}
