package com.melsanor.vueframe;

public class AttributeSet2 {
}
