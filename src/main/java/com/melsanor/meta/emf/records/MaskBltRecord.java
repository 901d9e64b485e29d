package com.melsanor.meta.emf.records;

import com.melsanor.graphics2d.Transform2D;
import com.melsanor.meta.attributes.ColorAttribute;
import com.melsanor.meta.dib.DibImage;

import java.io.DataInput;
import java.io.IOException;

/**
 * The EMF record for combining the color data for the source and destination
 * bitmaps using the specified mask and raster operation code. The color data
 * for the source bitmap is copied to the destination rectangle after being
 * combined with a mask.
 * 
 */
public class MaskBltRecord extends RenderState {

  /**
   * Fixed number of bytes passed to skipBytes after the mask info, before the mask bitmap is read.
   */
  private static int paramSize = 128;

  protected int rasterOp = 0;
  protected int foregroundRop;
  protected Transform2D transform = null;
  protected ColorAttribute bkColorSrc = new ColorAttribute();
  protected int usageSrc = 0;
  protected MaskInfo maskInfo = new MaskInfo();
  protected final DibImage maskDib = new DibImage();

  /**
   * Creates a new MaskBltRecord from the current recordState.
   * 
   * @param recordState
   *          The current record state.
   */
  public MaskBltRecord(RecordState2 recordState) {
    super(recordState);
    // The transform comes from the record state and is filled in place during read().
    transform = recordState.getXForm();
  }

  /**
   * Returns the raster operation used to copy the source pixels and the
   * destination pixels.
   * 
   * @return Returns the raster operation used to copy the source pixels and the
   *         destination pixels.
   */
  public int getRasterOperation() {
    return rasterOp;
  }

  /**
   * Returns the foreground raster operation, taken from the low three bytes of
   * the raster operation.
   * 
   * @return the foreground raster operation.
   */
  public int getForegroundRop() {
    return foregroundRop;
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
  public MaskInfo getMaskInfo() {
    return maskInfo;
  }

  /**
   * Returns the mask <CODE>DibImage</CODE> object.
   * 
   * @return mask <CODE>DibImage</CODE> object.
   */
  public DibImage getMaskDib() {
    return maskDib;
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

    readOriginAndSize(stream);
    rasterOp = stream.readInt();
    // Keeps the low 24 bits, for example a raster operation of 0xAACC0020 gives 0x00CC0020.
    foregroundRop = (rasterOp & 0x00FFFFFF);
    readStartPoint(stream);
    // The transform must be filled before applyTransform runs at the end of read().
    readTransform(stream, transform);
    readColorRef(stream, bkColorSrc);
    usageSrc = stream.readInt();
    readBitmapHeader(stream);

    // Mask info is read before the skip; its header and bits sizes decide later whether a mask
    // bitmap is read.
    maskInfo.readFrom(stream);

    // skip remaining size
    skipBytes(stream, paramSize);
    // Comes after the skip so that the stream is past the fixed fields when the mask bitmap is
    // read.
    readMaskDib(stream);
    applyTransform(transform);

  }

  /**
   * Reads the mask bitmap only when hasMask() is true, otherwise no bytes are consumed.
   */
  protected void readMaskDib(DataInput stream) throws IOException {
    if (hasMask())
      maskDib.readCropped(stream, null, false);
  }

  /**
   * A mask counts as present only when both its header size and bits size are non-zero; one zero
   * value means no mask.
   */
  public boolean hasMask() {
    return (maskInfo.getMaskHeaderSize() != 0 && maskInfo.getMaskBitsSize() != 0);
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
    recordInfo.append("EMF MaskBlt: \n");
    recordInfo.append("  bounds: ").append(bounds).append("\n");
    recordInfo.append("  xDest,yDest: ").append(getOrigin()).append("\n");
    recordInfo.append("  Dest w,h: ").append(getWidth()).append(", ").append(
        getHeight()).append("\n");
    // This line prints the record type in hex, not the rasterOp field, though it is labelled as
    // the raster operation.
    recordInfo.append("  BitBltRasterOperation:  0x").append(
        Integer.toHexString(getRecordType())).append("\n");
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
    recordInfo.append("  bitmap bits size: ").append(getBitmapBitsSize());

    // The mask info text is appended directly after the last line, with no newline added here.
    recordInfo.append(getMaskInfo().toString());
    return recordInfo.toString();
  }
}
