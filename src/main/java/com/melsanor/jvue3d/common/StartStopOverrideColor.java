/*
 * Builds an opaque Color from the given color's red, green and blue that also implements both
 * StartOverride and StopOverride.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.StartOverride;
import com.melsanor.jvue3d.StopOverride;

import java.awt.Color;

class StartStopOverrideColor extends Color implements StartOverride, StopOverride
{
	StartStopOverrideColor(Color col)
    {
        super(col.getRGB());
    }
}
