package com.melsanor.geom3d.pmi;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeomCurve;
import com.melsanor.geom3d.GeomShape;
import com.melsanor.geom3d.GeometryContext;
import com.melsanor.geom3d.PmiFilter;
import com.melsanor.geom3d.Tesselator;
import com.melsanor.geom3d.mesh.AttributeTable;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.IntIterator;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
* Parses and holds the PMI primitives of an entity and supplies
* enumerations over them.
* The primitives are kept in a byte array which is read back through a
* ConvertedInputStream whenever a primitive is needed.
*/
class PmiEntity implements GeomShape, GeomCurve {

  /** The entity id. */
  private int entityId = 0;

  /** Whether we have loaded the geometry or not. */
  private boolean loaded = false;

  /** the primitive count. */
  private int primitiveCount = 0;

  /** Stream over the packaged primitives. */
  ConvertedInputStream stream = null;

  /** The current primitive. */
  private GeometryPrimitive current = null;

  /** the total length. */
  private int totalLength = 0;

  /** The current range. */
  private PAN_CtlRange currentRange = null;

  /** The alternate range. */
  private PAN_CtlRange alternateRange = null;

  /** The default range. */
  private PAN_CtlRange defaultRange = null;

  /** The top level flag. */
  private boolean topLevel = true;

  /** The range key. */
  private int rangeKey = -1;

  /** Copies of the primitives that are kept around, by index. */
  private IntHashtable primitiveCache = null;

  /** The base point. */
  private PAN_CtlPoint basePoint = null;

  /** The second point. */
  private PAN_CtlPoint secondPoint = null;

  /** The normal. */
  private PAN_CtlPoint normalPoint = null;

  /** The attribute table. */
  private AttributeTable mesh = null;

  /** The character outlines, by key. */
  private IntHashtable outlineTable = null;

  /** The offsets[] array for indexing primitives. */
  private long[] offsets = null;

  /** Holds the validity value. */

  private boolean valid = true;

  /** Holds the attachment test indicator. */

  private boolean flagOne = false;

  /** Holds the boundedness test indicator. */

  private boolean flagTwo = false;

  /** Holds the closedness test indicator. */

  private boolean flagThree = false;

  private static final int DEFAULT_CODE = 0;

  /** The color. */
  private Color color = null;

  /** Time at which the entity was created or last loaded. */
  private long loadTime;

  /** An enumeration without elements. */
  private static Enumeration EMPTY = new Enumeration() {
    @Override
    public boolean hasMoreElements() {
      return false;
    }
    @Override
    public Object nextElement() throws NoSuchElementException {
      throw new NoSuchElementException("Out of enumeration scoop");
    }
  };

  /** Type codes used when no indices are given. */
  private static final int[] DEFAULT_CODES = {2, 1, 4, 3};

  /** Whether the entity is dirty or not. */
  private boolean dirty = false;

  /**
   * Constructor for PmiEntity.
   * @param entityId int
   * @param outlineTable IntHashtable
   */
  public PmiEntity(int entityId, IntHashtable outlineTable) {
    this.entityId = entityId;
    this.outlineTable = outlineTable;
    stampLoadTime();
  }
  
  /**
   * getTypeCode
   * @return int the entity id
   */
  @Override
  public int getTypeCode() {
    return entityId;
  } // getTypeCode()
  
  /**
   * getSubTypeCount
   * @return int always 2
   */
  @Override
  public int getSubTypeCount() {
    return 2;
  } // getSubTypeCount()
  
  /**
   * reset
   * This allows the geometry to be reused when it is invalidated.
   */
  @Override
  public void reset() {
    loaded = false;
    topLevel = true;
    currentRange = null;
    alternateRange = null;
    defaultRange = null;
    totalLength = 0;
    primitiveCount = 0;
    basePoint = null;
    current = null;
    secondPoint = null;
    normalPoint = null;
    primitiveCache = null;
    flagOne = flagTwo = flagThree = false;
  } // reset()

  /**
   * getStyle
   * @return GeomCurve this entity
   */
  @Override
  public GeomCurve getStyle() {
    return this;
  } // getStyle()

  /**
   * getMarkup
   * @return Evaluator always null
   */
  @Override
  public Evaluator getMarkup() {
    return null;
  } // getMarkup()

  /**
   * getAttribute
   * For getting a constant value of an attribute
   * @param tag int The attribute tag.
   * @return Object The attribute.
   */
  @Override
  public Object getAttribute(int tag) { 
    return (null == mesh) ? null : mesh.getAttributeValue(tag);
  } // getAttribute()

  /**
   * getIndexOf
   * For getting the index of an attribute of the current primitive.
   * @param name Object The attribute tag
   * @param key int not used
   * @return int The selected attribute index
   */
  @Override
  public int getIndexOf(Object name, int key) { 
    int index = 0;
    if (name == null) {
      return index;
    }
    AttributeTable mesh = this.mesh;
    GeometryPrimitive current = this.current;
    if ((mesh != null) && (current != null)) {
        // The index depends on the attribute key of the current primitive, so the result changes
        // as enumeration moves current.
        index =
                mesh.lookupAttributeIndex(name, current.getUid());
    }
    return index;
  } // getIndexOf()

  /**
   * getValueOf
   * For getting a constant value of an attribute looked up by its tag.
   * @param tag The attribute tag.
   * @param index passed on to getIndexOf
   * @return Object The attribute.
   */
  @Override
  public Object getValueOf(Object tag, int index) { 
    index = getIndexOf(tag, index);
    // 0 from getIndexOf means no match, so null is returned instead of calling getAttribute.
    return (index == 0) ? null : getAttribute(index);
  } // getValueOf()
  
  /**
   * getFlags
   * @return int always 0
   */
  @Override
  public int getFlags() {
    return 0;
  } // getFlags()

  /**
   * isHidden
   * @return boolean the valid flag
   */
  @Override
  public boolean isHidden() {
    return valid;
  } // isHidden()

  /**
   * getRange
   * @param ctlRange PAN_CtlRange
   * @return PAN_CtlRange
   */
  @Override
  public PAN_CtlRange getRange(PAN_CtlRange ctlRange) {
    return isVisible() ?
      computeRange(ctlRange, 0, null, false) :
      null;
  } // getRange()

  /**
   * getFirstPoint
   * @return PAN_CtlPoint the base point read from the stream
   */
  @Override
  public PAN_CtlPoint getFirstPoint() {
    return basePoint;
  } // getFirstPoint()

  /**
   * getSecondPoint method.
   * @return PAN_CtlPoint the first axis point, if one was read
   */
  @Override
  public PAN_CtlPoint getSecondPoint() {
    return secondPoint;
  } // getSecondPoint()

  /**
   * getThirdPoint
   * @return PAN_CtlPoint the second axis point, if one was read
   */
  @Override
  public PAN_CtlPoint getThirdPoint() {
    return normalPoint;
  } // getThirdPoint()

  /**
   * tesselate
   * Tesselates the current primitive.
   * @param sink Tesselator
   */
  @Override
  public void tesselate(Tesselator sink) {
    current.tesselate(sink);
  } // tesselate()
  
  /**
   * getIndexCount
   * @param type int
   * @return the index count of the current primitive
   */
  @Override
  public int getIndexCount(int type) {
      return current.getIndexCount(type);
  } // getIndexCount()

  /**
   * getCurrentCount
   * @return int the child count of the current primitive, or 0
   */
  public int getCurrentCount() {
    return (null == current) ? 0 : current.getChildCount();
  } // getCurrentCount()
  
  /**
   * getVertexIterator
   * @return IntIterator over the children of the current primitive.
   */
  @Override
  public IntIterator getVertexIterator() {
    return Util.succession(0, getCurrentCount());
  } // getVertexIterator()

   /**
   * getLevel
   * @return int the summed item count of the loaded primitives
   */
  @Override
  public int getLevel() {
    return totalLength;
  } // getLevel()
  
  /** 
   * getCurrentSize
   * @return int the item count of the current primitive, or 0
   */
  private int getCurrentSize() {
    return (null == current) ? 0 : current.getItemCount();
  } // getCurrentSize()

  /**
   * getBounds
   * @return IntIterator over the items of the current primitive
   */
  @Override
  public IntIterator getBounds() {
    return Util.succession(0, getCurrentSize());
  } // getBounds()
  
  /**
   * isPickable
   * @return boolean true
   */
  @Override
  public final boolean isPickable() {
    return true;
  } // isPickable()

  /**
   * fillFirstPoint
   * Fills the point with the first point of the current primitive.
   * The point will be created if null.
   * @param loc PAN_CtlPoint
   * @return The returned point
   */
  private PAN_CtlPoint fillFirstPoint(PAN_CtlPoint loc) {
    if (loc == null) {
      loc = new PAN_CtlPoint();
    }
    return current.fillFirst(loc);
  } // fillFirstPoint()

  /**
   * fillSecondPoint
   * Fills the point with the second point of the current primitive.
   * The point will be created if null.
   * @param loc   PAN_CtlPoint
   * @return The returned point
   */
  private PAN_CtlPoint fillSecondPoint(PAN_CtlPoint loc) {
    if (loc == null) {
      loc = new PAN_CtlPoint();
    }
    return current.fillSecond(loc);
  } // fillSecondPoint()

/**
 * fillThirdPoint method.
 * @param loc   PAN_CtlPoint
 * @return The returned point
 */
private PAN_CtlPoint fillThirdPoint(PAN_CtlPoint loc) {
  if (loc == null) {
    loc = new PAN_CtlPoint();
  }
  return current.fillThird(loc);
  } // fillThirdPoint()
  
  /**
 * getBoundsFor
 * @param marker int
 * @return IntIterator of the current primitive for the marker
 */
  @Override
  public IntIterator getBoundsFor(int marker) {
    return current.getBoundsFor(marker);
  } // getBoundsFor()
  
  /**
  * getPoint
  * Gets a point of the current primitive.
  * If the point is not initialised it will be.
  * @param index int
  * @param result PAN_CtlPoint
  * @return The returned point
  */
  @Override
  public PAN_CtlPoint getPoint(int index, PAN_CtlPoint result) {
    if (result == null) {
      result = new PAN_CtlPoint();
    }
    current.getPoint(index, result);
    return result;
  } // getPoint()

  /**
   * readFrom
   * Reads the outlines, the header data and the packaged primitives
   * from the stream, and loads the primitives.
   * @param cis ConvertedInputStream
   * @return boolean
   */
  @Override
  public boolean readFrom(ConvertedInputStream cis) {
    PrimitiveFactory factory = null;
    // All range state and the cache are cleared before parsing, because a failed read returns
    // false part way through.
    alternateRange = currentRange = defaultRange = null;
    topLevel = true;
    primitiveCache = null;
    totalLength = 0;
    primitiveCount = 0;
    offsets = null;
    // valid stays false unless a type-7 primitive or an empty range collection sets it.
    valid = false;
    try {
      // Read from stream the outlines of the characters
      // needed for the text in this object.
      // They will be indexed via a hash table
      int count1 = cis.readInt();
      // Outline section: a list of font categories, each holding its own count of characters with
      // their outline data.
      for (int j = 0; j < count1; j++) {
        // read font category and size
        int category = cis.readInt();
        int size = cis.readInt();
        for (int i = 0; i < size; i++) {
          char name = cis.readChar();
          int tLength = cis.readInt();
          CharOutline outline = new CharOutline(name, category);
          // The int read before each outline gives its length, which is passed to readOutline. A
          // failed outline ends the whole read with false.
          if (!outline.readOutline(cis, tLength)) {
            Messages.error("Could not read the outline announced "
                           + "by the server for char '" + name + "'");
            return false;
          }
          // Outlines are shared through outlineTable; an existing key keeps its first outline.
          if (outlineTable.get(outline.getKey()) == null) {
           outlineTable.put(outline.getKey(), outline);
          } else {
           Messages.debugMsg("VCET sent us an outline we had already received !");
          }
        }
      }


      // read primitive count, primitive length, and color
      int count = cis.readInt();                  // primitiveCount
      int length = cis.readInt();                 // primitive length

      if (count == 0) {
        Messages.debugMsg("No primitives, blank geometry");
      } else {
        Messages.debugMsg("Going to load " + count  + " primitives of size "
                          + length);
      }
      int color = cis.readInt();
      // -1 means no color, and the color field then keeps its previous value.
      if (color != -1) {
        this.color = new Color(Util.winToJRGB(color));
      }
      
      // read the base point and, if flagged, the two axis points
      basePoint = cis.readPoint(basePoint);
      // 1 means that secondPoint and normalPoint follow; any other value leaves the points from a
      // previous read in place.
      int havePlane =cis.readInt();
      if (havePlane==1) {
        secondPoint = cis.readPoint(secondPoint);
        normalPoint = cis.readPoint(normalPoint); 
      }

      // skip the view definitions
      int viewCount = cis.readInt();
      // View records are read field by field only to move the stream past them. The order and
      // types must match the stream layout exactly, or every later read is misaligned.
      for (int i=0; i<viewCount; i++) {
        int  vsize = cis.readInt();
        for (int k=0; k<vsize; k++){
             cis.readInt();
        }
        cis.readInt();
        cis.readPoint();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readByte();
        cis.readByte();
        cis.readBoolean();
        cis.readPoint();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readDouble();
        cis.readInt();

     }
     // Further header fields that are read and discarded, again only to keep the stream aligned.
     cis.readInt();
     cis.readInt();
     cis.readDouble();
     cis.readInt();
     cis.readPoint();
     cis.readByte();
     cis.readByte();
      // skip the associated view indices
     int ixv = cis.readInt();  // get count
     for (int k=0; k<ixv; k++) {
         cis.readInt();
      }

      // read the packaged primitives into a byte array stream and create a
      // ConvertedInputStream to fetch them
      cis.readInt();
      byte[] prims = readPackagedBytes(cis, length);
      ByteArrayInputStream tempStream = new ByteArrayInputStream(prims);
      // The byte array stream lets primitives be re-read by offset after cis has moved on; the
      // conversion setting of cis is kept.
      stream = new ConvertedInputStream(tempStream, cis.isConverted());
      if (count>0) {
        factory = new PrimitiveFactory();
        loadPrimitives(count, factory);
      }

      // read the attribute table
      int attributeCount = cis.readInt();
      if (attributeCount > 0) {
        mesh = new AttributeTable(attributeCount);
        mesh.readAttributes(cis);
      }
    } catch (IOException ex) {
      Messages.error("Error reading in PMI Entity ", ex);
      return false;
    }
    loaded = true;
    // A range is only computed when primitives were present. topLevel, as set by loadPrimitives,
    // decides which cached range receives it.
    if (null != factory) {
      PAN_CtlRange r = computeRange(null, 0, factory, false);
      if (topLevel) {
        defaultRange = r;
      } else {
        currentRange  = r;
      }
    }
    stampLoadTime();
    return loaded;
  } // readFrom()

  /**
   * readPackagedBytes
   * Reads the given number of bytes in blocks, so that memory grows only
   * with the data actually present in the stream.
   * @param cis ConvertedInputStream
   * @param length int
   * @return byte[]
   * @throws IOException if the length is negative or the stream ends early
   */
  private static byte[] readPackagedBytes(ConvertedInputStream cis, int length)
      throws IOException {
    // A negative length would otherwise make the loop never run and silently produce an empty
    // array.
    if (length < 0) {
      throw new IOException("Invalid primitive length " + length);
    }
    // At most 8 KB is allocated up front, so a large announced length does not reserve memory
    // before the data arrives; readFully fails at end of stream.
    int blockSize = Math.min(length, 8192);
    ByteArrayOutputStream out = new ByteArrayOutputStream(blockSize);
    byte[] buffer = new byte[blockSize];
    int remaining = length;
    while (remaining > 0) {
      int n = Math.min(remaining, buffer.length);
      // The final partial block gets an exact-size buffer, because readFully fills the whole
      // array.
      if (n != buffer.length) {
        buffer = new byte[n];
      }
      cis.readFully(buffer);
      out.write(buffer, 0, n);
      remaining -= n;
    }
    return out.toByteArray();
  } // readPackagedBytes()

  /**
   * isVisible
   * Returns true if the entity has been loaded and if the stream is present
   *
   * @return boolean
   */
  @Override
  public boolean isVisible() {
    return loaded && (stream != null);
  } // isVisible()

  /**
 * isValid
 * @return boolean true when getLevel() is 0
 * @see #getLevel()
 */
@Override
public boolean isValid() {
  // Valid means the total item count of the loaded primitives is zero.
  return (getLevel() == 0);
 } // isValid()

/**
 * isSelectable
 * @return boolean true when no primitives were loaded
 */
 @Override
 public boolean isSelectable() {
   boolean result = false;
   if (primitiveCount <= 0) {
     result = true;
   }
   return result;
 }
 
  /**
   * intersects
   * Runs an intersection finder over all primitives of the context.
   * @param loc1 PAN_CtlPoint the start of the Ray.
   * @param loc2 PAN_CtlPoint the end of the Ray.
   * @param zero double tolerance
   * @param segments  List outgoing list of intersections
   * @param context GeometryContext
   * @return boolean false if the geometry isn't loaded, else true
   */
  @Override
  public synchronized boolean intersects(PAN_CtlPoint loc1, PAN_CtlPoint loc2,
                         double zero, List segments, GeometryContext context) {
    if (!isVisible()) {
      return false;
    }
    int hitCount = 0;
    int depth = 0;
    Enumeration primitives = getEnumerationFor(context.getPmiData(), null);
    IntersectionFinder intersector = new IntersectionFinder(getTypeCode(),
      loc1, loc2, zero, segments, this, context, primitives);
    while (primitives.hasMoreElements()) {
      GeometryPrimitive prim = (GeometryPrimitive) primitives.nextElement();
      if (null == prim) {
       continue;
      }
      // Each primitive is given a running hit number and a depth that increases by 2 per non-null
      // primitive.
      intersector.setHitCount(hitCount++);
      intersector.setDepthCount(depth);
      prim.accept(intersector);
      if (intersector.isHit()) {
      }
      depth += 2;
    }
    return true;
  } // intersect()

  /**
   * getWeight
   *
   * @param index index
   * @return the weight of the indexed primitive, or 0
   */
  @Override
  public synchronized double getWeight(int index) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
       return  prim.getWeight();
    } else {
      return 0.0;
    }
  } // getWeight()
  
  /**
   * getPointAt
   * @param index index
   * @param loc loc
   * @return the first point of the indexed primitive, or null
   */
  @Override
  public  PAN_CtlPoint getPointAt(int index, PAN_CtlPoint loc) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
       return  (loc == null) ? prim.fillFirst(new PAN_CtlPoint()) :
                   prim.fillFirst(loc);
    } else {
      return null;
    }
   } // getPointAt()


  /**
   * getPointCopyAt
   * @param index index
   * @param loc the second point
   * @return the second point of the indexed primitive, or null
   */
  @Override
  public  PAN_CtlPoint getPointCopyAt(int index, PAN_CtlPoint loc) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
       return (loc == null) ? prim.fillSecond(new PAN_CtlPoint()) :
                                        prim.fillSecond(loc);
    } else {
      return null;
    }
   } // getPointCopyAt()

  /* Order methods */

  /**
   * getOrderCount
   *
   * @param index index
   * @return 2 for type code 1, 3 for type code 2, else 0
   */
  @Override
  public  int getOrderCount(int index) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
      switch(prim.getTypeCode()) {
      case 1:
          return 2;
      case 2:
          return 3;
      default:
          return 0;
      }
    } else {
      return 0;
    }
   } // getOrderCount()

 /**
  * getArcInfo
  * If the indexed primitive is not an Arc then null is returned.
  * @param index index
  * @return VueArcInfo
  */
  @Override
  public VueArcInfo getArcInfo(int index) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim == null) {
      return null;
    }
    if (prim.getTypeCode() == 2) {
       return  (VueArcInfo)prim;
    }
    return null;
  } // getArcInfo()

  /**
   * getCurvePointD
   * @param index index
   * @param result PAN_CtlPoint
   * @return the third point of the indexed primitive, or null
   */
  @Override
  public  PAN_CtlPoint getCurvePointD(int index, PAN_CtlPoint result) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
       return  (result == null) ? prim.fillThird(new PAN_CtlPoint()) :
                                        prim.fillThird(result);
    } else {
      return null;
    }
  } // getCurvePointD()

  /**
   * getCurvePointE
   * @param index index
   * @param result PAN_CtlPoint
   * @return the fourth point of the indexed primitive, or null
   */
  @Override
  public  PAN_CtlPoint getCurvePointE(int index, PAN_CtlPoint result) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
       return
          (result == null)
          ? prim.fillFourth(new PAN_CtlPoint())
          : prim.fillFourth(result);
    } else {
      return null;
    }
  } // getCurvePointE()

  /**
   * getCurvePointF
   * @param index index
   * @param result PAN_CtlPoint
   * @return the fifth point of the indexed primitive, or null
   */
  @Override
  public  PAN_CtlPoint getCurvePointF(int index, PAN_CtlPoint result) {
    GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
        return  (result == null) ? prim.fillFifth( new PAN_CtlPoint()) : prim.fillFifth(result);
    }
    else {
      return  null;
    }
  } // getCurvePointF()
  
  /**
   * getCurvePointG
   * @param index index
   * @param result PAN_CtlPoint
   * @return the sixth point of the indexed primitive, or null
   */
  @Override
  public  PAN_CtlPoint getCurvePointG(int index, PAN_CtlPoint result) {
   GeometryPrimitive prim = loadPrimitive(index, null);
    if (prim != null) {
       return  (result == null) ? prim.fillSixth(new PAN_CtlPoint()) :
                                        prim.fillSixth(result);
    } else {
      return  null;
    }
   } // getCurvePointG()
   
   /**
    * getCurveOrder
    * @param index index
    * @return int
    */
   @Override
   public int getCurveOrder(int index) {
       return 0;
   } // getCurveOrder()
   
   /**
    * getCurveIterator
    * @param index index
    * @return IntIterator
    */
   @Override
   public IntIterator getCurveIterator(int index) {
       return null;
   } // getCurveIterator()
   
   /**
    * getCurveIndex
    * @param index index
    * @param bits bits
    * @return int
    */
   @Override
   public int getCurveIndex(int index, int bits) {
       return 0;
   } // getCurveIndex()
   
  /**
    * getCurveSegments
    * @param type type
    * @param bits bits
    * @return IntIterator
    */
   @Override
   public IntIterator getCurveSegments(int type, int bits) {
       return null;
   } // getCurveSegments()
   
  /**
    * getCurveStart
    * @param type type
    * @param bits bits
    * @return int
    */
   @Override
   public int getCurveStart(int type, int bits) {
       return 0;
   } // getCurveStart()

   /**
    * getCurveFlag
    * @param type type
    * @param bits bits
    * @return int
    */
   @Override
   public int getCurveFlag(int type, int bits) {
       return bits;
   } // getCurveFlag()
  
  /**
    * getCurveEnd
    * @param type int
    * @param bits int
    * @return int
    */
  @Override
  public int getCurveEnd(int type, int bits) {
      // For type 2 and bits 0 this gives 1 + 0 + 3 = 4.
      return 1 + bits + 3 * (type - 1);
  } // getCurveEnd()
  
  /**
   * isCurveClosed method.
   * @param type int
   * @return boolean
   */
 @Override
 public boolean isCurveClosed(int type) {
     return false;
 } // isCurveClosed()
 
 /**
  * isCurveOpen method.
  * @param type int
  * @return boolean
  */
@Override
public boolean isCurveOpen(int type) {
     return false;
} // isCurveOpen()

/**
 * getCurveKind method.
 * @param type type
 * @return int -1
 */
@Override
public int getCurveKind(int type) {
    return -1;
} // getCurveKind()
 
 /**
  * getCurvePointH
  * @param type type
  * @param result result
  * @return PAN_CtlPoint
  */
 @Override
 public  PAN_CtlPoint getCurvePointH(int type, PAN_CtlPoint result) {
     return null;
  } // getCurvePointH()

 /**
  * getCurvePointI
  * @param type type
  * @param result result
  * @return PAN_CtlPoint
  */
@Override
public  PAN_CtlPoint getCurvePointI(int type, PAN_CtlPoint result) {
        return null;
} // getCurvePointI()

 /**
  * getCurveLength
  * @param type type
  * @return double
  */
 @Override
 public synchronized double getCurveLength(int type) {
         return 0.0;
} // getCurveLength()
 
 
 /**
  * getCurveSegmentCount
  * @param type type
  * @return int
  */
@Override
public  int getCurveParamCount(int type) {
return -1;
} // getCurveParamCount()

 /**
  * getEnumerationFor
  * Resets the stream and enumerates the loaded primitives.
  * @param primitiveFactory The primitive factory
  * @param filter PmiFilter
  * @return Enumeration, or null if the geometry isn't loaded
  */
 @Override
 public Enumeration getEnumerationFor(PrimitiveFactory primitiveFactory,
  PmiFilter filter) {

  if (!isVisible()) {
    Messages.error("Getting the VuePMI primitive enumeration "
                   + "when geometry isn't loaded");
    return null;
  }
  try {
   // Rewinding lets the enumeration read primitives sequentially from index 0. A failed reset is
   // only logged, and the enumeration is still returned.
   stream.reset();
  } catch (IOException ex) {
   Messages.error("Error enumerating in PMI Entity ", ex);
  }
  // The enumeration covers primitiveCount primitives, nested ones included.
  return new PrimitivesEnumeration(primitiveFactory, primitiveCount, filter);
 } // getEnumerationFor()

 /**
  * getValueAt
  * Gets the attribute val.
  * @param tag Object
  * @param index int
  * @return Object
  */
 @Override
 public Object getValueAt(Object tag, int index) {
   // The tag and index are passed directly to the attribute table, without a lookup through the
   // current primitive.
   return mesh == null ? null : mesh.lookupAttribute(tag, index);
 } // getValueAt()

  /**
   * getRangeFor
   * @param range PAN_CtlRange
   * @param context GeometryContext
   * @param refresh boolean
   * @return PAN_CtlRange
   */
  @Override
  public PAN_CtlRange getRangeFor(PAN_CtlRange range, GeometryContext 
          context, boolean refresh) {
   return isVisible() ? computeRange(range,
                                  context.getKind(), context.getPmiData(),
                                  refresh)
                   : null;
  } // getRangeFor()

  /**
   * isAttached
   * @param context GeometryContext
   * @return boolean
   */
  @Override
  public boolean isAttached(GeometryContext context) {
    updateRange(context);
    return flagOne;
  } // isAttached()

  /**
   * isBounded 
   * @param context GeometryContext
   * @return boolean
   */
  @Override
  public boolean isBounded(GeometryContext context) {
    updateRange(context);
    return flagTwo;
  } // isBounded()

  /**
    * isClosed
    * @param context GeometryContext
    * @return boolean
    */
  @Override
  public boolean isClosed(GeometryContext context) {
    updateRange(context);
    return flagThree;
  } // isClosed()

  /**
   * updateRange
   * Recomputes the range when the context kind has changed.
   * @param context GeometryContext
   */
  private void updateRange(GeometryContext context) {
    int kind = context.getKind();
    // Flags and range are recomputed only when the kind differs from the last one used, so
    // repeated queries for the same kind reuse the flags.
    if (rangeKey != kind) {
       computeRange(currentRange, kind, context.getPmiData(), false);
       rangeKey = kind; 
   }
  } // updateRange()

 /**
  * computeRange
  * @param range PAN_CtlRange
  * @param kind int
  * @param factory PrimitiveFactory
  * @param refresh boolean
  * @return PAN_CtlRange
  */
 private PAN_CtlRange computeRange(PAN_CtlRange range, int kind,
          PrimitiveFactory factory, boolean refresh) {
  // A range is only computed when a factory is given; without one the cached ranges are returned
  // unchanged, or null if there are none.
  boolean compute = false;
  if (null != factory) {
    // Top-level entities keep a single default range. Nested ones keep an alternate range for
    // refresh calls and a current range, which is recomputed when the context kind changes.
    if (topLevel) {
     compute = defaultRange == null;
    } else if (refresh) {
     compute = null == alternateRange;
    } else {
     compute = (null == currentRange) || (rangeKey != kind);
    }
  }
  if (compute) {
   Enumeration eh = getEnumerationFor(factory, null);
   BoundsCollector collector =
    new BoundsCollector(eh, this, true, kind, defaultRange, refresh);
   while (eh.hasMoreElements()) {
    GeometryPrimitive prim = (GeometryPrimitive)eh.nextElement();
    prim.accept(collector);
   }
   flagOne = collector.hasEdgesFlag();
   flagTwo = collector.hasFacesFlag();
   flagThree = collector.hasSolidsFlag();
   // An empty collection marks the entity valid, just as a type-7 primitive does during loading.
   if (collector.isEmpty()) {
     valid = true;
   }
   defaultRange = collector.getCombinedRange(defaultRange);
   if (refresh) {
     alternateRange = collector.getRange(alternateRange);
   } else {
     currentRange = collector.getRange(currentRange);
   }
   // Recording the kind here keeps updateRange from recomputing for the same kind.
   rangeKey = kind;
  }
  // The chosen range is copied into the caller's range, or into a new one, so callers never hold
  // the cached object itself.
  return topLevel ?
    mergeRange(defaultRange, range) :
    refresh ?
     mergeRange(alternateRange, range) :
      mergeRange(currentRange, range);
 } // computeRange()

 /**
  * mergeRange
  * Copies the inner range into the given range, or into a new one.
  * @param innerRange PAN_CtlRange
  * @param range PAN_CtlRange
  * @return PAN_CtlRange
  */
 private PAN_CtlRange mergeRange(PAN_CtlRange innerRange, PAN_CtlRange range) {
  // A null inner range gives null even when the caller supplied a range, and that range is left
  // untouched.
  if (innerRange == null) {
   return null;
  } else if (range == null) {
   return  new PAN_CtlRange(innerRange);
  } else {
    range.setRange(innerRange);
    return range;
  }
 } // mergeRange()


 /**
  * loadPrimitive
  * loads a primitive.
  * @param index int
  * @param factory PrimitiveFactory
  * @return GeometryPrimitive
  */
 private GeometryPrimitive loadPrimitive(int index, PrimitiveFactory factory){
   GeometryPrimitive result = null;
   if (factory == null) {
     factory = new PrimitiveFactory();
   }
   // Index range check: the lower bound is not tested, so a negative index reaches offsets[index].
   if (isVisible() && primitiveCount > 0 && index < primitiveCount) {
     // The stored offset is passed with remove=true, so the stream is rewound and positioned
     // before reading.
     long offSet = offsets[index];
     result = readPrimitiveAt(index, factory, offSet, true, null);
   }
   return result;
 } // loadPrimitive()


  /**
   * getCachedPrimitive
   * @param index int
   * @return GeometryPrimitive
   */
  public GeometryPrimitive getCachedPrimitive(int index) {
    GeometryPrimitive primitive = null;
    if (primitiveCache != null) {
      primitive = (GeometryPrimitive) primitiveCache.get(index);
    }
    return primitive;
  } // getCachedPrimitive()

  /** Keeps a copy of the primitive if it is cacheable.
  * @param primitive GeometryPrimitive
  * @param index int
  */
 private void cachePrimitive(GeometryPrimitive primitive, int index) {
   // Only cacheable primitives are copied. The copy is made visible and is handed back in place of
   // reading from the stream from then on.
   if (primitive.isCacheable()) {
     if (primitiveCache == null) {
        // 11 entries at load factor 0.75 is the initial hashtable sizing.
        primitiveCache = new IntHashtable(11, 0.75f);
     }
     GeometryPrimitive cachedPrim = primitive.copy();
     cachedPrim.setVisible(true);
     primitiveCache.put(index, cachedPrim);
    }
  } // cachePrimitive()

 /**
  * loadPrimitives
  * reads the primitives and records their offsets
  * @param count int
  * @param factory PrimitiveFactory
  * @return int
  */
 private int loadPrimitives(int count,  PrimitiveFactory factory) {
  int result = 0;
  if (count > 0) {
   try {
     // Offsets are stream positions within the packaged byte array, so the stream must start at
     // its beginning.
     stream.reset();
       ArrayList indices = new ArrayList();
     result = readPrimitives(count, 0, factory, indices);
     // primitiveCount is the number actually read, including nested ones. A primitive the factory
     // cannot create is not counted and gets no offset.
     primitiveCount = result;
     if (result > 0) {
      offsets = new long[primitiveCount];
      Iterator elements = indices.iterator();
      // The elements.hasNext test guards against a list that is shorter than the count.
      for (int i = 0; i < result && elements.hasNext(); i++) {
        Long index = (Long)elements.next();
        offsets[i] = index.longValue();
      }
     }
    } catch (IOException ex) {
      ex.printStackTrace();
    }
  }
  return result;
 } // loadPrimitives()

 /**
  * readPrimitives
  * reads primitives from the stream, descending into nested ones,
  * and returns the next index
  * @param itemCount int
  * @param index int
  * @param factory PrimitiveFactory
  * @param indices List
  * @return int
  */
 private int readPrimitives(int itemCount, int index,
          PrimitiveFactory factory, List indices) {
   int thisIndex = index;
   for (int i = 0; i < itemCount; i++) {
      // The offset is taken before the type code is read, so each recorded offset points at a
      // primitive's type-code int.
      long offSet = stream.getFilePointer();
      GeometryPrimitive primitive =
      readPrimitiveAt(thisIndex, factory, 0, false, null);
      if (primitive != null) {
      // Offsets are appended in read order, nested primitives straight after their parent, so the
      // list is indexed the same way as thisIndex.
      indices.add(new Long(offSet));
      cachePrimitive(primitive, thisIndex);
      int code = primitive.getTypeCode();
      totalLength += primitive.getItemCount();
      thisIndex++;
      // Type code 7 is cast to PointPrimitive; its nested children follow it directly in the
      // stream and are numbered on from the next index.
      if (code == 7) {
       valid = true;
        int childCount = ((PointPrimitive) primitive).getNestedCount();
        if (childCount > 0) {
         // Once any nesting is seen the entity is no longer top level, which sends range lookups
         // to currentRange or alternateRange and makes the point enumerations return EMPTY.
         topLevel = false;
         // The recursion returns the next free index, so for a code-7 primitive at index 0 with 2
         // children, the children get indices 1 and 2 and reading resumes at 3.
         thisIndex = readPrimitives(childCount, thisIndex, factory, indices);
        }
      }
    }
  }

  // The returned value is the number of primitives read, counting nested ones, and can exceed the
  // count requested.
  return thisIndex;
 } // readPrimitives()

 /**
  * readPrimitiveAt
  * Reads the indexed primitive, or skips over it when it is cached.
  * @param index index
  * @param factory PrimitiveFactory
  * @param offSet offSet
  * @param remove whether to seek to offSet first
  * @param filter filter
  * @return GeometryPrimitive
  */
 private GeometryPrimitive readPrimitiveAt(int index,
         PrimitiveFactory factory, long offSet, boolean remove,
                     PmiFilter filter) {
  // A cached copy, when present, takes precedence over the bytes in the stream.
  GeometryPrimitive primitive = getCachedPrimitive(index);
  if (primitive == null) {
   try {
     if (remove) {
      // With remove set, reading starts from the beginning of the byte array and skips to the
      // recorded offset, so any primitive can be read in isolation.
      stream.reset();
      stream.skip(offSet);
    }
    // The primitive is a type-code int followed by its body; the factory turns the code into an
    // empty primitive, and an unknown code leaves the result null with the stream already four
    // bytes further on.
    primitive = factory.getPrimitive(stream.readInt());
    if (primitive != null) {
    if ((filter != null) && (!filter.accepts(primitive))) {
     if (index + 1 < offsets.length) {
      long offset = offsets[index];
      long nextOffset = offsets[index + 1];
       // A rejected primitive is skipped without parsing: the next offset minus this one is its
       // full encoded size, and 4 is taken off because the type-code int was just read. For
       // offsets 100 and 160 this skips 56 bytes. The last primitive has no next offset and is not
       // skipped here.
       stream.skip(nextOffset - offset - 4L);
     }
     // Integer.MIN_VALUE marks a primitive the filter rejected; PrimitivesEnumeration turns such
     // primitives into null elements.
     primitive.setIndex(Integer.MIN_VALUE);
    }
     else {
      primitive.setIndex(index);
      if (primitive.getTypeCode() == 5) {
       TextShape tp = (TextShape)primitive;
       tp.setGlyphTable(outlineTable);
       tp.setAxes(secondPoint,normalPoint);
      }
      // The body length is measured from just after the type code, so getLength excludes those
      // four bytes.
      offSet = this.stream.getFilePointer();
      primitive.readFrom(stream);
      primitive.setLength(stream.getFilePointer() - offSet);
     }
    }
   }
   catch (IOException ex) {
     Messages.error("Error reading in PMI Entity ", ex);
   }
  }
  else {
   try {
     // A cached primitive is not parsed again, but the stream still has to move past it so the
     // next sequential read starts at the following primitive; 4 covers the type-code int.
     stream.skip(4L + primitive.getEncodedLength());
   }
   catch (IOException ex) {
     Messages.error("Error when stream positioning", ex);
   }
  }
  return primitive;
 } // readPrimitiveAt()

 /**
  * getAllEnumeration
  * Enumerates the points of all primitives in order.
  * @return Enumeration
  */
 @Override
 public Enumeration getAllEnumeration() {

   if (!isVisible() || primitiveCount == 0 || !topLevel) {
       return EMPTY;
   }
  final Enumeration primitives =
          getEnumerationFor(new PrimitiveFactory(), null);
  return new Enumeration() {
  private int index = 0;
  private PAN_CtlPoint point = new PAN_CtlPoint();
  private boolean pending = false;
  @Override
  public boolean hasMoreElements() {
    return pending || primitives.hasMoreElements();
  }
  @Override
  public Object nextElement() throws NoSuchElementException {
    if (!hasMoreElements()) {
      throw new NoSuchElementException("Out of enumeration scoop");
    }
    if (!pending) {
      // Advancing the enumeration sets current, which the code below reads from.
      primitives.nextElement();
      index  = 0;
      pending = true;
    }
    // Type 12 yields all of its control points in turn; any other primitive yields its first
    // point, then its second.
    if (current.getTypeCode() == 12) {
      PAN_CtlPoint[] points = current.getControlPoints();
      // The same point object is filled and returned each time, so callers must copy it before
      // asking for the next one.
      point.setPoint(points[index++]);
      pending= index < points.length;
    }
    else if (index++ == 0) {
      point = fillFirstPoint(point);
    }
    else {
      point = fillSecondPoint(point);
      pending = false;
    }
    return point;
  }
 };
 } //getAllEnumeration()

 /** Supports enumeration of points.
  * @return Enumeration
  */
 @Override
 public synchronized  Enumeration getEnumerationAll() {
  if (!isVisible() || primitiveCount == 0 || !topLevel) {
    return  EMPTY;
  }
  final Enumeration primitives =
        getEnumerationFor(new PrimitiveFactory(), null);
  return new Enumeration() {
    private PAN_CtlPoint current = null;
    private PAN_CtlPoint previous = null;
    private boolean pending = false;
    @Override
    public boolean hasMoreElements() {
      return pending || primitives.hasMoreElements();
    }
    @Override
    public Object nextElement() throws NoSuchElementException {
      if (!hasMoreElements()) {
        throw new NoSuchElementException("Out of enumeration scoop");
      }
      if (!pending) {
        primitives.nextElement();
        current = fillFirstPoint(current);
        // When this primitive starts where the previous one ended, the previous end point is
        // returned first.
        pending = (previous != null) && current.equals(previous);
        previous = fillSecondPoint(previous);
      }
      PAN_CtlPoint result =
        pending && previous != null ? previous : current;
      // pending alternates, so each primitive yields two points, previous first; the point objects
      // are reused across calls.
      pending = !pending && previous != null;
      return (Object)result;
    }
  };
 } //getEnumerationAll()

 /** Supports enumeration of a single indexed point.
  * @param index int
  * @return Enumeration
  */
@Override
public synchronized  Enumeration getEnumerationForIndex(int index) {
  if (!isVisible() || primitiveCount == 0 || !topLevel) {
          return  EMPTY;
  }
  Enumeration primitives =
                        getEnumerationFor(new PrimitiveFactory(), null);
  // Point numbering starts at 1: a type-12 primitive covers as many numbers as it has control
  // points, and every other primitive covers two, its first and second points.
  int count = 1;
  PAN_CtlPoint result = new PAN_CtlPoint();
  while (primitives.hasMoreElements()) {
    primitives.nextElement();
    if (current.getTypeCode() == 12) {
     PAN_CtlPoint[] points = current.getControlPoints();
     int size = points.length;
     if (count <= index && index < count + size) {
       // The control point object is returned as it is, not copied into result.
       result = points[index - count];
       break;
     }
     count += size;
     continue;
    } else if (count++  == index) {
      result = fillFirstPoint(result);
      break;
    } else if (count++ == index) {
      result = fillSecondPoint(result);
      break;
    }
  }
  // If no point matches, the enumeration yields a new point with default contents.
  final PAN_CtlPoint retval = result;
  return new Enumeration() {
      boolean gotOne = false;
      @Override
      public boolean hasMoreElements() {
        return !gotOne;
      }
      @Override
      public Object nextElement() {
        gotOne = true;
        return retval;
      }
    };
  } //getEnumerationForIndex()

 /** Supports filtered enumeration of points using pairs.
  * @param indices int[]
  * @return Enumeration
  */
 @Override
 public synchronized Enumeration getEnumerationForIndices(int[] indices) {

   if (!isVisible() || primitiveCount == 0 || !topLevel) {
     return EMPTY;
  }
   final int[] types = mapTypes(indices);
  IntIterator oIterator = null;
  final Enumeration primitives =
                        getEnumerationFor(new PrimitiveFactory(), null);
  // Reading the first primitive makes it current, so getBounds iterates its items.
  if (primitives.hasMoreElements()) {
          primitives.nextElement();
          oIterator = getBounds();
  }
  if (oIterator == null || !oIterator.hasNext()) {
    return EMPTY;
  }

  final IntIterator first = oIterator;
  return new Enumeration() {
    private Enumeration source = primitives;
    private IntIterator orders = first;
    // The first item index is read at once, and pair[1] holds its point to start the pair chain.
    private int index = orders.next();
    private PAN_CtlPoint[] pair =
      new PAN_CtlPoint[] { new PAN_CtlPoint(), getPoint(index, null)};
        @Override
        public boolean hasMoreElements() {
          if (containsType(current.getTypeCode(), types) &&
                          orders.hasNext()) {
            return true;
          } else {
            // Primitives with no items left or with an unwanted type code are skipped. Each
            // advance resets the item iterator for the new current primitive.
            while (!orders.hasNext() || (
              !containsType(current.getTypeCode(), types))) {
              if (source.hasMoreElements()) {
                source.nextElement();
                orders = getBounds();
              } else {
                return  false;
              }
            }
            index = orders.next();
            pair[1] = getPoint(index, pair[1]);
            return true;
          }
        }
        @Override
        public Object nextElement() throws NoSuchElementException {
          if (!hasMoreElements()) {
            throw new NoSuchElementException("Out of enumeration scoop");
          }
          // Each element pairs the previous point with the next one; the same array is returned
          // every time.
          pair[0].setPoint(pair[1]);
          index = orders.next();
          pair[1] = getPoint(index, pair[1]);
          return pair;
        }
      };
  } //getEnumerationForIndices()

 /** Enumerates point pairs of the indexed primitive.
  * @param index int
  * @param indices int[]
  * @return Enumeration
  */
@Override
public synchronized Enumeration getEnumerationForRange(int index,
                                                int[] indices) {
  final GeometryPrimitive primitive =
  loadPrimitive(index, null);
  if (primitive == null || !topLevel) {
    return  EMPTY;
  }
  final int[] types = mapTypes(indices);
  Util.succession(0, primitive.getItemCount());
  return new Enumeration() {
    private IntIterator iterator =
                 Util.succession(0, primitive.getItemCount());
    // An empty primitive starts at -1; hasMoreElements is then false at once, so no segment is
    // produced.
    private int startIndex = primitive.getItemCount()==0 ? -1 : iterator.next();
    private PAN_CtlPoint[] pair =
      new PAN_CtlPoint[] { null, primitive.getPoint(startIndex, null)};
        @Override
        public boolean hasMoreElements() {
          // Pairs are produced only while items remain and the primitive's type code is among the
          // mapped types.
          return iterator.hasNext() &&
                 containsType(primitive.getTypeCode(), types) ?
                 true :
                 false;
        }
        @Override
        public Object nextElement() throws NoSuchElementException {
          if (!hasMoreElements()) {
            throw new NoSuchElementException("Out of enumeration scoop");
          }
          if (pair[0] == null) {
            pair[0] = new PAN_CtlPoint();
          }
          pair[0].setPoint(pair[1]);
          int index = iterator.next();
          pair[1] = primitive.getPoint(index, pair[1]);
          return pair;
        }
      };
  } // getEnumerationForRange()

 /** Used to map from JVueGeom indices to VuePMI identifiers.
  * @param indices int[]
  * @return int[]
  */
private int[] mapTypes(int[] indices) {
  if (indices == null) {
          // Without indices, the codes 2, 1, 4 and 3 are all accepted.
          return DEFAULT_CODES;
  }
  int[] types = new int[indices.length];
  for (int i = 0; i < indices.length; i++) {
    // Index 2 maps to code 1 and index 3 to code 2; any other index maps to 0.
    switch (indices[i]) {
    case 2:
       types[i] = 1;
       break;
    case 3:
       types[i] = 2;
       break;
    default:
       types[i] = 0;
    }
  }
  return types;
 } // mapTypes()

 /** Whether the type code is in the array.
  * @param type int
  * @param types int[]
  * @return boolean
  */
private boolean containsType(int type, int[] types) {
    if (null != types) {
      for (int i = 0; i < types.length; i++) {
        if (types[i] == type) {
         return true;
        }
       }
     }
     return false;
} // containsType()

 
 /** getColor
  * @return Color
  */
  @Override
  public  Color getColor() {
   return color;
  } // getColor()
   
/**
 * getId
 * @return long the load time
 */
  @Override
  public long getId() {
    return loadTime;
  } // getId()
  
/**
 * stampLoadTime
 */
  private void stampLoadTime() {
     loadTime = System.currentTimeMillis();
  } // stampLoadTime()
  
  /**
 * setVisible
 * @param toggle boolean
 */
  @Override
  public void setVisible(boolean toggle) { 
      // Once set, the dirty flag is never cleared by this method.
      dirty = dirty || toggle;
  } // setVisible()
  
  /**
   * Enumerates the loaded primitives, making each one the current primitive.
   */
  class PrimitivesEnumeration implements Enumeration {
    private PrimitiveFactory primitives;
    private PmiFilter filter;
    private int index = 0;
    private final int limit;

    /**
     * Constructor for PrimitivesEnumeration.
     * @param primitives PrimitiveFactory
     * @param limit int
     * @param filter PmiFilter
     */
    public PrimitivesEnumeration(PrimitiveFactory primitives,
                            int limit, PmiFilter filter) {
      this.primitives = primitives;
      this.limit = limit;
      this.filter = filter;
    }

    /**
     * hasMoreElements method.
     * @return boolean
     */
    @Override
    public boolean hasMoreElements() {
      // A limit of 0 or less gives no elements.
      return (limit > 0) && (index < limit);
    }

    /**
     * nextElement method.
     * @return Object
     * @throws NoSuchElementException NoSuchElementException
     */
    @Override
    public Object nextElement() throws NoSuchElementException {
      if (!hasMoreElements()) {
        throw  new NoSuchElementException("Out of enumeration scoop");
      }
      GeometryPrimitive nextPrimitive = null;
      // The primitive is read from the current stream position, so the stream must still be
      // positioned where the previous element ended.
      if (index < limit) {
        long before = stream.getFilePointer();
        nextPrimitive = readPrimitiveAt(index, primitives, 0, false, filter);
        if (nextPrimitive != null) {
          index++;
          if ((filter != null) && (nextPrimitive.getIndex() ==
                                   Integer.MIN_VALUE )) {
            // Filtered-out primitives are returned as null elements, and callers such as
            // intersects skip them. current keeps its last accepted primitive.
            nextPrimitive = null;
          }
        } else {
           // An unknown type code does not advance index, so the next call tries the same index
           // again from the stream position after the code.
           Messages.error("Unknown primitive in "+
                          "JVuePMI.PrimitivesEnumeration.nextElement");
           // Nothing could be read from the stream, so the enumeration ends here.
           if (stream.getFilePointer() == before) {
             index = limit;
           }
        }          
        if (null != nextPrimitive) {
           current = nextPrimitive;
        }
      }            
      return nextPrimitive;
    }
  } // end- PrimitivesEnumeration
}
