/*
 * Reads a rounded rectangle whose six shorts arrive as arc height, arc width, bottom, right, top,
 * left. It stores them in a PAN_RoundRectangle normalized to a top-left corner with non-negative
 * width and height. getBounds copies that frame into the caller's rectangle, and toString prints
 * it with the arc sizes.
 */
package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.PAN_RoundRectangle;

import java.io.DataInput;
import java.io.IOException;

public class RoundRectangleRecord extends WmfRecord {

	protected PAN_RoundRectangle roundRect;
	
	public RoundRectangleRecord() {
		roundRect = new PAN_RoundRectangle();
		setName("RoundRectangle");
	}
	
	@Override
	public void read(DataInput in, RecordHeader factory) throws IOException {
		// These reads must stay in this order, because the stream lists the arc sizes first and
		// the left edge last.
		short arcH = in.readShort();
		short arcW = in.readShort();
		short yBot = in.readShort();
		short xRight = in.readShort();
		short yTop = in.readShort();
		short xLeft = in.readShort();
		// Normalize the x and y coordinates to Java coordinate space.
		int x = Math.min(xLeft, xRight);
		int y = Math.min(yTop, yBot);
		int width = Math.abs(xRight - xLeft);
		int height = Math.abs(yBot - yTop);
		roundRect.setRoundRectangle(x, y, width, height, arcW, arcH);
	}
	
    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
     */
    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

	public PAN_RoundRectangle getRoundRect() {
		return roundRect;
	}

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
     */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // Fills and returns the caller's rectangle rather than a new one, so bounds must not be
        // null.
        bounds.setFrame(roundRect.getX(), roundRect.getY(),
                roundRect.getWidth(), roundRect.getHeight());
        return bounds;
    }

    /* (non-Javadoc)
     * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
     */
    @Override
    public String toString() {
        return super.toString() +
            "WMFRoundRectangle: " +
            "(x,y)=("+roundRect.getX()+","+roundRect.getY()+")"+
            " w="+roundRect.getWidth()+",h="+roundRect.getHeight()+
            ", arcW="+roundRect.getArcWidth()+", arcH="+roundRect.getArcHeight();
    }
}
