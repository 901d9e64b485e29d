package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.DocumentInsertionInfo;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.drc.DrcDataSource;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Stores context information on a violation.  This context information is
 * passed to all the methods on the violation having access to the context
 * along with the violation that was reported.
 *
 */
public class ViolationContext 
{      
   
   /*
    * The rule that is violated.
    */
   private DrcDataSource rule;

   /*
    * The rule name.
    */
   private String name;

   /*
    * The constraint's entity information.
    */
   private DocumentInsertionInfo    insertionInfo;

   /*
    * The scale applied to the values and locations of the violation.
    */
   private double   value;

   /*
    * Whether the message should be just the brief message or the
    * long form.
    */
   private boolean brief;

   /**
    * Constructs a violation context.
    *
    * @param rule The rule that was violated.
    * @param theName The rule name.
    * @param theValue The scale applied to the values of the violation.
    * @param info The constraint's insertion information.
    * @param brief Whether the message should be just the brief message or
    * the long form.
    */
   public ViolationContext(DrcDataSource rule, String theName,
   							double theValue, DocumentInsertionInfo info, 
   							boolean brief)
   {
      // The rule is only used by the getEntities methods, so a null rule fails only there.
      super();
      this.rule      = rule;
      name = theName;
      this.value     = theValue; 
      this.brief     = brief; 
      insertionInfo  = info;
   }

   /**
    * @return The DRC rule that was violated.
    */
   public DrcDataSource getRule()
   {
      return rule;
   }

   /**
    * Gets the scale applied to the values of the violation.
    *
    * @return The scale applied to the values of the violation.
    */
   public double getValue()
   {
      return value;
   }

   /**
    * @return Whether this should be the long or the short form string.
    */
   public boolean isBrief()
   {
      return brief;
   }

   /**
    * @param brief Whether this should be the long or the short form string.
    */
   public void setBrief(boolean brief)
   {
      this.brief = brief;
   }
   
   /**
    * The rule name placed in report lines.
    */
   public String getName()
   {
      return name;
   }
   
   /**
    * Get the rule's design insertion information.
    *
    * @return The rule's design insertion information.
    */
   public DocumentInsertionInfo getInsertionInfo()
   {
      return insertionInfo;
   }
   
   /**
    * Get the selection set of entity by type.
    *
    * @param entity The vue2D entity.
    * @param type The vue2D entity type.
    * @return The entities of desired type for an entity, or null. 
    */
   public Enumeration getEntities( Vue2DEntity entity, String type) 
   {
      // A null candidate list from the rule becomes a null result, not an empty enumeration.
      Enumeration result = null;

      Vector types = new Vector();
      types.addElement(type);

      Vector candidates = getRule().filterEntities( entity, types );

      if (candidates != null)
         result = candidates.elements();

      return result;
   }

   /**
    * Gets the entities that are on the same net as the given net entity.
    *
    * @param entity The object whose net must be highlighted.
    *
    * @return The net entities for an entity, or null.
    */
   public Enumeration getEntities( Vue2DEntity entity) 
   {
      Enumeration result = null;

      // Same null handling as the type-filtered form, but the selection is the entity's net.
      Vector candidates = getRule().getNetEntities(entity);

      if (candidates != null)
         result = candidates.elements();

      return result;
   }
}
