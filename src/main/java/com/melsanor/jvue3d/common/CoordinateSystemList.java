package com.melsanor.jvue3d.common;

import com.melsanor.core.CoordinateSystem;
import com.melsanor.jvue3d.VueCoordinateSystem;

import java.util.Enumeration;
import java.util.Vector;

/**
 * An implementation of a set of the Coordinate Systems for part models.
 */
public class CoordinateSystemList implements VueCoordinateSystem {
    private VueModelBase listener = null;
    private Vector systems = null;
    private CoordinateSystem globalSystem = null;
    private CoordinateSystem activeSystem = null;

    /**
     * Create a container of <code>CoordinateSystem</code>'s.
     * @param listener An object to notified when the contents of 
     * the store change.
     */
    public CoordinateSystemList(VueModelBase listener) {
        // The list always starts with the global system, id 0, as the active one; clear restores
        // that state.
        this.listener = listener;

        this.systems = new Vector(7, 5);
        this.globalSystem = new CoordinateSystem(0, "Global Coordinate System");
        this.activeSystem = globalSystem;
        this.systems.addElement(this.globalSystem);
    }

    //////////////////////////////////////////////////////////////////////////
    // implements VueCoordinateSystem
    //////////////////////////////////////////////////////////////////////////

    /**
     * Add a new associated <code>CoordinateSystem</code> to this model.
     * See <code>VueCoordinateSystem</code>, which this class implements.
     */
    @Override
    public void add(CoordinateSystem system) {
        // Matching uses equals, so an equal system replaces the stored one in place. It also
        // replaces the global or active reference it equals. The listener is notified whether the
        // system was added or replaced.
        int index = this.systems.indexOf(system);
        if (index >= 0) {
            if (system.equals(this.globalSystem)) {
                this.globalSystem = system;
            }
            if (system.equals(this.activeSystem)) {
                this.activeSystem = system;
            }
            this.systems.setElementAt(system, index);
        } else {
            this.systems.addElement(system);
        }

        if (this.listener != null) {
            this.listener.notifyListeners(21, this, null);
        }
    }

    /**
     * Get the coordinate system with the specified ID within 
     * the part model store, or <code>null</code> if no system
     * exists with that ID.
     */
    @Override
    public CoordinateSystem get(int id) {
        // Id 0 always returns the global system, even after set has replaced the list with one
        // that lacks it.
        if (id == 0) {
            return globalSystem;
        }

        for (int i = 0; i < systems.size(); i++) {
            CoordinateSystem system = (CoordinateSystem)systems.elementAt(i);
            if (system.getID() == id) {
                return system;
            }
        }

        return null;
    }

    /**
     * Get an <code>Enumeration</code> of <code>CoordinateSystem</code>
     * objects associated with this model.
     */
    @Override
    public Enumeration get() {
        return this.systems.elements();
    }

    /**
     * Set the sequence of <code>CoordinateSystem</code> objects
     * associated with this model, and optionally set the active 
     * system within that sequence.
     */
    @Override
    public void set(CoordinateSystem[] newSystems, int activeID) {
        if ((newSystems != null) && (newSystems.length > 0)) {
            this.systems.removeAllElements();
            for (int i = 0; i < newSystems.length; i++)
                this.systems.addElement(newSystems[i]);
            // An activeID not found in the new list leaves the active system null. A null or empty
            // array clears the list instead.
            this.activeSystem = get(activeID);
            if (listener != null) {
                listener.notifyListeners(21, this, null);
            }
        } else {
            clear();
        }
    }

    /**
     * Remove a <code>CoordinateSystem</code> from the set
     * associated with this model, returning it, and notifying
     * the listener.
     */
    @Override
    public CoordinateSystem remove(int id) {
        // Id 0 is never removed, so the global system stays reachable. Removing the active system
        // does not change activeSystem.
        if (id == 0) {
            return null;
        }

        for (int i = 0; i < systems.size(); i++) {
            CoordinateSystem system = (CoordinateSystem)systems.elementAt(i);
            if (system.getID() == id) {
                systems.removeElementAt(i);
                if (listener != null) {
                    listener.notifyListeners(21, this, null);
                }
                return system;
            }
        }

        return null;
    }

    /**
     * Remove all <code>CoordinateSystem</code> elements from the 
     * set associated with this model, and notify the listener.
     */
    @Override
    public void clear() {
        systems.removeAllElements();
        systems.addElement(this.globalSystem);
        this.activeSystem = this.globalSystem;
        if (listener != null) {
            listener.notifyListeners(21, this, null);
        }
    }

    /**
     * Set the currently active <code>CoordinateSystem</code> within
     * this model, and notify the listener.
     */
    @Override
    public void setActiveSystem(int id) {
        CoordinateSystem oldSystem = activeSystem;
        // An unknown id makes the active system null. The listener is notified only when the
        // reference changes.
        activeSystem = get(id);
        if (listener != null) {
            if (activeSystem != oldSystem) {
                listener.notifyListeners(21, this, null);
            }
        }
    }

    /**
     * Get the currently active <code>CoordinateSystem</code>.
     */
    @Override
    public CoordinateSystem getActiveSystem() {
        return this.activeSystem;
    }
}
