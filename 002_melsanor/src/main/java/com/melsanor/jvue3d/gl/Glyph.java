package com.melsanor.jvue3d.gl;

class Glyph {
}
