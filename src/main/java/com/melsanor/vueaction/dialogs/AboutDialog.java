package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CComponent;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.IconCache;
import com.melsanor.gui.StackLayout;
import com.melsanor.jvue.JVue;
import com.melsanor.util.JavaVendor;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Insets;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.net.URL;
import java.text.MessageFormat;
import java.util.Locale;
import java.util.StringTokenizer;

public class AboutDialog
  extends VueBasicDialog
{
  /**
   * Passed to the base dialog as button labels; the second entry, VERSION_INFO_, lines up with
   * case 1 in buttonAction, which opens the file-versions dialog.
   */
  private static final String[] buttonLabels = { "OK", "VERSION_INFO_" };
  private static final String resourceSection = "VueFrame";
  private static final String webAddressText = "www.company.example/products/viewer";
  private static final String webAddressUrl = "http://www.company.example/products/viewer";
  
  public AboutDialog(Window owner)
  {
    super(owner, "ABOUT", buttonLabels, null, true);
    setButtonsRightAligned(false);
  }
  
  @Override
  protected void buildDialog()
  {
    super.buildDialog();
    // The title is the ABOUT resource text, a space, then the product name reported by the frame.
    setTitle(getResource("ABOUT") + " " + getFrame().getProductName());
    CLabel logoLabel = GUIFactory.createLabel();
    CIcon logoIcon = IconCache.loadIcon("/com/melsanor/vueframe/images/oracle_logo.gif");
    logoLabel.setCHorizontalAlignment(0);
    logoLabel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 0, 10, 0)));
    logoLabel.setIcon(logoIcon);
    // no bold title font for Japanese
    int titleStyle = Font.BOLD;
    // Locale.equals compares language, country and variant, so only the bare Japanese locale
    // matches; a Japanese locale with a country set keeps the bold title.
    if (Resources.getLocale().equals(Locale.JAPANESE)) {
      titleStyle = Font.PLAIN;
    }
    // The colour value is the RGB integer 0x666666, a mid grey.
    Font titleFont = new Font("SansSerif", titleStyle, 16);
    Color titleColor = new Color(6710886);
    CLabel productLabel = GUIFactory.createLabel();
    productLabel.setCHorizontalAlignment(0);
    productLabel.setFont(titleFont);
    productLabel.setForeground(titleColor);
    productLabel.setText(getFrame().getProductName());
    Dimension productSize = productLabel.getPreferredSize();
    // Forces the product label to at least 400 pixels wide, so a 320-wide name becomes 400; this
    // width is also the reference for centering the web address further down.
    productSize.width = Math.max(productSize.width, 400);
    productLabel.setPreferredSize(productSize);
    CLabel versionLabel = GUIFactory.createLabel();
    versionLabel.setCHorizontalAlignment(0);
    versionLabel.setFont(titleFont);
    versionLabel.setForeground(titleColor);
    versionLabel.setText(getFrame().getProductVersion());
    CPanel buildPanel = createBuildInfoPanel();
    CPanel demoPanel = createDemoPanel();
    Font textFont = new Font("SansSerif", Font.PLAIN, 12);
    CPanel copyrightPanel = createTextPanel(getResource("ORACLE_COPYRIGHT"), textFont, 0);
    copyrightPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 48, 0, 48)));
    textFont = new Font("SansSerif", Font.PLAIN, 10);
    CPanel trademarkPanel = createTextPanel(getResource("ORACLE_TRADEMARK"), textFont, 0);
    trademarkPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
    CPanel acknowledgementPanel = null;
    // The acknowledgement block is built only when the product reports isFlag3OrFive; otherwise it
    // stays null and is left out of the stack.
    if (getFrame().getProduct().isFlag3OrFive())
    {
      textFont = new Font("SansSerif", Font.PLAIN, 10);
      acknowledgementPanel = createTextPanel(getResource("TS3D_ACKNOWLEDGEMENT"), textFont, 0);
      acknowledgementPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 4, 0)));
    }
    // Defaults to an empty string when the profile has no OEM NOTICE_COPYRIGHT entry; the pane is
    // built either way but is only added when the text is non-empty.
    String oemNotice = getFrame().getProfile().getString("OEM", "NOTICE_COPYRIGHT", "");
    textFont = new Font("SansSerif", Font.PLAIN, 12);
    CTextPane noticePane = GUIFactory.createTextPane();
    noticePane.setEditable(false);
    noticePane.setAlignment(1);
    noticePane.setFont(textFont);
    noticePane.setText(oemNotice);
    // The HTML only draws the link; opening the address on click is left to
    // WebAddressMouseListener.
    CLabel webLabel = GUIFactory.createLabel("<html><a href=\"http://www.company.example/products/viewer\">www.company.example/products/viewer</a></html>");
    webLabel.setCHorizontalAlignment(0);
    webLabel.addMouseListener(new WebAddressMouseListener());
    CPanel webPanel = GUIFactory.createPanel(new BorderLayout());
    webPanel.add(webLabel, "Center");
    Dimension webSize = webLabel.getPreferredSize();
    // Centers the address under the product label: with productSize.width 400 and a 250-wide
    // label, each side gets (400 - 250) / 2 = 75; a label wider than the product label gives a
    // negative value, which is clamped to 0.
    int sideInset = Math.max((productSize.width - webSize.width) / 2, 0);
    webPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, sideInset, 8, sideInset)));
    // Components are added top to bottom in display order, and the demo, acknowledgement and
    // notice entries are skipped when absent.
    CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 5, 2, 2));
    mainPanel.add(logoLabel);
    mainPanel.add(productLabel);
    mainPanel.add(versionLabel);
    mainPanel.add(buildPanel);
    if (demoPanel != null) {
      mainPanel.add(demoPanel);
    }
    mainPanel.add(copyrightPanel);
    mainPanel.add(trademarkPanel);
    if (acknowledgementPanel != null) {
      mainPanel.add(acknowledgementPanel);
    }
    if (!oemNotice.equals("")) {
      mainPanel.add(noticePane);
    }
    mainPanel.add(webPanel);
    addToCenter(mainPanel);
    // Runs after addToCenter so the main panel and every nested CComponent lose their opacity,
    // letting the white content-pane background set next show through behind them.
    makeComponentsTransparent(getContentPane());
    getContentPane().setBackground(Color.white);
  }
  
  /**
   * Appends a 12-point name label and a read-only, borderless value field to panel, widening the
   * field 10 pixels past its preferred size; the same panel is returned.
   */
  private CPanel addInfoRow(CPanel panel, String name, String value)
  {
    Font font = new Font("SansSerif", Font.PLAIN, 12);
    CLabel nameLabel = GUIFactory.createLabel(name, 2);
    nameLabel.setFont(font);
    CTextField valueField = GUIFactory.createTextField(value);
    valueField.setEditable(false);
    valueField.setBorder(null);
    valueField.setFont(font);
    Dimension size = valueField.getPreferredSize();
    size.width += 10;
    valueField.setPreferredSize(size);
    panel.add(nameLabel);
    panel.add(valueField);
    return panel;
  }
  
  private CPanel createBuildInfoPanel()
  {
    // the light client shows both its own build and the server build
    if (!getFrame().isHeavyVersion())
    {
      // Build number and date come from the VueFrame resource section; the non-heavy branch adds a
      // second row for the server and uses 16-pixel margins instead of 8.
      String clientName = getResource("CLIENT_BUILD") + " " + getResource("_BUILD", "VueFrame") + ":";
      String clientDate = getResource("_BUILDDATE", "VueFrame");
      String serverTitle = getResource("SERVER_BUILD");
      String serverInfo = getFrame().getProfile().getString("RUNTIME", "BUILDINFO", "");
      // Splits RUNTIME BUILDINFO at its first colon: for "X64: 5.2" the title becomes the
      // SERVER_BUILD text plus " X64" and the value "5.2"; with no colon, or one at index 0, the
      // whole string stays as the value, which is empty when the entry is missing.
      int separator = serverInfo.indexOf(":");
      if (separator > 0)
      {
        serverTitle = serverTitle + " " + serverInfo.substring(0, separator).trim();
        serverInfo = serverInfo.substring(separator + 1).trim();
      }
      String serverName = serverTitle + ":";
      CPanel clientServerPanel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
      addInfoRow(clientServerPanel, clientName, clientDate);
      addInfoRow(clientServerPanel, serverName, serverInfo);
      clientServerPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(16, 0, 16, 0)));
      return clientServerPanel;
    }
    String buildName = getResource("BUILD") + " " + getResource("_BUILD", "VueFrame") + ":";
    String buildDate = getResource("_BUILDDATE", "VueFrame");
    CPanel buildPanel = GUIFactory.createPanel(new StackLayout(2, 5, 4, 4));
    addInfoRow(buildPanel, buildName, buildDate);
    buildPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(8, 0, 8, 0)));
    return buildPanel;
  }
  
  private CPanel createDemoPanel()
  {
    // The constant sits on the left of equals and the profile default is empty, so a missing
    // SessionType simply yields no panel.
    if ("DEMO".equals(getFrame().getProfile().getString("RunTime", "SessionType", ""))) {
      if (getFrame().isHeavyVersion())
      {
        // LicenseExpireDays is used as text, defaulting to "30", and fills placeholder {0} of the
        // DEMO_DAYS_LEFT pattern; with the pattern "{0} days left" the label reads "30 days left".
        String daysLeft = getFrame().getProfile().getString("RunTime", "LicenseExpireDays", "30");
        String pattern = getResource("DEMO_DAYS_LEFT");
        MessageFormat format = new MessageFormat(pattern);
        String message = format.format(new String[] { daysLeft });
        CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 1, 1));
        CLabel label = GUIFactory.createLabel(message, 0);
        label.setFont(new Font("SansSerif", Font.PLAIN, 12));
        panel.add(label);
        panel.setBorder(GUIFactory.createEmptyBorder(new Insets(0, 0, 8, 0)));
        return panel;
      }
    }
    // Null means no demo notice, either because the session is not DEMO or because this is not the
    // heavy version; buildDialog checks for it.
    return null;
  }
  
  // one label per line of the given text
  private CPanel createTextPanel(String text, Font font, int alignment)
  {
    CPanel panel = GUIFactory.createPanel(new StackLayout(1, 5, 0, 0));
    // StringTokenizer skips empty tokens, so blank lines and a trailing newline add no labels, and
    // empty text gives an empty panel.
    StringTokenizer lines = new StringTokenizer(text, "\n");
    while (lines.hasMoreTokens())
    {
      CLabel lineLabel = GUIFactory.createLabel(lines.nextToken(), alignment);
      lineLabel.setFont(font);
      panel.add(lineLabel);
    }
    return panel;
  }
  
  /**
   * Walks the component tree depth first; only CComponent instances are made non-opaque, but every
   * Container, CComponent or not, is still descended into.
   */
  private void makeComponentsTransparent(Container container)
  {
    Component[] children = container.getComponents();
    for (int i = 0; (children != null) && (i < children.length); i++)
    {
      Component child = children[i];
      if ((child instanceof CComponent)) {
        ((CComponent)child).setOpaque(false);
      }
      if ((child instanceof Container)) {
        makeComponentsTransparent((Container)child);
      }
    }
  }
  
  @Override
  protected void buttonAction(int button)
  {
    // Index 1 opens the file-versions dialog owned by this about box; every other index falls
    // through to the base handling.
    switch (button)
    {
    case 1: 
      FileVersionsDialog versionsDialog = new FileVersionsDialog(this);
      versionsDialog.show();
      break;
    default: 
      super.buttonAction(button);
    }
  }
  
  private class WebAddressMouseListener
    extends MouseAdapter
  {
    /**
     * AWT cursor types 0 and 12 are the default and hand cursors; the hand is shown while the
     * pointer is over the address label and reset on exit.
     */
    private final Cursor defaultCursor = new Cursor(0);
    private final Cursor handCursor = new Cursor(12);
    
    @Override
    public void mouseEntered(MouseEvent event)
    {
      ((Component)event.getSource()).setCursor(this.handCursor);
    }
    
    @Override
    public void mouseExited(MouseEvent event)
    {
      ((Component)event.getSource()).setCursor(this.defaultCursor);
    }
    
    @Override
    public void mouseClicked(MouseEvent event)
    {
      try
      {
        // In a browser the page is shown through the applet context, and only when the frame's app
        // is a JVue; on Windows the URL is passed to rundll32's URL protocol handler; on any other
        // platform a click does nothing.
        if (JavaVendor.isBrowser())
        {
          URL url = new URL("http://www.company.example/products/viewer");
          if ((AboutDialog.this.getFrame().getApp() instanceof JVue)) {
            ((JVue)AboutDialog.this.getFrame().getApp()).getAppletContext().showDocument(url, "__blank");
          }
        }
        else if (JavaVendor.isWindows())
        {
          Runtime.getRuntime().exec("rundll32 url.dll,FileProtocolHandler \"http://www.company.example/products/viewer\"");
        }
      }
      catch (Exception ex)
      {
        // URL construction, the applet call and exec all sit inside the try, so any failure among
        // them is reported here instead of being thrown out of the listener.
        Messages.error("Cannot open web address", ex);
      }
    }
  }
}
