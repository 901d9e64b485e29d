package com.melsanor.jvue2d.drc.violations;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.util.Resources;

import java.util.Enumeration;
import java.util.Vector;

/**
 * Violation relating to a single Vue2DEntity.
 *
 */
public class EntityViolation implements Violation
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
   public EntityViolation(Vue2DEntity theEntity, int theCode, double theValue)
   {
      // The entity is stored as given; getMessage, getReportLine and getEntities call methods on
      // it, so a null entity fails only when the violation is displayed.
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
      // Every violation returns -1, so comparing priorities never orders one violation before
      // another.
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
      // Codes not listed in the switch leave both labels empty, so the message reduces to the
      // entity type and display name.
      int    code           = getCode();
      String message        = "";
      String violationLabel = "";
      String objectLabel    = "";
      boolean isBrief      = violationContext.isBrief();

      // The context value scales both the location coordinates and the violation value, e.g. a
      // value of 0.5 with a scale of 25.4 is shown as 12.7.
      double scale   = violationContext.getValue();

      // Location of the entity
      Object locationValue = entity.getAttribute("Location");

      String location= "";
      String type   = "";
      
      // Without a PAN_CtlPoint "Location" attribute the location text stays empty rather than
      // failing.
      if (locationValue != null && locationValue instanceof PAN_CtlPoint)
      {
         PAN_CtlPoint point = (PAN_CtlPoint)locationValue;
         location = (point.x * scale) + ", " +
         (point.y * scale);
      }

      type   = entity.getType() + " (" + entity.getDisplayName() + ") ";

      switch (code)
      {
         case 15:
            violationLabel = Resources.loadDialogString("VIOLATION_ANNULAR_RING") + ": " +
                             location + " ";
            objectLabel = Resources.loadDialogString("ANNULAR_RING") + " = ";
            // Clearing type moves the entity type and name off the first line; the long form adds
            // them back on a line of their own.
            type        = "";
            break;
         case 16:
            violationLabel = Resources.loadDialogString("VIOLATION_MIN_ROUTE_LENGTH") + ": ";
            objectLabel = Resources.loadDialogString("LENGTH") + " = ";
            break;
         case 17:
            violationLabel = Resources.loadDialogString("VIOLATION_MAX_ROUTE_LENGTH") + ": ";
            objectLabel = Resources.loadDialogString("LENGTH") + " = ";
            break;
         case 18:
            violationLabel = Resources.loadDialogString("VIOLATION_MIN_ROUTE_WIDTH") + ": ";
            objectLabel = Resources.loadDialogString("WIDTH") + " = ";
            break;
         case 19:
            violationLabel = Resources.loadDialogString("VIOLATION_MAX_ROUTE_WIDTH") + ": ";
            objectLabel = Resources.loadDialogString("WIDTH") + " = ";
            break;
         case 21:
            violationLabel = Resources.loadDialogString("VIOLATION_MIN_PAD_DIAMETER") + ": " +
                             location + " ";
            objectLabel    = Resources.loadDialogString("PAD_DIAMETER") + " = ";
            type           = "";
            break;
         case 23:
            // Single connection and unrouted trace messages are always brief, whatever the context
            // asks for, and have no object label.
            isBrief        = true;
            violationLabel = Resources.loadDialogString("VIOLATION_SINGLE_CONNECTION") + ": ";
            break;
         case 24:
            isBrief        = true;
            violationLabel = Resources.loadDialogString("VIOLATION_UNROUTED_TRACE") + ": ";
            break;
      }
      
      message = violationLabel + type;

      if (!isBrief)
      {
         // An empty type here means the location took its place on the first line, so the entity
         // is named on the next line instead.
         if (type.equals("")) 
            message += "\r\n" + entity.getType() +
                       " (" +
                       entity.getDisplayName() +
                       ")";

         // A negative value is treated as having no measurement and is left out of the message.
         if (value >= 0 && !objectLabel.equals("")) 
             message += "\r\n" + objectLabel + (value * scale);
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
      String violationLabel = "";
      String location       = "";
      String objectLabel    = "";
      String reportLine     = "";

      double scale   = violationContext.getValue();

      // Location of the entity
      Object locationValue = entity.getAttribute("Location");

      if (locationValue != null && locationValue instanceof PAN_CtlPoint)
      {
         PAN_CtlPoint point = (PAN_CtlPoint)locationValue;
         location = (point.x * scale) + ", " +
         (point.y * scale);
      }

      // A negative value leaves the value field empty while keeping its comma, so the column count
      // stays the same.
      if (value >= 0)
         objectLabel = "" + (value * scale);

      switch (code)
      {
         case 15:
            violationLabel = Resources.loadDialogString("VIOLATION_ANNULAR_RING") + 
                             ", " +
                             Resources.loadDialogString("ANNULAR_RING") + 
                             "," + objectLabel + "," + violationContext.getName() + ",";
            break;
         case 16:
            violationLabel = Resources.loadDialogString("VIOLATION_MIN_ROUTE_LENGTH") + 
                             ", " +
                             Resources.loadDialogString("ROUTE_LENGTH") + 
                             "," + objectLabel + "," + violationContext.getName() + ",";
            break;
         case 17:
            violationLabel = Resources.loadDialogString("VIOLATION_MAX_ROUTE_LENGTH") + 
                             ", " +
                             Resources.loadDialogString("ROUTE_LENGTH") + 
                             "," + objectLabel + "," + violationContext.getName() + ",";
            break;
         case 18:
            violationLabel = Resources.loadDialogString("VIOLATION_MIN_ROUTE_WIDTH") + 
                             ", " +
                             Resources.loadDialogString("ROUTE_WIDTH") + 
                             "," + objectLabel + "," + violationContext.getName() + ",";
            break;
         case 19:
            violationLabel = Resources.loadDialogString("VIOLATION_MAX_ROUTE_WIDTH") + 
                             ", " +
                             Resources.loadDialogString("ROUTE_WIDTH") + 
                             "," + objectLabel + "," + violationContext.getName() + ",";
            break;
         case 21:
            violationLabel = Resources.loadDialogString("VIOLATION_MIN_PAD_DIAMETER") + 
                             ", " +
                             Resources.loadDialogString("PAD_DIAMETER") + 
                             "," + objectLabel + "," + violationContext.getName() + ",";
            break;
         case 23:
            // The four commas stand in for the empty description, value and rule name fields,
            // keeping these lines aligned with the other codes.
            violationLabel = Resources.loadDialogString("VIOLATION_SINGLE_CONNECTION") + 
                             ",,,,";
            break;
         case 24:
            violationLabel = Resources.loadDialogString("VIOLATION_UNROUTED_TRACE") + 
                             ",,,,";
            break;
      }
      
      // Format the line as a comma delimited list
      // <Line> := <Violation><Object><Location>
      // <Violation> := <Violation Type>", "<Violation Desc>","<Violation Value>","<Rule Name>","
      // <Object> := <Object Type> "," <Object Name> ","
      
      reportLine = violationLabel;

      // Unlisted codes contribute no violation fields, so their lines start directly with the
      // entity type.
      reportLine += entity.getType() + "," ;

      reportLine += entity.getDisplayName() + "," + location;             

      return reportLine;
   }
   
   /**
    * Gets all entities to display graphically as part of the violation.
    * Route length and single connection violations select the entities
    * of the net; other violations select only the reported entity.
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
      Enumeration result = null;
      int         code = getCode();

      switch (code)
      {
         // These cases fall through on purpose so that all three select the entities of the net.
         case 16:
            // Min route length
         case 17:
            // Max route length
         case 23:
            // Single connection
            result = violationContext.getEntities(entity);
            break;

         default:
            // Just add this entity as the only entity
            Vector entities = new Vector(1);
            entities.addElement(entity);
            result = entities.elements();
            break;
      }
      return result;
   }
}
