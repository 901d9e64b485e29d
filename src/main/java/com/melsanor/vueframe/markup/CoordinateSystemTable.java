package com.melsanor.vueframe.markup;

import com.melsanor.core.CoordinateSystem;

/**
 * The coordinate systems a markup stores for one page, and which of them is active.
 */
public class CoordinateSystemTable {
	CoordinateSystem[] systems;
	/**
	 * The active ID is never checked against the IDs in the array.
	 */
	int activeId = 0;
	int page;
	
	public CoordinateSystemTable(int page){
		this.page = page;
		systems = new CoordinateSystem[0];
	}

	public CoordinateSystemTable(CoordinateSystem[] systems, int page, int activeID) {
		this.activeId = activeID;
		this.page = page;
		// The array is kept as given, not copied. A null array counts as zero systems in getCount,
		// but addSystem needs a non-null one.
		this.systems = systems;
	}

	public CoordinateSystem[] getSystems() {
		// This is the live array, so a caller that changes it changes the table.
		return systems;
	}
	
	public int getCount() {
		if (systems != null)
		{
			return systems.length;
		}
		return 0;
	}
	
	public int  getPage3() {
		return this.page ;
	}
	
	public int getActiveId() {
		return activeId;	
	}
	
	public void setActiveId(int id) {
		this.activeId = id;
	}
	
	/**
	 * Returns false and leaves the array unchanged when a system with the same id is already
	 * present.
	 */
	public boolean addSystem(CoordinateSystem sys) {
		//ensure system is not already in here
		for (int i = 0; i < systems.length; i++)
		{
			// Duplicates are found by ID alone, so another system with the same ID is refused. sys
			// must not be null.
			if (systems[i].getID() == sys.getID())
			{
				return false;
			}
		}
		
	
		//add it in
		CoordinateSystem[] newSystems = new CoordinateSystem[systems.length + 1];
		for (int i = 0; i < systems.length; i++)
		{
			newSystems[i] = systems[i];
		}
		// The new system always goes last. Adding n systems copies n(n-1)/2 elements in all, e.g.
		// 6 for 4.
		newSystems[newSystems.length - 1] = sys;
		systems = newSystems;
		return true;
	}
	
}
