package com.melsanor.mrkaction;

import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntitySpec;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.vueaction.VueActionAbstractMenu;

/**
 * Base of the markup actions that change the properties of the selected markup entities. While
 * registered, the action also listens to the markup events of its frame.
 */
public abstract class MrkActionAbstractMenu extends VueActionAbstractMenu implements MarkupEventListener {

    @Override
    public void register() {
        super.register();
        // Listens only while registered; unregister removes the listener before the base
        // unregisters, the reverse of this order.
        getFrame().getMarkupBroadcaster().addMarkupEventListener(this);
    }

    @Override
    public void unregister() {
        getFrame().getMarkupBroadcaster().removeMarkupEventListener(this);
        super.unregister();
    }

    /**
     * @return a copy of the spec of the selected entity, or null if no entity is selected
     */
    protected MarkupEntitySpec getSelectedEntitySpec() {
        MarkupBean markupBean = getMarkupBean();
        if (markupBean == null) {
            return null;
        }
        MarkupEntity entity = markupBean.selectionGetEntity();
        MarkupEntitySpec spec = markupBean.getMarkupEntitySpec(entity);
        // Returns a copy, so callers can change it freely and must hand it to applyEntitySpec for
        // the entity to change.
        return (spec != null) ? new MarkupEntitySpec(spec) : null;
    }

    /**
     * Applies the spec to the selected entities, or makes it the spec of new entities when
     * nothing is selected.
     */
    protected void applyEntitySpec(MarkupEntitySpec spec) {
        MarkupBean markupBean = getMarkupBean();
        if (markupBean != null) {
            // Without a markup bean the spec is dropped.
            markupBean.selectionSetSpec(spec);
        }
    }

    /**
     * Shows the properties of the selected entity in the controls of this action.
     */
    public abstract void updateData();

    /**
     * Markup events of the frame: a change of the selection (event 4) shows the properties of the
     * selected entity in the controls of this action.
     */
    public void onMarkupEvent(MarkupEvent e) {
        // Other events are ignored here; subclasses override this to react to more.
        if (e.getEvent() == 4) {
            updateData();
        }
    }
}
