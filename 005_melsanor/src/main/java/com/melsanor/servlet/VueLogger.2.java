package com.melsanor.servlet;

public abstract interface VueLogger {

	public void log(String s);

	public void log(String s, Throwable e);

	public void log(int i, String s);

	public void log(int i, String s, Throwable e);

}
