package com.melsanor.vuebean;

/**
 * Marks a component that renders documents (the VueBean).
 */
public interface RenderTypes
{
}
