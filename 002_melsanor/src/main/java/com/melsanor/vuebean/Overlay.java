package com.melsanor.vuebean;

public class Overlay {
}
