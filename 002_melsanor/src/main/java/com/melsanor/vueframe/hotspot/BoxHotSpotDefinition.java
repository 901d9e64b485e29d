package com.melsanor.vueframe.hotspot;

public class BoxHotSpotDefinition extends HotSpotBase {
}
