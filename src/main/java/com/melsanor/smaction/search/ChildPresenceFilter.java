/*
 * Accepts entities by whether they have a child of a given subtype, as reported by
 * PmiSearchHelper.
 */
package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;

public class ChildPresenceFilter
    implements SearchFilter
{
  public static final int MODE_ANY = -1;
  public static final int MODE_PRESENT = 1;
  public static final int MODE_ABSENT = 0;
  protected int presenceMode = -1;
  protected int subType = -1;

  public ChildPresenceFilter(int mode) { this.presenceMode = mode; }

  public void setSubType(int type) {
    this.subType = type;
  }

  public void setSubType(String subTypeName) {
    this.subType = PmiSearchHelper.getPmiCodeOrZero(subTypeName);
  }

  public boolean ok(VueEntity e) {
    // Mode -1 accepts every entity without looking at children.
    if (this.presenceMode == -1) {
      return true;
    }
    // An unset subtype of -1 falls back to 5.
    int t = this.subType == -1 ? 5 : this.subType;

    if ((this.presenceMode == 1) && (PmiSearchHelper.hasChildOfSubType(e, t)))
    {
      return true; }
    if ((this.presenceMode == 0) && (!PmiSearchHelper.hasChildOfSubType(e, t)))
    {
      return true;
    }
    // Any mode other than -1, 0 or 1 rejects every entity.
    return false;
  }
}
