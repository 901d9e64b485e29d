/*
 * Answers attribute lookups for one owner from four paged, deflate-compressed tables that arrive
 * piece by piece through load: sets, definitions, values and records. Each table lives in its own
 * DataBuffer, and PageCounts tracks how many bytes of each page are present. Every read helper
 * checks its range first and otherwise throws MissingAttributeException. The public lookups catch
 * that exception, pass the missing set indices to the AttributeLoader sink and return a default
 * until a later load supplies the pages. A set points to a chain of 12-byte records naming values,
 * nested sets or a subset searched last, and a name-to-offset index over definitions lets values
 * be matched by name.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.AttributeData;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataBuffer;
import com.melsanor.io.StorageCache;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;

import java.io.ByteArrayInputStream;
import java.io.DataInput;
import java.io.IOException;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

/**
 * Callers pass global set ids, which toLocal turns into local indices by subtracting attrSetId. A
 * local index times SetRef.SIZE is the byte offset of that set's record in the set stream.
 */
class AttributeStore implements ConstraintSolver {
    /**
     * Splits a compound name such as outer:VCET:inner into a nested-set name and the name looked
     * up inside it.
     */
    private static final String SEPARATOR = ":VCET:";
    /**
     * Also stored in SetRef.defIndex to mark a set that is reached as a subset and searched after
     * the current chain.
     */
    public static final int NO_ATTR_SET = -1;
    private static final int NO_PAGE = -1;
    private static final int NO_INDEX = -1;
    /**
     * Record type meaning that the record's index is another set rather than a value; NO_INDEX as
     * a record type means the index points to a further record.
     */
    private static final int NO_LINK = -2;

    public static final int NO_VALUE = -1;

    /**
     * Each stream is created on first use over the shared StorageCache and filled only by
     * readPageData.
     */
    private DataBuffer setStream;
    private DataBuffer definitionStream;
    private DataBuffer valueStream;
    private DataBuffer attributeStream;

    /**
     * Scratch holders shared by every read, including recursive ones, so loops copy any field they
     * still need into a local before recursing.
     */
    private SetRef setRef;
    private NameRef nameRef;
    private ValueRef valueRef;
    private RecordRef recordRef;

    private PageCounts pageCounts;

    private StorageCache dataSource;
    private AttributeLoader sink;
    private int ownerId;
    /**
     * First global id of this store; taken from the first load if it is still NO_ATTR_SET.
     */
    private int attrSetId = NO_ATTR_SET;
    /**
     * Maps a definition name to its byte offset in the definition stream, and a record's type
     * field is compared against that offset.
     */
    private HashMap nameIndex;
    /**
     * Reused across containsAttribute calls and cleared before each search.
     */
    private IntHashtable searchedIds = null;

    public AttributeStore(StorageCache dataSource, int ownerId,
            AttributeLoader sink) {
        this.dataSource = dataSource;
        this.ownerId = ownerId;
        this.sink = sink;

        this.pageCounts = new PageCounts();
        this.nameIndex = new HashMap();
        initRefs();
    }

    private void initRefs() {
        this.setRef = new SetRef();
        this.nameRef = new NameRef();
        this.valueRef = new ValueRef();
        this.recordRef = new RecordRef();
    }

    private DataBuffer getSetStream() {
        if (this.setStream == null)
            this.setStream = new DataBuffer(this.dataSource,
                    "3D Attribute Set", 1024);

        return this.setStream;
    }

    private DataBuffer getDefinitionStream() {
        if (this.definitionStream == null)
            this.definitionStream = new DataBuffer(this.dataSource,
                    "3D Attribute Definition", 1024);

        return this.definitionStream;
    }

    private DataBuffer getValueStream() {
        if (this.valueStream == null)
            this.valueStream = new DataBuffer(this.dataSource,
                    "3D Attribute Value", 1024);

        return this.valueStream;
    }

    private DataBuffer getAttributeStream() {
        if (this.attributeStream == null)
            this.attributeStream = new DataBuffer(this.dataSource,
                    "3D Attribute", 1024);

        return this.attributeStream;
    }

    @Override
    public void setAttrSetId(int attrSetId) {
        this.attrSetId = attrSetId;
    }

    @Override
    public int getAttrSetId() {
        return this.attrSetId;
    }

    @Override
    public boolean hasAttrSet() {
        return this.attrSetId != NO_ATTR_SET;
    }

    @Override
    public void resetFullyLoaded() {
        getPageCounts().setFullyLoaded(false);
    }

    @Override
    public void load(AttributeData data) throws IOException {
        readAttributes(data);
    }

    /**
     * Sizes the usage arrays from the page counts, then appends each delivered page to its stream,
     * so repeated calls add to what earlier calls loaded.
     */
    private void readAttributes(AttributeData data) throws IOException {
        PageCounts pageCounts = null;
        int pageDataSize = data.getPageDataSize();
        pageCounts = getPageCounts();

        // A non-positive size leaves any earlier page size in place.
        if (pageDataSize > 0) {
            pageCounts.setPageSize(pageDataSize);
        }

        int numPages;
        if ((numPages = data.getNumPages(2)) > 0) {
            pageCounts.ensureCapacity(2, numPages);
        }

        if ((numPages = data.getNumPages(1)) > 0) {
            pageCounts.ensureCapacity(1, numPages);
        }

        if ((numPages = data.getNumPages(3)) > 0) {
            pageCounts.ensureCapacity(3, numPages);
        }

        if ((numPages = data.getNumPages(4)) > 0) {
            pageCounts.ensureCapacity(4, numPages);
        }

        // Later loads keep the first base id, so local indices stay stable across loads.
        if (this.attrSetId == NO_ATTR_SET) {
            this.attrSetId = data.getAttrSetIDOffset();
        }

        // Set pages go first; definition pages must be read and their usage updated before
        // indexNamesInRanges scans them.
        readPageData(data, 1, data.getPageIndices(1),
                getSetStream());
        int[] definitionPages = data.getPageIndices(2);
        readPageData(data, 2, definitionPages,
                getDefinitionStream());
        // The names on the definition pages just delivered are indexed while their bytes are
        // present in the definition stream.
        indexNamesInRanges(definitionPages,
                getDefinitionStream().getPosition());
        readPageData(data, 3, data.getPageIndices(3),
                getValueStream());
        readPageData(data, 4, data.getPageIndices(4),
                getAttributeStream());

        // A full load makes every range check succeed from now on.
        boolean fullyLoaded = data.isFullyLoaded();
        if (fullyLoaded) {
            pageCounts.setFullyLoaded(fullyLoaded);
        } else {
            // Otherwise the sets this load delivered are dropped from the requested list, so they
            // can be requested again.
            pageCounts.removeRequested(data.getLoadedAttributeSets());
        }
    }

    /**
     * Scans each listed definition page from its start up to the bytes actually used, recording
     * where each name entry begins.
     */
    private void indexNamesInRanges(int[] pageIndices, int dbLen) throws IOException {
        if (pageIndices == null) {
            return;
        }
        int pageSize = getPageCounts().getPageSize();
        DataBuffer names = getDefinitionStream();
        NameRef nameRef = getNameRef();

        for (int i = 0; i < pageIndices.length; i++) {
            int pos0 = pageIndices[i] * pageSize;
            int posN = pos0 + pageSize;
            // With pageSize 1024 and page 1 holding 300 bytes, the scan covers offsets 1024 to
            // 1324.
            int used = pos0 + getPageCounts().getUsage(2, pageIndices[i]);
            if (posN > used) {
                posN = used;
            }
            names.seek(pos0);

            int pos = names.getPosition();
            // Each readSkipping call advances past one whole entry, so the position after it is
            // the start of the next name.
            while (pos < posN) {
                nameRef.readSkipping(names);
                nameIndex.put(nameRef.name, new Integer(pos));
                pos = names.getPosition();
            }
        }
    }

    /**
     * Inflates each page after its header and appends the bytes to stream directly after the bytes
     * already loaded for that page, then records the added length in PageCounts.
     */
    private void readPageData(AttributeData data, int pageType,
            int[] pageIndices, DataBuffer stream)
            throws IOException {
        if (pageIndices == null) {
            return;
        }
        int dataLength = 0;
        PageCounts pageCounts = getPageCounts();
        int stride;

        for (int i = 0; i < pageIndices.length; i++) {
            if (!pageCounts.isValidPage(pageType, pageIndices[i])) {
                throw new IOException("Invalid attribute page index: " + pageIndices[i]);
            }
            // Starting at the page's current usage lets a page arrive in several parts without
            // overwriting earlier bytes.
            int offset = pageIndices[i] * pageCounts.getPageSize() +
                    pageCounts.getUsage(pageType, pageIndices[i]);
            byte[] pageData = data.getData(pageType, pageIndices[i]);

            dataLength = 0;
            if (pageData != null) {
                ByteArrayInputStream pageBytes = new ByteArrayInputStream(pageData);
                ConvertedInputStream pageStream =
                        new ConvertedInputStream(pageBytes, true, true);
                // A converted page switches the whole stream to little-endian before its bytes are
                // read.
                if (pageStream.isConverted()) {
                    stream.setByteOrder(ByteOrder.LITTLE_ENDIAN);
                }

                pageBytes.skip(8);    // skip the 8-byte page header
                Inflater zipInflater = new Inflater();
                InflaterInputStream inflaterStream =
                        new InflaterInputStream(pageBytes, zipInflater, 1024);
                // The inflated data keeps the conversion setting found on the raw page.
                pageStream = new ConvertedInputStream(inflaterStream, pageStream.isConverted());

                try {
                    dataLength = pageStream.readInt();
                    // fixed-size records are counted, scale them to bytes
                    switch (pageType) {
                    case 1:
                        stride = SetRef.SIZE;
                        break;
                    case 4:
                        stride = RecordRef.RECORD_SIZE;
                        break;
                    default:
                        stride = 1;
                    }
                    int pageSize = pageCounts.getPageSize();
                    // With pageSize 1024, a record page already holding 100 bytes has 924
                    // available. A count of 77 passes because 924 / 12 is 77 and becomes 924
                    // bytes, while 78 is rejected.
                    int available = pageSize > 0
                            ? pageSize - pageCounts.getUsage(pageType, pageIndices[i])
                            : Integer.MAX_VALUE - offset;
                    // Dividing available by stride instead of multiplying the count keeps the
                    // check from overflowing int.
                    if (dataLength < 0 || available < 0 || dataLength > available / stride) {
                        throw new IOException("Invalid attribute page length: " + dataLength);
                    }
                    dataLength = stride * (dataLength);

                    stream.readFrom(pageStream, dataLength, offset);
                } finally {
                    zipInflater.end();
                }
            }

            // A page with no data adds zero, but its index is still validated above.
            pageCounts.addUsage(pageType, pageIndices[i], dataLength);
        }
    }

    private StorageCache getDataSource() {
        return this.dataSource;
    }

    private PageCounts getPageCounts() {
        return this.pageCounts;
    }

    private SetRef getSetRef() {
        return this.setRef;
    }

    private NameRef getNameRef() {
        return this.nameRef;
    }

    private ValueRef getValueRef() {
        return this.valueRef;
    }

    private RecordRef getRecordRef() {
        return this.recordRef;
    }

    /**
     * With attrSetId 100, id 103 becomes local 3, whose set record starts at byte 24.
     */
    private int toLocal(int id) {
        return id - getAttrSetId();
    }

    /**
     * Passes the ids to the sink shifted by attrSetId and records them as requested unshifted, the
     * same form isRequested is checked with.
     */
    private void requestPages(int[] globalIds) {
        if (globalIds == null || globalIds.length == 0) {
            return;
        }
        int[] ids = toGlobalIndices(globalIds);
        this.sink.applyAttributes(this.ownerId, ids);

        PageCounts pageCounts = getPageCounts();
        for (int i = 0; i < globalIds.length; i++) {
            pageCounts.addRequested(globalIds[i]);
        }
    }

    private int[] toGlobalIndices(int[] local) {
        int start = getAttrSetId();

        int[] global = new int[local.length];
        for (int i = 0; i < local.length; i++) {
            global[i] = local[i] + start;
        }

        return global;
    }

    /**
     * Returns the definition offset of name, first from nameIndex, otherwise by walking the set's
     * record chain for a subset to search recursively. With discard true no nested set is read, so
     * subId stays -1 and only a name already in nameIndex is returned.
     */
    private int findNameIndex(int attrIndex, String name, boolean discard)
            throws IOException {
        Object i = this.nameIndex.get(name);
        if (i != null) {
            return ((Integer) i).intValue();
        }
        i = null;
        int index = attrIndex;
        int valueIndex, subId = -1;
        SetRef setRef = getSetRef();
        RecordRef recordRef = getRecordRef();

        readSetRef(index, setRef);

        valueIndex = setRef.valueIndex;
        PageCounts pageCounts = getPageCounts();
        ArrayList missing = new ArrayList();
        // The chain ends when a record's next is NO_PAGE.
        while (valueIndex != NO_PAGE) {
            readRecordRef(index, valueIndex, recordRef);
            valueIndex = recordRef.next;

            // Only nested-set records matter here; value records are passed over.
            if (recordRef.type == NO_LINK) {
                int defIndex = recordRef.index;
                boolean defFound = pageCounts.isRangeLoaded(1,
                        defIndex * SetRef.SIZE);
                // A nested set whose defIndex is NO_ATTR_SET is a subset, and the last such set in
                // the chain is the one searched.
                if (!discard && defFound) {
                    readSetRef(defIndex, setRef);

                    if (setRef.defIndex == NO_ATTR_SET) {
                        subId = defIndex;
                    }
                }
                // Set records not yet loaded and not yet requested are gathered so one exception
                // reports them all.
                if (!defFound && !pageCounts.isRequested(defIndex)) {
                    missing.add(new Integer(defIndex));
                }
            }
        }

        // With no subset found the name cannot be resolved, so the exception carries the gathered
        // ids, which may be an empty array.
        if (subId == NO_ATTR_SET) {
            int[] missingIds = new int[missing.size()];
            for (int i2 = 0; i2 < missingIds.length; i2++) {
                missingIds[i2] = ((Integer) missing.get(i2)).intValue();
            }
            throw new MissingAttributeException(missingIds);
        }
        return findNameIndex(subId, name, discard);
    }

    /**
     * Each read helper below follows the same rule: read only if PageCounts shows the offset
     * loaded, otherwise throw via throwMissing for the set being read.
     */
    private void readSetRef(int index, SetRef setRef) throws IOException {
        PageCounts pageCounts = getPageCounts();
        int offset = index * SetRef.SIZE;
        if (pageCounts.isRangeLoaded(1, offset)) {
            DataBuffer setStream = getSetStream();
            DataInput in = setStream.seek(offset);
            setRef.read(in);
        } else {
            throwMissing(index);
        }
    }

    /**
     * nameIndex is already a byte offset in the definition stream, so it is not scaled.
     */
    private void readNameRef(int attrIndex, int nameIndex, NameRef nameRef) throws IOException {
        if (getPageCounts().isRangeLoaded(2, nameIndex)) {
            DataInput in = getDefinitionStream().seek(nameIndex);
            nameRef.read(in);
        } else {
            throwMissing(attrIndex);
        }
    }

    /**
     * valueIndex is likewise a byte offset in the value stream.
     */
    private void readValueRef(int attrIndex, int valueIndex, ValueRef valueRef) throws IOException {
        if (getPageCounts().isRangeLoaded(3, valueIndex)) {
            DataInput in = getValueStream().seek(valueIndex);
            valueRef.read(in);
        } else {
            throwMissing(attrIndex);
        }
    }

    private void readRecordRef(int attrIndex, int recordIndex, RecordRef recordRef) throws IOException {
        PageCounts pageCounts = getPageCounts();
        int offset = recordIndex * RecordRef.RECORD_SIZE;
        if (pageCounts.isRangeLoaded(4, offset)) {
            DataBuffer attrStream = getAttributeStream();
            DataInput in = attrStream.seek(offset);
            recordRef.read(in);
        } else {
            throwMissing(attrIndex);
        }
    }

    /**
     * Follows records whose type is NO_INDEX through their index, recursing until a record of
     * another type lands in recordRef, which overwrites its next field.
     */
    private void readRecordChain(int attrIndex, int recordIndex, RecordRef recordRef) throws IOException {
        PageCounts pageCounts = getPageCounts();
        int offset = recordIndex * RecordRef.RECORD_SIZE;
        if (pageCounts.isRangeLoaded(4, offset)) {
            DataBuffer attrStream = getAttributeStream();
            DataInput in = attrStream.seek(offset);
            recordRef.read(in);

            if (recordRef.type == NO_INDEX)
                readRecordChain(attrIndex, recordRef.index, recordRef);
        } else {
            throwMissing(attrIndex);
        }
    }

    /**
     * A set already requested is reported with null ids, which requestPages ignores, so one set is
     * not requested twice.
     */
    private void throwMissing(int id) {
        int[] missing = null;
        if (!getPageCounts().isRequested(id)) {
            missing = new int[]{id};
        }
        throw new MissingAttributeException(missing);
    }

    @Override
    public boolean ensureLoaded(int[] globalIds) {
        if (globalIds == null || globalIds.length == 0) {
            return true;
        }
        PageCounts pageCounts = getPageCounts();
        if (pageCounts.isFullyLoaded()) {
            return true;
        }
        // A lone -1 is passed to the sink unchanged and recorded as requested, and the call
        // reports not loaded.
        if (globalIds.length == 1 && globalIds[0] == -1) {
            this.sink.applyAttributes(this.ownerId, globalIds);
            pageCounts.addRequested(globalIds[0]);
            return false;
        }
        int[] ids = toLocalIndices(globalIds);
        boolean loaded = true;
        ArrayList missing = new ArrayList(ids.length);

        for (int i = 0; i < ids.length; i++) {
            // Only the set record's own bytes are checked, not its definitions, values or records.
            boolean pageLoaded =
                    pageCounts.isRangeLoaded(1, ids[i] * SetRef.SIZE);
            if (!pageLoaded && !pageCounts.isRequested(ids[i])) {
                missing.add(new Integer(ids[i]));
            }
            // Every id is still examined after the first miss, so all missing ones are requested
            // in one call.
            loaded = loaded && pageLoaded;
        }

        if (missing.size() > 0) {
            ids = new int[missing.size()];
            for (int i = 0; i < missing.size(); i++) {
                ids[i] = ((Integer) missing.get(i)).intValue();
            }
            requestPages(ids);
        }

        return loaded;
    }

    private int[] toLocalIndices(int[] global) {
        int start = getAttrSetId();

        int[] local = new int[global.length];
        for (int i = 0; i < global.length; i++) {
            local[i] = global[i] - start;
        }

        return local;
    }

    /**
     * Checks the same set-record ranges as ensureLoaded but requests nothing and stops at the
     * first miss.
     */
    @Override
    public boolean isLoaded(int[] indices) {
        PageCounts pageCounts = getPageCounts();
        if (pageCounts.isFullyLoaded()) {
            return true;
        }
        if (indices.length == 1 && indices[0] == -1) {
            return false;
        }

        boolean loaded = true;
        for (int i = 0; i < indices.length; i++) {
            if (!pageCounts.isRangeLoaded(1,
                    toLocal(indices[i]) * SetRef.SIZE)) {
                loaded = false;
                break;
            }
        }

        return loaded;
    }

    @Override
    public boolean containsAttribute(int attrId, String item) {
        boolean found = false;
        try {
            IntHashtable types = getSearchedIds();
            types.clear();
            found = searchAttribute(toLocal(attrId), item.toUpperCase(), types);
        } catch (MissingAttributeException mae) {
            requestPages(mae.getMissingIds());
        } catch (IOException ioe) {
            Messages.error("Exception while searching 3D "
                    + "attribute for " + item, ioe);
        }
        return found;
    }

    private IntHashtable getSearchedIds() {
        if (this.searchedIds == null)
            this.searchedIds = new IntHashtable();

        return this.searchedIds;
    }

    /**
     * Walks the set's record chain, matching each value's uppercased text against item, and stops
     * at the first match. Nested sets are searched on the spot, and a subset is searched only
     * after the chain finds nothing.
     */
    private boolean searchAttribute(int index, String item, IntHashtable types)
            throws IOException {
        int attrSetIndex, valueIndex, subId = -1;
        boolean found = false;
        SetRef setRef = getSetRef();
        RecordRef recordRef = getRecordRef();
        ValueRef valueRef = getValueRef();

        readSetRef(index, setRef);
        valueIndex = setRef.valueIndex;
        while (valueIndex != NO_PAGE && !found) {
            readRecordRef(index, valueIndex, recordRef);
            // next is saved before readRecordChain can overwrite recordRef.
            valueIndex = recordRef.next;
            /* follow indirect record references */
            if (recordRef.type == NO_INDEX) {
                readRecordChain(index, recordRef.index, recordRef);
            }
            int defIndex = recordRef.type;
            int valueEntryIndex = recordRef.index;

            if (defIndex == NO_LINK) {
                attrSetIndex = valueEntryIndex;
                readSetRef(attrSetIndex, setRef);
                if (setRef.defIndex == NO_ATTR_SET) {
                    subId = attrSetIndex;
                } else {
                    // Nested sets are searched with a null table, so their values are not subject
                    // to the definition check below.
                    found = searchAttribute(attrSetIndex, item, null);
                }
            } else {
                readValueRef(index, valueEntryIndex, valueRef);
                if (valueRef.value != null) {
                    found = valueRef.value.toString().toUpperCase().indexOf(item) != -1;
                    // The first value seen for a definition decides it. If a set's value for
                    // definition 40 is STEEL and a subset later has STEEL PLATE for definition 40,
                    // searching PLATE skips the second value because 40 is already recorded.
                    if (found && (types != null) && types.containsKey(defIndex)) {
                        found = false;
                    } else {
                        if (types != null) {
                            types.put(defIndex, Boolean.TRUE);
                        }
                    }
                }
            }
        }

        // The subset shares the same table, so definitions already seen in this set shadow the
        // subset's values.
        if (!found && subId != NO_ATTR_SET) {
            found = searchAttribute(subId, item, types);
        }

        return found;
    }

    @Override
    public Object getAttributeValue(int attrId, Object nameObj) {
        Object value = null;
        try {
            if (attrId != NO_ATTR_SET) {
                value = readAttributeValue(toLocal(attrId), (String) nameObj);
            }
        } catch (MissingAttributeException mae) {
            requestPages(mae.getMissingIds());
        } catch (IOException ioe) {
            Messages.error("Exception while reading 3D attribute data", ioe);
        }
        return value;
    }

    /**
     * Resolves name to a definition offset, then walks the set's records for a value with that
     * definition. A compound name instead descends into the nested set defined by its first part,
     * and a subset found on the way is searched with the full name if nothing matched.
     */
    private Object readAttributeValue(int index, String name) throws IOException {
        int valueIndex, nameIndex;
        PageCounts pageCounts = getPageCounts();
        int sepIndex = name.indexOf(SEPARATOR);
        // The separator must come after at least one character; a name starting with it is treated
        // as a simple name.
        boolean compound = sepIndex > 0;
        if (compound) {
            nameIndex = findNameIndex(index,
                    name.substring(0, sepIndex), true);
        } else {
            nameIndex = findNameIndex(index, name, false);
        }
        SetRef setRef = getSetRef();
        RecordRef recordRef = getRecordRef();
        NameRef nameRef = getNameRef();
        ValueRef valueRef = getValueRef();
        Object value = null;
        int subId = -1;

        readSetRef(index, setRef);
        valueIndex = setRef.valueIndex;

        // The walk stops as soon as a value is found or the chain ends.
        while (valueIndex != NO_PAGE && value == null) {
            readRecordRef(index, valueIndex, recordRef);
            // next is taken before readRecordChain reuses recordRef.
            valueIndex = recordRef.next;

            // follow indirect record references
            if (recordRef.type == NO_INDEX) {
                readRecordChain(index, recordRef.index, recordRef);
            }

            int defIndex = recordRef.type;
            int valueEntryIndex = recordRef.index;

            if (defIndex == NO_LINK) {
                int subIndex = valueEntryIndex;
                readSetRef(subIndex, setRef);
                if (setRef.defIndex == NO_ATTR_SET) {
                    subId = subIndex;
                } else if (compound && nameIndex == setRef.defIndex) {
                    value = readAttributeValue(subIndex,
                            name.substring(sepIndex + SEPARATOR.length()));
                }
            } else if (!compound && nameIndex == defIndex) {
                readValueRef(index, valueEntryIndex, valueRef);
                value = valueRef.value;
            }
        }

        // The subset is searched only when this set's own chain gave no value.
        if (value == null && subId != NO_ATTR_SET) {
            value = readAttributeValue(subId, name);
        }

        return value;
    }

    /**
     * Unchecked, so it passes through the IOException-declaring read helpers to the public entry
     * points that catch it. The ids are local set indices and may be null or empty.
     */
    private class MissingAttributeException extends RuntimeException {
        private int[] missingIds;

        public MissingAttributeException(int[] missing) {
            this.missingIds = missing;
        }

        public int[] getMissingIds() {
            return this.missingIds;
        }
    }

    /**
     * Tracks the page size, the bytes loaded from the start of each page for each of the four page
     * types, the fully loaded flag and the set indices already requested.
     */
    private class PageCounts {
        private static final int UNSET_COUNT = -1;
        private static final int UNSET_SIZE = -1;

        private int pageSize;
        private boolean fullyLoaded = false;
        private int count2 = UNSET_COUNT;
        private int count1 = UNSET_COUNT;
        private int count3 = UNSET_COUNT;
        private int count4 = UNSET_COUNT;

        private int[] usage2 = new int[0];
        private int[] usage1 = new int[0];
        private int[] usage3 = new int[0];
        private int[] usage4 = new int[0];
        private ArrayList requested = new ArrayList();

        public PageCounts() {
            this.pageSize = UNSET_SIZE;
        }

        public void setPageSize(int pageSize) {
            this.pageSize = pageSize;
        }

        /**
         * Grows a type's usage array to at least newSize pages, keeping existing counts.
         */
        public void ensureCapacity(int pageType, int newSize) {
            switch (pageType) {
            case 1:
                this.usage2 = growArray(this.usage2, newSize);
                break;
            case 2:
                this.usage1 = growArray(this.usage1, newSize);
                break;
            case 3:
                this.usage3 = growArray(this.usage3, newSize);
                break;
            case 4:
                this.usage4 = growArray(this.usage4, newSize);
                break;
            }
        }

        /**
         * New slots start at zero, meaning nothing loaded; a shorter size never shrinks the array.
         */
        private int[] growArray(int[] a, int size) {
            if (a == null) {
                a = new int[size];
                backfill(a, 0);
            } else if (a.length < size) {
                int[] tmp = new int[size];
                backfill(tmp, a.length);
                System.arraycopy(a, 0, tmp, 0, a.length);
                a = tmp;
            }
            return a;
        }

        public void setCount(int pageType, int count) {
            switch (pageType) {
            case 1:
                this.count2 = count;
                break;
            case 2:
                this.count1 = count;
                break;
            case 3:
                this.count3 = count;
                break;
            case 4:
                this.count4 = count;
                break;
            }
        }

        public int getCount(int pageType) {
            switch (pageType) {
            case 1:
                return this.count2;
            case 2:
                return this.count1;
            case 3:
                return this.count3;
            case 4:
                return this.count4;
            default:
                return -1;
            }
        }

        public int getPageSize() {
            return this.pageSize;
        }

        private void backfill(int[] a, int start) {
            for (int i = start; i < a.length; i++) {
                a[i] = 0;
            }
        }

        /**
         * pageId is not bounds-checked here, and readPageData checks it with isValidPage first.
         */
        public void addUsage(int pageType, int pageId, int usage) {
            int[] usages = usageArray(pageType);
            usages[pageId] += usage;
        }

        /**
         * Also keeps (pageId + 1) * pageSize within int range. With pageSize 1024 the limit is
         * 2147483647 / 1024 - 1 = 2097150.
         */
        public boolean isValidPage(int pageType, int pageId) {
            int[] usages = usageArray(pageType);
            return usages != null && pageId >= 0 && pageId < usages.length
                    && (this.pageSize <= 0 || pageId <= Integer.MAX_VALUE / this.pageSize - 1);
        }

        private int[] usageArray(int pageType) {
            int[] usages = null;
            switch (pageType) {
            case 1:
                usages = this.usage2;
                break;
            case 2:
                usages = this.usage1;
                break;
            case 3:
                usages = this.usage3;
                break;
            case 4:
                usages = this.usage4;
                break;
            }
            return usages;
        }

        /**
         * With pageSize 1024 and offset 2100, the page is 2 and starts at 2048. A usage of 100
         * makes it loaded because 2100 < 2148, while a usage of 40 does not because 2100 >= 2088.
         */
        public boolean isRangeLoaded(int pageType, int offset) {
            if (this.fullyLoaded) {
                return true;
            }
            if (this.pageSize == UNSET_SIZE) {
                return false;
            }
            int pageId = offset / this.pageSize;
            int[] usages = usageArray(pageType);
            if (pageId >= usages.length) {
                return false;
            }
            if (usages[pageId] == this.pageSize) {
                return true;
            }

            return offset < (pageId * this.pageSize + usages[pageId]);
        }

        /**
         * Unknown types and pages beyond the array report zero usage.
         */
        public int getUsage(int pageType, int pageId) {
            int[] usages = usageArray(pageType);
            int usage = 0;
            if (usages != null) {
                if (pageId < usages.length) {
                    usage = usages[pageId];
                }
            }
            return usage;
        }

        public void setFullyLoaded(boolean fullyLoaded) {
            this.fullyLoaded = fullyLoaded;
        }

        public boolean isFullyLoaded() {
            return this.fullyLoaded;
        }

        /**
         * A linear search through the list.
         */
        public boolean isRequested(int globalId) {
            Integer id = new Integer(globalId);
            return this.requested.contains(id);
        }

        public void addRequested(int globalId) {
            this.requested.add(new Integer(globalId));
        }

        /**
         * Removes one occurrence of each id.
         */
        public void removeRequested(int[] globalIds) {
            if (globalIds == null || globalIds.length == 0) {
                return;
            }
            for (int i = 0; i < globalIds.length; i++) {
                this.requested.remove(new Integer(globalIds[i]));
            }
        }
    }

    /**
     * Eight bytes: the definition index, or NO_ATTR_SET for a subset, then the first record index
     * of the set's chain.
     */
    private class SetRef {
        public static final int SIZE = 8;

        public int defIndex;
        public int valueIndex;

        public void read(DataInput in) throws IOException {
            this.defIndex = in.readInt();
            this.valueIndex = in.readInt();
        }
    }

    /**
     * A type byte followed by data that AttributeReader.readValue interprets by that type.
     */
    private class ValueRef {
        public Object value;

        public void read(DataInput in) throws IOException {
            this.value = AttributeReader.readValue(in.readByte(), in);
        }
    }

    private class NameRef {
        public String name;
        public String description;

        public void read(DataInput in) throws IOException {
            this.name = AttributeReader.readString(in);
            this.description = AttributeReader.readString(in);
        }

        /**
         * Reads the name but skips the description as an int count followed by twice that many
         * bytes.
         */
        public void readSkipping(DataInput in) throws IOException {
            this.name = AttributeReader.readString(in);
            in.skipBytes(in.readInt() * 2);
        }
    }

    /**
     * Twelve bytes: a type that is a definition offset, NO_LINK or NO_INDEX, an index whose
     * meaning depends on that type, and the next record in the chain.
     */
    private class RecordRef {
        public static final int RECORD_SIZE = 12;

        public static final int NO_REF = -1;
        public int type;
        public int index;
        public int next;

        public void read(DataInput in) throws IOException {
            this.type = in.readInt();
            this.index = in.readInt();
            this.next = in.readInt();
        }
    }
}
