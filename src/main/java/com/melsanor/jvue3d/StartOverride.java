package com.melsanor.jvue3d;

/**
 * Marks a color that overrides the colors inherited by the children of the entity that holds it.
 */
public interface StartOverride {
}
