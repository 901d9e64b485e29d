package com.melsanor.dialogs;

import com.melsanor.gui.CButton;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPopup;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.jgoodies.forms.builder.PanelBuilder;
import com.jgoodies.forms.layout.CellConstraints;
import com.jgoodies.forms.layout.FormLayout;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.ComponentEvent;
import java.awt.event.ComponentListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;

import javax.swing.border.BevelBorder;
import javax.swing.border.Border;

/**
 * Pops up a dialog that shows multiple color choices.
 */
public class ColorPickerPopup implements ComponentListener, FocusListener, KeyListener
{

  /**
   * The component that receives the popup.
   */
  private Component owner;

  /**
   * Listener for user-driven generated actions from this component.
   */
  private ColorChooserListener listener;

  /**
   * An array of colors that will be used in constructing the color panel. If the array is
   * <code>null</code> then the default hard-coded values are used as of the method
   * <code>getDefaultColors()</code>.
   */
  private Color[] colors = null;

  /**
   * The popup component.
   */
  private CPopup popup = null;

  /**
   * The panel of the popup component.
   */
  private Component panel = null;

  /**
   * The parent window of the initiating component.
   */
  private Window window = null;

  /**
   * Selected color. When the user selects <code>Custom</code> from the choice panel, the actual
   * color chooser dialog is shown.
   */
  private Color selectedColor = null;

  /**
   * User-defined custom color. This is used as the base color when the user chooses <code>Custom</code>
   * from the color panel options.
   */
  private Color customColor = null;

  /**
   * A button that appears in the pop up panel.
   */
  private CButton extraButton = null;

  /**
   * Builds an instance of the popup color panel.
   * 
   * @param window
   *          A <code>Window</code> instance, typically provided by the parent component container.
   * @param owner
   *          The component that initiates the showing of the popup.
   */
  public ColorPickerPopup(Window window, Component owner)
  {
    this.window = window;
    this.owner = owner;
  }

  /**
   * Sets an extra button at the top of the panel.
   * 
   * @param button
   *          instance of a <code>CButton</code>
   */
  public void setExtraButton(CButton button)
  {
    this.extraButton = button;
  }

  /**
   * Sets the listener for this <code>ColorChooserListener</code> instance.
   * 
   * @param l
   *          The listener.
   */
  public void setListener(ColorChooserListener l)
  {
    listener = l;
  }

  /**
   * Set the given array of <code>Color</code> instances to be the custom color list that will be
   * used to render the choice panel.
   * 
   * @param colors
   */
  public void setColors(Color colors[])
  {
    this.colors = colors;
  }

  /**
   * Returns the array of <code>Color</code> instances that are being used by this instance. This
   * list is what's used to render the color choices panel.
   * 
   * @return An array of <code>Color</code> instances.
   */
  public Color[] getColors()
  {
    return colors;
  }

  /**
   * Returns a hard-coded array of <code>Color</code> instances. Indeed these colors are the default
   * color values; therefore, if a user simply needs these colors, there is no need to call
   * <code>setColors()</code> to set them.
   * 
   * @return An array of the default <code>Color</code> instances.
   */
  public Color[] getDefaultColors()
  {
    // Default colors swatches.
    Color tempColors[] = { Color.white, Color.yellow, Color.red, Color.pink, Color.orange,
        Color.magenta, Color.green, new Color(0, 128, 0), Color.gray, Color.darkGray, Color.cyan,
        Color.blue, Color.black, new Color(0, 0, 128), new Color(128, 0, 0), new Color(128, 128, 0),
        new Color(123, 104, 238), new Color(128, 0, 128), new Color(0, 128, 128),
        new Color(192, 192, 192) };

    return tempColors;
  }

  /**
   * Returns an instance of the color selected by the user.
   */
  public Color getSelectedColor()
  {
    return selectedColor;
  }

  /**
   * Displays the popup at the location specified by [x, y] coordinates.
   * 
   * @param x
   *          The offset on x-axis.
   * @param y
   *          The offset on y-axis.
   */
  public void showPopup(int x, int y)
  {
    // A popup already on screen is left as it is; the owner's screen location turns x and y into
    // absolute coordinates.
    if (popup == null)
    {
      // Get the location of the owner so that we can pass in a correct
      // location to the popup.
      Point ownerLocation = owner.getLocationOnScreen();
      popup = GUIFactory.createPopup(owner, buildPanel(), ownerLocation.x + x, ownerLocation.y + y);

      // Listen for key events. This way we can capture the ESCAPE
      // key and simply hide panel when that happens.
      owner.addKeyListener(this);

      // Listen for focus events. This way when the popup loses the
      // focus we can hide it.
      owner.addFocusListener(this);

      // Listen for mouse events. If we click anywhere offset of the
      // popup panel, the panel must be hidden.
      Component cParent = owner;
      // Mouse listeners go on every ancestor up to the first DialogContainer or the top parent,
      // but not on owner itself; the component listener goes on that last ancestor.
      while (cParent.getParent() != null && !(cParent instanceof DialogContainer))
      {
        cParent = cParent.getParent();
        cParent.addMouseListener(mouseHandler);
      }
      cParent.addComponentListener(this);

      // Shown only after all listeners are attached, so a click or focus loss right away still
      // hides it.
      popup.show();
    }
  }

  /**
   * Hides the popup when the user clicks outside of it somewhere.
   */
  private MouseListener mouseHandler = new MouseAdapter()
  {
    public void mouseClicked(MouseEvent e)
    {
      hidePopup();
    }
  };

  /**
   * Hides the popup, if appropriate.
   */
  public void hidePopup()
  {
    // Safe to call again: the null check and resetting popup make a second call do nothing.
    if (popup != null)
    {
      // Cleanup the event handlers.
      owner.removeKeyListener(this);
      owner.removeFocusListener(this);
      Component cParent = owner;
      // Walks the same ancestor chain as showPopup so every listener added there is removed.
      while (cParent.getParent() != null && !(cParent instanceof DialogContainer))
      {
        cParent = cParent.getParent();
        cParent.removeMouseListener(mouseHandler);
      }
      cParent.removeComponentListener(this);

      popup.hide();
      popup = null;
    }
  }

  /**
   * Builds the panel representing the color choice in a table of five columns.
   * <P>
   * If no colors were set, the panel shows the colors returned by <code>getDefaultColors()</code>.
   * 
   * <P>
   * The panel also includes a <code>Custom</code> button allowing users to pick a color from the
   * color chooser dialog.
   */
  private Component buildPanel()
  {
    Color injectedColors[];

    // This is the background we'll want to draw over.
    Color backColor = GUIFactory.createPanel().getBackground();

    // Focus caption.
    Color buttonHighlightColor = GUIFactory.getButtonHighlightColor();
    Color buttonDarkShadowColor = GUIFactory.getButtonDarkShadowColor();

    // Five swatch columns at even indices 2 to 10 with 1dlu gaps; rows use the same pattern.
    FormLayout layout = new FormLayout("1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu", "1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref, 1dlu, pref");
    PanelBuilder builder = new PanelBuilder(layout);

    Border outerBorder = (Border) GUIFactory.createBevelBorder(BevelBorder.RAISED, buttonHighlightColor, buttonDarkShadowColor);
    builder.setBorder(outerBorder);

    // Set the list of colors.
    injectedColors = colors != null ? colors : getDefaultColors();

    CellConstraints cc = new CellConstraints();

    int rowAdjust = 0;
    // An extra button takes row 2 and a separator row 4, so everything below moves down 4 rows.
    if (extraButton != null)
    {
      builder.add((Component) extraButton, cc.xyw(2, 2, 9));
      builder.addSeparator("", cc.xyw(1, 4, 11));
      rowAdjust = 4;
    }

    for (int i = 0; i < injectedColors.length; i++)
    {
      // Load icon.
      CLabel cLabel = createColorLabel(injectedColors[i], backColor.darker());
      cLabel.addMouseListener(new MouseAdapter()
      {
        public void mouseEntered(MouseEvent e)
        {
          BorderColorIcon cIcon = (BorderColorIcon) cLabel.getCIcon();
          cIcon.setHighlighted(true);
          cLabel.repaint();
        }

        public void mouseExited(MouseEvent e)
        {
          BorderColorIcon cIcon = (BorderColorIcon) cLabel.getCIcon();
          cIcon.setHighlighted(false);
          cLabel.repaint();
        }

        public void mouseClicked(MouseEvent me)
        {
          BorderColorIcon cIcon = (BorderColorIcon) cLabel.getCIcon();
          selectedColor = cIcon.getFillColor();
          if (listener != null)
          {
            listener.onColorChosen(owner, selectedColor);
          }

          hidePopup();
        }
      });

      // Add the label/color choice to the panel and set the mouse event.
      builder.add((Component) cLabel, cc.xy(2 * (i % 5) + 2, 2 * (i / 5) + 2 + rowAdjust));

    }

    // Add the Custom label.
    builder.addSeparator("", cc.xyw(1, 10 + rowAdjust, 11));
    CButton customButton = GUIFactory.createButton(Resources.loadString("CUSTOM_", "VueDialog"));
    customButton.addActionListener(new ActionListener()
    {
      public void actionPerformed(ActionEvent e)
      {
        // Get out of here...
        hidePopup();

        // Show the system color chooser.
        ColorDialog dlg = new ColorDialog(window);
        // Starts the chooser from the last custom color, if one was set.
        if (customColor != null)
        {
          dlg.setColor(customColor);
        }
        dlg.show();

        // Cancel on the chooser leaves selectedColor and the listener untouched.
        if (dlg.getResult())
        {
          selectedColor = dlg.getColor();
          if (listener != null)
          {
            listener.onColorChosen(owner, selectedColor);
          }
        }
      }
    });
    builder.add((Component) customButton, cc.xyw(2, 12 + rowAdjust, 9));

    // Now pack it up and get the popup ready to go.
    panel = builder.getPanel();
    return panel;
  }

  /**
   * Returns a <code>CLabel</code> with an icon representing the given fill color.
   * <P>
   * The size and look of the icon are as defined in the <code>BorderColorIcon</code>.
   */
  protected CLabel createColorLabel(final Color fillColor, Color outlineColor)
  {
    // Load icon.
    CLabel cLabel = GUIFactory.createLabel();
    cLabel.setIcon(new BorderColorIcon(fillColor, outlineColor));

    return cLabel;
  }

  public void keyPressed(KeyEvent event)
  {
    switch (event.getKeyCode())
    {
    case KeyEvent.VK_ESCAPE:
      hidePopup();
    }
  }

  public void keyReleased(KeyEvent event)
  {
  }

  public void keyTyped(KeyEvent event)
  {
  }

  public void focusGained(FocusEvent event)
  {
  }

  public void focusLost(FocusEvent event)
  {
    // Focus moving into the popup panel keeps it open; any other target or null hides it.
    if (!isInsidePanel(event.getOppositeComponent()))
    {
      hidePopup();
    }
  }

  private boolean isInsidePanel(Component focusComp)
  {
    if (focusComp == null)
    {
      return false;
    }
    boolean retval = false;
    // Starts at the parent, so the panel itself as the focus target does not count as inside.
    Component cParent = focusComp.getParent();
    while (cParent != null)
    {
      if (cParent == panel)
      {
        retval = true;
        break;
      }
      else
      {
        cParent = cParent.getParent();
      }
    }

    return retval;
  }

  /**
   * Any hide, move, resize or show of the outer container hides the popup, which stays at a fixed
   * screen position.
   */
  public void componentHidden(ComponentEvent event)
  {
    hidePopup();

  }

  public void componentMoved(ComponentEvent event)
  {
    hidePopup();
  }

  public void componentResized(ComponentEvent event)
  {
    hidePopup();

  }

  public void componentShown(ComponentEvent event)
  {
    hidePopup();

  }

  /**
   * Instances of this class represents a CIcon that will be inserted into a CLabel. Currently the
   * icon is a simple rectangle filed with a given fill color and outline with a given outline
   * color.
   */
  class BorderColorIcon implements CIcon
  {
    // Internal properties.
    private static final int SWATCH_WIDTH = 14;
    private static final int SWATCH_HEIGHT = 14;

    /**
     * True if this icon represents a highlighted color image; false, otherwise.
     */
    private boolean highlighted = false;

    /**
     * Outline color of this icon.
     */
    private Color outlineColor = null;

    /**
     * Fill color of this icon.
     */
    private Color fillColor = Color.black;

    /**
     * Constructor, a <code>BorderColorIcon</code> instance is constructed by a fill color and an
     * outline color. Note that the outline color is used to draw the rectangle around the color
     * swatch of this icon.
     * 
     * @param fillColor
     *          The fill color of this icon.
     * @param outlineColor
     *          The outline color of this icon.
     */
    public BorderColorIcon(Color fillColor, Color outlineColor)
    {
      this.fillColor = fillColor;
      this.outlineColor = outlineColor;
    }

    /**
     * @return The fill color used to render this icon.
     */
    public Color getFillColor()
    {
      return this.fillColor;
    }

    /**
     * Turn on/off the "highlighted" state of this icon. When this icon's state starts to
     * highlighted the outline rectangle of this icon must be re-drawn with the active caption
     * color.
     * 
     * @param on
     *          Highlight state.
     */
    public void setHighlighted(boolean on)
    {
      this.highlighted = on;
    }

    /**
     * @see com.melsanor.gui.CIcon#getIconWidth()
     */
    public int getIconWidth()
    {
      // 8 pixels beyond the swatch leave room for the 3-pixel margin, outline and highlight frame.
      return SWATCH_WIDTH + 8;
    }

    /**
     * @see com.melsanor.gui.CIcon#getIconHeight()
     */
    public int getIconHeight()
    {
      return SWATCH_HEIGHT + 8;
    }

    /**
     * @see com.melsanor.gui.CIcon#paintIcon(java.awt.Component, java.awt.Graphics, int, int)
     */
    public void paintIcon(Component c, Graphics graphics, int x, int y)
    {
      graphics.setColor(outlineColor);
      // The outline sits one pixel outside the swatch drawn at offset 4.
      graphics.drawRect(x + 3, y + 3, SWATCH_WIDTH + 1, SWATCH_HEIGHT + 1);

      if (highlighted)
      {
        Color activeCaptionColor = GUIFactory.getActiveCaptionColor();
        graphics.setColor(activeCaptionColor);
        graphics.drawRect(x, y, SWATCH_WIDTH + 7, SWATCH_HEIGHT + 7);

        // Now draw a transparent rectangle with the active caption color
        // so that if for some reason the given fill color matches this
        // active caption color, then the highlight is not lost.
        Color fillColor = activeCaptionColor.brighter();
        // Alpha 64 of 255 makes the overlay about a quarter opaque.
        graphics.setColor(new Color(fillColor.getRed(), fillColor.getGreen(), fillColor.getBlue(),
            64));
        graphics.fillRect(x, y, SWATCH_WIDTH + 7, SWATCH_HEIGHT + 7);
      }

      // Painted last, so the swatch stays fully opaque above the highlight overlay.
      graphics.setColor(fillColor);
      graphics.fillRect(x + 4, y + 4, SWATCH_WIDTH, SWATCH_HEIGHT);
    }
  }

  public void setCustomColor(Color customColor)
  {
    this.customColor = customColor;
  }
}
