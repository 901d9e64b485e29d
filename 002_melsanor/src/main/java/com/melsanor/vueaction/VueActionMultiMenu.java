package com.melsanor.vueaction;

public abstract class VueActionMultiMenu extends VueActionAbstractMenu
{
	public VueActionMultiMenu() {}
	public VueActionMultiMenu(String menuKey) {}
	public VueActionMultiMenu(String menuKey, String[] keys, String[] names) {}
	public VueActionMultiMenu(String menuKey, String titleKey, String[] keys, String[] names) {}
	public VueActionMultiMenu(String menuKey, String titleKey, String rmbKey, String[] keys, String[] names) {}
	public VueActionMultiMenu(String menuKey, String titleKey, String rmbKey, String[] keys, String[] altKeys, String[] rmbKeys, String[] names) {}
}
