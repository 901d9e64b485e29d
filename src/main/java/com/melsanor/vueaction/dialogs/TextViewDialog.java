/*
 * Shows read-only text in a scrolling area framed by a titled border, with two action buttons
 * below. The caller fills it through setDialogText, setBorderTitle and configure. configure stores
 * the text and titles that the second button later passes to a new child dialog of this same
 * class. A key listener on the text area sends Tab to the first button and makes Home and End jump
 * to the ends of the text.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CTitledBorder;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;

public class TextViewDialog extends VueBasicDialog implements KeyListener
{
	private static final String[] buttonNames = {"OK", "XDATA"};
	CTextScrollPane scrollPane;
	CTextArea textArea;
	CPanel panel;
	CTitledBorder border;
	String text = null;
	String childTitle = null;
	String borderTitle = null;
	
	
	public TextViewDialog(Window window, String title)
	{
		super(window, title, buttonNames, null, true);
		// This fills the component fields that buildDialog dereferences; they stay null until it
		// runs.
		initComponents();
		construct();
	}
	protected void initComponents()
	{
		// The bundle name is global, so it is saved, switched for the factory calls, and restored
		// afterwards.
		String bundleName = Resources.getBundleName();
		Resources.setBundleName("VueDialog");
		scrollPane = GUIFactory.createTextScrollPane();
		scrollPane.setPreferredSize(new Dimension(600,300));
		panel = GUIFactory.createPanel();
		textArea = scrollPane.getTextArea();
		border = GUIFactory.createTitledBorder("something");
		Resources.setBundleName(bundleName);
	}
	protected void buildDialog()
	{
		super.buildDialog();
		panel.setLayout(new StackLayout(1));
		panel.setBorder(border);
		this.addToCenter(panel);
		panel.add((Component) scrollPane);
		// The text area is read-only; keyPressed handles Tab so that focus can still leave it.
		textArea.setEditable(false);
		textArea.setTabSize(4);
		((Component) textArea).addKeyListener(this);
	}
	public void keyPressed(KeyEvent ke)
	{
		if (ke.getSource() == textArea)
		{
			switch(ke.getKeyCode())
			{
				case KeyEvent.VK_TAB:
					getActionButtons()[0].requestFocus();
					break;
				case KeyEvent.VK_HOME:
					textArea.setCaretPosition(0);
					break;
				case KeyEvent.VK_END:
					// A caret at position length sits after the last character, which is valid.
					textArea.setCaretPosition(textArea.getText().length());
					break;
			}
		}
	}
	public void keyReleased(KeyEvent ke)
	{
	}
	public void keyTyped(KeyEvent ke)
	{
	}
	public void setDialogText( String s )
	{
		textArea.setText(s);
		// This resets the view to the top after each text change.
		textArea.setCaretPosition(0);
	}
	public void setDialogTitle( String s )
	{
		this.setTitle(s);
	}
	public void setBorderTitle( String s )
	{
		this.border.setTitle(s);
	}
	public void setSecondButtonEnabled(boolean b)
	{
		if(b)
			getActionButtons()[1].setEnabled(true);
		else
			getActionButtons()[1].setEnabled(false);			
	}
	public void configure(String text, String title, String borderTitle)
	{
		this.text = text;
		// Null or empty text disables the second button and keeps any earlier titles, so
		// configure(null, "A", "B") leaves childTitle unchanged.
		if(this.text == null || this.text.equals(""))
			getActionButtons()[1].setEnabled(false);
		else
		{
			getActionButtons()[1].setEnabled(true);
			this.childTitle= title;
			this.borderTitle = borderTitle;
		}
	}
	protected void buttonAction(int button)
	{
		switch(button)
		{
		// Index 1 is the second entry of buttonNames.
		case 1:
			// opens the stored text in a child dialog of the same kind
			TextViewDialog childDialog = new TextViewDialog(this, childTitle);
			childDialog.setComponentOwner(this);
			childDialog.center();
			childDialog.setBorderTitle(borderTitle);
			childDialog.setDialogText(text);
			// The child never gets configure called, so its text is null.
			childDialog.setSecondButtonEnabled(false);
			childDialog.show();
			break;
		default:
			super.buttonAction(button);
			break;
		}
	}

}
