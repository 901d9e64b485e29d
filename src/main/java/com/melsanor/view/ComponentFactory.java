package com.melsanor.view;

import com.melsanor.jvue3d.gl.RenderPanel;
import com.melsanor.util.Renderable;

import java.awt.Canvas;
import java.awt.Component;

/**
 * Create a rendering component for a view.
 */
public class ComponentFactory
{
  /**
   * Create a component of the model.
   * 
   * @param parent The parent component
   * @param rendition The rendition we want the component to
   * render
   * @param isCanvas True if we need a canvas, false otherwise. A canvas
   * is only created if the parent is null or a Canvas.
   * @return The created component
   */
  public static Component createComponent( Component parent, 
      Renderable rendition, boolean isCanvas )
  {
    if ( parent != null )
    {
      // A canvas is made only when the parent is null or is itself a Canvas. Any other parent
      // forces a RenderPanel.
      isCanvas &= parent instanceof Canvas;
    }
    if ( isCanvas )
    {
      return new com.melsanor.jvue3d.gl.RenderCanvas( parent, rendition );
    }
    return new RenderPanel( parent, rendition );
  }
}  //  public class ComponentFactory
