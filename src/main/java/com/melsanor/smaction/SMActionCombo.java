package com.melsanor.smaction;

import com.melsanor.vueaction.VueActionAbstractMenu;

/**
 * A combo box that stands in tool bars for the choices of an SMActionMultiMenuWithCombo.
 */
public abstract class SMActionCombo extends VueActionAbstractMenu
{
    /**
     * Enables or disables the combo box in every context.
     */
    @Override
    public abstract void setEnabled(boolean enabled);
}
