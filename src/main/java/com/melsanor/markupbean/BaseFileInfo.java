package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;

/**
 * The information a markup keeps about the base file it was made on: calibration, file type, and
 * the insertion (offset, scale, dpi, rotation) of the base file when the markup was saved. The
 * fields are stored in the info section of the markup file in this order.
 */
public class BaseFileInfo {
    public double calibration = 1.0;
    public int type = 0;
    public PAN_CtlPoint offset = new PAN_CtlPoint();
    /**
     * Scale and dpi default to 1.0 in both axes and rotation to 0, so a default insertion changes
     * nothing.
     */
    public PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
    public PAN_CtlPoint dpi = new PAN_CtlPoint(1.0, 1.0);
    public double rotation = 0.0;
    public short defaultView = -1;
    /**
     * All 16 low bits set: no status information.
     */
    public int extraValue = 0x0000FFFF;

    public BaseFileInfo() {
    }

    public BaseFileInfo(BaseFileInfo source) {
        calibration = source.calibration;
        type = source.type;
        // Points are copied so this object shares no point with the source; null points stay null.
        offset = copy(source.offset);
        scale = copy(source.scale);
        dpi = copy(source.dpi);
        rotation = source.rotation;
        defaultView = source.defaultView;
        extraValue = source.extraValue;
    }

    private static PAN_CtlPoint copy(PAN_CtlPoint p) {
        return (p != null) ? new PAN_CtlPoint(p) : null;
    }

    /**
     * Takes offset, scale, dpi and rotation from the insertion of the base file.
     *
     * @param ins the insertion of the base file
     */
    public void setParameters(PAN_CtlFileInfo.Ins ins) {
        // Calibration, type, defaultView and extraValue are left unchanged.
        offset = copy(ins.offset);
        scale = copy(ins.scale);
        dpi = copy(ins.dpi);
        rotation = ins.rot;
    }
}
