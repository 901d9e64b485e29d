package com.melsanor.vueframe.hotspot;

public class HotSpotChangeNotifier {
}
