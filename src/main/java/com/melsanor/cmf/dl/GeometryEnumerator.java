package com.melsanor.cmf.dl;

import com.melsanor.cmf.HistoryItem;
import com.melsanor.cmf.model.DrawAttributes;
import com.melsanor.cmf.model.StyleInfo;
import com.melsanor.cmf.records.DrawableRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.Pan2DGeometry;
import com.melsanor.core.Pan2DGeometryPool;

import java.io.IOException;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Enumerates the geometries of a link in the display list.
 */
class GeometryEnumerator implements Enumeration
{
    /**
     * Record flags that make a record eligible for enumeration.
     */
    private final static int ENTRY_MASK = 0x8019f;

    /**
     * Display list.
     */
    private DisplayListReader displayList = null;

    /**
     * Current record.
     */
    private HistoryItem record;

    /**
     * First geometry buffer.
     */
    private GeometryBuilder forwardGeometry = null;

    /**
     * Second geometry buffer.
     */
    private GeometryBuilder backwardGeometry = null;

    /**
     * Selects which geometry buffer is used next.
     */
    private boolean forward = true;

    /**
     * Display list cursor.
     */
    private ListCursor cursor = null;

    /**
     * Next geometry to return.
     */
    private Pan2DGeometry nextGeometry = null;

    /**
     * Current layer information.
     */
    private StyleInfo layer = new StyleInfo();

    /**
     * Current style information.
     */
    private StyleInfo currentStyle = null;

    /**
     * Current style entry index, to avoid unnecessary style retrieval.
     */
    private int currentStyleIndex = -1;

    /**
     * Whether the style has changed.
     */
    private boolean styleChanged = false;

    /**
     * Current node entry.
     */
    private RecordModifier nodeEntry = null;

    /**
     * Current node entry index, to avoid unnecessary node retrieval.
     */
    private int currentNodeIndex = -1;

    /**
     * Creates the enumerator.
     *
     * @param manager display list manager
     * @param record current record
     * @param index link index
     */
    GeometryEnumerator(DisplayListManager manager, HistoryItem record,
                                             int index)
    {
        // save fields
        displayList = new DisplayListReader(manager);
        // seek runs in the constructor, so the first geometry is already fetched and
        // hasMoreElements is valid right away.
        this.record = record;
        seek(index);
    }

    /**
     * Returns the current display list model.
     *
     * @return display list
     */
    private DisplayListReader getDisplayList()
    {
        return displayList;
    }

    /**
     * Jumps to the first displayed position of the given
     * link.
     *
     * @param index link index
     */
    private void seek(int index)
    {
        // The cursor starts at the link's first position. Any exception while fetching comes out
        // as NoSuchElementException, because Enumeration cannot throw checked exceptions.
        cursor = getDisplayList().getCursor(index);
        try
        {
            advance();
        }
        catch (Exception e)
        {
            throw new NoSuchElementException(e.toString());
        }
    }

    /**
     * Advances to the next geometry.
     */
    private void advance()
      throws IOException, InterruptedException
    {
        // alternate between the two geometry buffers
        GeometryBuilder geometry = null;
        // Two builders alternate because nextElement prefetches the next geometry before returning
        // the current one. A single builder would overwrite the geometry about to be returned.
        if (forward)
        {
            geometry = forwardBuffer();
        }
        else
        {
            geometry = backwardBuffer();
        }
        forward = !forward;

        // check whether we have any values left
        DisplayListReader list = getDisplayList();
        boolean styleReassigned = false;
        boolean newNode = false;
        // If the loop ends without finding a geometry, nextGeometry stays null, which ends the
        // enumeration.
        while (cursor.hasNext())
        {
            // read next record from current position, then advance
            RecordHandle store = cursor.next();

            // retrieve record
            RecordHeader record = list.readHeader(store);

            // check existence and modifiers
            if ((record.getFlags() & ENTRY_MASK) > 0)
            {
                // set up style information
                // The style is looked up only when the index changes; consecutive records usually
                // share a style.
                if (record.getStyleIndex() != currentStyleIndex)
                {
                    // retrieve current style
                    currentStyle = list.getStyle(record);
                    currentStyleIndex = record.getStyleIndex();
                    styleReassigned = true;
                }

                // skip styles with either of the 0x30 flags set
                if ((currentStyle.getDrawFlags() & 0x30) > 0)
                {
                    continue;
                }

                // check object
                boolean select = currentStyle.getLinkId() != 0 && list.getLinkInfo(currentStyle) != null && list.getLinkInfo(currentStyle).isEnabled();
                DrawableRecord object = list.readObject(store, record);

                // check whether node entry has changed
                DrawAttributes base = list.getAttributes(currentStyle);
                // Modifier entries are cached by index in the same way as styles.
                if (currentNodeIndex != store.getModifierIndex())
                {
                    // retrieve current node entry
                    currentNodeIndex = store.getModifierIndex();
                    nodeEntry = getDisplayList().getModifier(currentNodeIndex);
                    newNode = true;
                }

                // initialize geometry
                geometry.begin(select, base, nodeEntry != null ?
                    nodeEntry.getModifier() : null);

                // draw object
                object.draw(geometry);

                // get the produced geometry
                Pan2DGeometry segment = geometry.getGeometry();

                // skip records that produced no geometry
                if (segment == null)
                {
                    // A record that draws nothing is skipped, and the loop moves on to the next
                    // one.
                    continue;
                }

                // update layer information when style or node entry changed
                if (newNode || styleReassigned)
                {
                    // retrieve layer information
                    layer.set(currentStyle);
                    if (nodeEntry != null)
                    {
                        // The modifier result replaces layer, so later resets through set act on
                        // the returned object.
                        layer = list.applyModifier(layer, nodeEntry);
                    }
                    newNode = false;
                    styleReassigned = false;
                }

                // set layer index
                segment.setLayerIndex(layer.getLayerIndex());
                (nextGeometry) = segment;
                // Stop at the first usable geometry; the cursor stays after it for the next call.
                break;
            }
        }
    }

    /**
     * Returns whether there are more elements to enumerate.
     *
     * @return whether there are more elements to enumerate
     */
    @Override
    public boolean hasMoreElements()
    {
        return (nextGeometry != null);
    }

    /**
     * Returns the next entry.
     *
     * @return next geometry
     */
    @Override
    public Object nextElement()
    {
        // save current geometry
        Pan2DGeometry geometry = nextGeometry;

        // try to advance
        (nextGeometry) = null;
        // nextGeometry was cleared first, so if advance fails or finds nothing, the enumeration
        // reports no more elements.
        try
        {
            // advance to next record
            advance();
            return geometry;
        }
        catch (Exception e)
        {
            throw new NoSuchElementException(e.toString());
        }
    }

    /**
     * Returns the first geometry buffer, creating it if necessary.
     *
     * @return forward buffer
     */
    private GeometryBuilder forwardBuffer()
    {
        // create buffer if necessary
        if (forwardGeometry == null)
        {
            // Each builder has its own pool, so geometries from the two buffers do not share
            // storage.
            forwardGeometry = new GeometryBuilder(
                                    new Pan2DGeometryPool());
        }

        // return buffer
        return forwardGeometry;
    }

    /**
     * Returns the second geometry buffer, creating it if necessary.
     *
     * @return backward buffer
     */
    private GeometryBuilder backwardBuffer()
    {
        // create buffer if necessary
        if (backwardGeometry == null)
        {
            backwardGeometry = new GeometryBuilder(
                                     new Pan2DGeometryPool());
        }

        // return buffer
        return backwardGeometry;
    }
}
