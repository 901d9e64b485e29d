package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.io.StorageCache;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;

/**
 * An index of text bands, each holding a run of records starting at a given index.
 */
public class TextBandIndex {
	/**
	 * Marks that no band has been cached yet.
	 */
	public static final int NONE = -1;

	/** The list of text index bands. */
	private final ArrayList bands = new ArrayList();

	/** The last band used */
	private int cachedIndex = NONE;
	private TextBand cachedBand = null;

	public TextBandIndex() {
		super();
	}

	/**
	 * Wraps one band of size records whose first global index is start; bands must be added in
	 * ascending order of start, since findBand scans forward for the first band whose end lies
	 * past the index.
	 */
	public final void addBand(DataInput in, boolean flip, int size, int start, StorageCache cache) throws IOException {
		BandStorage band = new BandStorage(cache, NONE, NONE);
		band.read(in, flip, size);

		// Read the first record to learn the base offset.
		RecordHeader record = new RecordHeader();
		// The first record's index becomes the band's base offset, so the band must hold at least
		// one record.
		record = band.readRecord(0, record);
		band.setBaseOffset(record.getIndex());
		bands.add(new TextBand(band, start, size));
	}

	/**
	 * Returns the band holding index, or logs an error and returns null; callers then dereference
	 * it, so an index past the last band fails at the caller.
	 */
	private final TextBand findBand(int index) throws IOException {
		int count = 0;
		TextBand band = null;

		// The cache is only reused when index lies strictly inside the cached band; an index equal
		// to the band's start falls through to a full scan from band 0.
		if (cachedIndex >= 0) {
			band = cachedBand;

			if (index > band.getStart()) {
				if (index < band.getEnd()) {
					return band;
				}
				else {
					// An index at or past the cached band's end resumes the scan at the next band,
					// which relies on bands being sorted.
					count = cachedIndex + 1;
				}
			}
		}

		int ct = bands.size();

		for (int i = count; i < ct; i++) {
			band = (TextBand)bands.get(i);

			if (index < band.getEnd()) {
				cachedIndex = i;
				cachedBand = band;
				return band;
			}
		}
		Messages.error("Can't find text band for index " + index);
		return null;
	}

	public final RecordHeader getRecord(int index, RecordHeader dr) throws IOException {
		TextBand band = findBand(index);

		// Converts the global index to one relative to the band's start.
		dr = band.getRun().readRecord(index - band.getStart(), dr);
		return dr;
	}

	public final MetaRecord getResult(int index, RecordHeader dr, RecordFactory context) throws IOException {
		TextBand band = findBand(index);

		return band.getRun().decodeRecord(dr, context);
	}

	/**
	 * Creates a cursor on a text band index. Note that the cursor is restricted to a single band.
	 */
	public final TextBandCursor createCursor(int first, int last, RecordFactory context) {
		return new TextBandCursor(first, last, context);
	}

	/**
	 * A band covering global indexes from start up to, but not including, start + length.
	 */
	private static class TextBand {
		private int start;
		private int length;
		private BandStorage run;

		TextBand(BandStorage b, int s, int l) {
			run = b;
			start = s;
			length = l;
		}

		final BandStorage getRun() {
			return run;
		}

		final int getStart() {
			return start;
		}

		final int getEnd() {
			return start + length;
		}
	}

	/**
	 * A cursor for indexing across text bands. It does not support replay, and only works if called in strictly ascending
	 * order.
	 */
	class TextBandCursor implements RecordCursor {
		private BandStorage run;
		private int index;
		private int limit;
		private RecordFactory context;

		/**
		 * Finds the band holding first; last is taken relative to that same band, so a range
		 * crossing a band boundary reads past the band. If no band holds first, run stays null and
		 * next fails.
		 */
		TextBandCursor(int first, int last, RecordFactory context) {
			int ct = bands.size();
			for (int i = 0; i < ct; i++) {
				TextBand band = (TextBand)bands.get(i);

				if (first < band.getEnd()) {
					run = band.getRun();
					index = first - band.getStart();
					limit = last - band.getStart();
					break;
				}
			}

			this.context = context;
		}

		@Override
		public final RecordHeader next(RecordHeader record) throws IOException {
			return run.readRecord(index++, record);
		}

		@Override
		public final MetaRecord nextResult(RecordHeader record) throws IOException {
			return run.decodeRecord(record, context);
		}

		@Override
		public final boolean hasNext() {
			// The limit is inclusive, so first = 3 and last = 5 yield three records.
			return index <= limit;
		}
	}
}
