/*
 * Declares one visit overload per record class so that dispatch is double. A record's accept
 * method passes itself, and its static type picks the overload at compile time. That is why each
 * record class shown has its own accept that only calls visitor.visit(this). Any IOException or
 * InterruptedException a handler throws goes back out through accept to whoever started the visit.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

/**
 *  A RecordVisitor receives and handles an incoming visitable Record.
 *  Any visitable class should have following signature.
 * <pre>
 *  visitable.accept(RecordVisitor visitor) {
 *    visitor.visit(this);
 *  }
 * </pre>
 */
public interface RecordVisitor {
  
  void visit(LineRecord lineRecord) throws IOException, InterruptedException;
  
  void visit(ArrowLine arrowLine) throws IOException, InterruptedException ;

  void visit(PolygonRecord2 polygonRecord2) throws IOException, InterruptedException ;

  void visit(PolygonRecord polygonRecord) throws IOException, InterruptedException ;

  void visit(RectRecord rectRecord) throws IOException, InterruptedException ;

  void visit(EllipticArcRecord ellipticArcRecord) throws IOException, InterruptedException ;

  void visit(EllipseRecord ellipseRecord) throws IOException, InterruptedException ;

  void visit(ImageRecord imageRecord) throws IOException, InterruptedException ;
  
  void visit(MatrixRecord matrixRecord) throws IOException, InterruptedException ;
  
  void visit(ClipRectRecord clipRectRecord) throws IOException, InterruptedException ;
  
  void visit(ObjectStyleRecord objectStyleRecord) throws IOException, InterruptedException;

  void visit(PolyPolygonRecord polyPolygonRecord) throws IOException, InterruptedException ;

  /**
   * SymbolsRecord extends PointsRecord but overrides accept, so a symbols record reaches its own
   * overload below, not this one.
   */
  void visit(PointsRecord pointsRecord) throws IOException, InterruptedException ;

  void visit(SymbolsRecord symbolsRecord) throws IOException, InterruptedException ;

  void visit(ShortOpRecord shortOpRecord) throws IOException, InterruptedException ;

  void visit(ShortIndexRecord shortIndexRecord) throws IOException, InterruptedException ;
  
  /**
   * BeginEntityRecord and SetHandleRecord both extend MarkupSpec, yet each has its own overload. A
   * handler therefore tells the markup type apart by class, not by inspecting the record.
   */
  void visit(BeginEntityRecord markupSpec) throws IOException, InterruptedException ;

  void visit(IntPairSubRecord intPairRecord) throws IOException, InterruptedException ;
  
  void visit(PushBlockRecord pushBlockRecord) throws IOException, InterruptedException ;
  
  void visit(PopBlockRecord popBlockRecord) throws IOException, InterruptedException;

  void visit(CompressedDibRecord compressedDibRecord) throws IOException, InterruptedException ;

  void visit(SetHandleRecord setHandleRecord) throws IOException, InterruptedException ;

  /**
   * TrueTypeTextRecord, TextRecord and TextStringRecord all implement CharSource but are visited
   * separately.
   */
  void visit(TrueTypeTextRecord trueTypeTextRecord) throws IOException, InterruptedException ;

  void visit(TextRecord textRecord) throws IOException, InterruptedException ;
  
  void visit(TextStringRecord textStringRecord) throws IOException, InterruptedException ;

  void visit(OverlayObjectRecord overlayObjectRecord) throws IOException, InterruptedException ;

  void visit(PathRecord pathRecord) throws IOException, InterruptedException ;

  void visit(ImageDataRecord imageDataRecord) throws IOException, InterruptedException;
}
