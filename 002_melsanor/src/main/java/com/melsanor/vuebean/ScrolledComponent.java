package com.melsanor.vuebean;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Insets;
import java.awt.Rectangle;

/**
 * A container that shows a client area with a horizontal scrollbar below it and a vertical one to
 * its right (border layout: center, south, east). The scrollbar policy tells when the bars show:
 * 1 always, 2 never, otherwise when the content is larger than the client area.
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
     * Replaces the client area in the center.
     */
    void setClientArea(Component client)
    {
        if (m_client == client)
            return;
        if (m_client != null)
            remove(m_client);
        m_client = client;
        if (client != null)
            add(client, BorderLayout.CENTER);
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
        if (verticalScrollbar != null && verticalScrollbar.isVisible())
            width -= getScrollbarThickness();
        if (horizontalScrollbar != null && horizontalScrollbar.isVisible())
            height -= getScrollbarThickness();
        return new Rectangle(insets.left, insets.top, Math.max(0, width), Math.max(0, height));
    }
}
