/*
 * Builds an opaque Color from a color's red, green and blue, also implementing StartOverride.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.jvue3d.StartOverride;

import java.awt.Color;

class StartOverrideColor extends Color implements StartOverride
{
    StartOverrideColor(Color col)
    {
        super(col.getRGB());
    }
}
