package com.melsanor.gui;

import com.melsanor.util.JavaVendor;
import com.melsanor.util.StringUtil;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.StringTokenizer;

/**
 * Window to show temporary messages.
 */
public class SMessageWindow extends Window {
    
    /**
     * Default upper bounds, in pixels, for the measured text area. They can be changed with
     * setMaxSize.
     */
    public static final int DEF_WIDTH = 600;
    public static final int DEF_HEIGHT = 400;
    private int maxWidth = DEF_WIDTH;
    private int maxHeight = DEF_HEIGHT;
    /** Fallback owner frame when no suitable frame is found */
    private static final Frame sharedFrame = new Frame();
    private String text = "";
    private boolean positioned = false;
    private Font font = null;
    
    /**
     * Creates a message window that will be on top of the component.
     * @param component The component to be on top of.
     */
    public SMessageWindow(Component component) {
        // Resolves the enclosing Frame first, because a Window needs a Frame owner in this
        // constructor.
        this(getFrame(component));
    }

    /**
     * Creates a message window on top of the <code>Frame</code>.
     * @param owner The Frame that this window is centered on
     */
    public SMessageWindow(Frame owner) {
        // getFrame is applied again, so a null owner falls back to the shared frame instead of
        // reaching the Window constructor.
        super(getFrame(owner));
        setVisible(false);
        setBackground(Color.white);
        // Any mouse release on the window dismisses it. Nothing else hides it.
        addMouseListener(new MouseAdapter() {
            @Override
            public void mouseReleased(MouseEvent event) {
                setVisible(false);
            }
        });
    }
    
    /**
     * Returns the frame containing the component, or a shared frame if there is none.
     */
    public static final Frame getFrame(Component component) {
        // Walks up the parent chain and returns the first Frame met, which is the nearest one. A
        // null component goes straight to the shared frame.
        while (component != null) {
            if (component instanceof Frame) {
                // Workaround for Mac OS X when the root pane is not directly in the frame
                if (component instanceof SFrame) {
                    // On Mac, an SFrame whose root pane has been reparented is not used as owner.
                    // The shared frame is returned instead.
                    if ((((SFrame)component).getRootPane().getParent() != component) && (JavaVendor.isMac())) {
                        return sharedFrame;
                    }
                }
    
                return (Frame)component;
            }
    
            component = component.getParent();
        }
    
        return sharedFrame;
    }

    /**
     * The one-pixel inset on each side leaves room for the rectangle border drawn in paint.
     */
    @Override
    public Insets getInsets() {
        return new Insets(1, 1, 1, 1);
    }

    /**
     * Draws the message lines and a border.
     */
    @Override
    public void paint(Graphics g) {
        super.paint(g);

        Font f = getMessageFont();
        FontMetrics fm = g.getFontMetrics(f);
        g.setFont(f);
        g.setColor(Color.black);

        // The tokenizer treats consecutive newlines as one delimiter, so empty lines take no
        // vertical space when drawn.
        StringTokenizer st = new StringTokenizer(text, "\n");
        // This is the baseline of the first line, with a top margin of 5. Example: height 15 and
        // descent 3 give a baseline at 5 + 12 = 17.
        int ypos = 5 + fm.getHeight() - fm.getDescent();
        
        while (st.hasMoreTokens()) {
            g.drawString(st.nextToken(), 5, ypos);
            ypos += fm.getHeight();
        }

        Dimension dim = getSize();
        // Width and height are reduced by one so the border stays inside the window bounds.
        g.drawRect(0, 0, dim.width - 1, dim.height - 1);
    }


    /**
     * Sets the text of the window and resizes and repositions it to fit.
     * @param newText The text
     */
    public void setText(String newText) {
        text = newText;
        Dimension dim = measureText(text);
        // The extra 15 pixels are padding around the text: 5 on the left and top margins plus room
        // for the border. Example: text measured at 200x45 gives a 215x60 window.
        setSize(dim.width + 15, dim.height + 15);
        // Shifts the window up by the text height, but only on the first call. Later text changes
        // keep the position.
        adjustLocation(dim.height);
    }

    /**
     * Computes the size of the text, limited by the maximum size.
     */
    private Dimension measureText(String t) {
        FontMetrics fm = getFontMetrics(getMessageFont());
        // Empty text still counts as one line, so the window never has zero height.
        int lines = 1;

        if (t.length() > 0) {
            lines = Math.max(1, StringUtil.splitOnDelimiter(t, "\n").length);
        }

        // Height is clamped to maxHeight. Lines beyond that are still drawn but fall outside the
        // window.
        int height = Math.min(fm.getHeight() * lines, maxHeight);
        // Width is at least 50 pixels, even for very short or empty text, and at most maxWidth.
        int width = 50;
        StringTokenizer st = new StringTokenizer(t, "\n");

        while (st.hasMoreTokens()) {
            width = Math.max(width, fm.stringWidth(st.nextToken()));
        }

        width = Math.min(width, maxWidth);

        return new Dimension(width, height);
    }
    
    @Override
    public void show() {
        super.show();

        // On Unix, showing alone may leave the window behind others, so it is raised explicitly.
        if (JavaVendor.isUnix()) {
            toFront();
        }
    }

    /**
     * Sets the maximum size of the text area.
     * @param width maximum width
     * @param height maximum height
     */
    public void setMaxSize(int width, int height) {
        maxWidth = width;
        maxHeight = height;
    }


    /**
     * Sets the font to use for the message text.
     * @param f The Font
     */
    public void setMessageFont(Font f) {
        font = f;
    }


    /**
     * Gets the font to use for the message text.
     * @return The Font
     */
    public Font getMessageFont() {

        if (font == null) {
            // A 12-point plain Serif font is created lazily on first use and then cached.
            font = new Font("Serif", Font.PLAIN, 12);
        }

        return font;
    }


    /**
     * Moves the window up by the given height, only the first time.
     */
    private void adjustLocation(int height) {
        // don't adjust location if already positioned.
        if (positioned) {
            return;
        }
        
        // Moves up from wherever the window was placed before setText, by the height of the text.
        Point p = getLocation();
        setLocation(p.x, p.y - height);
        positioned = true;
    }
}
