/*
 * Adds serialized note bytes (returned by getRTF) to an iconic spec, plus an index and name that
 * stay -1 and null unless the six-argument constructor sets them. The byte array is stored and
 * returned by reference, and the copy constructor shares it with the source.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;

/**
 * This class provides Notes/Note3D specs to the public API
 */
public class NoteSpec extends IconicSpec {
    private final byte[] data;
    private int        m_index = -1;
    private String     m_noteName = null;

    public NoteSpec(MarkupBean con, PAN_CtlPoint loc, String icon, byte[] serializedNote) {
        super(con, loc, icon);
        data = serializedNote;
    }

        public NoteSpec(MarkupEntitySpec la, PAN_CtlPoint loc, String icon, byte[] serializedNote) {
        super(la, loc, icon);
        data = serializedNote;
    }

    public NoteSpec(MarkupEntitySpec la, PAN_CtlPoint loc, String icon, byte[] serializedNote,
            int index, String noteName) {
        super(la, loc, icon);
        data = serializedNote;
	m_index = index;
	m_noteName = noteName;
    }

    public NoteSpec(NoteSpec na) {
        super(na);
        data = na.getRTF();
	    m_index = na.getIndex();
	    m_noteName = na.getNoteName();
    }


    public byte[] getRTF() {
        return data;
    }


    @Override
    public String getEntityClassName() {
        return "com.melsanor.markupbean.MarkupNote";
    }


    public int getIndex() {
	    return m_index;
    }


    public String getNoteName() {
	    return m_noteName;
    }
}
