/*
 * Holds the base information block of a document: extents, calibration, title and description
 * lines, plus inherited base fields such as type, offset, scale, dpi, rotation and default view.
 * read needs a header that has already been read, because points, strings and the type are decoded
 * through it, and its version decides whether an extra-info integer follows.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.BaseFileInfo;

import java.io.IOException;
import java.util.Vector;

public class ExtentsInfo extends BaseFileInfo implements MarkupConstants {
    private PAN_CtlPoint minPoint = null, maxPoint = null;
    private Vector titleLines = null, descriptionLines = null;

    /**
     * Builds a new range on each call; before read both points are null.
     */
    public PAN_CtlRange getBounds() {
        return new PAN_CtlRange(minPoint, maxPoint);
    }
    
    /**
     * The read order is the block's byte layout. Files below version 5 leave extraInfo at its
     * previous value.
     */
    public void read(ConvertedInputStream input, MarkupHeader header) throws IOException {
    	// Read extents
        minPoint = header.readPoint(input);
        maxPoint = header.readPoint(input);

        calibration = input.readDouble();

        // Read title lines
        titleLines = header.readStrings(input, TITLE_LINE_LENGTH, /*decodeFlag*/ true);

        // Read description lines
        descriptionLines = header.readStrings(input, DESCRIPTION_LINE_LENGTH, /*decodeFlag*/ true);

        // Read base info
        type = header.readType(input);
        offset = header.readPoint(input);
        scale = header.readPoint(input);
        dpi = header.readPoint(input);
        rotation = input.readDouble();

        defaultView = input.readShort();

        if (header.getVersion() >= 5) {
            extraInfo = input.readInt();
        }
    }

    /**
     * Makes a new String for each element, so callers never get the stored objects. Elements must
     * be Strings, and a null vector, as before read, throws NullPointerException.
     */
    public String[] copyStrings(Vector vector) {
        String[] copies = new String[vector.size()];
        for (int i = 0; i < vector.size(); i++) {
            copies[i] = new String((String) vector.elementAt(i));
        }
        return copies;
    }

    public String[] getTitleLines() {
        return copyStrings(titleLines);
    }
    public String[] getDescriptionLines() {
        return copyStrings(descriptionLines);
    }

    /**
     * Writes to standard output, not to Messages, and needs read to have run.
     */
    public void printDebug() {
    		System.out.println("Extents");
            System.out.println("min   =" + minPoint);
            System.out.println("max   =" + maxPoint);

            System.out.println("cal   =" + calibration);

            System.out.println("Title");
            for(int i=0; i<titleLines.size(); i++){
            	System.out.println(titleLines.elementAt(i));
            }
            
            System.out.println("Description");
            for(int i=0; i<descriptionLines.size(); i++){
            	System.out.println(descriptionLines.elementAt(i));
            }
            
            // base info
            System.out.println("type    =" + Integer.toHexString(type));
            System.out.println("Offset  =" + offset);
            System.out.println("scale   =" + scale);
            System.out.println("dpi     =" + dpi);
            System.out.println("rotation=" + rotation);
            System.out.println("def view=" + defaultView);
     }
}
