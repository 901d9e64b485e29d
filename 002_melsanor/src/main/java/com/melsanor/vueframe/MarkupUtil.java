package com.melsanor.vueframe;

public class MarkupUtil {
}
