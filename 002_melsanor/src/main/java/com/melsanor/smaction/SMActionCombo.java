package com.melsanor.smaction;

public class SMActionCombo {
}
