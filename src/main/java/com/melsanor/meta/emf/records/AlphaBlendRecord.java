package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record for drawing a source bitmap onto the display device, applying
 * per-pixel and constant alpha to the source color, if any.
 * 
 */
public class AlphaBlendRecord extends SizedRecord {

  /**
   * Number of bytes handed to skipBytes after the extent is read; it is a fixed count, not derived
   * from the record size.
   */
  private static int paramSize = 108;

  protected float alpha;
  protected int alphaFormat;
  protected Transform2D transform = null;
  protected ColorAttribute bkColorSrc = new ColorAttribute();
  protected int usageSrc;

  /**
   * Creates a new AlphaBlendRecord from the recordState.
   */
  public AlphaBlendRecord(RecordState2 recordState) {
    // The superclass is given the record state first so that bounds, origin and bitmap fields are
    // set up before the transform is taken.
    super(recordState);
    // The transform object comes from the record state and is filled in place by read(), so it may
    // be shared with other records built from the same state.
    transform = recordState.getXForm();
  }

  /**
   * Returns the Alpha (transparency) value to apply to each source pixel.
   * 
   * @return This is a float value from 0 to 1. 0 is completely transparent, 1
   *         is completely opaque.
   */
  public float getAlpha() {
    return alpha;
  }

  /**
   * Returns the type of transparency of the source bitmap.
   * 
   * @return the alpha format value read from the record.
   */
  protected int getAlphaFormat() {
    return alphaFormat;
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

    // The fields below must be read in exactly this order because they follow one another in the
    // record with no tags.
    readOriginAndSize(stream);
    // The blend operation and options bytes are consumed only to keep the stream aligned; their
    // values are not kept.
    stream.readByte(); // blendOperation
    stream.readByte(); // blendOptions
    // Maps the unsigned byte 0..255 to 0..1, for example 128 becomes about 0.502 and 255 becomes
    // 1.0.
    alpha = stream.readUnsignedByte() / 255f;
    alphaFormat = stream.readUnsignedByte();

    readStartPoint(stream);
    // Fills the shared transform in place, so it must be read before applyTransform uses it below.
    readTransform(stream, transform);
    readColorRef(stream, bkColorSrc);
    usageSrc = stream.readInt();
    readBitmapHeader(stream);
    // extent size appears after bitmap
    readExtent(stream);

    // skip remaining size
    skipBytes(stream, paramSize);

    // Runs last so that it sees the fully read transform and geometry.
    applyTransform(transform);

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
    recordInfo.append("EMF AlphaBlend: \n");
    recordInfo.append("  bounds: ").append(bounds).append("\n");
    recordInfo.append("  xDest,yDest: ").append(getOrigin()).append("\n");
    recordInfo.append("  Dest w,h: ").append(getWidth()).append(", ")
        .append(getHeight()).append("\n");
    recordInfo.append("  srcConstantAlpha:  ").append(getAlpha()).append("\n");
    recordInfo.append("  alphaFormat:  ").append(getAlphaFormat()).append("\n");
    recordInfo.append("  xSrc,ySrc: ").append(getStartPoint()).append("\n");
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
    recordInfo.append("  bitmap bits size: ").append(getBitmapBitsSize()).append(
        "\n");
    recordInfo.append("  Src w,h: ").append(getExtentWidth()).append(", ")
        .append(getExtentHeight());

    return recordInfo.toString();
  }
}
