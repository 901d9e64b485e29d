package com.melsanor.smaction.dialogs;

class Color3DOptionsPage {
}
