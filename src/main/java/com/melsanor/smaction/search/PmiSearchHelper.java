/*
 * Runs a CompoundFilter over the descendants of the controller's root entity and collects the hits
 * in an instance Vector. It can then swap PMI hits, type code 5, for their nearest non-PMI
 * ancestors. Static tables, filled once when the class loads, translate between type or PMI
 * subtype names and their integer codes. The label and matching helpers build on those tables and
 * on resource strings. Results keep growing with each collectMatches until clearResults empties
 * them, and replacePmiWithParents rewrites them in place.
 */
package com.melsanor.smaction.search;

import com.melsanor.jvue3d.VueEntity;
import com.melsanor.util.Resources;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;

import java.util.Hashtable;
import java.util.Vector;

/**
 * Gathers matching descendants and maps between type or PMI names and their numeric codes.
 */
public class PmiSearchHelper
{
  protected static final String PMI_PREFIX = "PMI_";
  /**
   * Holds VueEntity objects only. getResults hands out this same Vector, so callers see every
   * later change to it.
   */
  protected Vector results = new Vector();
  protected VueBean bean = null;
  /**
   * These Hashtables are synchronized and are filled only in the static initializer. The
   * capacities are sizing hints, not limits: the PMI tables end up with 15 entries.
   */
  protected static final Hashtable typeCodesByName = new Hashtable(10);
  protected static final Hashtable typeNamesByCode = new Hashtable(10);
  protected static final Hashtable pmiCodesByName = new Hashtable(12);
  protected static final Hashtable pmiNamesByCode = new Hashtable(12);

  public PmiSearchHelper(VueBean bean) {
    this.bean = bean;
  }

  protected Vue3DController getController() {
    return this.bean.getController().get3DController();
  }

  public Vector getResults() {
    return this.results;
  }

  void clearResults() {
    this.results.removeAllElements();
  }

  /**
   * Always returns true, even when nothing matches or getDescendants returns null.
   */
  public boolean collectMatches(CompoundFilter criteria) {
    if (criteria.getSelectorType() != -1) {
      // The selector's subtype is refreshed from the controller's current selection before each
      // search.
      criteria.findSelector().setEntities(getController().getSelector().get());
    }

    VueEntity[] children = getController().getVueEntity().getDescendants(criteria);

    if (children != null) {
      // Results accumulate across calls until clearResults is called.
      this.results.ensureCapacity(children.length);
      for (int i = 0; i < children.length; i++) {
        this.results.addElement(children[i]);
      }
    }
    return true;
  }

  /**
   * Walks backwards so removing index i leaves earlier indexes valid. Each PMI entry becomes its
   * nearest non-PMI ancestor, added once; PMI with no such ancestor is dropped. Appended parents
   * sit past i and are not revisited.
   */
  public void replacePmiWithParents()
  {
    for (int i = this.results.size() - 1; i >= 0; i--) {
      VueEntity e = (VueEntity)this.results.elementAt(i);
      if (isPmi(e)) {
        VueEntity p = e.getParent();
        while ((p != null) && (isPmi(p)))
          p = p.getParent();
        if ((p != null) && (!this.results.contains(p))) {
          this.results.addElement(p);
        }
        this.results.removeElementAt(i);
      }
    }
  }

  /**
   * Unknown names give 0. For example, "FACE" gives 7, "PMI_NOTE" gives 5 and "face" gives 0,
   * because the lookup is case-sensitive.
   */
  public static int getTypeCode(String name) {
    Integer i = (Integer)typeCodesByName.get(name);
    if (i != null) {
      return i.intValue();
    }
    // A known PMI subtype name maps to the PMI type code 5.
    if (pmiCodesByName.containsKey(name)) {
      return 5;
    }
    return 0;
  }

  /**
   * For example, "PMI_DIMENSION" gives 4; an unknown name gives 0.
   */
  public static int getPmiCode(String name) {
    Integer i = (Integer)pmiCodesByName.get(name);
    if (i != null) {
      return i.intValue();
    }
    return 0;
  }

  public static String getPmiNameForCode(int code) {
    // Boxes the code to match the Integer keys put in the static block, and an unknown code gives
    // "" rather than null.
    Object name = pmiNamesByCode.get(new Integer(code));
    if (name != null) {
      return (String)name;
    }
    return "";
  }

  public static String getTypeNameForCode(int code) {
    Object name = typeNamesByCode.get(new Integer(code));
    if (name != null) {
      return (String)name;
    }
    return "";
  }

  /**
   * Looks the key up in the VueDialog resources and falls back to the key itself, so a missing
   * translation shows a raw name such as "PMI_NOTE".
   */
  public static String getVueDialogString(String key)
  {
    String val = Resources.loadString(key, "VueDialog");
    if (val == null) {
      return key;
    }
    return val;
  }

  /**
   * Gives the same result as getPmiNameForCode, but tests for the key before reading it.
   */
  public static String getPmiNameIfKnown(int code) {
    Integer key = new Integer(code);
    if (!pmiNamesByCode.containsKey(key)) {
      return "";
    }
    return (String)pmiNamesByCode.get(key);
  }

  public static String getLocalizedPmiName(int subType)
  {
    // An unknown code gives "", which is then looked up as a resource key.
    return getVueDialogString(getPmiNameIfKnown(subType));
  }

  /**
   * For type 5 the subtype name is used, so a PMI with subtype 9 is labelled "PMI_NOTE" and one
   * with an unknown subtype gets "". Other types give their type name; for example, 3 gives
   * "PART", and a code with no entry gives "".
   */
  public static String getEntityLabel(int type, int subType)
  {
    if (type == 5) {
      return getPmiNameIfKnown(subType);
    }
    return getTypeNameForCode(type);
  }

  public static boolean isPmiName(String name)
  {
    return pmiCodesByName.containsKey(name);
  }

  /**
   * Same lookup and same 0 result as getPmiCode.
   */
  public static int getPmiCodeOrZero(String subTypeName) {
    Integer code = (Integer)pmiCodesByName.get(subTypeName);
    if (code != null) {
      return code.intValue();
    }
    return 0;
  }

  /**
   * Maps a data-type code to an unlocalized key, then localizes it through dialog resources and
   * falls back to the key. Codes with no case return "User defined" directly, without localizing
   * or trimming it.
   */
  public static String getDataTypeLabel(byte type) {
    String unloc = null;
    switch (type) {
    case 4:
      unloc = "CHAR"; break;
    case 12:
    case 14:
      unloc = "STRING"; break;
    case 9:
    case 10:
      unloc = "REAL"; break;
    case 1:
    case 2:
    case 3:
    case 5:
    case 6:
    case 7:
    case 8:
      unloc = "INTEGRAL"; break;
    case 19:
      unloc = "COLOR"; break;
    case 11:
      unloc = "BOOLEAN"; break;
    case -128:
      unloc = "VECTOR"; break;
    case 16:
      unloc = "POINT"; break;
    case 68:
      unloc = "LENGTH"; break;
    case 69:
      unloc = "AREA"; break;
    case 70:
      unloc = "VOLUME"; break;
    case 75:
      unloc = "ANGLE"; break;
    case 80:
      unloc = "DENSITY"; break;
    case 83:
      unloc = "MASS"; break;
    case 85:
      unloc = "INERTIA"; break;
    default:
      return "User defined";
    }
    String label = Resources.loadDialogString(unloc);
    if (label == null) {
      label = unloc;
    }
    label = label.trim();
    // A trailing colon in the resource label is stripped, e.g. "Length:" becomes "Length".
    if ((label.length() > 0) && (label.charAt(label.length() - 1) == ':')) {
      label = label.substring(0, label.length() - 1);
    }
    return label;
  }

  /**
   * Only "PMI" is compared ignoring case; any other filter must equal the entity label exactly.
   */
  public static boolean matchesType(String typeFilter, VueEntity e) {
    // An empty type filter matches every entity.
    if (typeFilter.length() == 0) {
      return true;
    }
    if (typeFilter.equalsIgnoreCase("PMI")) {
      return isPmi(e);
    }
    // PMI entities are labelled by subtype name, so "PMI_NOTE" matches notes only.
    return typeFilter.equals(getEntityLabel(e.getType(), e.getSubType()));
  }

  public static boolean isPmi(VueEntity entity)
  {
    if (entity != null) {
      return entity.getType() == 5;
    }
    return false;
  }

  /**
   * Looks only at direct children that are PMI, not at deeper descendants. A subType of 5 acts as
   * a wildcard, so any PMI child matches.
   */
  public static boolean hasChildOfSubType(VueEntity e, int subType)
  {
    VueEntity[] children = e.getChildren();
    if (children != null) {
      for (int i = 0; i < children.length; i++) {
        if (isPmi(children[i])) {
          if (subType == 5) {
            return true;
          }
          if (children[i].getSubType() == subType) {
            return true;
          }
        }
      }
    }
    return false;
  }

  /**
   * The by-name and by-code tables must mirror each other; a new code needs an entry in both.
   */
  static
  {
    // The PMI tables use codes 1 to 15 and the type tables codes 1 to 9, so the 0 that the getters
    // return for an unknown name never collides with a real code.
    typeCodesByName.put("BODY", new Integer(4));
    typeCodesByName.put("ASSEMBLY", new Integer(2));
    typeCodesByName.put("PART", new Integer(3));
    typeCodesByName.put("WIRE", new Integer(6));
    typeCodesByName.put("FACE", new Integer(7));
    typeCodesByName.put("EDGE", new Integer(8));
    typeCodesByName.put("PAGE", new Integer(1));
    typeCodesByName.put("VERTEX", new Integer(9));
    typeCodesByName.put("PMI", new Integer(5));

    typeNamesByCode.put(new Integer(4), "BODY");
    typeNamesByCode.put(new Integer(2), "ASSEMBLY");
    typeNamesByCode.put(new Integer(6), "WIRE");
    typeNamesByCode.put(new Integer(3), "PART");
    typeNamesByCode.put(new Integer(7), "FACE");
    typeNamesByCode.put(new Integer(8), "EDGE");
    typeNamesByCode.put(new Integer(1), "PAGE");
    typeNamesByCode.put(new Integer(9), "VERTEX");
    typeNamesByCode.put(new Integer(5), "PMI");

    pmiNamesByCode.put(new Integer(1), "PMI_COORDINATESYSTEM");
    pmiNamesByCode.put(new Integer(4), "PMI_DIMENSION");
    pmiNamesByCode.put(new Integer(3), "PMI_DATUMTARGET");
    pmiNamesByCode.put(new Integer(7), "PMI_LINEWELD");
    pmiNamesByCode.put(new Integer(2), "PMI_DATUMFEATURESYMBOL");
    pmiNamesByCode.put(new Integer(8), "PMI_LOCATOR");
    pmiNamesByCode.put(new Integer(5), "PMI_FEATURECONTROLFRAME");
    pmiNamesByCode.put(new Integer(9), "PMI_NOTE");
    pmiNamesByCode.put(new Integer(10), "PMI_REFERENCEGEOMETRY");
    pmiNamesByCode.put(new Integer(11), "PMI_SPOTWELD");
    pmiNamesByCode.put(new Integer(12), "PMI_SURFACEFINISH");
    pmiNamesByCode.put(new Integer(6), "PMI_PMIGROUP");
    pmiNamesByCode.put(new Integer(13), "PMI_CAPTURE");
    pmiNamesByCode.put(new Integer(14), "PMI_VIEW");
    pmiNamesByCode.put(new Integer(15), "PMI_REFERENCE");

    pmiCodesByName.put("PMI_COORDINATESYSTEM", new Integer(1));
    pmiCodesByName.put("PMI_DIMENSION", new Integer(4));
    pmiCodesByName.put("PMI_DATUMTARGET", new Integer(3));
    pmiCodesByName.put("PMI_DATUMFEATURESYMBOL", new Integer(2));
    pmiCodesByName.put("PMI_LINEWELD", new Integer(7));
    pmiCodesByName.put("PMI_LOCATOR", new Integer(8));
    pmiCodesByName.put("PMI_FEATURECONTROLFRAME", new Integer(5));
    pmiCodesByName.put("PMI_NOTE", new Integer(9));
    pmiCodesByName.put("PMI_REFERENCEGEOMETRY", new Integer(10));
    pmiCodesByName.put("PMI_SPOTWELD", new Integer(11));
    pmiCodesByName.put("PMI_SURFACEFINISH", new Integer(12));
    pmiCodesByName.put("PMI_PMIGROUP", new Integer(6));
    pmiCodesByName.put("PMI_CAPTURE", new Integer(13));
    pmiCodesByName.put("PMI_VIEW", new Integer(14));
    pmiCodesByName.put("PMI_REFERENCE", new Integer(15));
  }
}
