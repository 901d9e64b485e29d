/*
 * Keeps objects in a circular doubly linked ring around a sentinel node. A caller holds the node
 * handle returned when an object is added and passes it back later to move that object to the end.
 * The enumeration walks from the first node until it reaches a node whose object is null, which
 * the sentinel's always is.
 */
package com.melsanor.util;

import java.util.Enumeration;

/**
* A circular doubly linked list with a sentinel node, whose entries can be
* moved to the end.
*/
public class LinkedRing {

  private static class Node {
    Object o;
    Node next;
    Node prev;

    Node(Object o, Node n, Node p) {
      this.o = o;
      next = n;
      prev = p;
    }
    
    public String toString() {
    	return "elem: "+o+"  next: "+next.hashCode()+" prev: "+prev.hashCode();
    }
  }

  private Node sentinel;

  public LinkedRing() {
    sentinel = new Node(null, null, null);
    sentinel.next = sentinel;
    sentinel.prev = sentinel;
  }

  /**
   * Passing null as other appends o in a new node and returns that node as the handle. Passing a
   * handle moves its node just before the sentinel, ignores o and returns null; a handle that is
   * already last is left in place and also returns null.
   */
  public Object addOrMoveToEnd(Object o, Object other) {
    Node n = (Node) other;
    Node ret = null;
    if(n == null) {
      n = new Node(o, sentinel, sentinel.prev);
      n.prev.next = n;
      n.next.prev = n;
      ret = n;
    }
    else if(n != sentinel.prev){
      n.prev.next = n.next;
      n.next.prev = n.prev;
      n.next = sentinel;
      n.prev = sentinel.prev;
      n.prev.next = n;
      n.next.prev = n;
    }
    return ret;
  }

  public Enumeration  elements() {
    return(new NodeEnumerator());
  }

  
  private class NodeEnumerator implements Enumeration {
    private Node current;


    NodeEnumerator() {
      current = sentinel.next;
    }

    public boolean hasMoreElements() {
      return(current != null && current.o != null);
    }

    public Object  nextElement() {
      Object o = current.o;
      current = current.next;
      return(o);
    }
  }

  
}
