/*
 * Shows an about box with author and modified values as labels above a read-only, wrapping
 * description text area. The constructor creates the three value components, buildDialog lays them
 * out, and setAboutInfo fills them with text.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Window;

public class AboutDialog2 extends VueBasicDialog {
  private CTextArea            descriptionArea;
  private CLabel               authorLabel;
  private CLabel               modifiedLabel;

  public AboutDialog2(Window window) {
    super(window, null);
    this.setResizable(true);

    // These value components are created here so that they exist for both buildDialog and
    // setAboutInfo. Captions and layout are added only in buildDialog.
    this.descriptionArea = GUIFactory.createTextArea();
    this.descriptionArea.setLineWrap(true);
    this.descriptionArea.setEditable(false);

    this.authorLabel = GUIFactory.createLabel();
    this.modifiedLabel = GUIFactory.createLabel();
  } // AboutDialog2(Window)

  protected void buildDialog() {
    // The root pane prefers 200 by 150 pixels, and pack sizes the window from that. The dialog
    // stays resizable.
    Dimension dim = new Dimension(200, 150);

    getCRootPane().setPreferredSize(dim);
    getContentPane().setLayout(new BorderLayout(0, 0));

    //  create content panel
    CScrollPane scroller = GUIFactory.createScrollPane();
    // Each caption read from the resources is followed by its value label, so the panel stacks the
    // pairs at the top of the dialog.
    CPanel      labelsPanel = GUIFactory.createPanel(new StackLayout(2, 16, 10, 2));
    labelsPanel.setBorder(GUIFactory.createEmptyBorder(new Insets(2, 2, 2, 2)));

    // assemble content panel
    scroller.setViewportView(this.descriptionArea);
    labelsPanel.add(GUIFactory.createLabel(getResource("AUTHOR")));
    labelsPanel.add(this.authorLabel);
    labelsPanel.add(GUIFactory.createLabel(getResource("MODIFIED")));
    labelsPanel.add(this.modifiedLabel);

    // set the two panels in main dialog
    getContentPane().add((java.awt.Component) labelsPanel, BorderLayout.PAGE_START);
    getContentPane().add((java.awt.Component) scroller, BorderLayout.CENTER);

    this.pack();
  } // buildDialog()

  public void setAboutInfo(String title, String author, String modified, String description) {
    this.setTitle(title);
    this.authorLabel.setText(author);
    this.modifiedLabel.setText(modified);
    this.descriptionArea.setText(description);
    // Moving the caret back to the start makes the scroll pane show the beginning of a long
    // description rather than its end.
    this.descriptionArea.setCaretPosition(0);
  } // setAboutInfo(String, String, String, String)
} // class AboutDialog2

// end of file
