package com.melsanor.view;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Line;
import com.melsanor.core.PAN_Overlay;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.job.SafelyStopableThread;
import com.melsanor.model.OverlayEntry;
import com.melsanor.model.OverlayPage;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.event.VueModelEvent;

import java.awt.Color;
import java.awt.Component;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Rectangle;
import java.awt.image.BufferedImage;
import java.awt.image.WritableRaster;

/**
 * Renderer for raster files. It draws the image of a page or of an
 * overlay.
 */
public class ImageRenderer2 implements OverlayRendition
{

  /**
   * To protect same file from being opened and drawn at same time.
   */
  private Object lock = new Object();
  
  
  /**
   * Image reference. It is initialized in renderModelImage()
   */
  private Image image = null;
 
  /**
   * @return Mutex for access to the common image resource.
   * @see #renderModel(Graphics, RenderOptions, 
   * com.melsanor.model.Layer)
   */
  protected Object getLock()
  {
    // Both page and overlay rendering hold this lock around the shared image field, which stays
    // set only between loading it and drawing it.
    return this.lock;
  }
  
  /**
   * Draw the file image to graphics method. 
   * Returns drawing status.
   * 
   * @param g The graphics context to draw to
   * @param opt The current render options. If fillBackground is
   * true then the image is drawn over getBackgroundColor().
   * @param model the model to be painted
   * @return 3 when done or 0 if drawing the image failed.
   * @exception InterruptedException whenever loading the image
   * is interrupted
   */
  @Override
  public int renderModel( final Graphics g, final RenderOptions opt, 
      final com.melsanor.model.Layer model )
  throws InterruptedException
  {
    if ( model instanceof OverlayEntry )
    {      
      return renderOverlay( g, opt, (OverlayEntry) model );
    }
    else
    {
      try
      {
        synchronized ( getLock() )
        {
          OverlayPage ov = (OverlayPage) model;
          PAN_CtlRange dest = opt.getDestination();
          
          // For files of type 2 the destination corners are sorted first, so that the draw
          // position taken from dest.min is the top-left corner.
          if ( ov.getContext().getDocument().getDocumentInfo().getType() == 2 )
          {
            dest.sortpoints();
            opt.setDestination(dest);
          }
          
          this.renderModelImage( ov, opt );
   
           if ( this.image != null )
          {
            int x = (int) Math.rint( dest.min.x );
            int y = (int) Math.rint( dest.min.y );
            Color color = null;
            if ( opt.fillBackground() )
            {
              color = opt.getBackgroundColor();
            }
            boolean drawSuccess = true;
            synchronized ( opt.getImageLock() )
            {
              drawSuccess = g.drawImage( image, x, y, color, null);
            }
            // The image is flushed and the field cleared after every draw, so each render loads it
            // again and nothing is held between passes.
            this.image.flush();
            this.image = null;
            if ( !drawSuccess )
            {
              Messages.error( "Failed to draw Image !" );
              return 0;
            }
          }
          return 3;  
        }
      }
      catch ( VueRemoteException vre )
      {
        Messages
            .debugMsg( "Exception while loading image", vre );
        // As in HighlightRenderer, the remote failure is rethrown as an unchecked exception.
        throw new NullPointerException( "Error loading image" );
      }      
    }    
  }
 
  /**
   * @param opt The render options
   * @return the bounds of the destination mapped through the inverse
   * of the view transform.
   */
  private PAN_CtlRange computeClipRange( RenderOptions opt )
  {
    Transform2D transformMatrix = ViewTransform.computeTransform( opt );
    Transform2D rInverse = new Transform2D();
    transformMatrix.inverse( rInverse );
    PAN_CtlPolygon tempPoly = TransformUtil
        .transformRangeToPolygon( rInverse, opt
            .getDestination(), null );
    return new PAN_CtlRange( tempPoly.getBounds( null ) );
  }
  
  /**
   * Loads the image for this model into the image reference. On a
   * SafelyStopableThread the loading is run as an uninterrupted task.
   * 
   * @param opt The render options
   * @param ov OverlayPage to be rendered
   */
  private void renderModelImage( final OverlayPage ov, 
      final RenderOptions opt ) 
      throws InterruptedException, VueRemoteException
  {
    // A pending interrupt stops the load before it starts. Once the load is running inside the
    // uninterrupted task, it cannot be cut short.
    Thread currThread = Thread.currentThread();
    if (currThread.isInterrupted())
    {
      throw new InterruptedException("Image rendering interrupted");
    }
    else if ( currThread instanceof SafelyStopableThread )
    {
      /**
       * Keep track of the result of doing the task.
       */
      final ResultHolder result = new ResultHolder();
      final OverlayPage page = ov;
      final RenderOptions options = opt;
      
      /**
       * Create and do the task.
       */
      ( (SafelyStopableThread) currThread )
          .doUninterruptedTask( new Runnable()
      {
        @Override
        public void run()
        {
          try
          {
            //  run load image in uninterruptable thread
            result.value = page.loadImage( options );
          }
          catch ( VueRemoteException vre )
          {
            result.value = vre;
          }
          catch ( InterruptedException ie )
          {
            result.value = ie;
          }
          catch ( Exception e )
          {
            Messages.debugMsg( "Exception while loading image", e );
            throw new RuntimeException( "Error loading image" );
          }
        }
      } );
      
      // Checked exceptions cannot leave Runnable.run, so they are stored in the holder and thrown
      // again here on the calling thread.
      if ( result.value instanceof VueRemoteException )
      {
        throw ( (VueRemoteException) result.value );
      }
      if ( result.value instanceof InterruptedException )
      {
        throw ( (InterruptedException) result.value );
      }
      this.image = (Image) result.value;
    }
    else
    {
      this.image = ov.loadImage( opt );
    }
  }
  
  /**
   * Renders the overlay
   *
   * @param g The graphics context
   * @param opt The <code>RenderOptions</code> describing the rendition
   * @param oe An <code>OverlayEntry</code> that represents the model
   * getting rendered.
   * @return code int status of the rendition
   * @exception InterruptedException if interrupted during the
   * rendition
   */
  private int renderOverlay( final Graphics g, RenderOptions opt,
      final OverlayEntry oe ) throws InterruptedException
  {    
    try
    {
      double w = 0;
      double h = 0;
      synchronized ( getLock() )
      {
        PAN_Overlay ov = oe.getOverlay();
        opt.setOverlayShareID( ov.getShareID() );
        PAN_CtlRange range = computeClipRange( opt );
        
        Transform2D transform = new Transform2D( opt.getTransfrom() );
        Transform2D inverse = new Transform2D();
        transform.inverse( inverse );
        PAN_CtlRange realView = TransformUtil
            .transformRangeInto( inverse, range,
                new PAN_CtlRange() );
        realView = realView.intersection( ov.getSrcExtents() );
        
        PAN_CtlPolygon ready = new PAN_CtlPolygon(
            new PAN_CtlPoint[] { new PAN_CtlPoint( 0.0, 0.0 ),
                new PAN_CtlPoint( 1.0, 0.0 ),
                new PAN_CtlPoint( 1.0, 1.0 ),
                new PAN_CtlPoint( 0.0, 1.0 ) }, 4 );
        ready = new Transform2D( ov.getTransform() ).transform(
            ready, null );
        transform = ViewTransform.computeTransform( opt );
        ready = transform.transform( ready, ready );
        
        // The unit square is mapped through the overlay and view transforms. The overlay's
        // on-screen width w and height h are then measured as perpendicular distances between its
        // edges, which holds even when the overlay is rotated or sheared.
        PAN_CtlPoint v2 = ready.getPoint( 0 );
        PAN_CtlPoint v3 = ready.getPoint( 1 );
        PAN_CtlPoint v4 = ready.getPoint( 2 );
        PAN_CtlPoint v5 = ready.getPoint( 3 );
        
        PAN_Line line = new PAN_Line( v2, v3 );
        PAN_CtlPoint v6 = line.project( v4, null );
        line.setLine( v3, v4 );
        PAN_CtlPoint v7 = line.project( v5, null );
        w = v5.distanceFrom( v7 );
        h = v4.distanceFrom( v6 );
        
        // Returning 3 when the visible part is empty treats an overlay that is out of view as
        // done, without loading anything.
        if ( realView == null || realView.isEmpty() )
        {
          return 3;
        }
        // Only the visible part is loaded. For example, with w = 400 and half of the source width
        // visible, the image is 200 wide.
        double imageWidth = w
            * realView.width()
            / ov.getSrcExtents().width();
        double imageHeight = h
            * realView.height()
            / ov.getSrcExtents().height();
        
        opt.setSource( realView );
        opt.setDestination( new PAN_CtlRange( 0.0, 0.0,
            imageWidth, imageHeight ) );
        // The image is loaded without rotation or flip. Orientation comes only from the transform
        // built below.
        opt.setRotate( 0 );
        opt.setFlip( 0 );
        this.renderModelImage( (OverlayPage) oe.getInner(), opt );
        if ( this.image != null )
        {
            // This scales the image to unit size, offsets it to where the visible part sits inside
            // the source as fractions, and then applies the overlay and view transforms.
            Transform2D trans = new Transform2D(1.0 / w,
            0.0, 0.0, 1.0 / h );
          double dx = realView.min.x - ov.getSrcExtents().min.x;
          double dy = 0.0;
          // For type 2 files the vertical offset is measured from the top of the source.
          if ( ov.getFileInfo().getType() == 2 )
          {
            dy = ov.getSrcExtents().max.y - realView.max.y;
          }
          else
          {
              dy = realView.min.y - ov.getSrcExtents().min.y;
          }
  
          dx /= ov.getSrcExtents().width();
          dy /= ov.getSrcExtents().height();
          Transform2D tmp = new Transform2D();
          tmp.setOffset( dx, dy );
          trans.applyTransform( tmp );
          // When the page and the file have page heights of opposite sign, the unit square is
          // flipped vertically about its middle.
          if ( opt.getPageSize().height()
                  * ov.getFileInfo().getPageSize().height() < 0 )
          {
            HMatrix pict = HMatrix.IDENTITY();
            pict.translate( new PAN_CtlPoint( 0.0, 1.0 ), false );
            pict.scale( 1.0, -1.0, 1.0, false );
            Transform2D temp = new Transform2D( pict );
            trans.applyTransform( temp );
          }
          trans.applyTransform( new Transform2D( ov.getTransform() ) );
          trans.applyTransform( transform );
          
          Transform2D finalTransform = trans;
          CGraphics2D g2d = Graphics2DFactory.createGraphics2D( g );
          g2d.setTransform( finalTransform );
          Color bkg = opt.getBackgroundColor();
          Image scaledImage = image;
          // Flag bit 4 leaves out the background fill, so the overlay is drawn with no background
          // fill behind it.
          if ( ( ov.getFlags() & 4 ) != 0 )
          {
            bkg = null;
          }
          g2d.drawImage( scaledImage, 0.0, 0.0, bkg, opt.getComponent() );
          return 3;
        }
        return 3;
      }
    }
    catch ( VueRemoteException vre )
    {
      Messages.debugMsg("Exception while loading image", vre);
      throw new NullPointerException("Error loading image");
    }     
  }  
  
  /**
   * Sets clip bounds.
   * @param r clip bounds
   */
  @Override
  public void setClipBounds( Rectangle r )
  {
    return;
  }
  
  /**
   * Attaches to component.
   * @param comp Canvas to initialize for drawing.
   */
  @Override
  public void attachTo( Component comp )
  {
    return;
  }
  
  /**
   * Not used. But has to be overridden.
   * @see com.melsanor.view.OverlayRendition#onDetach()
   */
  @Override
  public void onDetach()
  {
    return;
  }
  
  /**
   * Make a color in a given image transparent.
   * 
   * @param im The image to use
   * @param color The color to be made transparent.
   * @return The color-filtered image
   */
  public Image makeColorTransparent( Image im, Color color )
  {
    //  create bufferedimage as an alpha-enabled image
    int height = im.getHeight( null ), 
            width = im.getWidth( null );
    // The image is copied into an ARGB buffer so that it has an alpha band to write. Only exact
    // RGB matches become fully transparent.
    BufferedImage image = new BufferedImage( width, height, 
        BufferedImage.TYPE_INT_ARGB );
    // draw the image into the image
    Graphics g = image.createGraphics();
    g.drawImage( im, 0, 0, null );
    g.dispose();
    int red = color.getRed(), 
            green = color.getGreen(), blue = color.getBlue();
    // now create mask to color with transparent version
    WritableRaster raster = image.getRaster();
    int[] alphaData;
    alphaData = new int[4];
    for ( int y = 0; y < height; y++ )
    {
      for ( int x = 0; x < width; x++ )
      {
        raster.getPixel( x, y, alphaData );
        if ( alphaData[0] == red && alphaData[1] == green
            && alphaData[2] == blue )
        {
          alphaData[3] = 0; // make alpha-channel transparent
          raster.setPixel( x, y, alphaData );
        } 
      }
    }
      
    return image;
  }

  /**
   * @see com.melsanor.view.OverlayRendition#isInteractive()
   */
  @Override
  public boolean isInteractive()
  {
    return false;
  }

  /**
   * @see com.melsanor.view.OverlayRendition#isEnabled()
   */
  @Override
  public boolean isEnabled()
  {
    return true;
  }

  /**
   * @see com.melsanor.view.OverlayRendition#acceptsEvent(
   * com.melsanor.vuebean.event.VueModelEvent)
   */
  @Override
  public boolean acceptsEvent( VueModelEvent vme )
  {
    return true;
  }

  /**
   * @see com.melsanor.view.OverlayRendition#passThrough(
   * Graphics, RenderOptions, com.melsanor.model.Layer, int)
   */
  @Override
  public int passThrough( Graphics g, RenderOptions opt, 
      com.melsanor.model.Layer layer, int code )
      throws InterruptedException
  {
    return code;
  }
  
  /**
   * This is a helper class used to synchronously 
   * return values from a task run in an uninterruptable thread.
   */
  private static class ResultHolder
  {
    /**
     * The result value.
     */
    private Object value = null;
  }  //  private static class ResultHolder
}  //  public class ImageRenderer2
