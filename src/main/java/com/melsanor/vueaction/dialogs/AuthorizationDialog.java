/*
 * Wraps the properties gathered by an element edit dialog, opened under the AUTHORIZATION key,
 * into an Authorization object.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.Authorization;
import com.melsanor.dialogs.ElementEditDialog;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Window;

public class AuthorizationDialog extends ElementEditDialog
{
    public AuthorizationDialog(Window parentWindow) 
    {
        super(parentWindow, "AUTHORIZATION");

    }
    
    public Authorization getAuthorization()
    {
    	// Each call creates a new Authorization from what collectProperties returns at that
    	// moment.
    	return new Authorization(this.collectProperties());
    }

    /**
     * File events are ignored by this dialog.
     */
    @Override
    public void onFileEvent(VueEvent event)
    {
        return;
    }
    
}
