package com.melsanor.vuebean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.event.MouseWheelListener;

/**
 * A container that shows a client area with a horizontal scrollbar below it and a vertical one to
 * its right (border layout: center, south, east). The scrollbar policy tells when the bars show:
 * 1 always, 2 never, otherwise when the content is larger than the client area.
 * <p>
 * The mouse, motion and wheel listeners added to it listen to the client area, which gets the
 * mouse events (a heavyweight one passes none to this container), and move with it when it is
 * replaced.
 */
public class ScrolledComponent extends Container
{
    /** Environment hint: 1 when the scrollbars are Swing scrollbars. */
    public static int ENV_HINT = 0;

    /** Thickness used while a scrollbar has no preferred size. */
    private static final int DEFAULT_SCROLLBAR_THICKNESS = 16;

    /** The client area. */
    protected Component m_client = null;

    private Component horizontalScrollbar = null;
    private Component verticalScrollbar = null;
    private int scrollbarPolicy = 0;
    private int defaultScrollbarPolicy = 0;

    public Component getClientArea()
    {
        return m_client;
    }

    /**
     * Replaces the client area in the center. A client area shown in another container is shared:
     * it is used without being taken from that container or listened to.
     */
    void setClientArea(Component client)
    {
        if (m_client == client)
            return;
        // Only a client this container owns is removed and unhooked; a shared one was never
        // hooked.
        if (m_client != null && m_client.getParent() == this) {
            remove(m_client);
            // Removing the listeners stops the old client from passing mouse events to them.
            listen(m_client, false);
        }
        m_client = client;
        // A client that already has a parent is shared: it is neither taken over nor listened to.
        if (client != null && client.getParent() == null) {
            add(client, BorderLayout.CENTER);
            listen(client, true);
        }
    }

    /**
     * Adds this component's mouse, motion and wheel listeners to the client, or removes them.
     */
    private void listen(Component client, boolean add)
    {
        // The listeners come from this container, so a new client gets every listener added so
        // far.
        for (MouseListener l : getMouseListeners()) {
            if (add)
                client.addMouseListener(l);
            else
                client.removeMouseListener(l);
        }
        for (MouseMotionListener l : getMouseMotionListeners()) {
            if (add)
                client.addMouseMotionListener(l);
            else
                client.removeMouseMotionListener(l);
        }
        for (MouseWheelListener l : getMouseWheelListeners()) {
            if (add)
                client.addMouseWheelListener(l);
            else
                client.removeMouseWheelListener(l);
        }
    }

    @Override
    public void addMouseListener(MouseListener l)
    {
        // The current client gets the listener too, since it is the one that receives the mouse
        // events; the remove methods undo this the same way.
        super.addMouseListener(l);
        if (m_client != null)
            m_client.addMouseListener(l);
    }

    @Override
    public void removeMouseListener(MouseListener l)
    {
        super.removeMouseListener(l);
        if (m_client != null)
            m_client.removeMouseListener(l);
    }

    @Override
    public void addMouseMotionListener(MouseMotionListener l)
    {
        super.addMouseMotionListener(l);
        if (m_client != null)
            m_client.addMouseMotionListener(l);
    }

    @Override
    public void removeMouseMotionListener(MouseMotionListener l)
    {
        super.removeMouseMotionListener(l);
        if (m_client != null)
            m_client.removeMouseMotionListener(l);
    }

    @Override
    public void addMouseWheelListener(MouseWheelListener l)
    {
        super.addMouseWheelListener(l);
        if (m_client != null)
            m_client.addMouseWheelListener(l);
    }

    @Override
    public void removeMouseWheelListener(MouseWheelListener l)
    {
        super.removeMouseWheelListener(l);
        if (m_client != null)
            m_client.removeMouseWheelListener(l);
    }

    /**
     * @return the client area, for a view that shares it with this one
     */
    public Component getShareableComponent()
    {
        return m_client;
    }

    /**
     * Lays out and repaints the client area after it was replaced.
     */
    public void redrawClientAreaPlaceholder()
    {
        validate();
        if (m_client != null)
            m_client.repaint();
    }

    public Component getHorizontalScrollbar()
    {
        return horizontalScrollbar;
    }

    public void setHorizontalScrollbar(Component scrollbar)
    {
        // The old bar is removed first, so only one component occupies the region.
        if (horizontalScrollbar != null)
            remove(horizontalScrollbar);
        horizontalScrollbar = scrollbar;
        if (scrollbar != null)
            add(scrollbar, BorderLayout.SOUTH);
    }

    public Component getVerticalScrollbar()
    {
        return verticalScrollbar;
    }

    public void setVerticalScrollbar(Component scrollbar)
    {
        if (verticalScrollbar != null)
            remove(verticalScrollbar);
        verticalScrollbar = scrollbar;
        if (scrollbar != null)
            add(scrollbar, BorderLayout.EAST);
    }

    public int getScrollbarPolicy()
    {
        return scrollbarPolicy;
    }

    public void setScrollbarPolicy(int policy)
    {
        this.scrollbarPolicy = policy;
    }

    public int getDefaultScrollbarPolicy()
    {
        return defaultScrollbarPolicy;
    }

    public void setDefaultScrollbarPolicy(int policy)
    {
        this.defaultScrollbarPolicy = policy;
    }

    /**
     * @return the width of the vertical scrollbar, the thickness both bars take
     */
    public int getScrollbarThickness()
    {
        if (verticalScrollbar != null) {
            // A bar with no preferred width yet falls back to the default thickness.
            final int width = verticalScrollbar.getPreferredSize().width;
            if (width > 0)
                return width;
        }
        return DEFAULT_SCROLLBAR_THICKNESS;
    }

    /**
     * @return the area the client gets: the inside of this component less the visible
     *         scrollbars, in this component's coordinates
     */
    public Rectangle getViewportBounds()
    {
        final Insets insets = getInsets();
        int width = getWidth() - insets.left - insets.right;
        int height = getHeight() - insets.top - insets.bottom;
        // Only visible bars take space. The horizontal bar takes the vertical bar's width as its
        // height.
        if (verticalScrollbar != null && verticalScrollbar.isVisible())
            width -= getScrollbarThickness();
        if (horizontalScrollbar != null && horizontalScrollbar.isVisible())
            height -= getScrollbarThickness();
        // Clamped at 0 when the insets and bars exceed the size. Example: width 100, no insets and
        // a visible vertical bar 16 wide leave 84.
        return new Rectangle(insets.left, insets.top, Math.max(0, width), Math.max(0, height));
    }
}
