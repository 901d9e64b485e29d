package com.melsanor.geom3d;

public interface VertexList {
}
