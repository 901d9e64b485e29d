/*
 * Checked exception, optionally with a message, declared by Evaluator's computing methods.
 */
package com.melsanor.geom3d;

public class GeometryException extends Exception {

    public GeometryException() {}

    public GeometryException(String message) {
        super(message);
    }

}
