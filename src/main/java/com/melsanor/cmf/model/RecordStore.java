/*
 * Holds the decoded state of a paged metafile: attribute tables, per-record band lists, glyph
 * tables and font metrics. renderBand fills this state band by band, and indexed getters read it
 * back. Under the lock object, renderBand parses a header of count/start pairs, appends each
 * attribute group to its lazily created RecordTable, grows the record list, applies glyph state
 * flags, lets the target BandList read its band, and then stores any trailing glyph records. Glyph
 * tables and font metrics can live in the shared cache map under fixed keys, so stores given the
 * same map see the same text glyphs and metrics. Getters return null for negative indices, for
 * tables not yet created and for read failures.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.ArrayCallback;
import com.melsanor.cmf.Metafile2;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.util.RecordTable;
import com.melsanor.core.BandData;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StorageCache;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class RecordStore implements Metafile2 {

	/**
	 * Passed as the first constructor argument of every RecordTable this store creates, both
	 * attribute tables and glyph tables.
	 */
	private static final int LIST_CAPACITY = 100;

	/**
	 * Keys in the shared cache map; any store handed the same map finds the lists and metrics
	 * published under them.
	 */
	private static final String SHARED_TEXT_GLYPH_KEY = "SharedTextGlyph";

	private static final String SHARED_TTEXT_GLYPH_KEY = "SharedTTextGlyph";

	private static final String SHARED_FONT_METRICS_KEY = "SharedFontMetrics";

	/**
	 * Attribute tables, each created on first use by its getter and appended to only by
	 * readAttributes; the public getters return null while their table is still null.
	 */
	private RecordTable recordStateList = null;

	private RecordTable clipList = null;

	private RecordTable clipShapeList = null;

	private RecordTable lineStyleSettingList = null;

	private RecordTable lineStyleList = null;

	private RecordTable thickPolyList = null;

	private RecordTable attributeModifierList = null;

	private RecordTable multipleInserterList = null;

	private RecordTable thicknessList = null;

	private RecordTable fillSettingList = null;

	private RecordTable transparencyMaskList = null;

	/**
	 * BandList entries, one per record index; position i always holds the BandList constructed
	 * with i, and the list never shrinks.
	 */
	private final List records = new ArrayList();

	/**
	 * Created on the first band that carries extended records; the extended lookups below
	 * dereference it, so they need such a band to have been rendered first.
	 */
	private TextBandIndex extendedRecords = null;

	/**
	 * Mirrors records.size() after each growth and is what getRecord checks against; volatile so a
	 * read without the lock sees the latest count.
	 */
	private volatile int recordCount = 0;

	private StorageCache input;

	private Map sharedCache;

	/**
	 * Supplies the scratch instances readAttributes fills and the default result objects of the
	 * getters.
	 */
	private SettingsRegistry factory = new SettingsRegistry();

	/**
	 * Per-font glyph tables for font type 1, indexed by font index; getSharedTTextGlyphs fills the
	 * same field from the cache.
	 */
	ArrayList localGlyphs = null;

	/**
	 * Per-font glyph tables for font type 0, taken from or published to the shared cache.
	 */
	ArrayList sharedTextGlyphs = null;

	Map sharedFontMetrics = null;

	// Instance reused for every glyph record that is read.

	Glyph tempRecord = new Glyph();

	/**
	 * Record indices that releaseRecordsFrom treats as a stack, seeded with 0 on first use.
	 */
	private ArrayList pendingIndices = null;

	private final Object lock = new Object();

	public RecordStore(StorageCache input, Map sharedCache) {
		this.input = input;
		this.sharedCache = sharedCache;
	}

	/**
	 * Band layout: thirteen count fields, each followed by a start id only when the count is
	 * positive, then the attribute bodies in the same order, then glyph state bytes, the record's
	 * own band data and an optional glyph table section. A count of zero or less reads no start
	 * and no body. All of it runs under the lock because the attribute tables, record list and
	 * reused glyph are changed.
	 */
	@Override
	public void renderBand(int index, int bandNumber, int offset,
			BandData data, ArrayCallback callback) throws IOException {

		// Setup to read the raw band data.

		ByteArrayInputStream byteIn = new ByteArrayInputStream(data.getData());

		// This local input shadows the field of the same name; the field, reached through
		// getInput(), is the storage cache passed on to new tables and band lists.
		ConvertedInputStream input = new ConvertedInputStream(byteIn, true,
				true);

		// Captured once and passed to the extended index and to BandList.readBand, which read the
		// rest of the same stream.
		boolean isConverted = input.isConverted();

		synchronized (getLock()) {

			// Read the count and start index of each attribute list.

			int recordStateCount = input.readInt();

			// -1 marks an absent start id; the start is used only when the count is positive, and
			// by then it has been overwritten.
			int recordStateStart = -1;

			if (recordStateCount > 0) {
				recordStateStart = input.readInt();
			}

			int clipCount = input.readInt();

			int clipStart = -1;

			if (clipCount > 0) {
				clipStart = input.readInt();
			}

			int clipShapeCount = input.readInt();

			int clipShapeStart = -1;

			if (clipShapeCount > 0) {
				clipShapeStart = input.readInt();
			}

			int lineStyleSettingCount = input.readInt();

			int lineStyleSettingStart = -1;

			if (lineStyleSettingCount > 0) {
				lineStyleSettingStart = input.readInt();
			}

			int lineStyleCount = input.readInt();

			int lineStyleStart = -1;

			if (lineStyleCount > 0) {
				lineStyleStart = input.readInt();
			}

			int thickPolyCount = input.readInt();

			int thickPolyStart = -1;

			if (thickPolyCount > 0) {
				thickPolyStart = input.readInt();
			}

			int attributeModifierCount = input.readInt();

			int attributeModifierStart = -1;

			if (attributeModifierCount > 0) {
				attributeModifierStart = input.readInt();
			}

			int multipleInserterCount = input.readInt();

			int multipleInserterStart = -1;

			if (multipleInserterCount > 0) {
				multipleInserterStart = input.readInt();
			}

			int thicknessCount = input.readInt();

			int thicknessStart = -1;

			if (thicknessCount > 0) {
				thicknessStart = input.readInt();
			}

			int extendedCount = input.readInt();

			int extendedStart = -1;

			if (extendedCount > 0) {
				extendedStart = input.readInt();
			}

			int fillSettingCount = input.readInt();

			int fillSettingStart = -1;

			if (fillSettingCount > 0) {
				fillSettingStart = input.readInt();
			}

			int transparencyMaskCount = input.readInt();

			int transparencyMaskStart = -1;

			if (transparencyMaskCount > 0) {
				transparencyMaskStart = input.readInt();
			}

			int glyphStateCount = input.readInt();

			int glyphStateStart = -1;

			if (glyphStateCount > 0) {
				glyphStateStart = input.readInt();
			}

			// Same registry as the field; for each group, readAttributes gets the instance the
			// matching getter returns and fills it for every record in that group.
			SettingsRegistry factory = getDefaultFactory();

			// Bodies are read in header order, with the extended block between thickness and fill
			// settings; reordering any block would misalign every later read from the stream.
			if (recordStateCount > 0) {
				readAttributes(input, recordStateStart,
						recordStateCount, getRecordStateList(), factory
								.getPrimary());
			}

			if (clipCount > 0) {
				readAttributes(input, clipStart,
						clipCount, getClipList(), factory.getText());
			}

			if (clipShapeCount > 0) {
				readAttributes(input,
						clipShapeStart, clipShapeCount, getClipShapeList(),
						factory.getShape());
			}

			if (lineStyleSettingCount > 0) {
				readAttributes(input, lineStyleSettingStart,
						lineStyleSettingCount, getLineStyleSettingList(),
						factory.getSize());
			}

			if (lineStyleCount > 0) {
				readAttributes(input,
						lineStyleStart, lineStyleCount, getLineStyleList(),
						factory.getStyle());
			}

			if (thickPolyCount > 0) {
				readAttributes(input,
						thickPolyStart, thickPolyCount, getThickPolyList(),
						factory.getSpacing());
			}

			if (attributeModifierCount > 0) {
				readAttributes(input, attributeModifierStart,
						attributeModifierCount, getAttributeModifierList(),
						factory.getBorder());
			}

			// Multiple inserter records are read into getGlyph's instance, while
			// getMultipleInserter fetches them into getSettingsByIndex(7) by default.
			if (multipleInserterCount > 0) {
				readAttributes(input,
						multipleInserterStart, multipleInserterCount,
						getMultipleInserterList(), factory.getGlyph());
			}

			if (thicknessCount > 0) {
				readAttributes(input, thicknessStart,
						thicknessCount, getThicknessList(), factory
								.getSymbol());
			}

			if (extendedCount > 0) {

				if (extendedRecords == null) {
					extendedRecords = new TextBandIndex();
				}

				// The extended index consumes its own bodies from the stream and keeps the storage
				// cache for later lookups.
				extendedRecords.addBand(input, isConverted,
						extendedCount, extendedStart,
						getInput());

			}

			if (fillSettingCount > 0) {
				readAttributes(input,
						fillSettingStart,
						fillSettingCount, getFillSettingList(), factory.getFill());
			}

			if (transparencyMaskCount > 0) {
				readAttributes(input, transparencyMaskStart,
						transparencyMaskCount, getTransparencyMaskList(),
						factory.getTransform());
			}

			// Make sure a record exists for the requested index.

			if (index < 0) {
				// This check comes after the attribute bodies, so a band with a negative index
				// still leaves its attributes appended.
				throw new IOException("Invalid record index = " + index);
			}

			int recordCount = getRecordCount();

			// Example: with 3 records and index 5, entries 3, 4 and 5 are created and the count
			// becomes 6; an existing index adds nothing.
			if (recordCount <= index) {

				int finalCount = index + 1;

				for (int i = recordCount; i < finalCount; i++) {
					records.add(new BandList(i, getInput()));
				}

				this.recordCount = finalCount;

			}

			int georgianIndex = 0;
			if (glyphStateCount > 0) {

				// Requires start + count <= records.size(), written with subtraction so a large
				// start cannot overflow; start 4 with count 3 needs at least 7 records. Because
				// the list was just grown to index + 1, flags can reach any record up to index.
				if (glyphStateStart < 0
						|| glyphStateStart > records.size() - glyphStateCount) {
					throw new IOException("Glyph state range out of bounds: start = "
							+ glyphStateStart + ", count = " + glyphStateCount
							+ ", record count = " + records.size());
				}

				for (int i = 0; i < glyphStateCount; i++) {
					// One byte per record, cast back to byte for setFlags, so the sign of the
					// value read makes no difference.
					int state = input.readByte();
					((BandList) records.get(glyphStateStart + i))
							.setFlags((byte) state);
				}

			}

			// Render the specific record

			((BandList) records.get(index)).readBand(bandNumber, input,
					isConverted, data, callback);

			// Read in the appended glyph tables

			if (input.available() > 0) {
				// Glyph tables follow the band data, so this runs only after readBand has consumed
				// its part; any remaining byte is taken as the start of a glyph count.
				readGlyphs(input, callback);
			}
		}
	}

	// Returns the instance reused when reading glyph records.

	private Glyph getTempRecord() {
		return tempRecord;
	}

	// This should only be called within a synchronized block on the
	// store's lock
	private void readGlyphs(DataInput input, ArrayCallback callback)
			throws IOException {

		// A count of zero or less reads no glyphs; missingFonts then stays null and notifyIndices
		// does nothing.
		int count = input.readInt();

		ArrayList missingFonts = null;

		for (int i = 0; i < count; i++) {

			// The same instance is reused for every glyph.

			Glyph record = getTempRecord();

			// readFields overwrites every field of the one reused instance, so each glyph must be
			// handed to storeGlyph before the next iteration reads over it.
			record.readFields(input);

			storeGlyph(record);

			// Collect the fonts whose metrics are not yet known.

			if (callback != null) {
				// Missing font ids are gathered only when a callback exists to receive them, and
				// each id is added once.
				if (missingFonts == null) {
					missingFonts = new ArrayList();
				}
				// Metrics come from the shared map, so a font whose metrics another store sharing
				// the cache already set is not reported.
				if (getFontMetrics(record.getFontIndex()) == null &&
						!missingFonts.contains(record.getFontIndex())) {
					missingFonts.add(new Integer(record.getFontIndex()));
				}
			}
		}
		notifyIndices(missingFonts, callback);
	}

	// Objects that need to block action on the record store should
	// synchronize on this, rather that the record store itself.

	public Object getLock() {
		return lock;
	}

	public final int getRecordCount() {
		return recordCount;
	}

	public final BandList getRecord(int i) {
		// Checked against recordCount rather than the list, so an index outside it yields null
		// instead of an exception.
		if (i < 0 || i >= getRecordCount()) {
			return null;
		}
		return (BandList) records.get(i);
	}

	public StorageCache getInput() {
		return input;
	}

	public Map getSharedCache() {
		return sharedCache;
	}

	private void readAttributes(DataInput input, int start, int count,
			RecordTable list, ModelRecord record) throws IOException {

		for (int i = 0; i < count; i++) {
			record.readFields(input);
			// Appends only when the band id is the next free slot, so ids must continue the table
			// without gaps. Example: with 5 entries, start 3 and count 4, ids 3 and 4 are logged
			// and dropped, and 5 and 6 are appended. The record is read before the check, so
			// skipped ones still consume their bytes.
			if (start + i == list.size()) {
				list.append(record);
			} else {
				Messages.error("Ignoring attribute " + record + ", id = "
						+ (start + i) + " list size is already " + list.size());
			}
		}
	}

	private RecordTable getRecordStateList() {
		// Created on first use; the second constructor argument differs per table and comes from a
		// static method of the matching record class.
		if (recordStateList == null) {
			recordStateList = new RecordTable(LIST_CAPACITY, LayoutRecord
					.getTypeCode(), getInput(), "Record State List");
		}
		return recordStateList;
	}

	private RecordTable getClipList() {
		if (clipList == null) {
			clipList = new RecordTable(LIST_CAPACITY, HeaderRecord
					.getRecordSize(), getInput(), "Clip List");
		}
		return clipList;
	}

	private RecordTable getClipShapeList() {
		if (clipShapeList == null) {
			clipShapeList = new RecordTable(LIST_CAPACITY,
					ShapeRecord.absentIndex(), getInput(), "Clip Shape List");
		}
		return clipShapeList;
	}

	private RecordTable getLineStyleSettingList() {
		if (lineStyleSettingList == null) {
			lineStyleSettingList = new RecordTable(LIST_CAPACITY,
					ValueSettings.getSize(), getInput(),
					"Line Style Setting List");
		}
		return lineStyleSettingList;
	}

	private RecordTable getLineStyleList() {
		if (lineStyleList == null) {
			lineStyleList = new RecordTable(LIST_CAPACITY,
					StyleSettings.getNoValue(), getInput(), "Line Style List");
		}
		return lineStyleList;
	}

	private RecordTable getThickPolyList() {
		if (thickPolyList == null) {
			thickPolyList = new RecordTable(LIST_CAPACITY, ThickPoly
					.getTypeCode(), getInput(), "Thick Poly List");
		}
		return thickPolyList;
	}

	private RecordTable getAttributeModifierList() {
		if (attributeModifierList == null) {
			attributeModifierList = new RecordTable(LIST_CAPACITY, RangeMap
					.absentValue(), getInput(), "Attribute Modifier List");
		}
		return attributeModifierList;
	}

	private RecordTable getMultipleInserterList() {
		if (multipleInserterList == null) {
			multipleInserterList = new RecordTable(LIST_CAPACITY, PatternGrid
					.getRecordSize(), getInput(), "Multiple Inserter List");
		}
		return multipleInserterList;
	}

	private RecordTable getThicknessList() {
		if (thicknessList == null) {
			thicknessList = new RecordTable(LIST_CAPACITY, Thickness
					.getTypeCode(), getInput(), "Thickness List");
		}
		return thicknessList;
	}

	private RecordTable getFillSettingList() {
		if (fillSettingList == null) {
			fillSettingList = new RecordTable(LIST_CAPACITY, FillSetting
					.getNoValue(), getInput(), "Fill Setting List");
		}
		return fillSettingList;
	}

	private RecordTable getTransparencyMaskList() {
		if (transparencyMaskList == null) {
			transparencyMaskList = new RecordTable(LIST_CAPACITY,
					TransparencyMask.getTypeCode(), getInput(),
					"Transparency Mask List");
		}
		return transparencyMaskList;
	}

	private SettingsRegistry getDefaultFactory() {
		return factory;
	}

	public MetaRecord lookupAttribute(int recordNumber, int bandNumber,
			RecordHeader header, RecordFactory factory) throws IOException {

		BandList layout = getRecord(recordNumber);

		if (layout != null) {
			Band band = layout.getBand(bandNumber);

			if (band != null) {
				return band.decodeRecord(header, factory);
			}
		}
		return null;
	}

	public LayoutRecord getRecordState(int index) {
		return getRecordState(index, null);
	}

	public LayoutRecord getRecordState(int index, LayoutRecord result) {
		// Yields null while no band has created this table; an IOException from readAt is
		// swallowed and also yields null.
		if (index < 0 || recordStateList == null) {
			return null;
		} else {
			// With no result supplied, the registry's instance is filled and returned.
			if (result == null) {
				result = getDefaultFactory().getPrimary();
			}

			try {
				recordStateList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public HeaderRecord getClip(int index) {
		return getClip(index, null);
	}

	public HeaderRecord getClip(int index, HeaderRecord result) {
		if (index < 0 || clipList == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getText();
			}
			try {
				clipList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public ShapeRecord getClipShape(int index) {
		return getClipShape(index, null);
	}

	public ShapeRecord getClipShape(int index, ShapeRecord result) {
		if (index < 0 || clipShapeList == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getShape();
			}
			try {
				clipShapeList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public ValueSettings getLineStyleSetting(int index) {
		return getLineStyleSetting(index, null);
	}

	public ValueSettings getLineStyleSetting(int index, ValueSettings result) {
		if (index < 0 || lineStyleSettingList == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getSize();
			}
			try {
				lineStyleSettingList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public StyleSettings getLineStyle(int index) {
		return getLineStyle(index, null);
	}

	public StyleSettings getLineStyle(int index, StyleSettings result) {
		if (index < 0 || lineStyleList == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getStyle();
			}
			try {
				lineStyleList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public ThickPoly getThickPoly(int index) {
		return getThickPoly(index, null);
	}

	public ThickPoly getThickPoly(int index, ThickPoly result) {
		// Unlike the other getters, this one also rejects an index at or past the table size
		// before reading.
		if (index < 0 || thickPolyList == null || index >= thickPolyList.size()) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getSpacing();
			}
			try {
				thickPolyList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public RangeMap getAttributeModifier(int index) {
		return getAttributeModifier(index, null);
	}

	public RangeMap getAttributeModifier(int index, RangeMap result) {

		if (index < 0 || attributeModifierList == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getBorder();
			}
			try {
				attributeModifierList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}
			return null;
		}
	}

	public PatternGrid getMultipleInserter(int index) {
		return getMultipleInserter(index, null);
	}

	public PatternGrid getMultipleInserter(int index, PatternGrid result) {
		if (index < 0 || multipleInserterList == null) {
			return null;
		} else {
			if (result == null) {
				// The default comes from getSettingsByIndex(7) rather than from a named getter.
				result = (PatternGrid) getDefaultFactory()
						.getSettingsByIndex(7);
			}
			try {
				multipleInserterList.readAt(index, result);
				return result;
			} catch (IOException e) {
			}

			return null;
		}
	}

	public Thickness getThickness(int index) {
		return getThickness(index, null);
	}

	public Thickness getThickness(int index, Thickness result) {
		// Read once into a local so the null check and readAt use the same table reference.
		RecordTable list = thicknessList;
		if (index < 0 || list == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getSymbol();
			}
			try {
				list.readAt(index, result);
				return result;
			} catch (IOException e) {
			}

			return null;
		}
	}

	public FillSetting getFillSetting(int index, FillSetting result) {

		RecordTable list = fillSettingList;

		if (index < 0 || list == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getFill();
			}
			try {
				list.readAt(index, result);
				return result;
			} catch (IOException e) {
			}

			return null;
		}
	}

	public TransparencyMask getTransparencyMask(int index,
			TransparencyMask result) {
		RecordTable list = transparencyMaskList;

		if (index < 0 || list == null) {
			return null;
		} else {
			if (result == null) {
				result = getDefaultFactory().getTransform();
			}
			try {
				list.readAt(index, result);
				return result;
			} catch (IOException e) {
			}

			return null;
		}
	}

	private ArrayList getSharedTextGlyphs() {
		if (sharedTextGlyphs == null) {
			// Looks in the shared cache first and publishes a new list there, so every store
			// holding the same cache map shares one set of font type 0 tables; with no cache, the
			// list stays with this store.
			if (getSharedCache() != null) {
				sharedTextGlyphs = (ArrayList) getSharedCache().get(
						SHARED_TEXT_GLYPH_KEY);
			}

			if (sharedTextGlyphs == null) {
				sharedTextGlyphs = new ArrayList();
				if (getSharedCache() != null) {
					getSharedCache().put(SHARED_TEXT_GLYPH_KEY,
							sharedTextGlyphs);
				}
			}
		}
		return sharedTextGlyphs;
	}

	private ArrayList getLocalGlyphs() {
		if (localGlyphs == null) {
			localGlyphs = new ArrayList();
		}
		return localGlyphs;
	}

	private ArrayList getSharedTTextGlyphs() {
		// Shares the localGlyphs field with getLocalGlyphs: whichever runs first sets it, and
		// afterwards both return that list.
		if (localGlyphs == null) {
			localGlyphs = (ArrayList) getSharedCache().get(
					SHARED_TTEXT_GLYPH_KEY);

			if (localGlyphs == null) {
				localGlyphs = new ArrayList();

				getSharedCache().put(SHARED_TTEXT_GLYPH_KEY, localGlyphs);
			}
		}
		return localGlyphs;
	}

	public Glyph readGlyph(int fontType, int fontIndex, int glyphIndex,
			Glyph result) throws IOException {
		// Font type 0 reads the shared tables and 1 the per-store ones; any other type gives null
		// without reading.
		switch (fontType) {

		case 0:

			return readGlyph(fontIndex, glyphIndex, getSharedTextGlyphs(),
					result);

		case 1:

			return readGlyph(fontIndex, glyphIndex, getLocalGlyphs(), result);

		default:
			return null;
		}
	}

	public void storeGlyph(Glyph record) throws IOException {
		// Glyphs with a font type other than 0 or 1 are dropped without effect.
		switch (record.getFontType()) {

		case 0:

			storeGlyph(record, getSharedTextGlyphs());
			break;

		case 1:

			storeGlyph(record, getLocalGlyphs());
			break;
		}
	}

	public void storeGlyph(Glyph source, ArrayList list) throws IOException {

		int fontIndex = source.getFontIndex();

		// Negative font indices are dropped. Example: with 2 tables and font index 4, empty tables
		// are added at 2, 3 and 4 before the glyph goes into table 4.
		if (fontIndex < 0) {
			return;
		} else if (fontIndex >= list.size()) {

			for (int i = list.size(); i < fontIndex + 1; i++) {
				list.add(i, new TextGlyphTable());
			}
		}
		((TextGlyphTable) list.get(fontIndex)).addGlyph(source);
	}

	/**
	 * Glyphs of one font: glyphs holds them in arrival order, and indexByCode maps each glyph
	 * index to its position there.
	 */
	private class TextGlyphTable {

		private IntHashtable indexByCode;

		private RecordTable glyphs;

		public TextGlyphTable() {
			glyphs = new RecordTable(LIST_CAPACITY, Glyph.getNoValue(),
					getInput(), "Text Glyph List");
			indexByCode = new IntHashtable();
		}

		public Glyph getGlyph(int glyphIndex, Glyph glyph) throws IOException {
			// A glyph index that was never added is logged and returns null rather than throwing.
			Integer index = (Integer) indexByCode.get(glyphIndex);

			if (index == null) {
				Messages.error("Missing glyph for index = " + glyphIndex
						+ ", character \"" + glyphIndex + "\"!");
				return null;
			} else {
				return (Glyph) glyphs.readAt(index.intValue(), glyph);
			}
		}

		public void addGlyph(Glyph record) throws IOException {
			// The position is taken before append, so it equals the new entry's slot; the third
			// glyph stored gets position 2.
			int index = glyphs.size();
			glyphs.append(record);
			indexByCode.put(record.getGlyphIndex(), new Integer(index));
		}
	}

	// Reads a glyph from the table of the given font in the list.

	public Glyph readGlyph(int fontIndex, int glyphIndex, ArrayList list,
			Glyph result) throws IOException {
		// A font index at or past the list size, including one never stored, is logged and returns
		// null.
		if (fontIndex < 0 || fontIndex >= list.size()) {
			Messages.error("Missing font list for font index = " + fontIndex);
			return null;
		} else {
			return ((TextGlyphTable) list.get(fontIndex)).getGlyph(glyphIndex,
					result);
		}
	}

	// Fetching extended attributes.
	// -------------------------------

	public final RecordCursor getRecordCursor(int recordNum, int bandNum,
			RecordFactory factory) {
		// extendedRecords exists only after a band with a positive extended count, so this and the
		// two lookups below need such a band first.
		return extendedRecords.createCursor(recordNum, bandNum, factory);
	}

	public final MetaRecord lookupAttribute(int index, RecordHeader target,
			RecordFactory factory) throws IOException {
		// A negative index returns null before the extended index is touched.
		if (index < 0) {
			return null;
		} else {
			return extendedRecords.getResult(index, target, factory);
		}
	}

	public final RecordHeader getAttributeRecord(int index,
			RecordHeader result) throws IOException {
		if (index < 0) {
			return null;
		} else {
			return extendedRecords.getRecord(index, result);
		}
	}

	private void releaseRecordsFrom(int current) {
		// pendingIndices acts as a stack seeded with 0. A new index is pushed, while a repeated
		// one pops every entry above it, marks each loaded and keeps the index itself. Example:
		// [0, 5, 7, 9] with current 5 marks 9 and 7 loaded and leaves [0, 5].
		Integer key = new Integer(current);
		if (pendingIndices == null) {
			pendingIndices = new ArrayList();
			pendingIndices.add(new Integer(0));
		}
		int index = pendingIndices.indexOf(key);
		if (index == -1) {
			pendingIndices.add(key);
		} else {
			// i-- runs inside the remove call, so the loop steps down from the top until only
			// entries up to index remain.
			for (int i = pendingIndices.size() - 1; i > index;) {
				Integer pending = (Integer) pendingIndices.remove(i--);
				((BandList) records.get(pending.intValue())).markLoaded();
			}
		}
	}

	@Override
	public void setDetail(int index) {

		BandList record = null;
		// An index already in the list is marked directly; otherwise the list is padded up to
		// index, as in renderBand, and the count is updated.
		if (records.size() > index) {
			record = (BandList) records.get(index);
		}
		if (record == null) {
			int recordCount = getRecordCount();
			int finalCount = index + 1;
			for (int i = recordCount; i < finalCount; i++) {
				records.add(new BandList(i, getInput()));
			}
			record = (BandList) records.get(index);
			this.recordCount = finalCount;
		}
		record.markLoaded();
	}

	private Map getSharedFontMetrics() {
		// Same lookup-then-publish pattern as getSharedTextGlyphs, so metrics set through one
		// store are visible to every store sharing the cache map.
		if (sharedFontMetrics == null) {
			Map cache = getSharedCache();

			if (cache != null) {
				sharedFontMetrics = (Map) cache.get(SHARED_FONT_METRICS_KEY);
			}
			if (sharedFontMetrics == null) {
				sharedFontMetrics = new HashMap();
				if (cache != null) {
					cache.put(SHARED_FONT_METRICS_KEY, sharedFontMetrics);
				}
			}
		}
		return sharedFontMetrics;
	}

	// Null is returned when the metrics of the font are not yet
	// available.

	public ServerFontMetrics getFontMetrics(int fontID) {
		// The int is autoboxed to an Integer, which equals the Integer keys setFontMetrics stores.
		return (ServerFontMetrics) getSharedFontMetrics().get(fontID);
	}

	// Passes the collected font indices to the callback.

	private void notifyIndices(ArrayList list, ArrayCallback caller) {
		if (caller != null) {
			// onEnd is called only with a non-empty array, at most once per readGlyphs call.
			if (list != null && list.size() > 0) {
				int[] array = new int[list.size()];
				for (int i = 0; i < array.length; i++) {
					array[i] = ((Integer) list.get(i)).intValue();
				}
				caller.onEnd(array);
			}
		}
	}

	@Override
	public void setFontMetrics(ServerFontMetrics[] array) {
		for (int i = 0; i < array.length; i++) {
			// Null slots are skipped; a later entry with the same font id replaces an earlier one.
			if (array[i] != null) {
				getSharedFontMetrics().put(
						new Integer(array[i].getFontID()), array[i]);
			}
		}
	}
}
