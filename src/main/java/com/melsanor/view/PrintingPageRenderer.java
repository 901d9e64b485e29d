package com.melsanor.view;

import com.melsanor.core.RenderOptions;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Vue3DPage;
import com.melsanor.util.Messages;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.geom.AffineTransform;
import java.util.Vector;

/**
 * Renderer that prints a 3D page and notifies render listeners after
 * rendering.
 */
public class PrintingPageRenderer extends com.melsanor.jvue3d.gl
.ModelGLRenderer 
	implements OverlayRendition
{
  /**
   * The listeners to post rendering stage.
   */
  private Vector renderListeners = new Vector();
  
	public PrintingPageRenderer(final Vue3DPage vue3dPage,  
      final Component component )
	{
		super( vue3dPage, component );
	}

	@Override
	public boolean isEnabled()
	{
	  // The enabled state is whatever refreshing the GL context reports, so the context is
	  // refreshed on every call.
	  return super.refreshContext();
	}
	
	
	@Override
	public boolean isInteractive()
	{
	  return true;
	}
	
	  /**
	   * Renders the 3D page into the graphics when printing.
	   * @param g The graphics context
	   * @param opt The render options
	   * @param layer The 3D page to print
	   * @return code int status of the rendition
	   */
	  @Override
	  public int renderModel( final Graphics g, RenderOptions opt, 
	      final com.melsanor.model.Layer layer )
	  throws InterruptedException
	  {
	    // Only printing renders anything here. Every other call returns 3 without drawing.
	    if ( opt.isPrinting() )
	    {
	      final Graphics2D g2 = (Graphics2D) g;
	      final AffineTransform saveXform = g2.getTransform();
	      //  The 3d page.
	      
	      Vue3DPage page = (Vue3DPage) layer;
	      
	      try
	      {
	        this.lockRenderers( page );
	        
	        Rectangle dest = opt.getDestination().toRectangle();
	        // The graphics origin is moved to the destination, so the canvas renders at 0,0 at the
	        // destination size. The transform saved before is put back in finally.
	        g2.translate( dest.x, dest.y );
	        dest.x = 0;
	        dest.y = 0;
	        //  resize the canvas and its window to the destination size
	        Rectangle fit = this.getCanvas().getBounds();
	        if ( fit.width != dest.width || fit.height != dest.height )
	        {
	          Component parent = this.getCanvas().getParent();
	          if ( ! (parent instanceof Window) )
	          {
	            // The nearest enclosing Window is resized along with the canvas so that the GL
	            // surface can actually reach the print size.
	            while ( parent != null && ! (parent instanceof Window) )
	            {
	              parent = parent.getParent();
	            }
	          }
	          if ( parent instanceof Window )
	          {
	          ((Window)parent).setBounds( 0, 0, dest.width, dest.height );
	          }
	          this.getCanvas().setBounds( 0, 0, dest.width, dest.height );
	        }
	        page.setClientRect( dest );
	        page.setViewExtents( opt.getSource() );
	        // The strategies and context are updated twice before rendering.
	        for ( int i = 0; i < 2; i++ )
	        {
	          page.getStrategies().applyFilters( false );
	          page.getContext().reload(false);
	        }
	        super.render( g, opt, page );
	      }
	      catch ( Exception e )
	      {
	        // Errors are logged and not thrown, so the print job still receives 3.
	        Messages.error( "Error while printing 3D page.", e );
	      }
	      finally
	      {
	        g2.setTransform( saveXform );
	        this.unlockRenderers( page );
	      }
	    }
	    return 3;
	  }	
  
  /**
   * Not used. But has to be overridden.
   * @return code int status of the rendition
   * @see com.melsanor.view.OverlayRendition#passThrough(Graphics,
   * RenderOptions, com.melsanor.model.Layer, int)
   */
  @Override
  public int passThrough( Graphics g, RenderOptions opt, 
      com.melsanor.model.Layer layer, int inCode )
      throws InterruptedException
  {
    return inCode;
  }
  
  
  /**
   * Notifies the registered render listeners after rendering.
   * 
   * @see com.melsanor.jvue3d.gl.ModelGLRenderer#onPostRender()
   */
  @Override
  protected void onPostRender()
  {
    for ( int i = 0; i < renderListeners.size(); i++ )
    {
      RenderListener listener = (RenderListener) renderListeners
          .elementAt( i );
      listener.afterRender();
    }
  }
  
  /**
   * Registers a listener to be notified post rendering the model 
   * board.
   * 
   * @param listener registerred as a listener
   */
  public void renderStencilOutline( RenderListener listener )
  {
    renderListeners.addElement( listener );
  }
  
  /**
   * Unregisters a listener to be notified post rendering the model 
   * board.
   * 
   * @param listener unregisterred as a listener
   */
  public void renderLabels( RenderListener listener )
  {
    // Despite the name, this only removes the listener. renderStencilOutline adds it.
    renderListeners.removeElement( listener );
  }  //  public void renderLabels( RenderListener listener )
  /**
	   * @param newPage the page to be rendered
	   * @return The page model of the document's active page if that
	   * page has the same index as the given page, null otherwise
	   */
	  private Vue3DPage findSharedModel( final Vue3DPage newPage )
	  {
	    Vue3DPage result = null;
	    final Document2 doc = newPage.getContext().getDocument();
	    if ( doc != null )
	    {
	      final DocumentPage dp = doc.getCurrentPage();
	      if ( dp != null )
	      {
	        // The active page's model is shared only when it shows the same page index as the page
	        // being printed.
	        if ( dp.getPageIndex() == newPage.getContext().getPageIndex() )
	        {
	          result = (Vue3DPage) dp.getPageModel();
	        }
	      }
	    }
	    return result;
	  }
	  
	  /**
	   * Called before rendering, this method locks the renderers of
	   * the given page and of its shared model, if any.
	   *
	   * @param model the page to be rendered
	   */
	  private void lockRenderers( final Vue3DPage model )
	  {
	    final Vue3DPage sharedModel = findSharedModel( model );
	    if ( sharedModel != null )
	    {
	      // Both the shared model and the page are locked, and unlock releases both of them.
	      sharedModel.getStrategies().stop();
	    }
	    model.getStrategies().stop();
	  }

	  /**
	   * Called after rendering to unlock the renderers
	   *
	   * @param model the page that was rendered
	   */
	  private void unlockRenderers( final Vue3DPage model )
	  {
	    final Vue3DPage sharedModel = findSharedModel( model );
	    if ( sharedModel != null )
	    {
	      sharedModel.getStrategies().resume();
	      model.getStrategies().resume();
	    }
	    else
	    {
	      model.getStrategies().resume();
	    }	    
	  }	
}  //  public class PrintingPageRenderer extends ModelGLRenderer
