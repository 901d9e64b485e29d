/*
 * Maintains the display list of a metafile model and answers drawing, hit-testing, bounds,
 * measuring, text search, enumeration and minimum-distance queries against it. Most public queries
 * take the model's lock and call isIncluded, which rebuilds and re-indexes the list when its state
 * is not complete, and then delegate to a helper created on first use that reads back through this
 * manager. While the list is built, helpers write records and call the recordLink methods so that
 * each link index maps to a packed start and end record index. The manager also keeps side tables
 * for record modifiers and inserters, a bounded shape cache and a soft cache that only fills while
 * enough memory is free.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayList;
import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.Metafile2;
import com.melsanor.cmf.OverlayProvider;
import com.melsanor.cmf.SnapResult;
import com.melsanor.cmf.util.RecordTable;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.StorageCache;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.IntSequence;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.LongIterator;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

public class DisplayListManager2 implements DisplayList {


   /**
    * Capacity handed to the RecordTable constructor for the modifier table; the inserter table
    * uses the next constant the same way.
    */
   private static final int MODIFIER_LIST_CAPACITY = 512;
   private static final int INSERTER_LIST_CAPACITY = 512;

   /**
    * Upper bound on geometryCache entries; putGeometryCacheEntry ignores new entries once the
    * table holds this many.
    */
   private static final int MAX_GEOMETRY_CACHE_SIZE = 1000;

   private com.melsanor.cmf.model.RecordStore model;

   private DisplayListManager displayListState;

   private ShapeRenderer recordProxyLoader;
   private HitFinder hitTester = null;
   private RangeCalculator rangeCalculator = null;
   private DisplayListTextSearcher searchHelper = null;
   private MinimumDistanceFinder distanceCalculator = null;

   /**
    * Options the current display list was built for; null means no list has been accepted yet,
    * which makes applyOptions clear and invalidate.
    */
   private DisplayOptions currentRecord = null;

   private RecordStore displayList = null;
   private RecordTable recordModifierList = null;
   private RecordTable combinedInserterList = null;

   private int[] tempIntBuffer = null;
   private int[] intBuffer = null;

   /**
    * Maps a link index to its records in the display list, packed as start << 32 | end; between
    * recordLinkStart and recordLinkEnd the value holds only the start count.
    */
   private LongHashtable linkIndexToRecordRange = new LongHashtable();
   /**
    * Uses the same packing as the table above, is filled by recordLinkFirst and recordLinkLast,
    * and is read by getRecordForLink.
    */
   private LongHashtable linkIndexToRecordRange2 = new LongHashtable();

   // Cached Shape Stuff
   private IntHashtable geometryCache = new IntHashtable();
   /**
    * Keyed by Long id with SoftReference values, so the garbage collector may reclaim the values
    * under memory pressure.
    */
   private HashMap softGeometryCache = new HashMap();

   /***************************************************************************
    * Nominal constructor.
    *
    ***************************************************************************
    */
   public DisplayListManager2(Metafile2 store) {
      // A store of any other type fails this cast with a ClassCastException.
      model = (com.melsanor.cmf.model.RecordStore) store;
      recordProxyLoader = new ShapeRenderer(this);
      displayListState = new DisplayListManager(this);
   }

   @Override
   public void applyOptions(DisplayOptions drawMode) {
      // The existing list is kept only when it was built for earlier options, its state is
      // complete, it exists, and the new options are loaded and display-equivalent to the old
      // ones; then only the list is reset and the new options adopted. Any other case clears the
      // tables and invalidates the state so that the next isIncluded call rebuilds.
      if (currentRecord != null &&
              getDisplayListState().isComplete() && displayList != null && drawMode.isLoaded() && drawMode.isDisplayEquivalent(currentRecord)) {
         displayList.reset();
         currentRecord = drawMode;
      } else {
         clear();
         getDisplayListState().invalidate();
      }
   }

   @Override
   public void reset() {
      // Drops the state's list, the renderer's state, the remembered options and the soft cache;
      // the bounded geometry cache and the link tables are left as they are.
      displayListState.resetList();
      recordProxyLoader.reset();
      currentRecord = null;
      softGeometryCache.clear();
   }

   @Override
   public boolean isIncluded(DisplayOptions drawMode) throws IOException, InterruptedException {
      // The model lock serializes this check and any rebuild with the other queries, which take
      // the same lock.
      synchronized (getModel().getLock()) {
         boolean included = isDisplayListValid();
         RecordStore displayList = getDisplayList();

         // When the state is not complete, the mapped flag follows the options' loaded flag and
         // update rebuilds; only a successful update records the options and resets the state's
         // list. The display list's own reset runs whether the update succeeded or not.
         if (!included) {
            displayList.setMapped(drawMode.isLoaded());

            included = getDisplayListState().update(drawMode);
            if (included) {
               currentRecord = drawMode;
               displayListState.resetList();
            }
            displayList.reset();
         }

         // A list without blocks gets its index built here, and an existing search helper is
         // refreshed so that its text data follows the new index.
         if (displayList != null && !displayList.hasBlocks()) {
            displayList.buildIndex(drawMode);
            Messages.debugMsg("Generated display list record proxies: " + displayList.getTotalSize());
            if (searchHelper != null)
               searchHelper.refresh();
         }

         return included;
      }
   }


   @Override
   public int draw(CGraphics2D g, DisplayOptions drawMode) throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         // The lock is already held at this point; Java monitors are reentrant, so isIncluded can
         // take it again.
         boolean included = isIncluded(drawMode);

         // Depth is forced to 0 when the list is usable and the options are loaded or an overlay
         // sits at z-order -1; a depth still at Integer.MIN_VALUE is also replaced by 0 before
         // rendering.
         if (included && (drawMode.isLoaded() || hasOverlayWithZOrderMinusOne(drawMode)))
            drawMode.setDepth(0);

         if (drawMode.getDepth() == Integer.MIN_VALUE)
            drawMode.setDepth(0);

         int status = getRecordProxyLoader().render(g, drawMode);

         // Snapshots are dropped only after a render of a loaded, included list.
         if (included && drawMode.isLoaded())
            displayList.clearSnapshots();

         // A status of -1, or one equal to the list's total size, counts as a complete render.
         // Example: status 40 of 100 returns -40; status 100 of 100 with an included list returns
         // 1; status 0 returns Integer.MIN_VALUE, since negating it would give 0.
         boolean complete = status == -1 || status == displayList.getTotalSize();

         if (included && complete)
            return 1;

         if (status == 0)
            return Integer.MIN_VALUE;

         return -status;
      }
   }

   /**
    * Returns true at the first overlay with z-order -1; returns false when there is no provider,
    * no overlay array or no match.
    */
   private boolean hasOverlayWithZOrderMinusOne(DisplayOptions drawMode) {
      OverlayProvider overlayProvider = drawMode.getOverlayProvider();
      if (overlayProvider == null)
         return false;

      PAN_Overlay[] overlay = overlayProvider.getOverlays();

      if (overlay == null)
         return false;
      boolean retval = false;
      for (int i = 0; i < overlay.length; i++) {
         int zOrder = overlay[i].getZOrder();
         if (zOrder == -1) {
            retval = true;
            break;
         }
      }

      return retval;
   }

   @Override
   public Pan2DHitInfo[] hitTest(PAN_Snap snapPoint, DisplayOptions drawMode)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         // Returns null when the list cannot be made current for these options; the queries below
         // follow the same lock, check and delegate pattern, each with its own fallback value.
         if (!isIncluded(drawMode))
            return null;
         else
            return getHitTester().findSnapHits(snapPoint, drawMode);
      }
   }

   @Override
   public Pan2DHitInfo[] hitTestFiltered(PAN_Snap snapPoint, DisplayOptions drawMode, boolean filteredLinks)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;
         else
            return getHitTester().findLinkHits(snapPoint, drawMode, filteredLinks);
      }
   }

   @Override
   public PAN_Rectangle computeBounds(DisplayOptions drawMode, int linkIndex, PAN_Rectangle bounds)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;
         else
            return getRangeCalculator().computeBounds(drawMode, linkIndex, bounds);
      }
   }

   @Override
   public PAN_CtlRange[] getRanges(int[] linkIndices, DisplayOptions drawMode)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;
         else
            return getRangeCalculator().getRanges(linkIndices);
      }
   }

   @Override
   public int indexAt(int index, DisplayOptions drawMode)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode)) {
            // -4 is returned in place of an index when isIncluded fails.
            return -4;
         } else {
            return getRangeCalculator().indexAt(index, drawMode);
         }
      }
   }


   /***************************************************************************
    * Iterates over the link indices whose recorded range holds display list data.
    *   
    ***************************************************************************
    */
   @Override
   public IntSequence getStatistics() {
      // Builds a lazy sequence over link indices whose packed range passes hasTypeInRange; it
      // reads the live link table and display list without taking the model lock.
      return new IntSequence() {
         private LongIterator keys = linkIndexToRecordRange.keys();
         private boolean pending = true;
         private int current;


         @Override
         public boolean hasMore() {
            // pending means that no matching key is held yet. Each key's range is unpacked: for (5
            // << 32) | 9 the start is 5 and the finish is 9, and keys whose range fails
            // hasTypeInRange are skipped.
            while (pending && keys.hasNext()) {
               current = (int) keys.nextLong();
               long range = linkIndexToRecordRange.get(current);
               int start = (int) (range >> 32);
               int finish = (int) (range);
               pending = !getDisplayList().hasTypeInRange(start, finish);
            }
            return !pending;
         }

         @Override
         public int nextInt() {
            // Calls hasMore only when nothing is held, then marks the held key as used so that the
            // next call searches further.
            if (pending && !hasMore())
               throw new NoSuchElementException();
            pending = true;
            return current;
         }
      };
   }


   /***************************************************************************
    *   Accessor for combined range information for all combined entries.
    *
    ***************************************************************************
    */
   @Override
   public PAN_CtlRange getRange(DisplayOptions drawMode)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;

         // Wraps the bounds of the whole display list in a range; returns null when the list
         // reports no bounds.
         PAN_Rectangle result = getDisplayList().computeBounds();
         return result != null ? new PAN_CtlRange(result) : null;
      }

   }

   @Override
   public double measure(int[] linkIndices, DisplayOptions drawMode)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return 0.0;
         else
            return getRangeCalculator().measure(linkIndices);
      }

   }

   @Override
   public String[] describe(DisplayOptions drawMode)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;
         else
            return getSearchHelper().getTexts();
      }

   }

   @Override
   public PAN_CtlSearchInfo search(DisplayOptions drawMode, PAN_CtlSearchInfo search)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;

         // The search info passed in is filled in place and then returned.
         getSearchHelper().search(drawMode, search);

         return search;
      }
   }

   @Override
   public Enumeration enumerate(DisplayOptions drawMode, int node)
           throws IOException, InterruptedException {

      synchronized (getModel().getLock()) {
         if (!isIncluded(drawMode))
            return null;
         else
            return new GeometryEnumerator(this, drawMode, node);
      }
   }


   @Override
   public Vec2DMinimumDistance minimumDistance(DisplayOptions drawMode, SnapResult snapResult,
                                               int firstLink, int secondLink)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {

         if (!isIncluded(drawMode))
            return null;
         else
            return getDistanceCalculator().findMinimumDistance(drawMode, snapResult, firstLink, secondLink);
      }
   }


   /***************************************************************************
    *   Convenience method for determining if the display list is current.
    *
    ***************************************************************************
    */
   private boolean isDisplayListValid() {
      return getDisplayListState().isComplete();
   }


   /***************************************************************************
    * 
    * Loader for persistent proxies primitives.
    *   
    ***************************************************************************
    */
   private ShapeRenderer getRecordProxyLoader() {
      return recordProxyLoader;
   }

   private DisplayListManager getDisplayListState() {
      return displayListState;
   }


   /***************************************************************************
    *   Helper for finding picks.
    *
    ***************************************************************************
    */
   private HitFinder getHitTester() {
      // Created on first use and kept for the manager's life; this getter and the helper getters
      // below do not lock, and in this class they are called only inside the model lock.
      if (hitTester == null) {
         hitTester = new HitFinder(this);
      }
      return hitTester;
   }

   /***************************************************************************
    *   Helper for finding bounds.
    *
    ***************************************************************************
    */
   private RangeCalculator getRangeCalculator() {
      if (rangeCalculator == null) {
         rangeCalculator =
                 new RangeCalculator(this);
      }
      return rangeCalculator;
   }


   /***************************************************************************
    * Helper for locating text strings.
    *   
    ***************************************************************************
    */
   private DisplayListTextSearcher getSearchHelper() throws IOException, InterruptedException {
      if (searchHelper == null) {
         searchHelper = new DisplayListTextSearcher(this);
      }
      return searchHelper;
   }


   /***************************************************************************
    * Helper for finding minimum distances.
    *   
    ***************************************************************************
    */
   private MinimumDistanceFinder getDistanceCalculator() {
      if (distanceCalculator == null) {
         distanceCalculator = new MinimumDistanceFinder(this);


      }
      return distanceCalculator;
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   final void writeRecord(RecordProxy proxy, short color, int status)
           throws IOException {
      // Writes one record with its color and status, creating the display list if needed.
      getDisplayList().writeRecord(proxy, color, status);
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   final boolean hasData(int record) {
      return getDisplayList().hasData(record);
   }

   final boolean removeRecord(int recordType) {
      return getDisplayList().removeRecord(recordType);
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   final int appendRecordModifier(RecordHeader modifier)
           throws IOException {
      // The returned index is the size before the append, which is the new entry's position: with
      // 3 entries present, the modifier goes to index 3 and 3 is returned. The table is created on
      // first use.
      RecordTable table = getRecordModifierList();
      int index = table.size();
      table.append(modifier);
      return index;
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   int appendInserter(ShapeStack inserter)
           throws IOException {
      // Follows the same position rule as appendRecordModifier, in the inserter table.
      RecordTable table = getCombinedInserterList();
      int index = table.size();
      table.append(inserter);
      return index;
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   final RecordHeader getRecordModifier(int recordType, RecordHeader tempHolder)
           throws IOException {
      // Reads the field directly so that a lookup never creates the table; returns null when no
      // modifier table exists yet. tempHolder is handed to readAt.
      RecordTable table = recordModifierList;
      if (table == null) {

         return null;
      }
      return (RecordHeader) table.readAt(recordType, tempHolder);
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   ShapeStack getInserter(int recordType, ShapeStack tempHolder)
           throws IOException {
      RecordTable table = combinedInserterList;
      if (table == null) {
         // No inserter has been appended yet, so there is nothing to read.
         return null;
      }
      // Passes tempHolder through to readAt, as getRecordModifier does.
      return (ShapeStack) table.readAt(recordType, tempHolder);
   }


   /***************************************************************************
    * 
    * Low level access standard display list table.
    *   
    ***************************************************************************
    */
   final RecordStore getDisplayList() {
      // Created lazily over the model's input; the field is read once into a local.
      RecordStore displayList = this.displayList;
      if (displayList == null) {
         displayList = new RecordStore(getModel().getInput());
         this.displayList = displayList;
      }
      return displayList;
   }


   /***************************************************************************
    * 
    * Low level access to table.
    * 
    *
    **************************************************************************
    */
   private RecordTable getRecordModifierList() {
      RecordTable list = recordModifierList;
      if (list == null) {

         // Sized by MODIFIER_LIST_CAPACITY with one RecordHeader's byte size per entry and backed
         // by the model's input.
         list = new RecordTable(MODIFIER_LIST_CAPACITY,
                 RecordHeader.sizeInBytes(),
                 getModel().getInput(),
                 "Record Modifier List");
         recordModifierList = list;
      }
      return list;
   }


   /*******************************************************************
    * 
    * Low level access to table.
    * 
    *
    ******************************************************************
    */
   private RecordTable getCombinedInserterList() {
      RecordTable list = combinedInserterList;
      if (list == null) {
         list = new RecordTable(INSERTER_LIST_CAPACITY,
                 ShapeStack.sentinel(),
                 getModel().getInput(),
                 "Combined Multiple Inserter List");

         combinedInserterList = list;
      }
      return list;
   }


   /***************************************************************************
    * 
    * Accessor for retrieval of a persistent collection.
    * 
    *
    **************************************************************************
    */
   final com.melsanor.cmf.model.RecordStore getModel() {
      return model;
   }


   /***************************************************************************
    *      
    *   Methods that provide access to the backing store.
    * 
    ***************************************************************************
    */

   final RecordIterator iteratorFrom(int startNode) {
      // The iterator and bounds accessors below delegate to the display list and create it if
      // needed.
      return getDisplayList().iteratorFrom(startNode);
   }

   final RecordIterator iteratorForBlock(int block) {
      return getDisplayList().iteratorForBlock(block);
   }

   final PAN_Rectangle getBlockBounds(int block) {

      return getDisplayList().getBlockBounds(block);
   }

   final RecordIterator reverseIterator() {
      return getDisplayList().reverseIterator();
   }

   final RecordIterator reverseIteratorFrom(int stopNode) {
      return getDisplayList().reverseIteratorFrom(stopNode);
   }

   final void recordLinkStart(int indexRef) {
      // The current record count is the index that the link's first record will get; recordLinkEnd
      // later turns it into a packed range.
      long count = getDisplayList().getRecordCount();
      linkIndexToRecordRange.put(indexRef, count);
   }


   final void recordLinkEnd(int indexRef) {
      LongHashtable table = linkIndexToRecordRange;
      try {
         long data = table.get(indexRef);
         // Example: a start count of 10 with three records written leaves a count of 13, so the
         // range packs to (10 << 32) | 12; with no records written endIndex is 9 and the entry is
         // removed. An exception, such as one from the lookup, is ignored and leaves the entry
         // unchanged.
         int endIndex = getDisplayList().getRecordCount() - 1;

         //no records found for this operation.
         if (endIndex < data)
            linkIndexToRecordRange.remove(indexRef);
         else     //store start and end index together.
            table.put(indexRef, (data << 32) | (long) endIndex);
      } catch (Exception swallow) {
      }
   }

   final void recordLinkFirst(int indexRef) {
      long count = getDisplayList().getRecordCount();
      // Stores the start in the high 32 bits; recordLinkLast later ORs the last index into the low
      // bits.
      long recordIndex = (count << 32);
      linkIndexToRecordRange2.put(indexRef, recordIndex);
   }


   final void recordLinkLast(int indexRef) {
      LongHashtable table = linkIndexToRecordRange2;
      try {
         // Subtraction binds tighter than |, so count - 1 is ORed into the low bits; exceptions
         // are ignored, as in recordLinkEnd.
         table.put(indexRef, table.get(indexRef) | getDisplayList().getRecordCount() - 1);
      } catch (Exception swallow) {
      }
   }

   final void recordLinkRange(int indexRef) {
      long count = getDisplayList().getRecordCount();
      // Stores a range whose start and end both equal the current count.
      linkIndexToRecordRange.put(indexRef, (count << 32) | count);
   }

   final void clear() {
      // Empties the display list and the first link table and resets the side tables that exist;
      // linkIndexToRecordRange2 and both caches are not touched.
      getDisplayList().clearAll();
      linkIndexToRecordRange.clear();
      if (recordModifierList != null)
         recordModifierList.reset();
      if (combinedInserterList != null)
         combinedInserterList.reset();
   }

   final void waitForDisplayList() throws InterruptedException {
      getDisplayListState().checkNotInvalidated();
   }

   final RecordIterator getRecordRangeForLink(int index) {
      LongHashtable table = linkIndexToRecordRange;
      RecordIterator result = null;
      // Returns null for an unknown link; otherwise returns an iterator over the packed start to
      // end records.
      if (table != null && table.containsKey(index)) {
         long data = table.get(index);
         result = getDisplayList().indexIterator((int) (data >> 32), (int) (data));
      }

      return result;
   }

   final RecordIterator getRecordForLink(int index) {
      LongHashtable table = linkIndexToRecordRange2;
      RecordIterator result = null;
      if (table != null) {
         // A NoSuchElementException from the lookup is logged and null is returned.
         try {
            long data = table.get(index);
            result = getDisplayList().indexIterator((int) (data >> 32), (int) (data));
         } catch (NoSuchElementException e) {
            Messages.error("Failed to find entry for link index: " + index, e);
         }
      }

      return result;
   }

   private int[] newIntArray(int size) {
      return new int[size];

   }

   private int[] getIntBuffer(int minLength) {
      // Reuses the buffer while it is long enough, otherwise replaces it with one of exactly
      // minLength; the result may be longer than asked for and keeps its old contents.
      int[] result = intBuffer;
      if (result == null || result.length < minLength) {
         result = new int[minLength];
         intBuffer = result;
      }
      return result;
   }


   final void renderRecord(PAN_Rectangle window, int recordIndex,
                           BoundsRecord drawMode, PAN_Rectangle dirty)
           throws IOException {

      // Uses the field directly, so the display list must already exist, as it does after
      // isIncluded; getRecordBounds below has the same precondition.
      displayList.renderRecord(window, recordIndex,
              drawMode, dirty);
   }

   final PAN_Rectangle getRecordBounds(int beginIndex, int endIndex,
                                       BoundsRecord drawMode, PAN_Rectangle dirty)
           throws IOException {


      return displayList.getRecordBounds(beginIndex, endIndex,
              drawMode, dirty);
   }

   final CachedShape getGeometryCacheEntry(int key) {
      return (CachedShape) geometryCache.get(key);
   }

   final void putGeometryCacheEntry(int key, CachedShape data) {
      // Once MAX_GEOMETRY_CACHE_SIZE entries are held, puts are ignored, including ones that would
      // replace an existing key.
      if (geometryCache.size() < MAX_GEOMETRY_CACHE_SIZE)
         geometryCache.put(key, data);
   }

   final void purgeGeometryCache() {
      // Removes every entry whose shape is not complete and keeps only the complete ones.
      IntHashtable table = geometryCache;
      IntIterator keys = table.keyIterator();
      while (keys.hasNext()) {
         int length = keys.next();
         CachedShape cachedShape = (CachedShape) table.get(length);
         if (!cachedShape.isComplete())
            table.remove(length);
      }
   }

   @Override
   public void collectMatches(DisplayOptions drawMode, PAN_CtlSearchInfo search, List results)
           throws IOException, InterruptedException {
      synchronized (getModel().getLock()) {
         // When the list cannot be made current, results is left untouched.
         if (isIncluded(drawMode))
            getSearchHelper().searchAll(drawMode, search, results);
      }
   }

   public void putSoftReference(long uniqueID, Object softRef) {
      // Only cache while enough memory is available
      long availMem = MemoryDisplaySettings.getAvailableMemory();
      // Values are stored only while available memory exceeds the reserve; otherwise nothing is
      // stored.
      if (availMem > StorageCache.MEMORY_RESERVE)
         softGeometryCache.put(Long.valueOf(uniqueID), new SoftReference(softRef));

   }


   public Object getSoftReference(long uniqueID) {
      Long key = Long.valueOf(uniqueID);
      Object retval = null;
      SoftReference softRef = (SoftReference) softGeometryCache.get(key);
      if (softRef != null) {
         // A cleared reference is removed from the map; null is returned in that case and for
         // unknown ids.
         retval = softRef.get();
         if (retval == null) {
            //remove cleared reference from cache
            softGeometryCache.remove(key);
         }
      }
      return retval;
   }

}
