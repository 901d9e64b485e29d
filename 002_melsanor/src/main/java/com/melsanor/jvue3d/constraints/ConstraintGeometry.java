package com.melsanor.jvue3d.constraints;

class ConstraintGeometry {
}
