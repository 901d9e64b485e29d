/*
 * Builds the designer's modal About dialog from the application's resource map: a title label with
 * the application icon and a centered button that disposes the dialog, so nothing of it remains
 * after closing.
 */
package com.melsanor.designer;

import java.awt.BorderLayout;
import java.awt.FlowLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingConstants;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;

/**
 * The modal About box of the designer: the application icon and title, closed by its button.
 */
public class IntellistampDesignerAboutBox extends JDialog
{
	public IntellistampDesignerAboutBox(IntellistampDesignerView parent)
	{
		// Passing true makes the dialog modal over the designer view, blocking input to it until
		// closed.
		super(parent, true);

		ResourceMap res = IntellistampDesigner.getResourceMap();
		setTitle(res.getString("help.about.Menu.text"));

		JLabel titleLabel = new JLabel(res.getString("Application.title"), res.getIcon("Application.icon"),
				SwingConstants.LEADING);
		titleLabel.setName("titleLabel"); // NOI18N
		titleLabel.setBorder(new EmptyBorder(20, 20, 10, 20));

		// The button text comes from Swing's look-and-feel defaults, so it matches the OK of
		// standard option panes.
		JButton closeButton = new JButton(UIManager.getString("OptionPane.okButtonText"));
		closeButton.setName("closeButton"); // NOI18N
		closeButton.addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				dispose();
			}
		});

		JPanel buttonPanel = new JPanel(new FlowLayout(FlowLayout.CENTER));
		buttonPanel.add(closeButton);

		getContentPane().setLayout(new BorderLayout());
		getContentPane().add(titleLabel, BorderLayout.CENTER);
		getContentPane().add(buttonPanel, BorderLayout.SOUTH);
		// Being the default button, Enter closes the dialog.
		getRootPane().setDefaultButton(closeButton);

		// The window's close box disposes the dialog just as the button does.
		setDefaultCloseOperation(DISPOSE_ON_CLOSE);
		setResizable(false);
		// Packing sizes the dialog to its label and button; with resizing off, that size stays
		// fixed.
		pack();
	}
}
