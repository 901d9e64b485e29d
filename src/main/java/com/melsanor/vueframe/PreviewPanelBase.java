package com.melsanor.vueframe;

import com.melsanor.vuebean.VueBean;

import java.awt.Cursor;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;

import javax.swing.JPanel;

/**
 * A view of a frame: the panel the frame shows in its center, holding one VueBean (the normal
 * view) or several (compare view, print preview). The frame installs a view, activates it and,
 * when the view is removed, destroys it.
 */
public abstract class PreviewPanelBase extends JPanel
{
    private VueFrame frame;

    protected PreviewPanelBase(VueFrame frame)
    {
        this.frame = frame;
    }

    public VueFrame getVueFrame()
    {
        return frame;
    }

    /**
     * Detaches the view from its frame (null) before it is destroyed.
     */
    public void setFrame(VueFrame frame)
    {
        // After setFrame(null), getVueFrame returns null.
        this.frame = frame;
    }

    /**
     * @return the main bean of the view
     */
    public abstract VueBean getVueBean();

    public abstract void setVueBean(VueBean bean);

    /**
     * @return the title of the view, shown as the frame title
     */
    public abstract String getTitle();

    public String getViewTitle()
    {
        return getTitle();
    }

    /**
     * @return the bean that has the focus; the main bean unless a view has several
     */
    public VueBean getCurrentBean()
    {
        return getVueBean();
    }

    /**
     * Gives the focus to the bean; a view with one bean takes it as its bean.
     */
    public void setCurrentBean(VueBean bean)
    {
        // Only a different bean reaches setVueBean, so setting the current bean again does
        // nothing.
        if (bean != getVueBean())
            setVueBean(bean);
    }

    /**
     * Called when the frame shows the view; places the view's content and sets its focused bean.
     */
    public void install()
    {
        // The content is refreshed before revalidate so the layout takes in what refreshView
        // placed.
        refreshView();
        revalidate();
    }

    /**
     * Called after the frame has added the view to its views.
     */
    public void viewAdded()
    {
        repaint();
    }

    /**
     * Brings the view up to date, for example after its beans changed.
     */
    public void refreshView()
    {
        // With this class's setCurrentBean this does nothing, because the main bean is already its
        // own bean. It has an effect only where a subclass overrides setCurrentBean.
        setCurrentBean(getVueBean());
    }

    /**
     * Releases what the view holds; called by {@link #destroy()}.
     */
    public void cleanup()
    {
        // All child components are removed. A subclass that overrides cleanup keeps the panel
        // empty after destroy only if it calls this.
        removeAll();
    }

    /**
     * Called when the frame removes the view.
     */
    public void destroy()
    {
        cleanup();
    }

    /**
     * Sets the mouse listener of the view's beans.
     *
     * @return the listener replaced, when known
     */
    public MouseListener setMouseListener2(MouseListener listener)
    {
        // Only the main bean gets the listener, so the view needs a main bean here.
        return getVueBean().setMouseListener(listener);
    }

    /**
     * Sets the mouse motion listener of the view's beans.
     *
     * @return the listener replaced, when known
     */
    public MouseMotionListener setMouseMotionListener2(MouseMotionListener listener)
    {
        return getVueBean().setMouseMotionListener(listener);
    }

    /**
     * Removes the mouse listeners of the view's beans.
     */
    public void clearMouseListeners()
    {
        getVueBean().setMouseListener(null);
        getVueBean().setMouseMotionListener(null);
    }

    /**
     * Sets the cursor of the view's beans; null for their own.
     */
    public void setClientCursor2(Cursor cursor)
    {
        getVueBean().setClientCursor(cursor);
    }
}
