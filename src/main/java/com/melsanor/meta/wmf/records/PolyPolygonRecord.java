/*
 * Reads several polygons stored as one flat point list plus a per-polygon count array that callers
 * use to split that list back apart.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class PolyPolygonRecord extends WmfRecord{


    private PAN_CtlPolygon polygon  = new PAN_CtlPolygon();
    private int[] polygonPointCounts = null;

    public PolyPolygonRecord() {
        setName("PolyPolygon");
    }
    
    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        // The polygon count comes first, then one count per polygon, then every point; a negative
        // count makes the array allocation throw NegativeArraySizeException.
        short polygonCount = dataIn.readShort();
        polygonPointCounts = new int[polygonCount];
        int totalPoints = 0;
        for (int i=0; i<polygonCount; i++){
            polygonPointCounts[i] = dataIn.readShort();
            // The total decides how many points readPolygon consumes; e.g. counts 3 and 4 make it
            // read 7 points into one polygon.
            totalPoints += polygonPointCounts[i]; 
        }
        polygon = readPolygon(dataIn, totalPoints, polygon);
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }

    /**
     * Returns the internal array; entry i is the number of consecutive points in polygon i of
     * getPolygon.
     */
    public int[] getPolygonPointCounts(){
        return polygonPointCounts;
    }

    public PAN_CtlPolygon getPolygon(){
        return polygon;
    }
    
    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
        // Bounds cover every point of all polygons together, taken from the combined polygon.
        return polygon.getBounds(bounds);
    }
    
    //lint -e155 (Info -- left operand is not side effect free)
    public String toString(){
        StringBuffer sbDebug = new StringBuffer(super.toString());
        sbDebug.append("\n");
        sbDebug.append("number of polygons = " + polygonPointCounts.length);
        for(int i =0; i < polygonPointCounts.length; i++){
            sbDebug.append("\npolygon[" + i + "] =" + polygonPointCounts[i]);
        }

        return sbDebug.toString();
    }
}
