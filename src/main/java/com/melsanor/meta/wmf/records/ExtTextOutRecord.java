/*
 * Reads extended text output: base text fields, length, option flags, an optional bounding box,
 * the padded text bytes, and any trailing spacing values. Decoding the text needs a font name, so
 * it is done lazily by whichever getter runs first, and the laidOut flag keeps it from running
 * again. Spacing values are compacted only when getSpaces is the first getter to decode.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;
import java.util.Arrays;

public class ExtTextOutRecord extends TextOutRecord{

    private int options = 0; // will be updated in read
    private PAN_Rectangle boundingBox = new PAN_Rectangle();
    private short[] spaces = null;
    private boolean laidOut = false;
    
    public ExtTextOutRecord() {
        setName("ExtTextOut");
    }

    public void read(DataInput dataIn,  RecordHeader recHdr) throws IOException{
        parseBase(dataIn, recHdr);
        short len = dataIn.readShort();
        options = dataIn.readShort();
        // Running count of consumed data in the same units as getDataSize, with text bytes halved
        // into 16-bit words below.
        int numBytesRead = 4;
        if(hasBoundingBox()){
            readPairPanRectangle(dataIn, boundingBox);
	    numBytesRead += 4;
        }
	// Odd number of chars need extra pad byte
	int numBytes = len;
	if (len % 2 != 0) {numBytes++;}
	super.readTextBytes(dataIn, len, numBytes);
	
	laidOut = false;
	// Whatever remains after the fixed fields and text counts as spacing words; e.g. dataSize 12,
	// no box, len 5 gives numBytes 6 and 12-(4+3)=5 spaces.
	int spaceCount = 
	(recHdr.getDataSize() - (numBytesRead + (numBytes >> 1)));
	if (spaceCount > 0) {
	    // grow the array as values are read so that storage follows the data actually present
	    short[] values = new short[Math.min(spaceCount, 1024)];
	    for (int i = 0; i < spaceCount; i++) {
		if (i == values.length) {
		    values = Arrays.copyOf(values,
			    (int) Math.min((long) spaceCount, 2L * values.length));
		}
		values[i] = dataIn.readShort();
	    }
	    spaces = values;
	}
    }

    /**
     * When there are fewer characters than spacing values, nonzero entries are moved to the front
     * in order; the array keeps its length and later entries keep their old values, e.g. [5,0,7]
     * becomes [5,7,7].
     */
    private void compactSpaces() {
	if (spaces != null && super.charCount < spaces.length) {
	    int j = 0;
	    for (int i = 0; i < spaces.length; i++) {
		if (spaces[i] != 0){
		    spaces[j] = spaces[i];
		    j++;
		}
	    }
	}
    }

    public void accept(RecordVisitor vis)
    throws IOException, InterruptedException{
    	vis.visit(this);
    }
    
    public boolean mapSymbolChars(){
        // Tests the option flag with value 2.
        return (options & 2) != 0;
    }

    public PAN_Rectangle getBoundingBox(){
        return boundingBox;
    }

    public char[] getChars(String fontName){
	if(laidOut == false){
	    decodeText(fontName);
	    laidOut = true;
	}
	// Returns the whole backing array; only the first getCharCount entries are meaningful.
	return super.charBuffer.array();
    }
    
    public int getCharCount(String fontName){
	if(laidOut == false){
	    decodeText(fontName);
	    laidOut = true;
	}
        return super.charCount;
    }

    public short[] getSpaces(String fontName){
	if(laidOut == false){
	    decodeText(fontName);
	    // Compaction is skipped when decoding produced no characters.
	    if (super.charCount > 0) {
		compactSpaces();
	    }
	    laidOut = true;
	}
	return spaces;
    }
    
    public PAN_Rectangle getBounds(PAN_Rectangle bounds){
	return null;
    }
    
    //lint -e155 (Info -- left operand is not side effect free)
    protected String describeText() {
	// Builds the string from raw bytes using the platform default charset.
	return "\nbyte length = " + 
	    super.byteCount + ", raw bytes: " +
	    (new String(super.byteBuffer.array(), 0, super.byteCount));
    }
    
    //lint -e155 (Info -- left operand is not side effect free)
    public String toString() {
        StringBuffer sbDebug = new StringBuffer(super.toString() + "\n");
        
    	sbDebug.append("    options : " + options);
        
    	sbDebug.append("\n" +
    		"    " +
    		"BBox    : ");
        if (hasBoundingBox()) {
            sbDebug.append(boundingBox);
        } else {
            sbDebug.append("none");
        }

	if (spaces != null) {
	    sbDebug.append("\n    ");
	    // Entries are appended one after another with no separator between them.
	    for (int i = 0; i < spaces.length; i++) {
		sbDebug.append("space[" + i + "] = " + spaces[i]);
	    }
	}

        return sbDebug.toString();
    }
    
    // option bits 2 and 4 indicate a bounding box in the record
    private boolean hasBoundingBox(){
        // True if either flag value 2 or 4 is set.
        return (options & 6) != 0;
    }

}
