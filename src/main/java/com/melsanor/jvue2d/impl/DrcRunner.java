/*
 * Answers violation requests either from the model's own check, when the model reports DRC
 * inactive, or by running four check passes over a DrcEntityProvider.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.drc.ClearanceChecker;
import com.melsanor.jvue2d.drc.DrillRuleCheck;
import com.melsanor.jvue2d.drc.NetRuleChecker;
import com.melsanor.jvue2d.drc.RouteRuleCheck;

/**
 * Runs the design rule checks against a model.
 */

public class DrcRunner implements Vue2DDesignRuleChecker {

    private AbstractVue2DModel store = null;

    DrcRunner(AbstractVue2DModel mdl) {
        store = mdl;
    }

    @Override
    public DRCViolation[] getViolations(DRCRequest request, TaskProgressListener listener) {
        // When isDrcActive is false the whole request goes to the model and its array is returned.
        if (!store.isDrcActive())
            return store.runDesignRuleCheck(request,listener);
        return runChecks(request,listener);
    }

    private DRCViolation[] runChecks(DRCRequest request, TaskProgressListener listener) {
        DrcEntityProvider src = new DrcEntityProvider(store);
        com.melsanor.jvue2d.drc.DrcRunner runner = new com.melsanor.jvue2d.drc.DrcRunner(request,src,listener);
        // The net, route, drill and clearance passes run in this order on one shared runner, and
        // the listener gets a final results update with null once all have finished.
        new NetRuleChecker(runner).check();
        new RouteRuleCheck(runner).checkRoutes();
        new DrillRuleCheck(runner).checkDrillHoles();
        new ClearanceChecker(runner).check();
        listener.onResultsUpdate(null);
        // results are reported through the listener
        return null;
    }

}
