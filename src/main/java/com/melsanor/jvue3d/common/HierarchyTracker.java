package com.melsanor.jvue3d.common;

import com.melsanor.util.IntHashtable;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

/**
 * Tracks the hierarchy of PageIndex, AssemblyIndex and PartIndex values
 * during iterations over related items in the VueModel.
 * Keeps a "stack" of extents of nested pages/assemblies/parts.
 */
class HierarchyTracker
{
  final static int ASSEMBLY_INDEX = 1;
  final static int PAGE_INDEX = 0;
  final static int PART_INDEX = 2;
  final static int[] ZERO_BOUNDS = {0,0,0};

  private VueModelBase     owner;
  private int[]            counters;
  private IntHashtable     lookupTable;
  private IntHashtable     reverseLookupTable;
  private int              counter;

  /**
   * Constructor for the root hierarchy tracker.
   */
  public HierarchyTracker(VueModelBase owner)
  {
    this(owner, null);
  } /* HierarchyTracker() */

  /**
   * Constructor for a derived hierarchy tracker.
   */
  public HierarchyTracker(VueModelBase owner, HierarchyTracker parentTracker)
  {
    this.owner   = owner;
    // There are ten slots so that every case in nextName, from 0 to 9, has its own counter.
    this.counters = new int[10];
    lookupTable   = new IntHashtable();
    reverseLookupTable = new IntHashtable();
    counter       = 0;
  } /* ctor() */

  /**
   * Gets the owning VueModelBase.
   */
  public VueModelBase getOwner()
  {
    return owner;
  } /* getOwner() */

  /**
   * Gets the owner's table that maps trackers to their stacks.
   */
  public Map getStackMap()
  {
    return owner.getModelProperties();
  } /* getStackMap() */

  /**
   * Gets the stack of extent arrays.
   * If no stack exists, one is created.
   */
  private ArrayList getStack()
  {
    // Stacks are kept in the owner's table keyed by this tracker rather than in a field, so every
    // lookup goes through the owner.
    ArrayList stack = (ArrayList) getStackMap().get(this);
    if (stack == null)
    {
      stack = new ArrayList();
      getStackMap().put(this, stack);
    }
    return stack;
  } /* getStack() */

  /**
   * Gets the extents on the top of the stack.
   */
  public int[] getTop()
  {
    ArrayList stack = getStack();
    int       size  = stack.size();
    // The fallback is the shared ZERO_BOUNDS array; callers that write into the result also change
    // it for later empty-stack calls.
    return size > 0 ? (int[]) stack.get(size-1) : ZERO_BOUNDS;
  } /* getTop() */

  /**
   * Converts page/assembly/part indices from an assembly being processed
   * into overall indices.
   */
  public int[] offsetFromTop(int pageIx, int assyIx, int partIx)
  {
    int[] top = getTop();
    return new int[]
    { top[PAGE_INDEX]  + pageIx,
      top[ASSEMBLY_INDEX] + assyIx,
      top[PART_INDEX]  + partIx
    };
  } /* offsetFromTop() */

  /**
   * Pushes the extents onto the stack.
   */
  public void push(int[] extents)
  {
    // The array is stored as given, so later extendTop calls write into the caller's array.
    getStack().add(extents);
  } /* push(int[]) */

  /**
   * Converts a global PageIndex value to a local value.
   * The local value has the page indexing relative to the top of the
   * current assembly being processed.
   */
  public int toPageLocal(int pageIx)
  {
    // Zero and negative indices are returned unchanged and never offset.
    if (pageIx <= 0) return pageIx;
    int   localBase = 0;
    ArrayList stack = getStack();
    // Walks from the bottom entry upward and keeps the last page extent not above pageIx; e.g.
    // stack pages {4},{9} with pageIx 10 gives base 9 and returns 1.
    loop: for (int ix = 0; ix < stack.size(); ++ix)
    {
      int[] nextTop = (int[]) stack.get(ix);
      if (pageIx < nextTop[PAGE_INDEX]) break loop;
      localBase = nextTop[PAGE_INDEX];
    }
    return pageIx - localBase;
  } /* toPageLocal() */

  /**
   * Converts a global AssemblyIndex value to a local value.
   * The local value has the assembly indexing relative to the top of the
   * current assembly being processed.
   */
  public int toAssemblyLocal(int assyIx)
  {
    // Zero and negative indices are returned unchanged, matching the rule in toPageLocal.
    if (assyIx <= 0) return assyIx;
    int   localBase = 0;
    ArrayList stack = getStack();
    loop: for (int ix = 0; ix < stack.size(); ++ix)
    {
      int[] nextTop = (int[]) stack.get(ix);
      if (assyIx < nextTop[ASSEMBLY_INDEX]) break loop;
      localBase = nextTop[ASSEMBLY_INDEX];
    }
    return assyIx - localBase;
 } /* toAssemblyLocal() */

  /**
   * Tells the value of the global AssemblyIndex value based on the
   * current global PageIndex value.
   */
  public int getAssemblyAt(int pageIx)
  {
    int   localBase = 0;
    ArrayList stack = getStack();
    loop: for (int ix = 0; ix < stack.size(); ++ix)
    {
      int[] nextTop = (int[]) stack.get(ix);
      if (pageIx < nextTop[PAGE_INDEX]) break loop;
      // Unlike toPageLocal, the page index selects the entry but the returned value is that
      // entry's assembly extent, or 0 if pageIx is below every entry.
      localBase = nextTop[ASSEMBLY_INDEX];
    }
    return localBase;
 } /* getAssemblyAt() */

  /**
   * Tells the value of the global PartIndex value based on the
   * current global PageIndex value.
   */
  public int getPartAt(int pageIx)
  {
    int   localBase = 0;
    ArrayList stack = getStack();
    loop: for (int ix = 0; ix < stack.size(); ++ix)
    {
      int[] nextTop = (int[]) stack.get(ix);
      if (pageIx < nextTop[PAGE_INDEX]) break loop;
      localBase = nextTop[PART_INDEX];
    }
    return localBase;
 } /* getPartAt() */

  /**
   * Tells the position, starting with 1, of the stack entry whose
   * PageIndex matches.
   * Returns zero if the page isn't found.
   */
  public int indexOfPage(int pageIx)
  {
    ArrayList stack = getStack();
    for (int ix = 0; ix < stack.size(); ++ix)
    {
      int[] nextTop = (int[]) stack.get(ix);
      if (pageIx == nextTop[PAGE_INDEX])
      {
        // Positions start at 1, so 0 can signal that no entry matched.
        return ix+1;
      }
    }
    return 0;
  } /* indexOfPage() */

  /**
   * Gets the current depth of the hierarchy.
   */
  public int getDepth()
  {
    return getStack().size();
  } /* getDepth() */

  /**
   * Gets the initial visibility option.
   */
  public int getInitialVisibility()
  {
    // The default is 0 when the setting is absent.
    return owner.getProfile2().getInteger("Options","InitialVisibility",0);
  } /* getInitialVisibility() */

  /**
   * Gets the lookup table.
   */
  public IntHashtable getLookupTable()
  {
    return lookupTable;
  }
  /**
   * Gets the reverse lookup table.
   */
  public IntHashtable getReverseLookupTable()
  {
    return reverseLookupTable;
  }
  /**
   * Setter for the counter.
   */
  public void setCounter(int counter)
  {
    this.counter = counter;
  }
  /**
   * Getter for the counter.
   */
  public int getCounter()
  {
    return counter;
  }
  /**
   * For incrementing the counter value.
   */
  public void incrementCounter()
  {
    counter++;
  }
  /**
   * Extends the top level for the hierarchy.
   */
  void extendTop(int pageIx, int endIndex, int asyIx, int partIx)
  {
    // With an empty stack getTop returns the shared ZERO_BOUNDS array, so a private copy is
    // written instead and the shared base extents stay zero.
    int[] top = getTop();
    if (top == ZERO_BOUNDS) top = ZERO_BOUNDS.clone();
    // Raises the page extent to one past the larger of pageIx and endIndex, never lowering it;
    // e.g. top 5 with pageIx 3 and endIndex 7 becomes 8. This writes into the array returned by
    // getTop, so it also changes the entry stored on the stack.
    top[PAGE_INDEX] = Math.max(top[0],Math.max(pageIx, endIndex)+1);

    // A value of -1 leaves the assembly extent unchanged; otherwise it becomes at least asyIx+1.
    if (asyIx != -1)
    {
      top[ASSEMBLY_INDEX] = Math.max(top[1], asyIx+1);
    }
    if (partIx != -1)
    {
      top[PART_INDEX] = Math.max(top[2],partIx+1);
    }
  } /* extendTop() */
  /**
   * Starts reading a tree: makes sure the owner's table of the geometries in use ("CURRENT")
   * exists, so that the load can list them even when it creates none.
   */
  void beginLoad()
  {
    Map stackMap = getStackMap();
    if (stackMap.get("CURRENT") == null)
    {
      stackMap.put("CURRENT", new HashMap());
    }
  } /* beginLoad() */

  /**
   * Resets all the counters.
   */
  void resetCounters()
  {
    for (int ix = 0; ix < counters.length; ++ix)
    {
      counters[ix] = 0;
    }
  } /* resetCounters() */

  /**
   * Generates the next default name for the entity class and advances
   * its counter.
   */
  String nextName(int entityClass)
  {
    String name = null;
    switch (entityClass)
    {
    case 3:
      // Numbering starts at 0 for each class and goes up by one per call until resetCounters sets
      // it back.
      name = new String("Part "+counters[entityClass]++);
      break;

    case 2:
      name = new String("Assembly "+counters[entityClass]++);
      break;

    case 1:
      name = new String("Page "+counters[entityClass]++);
      break;

    case 4:
      name = new String("Body "+counters[entityClass]++);
      break;

    case 7:
      name = new String("Face "+counters[entityClass]++);
      break;

    case 8:
      name = new String("Edge "+counters[entityClass]++);
      break;

    case 9:
      name = new String("Vertex "+counters[entityClass]++);
      break;

    default:
      // Any class not listed shares slot 0; a class above 9 still lands here, so no array index
      // runs past the end.
      name = new String("Entity "+counters[0]++);
    }
    return name;
  } /* nextName() */

} /* class HierarchyTracker */
