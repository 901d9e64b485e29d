package com.melsanor.jvue3d;

/**
 * Marks a color that is kept even where an ancestor holds a {@link StartOverride} color.
 */
public interface StopOverride {
}
