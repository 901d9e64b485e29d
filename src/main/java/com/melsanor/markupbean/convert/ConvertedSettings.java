/*
 * Extends Settings with the settings section of a converted markup file, filled by readFrom from a
 * ConvertedInputStream. The HeaderReader passed in must already have read the header, because its
 * version decides the size of each point, whether type and the string-list counts and lengths are
 * present, and whether flags follow. The extent is kept as separate min and max points, and titles
 * and descriptions as Vectors of decoded strings that the getters return as String arrays.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.Settings;

import java.io.IOException;
import java.util.Vector;

public class ConvertedSettings extends Settings implements FormatConstants {

    // Extents, titles and descriptions as read from the stream
    private PAN_CtlPoint minExtent = null, maxExtent = null;
    private Vector titles = null;
    private Vector descriptions = null;


    public ConvertedSettings() {
	super ();
    }
    
    /**
     * Builds a new range from the two stored points on each call; both are null before readFrom,
     * and the inherited extent field plays no part here.
     */
    public PAN_CtlRange getExtent () {
	PAN_CtlPoint mi = minExtent;
        PAN_CtlPoint ma = maxExtent;
        return new PAN_CtlRange (mi, ma);
    }
    
    /**
     * The read order is the layout on disk, so moving any line shifts every later field. Below
     * version 3 type comes back as 0; below version 5 flags keeps its prior value, 0xFFFF for a
     * fresh object. offset, scale and dpi are assigned directly, not through the null-checking
     * setters.
     */
    public void readFrom (ConvertedInputStream stream, HeaderReader header) 
	throws IOException {
	minExtent = header.readPoint (stream);
	maxExtent = header.readPoint (stream);
	calibration = stream.readDouble ();
	titles = header.readStringList (stream, TITLE_LENGTH, FLAG_SET);
	descriptions = header.readStringList (stream, DESCRIPTION_LENGTH, FLAG_SET);
	type = header.readOptionalShort (stream);
	offset = header.readPoint (stream);
	scale = header.readPoint (stream);
	dpi = header.readPoint (stream);
	rotation = stream.readDouble ();
	defaultView = stream.readShort ();
	if (header.getVersion () >= 5)
	    flags = stream.readInt ();
    }
    
    /**
     * Each element is cast to String, so any other type throws ClassCastException; a null vector
     * throws NullPointerException, which means getTitles and getDescriptions need readFrom to have
     * run first.
     */
    public String[] toStringArray (Vector inputVector) {
	String[] outputVector = new String[inputVector.size ()];
	for (int i = 0; i < inputVector.size (); i ++)
	    outputVector[i] = new String ((String) inputVector.elementAt (i));
	return outputVector;
    }
    
    public String [] getTitles () {
	return toStringArray (titles);
    }

    public String [] getDescriptions () {
	return toStringArray (descriptions);
    }


    
    /**
     * Also needs readFrom to have run, since it walks both vectors; type is printed in
     * hexadecimal.
     */
    public void dump () {
	System.out.println ("Extents");
	System.out.println ("min   =" + minExtent);
	System.out.println ("max   =" + maxExtent);
	System.out.println ("cal   =" + calibration);
	System.out.println ("Title");
	for (int i = 0; i < titles.size(); i ++) // For each # of titles
	    System.out.println (titles.elementAt (i));
	System.out.println ("Description");
	for (int i = 0; i < descriptions.size (); i ++)
	    //For each # of descriptions
	    System.out.println (descriptions.elementAt (i));
	System.out.println ("type    =" + Integer.toHexString (type));
	System.out.println ("Offset  =" + offset);
	System.out.println ("scale   =" + scale);
	System.out.println ("dpi     =" + dpi);
	System.out.println ("rotation=" + rotation);
	System.out.println ("def view=" + defaultView);

    }

}
