/*
 * Split pane that takes CComponent children and gives its divider a choice of border. A null
 * divider border selects a shared etched border, which a mouse listener on the divider draws only
 * while the pointer is over it. Any other border removes that listener. The divider is reached
 * only through BasicSplitPaneUI, so other UIs leave it untouched.
 */
package com.melsanor.gui.swing;

import com.melsanor.gui.CComponent;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.border.CBorder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.BorderFactory;
import javax.swing.JSplitPane;
import javax.swing.border.Border;
import javax.swing.border.EmptyBorder;
import javax.swing.border.EtchedBorder;
import javax.swing.plaf.SplitPaneUI;
import javax.swing.plaf.basic.BasicSplitPaneDivider;
import javax.swing.plaf.basic.BasicSplitPaneUI;

import com.melsanor.gui.swing.border.BorderAdapter;

public class EtchedDividerSplitPane extends JSplitPane implements CSplitPane
{
    public EtchedDividerSplitPane(int orientation,
                                  CComponent left,
                                  CComponent right)
    {
        super();

        // An orientation of 0 places the children side by side; any other value stacks them.
        if (orientation == 0)
            this.setOrientation(JSplitPane.HORIZONTAL_SPLIT);
        else
            this.setOrientation(JSplitPane.VERTICAL_SPLIT);

        // Casting null to EmptyBorder picks the Swing setBorder(Border) overload rather than
        // setBorder(CBorder), which clears the pane's border.
        this.setBorder((EmptyBorder)null);

        setLeftComponent((Component) left);
        this.setBorder((EmptyBorder)null);
        setRightComponent((Component) right);
        this.setDividerSize(6);

        // This border is not null, so no hover listener is installed at construction; the etched
        // hover border appears only after setDividerBorder(null).
        applyDividerBorder(BorderFactory.createEmptyBorder());
    }

    public void setBorder(CBorder b)
    {
        // Only null or a BorderAdapter is applied; any other CBorder is ignored.
        if (b == null || b instanceof BorderAdapter)
            this.setBorder((EmptyBorder)b);
    }

    public void setDividerBorder(CBorder b)
    {
        // Null selects the etched hover border; a CBorder that is not also a Swing Border is
        // ignored.
        if (b == null || b instanceof Border)
            applyDividerBorder((Border)b);
    }

    private void applyDividerBorder(Border b)
    {
        SplitPaneUI ui = getUI();
        if (ui instanceof BasicSplitPaneUI)
        {
            BasicSplitPaneDivider div;
            div = ((BasicSplitPaneUI)ui).getDivider();
            if (b == null)
            {
                // use etched divider border
                if (hoverListener == null)
                {
                    // create hover listener
                    hoverListener = new DividerHoverListener();
                    // The null check attaches the listener once, so repeated null requests do not
                    // stack listeners on the divider.
                    div.addMouseListener(hoverListener);
                }

                dividerBorder.hovered = false;
                b = dividerBorder;
            }
            else if (hoverListener != null && dividerBorder != b)
            {
                // discard hover listener
                div.removeMouseListener(hoverListener);
                hoverListener = null;
            }

            // apply divider border
            div.setBorder(b);
        }
    }

    /**
     * An etched border that renders only while the mouse is hovering
     * over the divider.
     */
    class EtchedDividerBorder extends EtchedBorder
    {
        public void paintBorder(Component c, Graphics g, int x, int y,
                                 int width, int height)
        {
            // With a height of 6, the first color goes on rows 0 and 4 and the second on rows 1
            // and 3. Only the top and bottom edges are drawn, and nothing is drawn while not
            // hovered.
            if (hovered)
            {
                int w = width, h = height;
                g.translate(x, y);

                Color color = (etchType == EtchedBorder.LOWERED
                               ? getShadowColor(c) : getHighlightColor(c));
                g.setColor(color);

                g.drawLine(0, 0, w-2, 0);
                g.drawLine(0, h-2, w-2, h-2);

                color = (etchType == EtchedBorder.LOWERED
                         ? getHighlightColor(c) : getShadowColor(c));
                g.setColor(color);

                g.drawLine(1, 1, w-3, 1);
                g.drawLine(0, h-3, w-3, h-3);

                g.translate(-x, -y);
            }
        }

        boolean hovered = false;
    };

    class DividerHoverListener extends MouseAdapter
    {
        public void mouseEntered(MouseEvent e)
        {
            dividerBorder.hovered = true;
            // This calls the outer split pane's repaint, since the adapter is not a component.
            repaint();
        }

        public void mouseExited(MouseEvent e)
        {
            dividerBorder.hovered = false;
            repaint();
        }
    }

    /**
     * One instance per pane, reused on each null request, so the listener and applyDividerBorder
     * share its hovered flag.
     */
    private EtchedDividerBorder dividerBorder = new EtchedDividerBorder();
    private DividerHoverListener hoverListener = null;
}
