package com.melsanor.smaction.mouseTools;

public class MouseToolWalkthrough extends MouseToolBase {
}
