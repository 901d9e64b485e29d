package com.melsanor.geom3d;

public interface GeomIterator {
}
