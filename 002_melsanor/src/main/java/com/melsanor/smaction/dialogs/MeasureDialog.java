package com.melsanor.smaction.dialogs;

public class MeasureDialog {
}
