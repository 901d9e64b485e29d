package com.melsanor.vueaction;

import com.melsanor.core.DocID;
import com.melsanor.core.Property;

/**
 * Specialized class that tracks conflict information and possibly resolution.
 * It can hold two versions of a property, a left and a right one.
 */
public class ConflictInfo
{
  
  /** Enumeration of kinds of conflicts */
  public final static int NO_CONFLICT = 0;
  /**
   * UNRESOLVED shares the value 0 with NO_CONFLICT, so the two cannot be told apart.
   */
  public final static int UNRESOLVED = 0;
  public final static int LEFT_WINS = NO_CONFLICT + 1;
  public final static int RIGHT_WINS = LEFT_WINS + 1;
  public final static int MERGE = RIGHT_WINS + 1;

  /** Enumeration of valid resolutions. */
  public final static int RESOLUTION_NONE = 0;
  public final static int RESOLUTION_KEEP_LEFT = 1;
  public final static int RESOLUTION_KEEP_RIGHT = 2;
  public final static int RESOLUTION_MERGE = 3;
  public final static int RESOLUTION_CUSTOM = 4;

  // Data...
  private int kind; // kind of conflict (type of resolution)
  private DocID docId; // docId of Property
  private String name; // name of Property
  private Property leftProperty = null;
  private Property rightProperty = null;
  /**
   * 0 is RESOLUTION_NONE until setResolution accepts a value.
   */
  private int resolution = 0; // result of resolve.
  private String note = null;

  // Constructor...
  public ConflictInfo(DocID docId, int kind, String name,
      Property leftProperty, Property rightProperty)
  {
    this.docId = docId;
    this.name = name;
    this.kind = kind;
    this.leftProperty = leftProperty;
    this.rightProperty = rightProperty;
  }

  // utility methods...

  // DocId of property held by database
  public DocID getDocId()
  {
    return docId;
  }

  // Name of property held by datatase
  public String getName()
  {
    return name;
  }

  // One of the enumerated type conflicts (LEFT_WINS,RIGHT_WINS,MERGE)
  // LEFT and RIGHT are sufficiently generic to cover all cases
  public int getKind()
  {
    return kind;
  }

  public Property getLeftProperty()
  {
    return leftProperty;
  }

  public Property getRightProperty()
  {
    return rightProperty;
  }

  public boolean setResolution(int res)
  {
    // Accepts only 1 to 3; RESOLUTION_NONE and RESOLUTION_CUSTOM are rejected, returning false and
    // leaving the resolution unchanged.
    if (res > RESOLUTION_NONE && res < RESOLUTION_CUSTOM)
    {
      resolution = res;
      return true;
    }
    return false;
  }

  public int getResolution()
  {
    return resolution;
  }

  public void setNote(String note)
  {
    this.note = note;
  }

  public String getNote()
  {
    return note;
  }
}
