package com.melsanor.markupbean;

import com.melsanor.io.ConvertedInputStream;

import java.io.IOException;

/**
 * Reads a 3D leader UDE record. The record is written by a 3D note or a 3D text, which differ in
 * the word after the font (1 for a note, 0 for a text); readLeader returns the entity the record
 * holds.
 */
class Markup3DLeader extends MarkupPolyline {
    private final int formatVersion;

    Markup3DLeader(MarkupEntitySpec spec, int formatVersion) {
        super.setEntitySpec(spec);
        this.formatVersion = formatVersion;
    }

    /**
     * Reads the record and returns the 3D note or 3D text it holds.
     *
     * @param in the stream, at the start of the UDE data
     * @return the entity read
     */
    MarkupEntityImpl readLeader(ConvertedInputStream in) throws IOException {
        // The flags come first in the record and are handed to the entity that reads the rest.
        int flags = in.readInt();
        readFont(in);
        MarkupPolyline entity;
        // This word selects the kind: 1 makes a 3D note, any other value a 3D text.
        if (in.readShort() == 1) {
            entity = new Markup3DNote(spec);
        } else {
            entity = new Markup3DText(spec, formatVersion);
        }
        // The legacy flag is copied before reading so the entity reads the rest with this reader's
        // setting; the entity must implement LeaderReader.
        entity.setLegacyFormat(isLegacyFormat());
        ((LeaderReader) entity).readLeader(in, flags);
        return entity;
    }
}
