package com.melsanor.markupbean;

import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.util.Profile;

import java.awt.Component;

/** 
 * This class encapsulates the properties of a markup entity. It is used
 * in the interface of the markup model to get and set the corresponding
 * properties of entities.
 * Note that this class is not part of the bean, e.g. does not have
 * PropertyChange support.
 *
 * @see MarkupEntity
 * @see Markup
 * @see MarkupLayer
 * @see MarkupBean
 */
public class MarkupEntitySpec extends MarkupGraphicSpec 
{
  static final MarkupEntity[] EMPTY_ENTITIES = NO_CHILDREN;
  
  private static final String DEFAULT_FACE = "SansSerif";
  private static final int    DEFAULT_SIZE = 10;
  private static final int    DEFAULT_FONT_STYLE = 0;
  
  private static final int    DEFAULT_FLAGS_2= 0; 
  private static final int    DEFAULT_LINE_TYPE= 0;

  private static final int    DEFAULT_COLOR= -1;
  private static final int    DEFAULT_FILL_COLOR= -1;
  private static final int    DEFAULT_FILL_TYPE= 0;
  
  private static final double DEFAULT_LINE_WIDTH_MIN= 0;
  private static final double DEFAULT_LINE_WIDTH= 1;
  private static final int    DEFAULT_ARROW_START= -1;
  private static final int    DEFAULT_ARROW_END= -1;
  
  private static final boolean DEFAULT_BOUNDING_BOX_VISIBLE= true;
  private static final int    DEFAULT_LEADER_ALIGNMENT= 7;

//----------------------------------------------------------------------------
 // Bit masks for identifying what was changed 
//----------------------------------------------------------------------------
  /** 
  *   This constant is used to identify when the associated bean of an entity was changed
  */    
  public static final int BEAN_MASK                     = 0x100000;//256 << 12;  
  /** 
  *   This constant is used to identify when the associated markup of an entity was changed
  */    
  public static final int MARKUP_MASK                   = 0x200000;//512 << 12;   
  /** 
  *   This constant is used to identify when the associated layer of an entity was changed
  */      
  public static final int LAYER_MASK                    = 0x400000;//1024 << 12;   
  /** 
  *   This constant is used to identify when the associated page of an entity was changed
  */      
  public static final int PAGE_MASK                     = 0x800000;//2048 << 12;
  /** 
  *   This constant is used to identify when either the associated bean, the associated markup,
  * the associated layer or the associated page of an entity was changed
  */     
  public static final int ENTITYSPEC_MASKS                = BEAN_MASK | MARKUP_MASK | LAYER_MASK | PAGE_MASK;

  /**
   * the markup bean, the MarkupLayer and Markup for this entity
  */
  private transient MarkupBean bean = null;
  private transient Markup    markup = null;
  private transient MarkupLayer markupLayer = null;
  
  private int    m_page = 1; 

  /** The Parent entity, null if entity is parent itself */
  private transient MarkupEntity parent = null;
   
  /** Flag telling whether the entity is fireable */
  private boolean m_fireable   = false;

  /** All the children of this entity. */
  private transient MarkupEntity[] children = EMPTY_ENTITIES;
  
      
   //----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * MarkupEntitySpec (MarkupBean bean) 
  * </CODE>
  *
  * <p>Creates a spec that references the given bean.
  *
  *<p>
  * @param   bean  a MarkupBean for the MarkupEntity
*/   
public MarkupEntitySpec (MarkupBean bean) 
{
  this.bean = bean;
}

      
   //----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * MarkupEntitySpec (MarkupBean bean, Markup markup, MarkupLayer layer)
  * </CODE>
  *
  *<p>
  * @param   bean  a MarkupBean for the MarkupEntity
  * @param   markup  a Markup for the MarkupEntity
  * @param   layer  a MarkupLayer for the MarkupEntity
  * 
  * @see MarkupGraphicSpec
*/   
   
 public MarkupEntitySpec (MarkupBean bean, Markup markup, MarkupLayer layer)
 {
  this.bean = bean;
  this.markup = markup; 
  this.markupLayer = layer;
 }
        

   //----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * MarkupEntitySpec (MarkupBean bean, Markup markup, MarkupLayer layer,
  * MarkupGraphicSpec gentity)
  * </CODE>
  *
  * <p>Builds up a MarkupEntitySpec from all its parts according to the input parameters.
  *
  *<p>
  * @param   bean  a MarkupBean to be inserted in the spec
  * @param   markup  a Markup to be inserted in the spec
  * @param   layer a MarkupLayer to be inserted in the spec
  * @param   gentity  A MarkupGraphicSpec to be inserted in the spec
  * 
  * @see MarkupGraphicSpec
*/   
   
 public MarkupEntitySpec (MarkupBean bean, Markup markup, MarkupLayer layer, 
                          MarkupGraphicSpec gentity)
 {
   super (gentity);
   this.bean = bean;
   this.markup = markup;
   this.markupLayer = layer;

   // Page, parent and fireable are reset to their defaults even though the graphic part is copied
   // from gentity.
   m_page = 1;
   parent = null;
   m_fireable= false;  

 }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * MarkupEntitySpec (MarkupEntitySpec source)
  * </CODE>
  *
  * <p>A constructor inserting the properties of another MarkupEntitySpec
  *
  *<p>
  * @param   source  a MarkupEntitySpec that provides the needed values
  *to insert in the new MarkupEntitySpec
  * 
  * @see MarkupGraphicSpec
*/   

 public MarkupEntitySpec (MarkupEntitySpec source)
 {
    // Shares the source's children array rather than copying it; setChildren only replaces null
    // with EMPTY_ENTITIES.
    this (source, source.getChildren());
 }

 
 /**
  * Copies every field of the source, then installs the given children; a null childs array becomes
  * EMPTY_ENTITIES, so getChildren never returns null from here.
  */
 MarkupEntitySpec(MarkupEntitySpec source, MarkupEntity[] childs)
 {
   super(source);
   bean = source.bean;
   markup = source.markup;
   markupLayer = source.markupLayer;
   m_page = source.m_page;
   parent = source.parent;
   m_fireable= source.m_fireable;
   setChildren(childs);
 }


   //----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * MarkupEntitySpec (MarkupBean bean, MarkupEntitySpec source) 
  * </CODE>
  *
  * <p>A constructor inserting the properties of another MarkupEntitySpec,
  * but referencing the given bean
  *
  *<p>
  * @param   bean  the MarkupBean for the new MarkupEntitySpec
  * @param   source  a MarkupEntitySpec that provides the needed values
  *to insert in the new MarkupEntitySpec
  * 
  * @see MarkupGraphicSpec
*/   
 
  public MarkupEntitySpec (MarkupBean bean, MarkupEntitySpec source) 
  {

    // Children are not copied here, so the new spec keeps EMPTY_ENTITIES; only the bean differs
    // from the source.
    super (source); 
    this.bean = bean;
    this.markup = source.markup;
    this.markupLayer = source.markupLayer;
    m_page = source.m_page;
    parent = source.parent;
    m_fireable= source.m_fireable;
  }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * getDifferenceMask (MarkupEntitySpec  source , MarkupEntitySpec target )
  * </CODE>
  *
  * <p>Returns a bitmask where each bit corresponds to a property that differs between
  * the two entities. None of the entities are modified by the method. <P>
  *
  *<p>
  * @param  source the MarkupEntitySpec to be compared
  * @param  target the MarkupEntitySpec to be compared
  *
  * @return  the difference mask, 0 if either spec is null
  */    
  
  static int getDifferenceMask (MarkupEntitySpec source ,
                         MarkupEntitySpec  target)
  {
    // Stays 0 when either spec is null, so callers cannot tell a null spec from two equal specs.
    int differenceMask = 0;
    if ((source != null) && (target != null)) 
    {
      // Graphic property bits come first; the entity bits (0x100000 and up) sit above them, so
      // ORing them in cannot clash.
      differenceMask = MarkupGraphicSpec.diffMask(source, target);

      // Markup
      if ( source.getMarkup() != target.getMarkup() )
      {
        differenceMask |= MARKUP_MASK;
      }
      
      // Layer
      if ( source.getMarkupLayer() != target.getMarkupLayer() )
      {
        differenceMask |= LAYER_MASK;	
      }
      
      // Bean
      if ( source.getMarkupBean() != target.getMarkupBean() )
      {
        differenceMask |= BEAN_MASK;
      }

      // A differing page sets PAGE_MASK, e.g. page 1 against page 2 gives 0x800000 on top of any
      // graphic bits.
      if ( source.getPage() != target.getPage() )
        differenceMask |= PAGE_MASK;
    }
    return differenceMask;
  }  


    /** 
   * Override this method to store any non-standard data in this entity spec. If
   * value is null then it will kill off the value for the given key. This
   * method should always be thread safe.
   *
   * @param key the key to the data element.
   * @param value the data to add to this entity spec.
   *
   */

  public void setExtendedData(String key, Object value) {}

   /** 
   * Override this method to get any non-standard data in this entity spec.
   * This method should always be thread safe.
   *@param key the key to the data element.
   * @return the data that is stored for this entity spec at the given key
   *
   */
  public Object getExtendedData(String key) { return null; }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * setMarkupBean(MarkupBean bean)  
  * </CODE>
  *
  * <p>Sets the MarkupBean that the entity and its children reference.
  *
  *<p>
  * @param   bean the MarkupBean to set as 
  *current MarkupBean for the entity
  * 
  * @see #getMarkupBean()
  * 
*/    
  public void  setMarkupBean (MarkupBean bean)
  {
    this.bean = bean;

    // Pushes the bean down to every child spec, recursively, so a whole entity tree keeps one
    // bean; each child must be a MarkupEntityImpl or the cast throws ClassCastException.
    MarkupEntity[] kids = getChildren();
    if (kids != null && kids.length != 0)
    {
      for (int i = 0; i < kids.length; i++)
      {
        ((MarkupEntityImpl)kids[i]).spec.setMarkupBean(bean);
      }
    }
  }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * getMarkupBean () 
  * </CODE>
  *
  * <p>Returns the current MarkupBean.
  * 
  * @see #setMarkupBean(MarkupBean)
  * 
*/    
  public MarkupBean getMarkupBean () 
  { return bean; }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * setPage (int page)
  * </CODE>
  *
  * <p>Sets the page-property that identifies on which page the entity is located
  *
  *<p>
  *@param page the integer identifying the page of the entity
  * 
  * @see #getPage()
  * 
*/ 
 public void setPage (int page)
 { m_page = page; }
  
//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * getPage () 
  * </CODE>
  *
  * <p>Returns the page-property that identifies on which page the entity  
  * is located
  * 
  * @see #setPage(int)
  * 
*/ 
  public int getPage () 
  { return m_page; }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * setParent ( MarkupEntity parent)
  * </CODE>
  *
  * <p>Set the MarkupEntity that is the parent of the MarkupEntity connected to this spec
  *
  *<p>
  * @param   parent the parent MarkupEntity 
  * 
  * @see #getParent()
  * 
*/    
  public void setParent ( MarkupEntity parent)
  {  this.parent = parent;  }

//----------------------------------------------------------------------------
 
   
  /** <CODE>
  * getParent ()
  * </CODE>
  *
  *  Get the MarkupEntity that is the parent of the MarkupEntity connected to this spec <BR>
  *
  * @return  the MarkupEntity that is the parent 
  * @see #setParent ( MarkupEntity )
  */    
  public MarkupEntity getParent ()
  {  return parent;  }

  public MarkupEntity[] getChildren()
  {
    return children;
  }

  public void setChildren(MarkupEntity[] kids)
  {
    // Null is stored as the shared empty array, so loops over getChildren need no null check.
    children = (kids != null) ? kids : EMPTY_ENTITIES;
  }

//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * setFireable (boolean fireable)
  * </CODE>
  *
  * <p>Sets whether the MarkupEntity is fireable<BR>
  *
  *<p>
  * @param   fireable flag indicating if the corresponding entity is fireable
  * 
  * @see #isFireable()
  * 
*/    
  public void setFireable (boolean fireable)
  {  m_fireable= fireable;  }

//----------------------------------------------------------------------------
 
   /** <CODE>
   * isFireable()
   * </CODE>
   *
   *  Returns the flag telling whether the corresponding Markup entity is fireable. <BR>
   *  
   * @return  <CODE>true</CODE> if fireable.
   * @see #setFireable(boolean)
  */    
  public boolean isFireable ()
  { return m_fireable;  }

//----------------------------------------------------------------------------
 
   /** 
    * <CODE>
    *  setMarkup (Markup markup)
    * </CODE>
    *
    * <p>Sets the Markup which the entity and its children are located in.
    *
    *<p>
    * @param markup the current markup to be set for the entity
    * 
  */    
  public void setMarkup (Markup markup)
  {
    this.markup = markup;

    // Same recursive push as setMarkupBean; children must be MarkupEntityImpl.
    MarkupEntity[] kids = getChildren();
    if (kids != null && kids.length != 0)
    {
      for (int i = 0; i < kids.length; i++)
      {
        ((MarkupEntityImpl)kids[i]).spec.setMarkup(markup);
      }
    }
  }

//----------------------------------------------------------------------------
 
   /** 
    * <CODE>
    *  getMarkup () 
    * </CODE>
    *
    * <p>Returns the markup which the entity is located in.
    *
    * @return returns the Markup which the entity is located in. 
    *
    * @see #setMarkup(Markup)
    * 
  */    
  public Markup getMarkup ()
  { return markup; }


//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * setMarkupLayer ( MarkupLayer layer)
  * </CODE>
  *
  * <p>Sets the MarkupLayer that the entity and its children shall be a part of.
  *
  *<p>
  * @param layer the current MarkupLayer that shall be set for the entity
  * 
  * @see #getMarkupLayer()
  * @see MarkupLayer 
  * 
*/    
  public void setMarkupLayer ( MarkupLayer layer)
  { 
    this.markupLayer = layer;
    // Unlike bean and markup, children receive the layer through applyMarkupLayer on the entity
    // rather than by setting their spec directly.
    MarkupEntity[] kids = getChildren();
    if (kids != null && kids.length != 0)
    {
      for (int i = 0; i < kids.length; i++)
      {
        ((MarkupEntityImpl)kids[i]).setMarkupLayer(markupLayer);
      }
    }
  }
  
  //----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * getMarkupLayer () 
  * </CODE>
  *
  * <p>Returns the MarkupLayer that the entity is part of.
  *
  * @return  the MarkupLayer that the entity is part of.
  * 
  * @see #setMarkupLayer(MarkupLayer)
  * @see MarkupLayer 
  * 
*/    
  public MarkupLayer getMarkupLayer ()
  { 
    return markupLayer;
  }


//----------------------------------------------------------------------------

public Component getCapturedMouseEventsSource()
{
  // Null when no bean is attached.
  if (bean != null)
    return bean.getCapturedMouseEventsSource();
  else
    return null;
}



 /**
   * a MarkupEntitySpec specific method for 
   * controlling which type of MarkupEntity that 
   * shall be created based upon the spec
   *@return the name of the Class of the type of MarkupEntity that should be 
   *constructed by this specification 
   * 
  */
  public String getEntityClassName()
  { return "com.melsanor.markupbean.MarkupEntityImpl"; }



 
//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * loadProfile(Profile  profile)
  * </CODE>
  *
  * <p>Loads a bunch of properties concerning the entity from
  * a profile.
  *
  *<p>
  * @param profile the Profile to acquire properties from.
  * 
  * @see Profile
*/    
 public void loadProfile(Profile profile)
 {
  String faceName = profile.getString("MrkFont","Face",DEFAULT_FACE);    
  int fontSize = profile.getInteger("MrkFont","Size",DEFAULT_SIZE);
  int bold = profile.getInteger("MrkFont","IsBold", 0);
  int underline = profile.getInteger("MrkFont","IsUnderLine", 0);
  int italic = profile.getInteger("MrkFont","IsItalic", 0);
  // Style bits: bold 1, italic 2, underline 4; only a stored value of exactly 1 turns a flag on,
  // e.g. bold and underline give 5.
  int fontStyle = 0; 
  if (bold == 1)
    fontStyle |= 1;
  
  if (underline == 1)
    fontStyle |= 4;
  
  if (italic == 1)
    fontStyle |= 2;
    
  // If no font can be created, the current font is kept.
  CFont theFont = Graphics2DFactory.createFont(faceName,fontStyle,fontSize);
  if(theFont != null)
    { setFont(theFont); }
        
  setColor(AutoCadColor.fromAutoCadIndex(profile.getInteger("Markup Options","DEF_COLOR", DEFAULT_COLOR)));
  setFillColor(AutoCadColor.fromAutoCadIndex(profile.getInteger("Markup Options","DEF_FILLCOLOR", DEFAULT_FILL_COLOR)));
  setFillType( profile.getInteger("Markup Options","DEF_FILLTYPE", DEFAULT_FILL_TYPE));
  setLineType( profile.getInteger("Markup Options","DEF_LSTYLE", DEFAULT_LINE_TYPE));
  
  setLineWidth (profile.getDouble("Markup Options","DEF_LWIDTH", DEFAULT_LINE_WIDTH));

  // The arrow size is read here but never written by saveProfile, so it always comes from the
  // profile or this default.
  setArrowSize(profile.getDouble("Markup Options", "ARROW_SIZE", -7.2));
        

  // Both zoomable flags are stored as integers where only 1 means true; saveProfile does not write
  // them back.
  setLineWidthZoomable(profile.getInteger("Markup Options","LINETHICKNESS_ZOOMABLE", 0) == 1);
  setLineStyleZoomable(profile.getInteger("Markup Options","LINESTYLE_ZOOMABLE", 0) == 1);
  setArrowStart(profile.getInteger("Markup Options","DEF_ARROW_START", DEFAULT_ARROW_START));
  setArrowEnd( profile.getInteger("Markup Options","DEF_ARROW_END", DEFAULT_ARROW_END));
  setBoundingBoxVisible(profile.getBoolean("Markup Options", "DEF_TEXTBOXVISIBLE", DEFAULT_BOUNDING_BOX_VISIBLE));
  setLeaderAlignment(profile.getInteger("Markup Options", "DEF_LEADERALIGN", DEFAULT_LEADER_ALIGNMENT));

 }


//----------------------------------------------------------------------------
 
   /** 
  * <CODE>
  * saveProfile(Profile  profile)
  * </CODE>
  *
  * <p>Saves a bunch of properties concerning the entity to
  * a profile.
  *
  *<p>
  * @param profile the Profile to write properties to.
  * 
  * @see Profile
*/    
   public void saveProfile(Profile  profile)
  {     
  // Writes the same keys loadProfile reads, except arrow size and the zoomable flags.
  saveFont(getFont(), profile);
  
  profile.addInteger("Markup Options","DEF_COLOR", AutoCadColor.toAutoCadIndex(getColor()));
  profile.addInteger("Markup Options","DEF_FILLCOLOR", AutoCadColor.toAutoCadIndex(getFillColor()));
  profile.addInteger("Markup Options","DEF_LSTYLE", getLineType());
  profile.addInteger("Markup Options","DEF_FILLTYPE", getFillType());    
  profile.addDouble("Markup Options","DEF_LWIDTH", getLineWidth());
  profile.addInteger("Markup Options","DEF_ARROW_START", getArrowStart());
  profile.addInteger("Markup Options","DEF_ARROW_END", getArrowEnd());
  profile.addBoolean("Markup Options", "DEF_TEXTBOXVISIBLE", isBoundingBoxVisible());
  profile.addInteger("Markup Options", "DEF_LEADERALIGN", getLeaderAlignment());
 } 

//----------------------------------------------------------------------------
  /** 
  * <CODE>
  * saveFont(CFont font , Profile  profile)
  * </CODE>
  *
  * <p>Saves a bunch of properties concerning a font to
  * a profile. Does nothing if the font is null.
  *
  *<p>
  * @param font the Font to write properties concerning
  * @param profile the Profile to write properties to.
  * 
  * @see Profile
*/    
  private void saveFont(CFont font, Profile profile)
  {
    // A null font leaves the MrkFont section untouched, so older values stay in the profile.
    if(font == null)
        return ;       

      profile.addString("MrkFont","Face", font.getName());
      profile.addInteger("MrkFont","Size", font.getSize());    
      profile.addInteger("MrkFont","IsBold",(font.isBold())? 1:0);
      profile.addInteger("MrkFont","IsItalic",(font.isItalic())? 1:0);
      profile.addInteger("MrkFont","IsUnderLine",(font.isUnderline())? 1:0);
  }

    
  public String toString() {
    return super.toString() + " [ layer:" +  markupLayer + " markup:" + markup + " parent:" + parent + " ]";
  }
}
