/*
 * Keeps the model's current selection in a Vector and reports each change through the model's
 * fireEvent with a snapshot from get(); the caller's state object is passed along unchanged. Each
 * mutator holds the Vector's lock while it fires, so the snapshot matches the change that caused
 * it. The snap radius and limit are only stored here for other code to read.
 */
package com.melsanor.jvue2d.impl;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DSelector;

import java.util.Vector;

/**
 * Selection set without duplicates or nulls; a selection event (id 9) fires only when the set
 * actually changes, except set(null), which always fires.
 */
class SelectorImpl implements Vue2DSelector {
	private AbstractVue2DModel	model		= null;
	private Vector			entities	= null;
	/**
	 * Defaults to 5, while snapLimit starts at 0.
	 */
	private int					snapRadius	= 5;
	private int					snapLimit;

	SelectorImpl(AbstractVue2DModel model) {
		this.model = model;
		this.entities = new Vector();
	}


	public int count() {
		return this.entities.size();
	}

	public void set(Vue2DEntity selectedEntities[], Object state) {
		synchronized (this.entities) {
			boolean hadSelection = count() > 0;
			this.entities.removeAllElements();
			
			if (selectedEntities != null) {
				add(selectedEntities, state);
				// If the old selection was non-empty and the new array holds only nulls or is
				// empty, add stores nothing and fires nothing, so this branch reports the clearing
				// instead, with get() yielding null.
				if (hadSelection && count() == 0) {
					this.model.fireEvent(9, get(), state);
				}
			} else {
				// get() returns null for an empty selection, so listeners receive null here.
				this.model.fireEvent(9, get(), state);
			}
		}
	}

	public void add(Vue2DEntity selectedEntities[], Object state) {
		synchronized (this.entities) {
			if (selectedEntities != null) {
				boolean fire = false;
				for (int i = 0; i < selectedEntities.length; i++) {
					if (selectedEntities[i] != null && !isSelected(selectedEntities[i])) {
						this.entities.addElement(selectedEntities[i]);
						fire = true;
					}
				}
				if (fire) {
					this.model.fireEvent(9, get(), state);
				}
			}
		}
	}

	public void add(Vue2DEntity selectedEntity, Object state) {
		synchronized (this.entities) {

			if (selectedEntity != null && !isSelected(selectedEntity)) {
				this.entities.addElement(selectedEntity);
				this.model.fireEvent(9, get(), state);
			}
		}
	}

	public void remove(Vue2DEntity selectedEntities[], Object state) {
		synchronized (this.entities) {

			if (selectedEntities != null) {
				boolean fire = false;
				for (int i = 0; i < selectedEntities.length; i++) {
					// removeElement drops only the first equal entry, which is enough because add
					// never stores a duplicate; once any removal succeeds, fire stays true.
					fire = this.entities.removeElement(selectedEntities[i]) ? true : fire;
				}
				if (fire) {
					this.model.fireEvent(9, get(), state);
				}
			}
		}
	}

	public void remove(Vue2DEntity selectedEntity, Object state) {
		synchronized (this.entities) {

			if (selectedEntity != null && this.entities.removeElement(selectedEntity)) {
				this.model.fireEvent(9, get(), state);
			}
		}
	}

	public Vue2DEntity[] get() {
		synchronized (this.entities) {

			// Null rather than an empty array means nothing is selected, so callers must check for
			// null; a non-empty result is a new array, so changing it does not alter the set.
			Vue2DEntity selected[] = null;
			if (count() > 0) {
				selected = new Vue2DEntity[count()];
				this.entities.copyInto(selected);
			}
			return selected;
		}
	}

	public void setSnapRadius(int radius) {
		this.snapRadius = radius;
	}

	public int getSnapRadius() {
		return this.snapRadius;
	}

	public void setSnapLimit(int limit) {
		this.snapLimit = limit;
	}

	public int getSnapLimit() {
		return this.snapLimit;
	}

	private boolean isSelected(Vue2DEntity entity) {
		return this.entities.contains(entity);
	}
	
	/**
	 * No event is fired, unlike the other mutators.
	 */
	void clearEntities() {
		synchronized (this.entities) {
			this.entities.removeAllElements();
		}
	}
}
