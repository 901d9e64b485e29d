package com.melsanor.designer;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.markupbean.DMSAttributeSpec;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.MouseEvent;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

import javax.swing.SwingConstants;
import javax.swing.event.MouseInputAdapter;

/**
* A class to draw an outline around an attribute. The outline will allow the
* user to resize the attribute.
*/
public class AttributeOutline extends MouseInputAdapter
{
	/** The color to use when filling the bounds indicator */
	public static final Color FILL_COLOR = new Color( 0, 0, 0, 100 );
	/** The color to user when drawing the bounds outline */
	public static final Color BORDER_COLOR = Color.BLACK;
	/** The string representation of percentages is going to be based on this
	 * pattern */
	private static final DecimalFormat DECIMAL_FORMAT = 
		new DecimalFormat( "#.#####", new DecimalFormatSymbols( Locale.US ) );
	/** The smallest width or height that the attribute is allowed to be */
	private static final int MIN_ATTR_SIZE = 20;
	
	/** The size that the area around the attribute rectangle is allowed for 
	 * resizing */
	public static final int INSETS_SIZE = 8;
	/** The size, in all directions, of each resize handle */
	public static final int HANDLE_SIZE = 4;

	/** The locations of the resize handles */
	private static final int LOCATIONS[] =
	{
		SwingConstants.NORTH, SwingConstants.SOUTH, SwingConstants.WEST,
		SwingConstants.EAST, SwingConstants.NORTH_WEST, SwingConstants.NORTH_EAST, 
		SwingConstants.SOUTH_WEST, SwingConstants.SOUTH_EAST
	};
	
	/** The cursors that match up with the locations above */
	private static final int CURSORS[] =
	{
		Cursor.N_RESIZE_CURSOR, Cursor.S_RESIZE_CURSOR, Cursor.W_RESIZE_CURSOR,
		Cursor.E_RESIZE_CURSOR, Cursor.NW_RESIZE_CURSOR, Cursor.NE_RESIZE_CURSOR,
		Cursor.SW_RESIZE_CURSOR, Cursor.SE_RESIZE_CURSOR
	};
	
	/** The currently active resize cursor */
	private int m_activeCursor = Cursor.DEFAULT_CURSOR;
	/** The last seen location of the mouse */
	private Point m_lastCursorPosistion = null;
	/** The screen pane */
	private final IntellistampDesignerView.DisplayPane m_display;

	
	/**
	 * Create the outline object.
	 * @param toAttach The display to attach to
	 */
	public AttributeOutline( IntellistampDesignerView.DisplayPane toAttach )
	{
		// Registers itself for both press/release and motion events; dragging and cursor feedback
		// depend on the motion listener as well as the plain mouse listener.
		m_display = toAttach;
		m_display.addMouseListener( this );
		m_display.addMouseMotionListener( this );
	}
	
	/* Access the primary objects */
	
	
	/**
	 * @return The currently drawn attribute
	 */
	private final DMSAttributeSpec getAttribute()
	{
		return m_display.getAttribute();
	}

	
	/**
	 * @return The display pane that this outline is being drawn in
	 */
	private final IntellistampDesignerView.DisplayPane getRoot()
	{
		return m_display;
	}

	
	private final void setCursor( Cursor toSet )
	{
		m_display.getRoot().setCursor( toSet );
	}
	
	
	private final boolean hasFocus()
	{
		return m_display.hasFocus();
	}
	
	
	private final void requestFocus()
	{
		m_display.requestFocus();
	}
	
	
	private final void repaint()
	{
		m_display.repaint( 100L );
	}
	
	
	/**
	 * @return The bounding rectangle of the display pane
	 */
	private final Rectangle getDisplayBounds()
	{
		return m_display.getBounds();
	}
	

	/**
	 * Determine the current screen bounds of the attribute.
	 * @return the current bounds of the attribute
	 */
	private final Rectangle getBounds()
	{
		DMSAttributeSpec attr = getAttribute();
		Rectangle display = getDisplayBounds();
		// The display bounds are rescaled in place before use, so the attribute rectangle is
		// computed against the scaled metafile area rather than the raw pane size.
		m_display.applyIsotrpicMetafileScale( display );
		if( attr != null && display != null )
		{
			return IntellistampDesignerView.getAttributeBounds( display, attr );
		}
		return null;
	}

	
	/**
	 * @return True if the attribute is allowed to be resized
	 */
	private final boolean isResizable()
	{
		DMSAttributeSpec attr = getAttribute();
		if( attr != null )
		{
			// An attribute counts as resizable only when it carries a text size; without one,
			// drags can still move it but never resize it.
			PAN_CtlPoint textSize = attr.getTextSize( null );
			return textSize != null;
		}
		return false;
	}
	
	
	public void paint( Graphics g )
	{
		Rectangle bounds = getBounds();
		if( bounds != null )
		{
			boolean resizable = isResizable();
			Color oldColor = g.getColor();
			
			// The fill colour has alpha 100 of 255, so the attribute stays visible beneath a
			// darkened overlay. The caller's colour is restored afterwards.
			g.setColor( FILL_COLOR );
			g.fillRect( bounds.x, bounds.y, bounds.width, bounds.height );
			paint( g, bounds, resizable );
	
			g.setColor( oldColor );
		}
	}


	/**
	 * Determine what type of cursor should be used at the given location.
	 * @param mouseLocation The location of the mouse cursor
	 * @return The type of cursor to use at the given location
	 */
	private final int getCursor( Point mouseLocation )
	{
		Rectangle bounds = getBounds();
		if( bounds != null )
		{
			// The probe square is 8 by 8 and centred on the mouse, reaching 4 pixels each way.
			// Handles that stick out up to 4 pixels past the bounds are still found.
			Rectangle shapeCheck = 
				new Rectangle( mouseLocation.x - HANDLE_SIZE, 
								mouseLocation.y - HANDLE_SIZE, INSETS_SIZE, INSETS_SIZE );
	
			if( bounds.intersects( shapeCheck ) )
			{
				return getCursor( mouseLocation, bounds, isResizable() );
			}
		}
		return Cursor.DEFAULT_CURSOR;
	}


	@Override
	public void mouseMoved( MouseEvent e )
	{
		setCursor( Cursor.getPredefinedCursor( getCursor( e.getPoint() ) ) );
	}

	
	@Override
	public void mouseExited( MouseEvent e )
	{
		setCursor( Cursor.getDefaultCursor() );
	}
	
	
	@Override
	public void mousePressed( MouseEvent e )
	{
		Point p = e.getPoint();
		m_lastCursorPosistion = p;
		getRoot().selectAttribute( p, INSETS_SIZE );
		// The cursor chosen at press time fixes the drag mode until the next press. Pressing
		// outside the attribute gives DEFAULT_CURSOR, which makes later drags do nothing.
		m_activeCursor = getCursor( p );
		repaint();
	}


	/**
	 * @see javax.swing.event.MouseInputListener#mouseDragged(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseDragged( MouseEvent e )
	{
		Rectangle oldBounds = getBounds();
		if( oldBounds == null )
		{
			return;
		}
		
		Rectangle newBounds = null;
		if( m_lastCursorPosistion != null )
		{
			// The deltas are measured from the previous drag event, not from the press point, so
			// each event applies only its own movement. The last position is updated before the
			// size checks, so movement lost to a rejected resize is not carried forward.
			int xDiff = e.getX() - m_lastCursorPosistion.x;
			int yDiff = e.getY() - m_lastCursorPosistion.y;
			m_lastCursorPosistion = e.getPoint();
			
			switch( m_activeCursor )
			{
			case Cursor.MOVE_CURSOR:
				newBounds = new Rectangle( oldBounds );
				newBounds.translate( xDiff, yDiff );
				break;
			// Each resize case first checks that the new width and height stay at or above
			// MIN_ATTR_SIZE. If a check fails, newBounds stays null and the attribute is left
			// unchanged for this event. Dragging a west or north edge moves the origin by the
			// delta and shrinks the size by the same amount, so the opposite edge stays fixed.
			case Cursor.SW_RESIZE_CURSOR:
				if( oldBounds.width - xDiff >= MIN_ATTR_SIZE 
						&& oldBounds.height + yDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x + xDiff, oldBounds.y, 
												oldBounds.width - xDiff,
												oldBounds.height + yDiff );
				}
				break;
			case Cursor.SE_RESIZE_CURSOR:
				if( oldBounds.width + xDiff >= MIN_ATTR_SIZE 
						&& oldBounds.height + yDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x, oldBounds.y, 
												oldBounds.width + xDiff,
												oldBounds.height + yDiff );
				}
				break;
			case Cursor.NW_RESIZE_CURSOR:	
				if( oldBounds.width - xDiff >= MIN_ATTR_SIZE 
						&& oldBounds.height - yDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x + xDiff, oldBounds.y + yDiff, 
												oldBounds.width - xDiff,
												oldBounds.height - yDiff );
				}
				break;
			case Cursor.NE_RESIZE_CURSOR:
				if( oldBounds.width + xDiff >= MIN_ATTR_SIZE 
						&& oldBounds.height - yDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x, oldBounds.y + yDiff, 
												oldBounds.width + xDiff,
												oldBounds.height - yDiff );
				}
				break;
			case Cursor.W_RESIZE_CURSOR:
				if( oldBounds.width - xDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x + xDiff, oldBounds.y, 
												oldBounds.width - xDiff,
												oldBounds.height );
				}
				break;
			case Cursor.E_RESIZE_CURSOR:
				if( oldBounds.width + xDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x, oldBounds.y, 
												oldBounds.width + xDiff,
												oldBounds.height );
				}
				break;
			case Cursor.N_RESIZE_CURSOR:
				if( oldBounds.height - yDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x, oldBounds.y + yDiff, 
												oldBounds.width,
												oldBounds.height - yDiff );
				}
				break;
			case Cursor.S_RESIZE_CURSOR:
				if( oldBounds.height + yDiff >= MIN_ATTR_SIZE )
				{
					newBounds = new Rectangle( oldBounds.x, oldBounds.y, 
												oldBounds.width,
												oldBounds.height + yDiff );
				}
				break;
			default:
				break;
			}
			
			setCursor( Cursor.getPredefinedCursor( m_activeCursor ) );

			
			// Make any changes to the attribute
			DMSAttributeSpec attr = getAttribute();
			Rectangle display = getDisplayBounds();
			m_display.applyIsotrpicMetafileScale( display );
			if( newBounds != null && attr != null )
			{
				PAN_CtlPoint location = attr.getLocation( null );
				if( location != null )
				{
					// We need to set the location to be a percentage of
					// the entire size of the metafile!
					PAN_CtlPoint curr = 
						new PAN_CtlPoint( newBounds.x - oldBounds.x, 
											newBounds.y - oldBounds.y );
					// Pixel changes become fractions of the display size. For example, a move of
					// 30 pixels across a 600 pixel wide display adds 0.05 to location.x.
					curr.scale( 1.0 / display.width, 1.0 / display.height );
					location.translate( curr );

					// Round the location to the precision of DECIMAL_FORMAT
					location.x = Double.valueOf( DECIMAL_FORMAT.format( location.x ) );
					location.y = Double.valueOf( DECIMAL_FORMAT.format( location.y ) );

					attr.setLocation( location );
				}
				
				PAN_CtlPoint textSize = attr.getTextSize( null );
				if( textSize != null )
				{
					// We need to set the size to be a percentage of
					// the entire size of the metafile!
					PAN_CtlPoint curr = 
						new PAN_CtlPoint( newBounds.width - oldBounds.width, 
											newBounds.height - oldBounds.height );
					// Size changes are converted into fractions of the display in the same way as
					// the location, so both stay in metafile-relative units.
					curr.scale( 1.0 / display.width, 1.0 / display.height );
					textSize.translate( curr );

					// Round the size to the precision of DECIMAL_FORMAT
					textSize.x = Double.valueOf( DECIMAL_FORMAT.format( textSize.x ) );
					textSize.y = Double.valueOf( DECIMAL_FORMAT.format( textSize.y ) );

					attr.setTextSize( textSize );
				}

				getRoot().updateAttributePane();
			}
		}
	}
	

	/**
	 *
	 * @see javax.swing.event.MouseInputListener#mouseReleased(java.awt.event.MouseEvent)
	 */
	@Override
	public void mouseReleased( MouseEvent e )
	{
		// With the last position cleared, a drag event that arrives without a preceding press
		// changes nothing.
		m_lastCursorPosistion = null;
	}


	/**
	 * Draw an outline for the given rectangle.
	 * @param g The graphics object to draw with
	 * @param bounds The location of the entire rectangle
	 * @param resizable If true then draw the resize handles
	 */
	public void paint( Graphics g, Rectangle bounds, boolean resizable )
	{
		g.setColor( BORDER_COLOR );
		g.drawRect( bounds.x, bounds.y, bounds.width, bounds.height );
		
		if( resizable )
		{
			for( int i = 0; i < LOCATIONS.length; ++i )
			{
				Rectangle location = 
					getLocationRectangle( bounds, LOCATIONS[ i ] );
				g.setColor( Color.WHITE );
				// The fill and border are one pixel smaller than the handle, so the border's right
				// and bottom edges stay inside the handle rectangle.
				g.fillRect( location.x, location.y, location.width - 1, location.height - 1 );
				g.setColor( BORDER_COLOR );
				g.drawRect( location.x, location.y, location.width - 1, location.height - 1 );
			}
		}
	}


	/**
	 * Determine which cursor should be drawn over the given point based on
	 * the given rectangle bounds.
	 * @param point The mouse location
	 * @param bounds The bounds of the attribute
	 * @param resizable True if the attribute is resizable
	 * @return The cursor type to draw under the given point
	 */
	public int getCursor( Point point, Rectangle bounds, boolean resizable )
	{
		if( resizable )
		{
			// Check for resize locations
			for( int i = 0; i < LOCATIONS.length; ++i )
			{
				Rectangle location = 
					getLocationRectangle( bounds, LOCATIONS[ i ] );
				if( location.contains( point ) )
				{
					return CURSORS[ i ];
				}
			}
		}
		
		// Any point over the attribute that is not on a handle gives a move cursor.
		return Cursor.MOVE_CURSOR;
	}
	
	
	/**
	 * Determine the bounding rectangle for the resize handles on the given
	 * location side of the rectangle. The location should be one of the
	 * values of the SwingConstants class.
	 * 
	 * @param rectBounds The bounds of the rectangle to create handles for
	 * @param location The location on the rectangle to draw with
	 * @return The bounds of the handle for the specified location
	 */
	private Rectangle getLocationRectangle( Rectangle rectBounds, int location )
	{
        int x = 0, y = 0;
        switch( location )
        {
            case SwingConstants.NORTH:
                // The x and y here are the handle's top-left corner, and the handle is
                // HANDLE_SIZE*2 wide. A corner handle therefore straddles its corner point by 4
                // pixels each way, while the north, south, east and west handles start at the
                // midpoint instead of centring on it. An unrecognised location gives a handle at
                // 0,0.
                x = rectBounds.x + rectBounds.width / 2;
                y = rectBounds.y - HANDLE_SIZE;
                break;
            case SwingConstants.SOUTH:
            	x = rectBounds.x + rectBounds.width / 2;
                y = rectBounds.y + rectBounds.height - HANDLE_SIZE;
                break;
            case SwingConstants.WEST:
                x = rectBounds.x - HANDLE_SIZE;
                y = rectBounds.y + rectBounds.height / 2;
                break;
            case SwingConstants.EAST:
            	x = rectBounds.x + rectBounds.width - HANDLE_SIZE;
                y = rectBounds.y + rectBounds.height / 2;
                break;
            case SwingConstants.NORTH_EAST:
                x = rectBounds.x + rectBounds.width - HANDLE_SIZE;
                y = rectBounds.y - HANDLE_SIZE;
                break;
            case SwingConstants.NORTH_WEST:
                x = rectBounds.x - HANDLE_SIZE;
                y = rectBounds.y - HANDLE_SIZE;
                break;
            case SwingConstants.SOUTH_EAST:
                x = rectBounds.x + rectBounds.width - HANDLE_SIZE;
                y = rectBounds.y + rectBounds.height - HANDLE_SIZE;
                break;
            case SwingConstants.SOUTH_WEST:
                x = rectBounds.x - HANDLE_SIZE;
                y = rectBounds.y + rectBounds.height - HANDLE_SIZE;
                break;
            default:
                break;
        }
        return new Rectangle( x, y, HANDLE_SIZE * 2, HANDLE_SIZE * 2 );
	}
}
