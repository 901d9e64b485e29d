/*
 * Maps generated ObjectIDs to objects using two parallel Vectors, where the ID at index i belongs
 * to the object at index i. Every public method is synchronized on the instance, so lookups,
 * inserts and removals see both lists in step.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.ObjectID;

import java.io.Serializable;
import java.util.NoSuchElementException;
import java.util.Vector;

/**
 * Generic implementation used for creating a remote object association.
 *
 */
public class RemoteObjectList implements Serializable
{
  /**
   * Both Vectors start with room for 100 entries and grow 100 at a time.
   */
  private final static int initialCapacity = 100;
  private final static int capacityIncrement = 100;

  private Vector m_idList = null;
  private Vector m_remoteObjectList = null;
  // currentID is to be thread protected
  private long m_currentID = 0;

  RemoteObjectList()
  {
    createLists(RemoteObjectList.initialCapacity, RemoteObjectList.capacityIncrement);
  }

  synchronized private void createLists(int initialCapacity, int capacityIncrement)
  {
    m_idList = new Vector(initialCapacity, capacityIncrement);
    m_remoteObjectList = new Vector(initialCapacity, capacityIncrement);
  }

  /**
   * Hands out IDs 0, 1, 2… in order. The counter never moves back, so an ID removed by
   * destroyRemoteObject is not issued again by this list.
   */
  synchronized private ObjectID generateObjectID()
  {
    ObjectID id = new ObjectID(m_currentID);
    ++m_currentID;
    return id;
  }

  /**
   * Uses Vector.indexOf, a linear search over the live IDs using equals.
   */
  synchronized private int indexOf(ObjectID id)
  {
    return m_idList.indexOf(id);
  }

  synchronized private String getErrorString(final ObjectID id)
  {
    return "Unable to find id = " + id.toString() +
        " in " + this +
        " with sizes = " +
        m_idList.size() +
        "," +
        m_remoteObjectList.size();
  }

  public synchronized Object getRemoteObject(final ObjectID id)
  {
    //  Get the index of this id
    int index = indexOf(id);
    if(index < 0)
    {
      throw new NoSuchElementException(getErrorString(id));
    }
    // The index found in the ID list is valid for the object list because both are always added to
    // and removed from together.
    return m_remoteObjectList.elementAt(index);
  }

  public synchronized ObjectID putRemoteObject(final Object object)
  {
    final ObjectID id = generateObjectID();
    m_idList.addElement(id);
    m_remoteObjectList.addElement(object);
    return id;
  }

  public synchronized void destroyRemoteObject(final ObjectID id)
  {
    //  Get the index of this id
    int index = indexOf(id);
    if(index < 0)
    {
      throw new NoSuchElementException(getErrorString(id));
    }
    //  Remove it from the list!
    m_remoteObjectList.removeElementAt(index);
    m_idList.removeElementAt(index);
  }
}
