/*
 * Wraps one call to VueController.handle as a Task. The constructor fixes the controller and three
 * arguments, and run makes the call and boxes the boolean result.
 */
package com.melsanor.vueframe;

import com.melsanor.util.Task;

/**
 * Runs a controller call as a task.
 */
class ControllerTask extends Task {
    private final VueController controller;
    private final Object firstArgument;
    private final Object secondArgument;
    private final Object thirdArgument;

    ControllerTask(VueController controller, Object firstArgument, Object secondArgument, Object thirdArgument) {
        this.controller = controller;
        this.firstArgument = firstArgument;
        this.secondArgument = secondArgument;
        this.thirdArgument = thirdArgument;
    }

    /**
     * @return the controller's result as a Boolean
     */
    @Override
    public Object run() {
        // The arguments go to handle in the order given to the constructor, and nothing here
        // checks them for null.
        boolean result = controller.handle(firstArgument, secondArgument, thirdArgument);
        return Boolean.valueOf(result);
    }
}
