/*
 * Find dialog that searches a caller-given text component and selects the next match. NEXT reads
 * the search text, the whole-word and match-case boxes and the up/down choice, and hands them with
 * a start position to Util.find. CLOSE closes the dialog, which is disposed rather than hidden
 * when closed from the window. The start comes from the caret, or from the current selection, so
 * repeated NEXT presses step past the last match.
 */
package com.melsanor.clbaction.dialogs;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextComponent;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.WindowConstants;
import javax.swing.border.BevelBorder;

public class FindDialog extends VueBasicDialog 
{
	private CLabel				label		= GUIFactory.createLabel();
	private CTextField			findField	;
	private CCheckBox			wholeWordBox;
	private CCheckBox			caseBox;
	private CRadioButton		upButton;
	private CRadioButton		downButton;

	/**
	 * The searched text; its caret and selection give the start point, and a match is selected in
	 * it.
	 */
	private CTextComponent		textComponent;

	//resources
	private static final String[] buttons = {
		"NEXT",
		"CLOSE"
	};
	
	public FindDialog(Window owner, CTextComponent cl )
	{
		super(owner, "FIND", buttons, null, false);
		this.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		this.textComponent = cl;
	}
 
	/**
	 * Focus goes to the search field once the dialog is shown, so typing can start at once.
	 */
	public void show()
	{
		super.show();
		findField.requestFocus();
	}
	protected void buildDialog()
	{
		super.buildDialog();

		CPanel labels = GUIFactory.createPanel();
		labels.setLayout( new BorderLayout(10, 10) );
		label = buildLabel("WHAT");
		labels.add((Component) label, BorderLayout.LINE_START);
		findField = GUIFactory.createTextField();
		findField.addActionListener(this);				
		findField.setPreferredSize( new Dimension(100,25) );
		labels.add((Component) findField, BorderLayout.CENTER);
		
		CPanel options = GUIFactory.createPanel();
		options.setLayout( new StackLayout( 1, 16, 10, 10 ) );
		wholeWordBox = buildCheckBox("WHOLE");  
		caseBox = buildCheckBox("CASE");
		options.add( (Component) wholeWordBox );
		options.add( (Component) caseBox );
		wholeWordBox.addActionListener(this);
		caseBox.addActionListener(this);
		
		CPanel direction = buildBorderedPanel("DIRECTION");
		direction.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0)); 
		CButtonGroup group = GUIFactory.createButtonGroup();
		upButton = buildRadioButton("UP", group, null);
		direction.add((Component) upButton);
		downButton = buildRadioButton("DOWN", group, null);
		direction.add((Component) downButton);
		downButton.setSelected(true);

		CPanel optionPanel = GUIFactory.createPanel();
		optionPanel.setLayout( new FlowLayout( FlowLayout.LEADING ));
		// FlowLayout ignores BorderLayout constraints, so the option boxes come first and the
		// direction panel second, in the order they are added.
		optionPanel.add( (Component) options, BorderLayout.LINE_END );
		optionPanel.add( (Component) direction, BorderLayout.LINE_START );
		
		CPanel centerContent = GUIFactory.createPanel();
		centerContent.setLayout( new BorderLayout( 10, 10 ) );
		centerContent.add( (Component) labels, BorderLayout.PAGE_START );
		centerContent.add( (Component) optionPanel, BorderLayout.CENTER );
		
		// One bevel border instance is shared by both checkboxes.
		CBevelBorder checkBoxBorder = GUIFactory.createBevelBorder(BevelBorder.LOWERED, Color.lightGray, Color.darkGray);
		wholeWordBox.setBorder(checkBoxBorder);
		caseBox.setBorder(checkBoxBorder);
		
		addToCenter(centerContent);
	}

	private String getFindText() 		{ return findField.getText(); }
	private boolean isWholeWord() 		{ return wholeWordBox.isSelected(); }
	/**
	 * The case box means match case, so its tick is inverted into the caseInsensitive flag.
	 */
	private boolean isCaseInsensitive() { return !caseBox.isSelected(); }
	private boolean isSearchDown() 		{ return downButton.isSelected(); }

	private void doFind()
	{                                          
		String findText = getFindText();
		// Blank or all-space text does nothing and shows no warning.
		if (findText == null || findText.trim().equals("")) 
			return;
		if (!find(getFindText(), isWholeWord(), isCaseInsensitive(), isSearchDown()))
		    showWarning( "STRNOTFOUND" );
	}

	private boolean find(
			String findText, 
			boolean wholeWord, 
			boolean caseInsensitive, 
			boolean searchDown) 
	{       
        String text = textComponent.getText();
		if (findText == null || findText.trim().equals("")) 
			return false;
		
		int startPos = textComponent.getCaretPosition();
		String selectedText = textComponent.getSelectedText();
		// with a selection, continue searching past it in the chosen direction
		if (selectedText!=null && !selectedText.trim().equals(""))
		{
			// With a selection at 10..15, a downward search starts at 15 and an upward one at 9,
			// so the current match is not found again.
			if (searchDown)
				startPos = textComponent.getSelectionEnd();
			else
				startPos = textComponent.getSelectionStart() - 1;
		}
		int pos = Util.find(text, startPos, findText, wholeWord, caseInsensitive, searchDown);
		boolean found = false;
		
		// Util.find returns -1 for no match; otherwise the match is selected, e.g. pos 20 for
		// "abc" selects 20..23, which also sets the start of the next search.
		if (pos != -1)
		{
			found = true;
			textComponent.select(pos, pos + findText.length());
        }

		return found;
	}       
	                      
	public void buttonAction(int inButtonIndex) 
	{
		// Indices follow the buttons array: 0 is NEXT, 1 is CLOSE.
		switch (inButtonIndex)
		{
			case 0: //NEXT
				doFind();
				break;
			case 1: //CLOSE
				close();
				break;
		}
	}

}
