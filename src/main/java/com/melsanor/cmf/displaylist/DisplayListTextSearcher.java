package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.records.CharSource;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextStringRecord;
import com.melsanor.cmf.records.TrueTypeTextRecord;
import com.melsanor.cmf.model.Glyph;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Pan2DLine;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.graphics2d.CGeneralPath;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.GeometryMath;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

class DisplayListTextSearcher {

	private DisplayCache displayList;
	private DisplayListCharSequence charSequence = null;

	public DisplayListTextSearcher(DisplayListManager2 drawInfo)
			throws IOException, InterruptedException {
		displayList = new DisplayCache(drawInfo);
		refresh();
	}

	/**
	 * Rebuilds the CharSequence whenever the DisplayList is changed.
	 */
	public void refresh() throws IOException, InterruptedException {

		if (charSequence == null) {
			charSequence = new DisplayListCharSequence(getDisplayList());
		}
		charSequence.update();
	}

	/**
	 * Returns an array of Strings, one per contiguous blocks of chars in the
	 * display list. Assumes the DisplayListTextSearcher has up-to-date
	 * information based on refresh().
	 */
	public String[] getTexts() throws IOException, InterruptedException {
		return charSequence.getTexts();
	}

	private DisplayListCharSequence getCharSequence() {
		return charSequence;
	}

	private DisplayCache getDisplayList() {
		return displayList;
	}

	/**
	 * Searches for the next occurrence of the search string, starting at the
	 * start position of the search info and wrapping around to the beginning.
	 * The found position and bounds are stored in the search info.
	 */
	public void search(DisplayOptions displayOptions, PAN_CtlSearchInfo info)
			throws IOException, InterruptedException {

		// set new information
		info.setFound(false);
		info.setNumFoundShapes(0);

		// Initialize the locals
		Pattern pattern = null;
		int startOffset = 0;

		if (info.isDownward()) {
			pattern = buildPattern(info, false);
			getCharSequence().setReversed(false);
			startOffset = info.getStartPos().getMarkOffset();
		} else {
			// When searching backward, the literal is reversed character by character so that it
			// can match the reversed CharSequence. Whole-word \b boundaries stay valid because
			// word boundaries are symmetric.
			pattern = buildPattern(info, true);
			getCharSequence().setReversed(true);
			// In the reversed sequence, the character at forward offset k sits at length - k. The
			// start of the current match therefore becomes the search origin, and the previous
			// occurrence is found as the next match in the reversed text. For example, with length
			// 100 and a start offset of 30, the search begins at 70. The value is clamped at 0 in
			// case the start lies past the text.
			startOffset = Math.max(0, getCharSequence().length()
					- info.getStartPos().getOffset());
		}

		// Execute the search.
		Matcher m = pattern.matcher(getCharSequence());
		boolean found = false;
		// Matcher.find(int) throws on an index past the input, so the first attempt is skipped
		// when the start is at or beyond the end.
		if (startOffset < getCharSequence().length()) {
			found = m.find(startOffset);
		}

		// This restarts from 0 only when the first attempt did not already start there. Otherwise
		// the same failed search would simply run twice.
		if (!found && startOffset > 0) { // wrap around to the start
			found = m.find(0);
		}

		if (found) {
			info.setFound(true);

			// determine found position
			info.setFoundPos(new PAN_CtlCaretPos(info.getStartPos()));
			info.getFoundPos().setPage(displayOptions.getLayerLimit());
			int offset;
			int markOffset;
			if (info.isDownward()) {
				offset = m.start();
				markOffset = m.end();
			} else {
				int len = m.end() - m.start();
				// The reversed match [start, end) maps back to forward offsets [length - end,
				// length - start). For example, with length 100 and a match at [70, 73), the
				// forward selection is [27, 30).
				offset = getCharSequence().length() - (m.start() + len);
				markOffset = offset + len;
			}
			info.getFoundPos().setOffset(offset);
			info.getFoundPos().setMarkOffset(markOffset);

			// The match positions are still in the current direction. getBoundsPolygon maps
			// reversed indices through recordOffsets and endRun itself, so it receives the
			// unmapped m.start().
			PAN_CtlPolygon poly = getCharSequence().getBoundsPolygon(
					m.start(), m.end() - m.start(), null, false);
			PAN_CtlPoint[] bPos;
			if (poly == null || poly.npoints <= 0) {
				bPos = new PAN_CtlPoint[0];
			} else {
				bPos = new PAN_CtlPoint[poly.npoints];
				System.arraycopy(poly.points, 0, bPos, 0, poly.npoints);
			}
			info.setFoundBPoints(bPos);
			// Each found shape contributes four corners, written by adjustPolygon.
			info.setNumFoundShapes(bPos.length / 4);
		}
	}

	/**
	 * Transforms a search info into a Java regex pattern.
	 */
	private Pattern buildPattern(PAN_CtlSearchInfo info, boolean reversed) {
		int flags = 0;
		if (!info.getMatchCase()) {
			flags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		String candidate = info.getSearchString();
		if (reversed) {
			StringBuffer buf = new StringBuffer();
			for (int i = candidate.length() - 1; i >= 0; --i) {
				buf.append(candidate.charAt(i));
			}
			candidate = buf.toString();
		}
		// \Q...\E makes the search string literal. A search string that itself contains "\E" would
		// end the quoting early.
		String expr = "\\Q" + candidate + "\\E"; // escape regex chars within
													// the string
		if (info.getMatchWholeWord()) {
			expr = "\\b" + expr + "\\b";
		}
		return Pattern.compile(expr, flags);
	}

	/**
	 * Tokenize the display list into areas covered by the Pattern, creating a
	 * PAN_CtlSearchInfo for each of the areas in includedAreas.
	 */
	void searchAll(DisplayOptions dispOpts, PAN_CtlSearchInfo info,
			List includedAreas) throws IOException, InterruptedException {

		// is this an empty string search, meaning use ALL the text here.
		String target = info.getSearchString();
		// An empty or null search string means the points in the search info select the text
		// directly, instead of being matched against a pattern.
		if ((target == null || target.length() == 0)) {
			// Collection below works on forward offsets, so the direction is reset first.
			getCharSequence().setReversed(false);
			// collect the text under the found points
			getCharSequence().collectFoundBounds(dispOpts, info, includedAreas);
			return;
		}

		int pflags = 0;
		if (!info.getMatchCase()) {
			pflags |= Pattern.CASE_INSENSITIVE | Pattern.UNICODE_CASE;
		}
		// As in search(), the search string is matched literally and the whole-word option is
		// honoured.
		String expr = Pattern.quote(info.getSearchString());
		if (info.getMatchWholeWord()) {
			expr = "\\b" + expr + "\\b";
		}
		Pattern pattern = Pattern.compile(expr, pflags);

		getCharSequence().setReversed(false);
		if (info.isCrossRecords()) {
			getCharSequence().searchAcrossRecords(dispOpts, pattern, info,
					includedAreas);
		} else {
			getCharSequence().searchRecords(dispOpts, pattern, info,
					includedAreas);
		}

	}

	/**
	 * DisplayListCharSequence is a CharSequence over all the chars in the
	 * DisplayList. Each character in the DisplayList has an index into the
	 * CharSequence.
	 */
	static class DisplayListCharSequence implements CharSequence {

		// Distinct instances, compared by identity to tell markers from text.
		private static final String SPACE = new String(" ");
		private static final String NEWLINE = new String("\n");

		private DisplayCache displayList = null;
		private boolean reversed = false;

		// The fields below describe the characteristics of the underlying character
		// sequence.
		// They are set by the update() method.
		private int length = 0;
		private int recordCount = 0;
		/**
		 * The three arrays are parallel, with one entry per character run, in the current
		 * direction.
		 */
		private long[] recordStarts = null;
		private long[] recordLengths = null;
		private long[] recordOffsets = null;
		private int runCount = 0;

		// The fields below are used to cache iterator positions. This is an
		// acceleration of getting successive character for a record.
		private int currentRecord = -1;
		private RecordIterator currentIterator = null;
		private RecordProxy currentRecordEntry = null;
		private CharSource currentTextRecord = null;
		private int recordIndex = -1;

		// The fields below are "scratch" variables; that is, variables that
		// can be used by methods that need temporary objects. Some of these
		// fields lazily instantiate objects.
		private Transform2D scratchTransform = null;
		private Transform2D secondScratchTransform = null;
		private PAN_CtlPoint scratchPoint = null;
		private PAN_CtlPoint secondScratchPoint = null;
		private PAN_Rectangle scratchRectangle = null;
		private PAN_Rectangle secondScratchRectangle = null;
		private PAN_CtlPolygon scratchPolygon = null;
		private CGeneralPath scratchPath = null;

		public DisplayListCharSequence(DisplayCache displayList)
				throws IOException, InterruptedException {
			this.displayList = displayList;

			reset();
		}

		private DisplayCache getDisplayList() {
			return displayList;
		}

		private void reset() {
			currentRecord = -1;
		}

		public void update() throws IOException, InterruptedException {

			// Get the DisplayList. Return if it is null.
			DisplayCache displayList = getDisplayList();
			// A null iterator means there is no display list to index. The previous run arrays and
			// length are then kept unchanged.
			RecordIterator iter = displayList.getIterator(0);
			if (iter == null) {
				return;
			}

			PointCounter counter = new PointCounter(this);
			recordIndex = -1;
			while (iter.hasNext()) {
				RecordProxy proxy = iter.next();
				RecordHeader header = displayList.readRecords(proxy);
				MetaRecord shape = displayList.readMetaRecord(proxy, header);

				++recordIndex;
				shape.accept(counter);

				// this call gives the number of records to skip
				int nrecords = counter.takePending();
				if (nrecords > 0) {
					iter.skip(nrecords);
					recordIndex += nrecords;
				}
			}

			// recordStarts holds the record number where each run begins,
			// recordLengths how long each run is and recordOffsets the
			// character offset where each run begins.
			runCount = counter.size();
			recordStarts = counter.getPointIds();
			recordLengths = counter.getPointOffsets();
			recordOffsets = counter.getPointStarts();
			length = counter.getTotalCount();
			// recordIndex is the index of the last record visited, so the count is one more.
			recordCount = recordIndex + 1;

			reset();

			// update() rebuilds the arrays in forward order. If the sequence is currently
			// reversed, they must be flipped again to match the flag.
			if (isReversed()) {
				reverseRecords();
			}
		}

		void setReversed(boolean reversed) {

			// Test if changing the direction or just checking it.
			if (reversed != isReversed()) {
				// reverseRecords only flips the arrays, so it must run only when the direction
				// actually changes. Calling it twice would restore the forward order while the
				// flag still says reversed.
				reverseRecords();
			}
			this.reversed = reversed;
		}

		boolean isReversed() {
			return reversed;
		}

		int getRecordIndex() {
			return recordIndex;
		}

		/**
		 * Returns an array of all the Strings in the CharSequence. Assumes the
		 * DisplayListTextSearcher has up-to-date information based on
		 * refresh().
		 */
		String[] getTexts() throws IOException {
			DisplayCache displayList = getDisplayList();

			// A null return, rather than an empty array, means there is no text.
			if (runCount <= 0) {
				return null;
			}
			int i = 0;
			RecordIterator iter = null;
			if (!isReversed()) {
				iter = displayList.getIterator((int) recordStarts[i]);
			} else {
				iter = displayList.getIteratorFrom(recordCount
						- (int) recordStarts[i] - 1);
			}
			if (iter == null) {
				return null;
			}

			List targets = new ArrayList();
			for (; i < runCount; ++i) {
				long nrecords = 0;
				if (i > 0) {
					// charGap is the number of non-text records between two runs. Skipping them
					// leaves next() on the following run.
					nrecords = charGap(i - 1, i);
				}
				iter.skip((int) nrecords);
				if (!iter.hasNext()) {
					throw new InternalError("Iterator should not encounter end");
				}
				RecordProxy proxy = iter.next();
				RecordHeader header = displayList.readRecords(proxy);
				CharSource source = (CharSource) displayList.readMetaRecord(proxy,
						header);
				String match = new String(source.getChars(), 0, source
						.getLength());
				targets.add(match);
			}
			reset();
			return (String[]) targets.toArray(new String[0]);
		}

		/**
		 * Main implementation method. This should be the only place where the
		 * char in the CharSequence is furnished to a client such as a Pattern
		 * Matcher.
		 */
		public char charAt(int index) {
			if (index < 0 || index >= length()) {
				throw new IndexOutOfBoundsException();
			}
			try {
				loadRecord(index);
			} catch (IOException io) {
				// CharSequence.charAt cannot throw IOException, so the failure is rethrown as an
				// Error.
				throw new InternalError("DisplayListCharSequence.charAt:  loadTextRecord failed");
			}
			long diff = index - getCurrentRecordOffset();
			if (isReversed()) {
				// In reversed mode the character is read from the other end of its run. For
				// example, in a run of length 5, reversed position 0 is forward character 4.
				diff = getCurrentRecordLength() - diff - 1;
			}
			return currentTextRecord.getChars()[(int) diff];
		}

		public int length() {
			return this.length;
		}

		public CharSequence subSequence(int start, int end) {
			// The sequence is only fed to Matcher. Any caller that needs subSequence or toString
			// will fail.
			throw new UnsupportedOperationException(
					"DisplayListCharSequence.subSequence(int,int) is not implemented.");
		}

		public String toString() {
			throw new UnsupportedOperationException(
					"DisplayListCharSequence.toString() is not implemented.");
		}

		/**
		 * Searches on each character run separately using the specified pattern,
		 * collects the bounds of all areas matching the pattern into
		 * includedAreas and sets the number of found shapes.
		 */
		void searchRecords(DisplayOptions dispOpts, Pattern pattern,
				PAN_CtlSearchInfo info, List includedAreas) throws IOException, InterruptedException {

			info.setFound(false);
			info.setNumFoundShapes(0);

			DisplayCache displayList = getDisplayList();

			if (runCount <= 0) {
				return;
			}
			// The iterator is opened with getNode, which takes forward record numbers. This method
			// therefore assumes the sequence is not reversed, and searchAll guarantees that.
			RecordIterator iter = displayList.getIterator((int) recordStarts[0]);
			if (iter == null) {
				return;
			}

			for (int i = 0; i < runCount; ++i) {
				long nrecords = 0;
				if (i > 0) {
					nrecords = charGap(i - 1, i);
				}
				iter.skip((int) nrecords);
				if (!iter.hasNext()) {
					throw new InternalError("Iterator should not encounter end");
				}
				RecordProxy proxy = iter.next();
				RecordHeader header = displayList.readRecords(proxy);
				CharSource source = (CharSource) displayList.readMetaRecord(proxy, header);
				String match = new String(source.getChars(), 0, source.getLength());
				Matcher m = pattern.matcher(match);
				// Match offsets are local to this one run's string. They are not global character
				// offsets.
				while (m.find()) {
					int start = m.start();
					int end = m.end();

					// bounding box for all shapes of the text under the
					// established match
					PAN_CtlPolygon poly = null;

					// TextRecord
					if (source instanceof TextRecord) {
						poly = getPolygon((TextRecord) source, start, end, true);
					}

					// TrueTypeTextRecord
					else if (source instanceof TrueTypeTextRecord) {
						// get orientation from clip if needed
						Transform2D pdfTransform = getTransformForRecord(proxy
								.getLength()); // this could be null
						poly = getPolygon((TrueTypeTextRecord) source, start,
								end, pdfTransform, true);
					}

					// TextStringRecord cannot always calculate the polygon
					else if (source instanceof TextStringRecord) {
						poly = getPolygon((TextStringRecord) source, start, end);
					}

					// add the new found text
					if (poly != null) {
						includedAreas.add(newSearchInfo(match.substring(start,
								end), poly, info.getMatchCase()));
					}

					// can't intersect other shapes if there is only one text
					// area
					if (source instanceof TextStringRecord) {
						break;
					}
				}
			}

			info.setNumFoundShapes(includedAreas.size());
			info.setFound(includedAreas.size() > 0);
		}

		private PAN_CtlSearchInfo newSearchInfo(String matchString,
				PAN_CtlPolygon poly, boolean caseSensitive) {
			PAN_CtlSearchInfo info = new PAN_CtlSearchInfo(matchString, false,
					false, false, caseSensitive, false);
			// The points are copied, so the search info does not alias the polygon's arrays.
			PAN_CtlPoint[] bPos = new PAN_CtlPoint[poly.npoints];
			for (int j = 0; j < bPos.length; ++j) {
				bPos[j] = new PAN_CtlPoint(poly.points[j]);
			}
			info.setFoundBPoints(bPos);
			info.setNumFoundShapes(bPos.length / 4);
			info.setFound(true);
			return info;
		}

		/**
		 * Splits the characters between first and first+len into words,
		 * separated by SPACE and NEWLINE markers.
		 */
		private List collectWords(int first, int len, PAN_CtlSearchInfo info)
				throws IOException, InterruptedException {
			if (first < 0 || first >= length()) {
				throw new IndexOutOfBoundsException();
			}
			if (len < 0 || first + len > length()) {
				throw new IndexOutOfBoundsException();
			}

			int lastFontIndex = -1;
			int fontIndex = -1;
			double nomHeight = 0.0;
			double gap = 0.0;
			StringBuffer word = new StringBuffer();
			PAN_CtlPoint p1 = new PAN_CtlPoint();
			boolean sameLine = false;
			boolean isLine = false;
			PAN_Line prevLine = new Pan2DLine();
			PAN_Line line = new Pan2DLine();
			List result = new ArrayList();
			PAN_CtlPolygon poly = null;

			// When there is no search info, these defaults are used: a 0.25 baseline-gap ratio, a
			// 15 degree deviation and a word gap of 3.
			double maxPerpRatio = (info != null ? info.getBaseLineGapRatio()
					: 0.25);
			double maxDiffAngle = (info != null ? info
					.getBaseLineDeviationAngle() : 15.0);
			double wordGap = (info != null ? info.getAdvanceGap() : 3.0);

			for (int i = first; i < first + len; ++i) {
				loadRecord(i);
				double scale = 1.0;
				// The value is clamped because findRecordIndex can pick an earlier run if offsets
				// are out of order.
				int startRun = (int) (i - getCurrentRecordOffset());
				if (startRun < 0) {
					startRun = 0;
				}
				lastFontIndex = fontIndex;
				fontIndex = -1;
				int endRun = Math.min(startRun + 1, currentTextRecord
						.getLength());
				if (currentTextRecord instanceof TextRecord) {
					TextRecord text = (TextRecord) currentTextRecord;
					poly = getPolygon(text, startRun, endRun, true);
					isLine = fillLine(text, startRun, endRun, line);
					fontIndex = text.getFontIndex();
					scale = text.getTransform().getScaleDouble()
							* text.getHeight();
				} else if (currentTextRecord instanceof TrueTypeTextRecord) {
					TrueTypeTextRecord text = (TrueTypeTextRecord) currentTextRecord;
					Transform2D matrix = getTransformForRecord(currentRecordEntry
							.getLength());
					poly = getPolygon(text, startRun, endRun, matrix, true);
					isLine = fillLine(text, startRun, endRun, matrix, line);
					fontIndex = text.getFontIndex();
					scale = text.getHeight();
				} else if (currentTextRecord instanceof TextStringRecord) {
					// A TextStringRecord has no per-glyph polygon, so the previous one is emptied
					// so that it is not reused below.
					if (poly != null) {
						poly.npoints = 0;
					}
					isLine = false;
					endRun = currentTextRecord.getLength();
					// The whole string is consumed at once, so the loop skips its remaining
					// characters. Any partial word is flushed between NEWLINE markers.
					i += currentTextRecord.getLength() - 1;
					// surround the whole string with newlines
					result.add(NEWLINE);
					result.add(word.toString());
					result.add(NEWLINE);
					word.delete(0, word.length());
				}

				ServerFontMetrics fm = null;
				if (isLine) {
					// The nominal height and the running gap are reset only when the font changes.
					// Within one font, gap keeps the largest glyph advance seen.
					if (fontIndex != lastFontIndex) {
						fm = (fontIndex != -1) ? getDisplayList()
								.getFontTables(fontIndex) : null;
						if (fm != null) {
							// good case
							nomHeight = fm.getHeight();
						} else {
							// bad case
							nomHeight = 0.0;
						}
						gap = 0; // restart
					}
					gap = Math.max(gap, line.getLength());
				}

				// if previous and current chars are on the same baseline and
				// still aligned...
				if (sameLine && isLine && word.length() > 0) {
					double maxPerpDist = 0.0;
					// At least four points are needed for real bounds. Otherwise the tolerance
					// falls back to the previous glyph's advance length.
					if (poly != null && poly.npoints > 3) {
						maxPerpDist = Math.max(poly.getBounds().getHeight(), poly
								.getBounds().getWidth())
								* maxPerpRatio;
					} else {
						maxPerpDist = prevLine.getLength() * maxPerpRatio;
					}
					if (isAligned(prevLine, line, maxPerpDist, maxDiffAngle)) {
						char lastChar = word.charAt(word.length() - 1);
						if (!Character.isSpaceChar(lastChar)
								&& !Character.isWhitespace(lastChar)) {
							PAN_CtlPoint projected = prevLine.project(line.p1, p1);
							// A projected start that falls inside the previous glyph's segment
							// means the glyphs overlap or touch, so no break is inserted.
							if (!prevLine.contains(projected)) {
								double gapDist = prevLine.p2.offset(projected).norm();
								// The break threshold is a quarter of the scaled font height, or a
								// quarter of the largest advance when the height is unknown. For
								// example, a height of 12 at a scale of 1 gives 3. A gap more than
								// wordGap times that threshold becomes a newline rather than a
								// space.
								double gapSize = pickSpacing(nomHeight * scale, gap);
								if (gapDist >= gapSize) {
									result.add(word.toString());
									if (gapDist > gapSize * wordGap) {
										// force a newline after space
										result
												.add(NEWLINE);
									} else {
										// force a space after word
										result
												.add(SPACE);
									}
									word.delete(0, word.length());
								}
							}
						}
					} else {
						// force a newline after alignment gap
						result.add(word.toString());
						result.add(NEWLINE);
						word.delete(0, word.length());
					}
				}

				// append the char in question to the new word being created
				try {
					// The exception is logged and the character is dropped, so one bad index does
					// not abort the whole collection.
					word.append(currentTextRecord.getChars()[startRun]);
				} catch (Exception e) {
					Messages
							.error("Error while appending found text! ", e);
				}

				// keep track of the last record
				if (isLine) {
					// prevLine is updated only when this character produced a baseline, so glyphs
					// without one are compared against the last glyph that had one.
					sameLine = isLine;
					prevLine.setLine(line);
				}
			}

			// get at any leftovers
			if (word.length() > 0) {
				result.add(word.toString());
			}

			return result;
		}

		/**
		 * Searches across consecutive character runs using the specified
		 * pattern, collects the bounds of all areas matching the pattern into
		 * includedAreas and sets the number of found shapes.
		 */
		void searchAcrossRecords(DisplayOptions dispOpts, Pattern pattern,
				PAN_CtlSearchInfo info, List includedAreas) throws IOException, InterruptedException {

			info.setFound(false);
			info.setNumFoundShapes(0);

			DisplayCache displayList = getDisplayList();
			if (runCount <= 0) {
				return;
			}
			RecordIterator iter = displayList.getIterator((int) recordStarts[0]);
			if (iter == null) {
				return;
			}

			// start and length of the pending group of runs
			int itemBeg = 0;
			int itemLen = 0;

			// store the last record width style
			short lastWidthStyle = -1;

			LayoutRecord shape = new LayoutRecord();

			// walk through all text runs and search
			for (int i = 0; i < runCount; ++i) {

				// forward no more than one loop iteration
				long nrecords = 0;
				if (i > 0) {
					nrecords = charGap(i - 1, i);
				}
				iter.skip((int) nrecords);
				if (!iter.hasNext()) {
					throw new InternalError("Iterator should not encounter end");
				}

				// load the text record
				RecordProxy proxy = iter.next();
				RecordHeader header = displayList.readRecords(proxy);

				// load the clip for formatting
				com.melsanor.cmf.displaylist.RecordHeader clipProxy = displayList.readClip(proxy
						.getLength());

				// load kind and style
				LayoutRecord kind = displayList.lookupPath(header);
				if (kind != null) {
					shape.copyFrom(kind);
				}

				// merge the style into this text record if any
				if (clipProxy != null) {
					shape = displayList.applyStyle(shape, clipProxy);
				}
				int size = ((CharSource) displayList.readMetaRecord(proxy, header))
						.getLength();

				// A change in the clip-derived width style between consecutive runs starts a new
				// group, just as a gap of non-text records does.
				boolean newLine = lastWidthStyle != -1
						&& lastWidthStyle != shape.getWidth();
				boolean lastRun = i + 1 >= runCount;

				// a style change or a gap between runs ends the pending group
				if ((newLine || nrecords > 0) && itemLen > 0) {
					List itemList = collectWords(itemBeg, itemLen, info);
					matchInWords(pattern, itemList, itemBeg,
							includedAreas);

					// now start the upcoming group with this run
					itemBeg += itemLen;
					itemLen = size;
				} else {
					// add the new size to the pending group
					itemLen += size;
				}

				// must search here since we're at the end
				if (lastRun) {
					List itemList = collectWords(itemBeg, itemLen, info);
					matchInWords(pattern, itemList, itemBeg,
							includedAreas);

					itemBeg += itemLen;
				}

				// remember for the next loop
				lastWidthStyle = shape.getWidth();
			}

			info.setNumFoundShapes(includedAreas.size());
			info.setFound(includedAreas.size() > 0);
		}

		private void matchInWords(Pattern pattern, List itemList, int beg,
				List includedAreas) throws IOException, InterruptedException {
			// The case sensitivity reported for each result is recovered from the compiled
			// pattern's flags.
			boolean matchCase = (pattern.flags() & Pattern.CASE_INSENSITIVE) == 0;

			List spaces = new ArrayList();
			int numSpaces = 0;
			StringBuffer itemBuf = new StringBuffer();

			for (Iterator it = itemList.iterator(); it.hasNext();) {
				// append on the whole thing and loop again
				String word = (String) it.next();
				if (word == SPACE) {
					// The position of each inserted space is recorded, so that match offsets in
					// itemBuf can be mapped back to character offsets. Inserted spaces are not
					// characters of the sequence.
					spaces.add(Integer.valueOf(itemBuf.length()));
					itemBuf.append(word);
					numSpaces++;
				} else if (word != NEWLINE) {
					itemBuf.append(word);
				}

				// test if we're at the end of a line or word
				if (word != NEWLINE && it.hasNext()) {
					continue;
				}

				// match the line, then map the positions back without the
				// inserted spaces
				Matcher m = pattern.matcher(itemBuf);
				while (m.find()) {

					int start = m.start();
					int end = m.end();
					int numLeftSpaces = 0;
					int numFoundSpaces = 0;

					for (Iterator j = spaces.iterator(); j.hasNext();) {
						Integer space = (Integer) j.next();
						if (space.intValue() >= end) {
							break;
						} else {
							numFoundSpaces++;
							if (space.intValue() < start) {
								numLeftSpaces++;
							}
						}
					}

					// only use this if there is a length value
					int additionalLen = end - numFoundSpaces;
					if (additionalLen > start - numLeftSpaces) {
						PAN_CtlPolygon newSearch = getBoundsPolygon(
								beg + (start - numLeftSpaces), additionalLen
										- (start - numLeftSpaces), null, true);
						if (newSearch != null) {
							includedAreas
									.add(newSearchInfo(itemBuf.substring(m
											.start(), m.end()), newSearch,
											matchCase));
						}
					}
				}
				// beg is advanced by the real characters in this line, leaving out the inserted
				// spaces.
				beg += (itemBuf.length() - numSpaces);

				// clean up
				itemBuf.delete(0, itemBuf.length());
				spaces.clear();
				numSpaces = 0;
			}
		}

		/**
		 * Collects the text under the points of the search info: a single
		 * click, a drag, a double click or a rubber band selection.
		 */
		void collectFoundBounds(DisplayOptions dispOpts, PAN_CtlSearchInfo info,
				List includedAreas) throws IOException, InterruptedException {

			info.setFound(false);
			info.setNumFoundShapes(0);

			PAN_CtlPoint[] pointList = info.getFoundBPoints();
			// Point 0 carries the hit tolerance in its x value. At least one more point is needed
			// for a position.
			if (pointList == null || pointList.length < 2) {
				return;
			}

			if (runCount <= 0) {
				return;
			}

			// the x of the first point is the maximum hit distance
			PAN_CtlPoint hint = pointList[0];
			PAN_CtlPoint start = pointList[1];
			PAN_CtlPoint end = start;
			if (pointList.length > 2) {
				end = pointList[2];
			}

			int startIndex = -1;
			int endIndex = -1;

			boolean singlePt = pointList.length == 2;
			// A double click is signalled by the same point object appearing twice. This is an
			// identity comparison, not an equality test.
			boolean doubleClick = pointList.length == 3 && pointList[1] == pointList[2];
			boolean rubberBand = pointList.length > 3;

			HitTestVisitor visitor = new HitTestVisitor(
					getDisplayList());
			visitor.setMaxDistance(hint.x);

			if (singlePt) {
				// this is a single click
				int hit = findNearestCharIndex(dispOpts, visitor, start);
				int first = decodeIndex(hit);
				if (first < 0) {
					return;
				}

				// depending which side of the char the hint lands
				if (!isLeadingEdge(hit) && first < length() - 1) {
					first = first + 1;
				}

				// collect just this one char
				collectRange(dispOpts, first, first, includedAreas);
				info.setNumFoundShapes(includedAreas.size());
				info.setFound(includedAreas.size() > 0);
			} else if (!doubleClick && !rubberBand) {

				// this is a drag, the area is calculated exactly
				int hit1 = findNearestCharIndex(dispOpts, visitor, start);
				int index1 = decodeIndex(hit1);
				boolean lead1 = isLeadingEdge(hit1);
				boolean lead2 = lead1;
				int index2;
				if (start.equals(end)) {
					index2 = index1;
				} else {
					// The end point of a drag must always resolve to some character, so the
					// distance limit is lifted. It is probed with the flipped side.
					visitor.setMaxDistance(Double.MAX_VALUE);
					visitor.setFlipped(true);
					int hit2 = findNearestCharIndex(dispOpts, visitor, end);
					index2 = decodeIndex(hit2);
					lead2 = isLeadingEdge(hit2);
				}

				if (index1 < 0 || index2 < 0) {
					return;
				}

				if (index1 == index2) {
					if (lead1 == lead2) {
						// swiped backwards in the same character
						return;
					}
				} else if (index1 < index2) {
					// A drag starting on a trailing edge begins at the next character. A drag
					// ending on a leading edge stops at the previous one. The backward branch
					// mirrors this and then swaps, so that index1 <= index2.
					if (!lead1) {
						index1 += 1;
					}
					if (lead2) {
						index2 -= 1;
					}
				} else {
					if (lead1) {
						index1 -= 1;
					}
					if (!lead2) {
						index2 += 1;
					}
					int tmp = index1;
					index1 = index2;
					index2 = tmp;
				}

				// collect from here
				collectRange(dispOpts, index1, index2, includedAreas);
				info.setNumFoundShapes(includedAreas.size());
				info.setFound(includedAreas.size() > 0);
			} else {
				// double click or rubber band: extend to the enclosing word
				int hit = findNearestCharIndex(dispOpts, visitor, start);
				// Both bounds are searched from the same hit character. With doubleClick set, they
				// stop at whitespace; otherwise they stop only at line or record changes.
				int index1 = findWordStart(decodeIndex(hit), doubleClick);
				int index2 = findWordEnd(decodeIndex(hit), doubleClick);
				if (index1 < 0 || index2 < 0 || index1 > index2) {
					return;
				}

				// collect from here
				collectRange(dispOpts, index1, index2, includedAreas);
				info.setNumFoundShapes(includedAreas.size());
				info.setFound(includedAreas.size() > 0);
			}
		}

		private void collectRange(DisplayOptions dispOpts, int beg, int end,
				List includedAreas) throws IOException, InterruptedException {
			try {
				// beg and end are inclusive, so the length is end - beg + 1. For example, 5..7
				// covers 3 characters.
				PAN_CtlPolygon newSearch = getBoundsPolygon(beg, end - beg + 1, null, false);
				String matchString = extractText(beg, end - beg + 1);
				includedAreas.add(newSearchInfo(matchString, newSearch, true));
			} catch (Exception e) {
				Messages.error("Error while collecting text! ",
						e);
			}
		}

		private String extractText(int first, int len) throws IOException, InterruptedException {
			if (first < 0 || first >= length()) {
				throw new IndexOutOfBoundsException();
			}
			if (len < 0 || first + len > length()) {
				throw new IndexOutOfBoundsException();
			}

			int numPrevWord = 0;
			double gap = 0.0;
			StringBuffer buf = new StringBuffer();
			PAN_CtlPoint p1 = new PAN_CtlPoint();
			boolean sameLine = false;
			boolean isLine = false;
			PAN_Line prevLine = new Pan2DLine();
			PAN_Line line = new Pan2DLine();

			for (int i = first; i < first + len; ++i) {
				loadRecord(i);
				int startRun = (int) (i - getCurrentRecordOffset());
				if (startRun < 0) {
					startRun = 0;
				}
				int endRun = Math.min(startRun + 1, currentTextRecord.getLength());
				if (currentTextRecord instanceof TextRecord) {
					TextRecord text = (TextRecord) currentTextRecord;
					isLine = fillLine(text, startRun, endRun, line);
				} else if (currentTextRecord instanceof TrueTypeTextRecord) {
					TrueTypeTextRecord text = (TrueTypeTextRecord) currentTextRecord;
					Transform2D matrix = getTransformForRecord(currentRecordEntry.getLength());
					isLine = fillLine(text, startRun, endRun, matrix, line);
				} else if (currentTextRecord instanceof TextStringRecord) {
					isLine = false;
					endRun = currentTextRecord.getLength();
					i += currentTextRecord.getLength() - 1;
					// force a newline after the string
					buf.append("\n");
				}

				// update the average glyph advance
				if (isLine) {
					if (gap == 0) {
						gap = line.getLength();
					} else {
						// gap is the running mean of the baseline advances. For example, a mean of
						// 4 over 2 glyphs followed by an advance of 7 gives (4*2+7)/3 = 5.
						gap = (gap * numPrevWord + line.getLength()) / (numPrevWord + 1);
					}
					numPrevWord++;
				}

				// double check against lines previously collected
				if (sameLine && isLine && buf.length() > 0) {
					if (isSameLine(prevLine, line)) {
						char lastChar = buf.charAt(buf.length() - 1);
						if (!Character.isSpaceChar(lastChar)
								&& !Character.isWhitespace(lastChar)) {
							PAN_CtlPoint projected = prevLine.project(line.p1, p1);
							if (!prevLine.contains(projected)) {
								double gapDist = prevLine.p2.offset(projected).norm();
								// A space is inserted when the gap exceeds half the average
								// advance.
								if (gapDist > gap * 0.5) {
									buf.append(" ");
								}
							}
						}
					} else {
						// force a newline after a column break
						buf.append("\n");
					}
				}

				// make sure safe to use this char
				try {
					char c = currentTextRecord.getChars()[startRun];
					// Undefined and ignorable characters are not copied into the extracted text.
					if (Character.isDefined(c)
							&& !Character.isIdentifierIgnorable(c)) {
						buf.append(c);
					}
				} catch (Exception e) {
					Messages
							.error("Error while appending found text! ", e);
				}

				// keep track of the last line
				if (isLine) {
					sameLine = isLine;
					prevLine.setLine(line);
				}
			}
			return buf.toString();
		}

		private Transform2D getTransformForRecord(int recordID)
				throws IOException {
			Transform2D vPDFTransform = null;
			DisplayCache displayList = getDisplayList();
			com.melsanor.cmf.displaylist.RecordHeader clip = displayList.readClip(recordID);

			if (clip != null) {
				vPDFTransform = clip.getTransform();
			}
			return vPDFTransform;
		}

		/**
		 * Tries to find the beginning of the word (there are no leading spaces)
		 */
		private int findWordStart(int start, boolean needSpace)
				throws IOException, InterruptedException {

			if (start < 0 || start >= length()) {
				throw new IndexOutOfBoundsException();
			}

			// The iterator cache is dropped because this walk moves backward. loadRecord can only
			// skip forward from the cached iterator.
			reset();

			int numPrevWord = 0;
			double gap = 0.0;
			PAN_CtlPoint p1 = new PAN_CtlPoint();
			boolean sameLine = false;
			boolean isLine = false;
			PAN_Line prevLine = new Pan2DLine();
			PAN_Line line = new Pan2DLine();
			for (int i = start; i >= 0; --i) {
				loadRecord(i);
				int startRun = (int) (i - getCurrentRecordOffset());
				int endRun = Math.min(startRun + 1, currentTextRecord.getLength());
				if (currentTextRecord instanceof TextRecord) {
					TextRecord record = (TextRecord) currentTextRecord;
					char word = record.getChars()[startRun];
					if (needSpace
							&& (Character.isSpaceChar(word) || Character
									.isWhitespace(word))) {
						return i + 1;
					}

					isLine = fillLine(record, startRun, endRun, line);
					if (!isLine && needSpace) {
						return i + 1;
					}
				} else if (currentTextRecord instanceof TrueTypeTextRecord) {
					TrueTypeTextRecord record = (TrueTypeTextRecord) currentTextRecord;
					char word = record.getChars()[startRun];
					if (needSpace
							&& (Character.isSpaceChar(word) || Character
									.isWhitespace(word))) {
						return i + 1;
					}

					isLine = fillLine(record, startRun, endRun, getTransformForRecord(currentRecordEntry
									.getLength()), line);
					if (!isLine && needSpace) {
						return i + 1;
					}
				} else if (currentTextRecord instanceof TextStringRecord) {
					// A TextStringRecord counts as a whole word. The walk stops at this character.
					return i;
				}

				// update the baseline gap stats
				if (isLine) {
					if (gap == 0) {
						gap = line.getLength();
					} else {
						gap = (gap * numPrevWord + line.getLength())
								/ (numPrevWord + 1);
					}
					numPrevWord++;
				}

				if (sameLine && isLine) {
					if (!isSameLine(prevLine, line)) {
						// A change of baseline ends the word at the character after this one.
						return i + 1;
					} else if (needSpace
							&& !line.contains(line.project(
									prevLine.p1, p1))
							&& line.p2.offset(prevLine.p1).norm() > gap * 0.5) {
						return i + 1;
					}
				}

				// keep track of the last line
				if (isLine) {
					sameLine = isLine;
					prevLine.setLine(line);
				}
			}
			return 0;
		}

		/**
		 * Tries to find the end of the word (there are no trailing spaces)
		 */
		private int findWordEnd(int start, boolean needSpace) throws IOException, InterruptedException {

			if (start < 0 || start >= length()) {
				throw new IndexOutOfBoundsException();
			}

			PAN_CtlPoint p1 = new PAN_CtlPoint();
			boolean sameLine = false;
			double gap = 0.0;
			int numPrevWord = 0;
			boolean isLine = false;
			PAN_Line prevLine = new Pan2DLine();
			PAN_Line line = new Pan2DLine();
			for (int i = start; i < length(); ++i) {
				loadRecord(i);
				int startRun = (int) (i - getCurrentRecordOffset());
				int endRun = Math.min(startRun + 1, currentTextRecord.getLength());
				if (currentTextRecord instanceof TextRecord) {
					TextRecord record = (TextRecord) currentTextRecord;
					char word = record.getChars()[startRun];
					if (needSpace
							&& (Character.isSpaceChar(word) || Character
									.isWhitespace(word))) {
						return i - 1;
					}

					isLine = fillLine(record, startRun, endRun, line);
					if (!isLine && needSpace) {
						return i - 1;
					}
				} else if (currentTextRecord instanceof TrueTypeTextRecord) {
					TrueTypeTextRecord record = (TrueTypeTextRecord) currentTextRecord;
					char word = record.getChars()[startRun];
					if (needSpace
							&& (Character.isSpaceChar(word) || Character
									.isWhitespace(word))) {
						return i - 1;
					}

					isLine = fillLine(record, startRun, endRun,
							getTransformForRecord(currentRecordEntry
									.getLength()), line);

					if (!isLine && needSpace) {
						return i - 1;
					}
				} else if (currentTextRecord instanceof TextStringRecord) {
					// A TextStringRecord is taken whole, ending at its last character.
					return i + currentTextRecord.getLength() - 1;
				}

				// update the baseline gap stats
				if (isLine) {
					if (gap == 0) {
						gap = line.getLength();
					} else {
						gap = (gap * numPrevWord + line.getLength())
								/ (numPrevWord + 1);
					}
					numPrevWord++;
				}

				if (sameLine && isLine) {
					if (!isSameLine(prevLine, line)) {
						return i - 1;
					} else if (needSpace
							&& !prevLine.contains(prevLine.project(line.p1, p1))
							&& prevLine.p2.offset(line.p1).norm() > gap * 0.5) {
						return i - 1;
					}
				}

				// keep track of the last line
				if (isLine) {
					sameLine = isLine;
					prevLine.setLine(line);
				}
			}
			return length() - 1;
		}

		private boolean isSameLine(PAN_Line dragLine, PAN_Line thisLine) {
			if (dragLine == null || thisLine == null) {
				return false;
			}

			PAN_CtlPoint p1 = dragLine.project(thisLine.p1, null);
			p1.offset(thisLine.p1);
			double distance = p1.norm();
			// Two segments lie on the same line when the start of the second is within a quarter
			// of the first segment's length from the first segment's line.
			boolean isSameLine = distance < dragLine.getLength() * 0.25;
			return isSameLine;
		}

		private boolean isAligned(PAN_Line dragLine, PAN_Line thisLine, double dist,
				double degrees) {
			if (dragLine == null || thisLine == null) {
				return false;
			}

			// measure the change in direction
			PAN_CtlPoint L = new PAN_CtlPoint(dragLine.p1).offset(dragLine.p2).normalize();
			PAN_CtlPoint T = new PAN_CtlPoint(thisLine.p1).offset(thisLine.p2).normalize();
			double dAngle = Math.abs(GeometryMath.angleBetween(L, T));

			// Direction is ignored: the angle is folded into 0 to 90 degrees, so opposite
			// directions count as aligned.
			if (dAngle > Math.PI) {
				dAngle -= Math.PI;
			}
			if (dAngle > PI_OVER_2) {
				dAngle = Math.PI - dAngle;
			}

			// convert it
			dAngle *= (180.0 / Math.PI);

			if (dAngle > degrees) {
				return false;
			}

			// Measure mid-line distance
			return dragLine.project(thisLine.p1, L).offset(thisLine.p1).norm() <= dist;
		}

		private int findNearestCharIndex(DisplayOptions displayOptions,
				HitTestVisitor visitor, PAN_CtlPoint hint) throws IOException, InterruptedException {

			visitor.setHitPoint(hint);

			// The loop is the same code as the one above.
			int run = (int) recordStarts[0];
			int pos = 0;
			double bestDistance = Double.MAX_VALUE;
			RecordIterator iter = getDisplayList().getIterator(run);
			boolean setFlipped = true;
			int bestIndex = -1;
			for (int i = 0; i < runCount; ++i) {

				// Move the iterator if necessary
				long nrecords = 0;
				if (i > 0) {
					nrecords = charGap(i - 1, i);
				}
				iter.skip((int) nrecords);
				if (!iter.hasNext()) {
					throw new InternalError("Iterator should not encounter end");
				}
				RecordProxy proxy = iter.next();
				RecordHeader header = getDisplayList().readRecords(proxy);
				MetaRecord shape = getDisplayList().readMetaRecord(proxy, header);
				if (!(shape instanceof CharSource)) {
					continue;
				}

				// Visit the glyphs and calculate the nearest one
				CharSource source = (CharSource) shape;
				shape.accept(visitor);
				if (visitor.getHitIndex() != -1
						&& visitor.getBestDistance() < bestDistance) {
					bestDistance = visitor.getBestDistance();
					bestIndex = pos + visitor.getHitIndex();
					setFlipped = visitor.isHitInside();
					// An exact hit cannot be improved on, so the scan stops. pos then no longer
					// counts the later runs, but they are not needed.
					if (visitor.getBestDistance() == 0) {
						break;
					}
				}
				// pos accumulates run lengths, so the hit index becomes a global character offset.
				pos += source.getLength();
			}

			return encodeIndex(bestIndex, setFlipped);
		}

		// The character index and the edge hit are packed into one int.
		private int encodeIndex(int idx, boolean inside) {
			// Packs a character index and the edge that was hit into one int: even means the
			// leading edge, odd the trailing edge. For example, index 7 hit inside encodes to 14
			// and outside to 15. A miss (-1) encodes to -2 or -1, and both decode to 0 under
			// integer division, so a miss cannot be told from index 0 after decoding.
			return idx * 2 + (inside ? 0 : 1);
		}

		private int decodeIndex(int idx) {
			// Integer division drops the edge bit, so both 14 and 15 decode to 7.
			return idx / 2;
		}

		private boolean isLeadingEdge(int idx) {
			// Even values are leading-edge hits. A negative odd value gives -1 here, which is not
			// 0, so it counts as trailing.
			return idx % 2 == 0;
		}

		/**
		 * Calculate the text polygon to be used as the common search info for
		 * all found text shapes
		 */
		public PAN_CtlPolygon getBoundsPolygon(int first, int size,
				PAN_CtlPolygon result, boolean addSpacing) throws IOException, InterruptedException {
			if (first < 0 || first >= length()) {
				throw new IndexOutOfBoundsException();
			}
			if (size < 0 || first + size > length()) {
				throw new IndexOutOfBoundsException();
			}

			if (result == null) {
				result = new PAN_CtlPolygon();
			} else {
				result.npoints = 0;
			}

			reset();

			PAN_CtlPolygon thisPoly = null;
			PAN_CtlPolygon lastPoly = null;
			boolean sameLine = false;
			boolean isLine = false;
			PAN_Line prevLine = new Pan2DLine();
			PAN_Line line = new Pan2DLine();
			double lastRotation = 0.0;
			int lastIndex = -1;
			boolean sameRecord = false;
			for (int i = first; i < first + size; ++i) {
				loadRecord(i);
				double rotation = 0.0;
				int startRun;
				int endRun;
				if (!isReversed()) {
					startRun = (int) (i - getCurrentRecordOffset());
					endRun = startRun + 1;
				} else {
					// In reversed mode, the reversed index maps to the forward character just
					// before endRun within its run. For example, in a run of length 5, reversed
					// offset 0 gives endRun 5 and startRun 4.
					endRun = (int) (getCurrentRecordLength() - (i - getCurrentRecordOffset()));
					startRun = Math.max(0, endRun - 1);
				}

				sameRecord = false;
				thisPoly = null;
				if (currentTextRecord instanceof TextRecord) {
					TextRecord text = (TextRecord) currentTextRecord;
					thisPoly = getPolygon(text, startRun, endRun, addSpacing);
					isLine = fillLine(text, startRun, endRun, line);
					rotation = text.getOrientation();
				} else if (currentTextRecord instanceof TrueTypeTextRecord) {
					TrueTypeTextRecord text = (TrueTypeTextRecord) currentTextRecord;
					Transform2D matrix = getTransformForRecord(currentRecordEntry.getLength());
					thisPoly = getPolygon(text, startRun, endRun, matrix, addSpacing);
					isLine = fillLine(text, startRun, endRun, matrix, line);
				} else if (currentTextRecord instanceof TextStringRecord) {
					thisPoly = getPolygon(((TextStringRecord) currentTextRecord), startRun, endRun);
					isLine = false;
					// merge with the previous polygon while still in the same record
					if (lastPoly != null && lastIndex == getCurrentRecord()) {
						sameRecord = true;
					}
				}

				if (thisPoly != null) {

					// promote to a new line
					boolean newLine = true;

					// only merge adjacent chars on the same rotated line
					if (sameRecord) {

						// same line, don't need to go through the rest
						newLine = false;
					} else {

						// merge non-adjacent lines together if they are
						// both "aligned" and the rotation angle is the same
						double eps = thisPoly.getBounds().getHeight() * 0.10;
						// Neighbouring glyph boxes merge only when the rotation matches and the
						// baselines deviate by at most 2 degrees and a tenth of the glyph height.
						if (rotation == lastRotation && isLine && sameLine
								&& isAligned(prevLine, line, eps, 2)) {

							// same alignment and rotation means same line
							newLine = false;
						}
					}

					if (!newLine && lastPoly != null) {
						lastPoly.addPolygon(thisPoly);
					} else {
						if (lastPoly != null) {
							// Each finished line box is reduced to a four-corner oriented
							// rectangle before it is appended. When spacing is not added, it is
							// expanded instead.
							adjustPolygon(lastPoly, !addSpacing);
							result.addPolygon(lastPoly);
						}
						lastPoly = thisPoly;
						// update the line alignment tracker
						sameLine = isLine;
						prevLine.setLine(line);
						lastRotation = rotation;
					}
				}
				lastIndex = getCurrentRecord();
			}

			if (lastPoly != null) {
				adjustPolygon(lastPoly, !addSpacing);
				result.addPolygon(lastPoly);
			}
			return result;
		}

		private void adjustPolygon(PAN_CtlPolygon poly, boolean includeAscent) {

			// use a skewed rectangle here to calculate the
			// the small rectangle to encompass the text shapes
			PAN_CtlPoint c = poly.getBounds().getCenter();

			// construct the vectors to fit a search area
			PAN_CtlPoint v0 = new PAN_CtlPoint(poly.points[1]).offset(poly.points[0]).normalize();
			PAN_CtlPoint v1 = new PAN_CtlPoint(poly.points[3]).offset(poly.points[0]).normalize();
			PAN_CtlPoint v2 = new PAN_CtlPoint(0, 0, 0);
			PAN_CtlPoint v3 = new PAN_CtlPoint();

			// determine the maximum distance allowed along the basis vector
			PAN_CtlPoint p1 = new PAN_CtlPoint();
			double alpha;
			double beta;
			for (int i = 0; i < poly.npoints; ++i) {

				// try the convex polygon points
				p1.setPoint(poly.points[i]);
				p1.offset(c);

				// calculate the (not necessarily orthogonal) weighted projections
				// of the line to the skewed basis vectors
				// where p' = c + a*v0 + b*v1 = p1
				alpha = 0;
				beta = 0;
				// Each point is solved as c + alpha*v0 + beta*v1 by elimination. The first
				// component is divided by whichever of v0.x or v0.y is non-zero. Degenerate bases
				// fall back to a single-axis projection.
				if (v0.x != 0.0 && v1.y != v1.x * v0.y) {
					beta = (p1.y - p1.x * v0.y / v0.x)
							/ (v1.y - v1.x * v0.y / v0.x);
					alpha = (p1.x - beta * v1.x) / v0.x;
				} else if (v0.y != 0.0 && v1.x != v1.y * v0.x) {
					beta = (p1.x - p1.y * v0.x / v0.y)
							/ (v1.x - v1.y * v0.x / v0.y);
					alpha = (p1.y - beta * v1.y) / v0.y;
				} else {
					if (v0.x != 0) {
						alpha = p1.x / v0.x;
					} else if (v0.y != 0) {
						alpha = p1.y / v0.y;
					} else if (v1.x != 0) {
						beta = p1.x / v1.x;
					} else if (v1.y != 0) {
						beta = p1.y / v1.y;
					}
				}

				// keep the maximum alpha/beta ratios here
				v3.x = Math.max(v3.x, Math.abs(alpha));
				v3.y = Math.max(v3.y, Math.abs(beta));
			}
			PAN_CtlOrientedRange range = new PAN_CtlOrientedRange(c, v0, v1, v2, v3);
			if (includeAscent) {
				// expand the search area by a tenth of the smaller side
				range.expandAdd(Math.min(v3.x * 0.10, v3.y * 0.10));
			}
			poly.npoints = 0;
			// The corners are written in the order 3, 1, 0, 2 so that they trace the box outline.
			poly.addPoint(range.getCorner(3, p1));
			poly.addPoint(range.getCorner(1, p1));
			poly.addPoint(range.getCorner(0, p1));
			poly.addPoint(range.getCorner(2, p1));
		}

		private int getCurrentRecord() {
			return currentRecord;
		}

		private long getCurrentRecordOffset() {
			return recordOffsets[getCurrentRecord()];
		}

		private long getCurrentRecordLength() {
			return recordLengths[getCurrentRecord()];
		}

		/**
		 * Makes the current record the one that contains the character at
		 * absolutePos.
		 */
		private void loadRecord(int absolutePos) throws IOException {

			DisplayCache displayList = getDisplayList();
			if (isInCurrentRecord(absolutePos)) {
				return;
			}
			// The cached iterator can only move forward, so it is reused only when the target lies
			// after the current record. Anything else reopens the iterator at the target run.
			boolean useSkip = (this.currentRecord < 0) ? false
					: absolutePos >= getCurrentRecordOffset()
							+ currentTextRecord.getLength();
			if (useSkip) {
				// Case 1: Can use the previous iterator and skip the length.
				int oldRecord = this.currentRecord;
				this.currentRecord = findRecordIndex(absolutePos);
				// charGap gives the non-text records between the two runs. Skipping them leaves
				// next() on the target run.
				long nrecords = charGap(oldRecord, this.currentRecord);
				this.currentIterator.skip((int) nrecords);
			} else {
				// Case 2: Must walk the iterator to the correct spot.
				this.currentRecord = findRecordIndex(absolutePos);
				long run = recordStarts[this.currentRecord];
				if (!isReversed()) {
					this.currentIterator = displayList.getIterator((int) run);
				} else {
					this.currentIterator = displayList
							.getIteratorFrom(recordCount - (int) run - 1);
				}
			}
			if (!this.currentIterator.hasNext()) {
				throw new InternalError("Iterator should not encounter end");
			}
			currentRecordEntry = this.currentIterator.next();
			RecordHeader header = displayList.readRecords(currentRecordEntry);
			currentTextRecord = (CharSource) displayList.readMetaRecord(
					currentRecordEntry, header);
		}

		/**
		 * Tells whether the character at absolutePos lies in the current
		 * record.
		 */
		private boolean isInCurrentRecord(int absolutePos) {

			int current = getCurrentRecord();
			if (current < 0) {
				return false;
			}
			long start = getCurrentRecordOffset();
			return absolutePos >= start
					&& absolutePos < start + recordLengths[current];
		}

		/**
		 * Find the record that contains the characters
		 */
		private int findRecordIndex(int absolutePos) {

			if (absolutePos < 0 || absolutePos >= length) {
				throw new IndexOutOfBoundsException();
			}

			// Walk the recordOffsets and find it
			for (int i = 0; i < runCount; ++i) {
				// recordOffsets must be ascending. The last run that starts at or before the
				// position is returned.
				if (recordOffsets[i] > absolutePos) {
					return i - 1;
				}
			}
			return runCount - 1;
		}

		/**
		 * Find the number of shape records after {@code from} but before
		 * {@code to}. The value returned is record[to]-record[from]-1.
		 */
		private long charGap(int from, int to) {

			// Only forward gaps are allowed. The result counts the records strictly between the
			// two runs, for example starts 3 and 7 give 3.
			if (from > to) {
				throw new IndexOutOfBoundsException();
			}
			return recordStarts[to] - recordStarts[from] - 1;
		}

		/**
		 * Reverses the record arrays and maps the record starts and the
		 * character offsets to the reversed order.
		 */
		private void reverseRecords() {

			reverseArray(recordStarts);
			for (int i = 0; i < recordStarts.length; ++i) {
				// After the arrays are reversed, each record number is mirrored so that it counts
				// from the end. For example, with 10 records, record 2 becomes 7. The iterators in
				// reversed mode are opened through getNodeByIndex, which expects these mirrored
				// numbers.
				recordStarts[i] = recordCount - recordStarts[i] - 1;
			}
			reverseArray(recordLengths);
			reverseArray(recordOffsets);
			for (int i = 0; i < recordOffsets.length; ++i) {
				// Each run's character offset is mirrored as length - (offset + runLength). For
				// example, with a total length of 20, a run at offset 5 of length 3 starts at 12
				// in reversed order. This relies on recordLengths having been reversed on the line
				// above, so the order of these steps matters.
				recordOffsets[i] = length
						- (recordOffsets[i] + recordLengths[i]);
			}
			// The cached iterator points into the old order, so it is dropped and the next access
			// reopens it.
			reset();
		}

		/**
		 * Reverses the array of longs
		 */
		private void reverseArray(long[] lengths) {
			int i = 0;
			int k = lengths.length - 1;
			// The array is swapped in place from both ends, and the middle element stays where it
			// is.
			for (; i < k; ++i, --k) {
				long tmp = lengths[i];
				lengths[i] = lengths[k];
				lengths[k] = tmp;
			}
		}

		//***************************************************************
		//** Helper fields and methods
		//***************************************************************

		private Transform2D getScratchTransform() {
			if (scratchTransform == null) {
				scratchTransform = new Transform2D();
			}
			return scratchTransform;
		}

		private Transform2D getSecondScratchTransform() {
			if (secondScratchTransform == null) {
				secondScratchTransform = new Transform2D();
			}
			return secondScratchTransform;
		}

		private PAN_CtlPoint getScratchPoint() {
			if (scratchPoint == null) {
				scratchPoint = new PAN_CtlPoint();
			}
			return scratchPoint;
		}

		private PAN_CtlPoint getSecondScratchPoint() {
			if (secondScratchPoint == null) {
				secondScratchPoint = new PAN_CtlPoint();
			}
			return secondScratchPoint;
		}

		private PAN_Rectangle getScratchRectangle() {
			if (scratchRectangle == null) {
				scratchRectangle = new PAN_Rectangle();
			}
			return scratchRectangle;
		}

		private PAN_Rectangle getSecondScratchRectangle() {
			if (secondScratchRectangle == null) {
				secondScratchRectangle = new PAN_Rectangle();
			}
			return secondScratchRectangle;
		}

		private PAN_CtlPolygon getScratchPolygon(int cap) {
			if (scratchPolygon == null) {
				scratchPolygon = new PAN_CtlPolygon(cap);
			} else {
				scratchPolygon.reset(cap);
			}
			return scratchPolygon;
		}

		private CGeneralPath getScratchPath(int size) {
			if (scratchPath == null) {
				// The path is created once, with the size hint of the first call only. Later calls
				// reuse it regardless of the size they pass.
				scratchPath = Graphics2DFactory.createGeneralPath(size);
			}
			return scratchPath;
		}

		private CGeneralPath getGlyphPath(Glyph glyph) {
			return glyph.toPath(getScratchPath(glyph.getCharCode()));
		}

		//***************************************************************
		//** The Polygon and utils
		//***************************************************************

		/** Computes the bounds polygon of the characters from beg to end. */
		private PAN_CtlPolygon getPolygon(TextRecord text, int beg, int end, boolean addSpacing)
				throws IOException, InterruptedException {

			// Get the glyph of each ID.
			int fontIndex = text.getFontIndex();
			char[] chars = text.getChars();

			int sx = 1;
			int sy = 1;

			Transform2D m = getScratchTransform();

			Transform2D origTransform = getSecondScratchTransform();
			origTransform.setTransform(text.getTransform());

			double rotation = text.getItalicAngle();
			double tan = rotation != 0 ? Math.tan(rotation) : 0;

			double sheight = text.getHeight();
			double swidth = text.getWidthFactor() * sheight;

			// Translate the origin to where the attribute's position is.
			PAN_CtlPoint pos = text.getOrigin();

			PAN_CtlPoint[] offsets = text.getInsertionPoints();
			PAN_CtlPoint p;

			PAN_CtlPolygon box = null;

			m.identity();
			m.scale(sx * swidth, sy * sheight);
			if (tan != 0) {
				m.shear(tan, 0.0);
			}
			if (text.hasOffsetAfterTransform()) {
				m.applyTransform(origTransform);
			}
			m.translate(pos.x, pos.y);
			ServerFontMetrics fm = null;
			if (addSpacing) {
				fm = getDisplayList().getFontTables(fontIndex);
				// ignore metrics with a negative ascent
				if (fm != null && fm.getAscent() < 0.0) {
					fm = null;
				}
			}
			for (int i = beg; i < end; ++i) {
				Glyph glyph = getDisplayList().getTransformInfo(0, fontIndex,
						chars[i]);
				if (glyph == null) {
					continue;
				}

				// continue on if any shape was drawn
				PAN_Rectangle bbox = null;

				// reset the ascents to fit the text selection area
				if (fm != null) {
					double multiplier = 1.0;
					// Height type 2 scales the ascent to cover the descent as well, and type 3
					// also adds the internal leading. For example, ascent 8 and descent 2 give a
					// multiplier of 1.25.
					if (fm.getHeightType() == 2) {
						multiplier = (fm.getAscent() + fm.getDescent())
								/ fm.getAscent();
					} else if (fm.getHeightType() == 3) {
						multiplier = (fm.getAscent() + fm.getDescent() + fm
								.getInternalLeading())
								/ fm.getAscent();
					}
					double top = multiplier
							* fm.getAscent() + fm.getInternalLeading();
					double bottom = multiplier * fm.getDescent();
					double width = glyph.getHorizontalAdvance();
					if (width == 0.0) {
						// Glyphs with zero advance get a quarter of the font height as width, so
						// spaces still have a box.
						width = fm.getHeight() * 0.25;
					}
					double height = top + bottom;
					bbox = getScratchRectangle();
					bbox.setRectangle(0, -bottom, width, height);
				} else {
					CGeneralPath glyphPath = getGlyphPath(glyph);
					if (glyphPath != null) {
						bbox = glyphPath.getBounds(getScratchRectangle());
					}
				}
				// Continue if there is an shape in this glyph.
				if (bbox != null && bbox.getWidth() > 0
						&& bbox.getHeight() > 0) {

					// Translate the top left
					PAN_CtlPolygon metrics = bbox.to2DPolygon(null);

					// Add the 2D glyph.
					m.translate(offsets[i]);
					m.transform(metrics, metrics);

					// Keep the glyph bbox.
					if (box == null) {
						box = new PAN_CtlPolygon(metrics);
					} else {
						box.addPolygon(metrics);
					}
					// The translation by the glyph offset is undone, so the shared transform stays
					// correct for the next glyph.
					m.translate(-offsets[i].x, -offsets[i].y);
				}
			}

			// Do some polygon operations
			if (box != null && box.npoints > 0) {
				PAN_CtlPoint shift = text.getExtrude();
				if (shift != null) {

					// add a copy of all the points translated by the shift
					int cap = box.npoints;
					p = new PAN_CtlPoint();
					for (int i = 0; i < cap; ++i) {
						p.setPoint(box.points[i]);
						box.addPoint(p.translate(shift));
					}
				}

				// Without an embedded transform, the record matrix is applied after layout rather
				// than inside m.
				if (!text.hasOffsetAfterTransform()) {
					origTransform.transform(box, box);
				}
				adjustPolygon(box, false);
			}
			return box;
		}

		/** Computes the bounds polygon of the characters from beg to end. */
		private PAN_CtlPolygon getPolygon(TrueTypeTextRecord text, int beg,
				int end, Transform2D graTF, boolean addSpacing)
				throws IOException, InterruptedException {
			PAN_CtlPoint textOrigin = getSecondScratchPoint();
			textOrigin.setPoint(text.getOrigin());

			int fontIndex = text.getFontIndex();
			int charCount = text.getLength();
			char[] chars = text.getChars();
			double[] advances = text.getAdvances();

			double rotation = text.getHeight();
			double requestedHeight = text.getHeight();
			double thickness = text.getWidth();
			int angleDegrees = text.getAngleTenths() / 10;
			double cos = Math.cos(angleDegrees * Math.PI / 180.0);
			double sin = Math.sin(angleDegrees * Math.PI / 180.0);
			int xNeg = (text.isFlippedX() ? -1 : 1);
			int yNeg = (text.isFlippedY() ? -1 : 1);

			PAN_CtlPoint offset = getScratchPoint();
			offset.setPoint(0, 0);

			short originMode = text.getAlignment();
			// Bits 0x06 and 0x02 select a thickness shift of the origin, by a half or a full
			// thickness. Unless both 0x18 bits are set, 0x08 selects an ascent shift and otherwise
			// a descent shift is applied.
			if ((originMode & 0x06) == 0x06) {
				textOrigin.x -= yNeg * thickness / 2 * cos;
				textOrigin.y -= xNeg * thickness / 2 * sin;
			} else if ((originMode & 0x02) == 0x02) {
				textOrigin.x -= yNeg * thickness * cos;
				textOrigin.y -= xNeg * thickness * sin;
			}
			if ((originMode & 0x18) != 0x18) {
				if ((originMode & 0x08) == 0x08) {
					textOrigin.x -= xNeg * text.getAscentOffset() * sin;
					textOrigin.y += yNeg * text.getAscentOffset() * cos;
				} else {
					textOrigin.x += xNeg * text.getDescentOffset() * sin;
					textOrigin.y -= yNeg * text.getDescentOffset() * cos;
				}
			}

			// Create a unit transformation.
			Transform2D m = getScratchTransform();

			PAN_Rectangle box = null;
			PAN_Rectangle bbox = null;
			Glyph glyph;
			double spacing;

			ServerFontMetrics fm = null;
			if (addSpacing) {
				fm = getDisplayList().getFontTables(fontIndex);
			}

			// The loop starts at 0 even when beg is later, so the advances of earlier glyphs move
			// the pen position.
			for (int i = 0; i < end; ++i) {
				spacing = advances[i];

				// Continue if there is an shape in this glyph.
				if (i >= beg) {

					int ch = chars[i];

					// combine a double-byte character code
					if (i != charCount - 1 && advances[i + 1] == 0) {
						ch = ((ch & 0xFF) << 8) | (chars[i + 1] & 0xFF);
						i++;
					}

					// Get the glyph.
					glyph = getDisplayList().getTransformInfo(1, fontIndex, ch);
					if (glyph == null) {
						// Advance the point.
						offset.translate(spacing * xNeg, 0.0);
						continue;
					}

					bbox = null;

					// reset the ascents to fit the text selection area
					if (fm != null) {
						double multiplier = 1.0;
						if (fm.getHeightType() == 2) {
							multiplier = (fm.getAscent() + fm.getDescent()) / fm.getAscent();
						} else if (fm.getHeightType() == 3) {
							multiplier = (fm.getAscent() + fm.getDescent() + fm.getInternalLeading())
									/ fm.getAscent();
						}
						double top = multiplier * fm.getAscent()
								+ fm.getInternalLeading();
						double bottom = multiplier * fm.getDescent();
						double width2 = glyph.getHorizontalAdvance();
						if (width2 == 0.0) {
							width2 = fm.getHeight() * 0.25;
						}
						double height2 = top + bottom;
						bbox = getScratchRectangle();
						bbox.setRectangle(0, -bottom, width2, height2);
					} else {
						CGeneralPath glyphPath = getGlyphPath(glyph);
						if (glyphPath != null) {
							bbox = glyphPath.getBounds(getScratchRectangle());
						}
					}
					if (bbox != null && bbox.getWidth() > 0
							&& bbox.getHeight() > 0) {
						// Translate the top left
						PAN_CtlPolygon metrics = bbox.to2DPolygon(null);

						// Transform by height and rotation angle
						m.identity();
						m.scale(xNeg * requestedHeight
								* (glyph.getHeight() / glyph.getWidth()), yNeg
								* rotation);
						m.translate(offset);
						m.transform(metrics, metrics);

						if (box == null) {
							box = metrics.getBounds();
						} else {
							box.add(metrics.getBounds());
						}
					}
				}

				offset.translate(spacing * xNeg, 0.0);
			}

			PAN_CtlPolygon result = null;
			if (box != null) {
				// extend the box for underline and overline
				if (text.isUnderlined()) {
					// Underline and overline extend the box by half the ascent or descent offsets.
					double yCoord = text.getAscentOffset() * 0.5;
					box.add(box.getMinX(), -yCoord);
				}
				if (text.isStrikeout()) {
					double yCoord = (text.getDescentOffset() - text
							.getAscentOffset())
							* 0.5;
					box.add(box.getMinX(), yCoord);
				}

				result = box.to2DPolygon(null);

				// Rotate and translate the matrix to the text origin.
				m.identity();

				// adjust the orientation of the text to follow the matrix's lead
				m.rotate(angleDegrees * Math.PI / 180.0);

				m.translate(textOrigin);
				if (graTF != null) {
					m.applyTransform(graTF);
				}
				m.transform(result, result);
			}
			return result;
		}

		/** Computes the bounds polygon of the whole string. */
		private PAN_CtlPolygon getPolygon(TextStringRecord text, int beg, int end)
				throws IOException, InterruptedException {
			PAN_CtlPoint textOrigin = text.getPosition();
			PAN_Rectangle box = getScratchRectangle();
			box.setFrame(textOrigin.x, textOrigin.y, text.getWidth(), text
					.getHeight());
			PAN_CtlPolygon result = box.to2DPolygon(null);

			HMatrix m = text.getMatrix();
			if (m != null) {
				Transform2D matrix = getScratchTransform();
				matrix.setTransform(m);
				matrix.transform(result, result);
			} else {
				double rotation = text.getRotation();

				if (rotation != 0) {
					Transform2D matrix = getScratchTransform();
					matrix.identity();
					matrix.translate(-textOrigin.x, -textOrigin.y);
					matrix.rotate(rotation);
					matrix.translate(textOrigin.x, textOrigin.y);
					matrix.transform(result, result);
				}
			}
			return result;
		}

		/** Fills the baseline segment of the first glyph found from beg to end. */
		private boolean fillLine(TextRecord text, int beg, int end, PAN_Line line)
				throws IOException, InterruptedException {
			// Get the glyph of each ID.
			int fontIndex = text.getFontIndex();

			char[] chars = text.getChars();
			int sx = 1;
			int sy = 1;

			Transform2D m2 = getScratchTransform();

			Transform2D origTransform = getSecondScratchTransform();
			origTransform.setTransform(text.getTransform());
			double rotation = text.getItalicAngle();
			double tan = rotation != 0 ? Math.tan(rotation) : 0;

			double sheight = text.getHeight();
			double swidth = text.getWidthFactor() * sheight;

			// Translate the origin to where the attribute's position is.
			PAN_CtlPoint pos = text.getOrigin();

			PAN_CtlPoint[] offsets = text.getInsertionPoints();
			Glyph glyph;
			boolean result = false;

			// initialize the point to zero so we know if it has been mucked with
			line.setLine(0, 0, 0, 0);

			// walk the glyphs and stop at the first one found
			for (int i = beg; i < end; ++i) {
				glyph = getDisplayList().getTransformInfo(0, fontIndex,
						chars[i]);
				if (glyph == null) {
					continue;
				}

				// Transform the matrix.
				m2.identity();
				m2.scale(sx * swidth, sy * sheight);
				if (tan != 0) {
					m2.shear(tan, 0.0);
				}
				if (text.hasOffsetAfterTransform()) {
					m2.applyTransform(origTransform);
				}
				m2.translate(pos.x + offsets[i].x, pos.y + offsets[i].y);

				PAN_CtlPoint p = line.p1;
				if (text.isVertical()) {
					p.x = glyph.getHorizontalPreSpacing()
							+ glyph.getVerticalDescent();
					p.y = glyph.getAscent();
				} else {
					p.x = 0.0;
				}
				p = line.p2;
				if (text.isVertical()) {
					p.x = glyph.getHorizontalPreSpacing()
							+ glyph.getVerticalDescent();
					p.y = glyph.getAscent() - glyph.getVerticalAdvance();
				} else {
					p.x = glyph.getHorizontalAdvance();
				}

				// Add the 2D glyph.
				m2.transform(line.p1, line.p1);
				m2.transform(line.p2, line.p2);

				if (!text.hasOffsetAfterTransform()) {
					origTransform.transform(line.p1, line.p1);
					origTransform.transform(line.p2, line.p2);
				}

				// test for the first line segment
				result = line.getLength() > 0;
				// Only the first glyph that has a shape gives the baseline.
				break;
			}

			return result;
		}

		/** Fills the baseline segment of the first glyph found from beg to end. */
		private boolean fillLine(TrueTypeTextRecord text, int beg, int end,
				Transform2D graTF, PAN_Line line) throws IOException, InterruptedException {
			PAN_CtlPoint textOrigin = getSecondScratchPoint();
			textOrigin.setPoint(text.getOrigin());

			int fontIndex = text.getFontIndex();
			int charCount = text.getLength();
			char[] chars = text.getChars();
			double[] advances = text.getAdvances();

			double rotation = text.getHeight();
			double requestedHeight = text.getHeight();
			double thickness = text.getWidth();
			int angleDegrees = text.getAngleTenths() / 10;
			double cos = Math.cos(angleDegrees * Math.PI / 180.0);
			double sin = Math.sin(angleDegrees * Math.PI / 180.0);
			int xNeg = (text.isFlippedX() ? -1 : 1);
			int yNeg = (text.isFlippedY() ? -1 : 1);

			PAN_CtlPoint offset = getScratchPoint();
			offset.setPoint(0, 0);

			short originMode = text.getAlignment();
			if ((originMode & 0x06) == 0x06) {
				textOrigin.x -= yNeg * thickness / 2 * cos;
				textOrigin.y -= xNeg * thickness / 2 * sin;
			} else if ((originMode & 0x02) == 0x02) {
				textOrigin.x -= yNeg * thickness * cos;
				textOrigin.y -= xNeg * thickness * sin;
			}
			if ((originMode & 0x18) != 0x18) {
				if ((originMode & 0x08) == 0x08) {
					textOrigin.x -= xNeg * text.getAscentOffset() * sin;
					textOrigin.y += yNeg * text.getAscentOffset() * cos;
				} else {
					textOrigin.x += xNeg * text.getDescentOffset() * sin;
					textOrigin.y -= yNeg * text.getDescentOffset() * cos;
				}
			}

			// Create a unit transformation.
			Transform2D m = getScratchTransform();
			Glyph glyph;

			line.setLine(0.0, 0.0, 0.0, 0.0);
			for (int i = 0; i < end; ++i) {
				// Advance the point.
				double xoffset = offset.x;
				double yoffset = offset.y;
				offset.translate(advances[i] * xNeg, 0.0);
				// Continue if there is an shape in this glyph.
				if (i >= beg) {
					int ch = chars[i];
					if (i != charCount - 1 && advances[i + 1] == 0) {
						ch = ((ch & 0xFF) << 8) | (chars[i + 1] & 0xFF);
						i++;
					}
					// Get the glyph.
					glyph = getDisplayList().getTransformInfo(1, fontIndex, ch);
					if (glyph == null || getGlyphPath(glyph) == null) {
						continue;
					}
					// Translate the top left
					PAN_Line metrics = line;
					metrics.p1.setPoint(0.0, 0.0);
					metrics.p2.setPoint(glyph.getHorizontalAdvance(), 0.0);
					// Transform by height and rotation angle
					m.identity();
					m.scale(xNeg * requestedHeight
							* (glyph.getHeight() / glyph.getWidth()), yNeg
							* rotation);
					m.translate(xoffset, yoffset);
					m.transform(metrics.p1, metrics.p1);
					m.transform(metrics.p2, metrics.p2);
					// Rotate and translate the matrix to the text origin.
					m.identity();
					m.rotate(angleDegrees * Math.PI / 180.0);
					m.translate(textOrigin);
					if (graTF != null) {
						m.applyTransform(graTF);
					}
					m.transform(metrics.p1, metrics.p1);
					m.transform(metrics.p2, metrics.p2);
					// The baseline of the first drawable glyph is returned. A zero-length baseline
					// counts as none.
					return line.getLength() > 0;
				}
			}
			return false;
		}

		/** Fills the baseline segment of the whole string. */
		private boolean fillLine(TextStringRecord text, PAN_Line line)
				throws IOException, InterruptedException {
			PAN_CtlPoint textOrigin = text.getPosition();
			line.p1.setPoint(textOrigin);
			line.p1.setPoint(textOrigin.x + text.getWidth(), textOrigin.y);

			Transform2D m = null;
			HMatrix hm = text.getMatrix();
			if (hm != null) {
				m = getScratchTransform();
				m.setTransform(hm);
			} else {
				double rotation = text.getRotation();

				if (rotation != 0) {
					m = getScratchTransform();
					m.identity();
					m.translate(-textOrigin.x, -textOrigin.y);
					m.rotate(rotation);
					m.translate(textOrigin.x, textOrigin.y);
				}
			}
			if (m != null) {
				m.transform(line.p1, line.p1);
				m.transform(line.p2, line.p2);
			}
			return true;
		}

		/**
		 * Returns a quarter of the nominal height, or a quarter of the
		 * fallback length when the height is unknown.
		 */
		private double pickSpacing(double v1, double v2) {
			// A non-positive first value falls back to the second. For example, a height of 0 with
			// a fallback of 8 gives 2.
			if (v1 > 0.0) {
				return v1 * 0.25;
			} else {
				return v2 * 0.25;
			}
		}
	}

	// Utility variables used for temp calculations.
	private static final double PI_OVER_2 = Math.PI / 2.0;
}
