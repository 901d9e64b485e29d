/*
 * Provides a two-item menu, Exit and CloseAutovue, which is added only when the frame is not
 * embedded. Both items schedule exitApplication on the GUI thread. It may first confirm closing
 * child windows, then detaches a child frame, destroys the application or only closes the window.
 */
package com.melsanor.vueaction;

import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.VueFrame;

public final class VueActionFileExit extends VueActionMultiMenu {
	private static final String MENU_KEYS[] = { "FILE_EXIT", "CLOSE_AUTOVUE" };
	private static final String MENU_LABELS[] = { "Exit", "CloseAutovue" };

	public VueActionFileExit() {
		super(null, null, null, MENU_KEYS, MENU_LABELS);
		setCheckboxes(false);
		setItemView((byte) 0, 1);
		setExclusion(false);
	}

	private boolean isStandalone() {
		VueFrame frame = getFrame();
		boolean is = !(frame).isEmbedded();

		return is;
	}

	@Override
	public void addViewToContext(Object viewContext, String location) {
		if (!isStandalone()) {
			return;
		}

		super.addViewToContext(viewContext, location);
		setEnabled(true);
	}

	public void choiceAction(int index) {
		switch (index) {
		case 0:
			// Exit destroys the application only when no system tray is active, and otherwise just
			// closes the window. CloseAutovue always requests destruction.
			exitApplication(!getFrame().isSystemTrayActive());
			break;

		case 1:
			exitApplication(true);
			break;

		default:
			break;
		}
	}

	private void exitApplication(final boolean destroyApp) {
		GUIFactory.createUtilities().invokeLater(new Runnable() {

			public void run() {
				boolean performClose = true;
				if (VueFrame.isHeavyVersion()) {
					VueFrame[] childFrames = getFrame().getChildFrames();

					if (childFrames != null && childFrames.length > 0) {

						// In the heavy version with open child frames, a confirm answer of 2
						// cancels the close.
						if (GUIFactory.createOptionPane().showConfirmDialog(
								getPerformersGraphicSource(),
								Resources.loadFrameString("CLOSE_CHILD_WINDOWS"),
								Resources.loadFrameString("JVUE_SHORTNAME"),
								2) == 2) {
							performClose = false;
						}
					}
				}

				if (performClose) {
					// A child frame is only removed from its parent, so destroyApp matters only
					// for top-level frames.
					if (getFrame().getParentFrame() != null) {
						getFrame().getParentFrame().removeChildFrame(
								getFrame());
					} else if (destroyApp) {
						getFrame().getApp().destroy(true);
					} else {
						getFrame().closeWindow();
					}
				}

			}
		});

	}

	public void onFileEvent(VueEvent event) {
	}

}
