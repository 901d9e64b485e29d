/*
 * Builds an index of the text in a display list. For each text record it visits, it appends three
 * parallel entries: the record index from the DisplayListCharSequence, the record's character
 * count, and the running offset where that text starts. totalCount holds the sum of all counts so
 * far. A TextStringRecord also leaves a pending count that the caller reads and clears with
 * takePending, and other record types add nothing.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.records.ArrowLine;
import com.melsanor.cmf.records.CharSource;
import com.melsanor.cmf.records.CompressedDibRecord;
import com.melsanor.cmf.records.EllipticArcRecord;
import com.melsanor.cmf.records.IntPairSubRecord;
import com.melsanor.cmf.records.LineRecord;
import com.melsanor.cmf.records.PolygonRecord;
import com.melsanor.cmf.records.PolygonRecord2;
import com.melsanor.cmf.records.PopBlockRecord;
import com.melsanor.cmf.records.PushBlockRecord;
import com.melsanor.cmf.records.RecordVisitor;
import com.melsanor.util.LongArrayList;

import java.io.IOException;

class PointCounter implements RecordVisitor {
    /**
     * Read at visit time for the record index, so it has to point at the current record when a
     * visit runs.
     */
    private DisplayListTextSearcher.DisplayListCharSequence source = null;
    /**
     * The three lists grow together by one entry per text record, so position i in each refers to
     * the same record.
     */
    private LongArrayList _pointIds = new LongArrayList();
    private LongArrayList _pointOffsets = new LongArrayList();
    private LongArrayList _pointStarts = new LongArrayList();
    private int pendingCount = 0;
    private int totalCount = 0;

    PointCounter(DisplayListTextSearcher.DisplayListCharSequence source) {
        this.source = source;
    }

    /**
     * Number of text records indexed, which is also the length of each array returned below.
     */
    public int size() {
        return _pointIds.size();
    }

    /**
     * Each getter fills a new array from its list.
     */
    public long[] getPointIds() {
        long[] result = new long[size()];

        _pointIds.copyTo(result);
        return result;
    }

    public long[] getPointOffsets() {
        long[] result = new long[size()];

        _pointOffsets.copyTo(result);
        return result;
    }

    public long[] getPointStarts() {
        long[] result = new long[size()];

        _pointStarts.copyTo(result);
        return result;
    }

    public int getTotalCount() {
        return totalCount;
    }

    /**
     * The parameter shadows the field: source is the record's text, while this.source gives its
     * index. With lengths 5 then 3, the starts are 0 and 5 and totalCount ends at 8.
     */
    private void addRecordPoints(CharSource source) {
        _pointIds.add(this.source.getRecordIndex());
        _pointOffsets.add(source.getLength());
        _pointStarts.add(totalCount);
        totalCount += source.getLength();
    }

    private void setPending(int count) {
        pendingCount = count;
    }

    /**
     * Returns the count set by the last TextStringRecord and resets it to 0, so each count is
     * handed out once.
     */
    int takePending() {
        int count = pendingCount;

        pendingCount = 0;
        return count;
    }

    @Override
    public void visit(com.melsanor.cmf.records.TextRecord rec) {
        // The cast gives access to the record's length through CharSource.
        addRecordPoints((CharSource) rec);
    }

    @Override
    public void visit(com.melsanor.cmf.records.TrueTypeTextRecord rec) {
        addRecordPoints((CharSource) rec);
    }

    @Override
    public void visit(com.melsanor.cmf.records.TextStringRecord rec) throws IOException, InterruptedException {
        addRecordPoints((CharSource) rec);

        int start = rec.getStartIndex();

        // The index range is inclusive: start 2 and end 6 give a pending count of 5.
        setPending(rec.getEndIndex() - start + 1);
    }

    @Override
    public void visit(LineRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(ArrowLine arrow) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(PolygonRecord2 rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(PolygonRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.RectRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(EllipticArcRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.EllipseRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ImageRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ClipRectRecord rec) throws IOException, InterruptedException {
        // Clip records are routed to the matrix-record visit, which adds nothing.
        visit((com.melsanor.cmf.records.MatrixRecord) rec);
    }

    @Override
    public void visit(com.melsanor.cmf.records.MatrixRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ObjectStyleRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.PolyPolygonRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.PointsRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.SymbolsRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ShortOpRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.ShortIndexRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.BeginEntityRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(IntPairSubRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(PushBlockRecord rec) throws IOException, InterruptedException {

        // don't care
    }

    @Override
    public void visit(PopBlockRecord rec) throws IOException, InterruptedException {
  // don't care
    }

    @Override
    public void visit(CompressedDibRecord rec) throws IOException, InterruptedException {

       // don't care
    }

    @Override
    public void visit(com.melsanor.cmf.records.SetHandleRecord rec) throws IOException, InterruptedException {

        // don't care
    }

	@Override
	public void visit(com.melsanor.cmf.records.OverlayObjectRecord rec) throws IOException, InterruptedException {}

	@Override
	public void visit(com.melsanor.cmf.records.PathRecord rec) throws IOException, InterruptedException {}

	@Override
	public void visit(com.melsanor.cmf.records.ImageDataRecord rec) throws IOException, InterruptedException {}
}
