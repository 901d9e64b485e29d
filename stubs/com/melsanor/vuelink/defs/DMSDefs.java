// Stands in for the VueLink connector framework, which can't be had here; only the members the plug-in (007) and 006 use.
package com.melsanor.vuelink.defs;

/**
 * Marker of the framework's definitions that a plug-in class takes in by implementing it.
 */
public interface DMSDefs {
}
