package com.melsanor.vueframe.markup;

class Vertex3DFireHandler {
}
