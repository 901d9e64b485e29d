package com.melsanor.mrkaction;

import com.melsanor.gui.CToolBar;
import com.melsanor.vueframe.VueFrame;

/**
 * A markup action of several choices that shows, in tool bars, the combo box of the open markups
 * beside its buttons.
 */
public abstract class MrkActionMultiMenuWithCombo extends MrkActionMultiMenu {
    /**
     * Null until addCombo; every forwarding step checks for null.
     */
    private MrkActionMarkupsCombo combo = null;

    /**
     * @param menuKey key of the sub-menu holding the choices in menus, or null
     * @param titleKey key of the tool tip of the sub-menu, or null
     * @param keys resource keys of the choices
     * @param names names of the choices, or null to use the keys
     */
    public MrkActionMultiMenuWithCombo(String menuKey, String titleKey, String[] keys, String[] names) {
        super(menuKey, titleKey, keys, names);
    }

    /**
     * @param combo the combo box action shown in tool bars with this action
     */
    protected void addCombo(MrkActionMarkupsCombo combo) {
        // Call before setFrame and register, since these forward only to a combo box already set.
        this.combo = combo;
    }

    protected void setComboEnabled(boolean enabled) {
        if (combo != null) {
            combo.setEnabled(enabled);
        }
    }

    @Override
    public void setFrame(VueFrame frame) {
        super.setFrame(frame);
        if (combo != null) {
            combo.setFrame(frame);
        }
    }

    @Override
    public void register() {
        // The combo box is registered after this action and unregistered before it, the reverse
        // order.
        super.register();
        if (combo != null) {
            combo.register();
        }
    }

    @Override
    public void unregister() {
        if (combo != null) {
            combo.unregister();
        }
        super.unregister();
    }

    @Override
    public void addViewToContext(Object context, String cond) {
        super.addViewToContext(context, cond);
        // The combo box is shown only in tool bars; menus get only this action's choices.
        if (combo != null && context instanceof CToolBar) {
            combo.addViewToContext(context, cond);
        }
    }

    @Override
    public void removeViewFromContext(Object context) {
        if (combo != null) {
            // Removed from every context before this action, the reverse of addViewToContext.
            combo.removeViewFromContext(context);
        }
        super.removeViewFromContext(context);
    }
}
