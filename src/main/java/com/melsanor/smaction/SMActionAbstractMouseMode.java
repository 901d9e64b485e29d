package com.melsanor.smaction;

import com.melsanor.smaction.mouseTools.MouseTool;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;

/**
 * An action that switches a 3D mouse mode on and off. While the mode is active, its mouse tool
 * gets the mouse events of the active view on the default layer of the mouse tool manager.
 */
public abstract class SMActionAbstractMouseMode extends VueActionMultiMenu
{
    /** The mouse tool of the mode, created on first use. */
    private MouseTool mouseTool = null;

    /** The view whose mouse tool manager holds the tool while the mode is active. */
    private VueBean activeView = null;

    /**
     * Creates a mode with one check item, named by getModeKey.
     */
    protected SMActionAbstractMouseMode()
    {
        super();
    }

    /**
     * Creates a mode whose choices are given; choice 0 switches the mode.
     */
    protected SMActionAbstractMouseMode(String menuKey, String titleKey, String rmbKey,
                                        String[] keys, String[] names)
    {
        super(menuKey, titleKey, rmbKey, keys, names);
    }

    /**
     * @return the resource key of the mode
     */
    protected abstract String getModeKey();

    /**
     * @return a new mouse tool for the mode
     */
    protected abstract MouseTool createMouseTool();

    @Override
    protected String[] getMenuResourceKeys()
    {
        String[] keys = super.getMenuResourceKeys();
        // The keys of the base class win; the mode key is used only when there are none.
        return (keys != null) ? keys : new String[] { getModeKey() };
    }

    @Override
    protected String[] getToolbarResourceKeys()
    {
        String[] keys = super.getToolbarResourceKeys();
        return (keys != null) ? keys : new String[] { getModeKey() };
    }

    @Override
    protected String[] getPopupResourceKeys()
    {
        String[] keys = super.getPopupResourceKeys();
        return (keys != null) ? keys : new String[] { getModeKey() };
    }

    @Override
    protected void initSubActionState()
    {
        // Item 0 is a check item showing whether the mode is active.
        setCheckbox(0, true);
    }

    /**
     * @return the mouse tool of the mode
     */
    protected MouseTool getMouseTool()
    {
        if (mouseTool == null)
        {
            // Created once, so the tool removed from a manager is the same instance that was
            // added.
            mouseTool = createMouseTool();
        }
        return mouseTool;
    }

    protected Vue3DController get3DController()
    {
        return getPerformer().getController().get3DController();
    }

    /**
     * @return true if the mode can be used in markup mode
     */
    protected boolean isEnabledInMode()
    {
        return false;
    }

    /**
     * @return true while the mode is active
     */
    protected boolean isModeActive()
    {
        // A non-null activeView is the only record that the mode is active.
        return activeView != null;
    }

    /**
     * Gives the mouse events of the active view to the tool of the mode, or takes them back, and
     * checks the item of the mode accordingly.
     */
    protected void setModeActive(boolean active)
    {
        // The tool always leaves the previous view first, so it is never in two managers.
        if (activeView != null)
        {
            VueMouseToolManager manager = activeView.getMouseToolManager();
            manager.removeMouseListener(VueMouseToolManager.DEFAULT_LAYER, getMouseTool());
            manager.removeMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, getMouseTool());
            activeView.getClientArea().setCursor(null);
            activeView = null;
        }
        VueBean view = getPerformer();
        // Without a performer, the mode stays off even when switched on.
        if (active && view != null)
        {
            MouseTool tool = getMouseTool();
            // Reset so state from an earlier activation does not carry over.
            tool.reset();
            VueMouseToolManager manager = view.getMouseToolManager();
            manager.setMouseListener(VueMouseToolManager.DEFAULT_LAYER, tool);
            manager.setMouseMotionListener(VueMouseToolManager.DEFAULT_LAYER, tool);
            view.getClientArea().setCursor(tool.getDefaultCursor());
            activeView = view;
        }
        // The check item shows the real state, unchecked when activation found no view.
        setChoice(0, activeView != null);
    }

    @Override
    protected void choiceAction(int choice)
    {
        if (choice == 0)
        {
            // getChoice(0) is the new check state of the item.
            setModeActive(getChoice(0));
        }
    }

    @Override
    public void onFileEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
            // the document or the page goes away: the mode ends
            case 1:
            case 6:
            case 16:
            case 18:
            case 19:
                // The mode ends before super handles the event.
                if (isModeActive())
                {
                    setModeActive(false);
                }
                break;
            default:
                break;
        }
        super.onFileEvent(event);
    }

    @Override
    protected void setEnabledByCurrentState()
    {
        super.setEnabledByCurrentState();
        // the mode needs a 3D page, and leaves markup mode to the markups unless it says otherwise
        VueBean view = getPerformer();
        boolean usable = view != null && view.is3dPage()
            && (isEnabledInMode() || !view.isMarkupModeEnabled());
        // When usable, the enabled state is left as super.setEnabledByCurrentState set it.
        if (!usable)
        {
            if (isModeActive())
            {
                setModeActive(false);
            }
            setEnabled(false);
        }
    }
}
