package com.melsanor.cmf.dl;

import com.melsanor.cmf.DisplayListHandler;
import com.melsanor.cmf.DocumentModel;
import com.melsanor.cmf.HistoryItem;
import com.melsanor.cmf.OverlayInfo;
import com.melsanor.cmf.ScreenTransform;
import com.melsanor.cmf.model.Model;
import com.melsanor.cmf.util.StoredList;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Snap;
import com.melsanor.core.Pan2DHitInfo;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.MemoryLimits;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.LongHashtable;
import com.melsanor.util.MemoryDisplaySettings;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.lang.ref.SoftReference;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Front end for one model's display list: each public query takes the model lock, loads the record
 * through loadRecord, then hands off to a helper. The helpers are created on first use and call
 * back in through the package-private methods.
 */
public class DisplayListManager implements DisplayListHandler
{
  /**
   * Capacity of the record modifier list.
   */
  final private static int MODIFIER_LIST_CAPACITY = 512;

  /**
   * Capacity of the inserter list.
   */
  final private static int INSERTER_LIST_CAPACITY = 512;

  /**
   * Maximum number of cached entries.
   */
  final private static int MAX_ENTRY_COUNT = 1000;

  /**
   * Containing model.
   */
  private Model model = null;

  /**
   * The state manager handles loading of records.
   */
  private StateManager state = null;

  /**
   * Renderer for this presentation.
   */
  private Renderer renderer = null;

  /**
   * Locates entities using hit testing.
   */
  private HitTester hitTester = null;

  /**
   * Calculates item boundaries and ranges.
   */
  private RangeHelper rangeHelper = null;

  /**
   * Provides record search capability.
   */
  private SearchHelper searchHelper = null;

  /**
   * Computes minimum distances between objects in loaded display lists.
   */
  private DistanceHelper distanceHelper = null;

  /**
   * Most recently loaded record.
   */
  private HistoryItem currentRecord = null;

    /**
     * Display list of the loaded record.
     */
    private DisplayList displayList = null;

    /**
     * Storage for record modifiers.
     */
    private StoredList recordModifiers = null;

    /**
     * Storage for combined multiple inserters.
     */
    private StoredList inserters = null;

    /**
     * Storage for temporary data that can be reused.
     */
    private int[] scratchInts = null;

    /**
     * Storage for temporary buffer that can be reused.
     */
    private int[] scratchBuffer = null;

    /**
     * Table mapping link indices to packed start and end positions.
     */
    private LongHashtable rangeStarts = new LongHashtable();

    /**
     * Table mapping link indices to packed start and end positions of ranges.
     */
    private LongHashtable rangeEnds = new LongHashtable();

    /**
     * Cache of record entries.
     */
    private IntHashtable entryCache = new IntHashtable();

    /**
     * Cache of objects held through soft references.
     */
    private HashMap softCache = new HashMap();

    /**
     * Constructor. Creates a manager for the given model.
     *
     * @param source The model.
     */
    public DisplayListManager(DocumentModel source)
    {
        // initialize variables
        model = (Model)source;
        // The renderer and state manager are made at once because other methods use them without a
        // null check; the other helpers are made on first use.
        this.renderer = new Renderer(this);
        this.state = new StateManager(this);
    }

    /**
     * Notifies the manager that a new history item has been activated. If the display list
     * is available and the item is additive and based on the current item, keeps the
     * display list; otherwise, resets all display lists.
     *
     * @param record the activated item
     */
    @Override
    public void updateRecord(HistoryItem record)
    {
        // check whether the display list is available
        if (currentRecord == null || !getState().isAvailable() || displayList == null || !record.isAdditive() || !record.isBasedOn(currentRecord))
        {
            // Any failed condition discards everything built so far, both the display list
            // contents and the loading state, so the next load starts from scratch.
            reset();
            getState().reset();
        }
        else
        {
            // An additive record based on the current one keeps the existing list. Only the
            // current build pass is closed and the current record moves forward.
            displayList.end();
            currentRecord = record;
        }
    }

    /**
     * Clears the display list and all cached data.
     */
    @Override
    public void clear()
    {
        // clear state
        state.clear();

        // reset renderer
        renderer.reset();

        // With no current record, the next updateRecord always takes the reset branch.
        currentRecord = null;

        // Soft-cached objects are dropped along with the record state.
        softCache.clear();
    }

    /**
     * Prepares the given record for hit testing, range inquiries or searches.
     * The record may or may not be drawn.
     *
     * @param record record to load
     * @return whether the record is loaded
     */
    @Override
    public boolean loadRecord(HistoryItem record)
      throws IOException, InterruptedException
    {
        // Java monitors are reentrant, so callers that already hold this lock can call loadRecord
        // again without blocking.
        synchronized (getModel().getLock())
        {
            // check whether a record is already loaded
            boolean parentIsAvailable = isReady();

            // getDisplayList creates the list if needed, so the null check further down never sees
            // null here.
            DisplayList list = getDisplayList();
            // A record already available through the state manager is not reloaded; only the proxy
            // step below may still run.
            if (!parentIsAvailable)
            {
                // generate display list for record
                list.start(record.isAdditive());
                // The record becomes current only if loading succeeds. On failure currentRecord
                // keeps its old value.
                parentIsAvailable = getState().load(record);

                // check it was successfully loaded
                if (parentIsAvailable)
                {
                    // update current record and clear state
                    currentRecord = record;
                    // State is cleared after a successful load. A failed load leaves it for the
                    // next attempt.
                    state.clear();
                }

                // end is called whether or not the load succeeded, so every start has a matching
                // end.
                list.end();
            }

            // check whether proxies are still needed
            if (list != null && !list.isComplete())
            {
                // generate proxies for record
                list.generateProxies(record);
                // Proxies are generated only while the list is incomplete, so repeated queries on
                // a complete list skip this work.
                Messages.debugMsg("Generated display list record proxies: " + list.getRecordCount());

                // reset search state
                if (searchHelper != null)
                {
                    // Search results from before the proxies existed would be stale, so the
                    // searcher starts over.
                    searchHelper.reset();
                }
            }

            // Callers treat false as "record unavailable" and return their own sentinel value.
            return parentIsAvailable;
        }
    }

    /**
     * Draws the record on the given graphics.
     *
     * @param graphics graphics to draw on
     * @param record the record to draw
     *
     * @return 1 if the record is loaded and drawing completed, Integer.MIN_VALUE if
     *  the renderer returned 0, otherwise the negated renderer result
     */
    @Override
    public int draw(CGraphics2D graphics, HistoryItem record)
      throws IOException, InterruptedException
    {
        // The lock is held across load, render and commit so that no other thread can reset the
        // list between these steps.
        synchronized (getModel().getLock())
        {
            // load current record
            boolean parentIsAvailable = loadRecord(record);

            // check whether a repaint is needed
            if (parentIsAvailable && (record.isAdditive() || hasTopOverlay(record)))
            {
                // request repaint
                record.setPaintStart(0);
            }

            // check whether the paint start is unset
            if (record.getPaintStart() == Integer.MIN_VALUE)
            {
                // request repaint
                record.setPaintStart(0);
            }

            // render record
            int paint = getRenderer().draw(graphics, record);

            // save display list
            if (parentIsAvailable)
            {
                // Only additive records commit, which matches updateRecord keeping the list only
                // for additive records.
                if (record.isAdditive())
                {
                    // commit display list
                    displayList.commit();
                }
            }

            // check whether we're done
            boolean complete = (paint == -1 || paint == displayList.getRecordCount());

            // check record is available for querying
            if (parentIsAvailable && complete)
            {
                // 1 means fully drawn and queryable. A renderer result of -1, or one equal to the
                // record count, counts as complete.
                return 1;
            }

            // check whether paint was interrupted
            else
            {
                // Partial results come back negated, so 5 records painted gives -5. Zero cannot be
                // negated into a distinct value, so it maps to Integer.MIN_VALUE instead.
                return paint == 0 ? Integer.MIN_VALUE : -paint;
            }
        }
    }

    /**
     * Determines whether the record has a top overlay.
     */
    private boolean hasTopOverlay(HistoryItem record)
    {
        // check whether record has overlay info
        OverlayInfo info = record.getOverlayInfo();
        // A record without overlay info, or with a null overlay array, has no top overlay.
        if (info == null)
        {
            return false;
        }

        // retrieve overlays
        PAN_Overlay[] overlays = info.getOverlays();
        if (overlays == null)
        {
            return false;
        }

        // search overlays for top info
        boolean hasTopOverlay = false;
        for (int i=0; i<overlays.length; i++)
        {
            // A z-order of -1 marks a top overlay. One such overlay is enough to force a full
            // repaint.
            if (overlays[i].getZOrder() == -1)
            {
                hasTopOverlay = true;
                break;
            }
        }

        return hasTopOverlay;
    }

    /**
     * Returns hit information for the given position and record.
     *
     * @param worldCoords world coordinates of hit point
     * @param record current record
     *
     * @return the hit entities or null if hit testing unavailable
     */
    @Override
    public Pan2DHitInfo[] hitTest(PAN_Snap worldCoords, HistoryItem record)
      throws IOException, InterruptedException
    {
        // Every query below follows the same pattern: take the lock, load the record, return a
        // sentinel if loading fails.
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                return null;
            }

            // perform hit test
            return getHitTester().hitTest(worldCoords, record);
        }
    }

    /**
     * Returns select information for the given position and record.
     *
     * @param worldCoords world coordinates of select point
     * @param record the record
     * @param select select flag
     *
     * @return the selectable entities or null if select unavailable
     */
    @Override
    public Pan2DHitInfo[] hitTest(PAN_Snap worldCoords, HistoryItem record, boolean select)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                return null;
            }

            // perform hit test
            return getHitTester().hitTest(worldCoords, record, select);
        }
    }

    /**
     * Returns the range rectangle for the given entity.
     *
     * @param record the current record
     * @param index index of the entity
     * @param result rectangle instance to fill
     *
     * @return entity range rectangle
     */
    @Override
    public PAN_Rectangle findRectangle(HistoryItem record, int index, PAN_Rectangle result)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                return null;
            }

            // perform range inquiry
            return getRangeHelper().getRectangle(record, index, result);
        }
    }

    /**
     * Returns range for each entity in the given array.
     *
     * @param range array of indices
     * @param record the current record
     *
     * @return the ranges
     */
    @Override
    public PAN_CtlRange[] getRanges(int[] range, HistoryItem record)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                return null;
            }

            // perform range inquiry
            return getRangeHelper().getRanges(range);
        }
    }

    /**
     * Returns the index found for the given layer.
     *
     * @param layer layer to search
     * @param record the current record
     *
     * @return the index found, or -4 if the record could not be loaded
     */
    @Override
    public int findIndex(int layer, HistoryItem record)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                // -4 is the sentinel for an unloadable record. Callers must tell it apart from
                // real indices.
                return -4;
            }

            // perform range inquiry
            return getRangeHelper().findIndex(layer, record);
        }
    }

    /**
     * Returns an iterator over the link indices whose recorded range is valid
     * in the display list.
     *
     * @return the indices
     */
    @Override
    public com.melsanor.util.IntIterator recordIterator()
    {
        // This iterator reads rangeStarts live and takes no lock. Changing the table during
        // iteration is not guarded here.
        return new com.melsanor.util.IntIterator()
        {
            /**
             * Iterator over the keys of the \c rangeStarts table.
             */
            private com.melsanor.util.LongKeyIterator iterator = rangeStarts.keys();

            /**
             * Flag indicating whether the next index still has to be found.
             */
            private boolean pending = true;

            /**
             * Current link index.
             */
            private int current;

            /**
             * Advances to the next valid index, if necessary. Returns whether one was found.
             */
            @Override
            public boolean hasMore()
            {
                // check whether we need to advance
                while (pending && iterator.hasNext())
                {
                    // find next entry
                    current = (int)iterator.next();
                    // Entries are packed as start in the high 32 bits and end in the low 32 bits.
                    // Start 5 and end 8 gives (5L << 32) | 8.
                    long range = rangeStarts.get(current);
                    // Links whose range the display list no longer considers valid are skipped, so
                    // hasMore may consume several keys.
                    pending = !getDisplayList().isValidRange((int)(range >> 32), (int)range);
                }

                // available if an index was found
                return !pending;
            }

            /**
             * Advances to the next valid index, if necessary. Returns the index.
             */
            @Override
            public int next()
            {
                // check whether we need to advance
                if (pending && !hasMore())
                {
                    // pending is true with no valid key left, so the iterator is exhausted.
                    throw new NoSuchElementException();
                }

                // prepare to advance again
                pending = true;

                // return current (already advanced)
                return current;
            }
        };
    }

    /**
     * Returns record's range.
     *
     * @param record the current record
     *
     * @return record range or null
     */
    @Override
    public PAN_CtlRange getRange(HistoryItem record)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                return null;
            }

            // return range if available
            PAN_Rectangle rect = getDisplayList().getExtents();
            // A list with no extents yields a null range rather than an empty one.
            return rect != null ? (new PAN_CtlRange(rect)) : null;
        }
    }

    /**
     * Calculates a measure for the given entity indices.
     *
     * @param indices array of link indices
     * @param record the current record
     *
     * @return measure, or 0 if record unavailable
     */
    @Override
    public double computeMeasure(int[] indices, HistoryItem record)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // install record
            if (!loadRecord(record))
            {
                // 0 doubles as the "record unavailable" result, so it cannot be told apart from a
                // real zero measure.
                return 0;
            }

            // return measure
            return getRangeHelper().computeMeasure(indices);
        }
    }

    /**
     * Returns the names provided by the search helper, or null if the record is unavailable.
     *
     * @param record the current record
     *
     * @return the names
     */
    @Override
    public String[] getNames(HistoryItem record)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // load record
            if (!loadRecord(record))
            {
                return null;
            }

            // The searcher is created lazily, after the record has loaded.
            return getSearchHelper().getNames();
        }
    }

    /**
     * Search for the given term in the given item.
     *
     * @param record the current record
     * @param searchInfo search criteria and return results
     *
     * @return the search info, or null if the record is unavailable
     */
    @Override
    public PAN_CtlSearchInfo search(HistoryItem record, PAN_CtlSearchInfo searchInfo)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // load record
            if (!loadRecord(record))
            {
                return null;
            }

            // search for term
            getSearchHelper().search(record, searchInfo);

            // The caller's object is filled in place and returned.
            return searchInfo;
        }
    }

    /**
     * Returns an enumeration of the geometries of the given link index.
     *
     * @param record the current record
     * @param index link index
     *
     * @return enumeration of geometries
     */
    @Override
    public Enumeration geometries(HistoryItem record, int index)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // load record
            if (!loadRecord(record))
            {
                return null;
            }

            // The enumerator reads the list lazily after this method returns, so it runs outside
            // the model lock.
            return new GeometryEnumerator(this, record, index);
        }
    }

    /**
     * Returns the minimum distance between two entities on a given item.
     *
     * @param record the current record
     * @param screenTrans screen transform
     * @param indexA index of the first object
     * @param indexB index of the second object
     *
     * @return the minimum distance information, or null if none
     */
    @Override
    public Vec2DMinimumDistance minimumDistance(HistoryItem record, ScreenTransform screenTrans, int indexA, int indexB)
      throws IOException, InterruptedException
    {
        synchronized (getModel().getLock())
        {
            // load record
            if (!loadRecord(record))
            {
                return null;
            }

            return getDistanceHelper().minimumDistance(record, screenTrans, indexA, indexB);
        }
    }

    /**
     * Checks whether a record is available
     * for all subsequent low-level operations.
     *
     * @return whether a record is available
     */
    private boolean isReady()
    {
      // "Ready" depends only on the state manager, not on whether a display list object exists.
      return getState().isAvailable();
    }

    /**
     * Creates a new int array.
     *
     * @param count number of integers
     */
    private int[] allocateInts(int count)
    {
      return new int[count];
    }

    /**
     * Re-uses or creates new scratch buffer for short-term use.
     *
     * @param count number of integers, at least
     */
    private int[] getScratchBuffer(int count)
    {
        // check buffer exists and is large enough
        int[] result = scratchBuffer;
        // The buffer only ever grows and is reused between calls, so old contents may remain.
        // Callers must use only the count entries they write.
        if (result == null || result.length < count)
        {
            // allocate new buffer and cache it
            result = allocateInts(count);
            // The larger buffer replaces the cached one, so later smaller requests reuse it.
            scratchBuffer = result;
        }

        return result;
    }

    /**
     * Returns displayed renderer.
     *
     * @return renderer
     */
    private Renderer getRenderer()
    {
        return renderer;
    }

    /**
     * Returns state manager.
     *
     * @return state manager
     */
    private StateManager getState()
    {
        return state;
    }

    /**
     * Returns hit tester.
     *
     * @return hit tester
     */
    private HitTester getHitTester()
    {
        // create hit tester if null
        if (hitTester == null)
        {
            hitTester = new HitTester(this);
        }
        return hitTester;
    }

    /**
     * Returns range tester.
     *
     * @return range tester
     */
    private RangeHelper getRangeHelper()
    {
        // create range tester if null
        if (rangeHelper == null)
        {
            rangeHelper = new RangeHelper(this);
        }
        return rangeHelper;
    }

    /**
     * Returns searcher.
     *
     * @return a non-null searcher
     */
    private SearchHelper getSearchHelper()
      throws IOException, InterruptedException
    {
        // create searcher if null
        if (searchHelper == null)
        {
            searchHelper = new SearchHelper(this);
        }
        return searchHelper;
    }

    /**
     * Returns minimum distance helper.
     *
     * @return distance helper
     */
    private DistanceHelper getDistanceHelper()
    {
        // create distance helper if null
        if (distanceHelper == null)
        {
            distanceHelper = new DistanceHelper(this);
        }
        return distanceHelper;
    }

    /**
     * Stores a record in the display list.
     *
     * @param store record handle
     * @param flags flags
     * @param index index at which to store
     */
    final void storeRecord(RecordHandle store, short flags, int index)
      throws IOException
    {
      // Writes through getDisplayList, which creates the list on first use.
      getDisplayList().store(store, flags, index);
    }

    /**
     * Checks whether an entry has been set for the given link.
     *
     * @param index link index
     *
     * @return whether record has set entry
     */
    final boolean hasEntry(int index)
    {
        return getDisplayList().hasEntry(index);
    }

    /**
     * Returns whether an entry is marked.
     *
     * @param index link index
     *
     * @return whether entry is marked
     */
    final boolean isMarked(int index)
    {
        return getDisplayList().isMarked(index);
    }

    /**
     * Adds a node with the given values to the record modifier list.
     *
     * @param node node values
     *
     * @return index of new record modifier
     */
    final int addNode(RecordModifier node)
      throws IOException
    {
        // add node
        StoredList nodeList = getNodeList();
        // The size is read before the add, so the returned index is that of the new node: 0 for
        // the first node, then 1, and so on.
        int index = nodeList.size();
        nodeList.add(node);
        return index;
    }

    /**
     * Adds an inserter with the given values to the inserter list.
     *
     * @param inserter inserter values
     *
     * @return index of new inserter
     */
    int addInserter(Inserter inserter)
      throws IOException
    {
        // add inserter
        StoredList insList = getInserterList();
        // Same indexing as addNode: the index is the list size before the add.
        int index = insList.size();
        insList.add(inserter);
        return index;
    }

    /**
     * Fills the given node instance with data for the given index.
     *
     * @param index node index
     * @param result instance to fill
     *
     * @return the instance, or null if no node list exists
     */
    final RecordModifier getNode(int index, RecordModifier result)
      throws IOException
    {
        // check whether list is available
        StoredList list = recordModifiers;
        if (list == null)
        {
            // Modifiers are stored only after the first addNode. Before that, every lookup returns
            // null.
            return null;
        }

        // read entry
        return (RecordModifier)list.read(index, result);
    }

    /**
     * Fills the given inserter instance with data for the given index.
     *
     * @param index inserter index
     * @param result instance to fill
     *
     * @return the instance
     */
    Inserter getInserter(int index, Inserter result)
      throws IOException
    {
        // read entry
        return (Inserter)inserters.read(index, result);
    }

    /**
     * Returns the display list instance.
     *
     * @return an instance of \c DisplayList
     */
    final DisplayList getDisplayList()
    {
        // create display list if necessary
        DisplayList list = displayList;
        // The list is created on first access, backed by the model's storage.
        if (list == null)
        {
            // create list
            list = new DisplayList(getModel().getStorage());
            displayList = list;
        }
        return list;
    }

    /**
     * Returns the node list instance.
     *
     * @return an instance of \c StoredList
     */
    private StoredList getNodeList()
    {
        // create node list if necessary
        StoredList list = recordModifiers;
        // The list is created lazily with a fixed initial capacity and RecordModifier-sized
        // entries in model storage.
        if (list == null)
        {
            // create array
            list = new StoredList(MODIFIER_LIST_CAPACITY, RecordModifier.recordSize(), getModel().getStorage(), "Record Modifier List");

            // store in field
            recordModifiers = list;
        }
        return list;
    }

    /**
     * Returns the inserter list instance.
     *
     * @return an instance of \c StoredList
     */
    private StoredList getInserterList()
    {
        // create inserter list if necessary
        StoredList list = inserters;
        // The list is created lazily like the node list, with Inserter-sized entries.
        if (list == null)
        {
            // create array
            list = new StoredList(INSERTER_LIST_CAPACITY, Inserter.recordSize(), getModel().getStorage(), "Combined Multiple Inserter List");

            // store in field
            inserters = list;
        }
        return list;
    }

    /**
     * Returns the containing model.
     *
     * @return containing model
     */
    final Model getModel()
    {
        return model;
    }

    /**
     * Returns start cursor of a link.
     *
     * @param index link index
     *
     * @return start cursor
     */
    final ListCursor getStart(int index)
    {
        return getDisplayList().getStart(index);
    }

    /**
     * Returns end cursor of a link.
     *
     * @param index link index
     *
     * @return last cursor
     */
    final ListCursor getEnd(int index)
    {
        return getDisplayList().getEnd(index);
    }

    /**
     * Returns object bounds of a link.
     *
     * @param index link index
     *
     * @return object bounds
     */
    final PAN_Rectangle getBounds(int index)
    {
        return getDisplayList().getBounds(index);
    }

    /**
     * Returns current cursor.
     *
     * @return current cursor
     */
    final ListCursor getCursor()
    {
        return getDisplayList().getCursor();
    }

    /**
     * Returns a cursor starting at the given position.
     *
     * @param cursor position to start at
     *
     * @return cursor
     */
    final ListCursor getCursorFrom(int cursor)
    {
        return getDisplayList().getCursorFrom(cursor);
    }

    /**
     * Marks the beginning of a link.
     *
     * @param index link index
     */
    final void markStart(int index)
    {
        // get current position
        long packed = getDisplayList().getPosition();

        // store position in table
        rangeStarts.put(index, packed);
    }

    /**
     * Marks the end of a link.
     *
     * @param index link index
     */
    final void markEnd(int index)
    {
        // get first insert position
        LongHashtable table = rangeStarts;
        // LongHashtable.get is expected to throw for a key with no start mark. That case is
        // swallowed, so markEnd without markStart does nothing.
        try
        {
            // markStart stored the raw start position here, not yet shifted.
            long range = table.get(index);
            // The position is the next insert slot, so the last written entry is one before it.
            // Start 5 with position 9 gives the range 5 to 8.
            int end = getDisplayList().getPosition() - 1;

            // drop ranges that contain no entries
            if (end < range)
            {
                // remove empty entry
                rangeStarts.remove(index);
            }
            else
            {
                // compute packed range
                table.put(index, (range << 32) | end);
            }
        }
        catch (Exception e)
        {
            // ignore links whose start was not marked
        }
    }

    /**
     * Marks the beginning of a link range.
     *
     * @param index link index
     */
    final void markRangeStart(int index)
    {
        // get current position
        long packed = ((long)getDisplayList().getPosition()) << 32;

        // store position in table
        rangeEnds.put(index, packed);
    }

    /**
     * Marks the end of a link range.
     *
     * @param index link index
     */
    final void markRangeEnd(int index)
    {
        // get first insert position
        LongHashtable table = rangeEnds;
        // A missing start is ignored in the same way as in markEnd.
        try
        {
            long range = table.get(index);
            int end = getDisplayList().getPosition() - 1;

            // With a range start of 3 and position 7, this stores (3L << 32) | 6.
            rangeEnds.put(index, range | end);
        }
        catch (Exception e)
        {
            // ignore links whose start was not marked
        }
    }

    /**
     * Marks a link whose start and end are at the current position.
     *
     * @param index link index
     */
    final void markPoint(int index)
    {
        // get current position
        long packed = getDisplayList().getPosition();

        // store position as both range start and end
        rangeStarts.put(index, (packed << 32) | packed);
    }

    /**
     * Clears all display lists.
     */
    final void reset()
    {
        // flush display lists
        getDisplayList().clear();
        // Only rangeStarts is cleared here; rangeEnds and the entry cache keep their contents.
        rangeStarts.clear();

        // flush node list
        if (recordModifiers != null)
        {
            recordModifiers.clear();
        }

        // flush inserter list
        if (inserters != null)
        {
            inserters.clear();
        }
    }

    /**
     * Synchronizes with asynchronous record loading.
     */
    final void flush()
      throws InterruptedException
    {
        // Blocks until any pending load in the state manager completes.
        getState().waitForLoad();
    }

    /**
     * Determines where the starting cursor is located for the given link.
     *
     * @param index link index
     *
     * @return starting cursor, or null if none
     */
    final ListCursor getStartCursor(int index)
    {
        LongHashtable ranges = rangeStarts;
        ListCursor cursor = null;
        // A link without a start entry has no cursor, so the result is null.
        if (ranges != null && ranges.containsKey(index))
        {
            long range = ranges.get(index);
            // The packed value is split back into start (high word) and end (low word).
            cursor = getDisplayList().cursorAt((int)(range >> 32), (int)range);
        }
        return cursor;
    }

    /**
     * Determines where the cursor of a link range is located for the given link.
     *
     * @param index link index
     *
     * @return cursor, or null if not found
     */
    final ListCursor getEndCursor(int index)
    {
        LongHashtable ranges = rangeEnds;
        if (ranges != null)
        {
            // A missing key here is logged as an error and yields null. getStartCursor, by
            // contrast, checks containsKey first.
            try
            {
                long range = ranges.get(index);
                return getDisplayList().cursorAt((int)(range >> 32), (int)range);
            }
            catch (NoSuchElementException e)
            {
                Messages.error("Failed to find entry for link index: " + index, e);
                return null;
            }
        }
        else
        {
            return null;
        }
    }

    /**
     * Lays out display list objects for the given link index.
     *
     * @param trans rectangle passed to the display list
     * @param index link index
     * @param context layout context
     * @param bounds rectangle passed to the display list
     */
    final void layout(PAN_Rectangle trans, int index, LayoutContext context, PAN_Rectangle bounds)
      throws IOException
    {
        // Uses the field directly, so the list must already exist, for example from an earlier
        // load.
        displayList.layout(trans, index, context, bounds);
    }

    /**
     * Computes the bounds of the given index range.
     *
     * @param start first index in range
     * @param end last index in range
     * @param context layout context
     * @param transformedBounds rectangle passed to the display list
     *
     * @return the bounds
     */
    final PAN_Rectangle computeRect(int start, int end,
                                                LayoutContext context,
                                                PAN_Rectangle transformedBounds)
      throws IOException
    {
        // Uses the field directly, so it has the same precondition as layout.
        return displayList.computeBounds(start, end, context,
                                                transformedBounds);
    }

    /**
     * Returns the cached entry for a link.
     *
     * @param index link index
     *
     * @return the cached entry, or null if none
     */
    final CachedEntry getEntry(int index)
    {
        // Returns null for links that were never cached or were pruned.
        return (CachedEntry)entryCache.get(index);
    }

    /**
     * Adds a link entry to the cache.
     *
     * @param index link index
     * @param entry the associated entry
     */
    final void putEntry(int index, CachedEntry entry)
    {
        // only cache while below the limit
        if (entryCache.size() < MAX_ENTRY_COUNT)
        {
            // add an entry to entry cache
            entryCache.put(index, entry);
        }
    }

    /**
     * Prunes all entries that are not marked.
     */
    final void pruneEntries()
    {
        // enumerate entry cache
        com.melsanor.util.IntKeyIterator enumeration = entryCache.keys();
        // Keys are removed from entryCache while its key iterator is still in use.
        while (enumeration.hasNext())
        {
            // get index and entry
            int index = enumeration.next();
            CachedEntry entry = (CachedEntry)entryCache.get(index);

            // remove unmarked entries
            if (!entry.isMarked())
            {
                // Only marked entries survive, which frees room under MAX_ENTRY_COUNT.
                entryCache.remove(index);
            }
        }
    }

    /**
     * Searches the loaded record and adds the results to the given list.
     *
     * @param record a non-null record
     * @param searchTerm search criteria
     * @param matches the list of search results to add to
     */
    @Override
    public void searchList(HistoryItem record, PAN_CtlSearchInfo searchTerm, List matches)
      throws IOException, InterruptedException
    {
        // An unloadable record adds nothing to matches and raises no error.
        synchronized (getModel().getLock())
        {
            // load record
            if (loadRecord(record))
            {
                getSearchHelper().searchAll(record, searchTerm, matches);
            }
        }
    }

    /**
     * Caches the given object, identified by the given number.
     *
     * @param identifier object identifier
     * @param cached object to cache
     */
    public void cache(long identifier, Object cached)
    {
        // cache only, if enough memory
        if (MemoryDisplaySettings.getAvailableMemory() > MemoryLimits.cacheThreshold)
        {
            // add object as SoftReference to soft cache map
            softCache.put(new Long(identifier), new SoftReference(cached));
        }
    }

    /**
     * Returns object from soft cache, if it is still available.
     *
     * @param identifier object identifier
     * @return object from soft cache, or null if not available
     */
    public Object getCached(long identifier)
    {
        // Keys are boxed Long values, so lookups match by value, not by identity.
        Long key = new Long(identifier);

        // object is available as SoftReference
        SoftReference reference = (SoftReference) softCache.get(key);
        if (reference != null)
        {
            // use object
            Object retval = reference.get();
            // The GC cleared the referent, so the dead map entry is removed to keep the map from
            // growing.
            if (retval == null)
            {
                // remove cleared reference
                softCache.remove(key);
            }
            return retval;
        }

        // object unavailable
        return null;
    }
}
