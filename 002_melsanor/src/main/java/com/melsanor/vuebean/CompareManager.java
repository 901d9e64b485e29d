package com.melsanor.vuebean;

public class CompareManager {
}
