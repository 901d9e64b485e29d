package com.melsanor.smaction;

public abstract class SMActionAbstractMouseMode extends com.melsanor.vueaction.VueActionMultiMenu {
}
