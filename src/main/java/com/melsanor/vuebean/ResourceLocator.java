package com.melsanor.vuebean;

import com.melsanor.core.PAN_RESOURCEINFO;

/**
 * Finds the resources of a document (external references, fonts, ...) the server could not find
 * on its own.
 */
public interface ResourceLocator
{
    /**
     * Called before the server looks for the resource.
     *
     * @return the paths to try first, or null
     */
    public String[] preLocate(PAN_RESOURCEINFO resource, String resourceName);

    /**
     * Called after the server did not find the resource.
     *
     * @return the paths to try, or null to give up
     */
    public String[] postLocate(PAN_RESOURCEINFO resource, String basePath);
}
