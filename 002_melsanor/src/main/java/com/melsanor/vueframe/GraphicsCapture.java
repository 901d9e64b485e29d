package com.melsanor.vueframe;

class GraphicsCapture {
}
