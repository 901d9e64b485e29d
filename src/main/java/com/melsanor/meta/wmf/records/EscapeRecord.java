package com.melsanor.meta.wmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * META_ESCAPE: a device escape. Only the path escapes matter for drawing: BEGIN_PATH (0x1000),
 * END_PATH (0x1002) and CLIP_TO_PATH (0x1001), whose data starts with the clip function
 * (CLIP_SAVE 0, CLIP_RESTORE 1, CLIP_INCLUSIVE 2, CLIP_EXCLUSIVE 3). Printer drivers write a
 * clip path as CLIP_TO_PATH(save), the path between BEGIN_PATH and END_PATH, CLIP_TO_PATH
 * (inclusive), the clipped drawing, and CLIP_TO_PATH(restore).
 */
public class EscapeRecord extends WmfRecord {

    private static final int BEGIN_PATH = 0x1000;
    private static final int CLIP_TO_PATH = 0x1001;
    private static final int END_PATH = 0x1002;

    private static final int CLIP_SAVE = 0;
    private static final int CLIP_RESTORE = 1;

    private int function = 0;
    private int byteCount = 0;
    private int clipFunction = -1;

    public EscapeRecord() {
        setName("Escape");
    }

    @Override
    public void read(DataInput in, RecordHeader header) throws IOException {
        // Masked so the function and byte count read as unsigned 16-bit values; 0x8000 stays
        // 32768.
        function = in.readShort() & 0xFFFF;
        byteCount = in.readShort() & 0xFFFF;
        int rest = byteCount;
        // Reset on every read so a reused record does not report an earlier clip function.
        clipFunction = -1;
        // The clip function is read only for CLIP_TO_PATH with at least 4 data bytes. All
        // remaining data bytes are skipped.
        if (function == CLIP_TO_PATH && byteCount >= 4) {
            clipFunction = in.readInt();
            rest -= 4;
        }
        in.skipBytes(rest);
    }

    @Override
    public void accept(RecordVisitor vis) throws IOException, InterruptedException {
        vis.visit(this);
    }

    public int getFunction() {
        return function;
    }

    /**
     * True for the path escapes: BEGIN_PATH, CLIP_TO_PATH and END_PATH.
     */
    public boolean isEscape() {
        // The range 0x1000 to 0x1002 covers exactly BEGIN_PATH, CLIP_TO_PATH and END_PATH.
        return function >= BEGIN_PATH && function <= END_PATH;
    }

    public boolean isBeginPath() {
        return function == BEGIN_PATH;
    }

    public boolean isEndPath() {
        return function == END_PATH;
    }

    /**
     * True for CLIP_TO_PATH with CLIP_SAVE: the clip is saved and a clip path follows.
     */
    public boolean isClipToPath() {
        return function == CLIP_TO_PATH && clipFunction == CLIP_SAVE;
    }

    /**
     * True for CLIP_TO_PATH with CLIP_INCLUSIVE or CLIP_EXCLUSIVE, which closes a clip path.
     */
    public boolean isClosePath() {
        // Any clip function above CLIP_RESTORE counts, so 2 and 3 qualify, and so do larger
        // values.
        return function == CLIP_TO_PATH && clipFunction > CLIP_RESTORE;
    }

    /**
     * True for CLIP_TO_PATH with CLIP_RESTORE: the clip saved before the path comes back.
     */
    public boolean isRestoreClip() {
        return function == CLIP_TO_PATH && clipFunction == CLIP_RESTORE;
    }

    @Override
    public PAN_Rectangle getBounds(PAN_Rectangle bounds) {
        // No bounds are reported for an escape, and callers receive null.
        return null;
    }

    @Override
    public String toString() {
        // The clip function is shown only when one was read, since -1 marks none.
        return super.toString() + "function=0x" + Integer.toHexString(function) + " bytes="
            + byteCount + (clipFunction >= 0 ? " clip=" + clipFunction : "");
    }
}
