package com.melsanor.geom3d.mesh;

class MeshSerializer {
}
