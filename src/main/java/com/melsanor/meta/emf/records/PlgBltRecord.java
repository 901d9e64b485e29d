package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;

import java.awt.Dimension;
import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record for performing a bit-block transfer of the color data
 * corresponding to a rectangle of pixels from the specified source device
 * context into a parallelogram on the destination device context.
 * 
 */
public class PlgBltRecord extends RenderState {

  /**
   * Fixed number of bytes passed to skipBytes after the bitmap info.
   */
  private static int paramSize = 140;

  protected PAN_CtlPoint upperLeft = new PAN_CtlPoint();
  protected PAN_CtlPoint upperRight = new PAN_CtlPoint();
  protected PAN_CtlPoint lowerLeft = new PAN_CtlPoint();
  /**
   * Stays null until getLowerRight() first builds it from the other three corners.
   */
  protected PAN_CtlPoint lowerRight = null;
  /**
   * Source extent, kept apart from the superclass extent; the extent getters are overridden to
   * return it.
   */
  protected Dimension size2 = new Dimension();
  protected Transform2D transform = null;
  protected ColorAttribute bkColorSrc = new ColorAttribute();
  protected int usageSrc = 0;
  protected MaskInfo bitmapInfo = new MaskInfo();

  /**
   * Creates a new PlgBltRecord from the current recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public PlgBltRecord(RecordState2 recordState) {
    super(recordState);
    transform = recordState.getXForm();
  }

  /**
   * Returns the logical point that specifies the upper-left corner of the
   * destination parallelogram.
   * 
   * @return The logical point that specifies the upper-left corner of the
   *         destination parallelogram.
   */
  public final PAN_CtlPoint getUpperLeft() {
    return upperLeft;
  }

  /**
   * Returns the logical point that specifies the upper-right corner of the
   * destination parallelogram.
   * 
   * @return The logical point that specifies the upper-right corner of the
   *         destination parallelogram.
   */
  public final PAN_CtlPoint getUpperRight() {
    return upperRight;
  }

  /**
   * Fill the rectangle bounds.
   * 
   * @param bounds
   *          the bounds to return, passed for efficiency
   * @return bounds.
   */
  public PAN_Rectangle boundsInto(PAN_Rectangle bounds) {
    // Covers all four corners of the parallelogram, the fourth being derived from the other three.
    // For example corners (10,20), (110,20), (10,70) give width 100 and height 50.
    double lrX = lowerLeft.x + upperRight.x - upperLeft.x;
    double lrY = lowerLeft.y + upperRight.y - upperLeft.y;
    double minX = Math.min(Math.min(upperLeft.x, upperRight.x), Math.min(lowerLeft.x, lrX));
    double maxX = Math.max(Math.max(upperLeft.x, upperRight.x), Math.max(lowerLeft.x, lrX));
    double minY = Math.min(Math.min(upperLeft.y, upperRight.y), Math.min(lowerLeft.y, lrY));
    double maxY = Math.max(Math.max(upperLeft.y, upperRight.y), Math.max(lowerLeft.y, lrY));
    bounds.setFrame(minX, minY, maxX - minX, maxY - minY);
    return bounds;
  }

  /**
   * Returns the logical point that specifies the lower-left corner of the
   * destination parallelogram.
   * 
   * @return The logical point that specifies the lower-left corner of the
   *         destination parallelogram.
   */
  public final PAN_CtlPoint getLowerLeft() {
    return lowerLeft;
  }

  /**
   * synthesize the lower right point, but it is not filled in from the recordState
   */
  public final PAN_CtlPoint getLowerRight() {
    // Cached after the first call, so later changes to the other corners are not reflected.
    if (lowerRight == null) {
      // The fourth corner of the parallelogram is lowerLeft plus (upperRight minus upperLeft); for
      // example (10,70) + (100,0) = (110,70).
      double x = lowerLeft.x + upperRight.x - upperLeft.x;
      double y = lowerLeft.y + upperRight.y - upperLeft.y;
      lowerRight = new PAN_CtlPoint(x, y);
    }
    return lowerRight;
  }

  /**
   * Returns the width of the source rectangle.
   * 
   * @return The width of the source rectangle.
   */
  @Override
  public final double getExtentWidth() {
    return size2.getWidth();
  }

  /**
   * Returns the height of the source rectangle.
   * 
   * @return The height of the source rectangle.
   */
  @Override
  public final double getExtentHeight() {
    return size2.getHeight();
  }

  /**
   * Returns the world space to page space transform, in addition to the
   * instance-to-device and page-to-device transforms.
   * 
   * @return A <CODE>Transform2D</CODE> that represents the world space to page
   *         space transform, in addition to the instance-to-device and
   *         page-to-device transforms.
   */
  public Transform2D getTransform() {
    return transform;
  }

  /**
   * Returns the background color specified for the source image if the source
   * image is a monochrome bitmap.
   * 
   * @return A <CODE>ColorAttribute</CODE> that specifies the background color
   *         specified for the source image if the source image is a monochrome
   *         bitmap.
   */
  public ColorAttribute getBkColorSrc() {
    return bkColorSrc;
  }

  /**
   * Returns the format of the source bitmap in the bitmap buffer
   * 
   * @return the DIB color usage value.
   */
  public int getUsageSrc() {
    return usageSrc;
  }

  /**
   * Returns the position and size information of the mask bitmap.
   * 
   * @return A <CODE>MaskInfo</CODE> object that specifies the mask's position
   *         and dimension.
   */
  public MaskInfo getBitmapInfo() {
    return bitmapInfo;
  }

  /**
   * Reads the record information from the input stream.
   * 
   * @param stream
   *          The input stream of the record
   * @param recordState
   *          The current record state.
   * 
   * @throws IOException
   *           returns a stream I/O exception
   */
  @Override
  public void read(DataInput stream, RecordState recordState)
      throws IOException {
    readBounds(stream);

    // The three corners come right after the bounds, in the order upper-left, upper-right,
    // lower-left.
    readPoint(stream, upperLeft);
    readPoint(stream, upperRight);
    readPoint(stream, lowerLeft);
    readStartPoint(stream);

    // The source size follows the start point, ahead of the transform.
    readSize2(stream);
    readTransform(stream, transform);
    readColorRef(stream, bkColorSrc);
    usageSrc = stream.readInt();
    readBitmapHeader(stream);
    // Bitmap info is read before the fixed skip, just as the mask info is in MaskBltRecord.
    bitmapInfo.readFrom(stream);

    // skip remaining size
    skipBytes(stream, paramSize);

    // Runs last so it sees the fully read transform.
    applyTransform(transform);

  }

  protected void readSize2(DataInput stream) throws IOException {
    readSize(stream, size2);
  }

  /**
   * Invokes the visit() method on the RecordVisitor.
   * 
   * @param visitor
   *          The RecordVisitor to be invoked.
   * 
   * @throws InterruptedException
   */
  @Override
  public void accept(RecordVisitor visitor) throws InterruptedException {
    visitor.visit(this);
  }

  /**
   * Returns a String object that describes this EMF record.
   */
  @Override
  public String toString() {

    StringBuffer recordInfo = new StringBuffer();
    recordInfo.append("EMF PlgBlt: \n");

    recordInfo.append("  bounds: ").append(bounds).append("\n");
    recordInfo.append("  plg upper-left: (").append(getUpperLeft().getX()).append(
        ", ").append(getUpperLeft().getY()).append(")").append("\n");
    recordInfo.append("  plg upper-right:(").append(getUpperRight().getX())
        .append(", ").append(getUpperRight().getY()).append(")").append("\n");
    recordInfo.append("  plg lower-left: (").append(getLowerLeft().getX()).append(
        ", ").append(getLowerLeft().getY()).append(")").append("\n");
    recordInfo.append("  xSrc,ySrc: ").append(getStartPoint()).append("\n");
    recordInfo.append("  Src w,h: ").append(getExtentWidth())
        .append(", ").append(getExtentHeight()).append("\n");
    recordInfo.append("  xFormSrc: ").append(getTransform()).append("\n");
    recordInfo.append("  BkColorSrc: ").append(getBkColorSrc()).append("\n");
    recordInfo.append("  UsageSrc: ").append(dibColorUsageName(getUsageSrc()))
        .append(" (").append(getUsageSrc()).append(")").append("\n");
    recordInfo.append("  bitmap hdr offset: ").append(getBitmapHeaderOffset())
        .append("\n");
    recordInfo.append("  bitmap hdr size: ").append(getBitmapHeaderSize()).append(
        "\n");
    recordInfo.append("  bitmap bits offset: ")
        .append(getBitmapBitsOffset()).append("\n");
    recordInfo.append("  bitmap bits size: ").append(getBitmapBitsSize());
    recordInfo.append(getBitmapInfo().toString());
    return recordInfo.toString();
  }
}
