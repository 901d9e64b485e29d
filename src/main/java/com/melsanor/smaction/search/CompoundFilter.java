/*
 * Combines search filters with logical AND: ok() accepts an entity only if every added filter
 * accepts it, and stops at the first refusal, so an empty list accepts everything.
 */
package com.melsanor.smaction.search;

import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;

import java.util.Vector;

public class CompoundFilter
    implements EntityFilter
{
  protected Vector filters = new Vector();

  public void clearFilters() {
    this.filters.removeAllElements(); }

  /**
   * Null filters are dropped, so getFilterCount counts only real ones.
   */
  public void addFilter(SearchFilter filter) { if (filter != null)
      this.filters.addElement(filter); }

  public int getFilterCount() {
    return this.filters.size(); }

  public SearchFilter getFilter(int n) { return (SearchFilter)this.filters.elementAt(n); }

  public boolean ok(VueEntity entity)
  {
    for (int iFilter = 0; iFilter < this.filters.size(); iFilter++) {
      if (!getFilter(iFilter).ok(entity)) {
        return false;
      }
    }
    return true;
  }

  /**
   * Returns the mode of the first EntitySetFilter in the list, or -1 when none was added.
   */
  int getSelectorType() {
    EntitySetFilter selector = findSelector();
    if (selector == null) {
      return -1;
    }
    return selector.getMode();
  }

  EntitySetFilter findSelector() {
    for (int iSearch = 0; iSearch < this.filters.size(); iSearch++) {
      if ((this.filters.elementAt(iSearch) instanceof EntitySetFilter)) {
        return (EntitySetFilter)this.filters.elementAt(iSearch);
      }
    }
    return null;
  }
}
