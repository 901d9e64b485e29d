package com.melsanor.ecadaction;

import com.melsanor.common.EcadConfiguration;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.event.VueEvent;

import java.awt.Color;

/**
 * Ecad-specific action class that when performed, dims all unselected entities.
 */
public class EcadActionDimUnselected extends VueActionMultiMenu {

	/**
	 * One menu entry, so the single checkbox for this action is choice index 0.
	 */
	private static final String[] menuKeys = {"DIM_UNSELECTED"};

	/**
	 * Constructs the action and adds the necessary listeners.
	 */
	public EcadActionDimUnselected() {
		super(null, null, menuKeys, null);
		this.setItemView((byte) 1, 2);
		this.setViewListener(true);
		this.setCheckboxes(true);
	}

	/**
	 * Toggles the selection highlight setting and refreshes the highlight of the current selection, so that unselected geometry gets dimmed.
	 * @param choice
	 *            the choice of this menu.
	 */
	@Override
	public void choiceAction(int choice) {
		// The saved profile setting is the source of truth for the toggle state; it is read before
		// anything is changed so the new value is its inverse.
		boolean currentlyOn = isSelectionHighlighted();
		
		boolean shouldBeOn = !currentlyOn;
		applyExclusion(shouldBeOn);
		// Persists the same inverted value that was just applied, so the checkbox, the exclusion
		// and the profile agree.
		saveHighlightSetting(!currentlyOn);
		
		Vue2DController controller = getPerformer().getController().get2DController();
		Vue2DHighlight highlight = controller.getHighlight();
		// Turning dimming on clears the highlight color, and turning it off restores the
		// configured selection color.
		if (!currentlyOn)
			highlight.setColor(null);
		else
			highlight.setColor(getHighlightColor());
		
		// force the recalculation of the highlight, so that dimming takes into effect.
		Vue2DEntity entities[] = controller.getSelector().get();
        if (entities != null) {
			// Clear the highlight and force it to re-calculate with the changed color, so that dimming takes into effect.			
			controller.getHighlight().set((Vue2DEntity[])null);
			controller.getHighlight().set(entities);
        }
	}
	
	
	/**
	 * Sets whether or not the choice for this menu is currently "enabled" (true exclusion exists).
	 */
	private void applyExclusion(boolean enabled) {		
		setExclusion(enabled);
		
		setChoice(0, enabled);
	}



	/**
	 * Handles a view event.
	 * @param event
	 *            the event being handled
	 */
	@Override
	public void onViewEvent(VueEvent event) {
		switch (event.getEvent()) {
		case 3040:
			setEnabledByCurrentState();
			break;
		default:
			break;
		}
	}
	
	
	
	
	private void saveHighlightSetting(boolean selectMode) {
		getProfile().addInteger("ECAD", "ECAD_SELECTIONHIGHLIGHT", selectMode ? 1 : 0);
	}
	
	/**
	 * Determines whether the "selectionHighlight" setting is on.
	 * @return true if the selection highlight setting is 1
	 */
	private boolean isSelectionHighlighted() {
		// Any stored value other than 1, including an absent setting that yields 0, counts as off.
		int selectionHighlight = 0;
		EcadConfiguration ecadConfiguration = new EcadConfiguration();
		ecadConfiguration.setProfile(getProfile()); // for ECAD parameters.
		selectionHighlight = ecadConfiguration.getSelectionHighlight();
		boolean selectMode = (selectionHighlight == 1) ? true : false;
		return selectMode;
	}
	private Color getHighlightColor() {
		EcadConfiguration ecadConfiguration = new EcadConfiguration();
		ecadConfiguration.setProfile(getProfile()); // for ECAD parameters.
		int iColor = ecadConfiguration.getSelectionColor();
		// The stored integer is passed to Color(int), so it is read as a packed RGB value and any
		// alpha bits are ignored.
		Color selectColor = new Color(iColor);
		return selectColor;
	}
	
	
	@Override
	protected void setEnabledByCurrentState() {
		setEnabled(!isInClbModeAndViewLocked());

		// Re-syncs the checkbox and exclusion from the profile whenever the enabled state is
		// recalculated, since the setting can change outside this action.
		applyExclusion(isSelectionHighlighted());
	}	
	
	
	
	
}
