package com.melsanor.vueframe.hotspot;

public class TextHotSpotDefinition extends HotSpotBase {
}
