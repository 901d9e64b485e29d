package com.melsanor.vueframe.hotspot;

public class HotSpotBase extends HotSpotDefinition {
}
