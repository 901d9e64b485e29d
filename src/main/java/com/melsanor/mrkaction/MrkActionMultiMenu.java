package com.melsanor.mrkaction;

import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;

/**
 * Base of the markup actions made of several choices. While registered, the action also listens
 * to the markup events of its frame.
 */
public abstract class MrkActionMultiMenu extends VueActionMultiMenu implements MarkupEventListener {

    /**
     * @param menuKey key of the sub-menu holding the choices in menus, or null
     * @param titleKey key of the tool tip of the sub-menu, or null
     * @param keys resource keys of the choices
     * @param names names of the choices, or null to use the keys
     */
    public MrkActionMultiMenu(String menuKey, String titleKey, String[] keys, String[] names) {
        // A null names argument uses the keys as names.
        super(menuKey, titleKey, keys, names);
    }

    /**
     * @param menuKey key of the sub-menu holding the choices in menus, or null
     * @param titleKey key of the tool tip of the sub-menus, or null
     * @param rmbKey key of the sub-menu holding the choices in popup menus, or null
     * @param keys resource keys of the choices
     * @param names names of the choices, or null to use the keys
     */
    public MrkActionMultiMenu(String menuKey, String titleKey, String rmbKey, String[] keys, String[] names) {
        super(menuKey, titleKey, rmbKey, keys, names);
    }

    @Override
    public void register() {
        super.register();
        // The listener is added after super.register and removed before super.unregister, the
        // reverse order.
        getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
    }

    @Override
    public void unregister() {
        // Removed before super.unregister, mirroring register.
        getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
        super.unregister();
    }

    /**
     * Markup events of the frame; the actions that follow the markups react to them.
     */
    public void onMarkupEvent(MarkupEvent e) {
    }

    /**
     * @param key a key of the frame resources
     * @return the text of the resource (its first part, without mnemonic marker), or the key if
     *         there is none
     */
    protected static String localize(String key) {
        // A missing resource, or one with no first part, falls back to the key itself.
        StringBuffer sb = Resources.loadFrameStringBuffer(key);
        String text = (sb != null) ? Resources.nextPart(sb) : null;
        return (text != null) ? Resources.getText(text) : key;
    }
}
