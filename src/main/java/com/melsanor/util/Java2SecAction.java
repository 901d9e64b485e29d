package com.melsanor.util;

import java.security.AccessController;
import java.security.PrivilegedAction;

/**
 * An action run with the privileges of this code rather than of its callers, for file access
 * from restricted (applet) callers.
 */
public interface Java2SecAction
{
    /**
     * The work to run; its result is returned unchanged.
     */
    Object perform();

    /**
     * Runs the action privileged.
     *
     * @return the result of {@link #perform()}
     */
    static Object doPrivileged(final Java2SecAction action)
    {
        // Permission checks stop at this frame, so only this code's protection domain needs file
        // permission, not its callers'.
        return AccessController.doPrivileged(new PrivilegedAction<Object>()
        {
            public Object run()
            {
                return action.perform();
            }
        });
    }
}
