/*
 * Shows the layers of one or more markups in a table and lets the user recolour, show or hide,
 * add, rename, delete and pick the active layer of the active markup. showMarkups fills the table
 * model and the active-layer combo. updateButtonStates then enables each action button from the
 * current selection, the readOnly, editAllowed and newAllowed flags and the markup's read-only
 * state. buttonAction runs the pressed button's action and refreshes the table. The combo holds
 * only layers of the active markup, and OK asks for confirmation when the layer selected there is
 * switched off.
 */
package com.melsanor.mrkaction.dialogs;

import com.melsanor.dialogs.TableDialog;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.COptionPane;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.AutoCadColor;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.mrkaction.MrkActionColors;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.text.MessageFormat;

public class MarkupLayersDialog extends TableDialog implements KeyListener
{
	protected LayerTableModel layerModel = null;
	protected Markup markup = null;
	private Object[] buttonLabels = null;
	private StringBuffer layerText = null;
	private CComboBox layerCombo = GUIFactory.createComboBox();
	/**
	 * colorName relies on these two arrays lining up by index, because colorLabels is loaded from
	 * colorNames.
	 */
	private static final Color[]  layerColors = MrkActionColors.getColors();
	private static final String[] colorNames = MrkActionColors.getColorNameKeys();
	private String[]              colorLabels = null;
	private boolean newAllowed = true, editAllowed = true, readOnly = false;
	/**
	 * Action buttons follow the two buttons before them, so index 2 is COLOR_LABEL and index 9 is
	 * DELETE, as the cases in buttonAction show.
	 */
	private static final String[] buttonKeys = { "COLOR_LABEL", "ALLON",
	                                           "ALLOFF", "TOGGLE", "NEW_LABEL",
	                                           "SET_ACTIVE", "RENAME", "DELETE" };
	private String         confirmTitle = "";
	private MessageFormat confirmFormat;

	public MarkupLayersDialog(Window owner)
	{
		super(owner, "MARKUP_LAYERS", "MARKUP_LAYERS", buttonKeys);
		addKeyListener(this);
	}   // END public constructor

	protected void buildDialog()
	{
		super.buildDialog();
		buttonLabels = getText(new String[] { "OK", "CANCEL" });
		layerText = Resources.loadStringBuffer("ACTIVE_LAYER_OFF",
		                                       getBundleName());
		// The two nextPart calls are taken in order: the first part becomes the dialog title and
		// the second the message pattern used by confirmDiscard.
		confirmTitle = Resources.nextPart(layerText);
		confirmFormat = new MessageFormat(Resources.nextPart(layerText));
		String[] names = getResources(new String[] { "MARKUP_NAME", "LAYER_NAME", "COLOR" });
		CPanel   panel = buildComboPanel("ACTIVE_LAYER", layerCombo, true);

		addToCenter(panel, BorderLayout.PAGE_END);
		layerModel = new LayerTableModel(names);
		tablePanel.setPreferredSize(new Dimension(400, 250));
		table.setModel(layerModel);
		// Any action on the table re-evaluates which buttons are enabled.
		table.addActionListener(new ActionListener()
			{
				public void actionPerformed(ActionEvent event)
				{
					updateButtonStates();
				}
			});
		int[] columnWidth = { 25, 110, 125, 110 };

		for (int i = 0; i < columnWidth.length; i++)
		{
			table.setPreferredColumnWidth(i, columnWidth[i]);
		}

		// Until this runs, colorLabels is null and colorName returns null for every colour.
		colorLabels = getResources(colorNames);
	}   // END protected void buildDialog()

	/**
	 * Read only by updateButtonStates, so a change takes effect at the next state update.
	 */
	public void setNewAllowed(boolean flag)
	{
		newAllowed = flag;
	}

	public void setEditAllowed(boolean flag)
	{
		editAllowed = flag;
	}

	/**
	 * Linear search of the palette by Color.equals. It returns null for a null colour, before the
	 * labels are loaded, or for a colour outside the palette.
	 */
	private String colorName(Color color)
	{
		if ((color == null) || (colorLabels == null))
		{
			return null;
		}

		for (int i = 0; i < layerColors.length; i++)
		{
			if (color.equals(layerColors[i]))
			{
				return colorLabels[i];
			}
		}

		return null;
	}   // END private String colorName(Color color)

	public void applyColor(MarkupLayerItem layerItem, Color color)
	{
		layerItem.setColor(color, colorName(color));
	}

	/**
	 * Re-applies each row's own colour so that its displayed name matches the current labels.
	 */
	public void refreshColors()
	{
		MarkupLayerItem[] layerItems = getLayers();

		if (layerItems != null)
		{
			for (int i = 0; i < layerItems.length; i++)
			{
				applyColor(layerItems[i], layerItems[i].getColor());
			}
		}
	}   // END public void refreshColors()

	/**
	 * The order matters: construct builds the dialog before layerModel is used, and markup must be
	 * set before populateCombo reads currentMarkup.
	 */
	public void showMarkups(Markup[] markups, Markup active)
	{
		construct();
		markup = active;
		layerModel.setMarkups(markups, true);
		refreshColors();
		populateCombo();
		refreshTable();
		updateButtonStates();
	}

	/**
	 * Only buttons 2, 5, 6, 7, 8 and 9 and the combo change here; buttons 3 and 4 are left
	 * untouched. With no selected row, "in the active markup" counts as false, but button 6 and
	 * the combo still allow it. For example, selecting one of two layers in the active markup
	 * enables delete, while selecting its only layer does not.
	 */
	private void updateButtonStates()
	{
		Markup markup = currentMarkup();
		boolean isMarkupSelected = true;
		boolean isMultipleLayers = false;
		boolean isActiveMarkup;
		int     selectedRow = table.getSelectedRow();

		if (selectedRow >= 0)
		{
			Markup selectedLayerMarkup = layerModel.getRow(
					selectedRow).getMarkup();

			isActiveMarkup = selectedLayerMarkup == markup;

			MarkupLayerItem[] markupLayerItems = getLayers();
			int    layerCount = 0;

			for (int i = 0; i < markupLayerItems.length; i++)
			{
				if (markupLayerItems[i].getMarkup() == selectedLayerMarkup)
				{
					layerCount++;
				}
			}

			isMultipleLayers = layerCount > 1;
		}
		else
		{
			isMarkupSelected = false;
			isActiveMarkup = false;
		}

		// A null markup counts as writable.
		boolean isMarkupWritable = (markup == null) || !markup.isReadOnly();

		getActionButtons()[2].setEnabled(!readOnly && isMarkupSelected && 
		                                 isActiveMarkup && isMarkupWritable && 
		                                 editAllowed);
		getActionButtons()[5].setEnabled(isMarkupSelected);
		getActionButtons()[6].setEnabled(!readOnly && 
		                                 (!isMarkupSelected || isActiveMarkup) && 
		                                 isMarkupWritable && editAllowed && 
		                                 newAllowed);
		getActionButtons()[7].setEnabled(!readOnly && isMarkupSelected && 
		                                 isActiveMarkup);
		getActionButtons()[8].setEnabled(!readOnly && isMarkupSelected && 
		                                 isActiveMarkup && isMarkupWritable && 
		                                 editAllowed);
		getActionButtons()[9].setEnabled(!readOnly && isMarkupSelected && 
		                                 isActiveMarkup && isMultipleLayers);
		layerCombo.setEnabled(!readOnly && 
		                      ((!isMarkupSelected) || isActiveMarkup));
	}   // END private void updateButtonStates()

	private Markup currentMarkup()
	{
		return markup;
	}

	public MarkupLayerItem[] getLayers()
	{
		return layerModel.getRows();
	}

	public MarkupLayerItem getSelectedLayer()
	{
		return (MarkupLayerItem) layerCombo.getCSelectedItem();
	}

	/**
	 * When the markup has no active layer, it returns with nothing added. Otherwise it adds only
	 * the rows of the active markup and selects the one wrapping the active layer, or falls back
	 * to the first entry.
	 */
	private void populateCombo()
	{
		Markup   markup = currentMarkup();
		MarkupLayerItem[] candidates = layerModel.getRows();
		MarkupLayer       activeLayer = markup.getActiveLayer();
		MarkupLayerItem  active = null;

		if (activeLayer == null)
		{
			return;
		}

		for (int i = 0; (candidates != null) && (i < candidates.length); i++)
		{
			if (candidates[i].getMarkup() == markup)
			{
				layerCombo.addItem(candidates[i]);

				if (candidates[i].getLayer() == activeLayer)
				{
					active = candidates[i];
				}
			}
		}

		if (active != null)
		{
			layerCombo.setSelectedItem(active);
		}
		else
		{
			Messages.msg(
			    "unable to find active layer setting default");
			layerCombo.setSelectedIndex(0);
		}
	}   // END private void populateCombo()

	/**
	 * Passing false leaves everything as it is, so a lock is never lifted here. readOnly also
	 * keeps the buttons off in later updateButtonStates calls.
	 */
	public void lockEditing(boolean isLocked)
	{
		if (isLocked)
		{
			readOnly = true;
			getActionButtons()[2].setEnabled(false);
			getActionButtons()[6].setEnabled(false);
			getActionButtons()[7].setEnabled(false);
			getActionButtons()[8].setEnabled(false);
			getActionButtons()[9].setEnabled(false);
			layerCombo.setEnabled(false);
		}
	}

	public void buttonAction(int button)
	{
		int              index = table.getSelectedRow();
		MarkupLayerItem layerItem = null;

		if (index >= 0)
		{
			layerItem = layerModel.getRow(index);
		}

		// Cases 0 and 1, and case 9 when only one layer remains, return before refreshTable.
		switch (button)
		{
		case 0:

			if (confirmDiscard())
			{
				setResult(true);
				close();
			}

			return;

		case 1:
			setResult(false);
			close();

			return;

		case 2:

			if (layerItem != null)
			{
				LayerColorDialog lcd = new LayerColorDialog(this);

				lcd.setSelectedColor(layerItem.getColor());
				lcd.show();

				if (lcd.getResult() && isEditable(layerItem))
				{
					applyColor(layerItem, lcd.getSelectedColor());
					// The choice is saved as an AutoCAD colour index, which case 6 reads back as
					// the colour for new layers.
					getFrame().getProfile().addInteger("Markup Options",
					                                   "DEF_LAYERCOLOR", 
					                                   AutoCadColor.toAutoCadIndex(
					                                       lcd
					                                           .getSelectedColor()));
					layerItem.update();
				}
			}

			break;

		case 3:
			layerModel.setAllChecked(true, true);

			break;

		case 4:
			layerModel.setAllChecked(false, true);

			break;

		case 5:

			if (layerItem != null)
			{
				layerItem.setEnabled(!layerItem.isEnabled());
				layerItem.update();
			}

			break;

		case 6:

			String s = promptName();

			// promptName has already trimmed the name, so this check rejects a blank entry.
			if ((s != null) && !s.trim().equals(""))
			{
				// When no default colour is stored, red is used after being converted with
				// Util.jToWinRGB to match the stored index format.
				MarkupLayerItem lItem = new MarkupLayerItem(currentMarkup(), 
				                                              s, 
				                                              AutoCadColor.fromAutoCadIndex(
				                                                  getFrame()
				                                                      .getProfile()
				                                                          .getInteger(
				                                                      "Markup Options",
				                                                      "DEF_LAYERCOLOR",
				                                                      Util.jToWinRGB(
				                                                          Color.red
				                                                              .getRGB()))), 
				                                              true);

				layerModel.addRow(lItem);
				layerCombo.addItem(lItem);
				applyColor(lItem, lItem.getColor());
				lItem.update();
			}

			break;

		case 7:

			if (layerItem != null)
			{
				layerCombo.setSelectedItem(layerItem);
			}

			break;

		case 8:

			if (layerItem != null)
			{
				String str = promptName();

				if ((str != null) && !str.equals("") && isEditable(layerItem))
				{
					layerItem.setName(str);
					layerItem.update();
					layerCombo.invalidate();
				}
			}

			break;

		case 9:

			if ((layerItem != null) && isEditable(layerItem))
			{
				Markup markup = layerItem.getMarkup();
				int     layers = 0;
				MarkupLayerItem[] candidates = layerModel
				  .getRows();

				// stop counting as soon as a second layer of the same markup is found
				for (int i = 0; (i < candidates.length) && 
				         ((candidates[i].getMarkup() != markup) || 
				             (++layers <= 1)); i++)
				{
				}

				if (layers <= 1)
				{
					return;
				}

				layerModel.removeRow(layerItem);
				layerCombo.removeItem(layerItem);
				layerCombo.invalidate();
				layerCombo.validate();
			}

		// Case 9 falls through to this empty default and then on to refreshTable.
		default:
		}

		refreshTable();
	}   // END public void buttonAction(int button)

	/**
	 * True when there is no item or no layer, or when the layer is not read-only.
	 */
	private boolean isEditable(MarkupLayerItem layerItem)
	{
		return (layerItem == null) || (layerItem.getLayer() == null) || 
		       !layerItem.getLayer().isReadOnly();
	}

	protected void refreshTable()
	{
		// The model is set again before the superclass refresh so that the table redraws from the
		// current rows.
		table.setModel(layerModel);
		super.refreshTable();
	}

	private String promptName()
	{
		NewLayerDialog dialog = new NewLayerDialog(this);
		String         name = null;

		dialog.setLocationRelativeTo(this);
		dialog.show();

		if (dialog.getResult())
		{
			name = dialog.getLayerName().trim();
		}

		return name;
	}

	/**
	 * Confirmation is needed only when the layer selected in the combo is switched off. Only the
	 * first option (OK) confirms; any other answer returns false, so the dialog stays open.
	 */
	private boolean confirmDiscard()
	{
		MarkupLayerItem active = getSelectedLayer();

		if ((active != null) && !active.isEnabled())
		{
			COptionPane optionPane = GUIFactory.createOptionPane();
			Object[]    values = { active.getName() };
			String      message = confirmFormat.format(values);

			switch (optionPane.showOptionDialog(getPerformersGraphicsSource(), 
			                                    message, confirmTitle, 0, 3, 
			                                    null, buttonLabels,
			                                    buttonLabels[0]))
			{
			case 0:
				return true;

			default:
				return false;
			}
		}
		else
		{
			return true;
		}
	}   // END private boolean confirmDiscard()

	/**
	 * Enter on the focused table toggles the selected layer, as button 5 does, and the event is
	 * consumed so it goes no further.
	 */
	public void keyPressed(KeyEvent e)
	{
		if ((e.getKeyCode() == KeyEvent.VK_ENTER) && table.hasFocus())
		{
			buttonAction(5);
			e.consume();
		}
	}

	public void keyReleased(KeyEvent e)
	{
	}   // END public void keyReleased(KeyEvent e)

	public void keyTyped(KeyEvent e)
	{
	}   // END public void keyTyped(KeyEvent e)
}   // END public class MarkupLayersDialog extends TableDialog implements
    // KeyListener
