package com.melsanor.jvue3d;

/**
 * Ray tracing (picking) of entities.
 */
public interface VueRayTrace {
	/**
	 * Traces the ray described by the options; the hits are stored in the options.
	 */
	public void rayTrace(RayTraceOptions options);
}
