package com.melsanor.jvue2d.drc.violations;

import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;

import java.util.Enumeration;

/**
 * Violation relating to a pad or padstack.
 *
 */
public class PadViolation implements Violation
{
   /**
    * The entity that is violating a rule.
    */
   private Vue2DEntity entity;

   /** 
   * Violation code.
   */
   private int      code;

   /**
   * the actual violation value.
   */
   private double   value;

   /**
    * Constructor.
    *
    * @param theEntity Entity violating a rule.
    * @param theCode Violation code.
    * @param theValue The actual violation value.
    */
   public PadViolation(Vue2DEntity theEntity, int theCode, double theValue)
   {
      super();
      entity     = theEntity;
      code   = theCode;
      value  = theValue;
   }

   /**
    * Gets the code defining the type of violation.
    *
    * @return The violation code.
    */
   @Override
   public int getCode()
   {
      return code;
   }

   /**
    * Gets the priority of this violation.  All violations currently have
    * the same priority.
    *
    * @return A value indicating this violation's priority relative to
    * other violations.
    */
   @Override
   public int getPriority()
   {
      return -1;
   }

   /**
    * Gets the violation message for display in the violations panel.
    * Unless the context asks for the brief form, the message spans
    * several lines.
    *
    * @param violationContext The context for this violation that contains
    * the rule that reported the violation. 
    *
    * @return A string describing the violation.
    */
   @Override
   public String getMessage(ViolationContext violationContext)
   {
      int    code           = getCode();
      // Labels start as null, so a code other than 14 or 22 puts the text "null" into the message.
      String message        = null;
      String violationLabel = null;
      String objectLabel    = null;

      switch (code)
      {
         case 14:
            violationLabel = Resources.loadDialogString("VIOLATION_ANNULAR_RING") + ": ";
            objectLabel    = Resources.loadDialogString("ANNULAR_RING") + " = ";
            break;
         case 22:
            violationLabel = Resources.loadDialogString("ECAD_MINPADDIAMETER") + ": ";
            objectLabel = Resources.loadDialogString("ECAD_MINPADDIAMETER") + " = ";
            break;
      }
      // Unlike EntityViolation, the entity type and name are always on the first line.
      message = violationLabel + 
                entity.getType() + 
                " (" + 
                entity.getDisplayName() + 
                ")";
      if (!violationContext.isBrief()) 
      {
         message += "\r\n" + 
                    objectLabel + 
                    (violationContext.getValue() * value) + 
                    "\r\n(" +
                    Resources.loadDialogString("VIOLATION_PADSTACK_DBL_CLICK_DESC") + 
                    ")";
      }
      return message;
   }

   /**
    * Gets the single line violation message for display in the violations
    * report list.  The violation context is given to allow access to
    * context-specific information, such as the short name for the
    * constraint that reported the violation.
    *
    * @param violationContext The context for this violation that contains
    * the rule that reported the violation. 
    *
    * @return A single line string describing the violation.
    */
   @Override
   public String getReportLine(ViolationContext violationContext)
   {
      int    code           = getCode();
      String description    = "";
      String reportLine     = ""; 

      switch (code)
      {
         case 14:
            description = Resources.loadDialogString("VIOLATION_ANNULAR_RING") + 
                          ", " + 
                          Resources.loadDialogString("ANNULAR_RING"); 
            break;
         case 22:
            description = Resources.loadDialogString("ECAD_MINPADDIAMETER") + 
                          ", " + 
                          Resources.loadDialogString("ECAD_MINPADDIAMETER");
            break;
      }
         
      // <Line> := <Violation Type>", "<Violation Desc>","<Violation Value>","<Rule Name>","
      //           <Object Type> "," <Object Name> ","
      reportLine = description + "," + (violationContext.getValue() * value) + "," + violationContext.getName() + ",";

      reportLine += entity.getType() + "," + 
                    entity.getDisplayName() + "," ;
      
      return reportLine;
   }

   /**
    * Gets all entities to display graphically as part of the violation,
    * which are the net entities of the reported entity.
    *
    * @param violationContext The context for this violation that contains
    * the rule that reported the violation.
    *
    * @return An Enumeration of the entities in the violation, or null
    * if none were found.
    */
   @Override
   public Enumeration getEntities(ViolationContext violationContext)
   {
      // Always uses the net entities of the pad, whatever the code, and may return null.
      return violationContext.getEntities(entity);
   }
}
