/*
 * Draws a titled border whose title is bold 16-point Dialog at the leading top edge, over a thin
 * rounded rule painted by the inner MyBorder. The title color and the rule colors are both read
 * from the look and feel's "textHighlight" default each time they are needed. When that default is
 * missing, they fall back to the standard titled-border color or to shades of the component
 * background.
 */
package com.melsanor.jvueserver.console;

import java.awt.Color;
import java.awt.Component;
import java.awt.Font;
import java.awt.Graphics;

import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.border.TitledBorder;

public class CustomTitledBorder extends TitledBorder {
  public CustomTitledBorder(String title) {
    super(null, title, TitledBorder.LEADING, TitledBorder.TOP,
          new Font("Dialog", Font.BOLD, 16), null);
    setBorder(new MyBorder());
  }

  public Color getTitleColor() {
    Color c = titleColor;
    Object o = UIManager.getLookAndFeel().getDefaults().get("textHighlight");
    // A Color under "textHighlight" always wins, even over a title color set on this border.
    if (o instanceof Color) c = ((Color)o).darker();
    if (c == null) c = UIManager.getColor("TitledBorder.titleColor");
    return c;
  }

  class MyBorder extends EmptyBorder {
    Color highlight, shadow;
    public MyBorder() { this(null, null); }
    public MyBorder(Color highlight, Color shadow) {
      super(5, 5, 0, 5);
      this.highlight = highlight;
      this.shadow = shadow;
    }

    /**
     * Draws a single horizontal rule rather than a box: for x=0, y=0, w=200 the shadow fills
     * (11,4) and the highlight fills (10,3), each 189 wide and 1 high.
     */
    public void paintBorder(Component c, Graphics g,
                            int x, int y, int w, int h) {
      Object o = UIManager.getLookAndFeel().getDefaults().get("textHighlight");
      if (o instanceof Color) {
        Color borderLineColor = (Color)o;
        // Replaces any colors given to the constructor on every paint while the look and feel
        // supplies "textHighlight".
        highlight = borderLineColor;
        shadow = borderLineColor.darker();
      }
      Color col = g.getColor();
      x += 10;
      w -= 11;
      h = 1;
      y += 3;
      Color shadowclr = getShadowColor(c);
      if (shadowclr != null) {
        g.setColor(shadowclr);
        g.fillRoundRect(x + 1, y + 1, w, h, 3, 3);
      }
      Color hghlclr = getHighlightColor(c);
      if (hghlclr != null) g.setColor(hghlclr);
      g.fillRoundRect(x, y, w, h, 3, 3);
      // Restores the caller's color so later painting is unaffected.
      g.setColor(col);
    }

    private Color getHighlightColor(Component c) {
      return highlight != null ? highlight : c.getBackground().brighter();
    }

    private Color getShadowColor(Component c) {
      return shadow != null ? shadow : c.getBackground().darker();
    }
  }
}
