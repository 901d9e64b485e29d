/*
 * Holds the measurements of one mesh model: its overall area, perimeter and centroid, plus
 * per-entity records that each pair a short with a double. read fills all of this from a
 * ConvertedInputStream and then clears the pending flag. When the model has a MeasureStore, the
 * raw record bytes are copied into it at the model's current store offset and later read back by
 * byte position under the model's lock. Without a store, the records are parsed into parallel
 * in-memory lists. The entity accessors throw IllegalStateException until read has run, and fall
 * back to values computed by MeshTopology or the model when no stored record applies.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.GeomContainer;
import com.melsanor.geom3d.GeomException;
import com.melsanor.geom3d.MeasureProvider;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.MeasureStore;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;

// Referenced classes of package com.melsanor.geom3d.mesh:
//            MeshModel, MeshTopology

public class MeshProperties
    implements MeasureProvider
{
    /**
     * Set by read; getArea returns it only once read has finished.
     */
    private double area;
    private double perimeter;
    private PAN_CtlPoint centroid;
    private MeshModel model;
    /**
     * Byte offset in the model's MeasureStore where the first record block was copied; stays -1
     * until read copies a block there.
     */
    private int shortOffset;
    /**
     * Byte offset of the second block, placed directly after the first (shortOffset plus the first
     * block's byte size); -1 until set.
     */
    private int doubleOffset;
    /**
     * Number of 10-byte records in the first block; every entity accessor consults stored records
     * only while this is positive.
     */
    private int shortCount;
    private int altShortCount;
    /**
     * In-memory copies of the first block's records as two parallel lists, index for index; filled
     * only when the model had no MeasureStore during read.
     */
    private ArrayList shortValues;
    private ArrayList doubleValues;
    /**
     * Parallel lists for the second block's records, used the same way as shortValues and
     * doubleValues.
     */
    private ArrayList altShortValues;
    private ArrayList altDoubleValues;
    /**
     * Cleared in read's finally block, so it becomes false whether the stream read succeeded or
     * failed.
     */
    private boolean pending;

    /**
     * The container must be a MeshModel, otherwise the cast throws ClassCastException.
     */
    public MeshProperties(GeomContainer geomcontainer)
    {
        area = 0.0D;
        perimeter = 0.0D;
        centroid = null;
        shortOffset = -1;
        doubleOffset = -1;
        shortCount = 0;
        altShortCount = 0;
        shortValues = null;
        doubleValues = null;
        altShortValues = null;
        altDoubleValues = null;
        pending = true;
        model = (MeshModel) geomcontainer;
    }

    @Override
    public double getArea()
        throws GeomException, IllegalStateException
    {
        if(isPending())
            throw new IllegalStateException("Area not yet availble");
        else
            return area;
    }

    /**
     * Returns the stored value without the pending check that getArea makes; it is 0 until read
     * sets it.
     */
    @Override
    public double getPerimeter()
        throws GeomException, IllegalStateException
    {
        return perimeter;
    }

    /**
     * Copies the centroid into the caller's point, or into a new one when null; if no centroid was
     * read, the point comes back unchanged.
     */
    @Override
    public PAN_CtlPoint getCentroid(PAN_CtlPoint panctlpoint)
        throws GeomException, IllegalStateException
    {
        if(null == panctlpoint)
            panctlpoint = new PAN_CtlPoint();
        if(null != centroid)
            panctlpoint.setPoint(centroid);
        return panctlpoint;
    }

    /**
     * Fills the given array, or a new 3x3 one, entirely with zeros; no inertia values are kept
     * here.
     */
    @Override
    public double[][] getInertiaMatrix(double adouble[][])
        throws GeomException, IllegalStateException
    {
        if(null == adouble)
            adouble = new double[3][3];
        for(int i = 0; i < 3; i++)
        {
            for(int j = 0; j < 3; j++)
                adouble[i][j] = 0.0D;

        }

        return adouble;
    }

    /**
     * Wraps the model's axis range as an oriented range, reusing the caller's object when one is
     * supplied.
     */
    @Override
    public PAN_CtlOrientedRange getBounds(PAN_CtlOrientedRange panctlorientedrange)
        throws GeomException, IllegalStateException
    {
        PAN_CtlRange panctlrange = null;
        panctlrange = model.getRange(null);
        if(null != panctlorientedrange)
            panctlorientedrange.setRange(panctlrange);
        else
            panctlorientedrange = new PAN_CtlOrientedRange(panctlrange);
        return panctlorientedrange;
    }

    /**
     * Vertex i is answered with the midpoint of edge i, as computed by the model's geometry.
     */
    @Override
    public PAN_CtlPoint getVertex(int i, PAN_CtlPoint panctlpoint)
        throws IllegalStateException
    {
        return model.getGeometry().getEdgeMidpoint(i, panctlpoint);
    }

    /**
     * Reads the short field of entity i's record in the second block, or the matching
     * altShortValues entry; yields 0 when there are no records or the index is past the list.
     * MeshTopology.getEdgeKind maps this value to an edge kind.
     */
    int getEntityShort(int i)
        throws IllegalStateException
    {
        int j = 0;
        if(isPending())
            throw new IllegalStateException("Area not yet availble");
        if(shortCount > 0)
        {
            // Converts the 1-based entity number to a 0-based record index, so entity 1 reads the
            // record at doubleOffset + 0.
            i--;
            MeasureStore measurestore = getMeasureTable();
            if(null != measurestore)
                j = readShortMeasure(measurestore, doubleOffset, i);
            else
            if(null != altShortValues && i < altShortValues.size())
                j = ((Short)altShortValues.get(i)).shortValue();
        }
        return j;
    }

    /**
     * Resolves an edge length in priority order: first an arc length when the geometry reports
     * edge kind 3, then the double of the stored second-block record, then a length summed from
     * the vertices by MeshTopology. Models that are not meshes answer directly through
     * getElementLength.
     */
    double getEdgeLength(int i)
        throws IllegalStateException
    {
        if(isPending())
            throw new IllegalStateException("Area not yet availble");
        int j = i - 1;
        if(model.isMesh())
        {
            if(model.getGeometry().getEdgeKind(i) == 3)
            {
                VueArcInfo vuearcinfo = model.getGeometry().getArcInfo(i);
                if(null != vuearcinfo)
                    return vuearcinfo.getMajorAxis(null).norm() * (vuearcinfo.getEndAngle() - vuearcinfo.getStartAngle());
            }
            if(shortCount > 0)
            {
                MeasureStore measurestore = getMeasureTable();
                if(null != measurestore)
                    return readDoubleMeasure(measurestore, doubleOffset, j);
                if(null != altDoubleValues && j < altDoubleValues.size())
                    return ((Double)altDoubleValues.get(j)).doubleValue();
            }
            return ((MeshTopology)model.getGeometry()).getEdgeLength(i);
        }
        return model.getElementLength(i);
    }

    /**
     * Same fallback order as getEdgeLength but without the arc case: the double of record i-1 in
     * the first block or in doubleValues, else the sum of element areas from MeshTopology.
     */
    double getFaceArea(int i)
        throws IllegalStateException
    {
        if(isPending())
            throw new IllegalStateException("Area not yet availble");
        int j = i - 1;
        if(model.isMesh())
        {
            if(shortCount > 0)
            {
                MeasureStore measurestore = getMeasureTable();
                if(null != measurestore)
                    return readDoubleMeasure(measurestore, shortOffset, j);
                if(null != doubleValues && j < doubleValues.size())
                    return ((Double)doubleValues.get(j)).doubleValue();
            }
            return ((MeshTopology)model.getGeometry()).getFaceArea(i);
        }
        return model.getElementArea(i);
    }

    /**
     * Short field of entity i's first-block record; MeshTopology.getKind switches on this value.
     */
    int getEntityCount(int i)
        throws IllegalStateException
    {
        int j = 0;
        if(isPending())
            throw new IllegalStateException("Area not yet availble");
        i--;
        if(shortCount > 0)
        {
            MeasureStore measurestore = getMeasureTable();
            if(null != measurestore)
                j = readShortMeasure(measurestore, shortOffset, i);
            else
            if(null != shortValues && i < shortValues.size())
                j = ((Short)shortValues.get(i)).shortValue();
        }
        return j;
    }

    /**
     * Type 8 gives the edge length and type 7 the face area of 1-based entity j; any other type
     * logs an error and yields 0.
     */
    @Override
    public double getMeasure(int i, int j)
        throws IllegalStateException
    {
        double d = 0.0D;
        switch(i)
        {
        case 8: // '\b'
            d = getEdgeLength(j);
            break;

        case 7: // '\007'
            d = getFaceArea(j);
            break;

        default:
            Messages.error("Failed to get entity measure: Bad type");
            break;
        }
        return d;
    }

    /**
     * One entry starts with a flag. If the flag is set, it holds a short and a double, then a
     * group count, and each group holds its own count of short/double pairs that go into the alt
     * lists. If the flag is clear, only a short follows, and -1 is stored as its double. The lists
     * must already exist or add throws NullPointerException.
     */
    private boolean readEntry(ConvertedInputStream convertedinputstream)
        throws IOException
    {
        if(convertedinputstream.readBoolean())
        {
            shortValues.add(Short.valueOf(convertedinputstream.readShort()));
            doubleValues.add(Double.valueOf(convertedinputstream.readDouble()));
            int i = convertedinputstream.readInt();
            short word0 = 0;
            double d = 0.0D;
            for(int j = 0; j < i; j++)
            {
                int k = convertedinputstream.readInt();
                for(int l = 0; l < k; l++)
                {
                    word0 = convertedinputstream.readShort();
                    d = convertedinputstream.readDouble();
                    altShortValues.add(Short.valueOf(word0));
                    altDoubleValues.add(Double.valueOf(d));
                }

            }

        } else
        {
            shortValues.add(Short.valueOf(convertedinputstream.readShort()));
            doubleValues.add(Double.valueOf(-1D));
        }
        return true;
    }

    private MeasureStore getMeasureTable()
    {
        // Fetched from the model on every access, so the store in use at read time decides where
        // values are looked up.
        return model.getMeasureStore();
    }

    // Each stored record is a short followed by a double (10 bytes).
    private short readShortMeasure(MeasureStore measurestore, int i, int j)
    {
        // Record j of a block at byte offset i starts at i + 10*j; for example, j = 3 in a block
        // at 100 reads its short at byte 130. Returns -1 when there is no store or the read fails.
        short word0 = -1;
        if(null != measurestore)
            synchronized(model.getLock())
            {
                // The model's lock is held so that positioning the stream and reading from it
                // happen as one step relative to other users of the store.
                try
                {
                    ConvertedInputStream convertedinputstream = measurestore.getStream(i + j * 10);
                    word0 = convertedinputstream.readShort();
                }
                catch(Exception exception1)
                {
                    Messages.error("Failed to get measurement value");
                }
            }
        return word0;
    }

    private double readDoubleMeasure(MeasureStore measurestore, int i, int j)
    {
        // The double follows the record's 2-byte short, so it sits at i + 10*j + 2; for example, j
        // = 3 at base 100 reads from byte 132. Returns -1 when there is no store or the read
        // fails.
        double d = -1D;
        if(null != measurestore)
            synchronized(model.getLock())
            {
                try
                {
                    ConvertedInputStream convertedinputstream = measurestore.getStream(i + j * 10 + 2);
                    d = convertedinputstream.readDouble();
                }
                catch(Exception exception1)
                {
                    Messages.error("Failed to get measurement value");
                }
            }
        return d;
    }

    /**
     * Stream layout: a presence flag; if it is set, the area, the centroid, and a flagged optional
     * perimeter follow. After those come the first block's byte size and records, then the second
     * block's byte size and records. Sizes count bytes of 10-byte records, so the record count is
     * size / 10.
     */
    @Override
    public boolean read(ConvertedInputStream convertedinputstream)
    {
        try
        {
            if(convertedinputstream.readBoolean())
            {
                area = convertedinputstream.readDouble();
                centroid = convertedinputstream.readPoint(centroid);
                if(convertedinputstream.readBoolean())
                    perimeter = convertedinputstream.readDouble();
                MeshModel meshmodel = model;
                MeasureStore measurestore = meshmodel.getMeasureStore();
                // With a store, both blocks are copied raw starting at the model's current store
                // offset. addStoreSize then advances that offset by the bytes used, so the next
                // entry lands after them.
                if(null != measurestore)
                    synchronized(meshmodel.getLock())
                    {
                        int i = convertedinputstream.readInt();
                        int j = i;
                        if(i > 0)
                        {
                            shortOffset = meshmodel.getStoreOffset();
                            // For example, a 50-byte first block holds 5 records, and doubleOffset
                            // becomes shortOffset + 50.
                            shortCount = i / 10;
                            measurestore.write(convertedinputstream, i, shortOffset);
                            doubleOffset = shortOffset + i;
                            int k = convertedinputstream.readInt();
                            altShortCount = k / 10;
                            if(k > 0)
                            {
                                j += k;
                                measurestore.write(convertedinputstream, k, doubleOffset);
                            }
                            // Pad the stored block
                            int l = j % 8;
                            // Appends j % 8 bytes at the store's end with a null source. For
                            // example, blocks of 50 and 20 bytes total 70; the remainder is 6, so
                            // 6 bytes are written and 76 is added to the store size.
                            if(l > 0)
                            {
                                measurestore.write(null, l, measurestore.getSize());
                                j += l;
                            }
                        }
                        // Runs even when the first size is 0, adding 0; in that case the second
                        // block's size is never read from the stream.
                        meshmodel.addStoreSize(j);
                    }
                else
                {
                    // Without a store, the records are parsed into the parallel lists in stream
                    // order, one short then one double per record.
                    int i = convertedinputstream.readInt();
                    if(i > 0)
                    {
                        shortCount = i / 10;
                        shortValues = new ArrayList();
                        doubleValues = new ArrayList();
                        int l = 0;
                        do
                        {
                            if(l >= shortCount)
                                break;
                            short word2 = convertedinputstream.readShort();
                            double d1 = convertedinputstream.readDouble();
                            shortValues.add(Short.valueOf(word2));
                            doubleValues.add(Double.valueOf(d1));
                            l++;
                        } while(true);
                        // As in the store branch, the second block's size is read only after a
                        // non-empty first block.
                        i = convertedinputstream.readInt();
                        if(i > 0)
                        {
                            altShortCount = i / 10;
                            altShortValues = new ArrayList();
                            altDoubleValues = new ArrayList();
                            int i1 = 0;
                            do
                            {
                                if(i1 >= altShortCount)
                                    break;
                                short word3 = convertedinputstream.readShort();
                                double d2 = convertedinputstream.readDouble();
                                altShortValues.add(Short.valueOf(word3));
                                altDoubleValues.add(Double.valueOf(d2));
                                i1++;
                            } while(true);
                        }
                    }
                }
            }
        }
        catch(IOException ioexception)
        {
            // A stream failure is logged and still reports true; the finally block then clears
            // pending, so the accessors work on whatever was read before the failure.
            Messages.error("Failed to read mass prop.", ioexception);
            return true;
        }
        finally
        {
            pending = false;
        }
        return true;
    }

    @Override
    public boolean isPending()
    {
        return pending;
    }
}
