package com.melsanor.gui.swing;

import javax.swing.text.rtf.RTFEditorKit;

/**
 * The editor kit of the scaled text pane: it reads and writes the pane's content as RTF
 * (getRTF and setRTF) and keeps the styled document the pane scales and rotates.
 */
class RtfEditorKit extends RTFEditorKit {

    RtfEditorKit() {
        super();
    }
}
