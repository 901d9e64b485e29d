/*
 * A measuring dialog that adds a combo box of coordinate systems and shows each picked vertex in
 * the selected system. setVertex keeps a copy of the raw point, converts it with
 * CoordinateSystem.getCoordinate, rescales it when the base dialog's unit differs from the unit
 * given to setUnit2, and passes the result to the base dialog. Changing the selection through the
 * combo or setSelectedSystem runs setVertex again on the stored raw point. Locking the dialog also
 * disables the combo.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.gui.CComboBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.dialogs.MeasureDialog3;
import com.melsanor.util.Resources;

import java.awt.Component;
import java.awt.Frame;
import java.awt.GridLayout;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

public class CoordinateSystemDialog extends MeasureDialog3 implements ItemListener {

	private CComboBox systemCombo = GUIFactory.createComboBox();

	//remember the last location picked, so i can refresh it
	//when the coordinates change
	private PAN_CtlPoint lastPoint = null;
	/**
	 * Starts at 1 and changes only through setUnit2; setVertex compares it with the base dialog's
	 * unit.
	 */
	private int currentUnit = 1;

	public CoordinateSystemDialog(Frame frame, String title, CoordinateSystem[] systems, int activeSystemID)
	{
		super(frame, title);
		initLayout();

		// If several systems match activeSystemID the last one stays selected; the listener is
		// added only after this loop.
		for (int i = 0; i < systems.length; i++)
		{
			systemCombo.addItem(systems[i]);
			if (systems[i].getID() == activeSystemID)
			{
				systemCombo.setSelectedItem(systems[i]);
			}
		}
		systemCombo.addItemListener(this);
	}
	
	private void initLayout() {
		CPanel coordSystemPanel = GUIFactory.createPanel(new GridLayout(0, 1));

		String label;
		label = Resources.loadDialogString("COORDINATE_SYSTEMS");
		if (label == null) {
			label = "Coordinate Systems";
		}

		coordSystemPanel.setBorder(GUIFactory.createTitledBorder(label));

		coordSystemPanel.add((Component) systemCombo);
		
		getContentPane().add((Component) coordSystemPanel, "First");
		pack();
	}
	
	public CoordinateSystem getSelectedSystem() {
		return (CoordinateSystem) systemCombo.getCSelectedItem();
	}

	
	public void setSelectedSystem(CoordinateSystem system) {
		// Compares references, so passing the already selected object does nothing.
		if (system != getSelectedSystem())
		{
			systemCombo.setSelectedItem(system);
			if (this.lastPoint != null)
			{
				setVertex(lastPoint);
			}
		}
		
	}
	
	
	/**
	 * Passing 65535 leaves currentUnit at its previous value.
	 */
	public void setUnit2(int unit) {
		// 65535 marks an invalid unit type
		if (unit != 65535)
		{
			this.currentUnit = unit;
		}
	}
	
	@Override
	public void setUnit(int unit) {
		super.setUnit(unit);
		
	}

	private void refreshPoint() {
		this.setVertex(this.lastPoint);
	}

	@Override
	public void setVertex(PAN_CtlPoint pt){
		if (pt == null)
		{
			return;
		}
		// The untransformed copy is kept so that a refresh converts from the raw point, not from
		// an already converted one.
		lastPoint = new PAN_CtlPoint(pt);
		// transform the vertices, before updating them
		if (getSelectedSystem() != null) {
			PAN_CtlPoint newPoint = CoordinateSystem.getCoordinate(pt, null, pt, getSelectedSystem());

			
			// The multiplier is the ratio of the two unit factors; with factors 10 and 1 every
			// coordinate is multiplied by 10.
			if (super.getUnit() != this.currentUnit)
			{
				//the dialog unit differs from the current unit
				//find the scalar that is needed to convert the units
				double multiplier = unitFactor(super.getUnit()) / unitFactor(this.currentUnit);
			
				newPoint.x *= multiplier;
				newPoint.y *= multiplier;
				newPoint.z *= multiplier;
			}


			// With no selected system this block is skipped and the raw point reaches the base
			// dialog unchanged.
			pt = newPoint;
			
		}
		super.setVertex( pt );
		
	}
	
	@Override
	public void itemStateChanged(ItemEvent e) {
		if (e.getSource() == this.systemCombo)
		{
			refreshPoint();
		}
		else {
			super.itemStateChanged(e);
		}
	}

	@Override
	public void setLocked(boolean locked) {
		systemCombo.setEnabled(!locked);
		super.setLocked(locked);
	}
}
