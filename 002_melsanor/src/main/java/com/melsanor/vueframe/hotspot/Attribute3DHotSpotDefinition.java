package com.melsanor.vueframe.hotspot;

public class Attribute3DHotSpotDefinition extends HotSpotBase {
}
