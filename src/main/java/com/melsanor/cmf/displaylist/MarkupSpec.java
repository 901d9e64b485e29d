package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.util.RecordTable;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.StorageCache;

import java.io.IOException;

/**
 * One block of a display list {@link RecordStore}: the record proxies of one type (or of one
 * index) in the order they were written, plus a bounding box per chunk of {@link #CHUNK_SIZE}
 * records used to cull whole chunks while drawing and hit testing.
 *
 * <p>Records are addressed in two ways. {@link #read(int, RecordProxy)} takes the position of a
 * record in the block. The byte addresses returned by {@link #getOffset(int)} and summed by
 * {@link #getByteLength()} name chunks: every record of a chunk reports the same address, so the
 * iterators can tell when a new chunk starts and skip it whole (see
 * {@link RecordIterator#skipChunk()}, which steps by {@value #CHUNK_SIZE} records).</p>
 */
class MarkupSpec {

    /** Number of records that share one bounding box. */
    static final int CHUNK_SIZE = 15;

    /** Address space taken by one chunk: its proxies followed by its bounds record. */
    private static final int CHUNK_BYTES = CHUNK_SIZE * RecordProxy.getRecordSize()
        + BoundsRecord.getSerializedSize();

    /** Proxies kept per storage buffer. */
    private static final int PROXIES_PER_BUFFER = 512;

    /** Bounds records kept per storage buffer. */
    private static final int BOUNDS_PER_BUFFER = 64;

    private final StorageCache stream;
    private final short type;

    /**
     * Created on the first append, so a block that never receives records allocates no buffer and
     * size() stays 0.
     */
    private RecordTable proxies = null;
    private RecordTable chunkBounds = null;

    /** Union of all known record bounds of the block, null while none is known. */
    private PAN_Rectangle bounds = null;

    /** Scratch bounds record used when the caller passes none. */
    private final BoundsRecord scratch = new BoundsRecord();
    private final PAN_Rectangle scratchRect = new PAN_Rectangle();

    /**
     * Once set, size() reports 0 while the tables keep their storage until dispose().
     */
    private boolean removed = false;

    /**
     * @param stream storage cache backing the block's tables
     * @param type   record type of the block (0 for index blocks)
     */
    MarkupSpec(StorageCache stream, short type) {
        this.stream = stream;
        this.type = type;
    }

    /** @return the record type this block was created for. */
    final short getType() {
        return type;
    }

    private RecordTable getProxies() {
        if (proxies == null) {
            proxies = new RecordTable(PROXIES_PER_BUFFER, RecordProxy.getRecordSize(), stream,
                "Display list block " + type);
        }
        return proxies;
    }

    private RecordTable getChunkBounds() {
        if (chunkBounds == null) {
            chunkBounds = new RecordTable(BOUNDS_PER_BUFFER, BoundsRecord.getSerializedSize(), stream,
                "Display list bounds " + type);
        }
        return chunkBounds;
    }

    /**
     * Appends a record proxy at the end of the block.
     *
     * @param rec proxy to store; it is copied, so the caller may reuse it
     * @throws IOException if the storage cannot be written
     */
    final void append(RecordProxy rec) throws IOException {
        getProxies().append(rec);
    }

    /** @return the number of records in the block; 0 once the block was removed. */
    final int size() {
        // The removed flag is checked first, so a removed block looks empty whatever its table
        // holds.
        return (removed || proxies == null) ? 0 : proxies.size();
    }

    /** @return true if the block holds at least one record. */
    final boolean hasData() {
        return size() > 0;
    }

    /** Drops the block's records from the display list; a removed block stays empty. */
    final void remove() {
        // The tables are kept. Only size() and the bounds queries stop reporting the records.
        removed = true;
        bounds = null;
    }

    /**
     * Reads the proxy at the given position of the block.
     *
     * @param index position of the record in the block
     * @param ret   proxy to fill
     * @return ret, or null if the position is past the end
     */
    final RecordProxy read(int index, RecordProxy ret) throws IOException {
        // Bounds are checked against size(), so a removed block never reads from its table.
        if (index < 0 || index >= size()) {
            return null;
        }
        return (RecordProxy) getProxies().readAt(index, ret);
    }

    /**
     * @param index position of a record in the block
     * @return the address of the chunk holding the record, relative to the start of the block
     */
    final int getOffset(int index) {
        // Every record of a chunk maps to the same address. For example, indexes 0 to 14 give 0
        // and indexes 15 to 29 give CHUNK_BYTES.
        return (index / CHUNK_SIZE) * CHUNK_BYTES;
    }

    /** @return the address space taken by the block: one {@link #CHUNK_BYTES} per started chunk. */
    final int getByteLength() {
        int count = size();
        // This is ceiling division over started chunks: 16 records give 2 * CHUNK_BYTES, and 0
        // records give 0.
        return ((count + CHUNK_SIZE - 1) / CHUNK_SIZE) * CHUNK_BYTES;
    }

    /**
     * Registers the bounds of the record appended last: the bounds of its chunk and of the block
     * grow to hold them. A null region means the record's extent is unknown, and its chunk is then
     * never culled.
     *
     * @param region  bounds of the last record, or null if unknown
     * @param records bounds record used to write the chunk bounds, or null
     * @param work    scratch rectangle, or null
     * @throws IOException if the storage cannot be read or written
     */
    final void render(PAN_Rectangle region, BoundsRecord records, PAN_Rectangle work) throws IOException {
        int count = size();
        if (count == 0) {
            return;
        }
        if (records == null) {
            records = scratch;
        }
        if (work == null) {
            work = scratchRect;
        }
        // This is the chunk of the record appended last: with 16 records it is chunk 1.
        int chunk = (count - 1) / CHUNK_SIZE;
        RecordTable table = getChunkBounds();
        // A chunk with no entry yet means this call is the first for a record of that chunk.
        if (chunk >= table.size()) {
            // first record of a new chunk: its bounds are the chunk's bounds
            records.setFrom(region);
            // Gaps are filled so that the table position always equals the chunk number.
            while (table.size() < chunk) {
                // chunks whose records never reported bounds cannot be culled
                BoundsRecord open = new BoundsRecord();
                open.setFrom(null);
                table.append(open);
            }
            table.append(records);
        } else {
            table.readAt(chunk, records);
            PAN_Rectangle current = records.fillRectangle(work);
            // A null means the chunk is already unknown. It stays unknown and is not rewritten.
            if (current != null) {
                // One record of unknown extent makes its whole chunk unknown, so the chunk is
                // never culled.
                if (region == null) {
                    records.setFrom(null);
                } else {
                    current.add(region);
                    records.setFrom(current);
                }
                table.writeAt(chunk, records);
            }
        }
        // Only known regions widen the block bounds. A null region leaves them unchanged.
        if (region != null) {
            if (bounds == null) {
                bounds = new PAN_Rectangle(region);
            } else {
                bounds.add(region);
            }
        }
    }

    /**
     * Returns the bounds of the chunk at the given address.
     *
     * @param offset  address relative to the start of the block, as given by {@link #getOffset(int)}
     * @param records bounds record used to read the chunk bounds, or null
     * @param result  rectangle to fill, or null for a new one
     * @return the chunk bounds, or null if they are unknown
     * @throws IOException if the storage cannot be read
     */
    final PAN_Rectangle getRecordBounds(int offset, BoundsRecord records, PAN_Rectangle result) throws IOException {
        // A removed block, or one that never received bounds, reports no chunk bounds.
        if (offset < 0 || removed || chunkBounds == null) {
            return null;
        }
        // This inverts getOffset: any address inside a chunk maps to that chunk's number.
        int chunk = offset / CHUNK_BYTES;
        // Chunks without a bounds entry give null, so callers cannot cull them.
        if (chunk >= chunkBounds.size()) {
            return null;
        }
        if (records == null) {
            records = scratch;
        }
        if (chunkBounds.readAt(chunk, records) == null) {
            return null;
        }
        return records.fillRectangle(result != null ? result : new PAN_Rectangle());
    }

    /** @return the union of the known record bounds of the block, or null if none is known. */
    final PAN_Rectangle getBounds() {
        return bounds;
    }

    /** Releases the storage held by the block. */
    final void dispose() {
        if (proxies != null) {
            proxies.reset();
        }
        if (chunkBounds != null) {
            chunkBounds.reset();
        }
        bounds = null;
    }
}
