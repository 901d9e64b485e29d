package com.melsanor.markupbean;

//=============================================================================
// Special point constant interface.
//=============================================================================

public interface PointConstants
{
    //-------------------------------------
    // Constants
    //-------------------------------------

    // Control point indices for a bounding-box.
    int CORNER_MIN = 0;
    int CORNER_MAX = 1;
    int EDGE_A = 2;
    int EDGE_B = 3;
    int HANDLE_TOP = 4;
    int HANDLE_BOTTOM = 5;

    // Coordinate axis identifiers.
    int AXIS_X = 1;
    int AXIS_Y = 2;
}
