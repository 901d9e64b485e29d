package com.melsanor.geom3d.pmi;

public abstract class GeometryPrimitive {
}
