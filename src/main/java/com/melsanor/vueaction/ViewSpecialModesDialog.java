package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.gui.CCheckBoxMenuItem;
import com.melsanor.gui.CMenu;
import com.melsanor.gui.CMenuBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.SDialog;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.mrkaction.RectangleEditablePolygon;
import com.melsanor.view.CompareViewRenderer;
import com.melsanor.view.OffscreenViewRenderer;
import com.melsanor.view.ViewRenderer;
import com.melsanor.vuebean.CompareVueBean;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.WindowEvent;
import java.awt.event.WindowListener;

/**
 * The dialog for the special view modes.
 */
class ViewSpecialModesDialog extends SDialog
  implements ViewMode, WindowListener
{
  //the view action
  private final VueActionViewSpecialViewModes viewAction;
  
  //the gui
  private final PreviewPanel viewPanel;
  
  /**
   * Constructor.
   * @param viewAction the view action
   * @param title the title for the dialog
   * @param menuNames the menu names (first is menu, second is checkbox item)
   */
  public ViewSpecialModesDialog( VueActionViewSpecialViewModes viewAction,
                                 String title,
                                 String [] menuNames )
  {
    super( viewAction.getFrame() );
    this.viewAction = viewAction;
    viewPanel = new PreviewPanel();
    setResizable( true );
    setTitle( title );
    CMenuBar menuBar = GUIFactory.createMenuBar();
    CMenu menu = this.viewAction.createMenu( menuNames[ 0 ] );
    CCheckBoxMenuItem item = GUIFactory.createCheckBoxMenuItem();
    this.viewAction.setupAbstractButton( menu, menuNames[ 0 ], null, null  );
    this.viewAction.setupAbstractButton( item, menuNames[ 1 ], null, null  );
    menu.add( item );
    item.addActionListener( viewPanel );
    menuBar.add( menu );
    getCRootPane().setCMenuBar( menuBar );
    getContentPane().add( "Center", viewPanel );
    // The panel listens for view events until close removes it; the renderer's model listener is
    // added and removed separately.
    getVueFrame().getVueEventBroadcaster().addViewListener( viewPanel );
    addWindowListener( this );
    setLocation( 20, 20 );
    pack();
    show();
  }
  
  /** Return the vue frame */
  private final VueFrame getVueFrame()
  {
    return viewAction.getFrame();
  }

  /** Return the view bean */
  private final VueBean getViewBean()
  {
    return viewAction.getPerformer();
  }
  
  /** Return the markup bean */
  private final MarkupBean getMarkupBean()
  {
    return viewAction.getMarkupBean();
  }
  
  /** Reset the view */
  @Override
  public void reset()
  {
    viewPanel.refresh();
    return;
  }

  /** Repaint the window */
  public void repaint()
  {
    viewPanel.repaint();
    return;
  }

  /** Moves the view panel to the given place */
  @Override
  public void pointAt( Point point, boolean left )
  {
    //meaningless
  }
  
  /** 
   * Stop any event listening if this dialog is a ViewMode.
   * @param enabled Whether any other view modes are enabled.
   */
  public void setEnabled( boolean enabled )
  {
    if ( viewPanel != null )
    {
      viewPanel.setEnabled( enabled );
    }
  }

  /** Closes the dialog */
  public void close()
  {
    // Remove the view and markup listeners
    if ( getVueFrame() != null )
    {
      VueEventBroadcaster veb = getVueFrame().getVueEventBroadcaster();
      veb.removeViewListener( viewPanel );
      veb.removeModelListener( viewPanel.renderer );
    }
    viewPanel.getRenderer().dispose();
    dispose();
  }
  
  /** Called when the dialog is closed */
  public void windowClosing( WindowEvent event )
  {
    // Closing the main frame must not clear the action's choice or view mode; only closing this
    // dialog does.
    if ( event.getWindow() != getVueFrame() )
    {
      viewAction.clearChoice();
      viewAction.setViewMode( null );
    }
  }
  
  // Implementation of WindowListener (unused)
  public void windowActivated( WindowEvent event ) { }
  public void windowClosed( WindowEvent event ) { }
  public void windowDeactivated( WindowEvent event ) { }
  public void windowDeiconified( WindowEvent event ) { }
  public void windowIconified( WindowEvent event ) { }
  public void windowOpened( WindowEvent event ) { }
      
  /**
   * The preview panel for selecting the viewed region.
   */
  private class PreviewPanel extends Component
                             implements VueMarkupListener,
                                        VueViewListener,
                                        ActionListener
  {
    //the renderer
    private ViewRenderer renderer;
    
    //the mouse handler
    private PreviewMouseHandler mouseHandler = null;
    
    //the preferred size
    private Dimension preferredSize = new Dimension();
    
    //the view transform
    private final ViewTransform transform = new ViewTransform();

    //if in the middle of a render
    private boolean needsRepaint = false;
    
    //pan events are enabled
    private boolean panEnabled = false;
    
    //true if panning
    private boolean panning = false;
    
       /** Constructor */
    public PreviewPanel()
    {
      PAN_CtlRange pageExtents = getViewBean().getPageSizeEx();
      getViewBean().worldToClient( pageExtents );
      // Fits the page into a 256-pixel box keeping its aspect; e.g. a page 200 wide and 100 high
      // gives ratio 0.5 and a 256 by 128 preview. Widths near zero use ratio 1.
      double ratio = (pageExtents.width() > 1e-09 )
                     ? ( pageExtents.height() / pageExtents.width() )
                     : 1;
      ratio = Math.abs( ratio );
      if ( ratio < 1 )
      {
        preferredSize.width = 256;
        preferredSize.height = (int)(256 * ratio + 0.5);
      }
      else
      {
        preferredSize.width = (int)(256 / ratio + 0.5);
        preferredSize.height = 256;
      }
      mouseHandler = new PreviewMouseHandler();
      mouseHandler.setComponent( this );
      // While collaboration has the view locked, the preview takes no mouse input.
      if ( !viewAction.isInClbModeAndViewLocked() )
      {
        addMouseListener( mouseHandler );
        addMouseMotionListener( mouseHandler );
      }
      updateRenderer();
    }

    /** Turns whether the user may pan or not.  If not, then all mouse events are removed. */
    public void setEnabled( boolean panEnabled )
    {
      if ( mouseHandler == null )
      {
        return;
      }
      // Listeners are always removed first so enabling twice never registers them twice.
      removeMouseListener( mouseHandler );
      removeMouseMotionListener( mouseHandler );
      if ( panEnabled )
      {
        addMouseListener( mouseHandler );
        addMouseMotionListener( mouseHandler );
      }
    }
    
    /** Returns the preferred size */
    public Dimension getPreferredSize()
    {
      return preferredSize;
    }
    
    /** Returns the renderer */
    private ViewRenderer getRenderer()
    {
      return renderer;
    }
    
    /** Refreshes the renderer */
    public void refresh()
    {
      updateRenderer();
      getRenderer().onStop();
      getRenderer().requestRepaint();
    }
    
    public void updateRenderer()
    {
      VueBean viewBean = getViewBean();
      // A renderer built for a different bean is unregistered and disposed before a new one is
      // made for the current bean.
      if ( ( renderer != null ) && ( viewBean != renderer.getVueBean() ) )
      {
	  getVueFrame().getVueEventBroadcaster().removeModelListener( renderer );
	  renderer.dispose();
	  renderer = null;
      }
      if ( renderer == null )
      {
        if ( viewBean instanceof CompareVueBean )
        {  
          renderer = new CompareViewRenderer( (CompareVueBean)viewBean, this );
        }
        else
        {
          renderer = new OffscreenViewRenderer( viewBean, this );
        }
        getVueFrame().getVueEventBroadcaster().addModelListener( renderer );
      }
    }

    /** Returns the range for the given component size */
    private final PAN_CtlRange rangeForSize( Dimension size )
    {
      PAN_CtlRange pageExtents = getViewBean().getPageSizeEx();
      // Stretches the page range to the panel's aspect so the page is not distorted in the
      // preview.
      pageExtents.setRatio( ( double )size.width / size.height );
      return pageExtents;
    }
   
    /** Renders the preview panel */
    public void paint( Graphics g )
    {
      RenderOptions options = getViewBean().getRenderOptions();
      Dimension size = getSize();
      PAN_CtlRange source = rangeForSize( size );

      options.setDestination( new PAN_CtlRange( size ) );
      options.setSource( source );
      options.setComponent( this );
      
      try
      {
        // An interrupted render is ignored; markups and the view rectangle are still drawn.
        getRenderer().onRefresh();
        getRenderer().paint( g, options );
      }
      catch ( InterruptedException e ) 
      { 
      }
      if ( getViewBean().isMarkupModeEnabled() && getViewBean().isMarkupVisible() )
      {
        RenderOptions tempOptions = new RenderOptions( options );
        tempOptions.setRotate( getMarkupBean().getRotationAngle() );
        tempOptions.setFlip( getMarkupBean().getFlip() );
        getMarkupBean().renderOntoGraphics( g, tempOptions );
      }
      updateTransform( options );
      mouseHandler.draw( g );
    }
    
    /** Called when a view event occurs */
    public void onViewEvent( VueEvent event )
    {
      // 3020 stops rendering and 3003 marks a repaint, skipped while this panel is panning; the
      // repaint only happens on 3012.
      if ( event.getEvent() == 3020 )
      {
        getRenderer().onStop();
        needsRepaint = true;
      }
      else
      {
        if ( ( event.getEvent() == 3003 ) && ( !panning ) )
        {
          needsRepaint = true;
        }
        else if ( event.getEvent() == 3012 )
        {
          if ( needsRepaint )
          {
            needsRepaint = false;
            repaint();
          }
        }
      }
    }

    /** Called when a markup event occurs */
    public void onMarkupEvent( VueEvent event )
    {
       repaint();
    }
    
    /**
     * Update the view transform for a transformation
     * from client to view coordinates.
     * @param  options the given options.
     */
    private void updateTransform( RenderOptions options )
    {
      PAN_CtlRange extents = getViewBean().getViewExtents();
      if ( extents != null )
      {
        transform.setPageSize( options.getPageSize() );
        transform.setSource( options.getSource() );
        transform.setDestination( options.getDestination() );
        transform.transformForwardRangeInPlace( extents );
        
        // Cache the rectangle of the current view extents (plus an offset for the preview rectangle boundary), so the mouse handler can update
        // its rectangle.
        Dimension size = getSize();
        // The 2-pixel inset keeps the view rectangle's outline inside the panel.
        Rectangle rect = new Rectangle( 2, 2, size.width - 4, size.height - 4 );
        Rectangle subRect = rect.intersection( extents.toRectangle() );
        mouseHandler.setRectangle( subRect );
      } 
    }
    
    /**
     * Called when the panning icon is clicked.
     */
    public void actionPerformed( ActionEvent event )
    {
      panEnabled = !( panEnabled );
    }

    /**
     * Mouse handler for the preview panel
     */
    private class PreviewMouseHandler extends RectangleEditablePolygon
    {
      /** Last mouse position (x) */
      int pressX;
      
      /** Last mouse position (y) */
      int pressY;
      
      /** Constructor */
      public PreviewMouseHandler()
      {
        setSelected( true );
        setEnabled( false );
        setDisplayFlags( 2 );
        setOutlineColor( Color.black );
      }
      
      /** Called when the mouse button is pressed */
      public void mousePressed( MouseEvent event )
      {
       if ( event.isConsumed() )
        {
          return;
        }
        pressX = event.getX();
        pressY = event.getY();
        super.mousePressed( event );
      }

      /** Called when the mouse is dragged */
      public void mouseDragged( MouseEvent event )
      {
        if ( event.isConsumed() )
        {
          return;
        }
        
        // Moving the whole rectangle past the panel edge is refused; resizing by a handle is not
        // checked.
        if (!hasActiveHandle() && (wouldLeaveBounds(event)))
        {
          return;
        }
        
        pressX = event.getX();
        pressY = event.getY();
        super.mouseDragged( event );
        // Pan is applied on every drag only when pan is toggled on; otherwise it is applied once
        // on release.
        if ( panEnabled )
        {
          panning = true;
          applyPan();
        }
      }
      
      /** Applys the pan to the view */
      private final void applyPan()
      {
        PAN_CtlRange bounds = new PAN_CtlRange( getOffsetBounds() );
        // Rotation and flip are cleared so the rectangle maps straight to page coordinates.
        transform.setRotationAngle( 0d );
        transform.setFlip( 0 );
        transform.transformInverseRangeInPlace( bounds );
        
        //keep the orientation of the page extents
        PAN_CtlRange original = transform.getPageSize();
        // A negative product means the axis direction differs from the page, so the range is
        // flipped back to match.
        if ( bounds.width() * original.width() < 0 )
        {
          bounds.swapX();
        }
        if ( bounds.height() * original.height() < 0 )
        {
          bounds.swapY();
        }
        getViewBean().setViewExtents( bounds );
      }
      
      /**
       * Checks if any part of the offset rectangle would fall outside of the preview panel.
       */
      private boolean wouldLeaveBounds( MouseEvent event )
      {
        Rectangle offsetRect = getOffsetBounds();
        offsetRect.translate( event.getX() - pressX, event.getY() - pressY );
        Rectangle panelRect = viewPanel.getBounds();
        boolean wouldLeaveBounds =
          ( ( offsetRect.x + offsetRect.width > panelRect.width ) ||
            ( offsetRect.x < panelRect.x ) ||
            ( offsetRect.y + offsetRect.height > panelRect.height ) ||
            ( offsetRect.y < 0 ) );
        return wouldLeaveBounds;
      }
      
      /** Called when the mouse button is released */
      public void mouseReleased( MouseEvent event )
      {
        if ( event.isConsumed() )
        {
          return;
        }

        super.mouseReleased( event );
        if ( !panEnabled )
        {
          panning = true;
          applyPan();
          panning = false;
          PreviewPanel.this.repaint();
        }
        else
        {
          panning = false;
        }
      } 
    }
  }
}
