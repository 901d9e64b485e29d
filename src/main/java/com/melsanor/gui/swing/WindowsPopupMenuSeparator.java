package com.melsanor.gui.swing;

import com.melsanor.gui.CPopupMenuSeparator;
import com.melsanor.util.JavaVendor;

import javax.swing.JPopupMenu;

/**
 * Windows look and feel version of <code>javax.swing.JPopupMenu.Separator</code> which instantiates a Windows component class by default.
 */
public class WindowsPopupMenuSeparator extends JPopupMenu.Separator implements CPopupMenuSeparator {

	private static final String uiClassId = "SWindowsPopupMenuSeparatorUI";

	/**
	 * Gets the <code>UIClassID</code> of the Windows separator UI.
	 * @return UIClass ID 
	 */
	static String getUiClassId() {
		return uiClassId;
	}
	
	/**
	 * Returns a string that specifies the name of the l&amp;f  class
	 * that renders this component. The Windows separator UI is used
	 * before Java 9 when the custom Windows UI is active.
	 */
	public String getUIClassID() {
		String uiClassId = null;
		// Before Java 9, and only with the custom Windows UI, the UI is looked up under the custom
		// ID; in every other case the standard separator UI is used.
		if ((JavaVendor.getMajorVersion() < 9) &&
				SwingObjectCreator.usesWindowsCustomUI()) {
			uiClassId = getUiClassId();
		} else {
			uiClassId = super.getUIClassID();
		}
		return uiClassId;
	}

}
