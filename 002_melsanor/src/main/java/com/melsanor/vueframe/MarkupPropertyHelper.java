package com.melsanor.vueframe;

public class MarkupPropertyHelper {
}
