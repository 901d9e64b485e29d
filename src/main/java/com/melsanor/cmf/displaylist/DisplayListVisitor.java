/*
 * Visits decoded metafile records and turns each visible drawable into a stored entry and a
 * painted region in a DisplayCache. Records that place another band list under a matrix or clip,
 * and transparency masks, are walked by a lazily created child visitor that shares the options,
 * cache, manager and nesting stack and carries a placement combining a transform with a clip
 * stack. Visibility depends on entity, layer, cross-reference and style flags. When a band list,
 * layer or cross-reference is missing, markPending stores a resume position and passes it up to
 * the ancestors, which stops their loops; requestPendingFlag later lets takePending hand it to the
 * manager.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.model.BandList;
import com.melsanor.cmf.model.LayoutRecord;
import com.melsanor.cmf.model.PatternGrid;
import com.melsanor.cmf.model.RecordCursor;
import com.melsanor.cmf.model.Thickness;
import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.BeginEntityRecord;
import com.melsanor.cmf.records.ClipRectRecord;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipseRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.ImageDataRecord;
import com.melsanor.cmf.records.ImageRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.MatrixRecord;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.ObjectStyleRecord;
import com.melsanor.cmf.records.OverlayObjectRecord;
import com.melsanor.cmf.records.PathRecord;
import com.melsanor.cmf.records.PointsRecord;
import com.melsanor.cmf.records.PolyPolygonRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.cmf.records.RectRecord;
import com.melsanor.cmf.records.SetHandleRecord;
import com.melsanor.cmf.records.ShortIndexRecord;
import com.melsanor.cmf.records.ShortOpRecord;
import com.melsanor.cmf.records.SymbolsRecord;
import com.melsanor.cmf.records.TextRecord;
import com.melsanor.cmf.records.TextStringRecord;
import com.melsanor.cmf.records.TrueTypeTextRecord;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_Shape;
import com.melsanor.core.PAN_XREF;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.io.IOException;

public class DisplayListVisitor
  implements RecordVisitor
{
  private DisplayCache list;
  private DisplayOptions context;
  private DisplayListManager manager;
  /**
   * Placement applied to records walked by this visitor, a transform plus a clip stack index in
   * the list; it stays null for the root visitor.
   */
  private com.melsanor.cmf.displaylist.RecordHeader placement = null;

  /**
   * Index that writeClip returned for placement; updateCurrent compares against it to detect a new
   * placement.
   */
  private int currentIndex = -1;
  private LayoutRecord cachedParams = new LayoutRecord();
  private int cachedKey = -1;

  private RecordHeader currentRecord = null;
  private int bandListIndex = 0;
  private int bandIndex = 0;
  private int recordIndex = 0;
  /**
   * A child gets its parent's stack, so entity, block and label nesting is shared along the whole
   * chain.
   */
  private NestingStack bandState = new NestingStack();

  /**
   * Created on first use and reused for every nested walk started by this visitor.
   */
  private DisplayListVisitor child = null;

  private DisplayListVisitor parent = null;

  /**
   * Resume position set by markPending; only requestPendingFlag sets pendingFlag, which lets
   * takePending release it.
   */
  private RecordProxy pending = null;
  private boolean pendingFlag = false;

  /**
   * Counts entities opened during a child walk; while positive the child stores no drawables.
   */
  int groupDepth = 0;

  /**
   * Passed to paintRegion: -1 at the root, the referenced band list index in processChild, the
   * caller's value in processObjectRecord.
   */
  private int orderIndex = -1;

  ShapeStack cache = null;

  private PAN_CtlPolygon polygonBuffer = new PAN_CtlPolygon();

  private PAN_Rectangle rectangleBuffer = new PAN_Rectangle();

  private PAN_CtlRange rangeBuffer = new PAN_CtlRange();

  private PAN_CtlRange clipRangeBuffer = new PAN_CtlRange();

  DisplayListVisitor(DisplayOptions context, DisplayCache list, DisplayListManager manager)
  {
    this.context = context;
    this.list = list;
    this.manager = manager;
  }

  DisplayListVisitor(DisplayListVisitor parent)
  {
    this.context = parent.getContext();
    this.list = parent.getList();
    this.manager = parent.getManager();
    this.parent = parent;
    this.bandState = parent.getBandState();
  }

  @Override
  public void visit(LineRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(ArrowLine r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(PolygonRecord2 r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(PolygonRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(RectRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(EllipticArcRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(EllipseRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(ImageRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(TextRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(TrueTypeTextRecord r)
    throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(TextStringRecord r)
    throws IOException, InterruptedException
  {
    int startIndex = r.getStartIndex();
    int endIndex = r.getEndIndex();
    int savedBandListIndex = getBandListIndex();
    int savedBandIndex = getBandIndex();
    try
    {
      processRecord(r);
      // After the string's own record is processed, the records in its index range are read from
      // the list and stored with band list and band -1 and the running index as record index.
      setBandListIndex(-1);
      setBandIndex(-1);
      RecordCursor cursor = getList().getRecordInfo(startIndex, endIndex);
      int index = startIndex;
      RecordHeader header = getList().getRecordBuffer();
      while (cursor.hasNext())
      {
        setRecordIndex(index++);

        cursor.next(header);
        setCurrentRecord(header);

        MetaRecord nextRecord = cursor.nextResult(header);

        RecordVisitor visitor = this;

        // Each sub-record is dispatched back into this visitor, so it passes the same visibility
        // and storage steps.
        nextRecord.accept(visitor);
      }
    }
    finally
    {
      // Restored in finally, so an exception or interrupt leaves the caller's band position
      // intact.
      setBandListIndex(savedBandListIndex);
      setBandIndex(savedBandIndex);
    }
  }

  @Override
  public void visit(ClipRectRecord r)
    throws IOException, InterruptedException
  {
    // The position is saved before the nested walk so the header at that position can be re-read
    // into currentRecord afterwards.
    int savedBandListIndex = this.bandListIndex;
    int savedBandIndex = this.bandIndex;
    int savedRecordIndex = this.recordIndex;
    int savedCurrentIndex = this.currentIndex;
    boolean visible = processObjectRecord(r, r.getOriginX());
    setRecordIndex(savedRecordIndex);
    getList().readRecordsAt(savedBandListIndex, savedBandIndex, savedRecordIndex, this.currentRecord);

    updateCurrent(savedCurrentIndex, 
      getList().readClip(savedCurrentIndex));
    // visible is false when the record was hidden or the nested walk left a pending position; only
    // otherwise is the clip region of band list originX attached and the record processed as a
    // drawable.
    if (visible)
    {
      r.setClip(getList().getRegion(r.getOriginX()));
      processRecord(r);
    }
  }

  @Override
  public void visit(MatrixRecord r) throws IOException, InterruptedException {
    // Matrix records only place another band list; -1 becomes the child's order index.
    processObjectRecord(r, -1);
  }

  @Override
  public void visit(ObjectStyleRecord r)
    throws IOException, InterruptedException
  {
    // Flag bit 8 opens a block carrying width and height and bit 16 closes one; bit 32 opens a
    // label of width - 1 (width 1 gives label 0, which ties later records to cross-reference 0)
    // and bit 64 closes one.
    if (r.hasFlagBit8()) {
      int width = r.getWidth();
      int height = r.getHeight();
      getBandState().pushBlock(width, height);
    } else if (r.hasFlagBit16()) {
      getBandState().popBlock();
    }
    if (r.hasFlagBit32()) {
      int index = r.getWidth() - 1;
      getBandState().pushLabel(index);
    } else if (r.hasFlagBit64()) {
      getBandState().popLabel();
    }
  }

  @Override
  public void visit(PolyPolygonRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(PointsRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(SymbolsRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(PushBlockRecord r) throws IOException, InterruptedException
  {
  }

  @Override
  public void visit(PopBlockRecord r) throws IOException, InterruptedException
  {
  }

  @Override
  public void visit(CompressedDibRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(SetHandleRecord r) throws IOException, InterruptedException
  {
  }

  @Override
  public void visit(OverlayObjectRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(PathRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(ImageDataRecord r) throws IOException, InterruptedException
  {
    processRecord(r);
  }

  @Override
  public void visit(ShortOpRecord r) throws IOException, InterruptedException
  {
    // Drops whatever the list caches under this record's key.
    short key = r.getValue();
    getList().evictShape(key);
  }

  @Override
  public void visit(ShortIndexRecord r) throws IOException, InterruptedException
  {
    short key = r.getValue();
    getList().evictPath(key);
  }

  @Override
  public void visit(BeginEntityRecord r) throws IOException, InterruptedException
  {
    int index = r.getEntityIndex();
    // Only child visitors count entity depth, so the root never skips drawables because of it.
    if (null != this.parent) { this.groupDepth += 1;
    }
    // Visibility is decided once per entity and pushed with it onto the nesting stack.
    boolean visible = getContext().isVisibleIndex(index);
    getList().evictEntry(index);
    getBandState().pushEntity(index, visible);
  }

  @Override
  public void visit(IntPairSubRecord r) throws IOException, InterruptedException
  {
    int index = r.getEntityIndex();
    // Closes the entity opened by BeginEntityRecord: a child's depth drops and the entity is
    // popped.
    if (null != this.parent) { this.groupDepth -= 1;
    }
    getList().evictNode(index);
    getBandState().popEntity();
  }

  private void processRecord(MetaRecord r)
    throws IOException, InterruptedException
  {
    RecordHeader currentRecord = getCurrentRecord();
    com.melsanor.cmf.displaylist.RecordHeader currentPlacement = getPlacement();
    // Layout parameters combine the record header with the placement and are memoized by header
    // size.
    LayoutRecord layoutRecord = resolveParams(currentRecord, currentPlacement);
    if (!isRecordVisible(r, layoutRecord, true)) {
      return;
    }

    // A child skips drawables inside an entity it opened, and every indexed record.
    if ((null != this.parent) && ((this.groupDepth > 0) || (r.hasIndex()))) {
      return;
    }

    int currentIndex = getCurrentIndex();

    int map = Integer.MAX_VALUE;
    DisplayCache list = getList();

    // Indexed records map to their index with the sign bit cleared (0x80000005 gives 5) and evict
    // the clip held under it; others take the entity type from the nesting stack.
    if (r.hasIndex()) {
      map = r.getIndex() & 0x7FFFFFFF;
      list.evictClip(map);
    } else {
      map = getBandState().getEntityType();
    }

    int offset = getBandListIndex();
    // Stores the record's position (band list, band, record), placement index, map, layout width
    // and order index.
    list.storeRecord(offset, getBandIndex(), getRecordIndex(), currentIndex, map, layoutRecord.getWidth(), getOrderIndex());

    // Bounds use the placement's transform and clip stack when a placement exists, and the
    // layout's style for line width.
    PAN_Rectangle rect = computeBounds(r, currentPlacement == null ? null : currentPlacement.getTransform(), currentPlacement == null ? null : list.getStack(currentPlacement.getIndex()), list.getStyleInfo(layoutRecord));

    // An invalid box is logged and nothing is painted; a null box still reaches paintRegion.
    if ((rect != null) && (!rect.isValid())) {
      Messages.error(MetaRecord.typeName(currentRecord.getMaskBit()) + " (in BandList " + getBandListIndex() + "," + " Band " + getBandIndex() + ")" + " has returned an invalid bounding box");
    }
    else
    {
      if (rect != null) {
        // When the layout names a shape, the bounds shrink to their intersection with that shape's
        // bounds.
        PAN_Shape shape = list.getShape(layoutRecord, (PAN_Rectangle)null);

        if (shape != null) {
          PAN_Rectangle sRect = shape.getBounds();

          PAN_CtlRange range = getClipRangeBuffer();
          range.setRange(sRect);
          PAN_CtlRange clipRange = getRangeBuffer();
          clipRange.setRange(rect);
          clipRange.intersection(range, clipRange);
          rect.setFrameFromDiagonal(clipRange.min, clipRange.max);
        }

      }

      int index = getOrderIndex();
      list.paintRegion(rect, index);
    }

    int extra = layoutRecord.getExtra();
    if (-1 != extra) {
      // The transparency mask names the band list that draws the mask source.
      com.melsanor.cmf.model.TransparencyMask mask = getList().getDashInfo(extra);
      if (mask != null) {
        processChild(mask.getSourceId());
      }
    }
  }

  private void processChild(int bandListIndex)
    throws IOException, InterruptedException
  {
    BandList entryInfo = getList().getEntryInfo(bandListIndex);
    // The mask source band list has not arrived, so the walk must resume later.
    if (null == entryInfo) {
      markPending();
      return;
    }
    DisplayListVisitor child = getChild();

    child.setOrderIndex(bandListIndex);
    child.setBandListIndex(bandListIndex);

    // Walked only while the list holds no entry for this band list; the loaded flag is read before
    // the walk.
    if (!(getList().hasEntry(bandListIndex))) {
      boolean isComplete = entryInfo.isLoaded();
      getManager().processBands(getContext(), entryInfo, child);

      if (isComplete) {
        getList().isCached(bandListIndex);
      }
    }
  }

  private boolean isRecordVisible(MetaRecord r, LayoutRecord layout, boolean evalLayer)
  {
    // Unindexed records need the top entity to be flagged; indexed ones are judged by the options'
    // visible-index test.
    if ((!getBandState().isTopEntityFlagged()) && (!r.hasIndex())) {
      return false;
    }
    if (r.hasIndex()) {
      if (!getContext().isVisibleIndex(r.getIndex())) {
        return false;
      }
    }
    if (evalLayer)
    {
      if (!isLayerVisible(layout.getLevel(), layout.getWidth())) {
        return false;
      }
    }
    int label = getBandState().getLabel();
    // Inside a label, cross-references must be enabled and the numbered one must exist with a
    // nonzero state; a missing one makes the walk pending.
    if (label >= 0) {
      if (!getContext().isXRefsEnabled()) {
        return false;
      }
      PAN_XREF xref = getContext().getXref(label);
      if (xref == null) {
        markPending();
        return false;
      }
      if (xref.getState() == 0) {
        return false;
      }
    }

    short style = layout.getCount();
    return isStyleVisible(style);
  }

  private boolean isLayerVisible(byte scale, short maskRecord)
  {
    DisplayOptions context = getContext();
    // Loaded options or a mask of -1 skip every layer test.
    if ((context.isLoaded()) || (maskRecord == -1)) {
      return true;
    }

    // The short is read as unsigned: -2 becomes 65534.
    int index = maskRecord & 0xFFFF;

    PAN_LAYER layer = context.getLayer(scale, index);
    if (layer == null) {
      // Once band list 0 is loaded, a missing layer is logged as not sent and the record is drawn;
      // before that the walk becomes pending and the record is hidden.
      boolean isRootSent = isRootSent();
      if (!isRootSent) {
        markPending();
      }
      Messages.error("Layer #" + index + " in viewport #" + scale + ((isRootSent) ? " was not sent" : new StringBuilder().append(" is not yet sent").toString()));

      return isRootSent;
    }

    // A locked context with a frozen layer falls through to false; otherwise a layer with state 0
    // is hidden.
    if ((!context.isLocked()) || (layer.getThawedState()))
    {
      if (layer.getState() == 0) {
        return false;
      }
      if (!context.isLocked()) return true;
      NestingStack bandState = getBandState();

      // every enclosing block layer must be thawed as well
      for (int i = bandState.getBlockCount(); i > 0; )
      {
        i--;
        int value = bandState.getBlockValue(i);
        // A block value of -1, or a layer the options do not return, is skipped.
        if (value != -1) {
          layer = context.getLayer(scale, value);

          if ((layer != null) && (!layer.getThawedState())) {
            return false;
          }
        }
      }
      return true;
    }

    return false;
  }

  private boolean isRootSent()
  {
    DisplayCache list = getList();
    if (list == null) {
      return false;
    }
    BandList bandList = list.getEntryInfo(0);
    return (bandList != null) && (bandList.isLoaded());
  }

  private boolean isStyleVisible(short style)
  {
    DisplayOptions context = getContext();
    // Bits 0x100 and 0x200 hide records when the matching hole kind is switched off.
    if ((!context.isPlatedHoleVisible()) && ((style & 0x100) != 0)) {
      return false;
    }

    if ((!context.isNonPlatedHoleVisible()) && ((style & 0x200) != 0)) {
      return false;
    }

    // With all options on, only the text-bit pattern 0x20 alone is hidden: 0x30, 0x10 and 0 pass.
    if (context.isAllOptionsEnabled()) {
      return (style & 0x30) != 32;
    }

    // Otherwise records with text bits need text enabled, then bit 0x10 when fonts are enabled or
    // bit 0x20 when not; 0x30 passes both.
    if ((style & 0x30) != 0) {
      if (!context.isTextEnabled()) {
        return false;
      }
      if (!context.isFontEnabled()) {
        if ((style & 0x20) == 0)
          return false;
      } else if ((style & 0x10) == 0) {
        return false;
      }
    }
    if ((!context.isDimensionsEnabled()) && ((style & 0x1) != 0)) {
      return false;
    }

    if ((!context.isFillingEnabled()) && ((style & 0x2) != 0)) {
      return false;
    }

    if ((!context.isXRefsEnabled()) && ((style & 0x8) != 0)) {
      return false;
    }

    return true;
  }

  private DisplayCache getList() {
    return this.list;
  }

  private void updateCurrent(int index, com.melsanor.cmf.displaylist.RecordHeader r)
  {
    // A new placement index replaces the placement and clears cachedKey so the next resolveParams
    // recomputes with it.
    if (index != this.currentIndex) {
      this.currentIndex = index;

      this.placement = r;

      this.cachedKey = -1;
    }
  }

  private com.melsanor.cmf.displaylist.RecordHeader getPlacement() {
    return this.placement;
  }

  private RecordHeader getCurrentRecord() {
    return this.currentRecord;
  }

  void setCurrentRecord(RecordHeader currentRecord) {
    this.currentRecord = currentRecord;
  }

  void setBandListIndex(int bandListIndex) {
    this.bandListIndex = bandListIndex;
  }

  private int getBandListIndex() {
    return this.bandListIndex;
  }

  void setBandIndex(int bandIndex) {
    this.bandIndex = bandIndex;
  }

  private int getBandIndex() {
    return this.bandIndex;
  }

  void setRecordIndex(int recordIndex) {
    this.recordIndex = recordIndex;
  }

  private int getRecordIndex() {
    return this.recordIndex;
  }

  private int getCurrentIndex() {
    return this.currentIndex;
  }

  private DisplayOptions getContext() {
    return this.context;
  }

  void setContext(DisplayOptions context) {
    this.context = context;
  }

  private DisplayListVisitor getChild() {
    if (this.child == null) {
      this.child = new DisplayListVisitor(this);
    }

    return this.child;
  }

  private DisplayListManager getManager() {
    return this.manager;
  }

  private NestingStack getBandState() {
    return this.bandState;
  }

  final RecordProxy takePending()
  {
    RecordProxy ret = null;
    // Returns and clears the position only after requestPendingFlag armed it; otherwise null is
    // returned and the position is kept.
    if (this.pendingFlag) {
      this.pendingFlag = false;
      ret = this.pending;
      this.pending = null;
    }
    return ret;
  }

  final void markPending()
  {
    // A second mark is ignored while this visitor or any ancestor holds a position.
    if (hasPending()) return;
    RecordProxy proxy = new RecordProxy();
    // band list index in the high 16 bits, band index in the low 16 bits
    int count = getBandListIndex() << 16 | getBandIndex() & 0xFFFF;

    // For band list 3, band 5 and record 7 the proxy holds count 0x00030005 (196613) and offset 7;
    // a band index above 0xFFFF loses its high bits.
    int offset = getRecordIndex();
    proxy.setFields(count, offset, -1, Integer.MAX_VALUE);

    this.pending = proxy;

    // Marking the parent makes its hasPending true as well, which ends its loops too.
    if (this.parent != null)
      this.parent.markPending();
  }

  final boolean hasPending()
  {
    // True when this visitor or any ancestor holds a position, so a mark at the root also stops
    // child walks.
    if (this.pending != null) {
      return true;
    }

    if (this.parent != null) {
      return this.parent.hasPending();
    }

    return false;
  }

  final void requestPendingFlag()
  {
    // Arms each visitor down the child chain, stopping at the first one without a position.
    if (this.pending != null) {
      this.pendingFlag = true;

      if (this.child != null)
        this.child.requestPendingFlag();
    }
  }

  private ShapeStack getCache()
  {
    if (this.cache == null) {
      this.cache = new ShapeStack();
    }
    return this.cache;
  }

  private com.melsanor.cmf.displaylist.RecordHeader mergePlacement(com.melsanor.cmf.displaylist.RecordHeader current, com.melsanor.cmf.displaylist.RecordHeader clip)
    throws IOException
  {
    int clipOffset = clip.getIndex();

    // The clip's transform is combined with the current one in place; the returned header is the
    // mutated clip argument.
    clip.getTransform().applyTransform(current.getTransform());

    // A clip without a stack inherits the current one; if either side has none, no combined stack
    // is built.
    if (clipOffset < 0) {
      clip.setIndex(current.getIndex());
    }
    if ((current.getIndex() < 0) || (clipOffset < 0)) {
      return clip;
    }

    // Otherwise the current stack is copied into the scratch stack, the clip's stack is hung off
    // its last nested level, and the chain is written to the list as a new stack whose index the
    // clip takes.
    ShapeStack cache = getCache();
    cache.copyFrom(getList().getStack(current.getIndex()));

    ShapeStack shapes = getList().getStack(clipOffset);

    ShapeStack node = cache;
    for (ShapeStack next = cache.getNested(); null != next; next = next.getNested()) {
      node = next;
    }

    node.setNested(shapes);
    clip.setIndex(getList().writeStack(cache));

    return clip;
  }

  private LayoutRecord resolveParams(RecordHeader record, com.melsanor.cmf.displaylist.RecordHeader placement)
  {
    int offset = record.getSize();
    // Memoized on record size alone; updateCurrent clears the key when the placement changes.
    if (offset != this.cachedKey) {
      this.cachedParams = getList().resolvePath(record, placement, this.cachedParams);

      this.cachedKey = offset;
    }
    return this.cachedParams;
  }

  private PAN_Rectangle getRectangleBuffer() {
    return this.rectangleBuffer;
  }

  private PAN_CtlPolygon getPolygonBuffer() {
    return this.polygonBuffer;
  }

  private PAN_CtlRange getRangeBuffer() {
    return this.rangeBuffer;
  }

  private PAN_CtlRange getClipRangeBuffer() {
    return this.clipRangeBuffer;
  }

  private PAN_Rectangle computeBounds(MetaRecord r, Transform2D placementTransform, ShapeStack stack, Thickness thickness)
    throws IOException, InterruptedException
  {
    // The result is this visitor's shared rectangle buffer, valid only until the next call.
    PAN_Rectangle buffer = getRectangleBuffer();
    PAN_CtlPolygon polygon = getPolygonBuffer();
    PAN_Rectangle recordRect = r.getBounds(buffer);

    if (null != recordRect) {
      if (placementTransform != null)
      {
        if (stack != null) {
          // The corners are transformed and re-bounded, so a rotation grows the box to enclose
          // them; with a clip stack the box is then clipped to the stack's range.
          PAN_CtlPolygon sourcePoly = recordRect.to2DPolygon(polygon);
          recordRect = placementTransform.transform(sourcePoly, sourcePoly).getBounds(recordRect);
          PAN_CtlRange range = getRangeBuffer();
          range.setRange(recordRect);
          PAN_CtlRange clipped = stack.clipRange(range);
          recordRect.setRectangle(clipped.min.x, clipped.min.y, clipped.width(), clipped.height());
        } else {
          PAN_CtlPolygon sourcePoly = recordRect.to2DPolygon(polygon);
          recordRect = placementTransform.transform(sourcePoly, sourcePoly).getBounds(recordRect);
        }
      }

    }

    // When thickness reports not enabled, half the line width, divided by the placement's scale,
    // is added on each side: width 4 under scale 2 expands by 1.
    if ((null != recordRect) && (null != thickness) && (!thickness.isEnabled()))
    {
      double lWidth = thickness.getWidth();

      if (placementTransform != null) {
        lWidth /= placementTransform.getScaleDouble();
      }

      if ((lWidth > 0.0D) && (null != recordRect)) {
        recordRect.expand(0.5D * lWidth);
      }

    }

    return recordRect;
  }

  private int getOrderIndex()
  {
    return this.orderIndex;
  }

  private void setOrderIndex(int orderIndex) {
    this.orderIndex = orderIndex;
  }

  private boolean processObjectRecord(MatrixRecord r, int orderIndex)
    throws IOException, InterruptedException
  {
    // originX names the band list to walk; if it has not arrived the walk becomes pending.
    int originX = r.getOriginX();
    BandList bandList = getList().getEntryInfo(originX);
    if (null == bandList) {
      markPending();
      return false;
    }

    RecordHeader currentRecord = getCurrentRecord();

    com.melsanor.cmf.displaylist.RecordHeader currentPlacement = getPlacement();
    LayoutRecord layoutRecord = resolveParams(currentRecord, currentPlacement);

    // Layer visibility is not tested here; entity, label and style tests still apply.
    if (!isRecordVisible(r, layoutRecord, false)) {
      return false;
    }
    int end = layoutRecord.getEnd();

    // If the layout's end value names an outline, the outline becomes a new clip stack and end is
    // replaced by its stored index.
    PatternGrid grid = getList().getOutlineInfo(end);

    if (grid != null) {
      ShapeStack stack = new ShapeStack(grid);
      if (currentPlacement != null) {
        Transform2D transform = currentPlacement.getTransform();

        double xOffset = transform.getXOffset();
        double yOffset = transform.getYOffset();

        // Only the linear part of the placement reaches the outline: offsets are zeroed for the
        // transform and restored so this visitor's placement is left unchanged.
        transform.setOffset(0.0D, 0.0D);
        stack.transform(transform);
        transform.setOffset(xOffset, yOffset);
      }

      end = getList().writeStack(stack);
    }

    int extentX = r.getExtentX();
    int extentY = r.getExtentY();
    int extentZ = r.getExtentZ();

    DisplayListVisitor visitor = getChild();
    // The child inherits the entity depth, so it keeps skipping drawables while the parent is
    // inside an entity.
    visitor.groupDepth = this.groupDepth;
    visitor.setOrderIndex(orderIndex);

    com.melsanor.cmf.displaylist.RecordHeader placement = visitor.getPlacement();

    if (placement == null) {
      placement = new com.melsanor.cmf.displaylist.RecordHeader();
    }

    placement.setIndex(end);

    // The child placement gets the clip stack index, the extents and the record's matrix before
    // any merge with this visitor's placement.
    placement.getBody().set(extentX, extentY, extentZ);
    placement.getTransform().setTransform(r.getMatrix());

    int index = -1;

    if (currentPlacement != null) {
      placement = mergePlacement(currentPlacement, placement);

      index = getList().writeClip(placement);
    } else {
      index = getList().writeClip(placement);
    }

    // Band list and placement are set before the walk so the child stores its records against the
    // referenced band list and new placement.
    visitor.setBandListIndex(originX);
    visitor.updateCurrent(index, placement);

    getManager().processBands(getContext(), bandList, visitor);

    return !(visitor.hasPending());
  }
}
