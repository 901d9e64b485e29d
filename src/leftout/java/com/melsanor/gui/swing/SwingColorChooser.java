/*
 * Adapts a Swing color chooser to CColorChooser by casting the given border to a Swing Border and
 * handing dialogs to JColorChooser's static dialog.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CColorChooser;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JColorChooser;

/**
 * Swing color chooser implementing CColorChooser.
 *
 */

public class SwingColorChooser extends JColorChooser implements CColorChooser {

	public void setBorder(CBorder border) {
		super.setBorder((javax.swing.border.Border) border);
	} 

	public Color showCDialog(Component component,
							 String title,
							 Color initialColor) {
		// The static call opens a new modal chooser rather than this instance, and returns null
		// when the user cancels.
		return JColorChooser.showDialog(component, title, initialColor);
	}
}
