package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;

import java.io.IOException;

/**
 * A user drawing element (UDE) plug-in: it reads, writes, draws and edits the data of a markup
 * entity kind the markup bean does not know. The plug-in class is registered by name with
 * MarkupBean#registerUdeDesigner and created with its no-argument constructor.
 */
public interface UDEDesigner {

    /**
     * @return the UDE name stored in the markup file
     */
    String getName();

    UDEDesigner copyEntity();

    boolean isXorable();

    /**
     * Plug-ins are created by their no-argument constructor, so their state arrives through
     * initEntity or setEntitySpec.
     */
    void initEntity(MarkupEntitySpec spec);

    MarkupEntitySpec getUDESpec();

    void setEntitySpec(MarkupEntitySpec spec);

    /**
     * read and write must handle the same fields in the same order, since the file holds only what
     * write puts there.
     */
    void read(ConvertedInputStream input) throws IOException;

    void write(ConvertedOutputStream output) throws IOException;

    boolean fire();

    boolean edit();

    PAN_CtlPolygon getControlPoints();

    void setControlPoints(PAN_CtlPolygon points);

    PAN_CtlRange getBoundingRect();

    void setBoundingRect(PAN_CtlRange rect);

    void draw(MarkupBean bean, CGraphics2D g2);

    boolean isHit(PAN_CtlPoint point);

    boolean isReached(PAN_CtlRange range);
}
