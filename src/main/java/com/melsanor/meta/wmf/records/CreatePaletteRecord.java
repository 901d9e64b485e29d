package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;
import com.melsanor.meta.attributes.Palette;

import java.awt.Color;
import java.io.DataInput;
import java.io.IOException;

/**
 * This record creates a metafile palette object.
 */
public class CreatePaletteRecord extends WmfRecord {


    private int startIndex = 0;
    private Palette palette = null;

    public CreatePaletteRecord() {
        setName("CreatePalette");
    }

    /*
         * (non-Javadoc)
         *
         * @see com.melsanor.meta.wmf.records.WmfRecord#read(java.io.DataInput,
         *      com.melsanor.meta.wmf.records.RecordHeader)
         */
    @Override
    public void read(DataInput stream, RecordHeader header) throws IOException {
        // First entry in the palette when mapping colors.
        startIndex = stream.readShort();
        // Number of entries in the palette.
        short number = stream.readShort();
        // A negative count is rejected before it can reach the Palette constructor; zero is
        // allowed and gives an empty palette.
        if (number < 0) {
            throw new IOException("The number of palette entries MUST not be negative. Got " + number);
        }

        // The colors are written directly into the array returned by the palette, so that array
        // must be live storage owned by the palette.
        palette = new Palette(number);
        Color[] colors = palette.getColors();
        for (int i = 0; i < number; i++) {
            colors[i] = readColor(stream);
        }
    }

    /*
         * (non-Javadoc)
         *
         * @see com.melsanor.meta.wmf.records.WmfRecord#accept(RecordVisitor)
         */
    @Override
    public void accept(RecordVisitor vis) throws IOException,
    InterruptedException {
        vis.visit(this);
    }

    /**
     * @return The palette which was created.
     */
    public Palette getPalette() {
        return palette;
    }

    /*
         * (non-Javadoc)
         *
         * @see com.melsanor.meta.wmf.records.WmfRecord#getBounds(com.melsanor.core.PAN_Rectangle)
         */
    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        return null;
    }

    /*
         * (non-Javadoc)
         *
         * @see com.melsanor.meta.wmf.records.WmfRecord#toString()
         */
    @Override
    public String toString() {
        // This prints "null" if read has not run.
        return super.toString() + "\n" + palette;
    }
}
