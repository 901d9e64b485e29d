package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.gui.CButtonMenu;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vueframe.PreviewPanelBase;
import com.melsanor.vueframe.VueFrame;

import java.awt.Rectangle;
import java.util.EmptyStackException;
import java.util.Stack;

/**
 * Action to zoom the viewer.
 */

public class VueActionViewZoom extends VueActionMultiMenu
{
  //choice values
  /**
   * ZOOM IN choice, scales current view extents by
   * ZOOM_IN_FACTOR;
   */
  protected static final int ZOOM_IN_CHOICE = 0;
  /**
   * ZOOM OUT choice, scales current view extents by
   * ZOOM_OUT_FACTOR;
   */
  protected static final int ZOOM_OUT_CHOICE = ZOOM_IN_CHOICE + 1;
  /**
   * Zoom to fit the page in both directions.
   */
  protected static final int FIT_BOTH_CHOICE = ZOOM_OUT_CHOICE + 1;
  /**
   * Zoom to the previous viewing extents 
   * stored in the stack property in the performer
   */
  protected static final int PREVIOUS_CHOICE = FIT_BOTH_CHOICE + 1;
  /**
   * Zoom to show the page at its full size.
   */
  protected static final int FULL_RES_CHOICE = PREVIOUS_CHOICE + 1;
  /**
   * Zoom to fit the page vertically.
   */
  protected static final int FIT_VER_CHOICE = FULL_RES_CHOICE + 1;
    /**
   * Zoom to fit the page horizontally.
   */
  protected static final int FIT_HOR_CHOICE = FIT_VER_CHOICE + 1;
  /**
   * Choice to enable/disable the zoom by outlining interactive zoom feature.
   */
  protected static final int ZOOM_BOX_CHOICE = FIT_HOR_CHOICE + 1;
  
  /**
   * The zoom box is the default item both for the checkbox state set in the constructor and for
   * the button popup chosen in addViewToContext.
   */
  private static final int DEFAULT_ZOOM_BOX_CHOICE = ZOOM_BOX_CHOICE;

  //viewAction keys
  private static final String [] VIEW_ACTION_KEYS = { "VIEW_ZOOM_IN",
                                                      "VIEW_ZOOM_OUT",
                                                      "VIEW_ZOOM_FIT_BOTH",
                                                      "VIEW_ZOOM_PREV",
                                                      "VIEW_ZOOM_FULL",
                                                      "VIEW_ZOOM_FIT_VER",
                                                      "VIEW_ZOOM_FIT_HOR",
                                                      "VIEW_ZOOM_BOX"
                                                      };
  //rmb keys corresponding to viewAction keys
  private static final String [] RMB_ACTION_KEYS = { null, null,
                                                     "RMB_ZOOM_FIT",
                                                     "RMB_ZOOM_PREV",
                                                     null, null,
                                                     "RMB_ZOOM_PAGE_WIDTH",
                                                      null};
  //action names
  private static final String [] CHOICE_NAMES = { "In",
                                                  "Out",
                                                  "FitBoth",
                                                  "Previous",
                                                  "FullRes",
                                                  "FitVer",
                                                  "FitHoriz",
                                                  "ZoomBox"
                                                 };
  // factor used when zooming out
  private static final double ZOOM_OUT_FACTOR = 1.5;
  // factor used when zooming in
  private static final double ZOOM_IN_FACTOR = 1 / ZOOM_OUT_FACTOR;


  /** Constructor */
  public VueActionViewZoom()
  {
    // The same key array serves as both action keys and alternate keys; all arrays are indexed by
    // the choice constants, so their order must match ZOOM_IN_CHOICE through ZOOM_BOX_CHOICE.
    this( null, null, null, VIEW_ACTION_KEYS, VIEW_ACTION_KEYS, RMB_ACTION_KEYS, CHOICE_NAMES );
  }
  
  /** Constructor. */
  protected VueActionViewZoom( String menuKey )
  {
    this( menuKey, null, null, VIEW_ACTION_KEYS, VIEW_ACTION_KEYS, RMB_ACTION_KEYS, CHOICE_NAMES );
  }

  /** Constructor */
  protected VueActionViewZoom( String menuKey,
                               String iconKey,
                               String rmbKey,
                               String [] actionKeys,
                               String [] altKeys,
                               String [] rmbKeys,
                               String [] choiceNames )
  {
    super( menuKey, iconKey, rmbKey, actionKeys, altKeys, rmbKeys, choiceNames );
    // Choices act independently and only the zoom box choice is shown as a checkbox, checked at
    // start.
    setExclusion( false );
    setCheckboxes( false );
    setCheckbox( DEFAULT_ZOOM_BOX_CHOICE, true );
    setItemView((byte)0, 3);
    setViewListener( true );
    setCollaborationEventListener( true );
  }
  
  /** {@inheritDoc} */
  public void addViewToContext( Object uiComp, String actionKey )
  {
    super.addViewToContext( uiComp, actionKey );
    if (uiComp instanceof CButtonMenu)
    {
      this.setButtonPopupDefaultItem( ( CButtonMenu )uiComp, VIEW_ACTION_KEYS[ DEFAULT_ZOOM_BOX_CHOICE ] );
    }
    // Forced so the zoom box choice is set from the mouse tool state even when it already appears
    // to match.
    syncZoomBoxState(true);
  }
  
  /**
   * Sets the enabled state of the zoom previous menu choice.
   */
  protected void setZoomPrevEnabled()
  {
    boolean enabled = false;
    try
    {
      // The top of the stack is the current extents, so zooming back needs at least one entry
      // below it; any failure reaching the stack leaves the choice disabled.
      enabled = ( getMainPerformer().getExtentsStack().size() > 1 );
    }
    catch ( Throwable t )
    {
      Messages.debugMsg( "Disabling zoom previous", t );
    }
    setZoomPrevEnabled( enabled );
  } 
  
  /**
   * Sets the enabled state of the zoom previous menu choice.
   */
  protected void setZoomPrevEnabled( boolean enabled )
  {
    setEnabledChoice( PREVIOUS_CHOICE, enabled );
  }
  
  /** Called when the menu item is selected */
  public void choiceAction( int choice )
  {
    // Unknown choice values fall through and do nothing.
    switch ( choice )
    {
      case FIT_BOTH_CHOICE:
        zoomFit2( true, true );
        break;
      case FIT_HOR_CHOICE:
        zoomFit2( true, false );
        break;
      case FIT_VER_CHOICE:
        zoomFit2( false, true );
        break;
      case ZOOM_IN_CHOICE:
        // ZOOM_IN_FACTOR is 1/1.5, about 0.667, so one zoom in followed by one zoom out restores
        // the original extents.
        zoomByFactor( ZOOM_IN_FACTOR );
        break;
      case ZOOM_OUT_CHOICE:
        zoomByFactor( ZOOM_OUT_FACTOR );
        break;
      case PREVIOUS_CHOICE:
        zoomToPrevious();
        break;
      case FULL_RES_CHOICE:
        zoomToFullRes();
        break;
      case ZOOM_BOX_CHOICE:
        toggleZoomBox();
        break;
    }
    return;
  }
  
  /**
   * Zoom by the given factor.
   */
  private void zoomByFactor( double factor )
  {
    PAN_CtlRange viewExtents = getPerformer().getViewExtents();
    // The returned range is scaled in place and then handed back, so the change only takes effect
    // through setViewExtents.
    viewExtents.scale( factor );
    getPerformer().setViewExtents( viewExtents );
  }
  
  /** Called when the full resolution menu item is selected */
  private void zoomToFullRes()
  {
    PAN_CtlFileInfo fi = getPerformer().getFileInfo();
    if ( fi.getType() == 2 && ( fi.getHints() & 0x800 ) == 0 )
    {
      // For this file type without the 0x800 hint, full size means showing exactly the page
      // extents rather than a 100% zoom.
      getPerformer().setViewExtents( fi.getPageSize() );
    }
    else
    {
      Rectangle rect = getPerformer().getClientRect();
      getPerformer().setZoom( 100 );
      // Zooming can change the client area, for example when scroll bars appear, so the 100% zoom
      // is applied a second time against the new area.
      if ( !rect.equals( getPerformer().getClientRect() ) )
      {
        getPerformer().setZoom( 100 );
      }
    }     
  }
  
  /**
   * Zooms to the previous extents, if there
   * is any previous extents.
   */
  private void zoomToPrevious()
  {
    try
    {
      Stack extentsStk = getMainPerformer().getExtentsStack();
      // The first pop discards the current extents; the second yields the ones shown before them.
      // An empty or one-entry stack throws EmptyStackException, which is only logged.
      extentsStk.pop();
      PAN_CtlRange extents = ( PAN_CtlRange )extentsStk.pop();
      VueBean bean = null;
      try
      {
        bean =  getFrame().getActiveView().getVueBean();
        // The extents go to the active view's bean, not the performer; a missing frame, view or
        // bean is only logged.
        Rectangle rect = bean.getClientRect();
        bean.setViewExtents(extents);
        // Scroll bars shown or hidden change the client area, so the extents are applied again
        // against the new area, in place of the view laid out on top of the history.
        if ( !rect.equals( bean.getClientRect() ) )
        {
          extentsStk.pop();
          bean.setViewExtents(extents);
        }
      }
      catch (NullPointerException ee)
      {
        Messages.debugMsg("Null Pointer handled in VueActionVieZoom lin 229" + ee);
      }
    }
    catch (EmptyStackException except)
    {
      Messages.debugMsg("Exception in zom previous", except);
    }
    
  }
  
  /**
   * Zooms so that the page fits along the flagged axes.
   * Does nothing if neither flag is set.
   * @param doFitHoriz Param to indicate wheather we want to fit in the horizantal direction
   * @param doFitVert Param to indicate wheather we want to fit in the vertical direction
   */
  private void zoomFit2( boolean doFitHoriz, boolean doFitVert )
  {
    if ( !doFitHoriz && !doFitVert )
    {
      return;
    }
    // 3D pages always fit fully; the per-axis flags only apply to 2D pages.
    if ( getPerformer().is3dPage() )
    {
      getPerformer().getController().get3DController().zoomFit();
    }
    else
    {
      getPerformer().getController().zoomFit( doFitHoriz, doFitVert );
    }
  }  
  
  /**
   * Turns the interactive zoom box feature on or off.
   */
  private void toggleZoomBox()
  {
    VueMouseToolManager mtm = getPerformer().getMouseToolManager();
    boolean enabled = getChoice( ZOOM_BOX_CHOICE );
    if ( enabled )
    {
      mtm.setMouseListener( 4, getPerformer().getDefaultMouseListener() );
      mtm.setMouseMotionListener( 4, getPerformer().getDefaultMouseMotionListener() );
    }
    else
    {
      mtm.removeMouseListener( 4, getPerformer().getDefaultMouseListener() );
      mtm.removeMouseMotionListener( 4, getPerformer().getDefaultMouseMotionListener() );
    }
    // The zoom box state is saved to the profile so it persists between sessions.
    getPerformer().getProfile().addBoolean( "Options", "ZoomBoxEnabled", enabled );
  }
  
  /** Called when a view event is processed */
  public void onViewEvent( VueEvent event )
  {
    switch ( event.getEvent() )
    {
      case 3003:
        Object source = event.getSource();
        VueFrame frame = getFrame();
        PreviewPanelBase view = frame.getActiveView();
        // In compare view, events from the compare bean are dropped when either page is missing or
        // the two page types differ, so enable state stays unchanged.
        if ( ( view instanceof CompareFrame ) && ( source instanceof VueBean ) )
        {
          CompareFrame compareView = ( CompareFrame )view;
          if ( source == compareView.getCompareBean() ) // There should only be side-effects when dealing with compare view
          {
            PAN_CtlFileInfo firstFileInfo = compareView.getFirstBean().getFileInfo();
            PAN_CtlFileInfo secondFileInfo = compareView.getSecondBean().getFileInfo();
            if ( ( firstFileInfo == null ) || ( secondFileInfo == null ) || ( firstFileInfo.getType() != secondFileInfo.getType() ) )
            {
              return; // Missing pages or differing types: ignore this event
            }
          }
        }
        setEnabledByCurrentState();
        break;
      case 3030:
        syncZoomBoxState( false );
        break;
      default:
        super.onViewEvent( event );
        break;
    }
    
    
    return;
  }
  
  /**
   * Checks the state of the interactive zoom mouse tool against the state of the zoom box menu choice.  If
   * there is a discrepancy (which should only happen if the mouse tool was changed in some other way than
   * this menu), then the menu choice is updated.
   * @param forceNoNotify If true, set the state of the zoom box menu choice even if it already matches.
   */
  private void syncZoomBoxState( boolean forceNoNotify )
  {
    boolean isCurrentlyZoomBoxEnabled = false;
    VueMouseToolManager mtm = getPerformer().getMouseToolManager();
    // The zoom box counts as on only when both listeners in slot 4 are the performer's defaults.
    if ( ( mtm.getMouseListener( 4 ) ==  getPerformer().getDefaultMouseListener() ) &&
         ( mtm.getMouseMotionListener( 4 ) == getPerformer().getDefaultMouseMotionListener() ) )
    {
      isCurrentlyZoomBoxEnabled = true;
    }
    // Only writes the choice when it disagrees with the mouse tool, unless forced.
    if ( ( getChoice( ZOOM_BOX_CHOICE ) != isCurrentlyZoomBoxEnabled ) || forceNoNotify )
    {
      setChoice( ZOOM_BOX_CHOICE, isCurrentlyZoomBoxEnabled );
    }
  } 
  
  /** Called when a file event is processed */
  public void onFileEvent( VueEvent event )
  {
    switch ( event.getEvent() )
    {
      case 1:
      case 18:
        Object source = event.getSource();
        VueFrame frame = getFrame();
        PreviewPanelBase view = frame.getActiveView();
        if ( ( view instanceof CompareFrame ) && ( source instanceof VueBean ) )
        {
          CompareFrame compareView = ( CompareFrame )view;
          VueBean bean1 = compareView.getFirstBean();
          VueBean bean2 = compareView.getSecondBean();
          // Compare view with differing page types disables the whole action, including zoom
          // previous.
          if ( ( source == compareView.getCompareBean() ) &&
              ( bean2.getFileInfo().getType() != bean1.getFileInfo().getType() ) )
          {
            setEnabled( false );
            setZoomPrevEnabled( false );
            return;
          }
        }
        setEnabledByCurrentState();
        break;
      case 6:
      case 16:
      case 19:
        setEnabled( false );
        break;
    }
    
  }
  
  /** Enable all of the choices based on performer state */
  protected void enableAll()
  {
    syncZoomBoxState( false );
    setEnabled( getPerformer().getFileInfo() != null );
    // While collaboration is locked, the zoom box stays disabled even after the general enable.
    if ( conflictLocked )
    {
      setEnabledChoice( ZOOM_BOX_CHOICE, false );
    }
    setZoomPrevEnabled();
  }
  
  protected int getFeature()
  {
    return 39;
  }  
  
  //While collaboration is locked down, the zoom box menu choice is disabled.
  private boolean conflictLocked = false;
  protected void onConflictOpPerforming( int conflictOp )
  {
    // Operation 37 locks and unlocks the zoom box choice; the flag lets enableAll keep it disabled
    // meanwhile.
    if ( conflictOp == 37 )
    {
      conflictLocked = true;
      setEnabledChoice( ZOOM_BOX_CHOICE, false );
    }
  }
  protected void onConflictOpPerformed( int conflictOp )
  {
    if ( conflictOp == 37 )
    {
      conflictLocked = false;
      setEnabledChoice( ZOOM_BOX_CHOICE, true );
    }
  }

}
