/*
 * Drives incremental building of a display list: update picks a band list from the options, walks
 * its bands and records through one shared DisplayListVisitor, and reports progress to the
 * options' listener. When the visitor meets data that has not arrived, it stores a resume
 * position; update then returns false with the state left at updating, and the next call resumes
 * from there through takePending. invalidate resets the state and drops the visitor, and the
 * per-record check turns that reset into an InterruptedException.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.ArrayCallback;
import com.melsanor.cmf.DisplayOptions;
import com.melsanor.cmf.ScaleListener;
import com.melsanor.cmf.model.Band;
import com.melsanor.cmf.model.BandList;
import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordFactory;
import com.melsanor.cmf.records.RecordHeader;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.util.Messages;

import java.io.IOException;

class DisplayListManager
{
  /**
   * The state field takes these values as literals: 0 after invalidate, 1 while update walks
   * bands, 2 once a walk ends with nothing pending.
   */
  private static final byte STATE_INVALID = 0;
  private static final byte STATE_UPDATING = 1;
  private static final byte STATE_VALID = 2;
  private static final long UINT_MASK = 4294967295L;
  private static final int INT_SIZE_BITS = 32;
  private DisplayCache displayList;
  private DisplayListVisitor visitor = null;

  /**
   * Volatile, so an invalidate made from another thread is seen by checkNotInvalidated between
   * records.
   */
  private volatile byte state = 0;
  /**
   * Band list that currently receives progress reports; it moves on once that list is loaded and
   * has at most one band.
   */
  private int updateCount = 0;

  private long lastProgressTime = 0L;

  private PAN_CtlPolygon polygonBuffer = new PAN_CtlPolygon();

  private PAN_Rectangle rectBuffer = new PAN_Rectangle();

  private PAN_Rectangle tempRect = new PAN_Rectangle();

  DisplayListManager(DisplayListManager2 renderState)
  {
    this.displayList = new DisplayCache(renderState);
  }

  private DisplayListVisitor getVisitor(DisplayOptions context)
  {
    if (this.visitor == null)
      this.visitor = new DisplayListVisitor(context, getDisplayList(), this);
    else
      this.visitor.setContext(context);
    return this.visitor;
  }

  final void invalidate()
  {
    Messages.debugMsg("Invalidating the display list");
    this.state = 0;

    // Dropping the visitor makes the next update build a fresh one, so any saved resume position
    // is discarded.
    this.visitor = null;
  }

  final void resetList()
  {
    getDisplayList().resetRecords();
  }

  final boolean isComplete()
  {
    return this.state == 2;
  }

  final void checkNotInvalidated() throws InterruptedException
  {
    if (this.state == 0) {
      getDisplayList().flush();

      throw new InterruptedException("Display list has been invalidated");
    }
  }

  boolean update(DisplayOptions context)
    throws IOException, InterruptedException
  {
    Messages.debugMsg("Updating the display list");
    long startTime = System.currentTimeMillis();
    int bandListIndex = 0;
    // A positive layer count is used as the band list index; otherwise band list 0 is walked.
    if (context.getLayerCount() > 0) {
      bandListIndex = context.getLayerCount();
    }

    BandList bandList = getDisplayList().getEntryInfo(bandListIndex);

    if (bandList != null) {
      DisplayListVisitor visitor = getVisitor(context);
      visitor.setBandListIndex(bandListIndex);
      this.state = 1;
      processBands(context, bandList, visitor);
      visitor.setContext(null);
      // No pending position means the walk finished: the state becomes valid and progress 1.0 is
      // reported.
      if (!(visitor.hasPending())) {
        this.state = 2;
        if (context.isLoaded()) {
          context.setDepth(0);
        }
        Messages.debugMsg("Done updating in " + (System.currentTimeMillis() - startTime) + "ms.");
        context.getListener().onScale(1.0D);
        return true;
      }

      // Arms the saved position so the next update's processBands can take it and resume there.
      visitor.requestPendingFlag();
    } else {
      // Without the band list nothing is walked; the callback, if present, receives the wanted
      // index and false is returned.
      ArrayCallback callback = context.getCallback();
      if (callback != null)
        callback.onBegin(new int[] { bandListIndex });
    }
    return false;
  }

  void processBands(DisplayOptions context, BandList bandList, DisplayListVisitor visitor) throws IOException, InterruptedException
  {
    int bandOffset = 0;
    int recordOffset = 0;

    RecordProxy pending = visitor.takePending();
    if (pending != null) {
      // This holds the packed band-list and band word from markPending; its low word is the
      // starting band index.
      bandOffset = pending.getCount() & 0xFFFF;
      recordOffset = pending.getOffset();
    }

    int listIndex = bandList.getListIndex();
    boolean isComplete = bandList.isLoaded();
    int bandCount = bandList.getBandCount();
    if ((listIndex == this.updateCount) && (isComplete) && (bandCount <= 1))
      ++this.updateCount;
    int bandIndex = bandOffset;
    // Bands are visited in order until a pending position exists; a null band ends the walk if the
    // list is loaded, and otherwise marks the walk pending because that band has not arrived.
    while ((!visitor.hasPending()))
    {
      Band band = bandList.getBand(bandIndex);
      visitor.setBandIndex(bandIndex);
      visitor.setRecordIndex(recordOffset);
      if (band != null)
      {
        processBandRecords(bandList, band, recordOffset, visitor, context.getListener());
      }
      else {
        if (bandList.isLoaded()) break;
        visitor.markPending();
      }

      // Only the resumed band starts mid-way; each later band starts at record 0.
      recordOffset = 0;

      ++bandIndex;
    }
  }

  private void processBandRecords(BandList bandList, Band band, int recordIndex, DisplayListVisitor visitor, ScaleListener listener)
    throws IOException, InterruptedException
  {
    int count = band.getRecordCount();
    RecordHeader recordHeader = getDisplayList().getRecordBuffer();

    RecordFactory recordFactory = getDisplayList().getScratchRecords();

    int listIndex = bandList.getListIndex();
    boolean isComplete = bandList.isLoaded();
    int bandCount = bandList.getBandCount();
    int bandIndex = band.getBandIndex();
    // Stops once any visitor in the chain marks a pending position; the record index set just
    // before is what markPending saves, so the next pass restarts at that record.
    for (int i = recordIndex; (i < count) && (!(visitor.hasPending())); 
      ++i)
    {
      // Checked before each record, so an invalidate takes effect before the next record is read.
      checkNotInvalidated();
      visitor.setRecordIndex(i);

      reportProgress(listIndex, isComplete, bandCount, bandIndex, count, i, listener);

      recordHeader = band.readRecord(i, recordHeader);

      MetaRecord metaRecord = band.decodeRecord(recordHeader, recordFactory);

      visitor.setCurrentRecord(recordHeader);
      metaRecord.accept(visitor);
    }
  }

  private boolean reportProgress(int listIndex, boolean isComplete, int bandCount, int bandIndex, int recordCount, int recordIndex, ScaleListener listener)
  {
    // Reports at most once per 250 ms, and only for the band list matching updateCount.
    if ((System.currentTimeMillis() - this.lastProgressTime < 250L) || (listIndex != this.updateCount))
    {
      return false;
    }
    // Unloaded lists report -0.5; otherwise the fraction treats every band as having this band's
    // record count, e.g. bandCount 4, recordCount 10, bandIndex 1, recordIndex 4 gives (10 + 4 +
    // 1) / 40 = 0.375.
    double amount = !isComplete ? -0.5D : (double) (bandIndex * recordCount + recordIndex + 1) / (bandCount * recordCount);

    listener.onScale(amount);
    this.lastProgressTime = System.currentTimeMillis();
    return true;
  }

  private DisplayCache getDisplayList() {
    return this.displayList;
  }
}
