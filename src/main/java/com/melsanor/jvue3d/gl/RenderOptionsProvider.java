package com.melsanor.jvue3d.gl;

import com.melsanor.core.RenderOptions;

/**
 * Provider of RenderOptions.
 *
 */
interface RenderOptionsProvider {

	/**
	 * Returns RenderOptions.
	 * 
	 * @return RenderOptions
	 */
	public abstract RenderOptions getRenderOptions();

}
