/*
 * Renders tags as indented plain text: each tag opens a new line at the Tab depth followed by a
 * colon, values follow after a space, and endTag only unwinds the indentation.
 */
package com.melsanor.jvueserver.util;

public class PlainTagger extends Tagger {
	private static final long serialVersionUID = -619971886057598434L;

	public void header(StringBuffer buffer) {
		// Plain text has no header...
	}

	public void startTag(StringBuffer buffer, String tag, int numChildren) {
		alignBuffer(buffer);
		buffer.append(tag + ("".equals(tag) ? "" : ":"));
		tab.startParent(numChildren);
	}

	public void endTag(StringBuffer buffer, String tag) {
		tab.endChild();
	}

	public void tagValue(StringBuffer buffer, String value) {
		buffer.append(" " + value);
	}

	public String extension() {
		return ".txt";
	}
}
