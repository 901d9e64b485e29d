/*
 * Integer state codes running 0 to 2 (idle, active, drag), plus aliases naming the default and
 * highest code.
 */
package com.melsanor.markupbean;

//=============================================================================
// State constant interface.
//=============================================================================

public interface StateConstants
{
    //-------------------------------------
    // Constants
    //-------------------------------------

    int STATE_IDLE = 0;
    int STATE_ACTIVE = 1;
    int STATE_DRAG = 2;
    /**
     * Defined by reference, so renumbering a state updates these aliases too.
     */
    int FLAG_DEFAULT = STATE_IDLE;
    int FLAG_MAX = STATE_DRAG;
}
