package com.melsanor.jvueserver.util;

import java.io.Serializable;
import java.util.Stack;

public abstract class Tagger implements Serializable {
	private static final long serialVersionUID = 8663398051710427629L;
	protected final Tab tab = new Tab();

	public abstract void header(StringBuffer buffer);

	public abstract void startTag(StringBuffer buffer, String name, int childCount);

	public abstract void endTag(StringBuffer buffer, String name);

	public abstract void tagValue(StringBuffer buffer, String value);

	public abstract String extension();

	protected String tabString(String string) {
		StringBuffer buffer = new StringBuffer();
		alignBuffer(buffer);

		// Each embedded newline becomes a newline followed by the current indentation, so
		// multi-line values stay aligned.
		return string.replace("\n", buffer.toString());
	}

	protected void alignBuffer(StringBuffer buffer) {
		buffer.append("\n");
		for (int i = 0; i < tab.position(); i++) {
			buffer.append("\t");
		}
	}

	public void addElement(StringBuffer buffer, String name, String value) {
		startTag(buffer, name, 0);
		tagValue(buffer, value);
		endTag(buffer, name);
	}

	protected static class Tab implements Serializable {
		private static final long serialVersionUID = 980083381717596307L;
		private final Stack tabLevels = new Stack();
		private final Stack childCounts = new Stack();
		private int currentTabLevel = 0;
		int currentChildCount = 0;

		/**
		 * Tab tracks the indentation depth and how many children remain at each open level, so
		 * that endChild knows when to step back out.
		 */
		void startParent(int childCount) {
			// Lock in the childCount of the parent (which is now -1, since we have 1 fewer
			// children to tag)
			childCounts.push(0 < currentChildCount ? currentChildCount - 1 : 0);

			// increase tab size
			tabLevels.push(currentTabLevel++);

			// initialize the childCount
			currentChildCount = childCount;
		}

		void endChild() {
			// decrement the number of children to tag
			if (0 < this.currentChildCount) {
				// A tag declared with 0 children stays at 0 here, so it closes at once.
				this.currentChildCount--;
			}

			// check if we have no more children to tag
			if (0 == this.currentChildCount) {
				// reset the tab position
				this.currentTabLevel = tabLevels.isEmpty() ? this.currentTabLevel
						: ((Integer) tabLevels.pop()).intValue();
				// reset the child count
				this.currentChildCount = childCounts.isEmpty() ? this.currentChildCount
						: ((Integer) childCounts.pop()).intValue();
			}
		}

		int position() {
			return this.currentTabLevel;
		}
	}
}
