package com.melsanor.vueframe.markup;

public class LayerSetTable {
}
