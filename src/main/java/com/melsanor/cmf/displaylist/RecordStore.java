package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.util.BufferChain;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.io.StorageCache;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.LongArrayList;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.Util;

import java.io.IOException;
import java.util.Enumeration;

/**
 *
 * RecordStore contains the contents of a loaded CMF file.  The markup is
 * inserted into the store via writeRecord().  Once all the markup is loaded,
 * a call to buildIndex() must be made to setup for iterating and rendering
 * the markup.
 *
 * <p>When the buildIndex() is called, the order of how the geometry is drawn
 * must be specified by the DisplayOptions object.  This object tells
 * which record types should be drawn and in which order.</p>
 *
 * <p>Markup is inserted into the store either by type or by index.  Once
 * the store has been indexed, underlying pieces of markup can be removed,
 * but not added to the store.</p>
 *
 * <p>There are iterators defined that can use either a command offset (rather
 * than the index), or a type.  The iterators by type are subject to a number
 * of restrictions.</p>  
 * 
 * <ol>
 * <li>The loop order must be determined.  This is a call to buildIndex() where
 * the types and the order the actual markup will be displayed in are taken
 * from the display options.</li>
 * <li>Iterating markup by types is limited to draw-order.  You can change
 * between forward and backward order, but it is always the defined order.</li>
 * <li>New markup can be added to the markup while iteration is occurring.
 * However, the drawing order (and the types) of the iteration is not 
 * updated to reflect this marker.  Instead, you can take a snapshot of the
 * iteration and start from that point.</li>
 * <li>Markup can be removed after iteration has started (dynamic).  However,
 * once the markup is removed, it can not be restored.</li>
 * </ol>
 * 
 * <p>For the number of items, see getRecordCount() method.</p>
 *
 */
public class RecordStore {
    /**
     * Keeps the low 32 bits of a packed long: the per-type position in mapping entries, or the
     * layer index in buildIndex.
     */
    private static final long LOW_32_MASK = 0X00000000FFFFFFFFL;

    private static final int BUFFER_SIZE = 8192;
    
    private StorageCache stream;
    private IntHashtable blocksByIndex = new IntHashtable();
    private int currentIndex = -1;
    private MarkupSpec currentBlock = null;

    private IntHashtable blocksByType = new IntHashtable();
    /**
     * Marks that no type is current, so the first getTypeBlock call always performs a lookup.
     */
    private short currentType = -1 << 15;
    private MarkupSpec currentTypeBlock = null;

    private MarkupSpec lastBlock = null;
    private int lastBlockPosition = -1;

    private int[] typeKeys = null;
    private int totalSize = 0;
    private int recordCount = 0;
    private PAN_Rectangle bounds = null;

    private BufferChain mappingStream = null;
    private int[] startIndices = null;
    private int[] startOffsets = null;

    private LongHashtable typeOrdinals = new LongHashtable();

    private IntHashtable snapshots = new IntHashtable();
    
    /**
     * When on, records are grouped by type and a mapping stream keeps their arrival order; when
     * off, they go into one type-0 block or into index blocks.
     */
    private boolean mapped = true;
    
    /**
     * Create a record store.
     *
     * @param strm The storage cache to base storage upon.
     */
    public RecordStore(StorageCache strm) {
        stream = strm;
        mappingStream = new BufferChain(BUFFER_SIZE, strm, 1,
                                        "Record Reversing Mapping");
    }
    
    /**
     * Indicate if the marker ids will be re-mapped in the drawing order
     * or not.
     * 
     * @param mapped True if mapping is on.
     */
    public void setMapped(boolean mapped){
    	this.mapped = mapped;
    }

    /**
     * Write a record out to the storage cache by type or index.  The index
     * is a unique identifier for a marker.  The type is an optional id
     * that distinguishes the nature of the marker.
     *
     * @param rec The record proxy to write.
     * @param rectype Type number of this record.
     * @param index Index of the block to write to, or -1.  Only used when
     * not mapped.
     * @throws IOException Thrown if an error occurs writing the marker.
     */
    public void writeRecord(RecordProxy rec, short rectype, int index) throws IOException {
        // In mapped mode the type block is chosen before append, so blk.size() is this record's
        // position within its type before it is added.
        MarkupSpec blk = getTypeBlock(mapped?rectype:0);
        if(mapped)
        {
        	// Write out will be ordered in same order
        	long mapping = (long)rectype << 32 | (long)blk.size();
        	// One 8-byte entry per record, in write order: type in the upper 32 bits, position
        	// within the type in the lower 32. readMappingLongs seeks to offset*8 on this layout.
        	mappingStream.writeLong(mapping);
        }
        else if (index != -1) blk = getIndexBlock(index);
        blk.append(rec);
        ++recordCount;
    }

    /**
     * Look up if we have actual markup in the block.  Just because the record
     * is in the store and it has a length, if that length is 0 bytes, then
     * there is no markup in it.
     *
     * @param index Index of block to check.
     * @return True if the block has any markup information with length.
     */
    boolean hasData(int index) {
        MarkupSpec blk = getIndexBlock(index);
        return blk != null && blk.hasData();
    }

    /**
     * Remove a specific index out of the markup.  We can remove, but we never
     * ever add.
     *
     * @param index Index of marker to remove.
     * @return Returns true if successful.
     */
    boolean removeRecord(int index) {
        MarkupSpec blk = getIndexBlock(index);
        if (blk == null) return false;
        blk.remove();
        return true;
    }

    /**
     * Render the records of a block.  With index -1 the current type block
     * is used, otherwise the block with the given index.
     *
     * @param region Region to render.
     * @param index Index of the block to read, or -1.
     * @param records Template record to use on reading in.
     * @param bounds Updated bounds of the markup.  Optional.
     * @throws IOException Thrown if an error occcurs reading the markup.
     */
    public void renderRecord(PAN_Rectangle region, int index, BoundsRecord records,
                             PAN_Rectangle bounds) throws IOException {
        if (index == -1) {
            currentTypeBlock.render(region, records, bounds);
        } else if (currentIndex == index) {
            currentBlock.render(region, records, bounds);
        } else {
            MarkupSpec blk = getIndexBlock(index);
            blk.render(region, records, bounds);
        }
    }

    /**
     * Calculate the bounds of the record at the given offset.
     *
     * @param offset Index into the record block.
     * @param type Index of the block, or -1 to use the drawing order.
     * @param records Template record to use on reading in.
     * @param bounds Update bounds of the markup.  Optional.
     * @throws IOException Thrown if an error occurs reading the markup.
     * @return The updated bounds of the markup.
     */
    public PAN_Rectangle getRecordBounds(int offset, int type, BoundsRecord records,
                                         PAN_Rectangle bounds) throws IOException {
        if (offset < 0) return null;
        PAN_Rectangle ret = null;
        if (type == -1) {
            MarkupSpec blk = null;
            int[] use = startOffsets;
            // Cached lastBlockPosition is reused only while offset falls strictly after its start
            // and before the next block's start; otherwise a linear scan runs.
            if (lastBlockPosition < 0 || use[lastBlockPosition] >= offset ||
                (use.length != lastBlockPosition + 1 &&
                 use[lastBlockPosition + 1] <= offset)) {
                for (int i = 0; i < use.length; ++i) {
                    if (use[i] > offset) {
                        lastBlockPosition = i - 1;
                        break;
                    }
                    lastBlockPosition = i;
                }
                blk = lastBlock = (MarkupSpec)blocksByType.get(
                    typeKeys[lastBlockPosition]);
            } else {
                blk = lastBlock;
            }
            ret = blk.getRecordBounds(offset - use[lastBlockPosition], records, bounds);
        } else {
            ret = getIndexBlock(type).getRecordBounds(offset, records, bounds);
        }
        return ret;
    }

    /**
     * Caches the last used type block so runs of same-type writes skip the table lookup. An
     * unknown type creates an empty block.
     */
    private MarkupSpec getTypeBlock(short type) {
        MarkupSpec blk = currentTypeBlock;
        if (currentType != type || blk == null) {
            blk = (MarkupSpec)blocksByType.get(type);
            if (blk == null) {
                blk = new MarkupSpec(stream, type);
                blocksByType.put(type, blk);
            }
            currentType = type;
            currentTypeBlock = blk;
        }
        return blk;
    }

    /**
     * Same cache as getTypeBlock, keyed by index. A missing index gets a new empty block, so even
     * lookups for hasData or removeRecord add an entry.
     */
    private MarkupSpec getIndexBlock(int index) {
        MarkupSpec blk = currentBlock;
        if (currentIndex != index || blk == null) {
            blk = (MarkupSpec)blocksByIndex.get(index);
            if (blk == null) {
                blk = new MarkupSpec(stream, (short)0);
                blocksByIndex.put(index, blk);
            }
            currentIndex = index;
            currentBlock = blk;
        }
        return blk;
    }

    /**
     * Get the number of markup in this store.  This is the number of markup
     * put in.
     *
     * @return The size of the markup
     */
    public int getRecordCount() {
        return recordCount;
    }

    /**
     * Get the total number of records that are enumerable.  If one of the
     * markup types is turned "off", then the total size will be smaller.
     *
     * @return The number of records in the store.
     */
    public int getTotalSize() {
        return totalSize;
    }
    
    private long[] readMappingLongs(int offset, int count){
    	long[] vals = new long[count];
    	try{
    		mappingStream.seek(offset * 8);
    		for(int i=0;i<count;i++){
    			vals[i] = mappingStream.readLong();
    		}
    		return vals;
    	}
    	catch(IOException ioe){
    		// A read failure gives null, and callers treat this as no records.
    		return null;
    	}
    }
    
    /**
     * Return true if the there is a type in the passed range (inclusive)
     * that is in the store.
     * 
     * @param start First record of the range.
     * @param end Last record of the range.
     * @return True if an indexed type is in the range.
     */
    public boolean hasTypeInRange(int start, int end){
    	// start and end are both inclusive, so start 3, end 5 reads 3 entries.
    	int count = end - start + 1;
    	long[] vals = readMappingLongs(start, count);
    	if(vals != null){
			for(int i=0;i<count;i++){
				short type = (short)(vals[i] >> 32);
				if(typeOrdinals.containsKey(type)) return true;
			}
    	}
		return false;
    }
    
    /**
     * Return the indices to use based on the mapped flag.
     * 
     * @param start First record of the range.
     * @param end Last record of the range.
     * @return An array of the record indices, or null if the mapping
     * could not be read.
     */
    private int[] getRecordIndices(int start, int end){
    	int count = end - start + 1;
    	int[] indices = null;
    	if(mapped){
    		long[] vals = readMappingLongs(start, count);
        	if(vals == null){
        		return indices;
        	}
        	// The indices are returned where each item is the lower 32 bits plus
        	// the start of each table shifted after the upper 32 is zeroed out.
        	int index = 0;
        	for(int i=0;i<count;i++){
        		short type = (short)(vals[i] >> 32);
        		// Skips types not in the built index, such as hidden layers, so the result can be
        		// shorter than count.
        		if(typeOrdinals.containsKey(type)){
        			int ord = (int)typeOrdinals.get(type);
        			int base = (int)(vals[i] & 0XFFFFFFFF);
        			// Turns a within-type position into a draw-order index: if the type's block
        			// starts at 40, entry 2 gives 42.
        			long rec = startIndices[ord] + base;
        			vals[index++] = rec;
        		}
        	}
        	indices = new int[index];
        	for(int i=0;i<indices.length;i++){
        		indices[i] = (int)vals[i];
        	}
        	// All of the markup should be ordered
        	Util.mergeSort(indices, 0, indices.length-1, new int[indices.length]);
    	}
    	else{
    		indices = new int[count];
    		int index = 0;
    		for(int i=start;i<=end;i++){
    			indices[index++] = i;
    		}
    	}
    	return indices;
    }

    /**
     * Build an index and a list of types.  This is called when the markup
     * has been completely loaded.  The types are sorted according to the order
     * in which they will be rendered on the page.  They are also limited to
     * the only markup that requires rendering.
     *
     * @param options Display options, type id to use.
     */
    public void buildIndex(DisplayOptions options) {
        LongArrayList out = new LongArrayList();
        IntIterator keys = blocksByType.keyIterator();
        int ix = 0;
        while (keys.hasNext()) {
            int ky = keys.next();
            // Mapped mode keeps only visible layers and packs the type above its layer index for
            // sorting; unmapped mode keeps every type, with no sort.
            if (mapped && options.isLayerVisible((byte)0, (short)ky)) {
                out.add(((long)ky << 32) | options.getLayerIndex(0, (short)ky));
            }
            else if(!mapped){
            	out.add((long)ky);
            }
        }
        long[] vals = new long[out.size()];
        out.copyTo(vals);
        if(mapped){
        	// Sorts on layer index in descending order, so a higher layer index is drawn first.
        	mergeSortLongs(vals, 0, vals.length-1, new long[vals.length]);
        }
        typeKeys = new int[vals.length];
        for (int i=0; i<vals.length; ++i) {
        	// The key is taken from the upper half in mapped mode; otherwise the
        	// low 32 bits are used.
        	int val = mapped ? (int)(vals[i] >> 32) : (int)vals[i];
        	typeKeys[i] = val;
            typeOrdinals.put(val, (long)i);
        }
        // Calculate the start offset for each type
        startIndices = new int[typeKeys.length];
        startOffsets = new int[typeKeys.length];
        int index = 0;
        int offset = 0;
        // Prefix sums in draw order: sizes 3 and 5 give startIndices 0, 3 and the total 8; byte
        // lengths build startOffsets the same way.
        for (int i=0; i<startIndices.length; ++i) {
            startIndices[i] = index;
            startOffsets[i] = offset;
            MarkupSpec blk = (MarkupSpec)blocksByType.get(typeKeys[i]);
            if (blk != null) {
                index += blk.size();
                offset += blk.getByteLength();
            }
        }
        totalSize = index;
    }

    /**
     * Calculate the overall bounding surface of the markup.
     */
    public PAN_Rectangle computeBounds() throws IOException {
        PAN_Rectangle ret = bounds;
        // The result is cached until reset(); a store with no built index returns null.
        if (ret == null && typeKeys != null) {
            for (int i=0; i<typeKeys.length; ++i)
            {
                PAN_Rectangle bnds = ((MarkupSpec)blocksByType.get(typeKeys[i])).getBounds();
                if (bnds != null)
                {
                    if (ret != null) ret.add(bnds); else ret = new PAN_Rectangle(bnds);
                }
            }
            bounds = ret;
        }
        return ret;
    }

    private RecordProxy readRecord(int index, RecordProxy ret) throws IOException {
        // Relies on getBlockForOffset setting lastBlockPosition to the block that holds index.
        return getBlockForOffset(index).read(index - startIndices[lastBlockPosition], ret);
    }

    /**
     * Save the current iteration status so that we can create new iterators
     * that start from the position of the previous iterator.  The id is an
     * application identifier for later retrieval.  This method should only
     * be called once the markup has been fully indexed.
     *
     * @param id The id of the snapshot.
     */
    public void snapshot(int id) {
        // Records each type's current size, so records added later are left out of an iterator
        // built from this snapshot.
        if (typeKeys != null) {
            LongHashtable save = new LongHashtable();
            for (int i=0; i<typeKeys.length; ++i) {
                MarkupSpec blk = (MarkupSpec)blocksByType.get(typeKeys[i]);
                if (blk != null) {
                    save.put(typeKeys[i], blk.size());
                }
            }
            snapshots.put(id, save);
        }
    }

    // Offset of a position in the drawing order, counting the saved counts
    // of the blocks after the given one.
    private int computeOffset(int offset, int blockPos, LongHashtable counts) {
        int ret = 0;
        if (typeKeys != null) {
            for (int i=0; i<blockPos; ++i) {
                MarkupSpec blk = (MarkupSpec)blocksByType.get(typeKeys[i]);
                if (blk != null) ret += blk.size();
            }
            // Types after blockPos are counted from the saved counts only, not from current sizes.
            if (blockPos >= 0 && blockPos < typeKeys.length) ret += offset;
            if (counts != null) {
                for (int i=blockPos+1; i<typeKeys.length; ++i) {
                    ret += counts.get(typeKeys[i]);
                }
            }
        }
        return ret;
    }

    // Stores a snapshot of the given position under the negated offset.
    private int saveSnapshotOffset(int offset, int blockPos, LongHashtable counts) {
        int ret = computeOffset(offset, blockPos, counts);
        if (typeKeys != null) {
            LongHashtable save = new LongHashtable();
            for (int i=0; i<blockPos; ++i) {
                MarkupSpec blk = (MarkupSpec)blocksByType.get(typeKeys[i]);
                if (blk != null) save.put(typeKeys[i], blk.size());
            }
            if (blockPos >= 0 && blockPos < typeKeys.length) {
                save.put(typeKeys[blockPos], offset);
            }
            for (int i=blockPos+1; i<typeKeys.length; ++i) {
                long cnt = counts != null ? counts.get(typeKeys[i]) : 0;
                save.put(typeKeys[i], cnt);
            }
            // Saved under the negated offset, matching iteratorFrom's rule that a negative index
            // names a snapshot.
            snapshots.put(-ret, save);
        }
        return ret;
    }

    /**
     * Clear all the snapshots.
     */
    public void clearSnapshots() {
        snapshots.clear();
    }

    /**
     * Undo the indexing that has taken place.  This does not delete the
     * markup, just removes all indexing information.  A subsequent call to
     * buildIndex() will restore the usability of the iterators.
     */
    public void reset() {
        lastBlock = null;
        lastBlockPosition = -1;
        currentBlock = null;
        currentIndex = -1;
        startOffsets = null;
        typeOrdinals.clear();
        totalSize = 0;
        currentType = -1 << 15;
        typeKeys = null;
        startIndices = null;
        bounds = null;
    }

    /**
     * Return true if the index has been built.
     */
    public boolean hasBlocks() {
        return typeKeys != null;
    }

    /**
     * Clear all the contents of this store -- essentially reset it.  You
     * must call this method so that the storage cache can be reclaimed.
     */
    public void clearAll() {
        reset();
        Enumeration bnumrs = blocksByType.elements();
        while (bnumrs.hasMoreElements()) {
            MarkupSpec blk = (MarkupSpec)bnumrs.nextElement();
            blk.dispose();
        }
        bnumrs = blocksByIndex.elements();
        while (bnumrs.hasMoreElements()) {
            MarkupSpec blk = (MarkupSpec)bnumrs.nextElement();
            blk.dispose();
        }
        blocksByType.clear();
        blocksByIndex.clear();
        mappingStream.reset();
        recordCount = 0;
    }

    private MarkupSpec getBlockForOffset(int index) {
        MarkupSpec ret = null;
        // The cached block is reused only when index is strictly after its start; an index exactly
        // at a start triggers the scan.
        if (lastBlockPosition >= 0 && startIndices[lastBlockPosition] < index &&
            (lastBlockPosition+1 >= startIndices.length ||
             (lastBlockPosition+1 < startIndices.length &&
              startIndices[lastBlockPosition+1] > index))) {
            ret = lastBlock;
        }
        if (ret == null) {
            lastBlockPosition = 0;
            for (int i=0; i<typeKeys.length; ++i) {
                if (startIndices[i] > index) {
                    lastBlockPosition = i - 1;
                    break;
                }
                lastBlockPosition = i;
            }
            // Clamps to the first block when index comes before every start.
            if (lastBlockPosition < 0) lastBlockPosition = 0;
            ret = lastBlock = (MarkupSpec)blocksByType.get(typeKeys[lastBlockPosition]);
        }
        return ret;
    }
    
    // Merges on the lower 32 bits, larger values first.
    private void mergeLongs(long arr[], int p, int q, int r, long tmp[]) {
    	int ix = p;
    	int hx = q;
    	int jx = q + 1;
    	int ex = r;
    	int kx = 0;
    	while ((ix <= hx) && (jx <= ex)) {
    			// Ties take the left element first, so equal layer indices keep their input order.
    			if ((arr[ix] & LOW_32_MASK) >= (arr[jx] & LOW_32_MASK)) {
    					tmp[kx] = arr[ix];
    					ix++;
    					} 
    			else {
    					tmp[kx] = arr[jx];
    					jx++;
    					}
    			kx++;
    	}
    	while (ix <= hx) {
    		tmp[kx] = arr[ix];
    		ix++;
    		kx++;
    	}
    	while (jx <= ex) {
    		tmp[kx] = arr[jx];
    		jx++;
    		kx++;
    	}
    	for (int k=0; k<kx; k++)
    		arr[p+k] = tmp[k];

    }

    private void mergeSortLongs(long arr[], int p, int r, long tmp[]) {
    	if (p < r) {
    		int q = (p + r) / 2;
    		mergeSortLongs(arr, p, q, tmp);
    		mergeSortLongs(arr, q + 1, r, tmp);
    		mergeLongs(arr, p, q, r, tmp);
    	}
    }

    /**
     * Create an iterator for markup drawing.  This is the forward iterator
     * starting from the specified marker index.  A negative index names
     * a saved snapshot.
     *
     * @param index Marker index to start with.
     * @return A returned record iterator, or null.
     */
    public RecordIterator iteratorFrom(int index) {
        RecordIterator ret = null;
        if (index >= 0) {
            ret = new ForwardIterator(index, -1);
        } else if (snapshots.containsKey(index)) {
            ret = new HashIterator((LongHashtable)snapshots.get(index));
        }
        return ret;
    }

    /**
     * Create an iterator for a specified block.
     *
     * @param index Index of the block.
     * @return The returned iterator.
     */
    public RecordIterator iteratorForBlock(int index) {
        return new ForwardIterator(0, index);
    }

    /**
     * Calculate the bounds of the specified record block.
     *
     * @param index Index of the block to retrieve.
     * @return Returned bounds, may be null.
     */
    public PAN_Rectangle getBlockBounds(int index) {
        return getIndexBlock(index).getBounds();
    }

    /**
     * Create a new wrapping iterator that moves down the set of markup.
     *
     * @return Returned iterator.
     */
    public RecordIterator reverseIterator() {
        return new ReverseIterator();
    }

    /**
     * Create a new wrapping iterator that moves down the set of markup starting
     * at a given offset.
     *
     * @param offset Offset into the markup to start from.
     * @return The return iterator.
     */
    public RecordIterator reverseIteratorFrom(int offset) {
        return new ReverseIterator(offset);
    }
    
    /**
     * Create a new iterator to match only the items between
     * the given indices given the store's mode.
     * 
     * @param start First record of the range.
     * @param end Last record of the range.
     * @return The returned iterator.
     */
    public RecordIterator indexIterator(int start, int end){
    	return new IndexRangeIterator(start, end);
    }

    /**
     * Walks blocks from the last type to the first, and within each block from its last entry down
     * to its first.
     */
    private class ReverseIterator implements RecordIterator {
        private MarkupSpec block;
        private int blockIndex = -1;
        private RecordProxy rec = new RecordProxy();
        private int entry = -1;

        ReverseIterator() {
            if (getTotalSize() > 0) {
                blockIndex = typeKeys.length - 1;
                block = (MarkupSpec)blocksByType.get(typeKeys[blockIndex]);
                // With an empty index blockIndex stays -1, so hasNext() is false from the start.
                entry = block.size() - 1;
            }
        }

        ReverseIterator(int recordOffset) {
            if (getTotalSize() > 0) {
                block = getBlockForOffset(recordOffset);
                blockIndex = (int)typeOrdinals.get(block.getType());
                entry = recordOffset - startIndices[blockIndex];
            }
        }

        @Override
        public int getStartOffset() {
            int ix = entry + 1;
            if (blockIndex < 0)
            {
                return 0;
            }
            else if (ix < block.size()) {
                return startOffsets[blockIndex] + block.getOffset(ix);
            } else if (blockIndex + 1 < startOffsets.length) {
                return startOffsets[blockIndex + 1];
            } else {
                return startOffsets[blockIndex] + block.getByteLength();
            }
        }

        @Override
        public final boolean hasNext() {
            return blockIndex >= 0 && entry >= 0;
        }

        @Override
        public final RecordProxy next() throws IOException {
            RecordProxy ret = block.read(entry--, rec);
            if (entry < 0) nextBlock();
            return ret;
        }

        @Override
        public final void skipChunk() {
            int ix = entry + 1;
            if (ix < block.size()) {
                // Moves entry back to a multiple-of-15 boundary below the current position; when
                // that would be at or before the start of the block, it goes to the previous block
                // instead.
                int val = (ix+1) % 15;
                int diff = ix - (val == 0 ? 15 : val);
                if (diff > 0) {
                    entry = diff;
                } else {
                    nextBlock();
                }
            }
        }

        @Override
        public final void skip(int count) {
            int ix = entry + 1;
            while (count >= ix) {
                count -= ix;
                nextBlock();
                ix = block.size();
            }
            entry -= count;
        }

        @Override
        public final void previous() {
            // Do nothing.
        }

        @Override
        public int getRecordOffset() {
            return 0;
        }

        private final void nextBlock() {
            --blockIndex;
            if (blockIndex >= 0) {
                block = (MarkupSpec)blocksByType.get(typeKeys[blockIndex]);
                entry = block.size() - 1;
            }
        }
    }

    /**
     * With a block index, iterates only that index block; otherwise walks draw order from a global
     * record offset.
     */
    private class ForwardIterator implements RecordIterator {
        private MarkupSpec block;
        private int count;
        private int blockIndex = -1;
        private int entry = -1;
        private RecordProxy rec = new RecordProxy();

        ForwardIterator(int recordOffset, int recordType) {
            if (recordType != -1) {
                block = getIndexBlock(recordType);
                count = block.size();
                blockIndex = 0;
                entry = 0;
            } else if (getTotalSize() > 0) {
                block = getBlockForOffset(recordOffset);
                count = block.size();
                blockIndex = (int)typeOrdinals.get(block.getType());
                entry = recordOffset - startIndices[blockIndex];
            }
        }

        @Override
        public final int getStartOffset() {
            int ix = entry - 1;
            if (ix >= 0)
            {
                return startOffsets[blockIndex] + block.getOffset(ix);
            }
            else if (blockIndex < startOffsets.length) {
                // At the start of a block this returns one byte before the block's start offset.
                return startOffsets[blockIndex] - 1;
            }
            return startOffsets[blockIndex - 1] + block.getByteLength();
        }

        @Override
        public final boolean hasNext() {
            return blockIndex >= 0 && blockIndex < typeKeys.length &&
                entry < count;
        }

        @Override
        public final RecordProxy next() throws IOException {
            block.read(entry++, rec);
            if (entry >= count) nextBlock();
            return rec;
        }

        @Override
        public final void skipChunk() {
            int ix = entry - 1;
            if (ix >= 0)
            {
                // Jumps 15 entries on from the last record read; a jump that would run past the
                // block moves to the next block instead.
                int val = ix + 15;
                if (val < count) {
                    entry = val;
                } else {
                    nextBlock();
                }
            }
        }

        @Override
        public final void skip(int num) {
            int ix = count - entry;
            // Crosses whole blocks while num covers what remains in them; entry then lands inside
            // the current block.
            while (num >= ix) {
                num -= ix;
                nextBlock();
                ix = count - entry;
            }
            entry += num;
        }

        @Override
        public void previous() {
            if (entry == 0) {
                --blockIndex;
                if (blockIndex >= 0 && blockIndex < typeKeys.length) {
                    block = (MarkupSpec)blocksByType.get(typeKeys[blockIndex]);
                    count = block.size();
                    entry = count - 1;
                }
            } else {
                --entry;
            }
        }

        @Override
        public int getRecordOffset() {
            // Saves a snapshot and returns its offset, which iteratorFrom can take negated.
            return saveSnapshotOffset(entry, blockIndex, null);
        }

        private final void nextBlock() {
            ++blockIndex;
            entry = 0;
            if (blockIndex < typeKeys.length) {
                block = (MarkupSpec)blocksByType.get(typeKeys[blockIndex]);
                count = block.size();
            }
        }
    }
    
    private class IndexRangeIterator implements RecordIterator{
    	private int pos;
    	private int[] indices;
    	private RecordProxy proxy = new RecordProxy();
    	public IndexRangeIterator(int start, int end){
    		indices = getRecordIndices(start, end);
    		pos = 0;
    	}
		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#getStartOffset()
		 */
		@Override
		public int getStartOffset() {
			return -1;
		}

		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#hasNext()
		 */
		@Override
		public boolean hasNext() {
			return indices != null && pos < indices.length;
		}

		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#next()
		 */
		@Override
		public RecordProxy next() throws IOException {
			// Each index is looked up through getBlockForOffset, which needs buildIndex() to have
			// run.
			readRecord(indices[pos++], proxy);
			return proxy;
		}

		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#skipChunk()
		 */
		@Override
		public void skipChunk() {
			// Do nothing
		}

		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#skip(int)
		 */
		@Override
		public final void skip(int count) {
			// Do nothing
		}

		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#previous()
		 */
		@Override
		public final void previous() {
			// Do nothing
		}

		/**
		 * @see com.melsanor.cmf.displaylist.RecordIterator#getRecordOffset()
		 */
		@Override
		public int getRecordOffset() {
			return 0;
		}
		
		@Override
		public String toString(){
			return "num = " + indices.length;
		}
    }

    /**
     * Resumes a snapshot: each block starts at its saved position, so only records after it are
     * returned.
     */
    private class HashIterator implements RecordIterator {
        private LongHashtable table;
        private MarkupSpec block = null;
        private int count = -1;
        private int blockIdx = -1;
        private int pos = -1;
        private RecordProxy rec = new RecordProxy();

        public HashIterator(LongHashtable tbl) {
            table = tbl;
            nextBlock();
        }

        @Override
        public int getStartOffset() {
            return -1;
        }

        @Override
        public final boolean hasNext() {
            return pos < count;
        }

        @Override
        public final RecordProxy next() throws IOException {
            block.read(pos++, rec);
            nextBlock();
            return rec;
        }

        private void nextBlock() {
            // Skips blocks that are empty or already used up; count is set to 0 once all types are
            // done, which ends hasNext().
            while (pos >= count) {
                ++blockIdx;
                pos = 0;
                if (blockIdx >= typeKeys.length) {
                    count = 0;
                    break;
                }
                block = (MarkupSpec)blocksByType.get(typeKeys[blockIdx]);
                count = block.size();
                if (table.containsKey(typeKeys[blockIdx])) {
                    pos = (int)table.get(typeKeys[blockIdx]);
                }
            }
        }

        @Override
        public final void skipChunk() {
        }

        @Override
        public final void skip(int num) {
        }

        @Override
        public void previous() {
            if (pos == 0) {
                --blockIdx;
                if (blockIdx >= 0 && blockIdx < typeKeys.length) {
                    block = (MarkupSpec)blocksByType.get(typeKeys[blockIdx]);
                    count = block.size();
                    pos = count - 1;
                }
            } else {
                --pos;
            }
        }

        @Override
        public int getRecordOffset() {
            return saveSnapshotOffset(pos, blockIdx, table);
        }
    }
}
