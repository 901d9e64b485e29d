/*
 * Keeps one instance of each settings record, all created in the constructor and returned by the
 * getters. getSettingsByIndex maps a numeric index to the matching record. The indexes follow the
 * hex tags beside the fields: 0 through 7, then 9 through 11, with no record for 8.
 */
package com.melsanor.cmf.model;

public class SettingsRegistry
{
   /**
    * Each hex tag is the index under which getSettingsByIndex returns that field; field names do
    * not follow the record types, so go by the type.
    */
   private LayoutRecord primary; // 0x00
   private HeaderRecord text; // 0x01
   private ShapeRecord shape; // 0x02
   private ValueSettings size; // 0x03
   private StyleSettings style; // 0x04
   private ThickPoly spacing; // 0x05
   private RangeMap border; // 0x06
   private PatternGrid glyph; // 0x07
   private Thickness symbol; // 0x09
   private FillSetting fill; // 0x0A
   private TransparencyMask transform; // 0x0B

   /**
    * Every field is created here and never reassigned, so no getter returns null and each returns
    * the same instance for the life of the registry.
    */
   public SettingsRegistry()
   {
      primary = new LayoutRecord();
      text = new HeaderRecord();
      shape = new ShapeRecord();
      size = new ValueSettings();
      style = new StyleSettings();
      spacing = new ThickPoly();
      border = new RangeMap();
      glyph = new PatternGrid();
      symbol = new Thickness();
      fill = new FillSetting();
      transform = new TransparencyMask();
   }

   public LayoutRecord getPrimary()
   {
      return primary;
   }

   public HeaderRecord getText()
   {
      return text;
   }

   public ShapeRecord getShape()
   {
      return shape;
   }

   public ValueSettings getSize()
   {
      return size;
   }

   public StyleSettings getStyle()
   {
      return style;
   }

   public ThickPoly getSpacing()
   {
      return spacing;
   }

   public RangeMap getBorder()
   {
      return border;
   }

   public PatternGrid getGlyph()
   {
      return glyph;
   }

   public Thickness getSymbol()
   {
      return symbol;
   }

   public FillSetting getFill()
   {
      return fill;
   }

   public TransparencyMask getTransform()
   {
      return transform;
   }

   /**
   Returns the settings record for the given index, or null if there is none (index 8 has none).
   */
   public ModelRecord getSettingsByIndex(int setting_index)
   {
      ModelRecord rval = null;
      // Example: index 10 returns the FillSetting from getFill. Index 8, negative values and
      // anything above 11 match no case and give null.
      switch (setting_index)
      {
         case 0:
            rval = getPrimary();
            break;
         case 1:
            rval = getText();
            break;
         case 2:
            rval = getShape();
            break;
         case 3:
            rval = getSize();
            break;
         case 4:
            rval = getStyle();
            break;
         case 5:
            rval = getSpacing();
            break;
         case 6:
            rval = getBorder();
            break;
         case 7:
            rval = getGlyph();
            break;
         case 9:
            rval = getSymbol();
            break;
         case 10:
            rval = getFill();
            break;
         case 11:
            rval = getTransform();
            break;
      }
      return rval;
   }
}
