/*
 * Pairs a polyline spec with a note spec, an attachment code and an icon size, and names the 3D
 * note markup class as its entity class. Each constructor stores a fresh NoteSpec copied from the
 * argument; that copy shares the argument's note bytes.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPolygon;

/**
 * the 3D Notes markup specs
 */

public class Note3DSpec extends PolyLineSpec {
    /**
     * Defaults of 1 and -1 hold until setAttachedTo or setIconSize is called.
     */
    private int m_attachedTo = 1;
    private short m_iconSize = (short)-1;
    NoteSpec m_noteSpec = null;

    public Note3DSpec(MarkupBean con, PAN_CtlPolygon polygon, NoteSpec noteSpec) {
        super(con, polygon);
        m_noteSpec = new NoteSpec(noteSpec);
    }
    

    /** Constructor for building specs from another PolyLineSpec */
    public Note3DSpec(PolyLineSpec plspec, NoteSpec noteSpec) {
        super(plspec);
        m_noteSpec = new NoteSpec(noteSpec);
    }

    public Note3DSpec(MarkupEntitySpec la, PAN_CtlPolygon polygon, NoteSpec noteSpec) {
        super(la, polygon);
        m_noteSpec = new NoteSpec(noteSpec);
    }

    public NoteSpec getNoteSpec() {
        return m_noteSpec;
    }

    @Override
    public String paramString() {
	    return super.paramString()+ ", NoteSpec ...";
    }

    public void setAttachedTo(int nTo) {
        m_attachedTo = nTo;
    }

    public int getAttachedTo() {
        return m_attachedTo;
    }

    public void setIconSize(short sSize) {
        m_iconSize = sSize;
    }

    public short getIconSize() {
        return m_iconSize;
    }

    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.Markup3DNote";
    }
}
