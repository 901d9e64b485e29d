package com.melsanor.geom3d.pmi;

public interface MarkupSource {
}
