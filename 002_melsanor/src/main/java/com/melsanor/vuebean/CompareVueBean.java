package com.melsanor.vuebean;

public class CompareVueBean extends VueBean {
}
