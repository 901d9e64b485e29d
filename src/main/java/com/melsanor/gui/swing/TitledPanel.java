package com.melsanor.gui.swing;

import com.melsanor.gui.CTitledPanel;
import com.melsanor.gui.border.CBorder;

import java.awt.Component;
import java.awt.Dimension;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JToolBar;
import javax.swing.border.Border;

/**
 * A titled panel implementing CTitledPanel.
 */
public class TitledPanel
    extends com.jgoodies.uif_lite.panel.SimpleInternalFrame
    implements CTitledPanel {

  /**
   * Constructs a <code>TitledPanel</code> with the specified String for a title.
   *
   * @param title the title of the panel.
   */
  public TitledPanel(String title) {
    this(null, title);
  }

  /**
   * Constructs a <code>TitledPanel</code> with the specified Icon and title String.
   *
   * @param icon a preconstructed Icon instance for the icon in the upper left corner.
   * @param title the title of the panel.
   */
  public TitledPanel(Icon icon, String title) {
    this(icon, title, null, null);
  }

  /**
   * Constructs a <code>TitledPanel</code> with the specified title String, toolBar
   * and body JComponent.
   *
   * @param title the title of the panel.
   * @param toolBar if non-null, a tool bar to be displayed in upper right corner.
   * @param body the main content of the panel
   */
  public TitledPanel(String title, JToolBar toolBar, JComponent body) {
    this(null, title, toolBar, body);
  }

  /**
   * Constructs a <code>TitledPanel</code> with the specified Icon, title String,
   * toolBar and body JComponent.
   *
   * @param icon a preconstructed Icon instance for the icon in the upper left corner.
   * @param title the title of the panel.
   * @param toolBar if non-null, a tool bar to be displayed in upper right corner.
   * @param body the main content of the panel
   */
  public TitledPanel(Icon icon,
                     String title,
                     JToolBar toolBar,
                     JComponent body) {
    super(icon, title, toolBar, body);
  }

  public void setContentPreferredSize(Dimension newPrefSize) {
    // getHeader() is used as given; width is the larger of the two, height is their sum, e.g. 200x50 with
    // 150x20 gives 200x70.
    Dimension currentPrefSize = getHeader().getPreferredSize();
    setPreferredSize(new Dimension(Math.max(newPrefSize.width, currentPrefSize.width),
                                   newPrefSize.height + currentPrefSize.height));
  }

  public void setBorder(CBorder border) {
    super.setBorder((Border) border);
  }

  /**
   * Sets the content of this panel and updates the UI.
   *
   * @param component the new content of this panel.
   */
  public void setContent(Component component) {
    super.setContent(component);
    // updateUI makes the new content take the current look and feel.
    updateUI();
  }
}
