/*
 * Loads and serves stored measurements for one mesh: total area, volume, centroid, and two tables
 * of 10-byte records, each a short code followed by a double. readFrom fills everything in one
 * pass. When the mesh has a DataStore, the raw table bytes are copied into it at the mesh's data
 * start and read back under the mesh lock; otherwise they are decoded into lists. The first table
 * serves getFaceArea and getEdgeCountAt, and the second serves getEdgeLength and getFaceCountAt.
 * These per-item accessors take 1-based indices, throw IllegalStateException until a successful
 * readFrom, and fall back to geometry from MeshTopology2 or the mesh when no stored value covers
 * the index.
 */
package com.melsanor.geom3d.mesh;

import com.melsanor.core.PAN_CtlOrientedRange;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.Evaluator;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeometryException;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.DataStore;
import com.melsanor.jvue3d.VueArcInfo;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.ArrayList;

public class MassProperties implements Evaluator {
  /**
   * The mesh these measures belong to; it supplies the DataStore, its lock, the data start offset,
   * pickability and the geometric fallbacks.
   */
  private MeshGeometry model;

  private double area = 0;

  private double volume = 0;

  private PAN_CtlPoint centroid = null;

  /**
   * Byte offset of the first table in the mesh DataStore, set by readFrom to the mesh's data
   * start; it stays -1 when the tables are kept in lists.
   */
  private int countOffset = -1;

  /**
   * Byte offset of the second table, directly after the first: countOffset plus the first table's
   * byte length, e.g. 100 + 30 = 130.
   */
  private int dataOffset = -1;

  /**
   * Number of records in the first table, its byte length divided by 10 with the remainder
   * dropped, so 35 bytes give 3 records.
   */
  private int recordCount = 0;

  private int secondRecordCount = 0;

  /**
   * List copies of the first table, filled only when the mesh has no DataStore; index k of
   * faceCounts and faceAreas holds the short and the double of record k+1.
   */
  private ArrayList faceCounts = null;

  private ArrayList faceAreas = null;

  /**
   * List copies of the second table, paired the same way as the first.
   */
  private ArrayList secondFaceCounts = null;

  private ArrayList secondFaceAreas = null;

  /**
   * Stays true until readFrom has run without a read error; isValid returns this flag, so
   * true means the values are not loaded yet.
   */
  private boolean pending = true;

  public MassProperties(GeometryEntity aModel) {
    model = (MeshGeometry)aModel;
  }

  /**
   * Reports the total area from readFrom, and throws while the pending flag is set so that an
   * unread zero is not returned.
   */
  @Override
  public double getMinParameter() throws GeometryException, IllegalStateException {
    if(isValid())
      throw new IllegalStateException("Area not yet availble");
    return area;
  }

  /**
   * Returns the volume without a pending check, so it is 0 until readFrom reads one, and stays 0
   * when the stream marks the volume absent.
   */
  @Override
  public double getMaxParameter() throws GeometryException, IllegalStateException {
    return volume;
  }

  /**
   * Copies the centroid into result once one has been read; otherwise result comes back unchanged,
   * or as a new point if null was passed.
   */
  @Override
  public PAN_CtlPoint evaluatePoint(PAN_CtlPoint result) throws GeometryException, IllegalStateException {
    if(result == null)
      result = new PAN_CtlPoint();
    if(centroid != null)
      result.setPoint(centroid);
    return result;
  }

  /**
   * Fills a 3 by 3 block with zeros; an array passed in must be at least 3 by 3 or indexing
   * throws.
   */
  @Override
  public double[][] evaluateGrid(double[][] result) throws GeometryException, IllegalStateException {
    if(result == null)
      result = new double[3][3];
    int rows = 3;
    for(int row=0; row<rows; row++) {
      int cols = 3;
      for(int col=0; col<cols; col++)
        result[col][row] = 0.;
    }
    return result;
  }

  /**
   * Uses the mesh's own range, copied into the caller's object or wrapped in a new one.
   */
  @Override
  public PAN_CtlOrientedRange getOrientedRange(PAN_CtlOrientedRange result) throws GeometryException, IllegalStateException {
    PAN_CtlRange range = model.getRange(null);
    if(result != null)
      result.setRange(range);
    else
      result = new PAN_CtlOrientedRange(range);
    return result;
  }

  /**
   * Delegates to the topology's getCurvePointD, which gives the middle vertex or the midpoint of
   * edge index.
   */
  @Override
  public PAN_CtlPoint getPointAt(int index, PAN_CtlPoint result) throws IllegalStateException {
    return model.getStyle().getCurvePointD(index, result);
  }

  /**
   * Returns the short of second-table record index (1-based), from the DataStore when present or
   * from the list otherwise; it is looked up only when the first table has records, and gives 0
   * when out of range.
   */
  int getFaceCountAt(int index) throws IllegalStateException {
    int result = 0;
    if(isValid())
      throw new IllegalStateException("Area not yet availble");
    if(recordCount > 0) {
      int ix = index - 1;
      DataStore measures = getMeasurements();
      if(measures != null) {
        if(ix >= 0 && ix < secondRecordCount)
          result = readShortAt(measures, dataOffset, ix);
      }
      else if(secondFaceCounts != null && ix >= 0 && ix < secondFaceCounts.size())
        result = ((Short)secondFaceCounts.get(ix)).shortValue();
    }
    return result;
  }

  /**
   * Priority for a pickable mesh: an arc edge (parameter count 3) gives radius times sweep, e.g.
   * radius 2 over π/2 is π; then the stored second-table double; then the topology's vertex chain.
   * Non-pickable meshes ask the model directly.
   */
  double getEdgeLength(int i) throws IllegalStateException {
    if(isValid())
      throw new IllegalStateException("Area not yet availble");
    int ix = i - 1;
    if(model.isPickable()) {
      if(model.getStyle().getCurveParamCount(i) == 3) {
        VueArcInfo arc = model.getStyle().getArcInfo(i);
        if(arc != null)
          return arc.getMajorAxis(null).norm() * (arc.getEndAngle() - arc.getStartAngle());
      }
      if(recordCount > 0) {
        DataStore measures = getMeasurements();
        if(measures != null) {
          if(ix >= 0 && ix < secondRecordCount)
            return readDoubleAt(measures, dataOffset, ix);
        }
        else if(secondFaceAreas != null && ix >= 0 && ix < secondFaceAreas.size())
          return((Double)secondFaceAreas.get(ix)).doubleValue();
      }
      return ((MeshTopology2)model.getStyle()).getEdgeLength(i);
    }
    return model.edgeLength(i);
  }

  /**
   * For a pickable mesh, uses the stored first-table double when it is in range, otherwise the
   * topology's face area; non-pickable meshes use the model's own area.
   */
  double getFaceArea(int i) throws IllegalStateException {
    if(isValid())
      throw new IllegalStateException("Area not yet availble");
    int ix = i - 1;
    if(model.isPickable()) {
      if(recordCount > 0) {
        DataStore measures = getMeasurements();
        if(measures != null) {
          if(ix >= 0 && ix < recordCount)
            return readDoubleAt(measures, countOffset, ix);
        }
        else if(faceAreas != null && ix >= 0 && ix < faceAreas.size())
          return((Double)faceAreas.get(ix)).doubleValue();
      }
      return ((MeshTopology2)model.getStyle()).getFaceArea(i);
    }
    return model.getFaceArea(i);
  }

  /**
   * Returns the short of first-table record index (1-based), or 0 when out of range or when
   * nothing was stored; MeshTopology2.getCurveKind maps these codes.
   */
  int getEdgeCountAt(int index) throws IllegalStateException {
    int result = 0;
    if(isValid())
      throw new IllegalStateException("Area not yet availble");
    int ix = index - 1;
    if(recordCount > 0) {
      DataStore measures = getMeasurements();
      if(measures != null) {
        if(ix >= 0 && ix < recordCount)
          result = readShortAt(measures, countOffset, ix);
      }
      else if(faceCounts != null && ix >= 0 && ix < faceCounts.size())
        result = ((Short)faceCounts.get(ix)).shortValue();
    }
    return result;
  }

  /**
   * Type 7 selects face areas and type 8 edge lengths; any other type logs an error and yields 0.
   */
  @Override
  public double getValueAt(int type, int index) throws IllegalStateException {
    switch(type) {
    case 7:
      return getFaceArea(index);
    case 8:
      return getEdgeLength(index);
    default:
      Messages.error("Failed to get entity measure: Bad type");
      return 0;
    }
  }

  private boolean readFaceData(ConvertedInputStream input) throws IOException {
    if(input.readBoolean()) {
      faceCounts.add(new Short(input.readShort()));
      faceAreas.add(new Double(input.readDouble()));
      int count = input.readInt();
      for(int n=0; n<count; n++) {
        int bound = input.readInt();
        for(int m=0; m<bound; m++) {
          short code = input.readShort();
          double value = input.readDouble();
          secondFaceCounts.add(new Short(code));
          secondFaceAreas.add(new Double(value));
        }
      }
    }
    else {
      faceCounts.add(new Short(input.readShort()));
      faceAreas.add(new Double(-1));
    }
    return true;
  }

  /**
   * The mesh's DataStore; null sends every accessor to the list-backed tables instead.
   */
  private DataStore getMeasurements() {
    return model.getMeshData();
  }

  // Each record is a short followed by a double (10 bytes).
  private short readShortAt(DataStore data, int offset, int i) {
    if(data != null)
      synchronized(model.getLockObject()) {
        try {
          // Record i starts 10*i bytes into its table, so record 3 of a table at 100 reads its
          // short at 130; a read failure is logged and gives -1.
          return data.inputAt(offset + 2*i*5).readShort();
        }
        catch(Exception ex) {
          Messages.error("Failed to get measurement value");
        }
      }
    return-1;
  }

  private double readDoubleAt(DataStore data, int offset, int i) {
    if(data != null)
      synchronized(model.getLockObject()) {
        try {
          // The double follows the 2-byte short, so record 3 of a table at 100 is read at 132; a
          // failure gives -1.
          return data.inputAt(offset + 2*i*5 + 2).readDouble();
        }
        catch(Exception ex) {
          Messages.error("Failed to get measurement value");
        }
      }
    return-1;
  }

  /**
   * Stream layout: a presence flag, then area, centroid, a flag with an optional volume, then the
   * first table's byte length and bytes and, only if that length is positive, the second table's
   * length and bytes. A false presence flag reads nothing more but still counts as success.
   */
  @Override
  public boolean readFrom(ConvertedInputStream input) {
    boolean result = true;
    try {
      if(input.readBoolean()) {
        area = input.readDouble();
        centroid = input.readPoint(centroid);
        if(input.readBoolean())
          volume = input.readDouble();
        MeshGeometry stem = model;
        DataStore data = stem.getMeshData();
        // With a store, the raw bytes are copied in at the mesh's data start while holding the
        // mesh lock, so readShortAt and readDoubleAt later find them at countOffset and
        // dataOffset.
        if(data != null)
          synchronized(stem.getLockObject()) {
            int totalLength = input.readInt();
            int wireTotal = totalLength;
            if(totalLength > 0) {
              this.countOffset = stem.getDataStart();
              recordCount = totalLength / 10;
              data.write(input, totalLength, countOffset);
              dataOffset = this.countOffset + totalLength;
              int wireTwo = input.readInt();
              secondRecordCount = wireTwo / 10;
              if(wireTwo > 0) {
                wireTotal += wireTwo;
                data.write(input, wireTwo, dataOffset);
              }
              // The combined byte length modulo 8 is appended at the end of the store without a
              // source stream; e.g. 30 + 20 = 50 bytes adds 2 and gives a total of 52.
              int pad = wireTotal % 8;
              if(pad > 0) {
                data.write(null, pad, data.length());
                wireTotal += pad;
              }
            }
            // The mesh is told how many bytes were added, padding included, even when the first
            // table was empty.
            stem.setDataPadding(wireTotal);
          }
        else {
          // Without a store, each record is decoded as a short then a double into the list pairs,
          // in stream order.
          int totalLength = input.readInt();
          if(totalLength > 0) {
            recordCount = totalLength / 10;
            faceCounts = new ArrayList();
            faceAreas = new ArrayList();
            for(int i=0; i<recordCount; i++) {
              faceCounts.add(new Short(input.readShort()));
              faceAreas.add(new Double(input.readDouble()));
            }
            int wireTwo = input.readInt();
            if(wireTwo > 0) {
              secondRecordCount = wireTwo / 10;
              secondFaceCounts = new ArrayList();
              secondFaceAreas = new ArrayList();
              for(int j=0; j<secondRecordCount; j++) {
                secondFaceCounts.add(new Short(input.readShort()));
                secondFaceAreas.add(new Double(input.readDouble()));
              }
            }
          }
        }
      }
    }
    catch(IOException ex) {
      Messages.error("Failed to read mass prop.", ex);
      // Returns false after an IOException, so callers can detect a failed read from the
      // result.
      result = false;
    }
    finally {
      // Cleared only when the read succeeded, so the accessors keep throwing after a partial read.
      pending = !result;
    }
    return result;
  }

  @Override
  public boolean isValid() {
    return pending;
  }
}
