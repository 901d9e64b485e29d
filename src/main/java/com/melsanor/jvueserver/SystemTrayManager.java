/*
 * Installs one application icon in the desktop system tray and keeps it in a static field, so
 * later calls leave the installed icon alone.
 */
package com.melsanor.jvueserver;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.awt.AWTException;
import java.awt.Image;
import java.awt.PopupMenu;
import java.awt.SystemTray;
import java.awt.TrayIcon;
import java.awt.event.ActionListener;

public class SystemTrayManager
{
	private static TrayIcon trayIcon;
	private static JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");
		
	/**
	 * Returns false when there is no system tray or adding the icon fails, and true otherwise.
	 * Once an icon exists, later calls return true without changing it.
	 */
	public static boolean setTrayIcon(Image iconImage, String tooltipMsg, PopupMenu popupMenu, 
									  ActionListener iconActionListener)
	{
		boolean success = false;
		
		if(SystemTray.isSupported())
		{
			success = true;
			
			if(trayIcon == null)
			{
				trayIcon = new TrayIcon(iconImage, tooltipMsg, popupMenu);
				trayIcon.setImageAutoSize(true);
				trayIcon.addActionListener(iconActionListener);
				try
				{
					SystemTray tray = SystemTray.getSystemTray();
					tray.add(trayIcon);
				}
				catch(AWTException awtException)
				{
					logger.error("Failed to initialize the system tray" + awtException);
					success = false;
				}
			}
		}
		return success;
	}
}
