package com.melsanor.smaction.mouseTools;

public class MouseToolZoomBox extends MouseToolBase {
}
