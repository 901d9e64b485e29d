package com.melsanor.vuebean;

import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;

/**
 * Follows the opening of a document: reports the progress as a status event of the bean (file
 * event 9; negative while the document opens, which the status bar shows as an indeterminate
 * bar) and resolves the resources the server asks for relative to the document's path.
 */
class StatusProgressListener implements TaskProgressListener
{
    private final VueBean bean;
    private final TaskProgressListener resourceResolver;

    StatusProgressListener(VueBean bean, String basePath)
    {
        this.bean = bean;
        // The resolver is made once per document, so every update goes to one listener with one
        // base path.
        this.resourceResolver = bean.getController().createResultsListener(basePath);
    }

    public Object onResultsUpdate(TaskResults results)
    {
        // Only positive progress is reported. 0.42 becomes -42, and the minus sign marks the
        // document as still opening.
        if (results != null && results.getProgress() > 0.0)
            bean.notifyVueEvent(1, 9, Integer.valueOf(-(int) Math.round(100.0 * results.getProgress())));
        // Every update, including null or zero progress, still reaches the resolver, and its
        // return value is passed back.
        return resourceResolver.onResultsUpdate(results);
    }
}
