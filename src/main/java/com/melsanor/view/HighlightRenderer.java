package com.melsanor.view;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.model.EcadModel;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.VueBean;

import java.awt.Color;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.Vector;

/**
 * Renderer for the highlighted entities of a model.
 */
public class HighlightRenderer extends CmfRenderer {
  /**
   * Number of pulse steps.
   */
  private static final int PULSE_STEP_COUNT = 6;

  /**
   * Base size.
   */
  private static final int PULSE_BASE_SIZE = 24;

  /**
   * Size decrement per two pulse steps.
   */
  private static final int PULSE_SIZE_STEP = 6;

  /**
   * Ratio of the view area to the highlight area that must be exceeded.
   */
  private static final int MAX_AREA_RATIO = 10000;

  /**
   * Pulse time in ms.
   */
  private static final int BLINK_DELAY_MS = 50;

  /**
   * Color to use for XOR mode.
   */
  private static final Color XOR_COLOR = new Color( 255, 255, 255 );

  /**
   * Pipeline status meaning the painting is done.
   */
  private static final int PAINT_DONE = 3;

  /**
   * Last list of highlighted entities.
   */
  private Vector lastHighlights = new Vector();

  /**
   * The timer we use to get pulsing BLINK_DELAY_MS.
   */
  private CTimer blinkTimer = null;

  /**
   * Current count of pulse steps.
   */
  private int blinkCount = 0;

  /**
   * Lock guarding the blink counter.
   */
  private Object blinkLock = new Object();

  /**
   * @see CmfRenderer#passThrough(Graphics,
   * RenderOptions, com.melsanor.model.Layer, int)
   */
  @Override
  public int passThrough( final Graphics g, final RenderOptions opt,
      final com.melsanor.model.Layer model, int code ) 
      throws InterruptedException 
  {
    // Vector highlighting draws the entities themselves and may start the pulse; otherwise the
    // model renders the highlights into one image that is blitted at the destination.
    if ( ((EcadModel) model).hasCmfEngine() )
    {
      return drawHighlights( g, opt, model, code );
    }
    else
    {
      return drawHighlightImage( g, opt, model, code );
    }
  }

  /**
   * Draws all highlights in the highlights vector.
   * @param g The graphics context
   * @param opt The render options
   * @param model The model used for rendition
   * @param code The pipeline status
   * @return the status of the pipeline
   */
  public int drawHighlights( final Graphics g, final RenderOptions opt,
      final com.melsanor.model.Layer model, int code ) 
      throws InterruptedException 
  {
    if ( opt.isShowHighlights() )
    {
      EcadModel em = (EcadModel) model;
      if ( em.getHighlight() != null )
      {
        // Returns null when nothing is highlighted, so both the null and the empty case skip
        // rendering and keep the incoming code.
        Vec2DShowEntity[] highlights = expandHighlightedEntities( em );
        if ( highlights != null && highlights.length > 0 )
        {
          code = renderHighlight( g, opt, model, highlights, code );
        }  //  if ( highlights != null )
      }  //  if ( em.getHighlight() != null )
      // Blinking starts only once the pipeline reports PAINT_DONE, so that the XOR rectangles are
      // drawn over a finished frame and not over one still being painted.
      if ( code == PAINT_DONE )
      {
        startBlinking( em );
      }
    }  //  if ( opt.isShowHighlights() )
    return code;
  }

  /**
   * Draws the highlights as an image rendered by the model.
   * @param g The graphics context
   * @param opt The render options
   * @param model The model used for rendition
   * @param code The pipeline status
   * @return the status of the pipeline
   */
  public int drawHighlightImage( final Graphics g, final RenderOptions opt,
      final com.melsanor.model.Layer model, int code ) 
      throws InterruptedException 
  {
    if ( opt.isShowHighlights() )
    {
      EcadModel em = (EcadModel) model;
      if ( em.getHighlight().getHighlightedEntities().hasMoreElements() )
      {
        // The background is dimmed even when painting is not yet done. Only the image blit further
        // down waits for PAINT_DONE.
        if ( opt.isModeEnabled( 4194304 ) )
        {
          dimBackground( Graphics2DFactory.createGraphics2D( g ), opt, opt
              .getDimLevel() );
        }
        if ( code == PAINT_DONE )
        {
          try
          {
            Image img = null;
            synchronized ( getLock() )
            {
              // The options are copied so that changing the modes for the highlight image leaves
              // the caller's options untouched for the layers that follow.
              RenderOptions newRo = new RenderOptions( opt );
              newRo.disableMode( 4194304 );
              newRo.disableMode( 134217728 );
              newRo.enableMode( 32768 );
              img = em.loadImage( newRo );
              if ( img != null )
              {
                PAN_CtlRange dest = opt.getDestination();
                int x = (int) Math.rint( dest.min.x ), y = (int) Math
                    .rint( dest.min.y );
                boolean drawSuccess = true;
                synchronized ( opt.getImageLock() )
                {
                  // The drawImage result is only reported, never retried. A false result turns
                  // into status 0, which ends this pass.
                  drawSuccess = g.drawImage( img, x, y, null,
                      opt.getComponent() );
                }
                img.flush();
                if ( !drawSuccess )
                {
                  Messages.error( "Failed to draw Image !" );
                  return 0;
                }
              }
            }
          }
          catch ( VueRemoteException vre )
          {
            Messages
                .debugMsg( "Exception while loading image", vre );
            // The remote failure is turned into an unchecked exception, so callers get no
            // VueRemoteException from this method.
            throw new NullPointerException( "Error loading image" );
          }
        }
      }
    }
    return code;
  }

  /**
   * Expand the highlighted entities.
   * 
   * @param em The model of the layer to be painted
   * @return The expanded list of highlighted entities
   */
  private Vec2DShowEntity[] expandHighlightedEntities(
      final EcadModel em )
  {
    Enumeration e = em.getHighlight().getHighlightedEntities();
    Vector entities = new Vector();
    while ( e.hasMoreElements() )
    {
      final Vue2DEntity ent = (Vue2DEntity) e.nextElement();
      // An abstract entity is replaced by every concrete entity that refers to it by name. Each
      // replacement takes over the abstract highlight's mode, color and action.
      if ( em.getEntityDefinition( ent.getType() ).isAbstract() )
      {
        Vector found = findEntitiesOfSameType( em, ent );
        Vec2DShowEntity shEnt = em.getHighlight().getHighlight( ent );
        int mode = shEnt.getMode();
        int color = shEnt.getColor();
        int action = shEnt.getAction();
        for ( int i = 0; i < found.size(); i++ )
        {
          Vue2DEntity en = (Vue2DEntity) found.elementAt( i );
          Vec2DShowEntity highlight = new Vec2DShowEntity( en.getType(),
              en.getName(), mode, color, action );
          highlight.setHandle( en.getHandle() );
          entities.addElement( highlight );
        }
      }
      else
      {
        entities.addElement( em.getHighlight().getHighlight( ent ) );
      }
    }
    // Stays null when nothing was collected, so callers must test for null as well as for length.
    Vec2DShowEntity highlights[] = null;
    if ( entities.size() > 0 )
    {
      highlights = new Vec2DShowEntity[entities.size()];
      entities.copyInto( highlights );
    }

    return highlights;
  }

  /**
   * Find all entities of the types that define an attribute named
   * after the type of the given entity, and whose value of that
   * attribute is the name of the given entity.
   * 
   * @param em The data model of the layer
   * @param abstractType The entity of an abstract type
   * @return A Vector of all matching Vue2DEntity instances.
   */
  private Vector findEntitiesOfSameType( final EcadModel em,
      final Vue2DEntity abstractType )
  {
    final Vector types = new Vector();
    em.enumEntityDefinitions( new Vue2DEntityDefinitionEnumerator()
    {
      @Override
      public int getNumTypes()
      {
        // A count of -1 and a null type are given because only nextDefinition is used here to
        // collect the matching definitions.
        return -1;
      }

      @Override
      public String getType( int facet )
      {
        return null;
      }

      @Override
      public void nextDefinition( Vue2DEntityDefinition ed )
      {
        // A type matches when it defines an attribute whose name is the abstract entity's type
        // name.
        if ( ed.isAttributeDefined( abstractType.getType() ) )
        {
          types.addElement( ed.getType() );
        }
        return;
      }
    } );
    final Vector ents = new Vector();
    Vue2DEntityEnumerator entenu = new Vue2DEntityEnumerator()
    {

      @Override
      public int getNumTypes()
      {
        return types.size();
      }

      @Override
      public String getType( int i )
      {
        return (String) types.elementAt( i );
      }

      @Override
      public int getNumEntities( String type )
      {
        // As with the definitions, only nextEntity does any filtering, so the per-type counts and
        // names are left at -1 and null.
        return -1;
      }

      @Override
      public String getEntityName( String type, int i )
      {
        return null;
      }

      @Override
      public void nextEntity( Vue2DEntity e )
      {
        // Calling equals on the abstract entity's name means an entity whose attribute is missing
        // just fails the match instead of throwing.
        if ( abstractType.getName().equals(
            e.getAttribute( abstractType.getType() ) ) )
        {
          ents.addElement( e );
        }
        return;
      }
    };
    em.enumEntities( entenu );

    return ents;
  }

  /**
   * Start blinking the highlighted entities if they have changed.
   * 
   * @param em The model we are working on
   */
  private void startBlinking( final EcadModel em )
  {
    // The counter is reset on every finished paint. A pulse that is still running restarts from
    // the largest rectangle, even when the highlights are unchanged.
    resetBlink();
    if ( !highlightsChanged( em ) )
    {
      return;
    }
    // A running timer is stopped before a new one is made, so at most one BlinkListener draws at a
    // time.
    if ( blinkTimer != null )
    {
      blinkTimer.stop();
      blinkTimer = null;
      resetBlink();
    }

    PAN_CtlRange bbs[] = collectHighlightRanges( em );
    // Nothing blinks unless at least one highlight is visible and small, because only such ranges
    // are kept.
    if ( bbs == null || bbs.length <= 0 )
    {
      return;
    }
    blinkTimer = GUIFactory.createTimer( BLINK_DELAY_MS,
        new BlinkListener( em.getContext().getDocument().getVueBean(), bbs ) );
    blinkTimer.restart();
  }

  /**
   * Reset the blink counter synchronously.
   */
  private void resetBlink()
  {
    synchronized ( blinkLock )
    {
      blinkCount = 0;
    }
  }

  /**
   * Check if the set of highlights has changed.
   * 
   * @param em The model we are working on
   * @return True if there is a new set, false otherwise
   */
  private boolean highlightsChanged( final EcadModel em )
  {
    Enumeration e = em.getHighlight().getHighlightedEntities();
    Vector ents = new Vector();
    while ( e.hasMoreElements() )
    {
      // Entities are compared by reference and in order. The same set enumerated in another order
      // counts as changed.
      ents.addElement( (Vue2DEntity) e.nextElement() );
    }
    boolean changed = true;
    int numHigh = ents.size();
    if ( lastHighlights.size() == numHigh )
    {
      changed = false;
      if ( numHigh == 0 )
      {
      }
      else
      {
        for ( int i = 0; i < numHigh; i++ )
        {
          if ( lastHighlights.elementAt( i ) != ents.elementAt( i ) )
          {
            changed = true;
            break;
          }
        }
      }
    }
    if ( changed )
    {
      // The new list is stored only when it differs, so the next paint of the same set does not
      // pulse again.
      lastHighlights = ents;
    }
    return changed;
  }

  /**
   * @param em The model we are using to compute bounding box
   * @return A list of ranges in client coordinates
   */
  private PAN_CtlRange[] collectHighlightRanges( final EcadModel em )
  {
    Vector bbs = new Vector();
    Enumeration e = em.getHighlight().getHighlightedEntities();
    VueBean vb = em.getContext().getDocument().getVueBean();
    while ( e.hasMoreElements() )
    {
      Vue2DEntity ent = (Vue2DEntity) e.nextElement();
      PAN_CtlRange ext = ent.getExtents();
      if ( ext == null )
      {
        continue;
      }
      // A copy is converted so that the entity's own extents are not turned into client
      // coordinates.
      PAN_CtlRange clientRange = new PAN_CtlRange( ext );
      vb.worldToClient( clientRange );
      if ( isRangeVisibleAndSmall( vb, clientRange ) )
      {
        bbs.addElement( clientRange );
      }
    }
    PAN_CtlRange[] smallEnough = null;
    if ( bbs.size() > 0 )
    {
      smallEnough = new PAN_CtlRange[bbs.size()];
      bbs.copyInto( smallEnough );
    }
    return smallEnough;
  }

  /**
   * Check if the given range is visible and is small enough compared to the
   * visible part to be seen easily.
   * 
   * @param vb The view in which to check
   * @param clientRange The range to check
   * @return True if the range fulfills the conditions
   */
  private boolean isRangeVisibleAndSmall( final VueBean vb,
      final PAN_CtlRange clientRange )
  {
    // The range has to be under 16 client pixels in both width and height. For example, a 10 x 10
    // range passes, but a 20 x 5 one does not.
    int maxSize = 16;
    if ( clientRange != null )
    {
      boolean smallEnough = clientRange.width() < maxSize
          && clientRange.height() < maxSize;
      if ( !smallEnough )
      {
        return false;
      }
    }
    PAN_CtlRange vports = vb.getViewExtents();
    vb.worldToClient( vports );
    // The range also has to lie in the view, and the view area must be more than 10000 times the
    // range's area. For example, a 1000 x 800 view with a 5 x 5 range gives 800000 / 25 = 32000,
    // which passes. A zero-area range divides to infinity and also passes.
    if ( vports.contains( clientRange.center() ) )
    {
      double area = Math.abs( clientRange.width() * clientRange.height() );
      double clientArea = Math.abs( vports.width() * vports.height() );
      double ratio = clientArea / area;
      if ( ratio > MAX_AREA_RATIO )
      {
        return true;
      }
    }
    return false;
  }

  /**
   * This action listener is used to blink the highlights quickly.
   */
  class BlinkListener implements ActionListener
  {
    /**
     * The VueBean to draw into.
     */
    VueBean view = null;

    /**
     * The list of ranges we want to draw around.
     */
    PAN_CtlRange[] ranges = null;

    /**
     * Constructor.
     * 
     * @param view The VueBean to draw into
     * @param ranges The list of ranges for which we want to draw rectangles
     */
    public BlinkListener( VueBean view, PAN_CtlRange[] ranges )
    {
      this.view = view;
      this.ranges = ranges;
    }

    /**
     * @see java.awt.event.ActionListener#actionPerformed(
     * java.awt.event.ActionEvent)
     */
    @Override
    public void actionPerformed( ActionEvent ae )
    {
      // The lock keeps resetBlink on the paint thread from changing the counter while a step is
      // drawn.
      synchronized ( blinkLock )
      {
        Graphics g = view.getClientArea().getGraphics();
        if ( g == null )
        {
          return;
        }

        CGraphics2D g2 = Graphics2DFactory.createGraphics2D( g );
        try
        {
          g2.setBackground( view.getBackground() );
          g2.setStroke( Graphics2DFactory.createBasicStroke( 3.0F ) );
          // In XOR mode each rectangle can be erased by drawing it again. The steps run in pairs
          // of equal size, so each size is drawn twice and wiped out.
          g2.setXORMode( XOR_COLOR );
          // Integer division gives half-sizes of 24, 24, 18, 18, 12, 12 over the six steps.
          int size = PULSE_BASE_SIZE - ( blinkCount / 2 )
              * PULSE_SIZE_STEP;
          for ( int i = 0; i < ranges.length; i++ )
          {
            PAN_CtlPoint center = ranges[i].center();
            g2.drawRect( center.x - size, center.y - size,
                2 * size, 2 * size );
          }
          blinkCount++;
          if ( blinkCount >= PULSE_STEP_COUNT )
          {
            // After the sixth step the timer stops itself and the counter goes back to zero for
            // the next pulse.
            blinkTimer.stop();
            blinkTimer = null;
            resetBlink();
          }
        }
        finally
        {
          g2.dispose(); // Clean up
        }
      }
    }  //  public void actionPerformed( ActionEvent ae )
  }  //  class BlinkListener implements ActionListener
}  //  public class HighlightRenderer extends CmfRenderer
