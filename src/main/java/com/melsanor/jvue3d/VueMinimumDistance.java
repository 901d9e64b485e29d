package com.melsanor.jvue3d;

/**
 * Result of a minimum distance computation between two sets of entities.
 */
public interface VueMinimumDistance {
}
