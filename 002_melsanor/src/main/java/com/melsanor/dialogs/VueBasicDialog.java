package com.melsanor.dialogs;

import java.awt.Window;

public abstract class VueBasicDialog extends VuePlainDialog
{
    public VueBasicDialog(Window parent, String title) {
		this(parent, title, DEFAULT_BUTTONS, null, true);
    }
    public VueBasicDialog(Window parent, String title, boolean horizontal) {
		this(parent, title, DEFAULT_BUTTONS, null, horizontal);
    }
    public VueBasicDialog(Window parent, String title, String [] extras, boolean horizontal) {
		this(parent, title, DEFAULT_BUTTONS, extras, horizontal);
    }
    public VueBasicDialog(Window parent, String title, String [] primaries, String [] extras, boolean horizontal) {
		super(parent, title, primaries, extras, horizontal);
    }
}
