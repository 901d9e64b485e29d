package com.melsanor.smaction.dialogs;

public interface MinDistanceListener {
}
