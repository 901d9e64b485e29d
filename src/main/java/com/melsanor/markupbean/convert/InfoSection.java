/*
 * Reads the info section of a markup file: extents, calibration, titles, descriptions and
 * placement values, in the order the stream stores them. The layouts of points and strings come
 * from the FileHeader, whose version readHeader must already have set. Fields assigned here
 * without a declaration are inherited from BaseFileInfo.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.BaseFileInfo;

import java.io.IOException;
import java.util.Vector;

public class InfoSection extends BaseFileInfo implements FileConstants {

  private PAN_CtlPoint min = null;

  private PAN_CtlPoint max = null;

  private Vector titles = null;

  private Vector descriptions = null;

  /**
   * Builds a new range from the two corner points on each call; before read runs, both points are
   * null.
   */
  public PAN_CtlRange getExtents() {
    return new PAN_CtlRange(min, max);
  }

  /**
   * The order of these reads is the section layout; moving any step shifts every field read after
   * it.
   */
  public void read(ConvertedInputStream str, FileHeader hdr) throws IOException {
    // read extents first
    min = hdr.readPoint(str);
    max = hdr.readPoint(str);
    // read calibration
    calibration = str.readDouble();

    // read titles
    titles = hdr.readStrings(str, TITLE_LENGTH, DEFAULT_TRUE_FLAG);

    // read descriptions
    descriptions = hdr.readStrings(str, DESCRIPTION_LENGTH, DEFAULT_TRUE_FLAG);

    // read the type
    type = hdr.readOptionalShort(str);

    // read offset
    offset = hdr.readPoint(str);

    // read scale
    scale = hdr.readPoint(str);

    // read dpi
    dpi = hdr.readPoint(str);

    // read rotation
    rotation = str.readDouble();

    // read default view
    defaultView = str.readShort();

    // read extra value
    if (hdr.getVersion() >= KIND_FIVE) {
      // Only KIND_FIVE files carry this trailing int; for older files the inherited value is left
      // as it was.
      extraValue = str.readInt();
    }
  }

  /**
   * Copies each element into a new String; read must run first, since the vectors start out null.
   */
  public String[] toStringArray(Vector v) {
    String strings[] = new String[v.size()];
    for (int i = 0; i < v.size(); i++) {
      strings[i] = new String((String) v.elementAt(i));
    }
    return strings;
  }

  public String[] getTitles() {
    return toStringArray(titles);
  }

  public String[] getDescriptions() {
    return toStringArray(descriptions);
  }

  public void dump() {
    System.out.println("Extents");
    System.out.println("min   =" + min);
    System.out.println("max   =" + max);
    System.out.println("cal   =" + calibration);
    System.out.println("Title");
    // titles
    for (int i = 0; i < titles.size(); i++) {
      System.out.println(titles.elementAt(i));
    }
    System.out.println("Description");
    // descriptions
    for (int i = 0; i < descriptions.size(); i++) {
      System.out.println(descriptions.elementAt(i));
    }
    System.out.println("type    =" + Integer.toHexString(type));
    System.out.println("Offset  =" + offset);
    System.out.println("scale   =" + scale);
    System.out.println("dpi     =" + dpi);
    System.out.println("rotation=" + rotation);
    System.out.println("def view=" + defaultView);
  }

}
