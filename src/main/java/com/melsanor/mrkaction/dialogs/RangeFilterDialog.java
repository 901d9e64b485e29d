/*
 * Property page for a markup filter that picks one of three page-range types with radio buttons,
 * plus two text fields for the range type that are bounded by the document's first and last page.
 * setProperties loads a MrkFilterProperties into the controls, validateProperties checks the typed
 * range, and updateProperties writes the type, the performer's page and the first and last page
 * back into that same object. Each radio button's action refreshes whether the two fields are
 * enabled.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.common.MrkFilterProperties;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueaction.dialogs.PropertyPageBase;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

/**
 * Page that filters markups by page: all pages, the current page, or the pages from a first to a
 * last page within the pages of the document.
 */
class RangeFilterDialog extends PropertyPageBase
	implements ActionListener
{
	private static final int PAGE_FIELD_COLUMNS = 5;
	private final String title;
	/**
	 * Inclusive bounds for typed pages; parsePage rejects anything outside them.
	 */
	private final int minPage;
	private final int maxPage;
	/**
	 * Kept from setProperties so updateProperties writes back into the same object; null until
	 * then.
	 */
	private MrkFilterProperties properties = null;
	private final CRadioButton allButton;
	private final CRadioButton currentButton;
	private final CRadioButton rangeButton;
	private final CTextField firstField;
	private final CTextField lastField;

	/**
	 * @param parent the filter dialog
	 * @param title the page title
	 * @param min the first page of the document
	 * @param max the last page of the document
	 */
	RangeFilterDialog(FilterEntitiesDialog parent, String title, int min, int max)
	{
		super(parent);
		this.title = title;
		this.minPage = min;
		this.maxPage = max;

		// The button order fixes the page range type: 0 all, 1 current, 2 from first to last.
		CButtonGroup group = GUIFactory.createButtonGroup();
		allButton = createRadioButton("MARKUP_FILTER_ALL_PAGES", group);
		currentButton = createRadioButton("MARKUP_FILTER_CURRENT_PAGE", group);
		rangeButton = createRadioButton("MARKUP_FILTER_PAGES", group);

		firstField = GUIFactory.createTextField();
		firstField.setColumns(PAGE_FIELD_COLUMNS);
		// The fields start at the full document range, so picking the range button without typing
		// keeps every page.
		firstField.setText(Integer.toString(min));
		lastField = GUIFactory.createTextField();
		lastField.setColumns(PAGE_FIELD_COLUMNS);
		lastField.setText(Integer.toString(max));

		CPanel rangePanel = GUIFactory.createPanel(new FlowLayout(FlowLayout.LEFT, 4, 0));
		rangePanel.add((Component)rangeButton);
		rangePanel.add((Component)firstField);
		rangePanel.add((Component)GUIFactory.createLabel(getResource("AND")));
		rangePanel.add((Component)lastField);

		CPanel buttons = GUIFactory.createPanel(new StackLayout(3, 1, DEFAULT_GAP, DEFAULT_GAP));
		buttons.add((Component)allButton);
		buttons.add((Component)currentButton);
		buttons.add((Component)rangePanel);

		CLabel topLabel = GUIFactory.createLabel(getResource("MARKUP_FILTER_SHOW_PAGES"));
		getPanel().setBorder(GUIFactory.createEmptyBorder(new Insets(20, 20, 20, 20)));
		getPanel().setLayout(new BorderLayout());
		getPanel().add((Component)topLabel, BorderLayout.PAGE_START);
		getPanel().add((Component)buttons, BorderLayout.CENTER);

		// All pages is the default until setProperties loads stored values.
		allButton.setSelected(true);
		refreshEnabledStates();
	}

	private CRadioButton createRadioButton(String key, CButtonGroup group)
	{
		CRadioButton button = GUIFactory.createRadioButton();
		button.setText(getResource(key));
		button.addActionListener(this);
		group.add(button);
		return button;
	}

	public void actionPerformed(ActionEvent e)
	{
		refreshEnabledStates();
	}

	private void refreshEnabledStates()
	{
		boolean range = rangeButton.isSelected();
		firstField.setEnabled(range);
		lastField.setEnabled(range);
	}

	/**
	 * Codes match setProperties: 0 all, 1 current, 2 range; with no button selected it also yields
	 * 0.
	 */
	private int getRangeType()
	{
		if (currentButton.isSelected())
			return 1;
		if (rangeButton.isSelected())
			return 2;
		return 0;
	}

	public String getTitle()
	{
		return title;
	}

	public void setProperties(Object object)
	{
		if (object instanceof MrkFilterProperties)
		{
			properties = (MrkFilterProperties)object;
			switch (properties.getPageRangeTypeToShow())
			{
			case 1:
				currentButton.setSelected(true);
				break;
			case 2:
				rangeButton.setSelected(true);
				// Only the range type restores the stored pages; other types leave the fields'
				// previous text.
				firstField.setText(Integer.toString(properties.getFirstPageToShow()));
				lastField.setText(Integer.toString(properties.getLastPageToShow()));
				break;
			default:
				// Unknown stored range types fall back to all pages.
				allButton.setSelected(true);
				break;
			}
			refreshEnabledStates();
		}
	}

	public boolean validateProperties()
	{
		if (!rangeButton.isSelected())
			return true;
		int first = parsePage(firstField);
		if (first < 0)
			return false;
		int last = parsePage(lastField);
		if (last < 0)
			return false;
		// Example with pages 1 to 10: first 3 and last 2 each pass parsePage but fail here, with
		// the warning on the last field.
		if (last < first)
		{
			showWarningAndFocus(getResource("MARKUP_FILTER_INVALID_PAGE_RANGE"), lastField);
			return false;
		}
		return true;
	}

	/**
	 * @return the page in the field, or -1 after a warning if it is not a page of the document
	 */
	private int parsePage(CTextField field)
	{
		int page = -1;
		try
		{
			page = Integer.parseInt(field.getText().trim());
		}
		catch (NumberFormatException nfe)
		{
			page = -1;
		}
		// A parse failure leaves -1, which this check rejects with the same warning as long as
		// minPage is 0 or more.
		if (page < minPage || page > maxPage)
		{
			showWarningAndFocus(getResource("MARKUP_FILTER_INVALID_PAGE"), field);
			return -1;
		}
		return page;
	}

	public void selectNotify()
	{
	}

	public void updateProperties()
	{
		int first = minPage;
		int last = maxPage;
		if (rangeButton.isSelected())
		{
			// Parsed without a catch, so this relies on validateProperties having accepted both
			// fields; otherwise a NumberFormatException escapes.
			first = Integer.parseInt(firstField.getText().trim());
			last = Integer.parseInt(lastField.getText().trim());
		}
		// The performer's page is passed with every range type, and first and last stay at the
		// document bounds unless the range button is selected; properties must already be set by
		// setProperties.
		properties.setPagesToShow(getRangeType(), getDialog().getPerformer().getPage(), first, last);
	}
}
