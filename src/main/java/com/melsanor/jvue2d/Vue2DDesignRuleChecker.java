package com.melsanor.jvue2d;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.TaskProgressListener;

/**
 * Runs design rule checks on a 2D model.
 */
public interface Vue2DDesignRuleChecker {

    /**
     * Checks the rules of the request and returns the violations found, reporting progress to
     * the listener.
     */
    public DRCViolation[] getViolations(DRCRequest request, TaskProgressListener listener);
}
