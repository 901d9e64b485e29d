package com.melsanor.smaction.mouseTools;

public class MouseToolZoomDyn extends MouseToolBase {
}
