/*
 * Builds a line segment from the current position to an end point read from the stream. boundsInto
 * reports the rectangle spanned by the two ends of that segment.
 */
package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

public class LineToRecord extends ShapeRecord {

    private PAN_Line line = new PAN_Line();


    public final PAN_Line getLine() {
        return line;
    }


    @Override
    public void read(DataInput stream, RecordState recordState) throws IOException {
        // With no last point in the record state the segment starts at the origin; for example an
        // end of (40,30) gives a line from (0,0) to (40,30).
        PAN_CtlPoint lastPoint = recordState.getLastPoint();
        if (lastPoint != null) {
            // Java evaluates arguments left to right, so the first int read is the end x and the
            // second the end y.
            line.setLine(lastPoint.x, lastPoint.y,
                         stream.readInt(), stream.readInt());
        }
        else {
            line.setLine(0.0, 0.0, stream.readInt(), stream.readInt());
        }
    }


    @Override
    public void accept(RecordVisitor recordVisitor) throws InterruptedException {
        recordVisitor.visit(this);
    }


    @Override
    public final PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
        // The rectangle is set from the two ends taken as diagonal corners.
        rectangle.setFrameFromDiagonal(line.p1, line.p2);
        return rectangle;
    }


    @Override
    public String toString() {
        return "EMF LineTo: " + line;
    }
}
