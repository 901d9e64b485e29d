package com.melsanor.gui;

import java.awt.Component;
import java.awt.Point;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JToolTip;
import javax.swing.Popup;
import javax.swing.PopupFactory;
import javax.swing.Timer;
import javax.swing.ToolTipManager;

/**
 * Shows one tool tip window at a time at a given screen position, for tips that follow the mouse
 * over a drawing rather than belonging to a component. Lines of the text are separated by '\n'.
 */
public class STooltipManager {
    /** The component the tips belong to when none is given */
    private final Component owner;
    /** The tip window shown, or null */
    private Popup tipWindow = null;
    /** Hides the tip when its time is up */
    private final Timer dismissTimer;

    /**
     * Creates a tool tip manager.
     * @param owner The component the tips belong to
     */
    public STooltipManager(Component owner) {
        this.owner = owner;
        // The 0 delay is never used: showTipWindow calls setInitialDelay before each start, and
        // the timer fires only once.
        dismissTimer = new Timer(0, new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                hideTipWindow();
            }
        });
        dismissTimer.setRepeats(false);
    }

    /**
     * Shows a tip, replacing the tip shown before.
     * @param c The component the tip belongs to, or null for the owner
     * @param text The text of the tip
     * @param location The screen position of the top left corner of the tip
     * @param dismissDelay The milliseconds after which the tip hides itself; 0 keeps it until
     *        {@link #hideTipWindow()} is called, a negative value uses the default delay of tool tips
     */
    public void showTipWindow(Component c, String text, Point location, int dismissDelay) {
        // Hiding first also stops a pending dismiss of the old tip, so it cannot hide the new one.
        // A null text therefore just hides the current tip.
        hideTipWindow();
        if (text == null) {
            return;
        }

        Component component = (c != null) ? c : owner;
        JToolTip tip = new JToolTip();
        tip.setTipText(toHtml(text));
        // PopupFactory takes screen coordinates, matching the location parameter.
        tipWindow = PopupFactory.getSharedInstance().getPopup(component, tip, location.x, location.y);
        tipWindow.show();

        // A value of -1 uses the ToolTipManager dismiss delay. A value of 0 leaves the timer
        // stopped, so the tip stays until hidden.
        int delay = (dismissDelay < 0) ? ToolTipManager.sharedInstance().getDismissDelay() : dismissDelay;
        if (delay > 0) {
            dismissTimer.setInitialDelay(delay);
            dismissTimer.restart();
        }
    }

    /**
     * Hides the tip shown, if any.
     */
    public void hideTipWindow() {
        dismissTimer.stop();
        if (tipWindow != null) {
            tipWindow.hide();
            tipWindow = null;
        }
    }

    /**
     * @return The text as HTML, so that each line of the text is a line of the tip
     */
    private static String toHtml(String text) {
        // The escapes keep '<', '>' and '&' literal: "a<b\nc" becomes "<html>a&lt;b<br>c</html>".
        StringBuilder html = new StringBuilder("<html>");
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '\n':
                    html.append("<br>");
                    break;
                case '<':
                    html.append("&lt;");
                    break;
                case '>':
                    html.append("&gt;");
                    break;
                case '&':
                    html.append("&amp;");
                    break;
                default:
                    html.append(ch);
            }
        }
        return html.append("</html>").toString();
    }
}
