/*
 * Message handed to EcadModel.paint: KIND_DEFAULT carries band data and is passed whole to the
 * superclass paint, while KIND_LOAD_COMPLETE carries entity list data that the model loads.
 */
package com.melsanor.model;

import com.melsanor.core.EntityListData;

class ModelUpdate {
    static final int KIND_DEFAULT = 1;
    static final int KIND_LOAD_COMPLETE = 2;
    private int kind;
    private int band;
    private int offset;
    private int length;
    private byte[] data;
    private EntityListData[] entities;

    /**
     * Load-complete form; band, offset and length stay 0 and data stays null.
     */
    ModelUpdate(int kind, EntityListData[] entities) {
        this.kind = kind;
        this.entities = entities;
    }

    /**
     * Band-data form; entities stays null.
     */
    ModelUpdate(int kind, int band, int offset, int length, byte[] data) {
        this.kind = kind;
        this.band = band;
        this.offset = offset;
        this.length = length;
        this.data = data;
    }

    int getKind() {
        return kind;
    }

    int getBand() {
        return band;
    }

    int getOffset() {
        return offset;
    }

    int getLength() {
        return length;
    }

    byte[] getData() {
        return data;
    }

    EntityListData[] getEntities() {
        return entities;
    }
}
