package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.Brush;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

/**
 * WMF record DIBCreatePatternBrush record.
 * <br><b> Note: </b> Any pattern type other than 3 is treated as pattern type 6.
 */
public class DibCreatePatternBrushRecord extends WmfRecord{

    private static final int COLOR_USAGE_RGB   = 0;
    private static final int COLOR_USAGE_PAL   = 1;
    private static final int COLOR_USAGE_INDEX = 2;
    
    private Brush brush;
    
    public DibCreatePatternBrushRecord() {
        setName("DIBCreatePatternBrush");
    }

    public void read(DataInput dataIn, RecordHeader recHdr) throws IOException {
        short patternType = dataIn.readShort();
        if (patternType != 3){
            patternType = 6;
        }
        // Colour usage is read even for pattern type 3, so the bitmap that follows starts at the
        // right offset.
        short colorUsage = dataIn.readShort();
        // Pattern type 3 builds a brush whatever the colour usage; type 6 needs a usage from 0 to
        // 2, otherwise brush stays null.
        if (patternType == 3 ||
                (colorUsage >= COLOR_USAGE_RGB && colorUsage <= COLOR_USAGE_INDEX)) {
            DibImage dibImage = new DibImage();
            dibImage.read(dataIn, false);
            brush = new Brush(patternType, dibImage);
        } else {
            // bad value for colorUsage: no brush is created
            Messages.debugMsg("Bad colour usage value =" + colorUsage);
        }
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
    /**
     * Get the brush represented in this record.
     * @return This record's brush object. Returns null if the colour usage value
     * read from the record was invalid.
     */
    public Brush getBrush() {
        return brush;
    }
    
    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	// TODO:  Determine how this Record's bounds is related to it's brush's bounds.
	return null;
    }
    
    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        // Prints "null" for the brush when the colour usage was rejected.
        return super.toString() + brush;
    }

}
