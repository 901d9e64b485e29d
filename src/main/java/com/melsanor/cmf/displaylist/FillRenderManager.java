/*
 * Chooses how closed shapes are filled: a FillSetting is turned into one of three renderers (flat
 * colour, repeating 8x8 hatch tile, or bitmap texture), which becomes the current renderer
 * returned by getRenderer. Callers run updateFill or applyWhiteFill first, then fetch the renderer
 * and call applyPaint, renderRect or renderArc on it. Each renderer is a single long-lived
 * instance, so each update overwrites the state left by the previous one. Colours are resolved
 * through the RecordRenderer passed to the constructor. The hatch renderer keeps a five-slot,
 * most-recently-used cache of generated tile paints and recycles the tile images of its oldest
 * slot.
 */
package com.melsanor.cmf.displaylist;

import com.melsanor.cmf.model.FillSetting;
import com.melsanor.core.PAN_Arc;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CPaint;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.meta.dib.DibImage;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.Line2D;
import java.awt.image.BufferedImage;
import java.util.LinkedList;
import java.util.List;
import java.util.ListIterator;

public class FillRenderManager
{
	/**
	 * Alpha 0, so a fill in this colour draws nothing; used as the fallback fill and to clear the
	 * transparent hatch tile.
	 */
	public static final Color TRANSPARENT = new Color(0, 0, 0, 0);

	private SolidFillRenderer	solidRenderer	= new SolidFillRenderer();
	private HatchFillRenderer	hatchRenderer	= new HatchFillRenderer();
	private DibFillRenderer		dibRenderer		= new DibFillRenderer();
	/**
	 * Starts as the solid renderer, whose initial colour has alpha 0, so before any update the
	 * current renderer reports itself transparent.
	 */
	private FillRenderer		renderer		= solidRenderer;

	private final RecordRenderer colorMixer;

	/**
	 * Built lazily on the first null setting and reused for every later null setting in either
	 * update method.
	 */
	FillSetting	defaultFill	= null;

	public FillRenderManager(RecordRenderer a_mixer)
	{
		colorMixer = a_mixer;
	}

	public FillRenderer getRenderer()
	{
		return renderer;
	}

	private void setSolidFill(FillSetting s, Color fill)
	{
		solidRenderer.setColorFill(s, fill);
		renderer = solidRenderer;
	}

	private void setHatchFill(FillSetting s, Color fore, Color back)
	{
		hatchRenderer.setFillSettings(s, fore, back);
		renderer = hatchRenderer;
	}

	private void setDibFill(FillSetting s, CGraphics2D g, byte linewidth)
	{
		dibRenderer.setFillSetting(s, g, linewidth);
		renderer = dibRenderer;
	}

	/**
	 * Tests in the order solid, pattern, bitmap, so the first matching kind wins. The foreground
	 * and fill colours are resolved with the flag true and the pattern background with false;
	 * otherwise all three resolutions get the same mode, width, highlight and monochrome
	 * arguments.
	 */
	public void updateFill(FillSetting s, int mode, boolean highlight, byte linewidth, CGraphics2D g, boolean monochrome)
	{
		if (s != null)
		{
			if (s.hasSolidColor())
			{
				FillSetting.SolidFill solid = s.getColorSettings();
				setSolidFill(s, colorMixer.resolveSpecialColor(solid.getColor(), mode, linewidth, highlight, true, monochrome));
			}
			else if (s.isPattern())
			{
				FillSetting.PatternFill pattern = s.getPatternSettings();
				setHatchFill(s,
					colorMixer.resolveSpecialColor(pattern.getForeground(), mode, linewidth, highlight, true, monochrome),
					colorMixer.resolveSpecialColor(pattern.getBackground(), mode, linewidth, highlight, false, monochrome));
			}
			else if (s.isBitmap())
			{
				setDibFill(s, g, linewidth);
			}
			else
			{
				// The current renderer is left as the previous call set it, so shapes keep the old
				// fill.
				Messages.debugMsg("RenderVisitor.updateColor: UNRECOGNIZED fill type!");
			}
		}
		else
		{
			// no setting: fall back to a transparent default fill
			if (defaultFill == null)
				defaultFill = FillSetting.createDefault();
			setSolidFill(defaultFill, TRANSPARENT);
		}
	}

	/**
	 * Ignores the kind of setting: a pattern or bitmap setting still becomes a solid white fill,
	 * and no mode, highlight or monochrome resolution is applied.
	 */
	public void applyWhiteFill(FillSetting s)
	{
		if (s != null)
		{
			setSolidFill(s, Color.WHITE);
		}
		else
		{
			// no setting: fall back to a transparent default fill
			if (defaultFill == null)
				defaultFill = FillSetting.createDefault();
			setSolidFill(defaultFill, TRANSPARENT);
		}
	}

	private static boolean debugEnabled = false;

	/**
	 * Non-static so subclasses can reach colorMixer and debugEnabled; spec keeps the setting last
	 * passed to the subclass's setter.
	 */
	public abstract class FillRenderer
	{
		private FillSetting spec = null;
		protected void setSpec(FillSetting s)
		{
			spec = s;
		}
		protected FillSetting getSpec() { return spec; }

		public abstract boolean isTransparent();
		public abstract void applyPaint(CGraphics2D g);

		/**
		 * Render method for rectangle
		 * @param g Graphics port to use
		 * @param rect rectangle to draw in logical coords.
		 * @param outline Color of border, null if none.
		 */
		public abstract void renderRect(CGraphics2D g, PAN_Rectangle rect, Color outline);
		public abstract void renderArc(CGraphics2D g, PAN_Arc arc, Color outline, boolean kGammaEnabled);
	}

	/**
	 * Holds only a colour; transparency is decided purely by its alpha.
	 */
	private class SolidFillRenderer extends FillRenderer
	{
		private Color color = new Color(0, true);

		private SolidFillRenderer()
		{
			super();
		}


		public void setColorFill(FillSetting s, Color fill)
		{
			super.setSpec(s);

			color = fill;

			if (debugEnabled)
				System.out.println("FillRenderManager.SolidFillRenderer.setFillSetting: solid clr=" +
						color + " A=" + color.getAlpha()
				);
		}

		public FillSetting.SolidFill getSolidSpec() { return getSpec().getColorSettings(); }

		@Override
		public boolean isTransparent() { return (color.getAlpha() == 0); }

		@Override
		public void applyPaint(CGraphics2D g)
		{
			g.setColor(color);
		}

		@Override
		public void renderRect(CGraphics2D g, PAN_Rectangle rect, Color outline)
		{
			if (debugEnabled)
				System.out.println("FillRenderManager.SolidFillRenderer.render(CGraphics2D, PAN_Rectangle,Color): rect =" + rect);

			Color fillClr = color;
			// When the fill and outline colours are equal, one fill call replaces fill plus draw,
			// with colorMixer deciding from the outline colour whether that fill is thickened. A
			// transparent fill skips this path even if outline matches, since equal colours would
			// then mean no visible fill.
			if (!isTransparent() && fillClr.equals(outline))
			{
				g.setColor(fillClr);
				g.fill(rect, colorMixer.isThickOutline(outline));
			}
			else
			{
				// The fill goes first so the outline is painted on top of it.
				if (!isTransparent())
				{
					g.setColor(fillClr);
					g.fill(rect);
				}
				if (outline != null)
				{
					g.setColor(outline);
					g.draw(rect);
				}
			}
		}

		@Override
		public void renderArc(CGraphics2D g, PAN_Arc arc, Color outline, boolean k)
		{
			Color fillClr = color;
			// Same choice as renderRect, but the boolean passed in is forwarded to the single fill
			// call unchanged instead of being asked of colorMixer.
			if (!isTransparent() && fillClr.equals(outline))
			{
				g.setColor(fillClr);
				g.fill(arc, k);
			}
			else
			{
				if (!isTransparent())
				{
					g.setColor(fillClr);
					g.fill(arc);
				}
				if (outline != null)
				{
					g.setColor(outline);
					g.draw(arc);
				}
			}
		}

	}
	private class HatchFillRenderer extends FillRenderer
	{
		private final int tileWidth = 8;
		private final int tileHeight = 8;

		private boolean transparent = true;

		private final Rectangle bounds;
		private final PatternCache cache;

		private final CPaint transparentPaint;
		private CPaint paint = null;

		/**
		 * A reusable line for drawing the one-pixel diagonals; it is not an outline colour, and
		 * its end points are reset before each draw.
		 */
		private Line2D outline = new Line2D.Float(0, 0, (float)(tileWidth-1), (float)(tileHeight-1));

		public HatchFillRenderer()
		{
			super();

			bounds = new Rectangle(0, 0, tileWidth, tileHeight);
			cache = new PatternCache(tileWidth, tileHeight);

			// Cleared to TRANSPARENT once here; this tile paint is shared by every fully
			// transparent or unrecognised hatch and is never put in the cache.
			BufferedImage img = new BufferedImage(tileWidth, tileHeight, BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = img.createGraphics();

			g.setBackground(TRANSPARENT);
			g.clearRect(0, 0, tileWidth, tileHeight);

			transparentPaint = Graphics2DFactory.createTexturePaint(img, bounds);

		}

		/**
		 * Alpha-weighted average of two colours. Example: opaque red and opaque blue give alpha
		 * 255, red = 255*255/511 = 127, blue = 127, so (127,0,127,255). The +1 keeps the divisor
		 * non-zero when both alphas are 0, giving black with alpha 0.
		 */
		private Color blend(Color c1, Color c2)
		{
			int alpha1 = c1.getAlpha();
			int alpha2 = c2.getAlpha();

			// generate new, averaged alpha
			int alpha = (alpha1 + alpha2)/2;

			int red   = (c1.getRed()    * alpha1 + c2.getRed()    * alpha2)/(2*alpha + 1);
			int green = (c1.getGreen()  * alpha1 + c2.getGreen()  * alpha2)/(2*alpha + 1);
			int blue  = (c1.getBlue()   * alpha1 + c2.getBlue()   * alpha2)/(2*alpha + 1);

			return new Color(red, green, blue, alpha);
		}

		/**
		 * A cache hit returns its stored paint at once. Otherwise a fully transparent pair gets
		 * the shared transparent paint, and any other pair is drawn into the oldest cache slot's
		 * image and stored back into that same slot.
		 */
		public void setFillSettings(FillSetting s, Color foreColor, Color backColor)
		{
			super.setSpec(s);

			FillSetting.PatternFill fs = s.getPatternSettings();

			// search cache for existing hatch
			PatternEntry entry = cache.find(fs, foreColor, backColor);

			if (entry != null)
			{
				// we've found an existing pattern!
				paint = entry.getPaint();
				transparent = false;

				return;
			}

			// transparent is cleared here on a cache miss. On a hit it is cleared above, since
			// only visible patterns are cached.
			transparent = false;

			if (foreColor.getAlpha() == 0 && backColor.getAlpha() == 0)
			{
				Messages.debugMsg("Transparent hatch fill -- foreground and background colours both 0 alpha");

				transparent = true;
				paint = transparentPaint;
				return;
			}

			// get oldest entry in pattern cache to recycle to re-use images
			entry = cache.getOldest();

			BufferedImage img = entry.getImage();

			// fully opaque colours can be drawn into the image without an alpha channel
			if (foreColor.getAlpha() == 255 && backColor.getAlpha() == 255)
			{
				img = entry.getOpaqueImage();
			}

			Graphics2D g = img.createGraphics();

			g.setBackground(backColor);
			g.clearRect(0, 0, tileWidth, tileHeight);

			g.setColor(foreColor);

			// Every style draws in tile coordinates 0..7, and the tile repeats edge to edge. Dense
			// variants usually add a second stroke 4 pixels away, halving the spacing; wide
			// variants make strokes 2 or 3 pixels thick.
			switch (fs.getStyle())
			{
				case 0: // horizontal lines
				{
					// A sparse horizontal hatch ignores isWide, and the vertical case below does
					// the same.
					if(!fs.isDense())
						g.fillRect(0,0,tileWidth,1);
					else if (!fs.isWide())
					{ // dense
						g.fillRect(0, 0, tileWidth, 1);
						g.fillRect(0, 4, tileWidth, 1);
					}
					else
					{
						g.fillRect(0, 0, tileWidth, 2);
						g.fillRect(0, 4, tileWidth, 2);
					}
					break;
				}

				case 1: // vertical lines
				{
					if(!fs.isDense())
						g.fillRect(0,0,1,tileHeight);
					else if (!fs.isWide())
					{ // dense
						g.fillRect(0, 0, 1, tileHeight);
						g.fillRect(4, 0, 1, tileHeight);
					}
					else
					{
						g.fillRect(0, 0, 2, tileHeight);
						g.fillRect(4, 0, 2, tileHeight);
					}
					break;
				}

				case 2: // backslash diagonals
				{
					// Wide diagonals are built from fillRect runs because a Line2D is one pixel
					// thick. In the sparse case rows 0..5 get 3 pixels each, and rows 6 and 7 wrap
					// around the right edge. Row 6 is pixels 6,7 plus 0, and row 7 is pixel 7 plus
					// 0,1, so every row stays 3 pixels wide across tile seams.
					if (fs.isWide())
					{
						if (fs.isDense())
						{ // dense
							for (int i = 0; i <= 2; i++)
							{
								g.fillRect(i, i, 2, 1);
								g.fillRect(i + 4, i, 2, 1);
							}
							g.fillRect(0, 3, 1, 1);
							g.fillRect(3, 3, 2, 1);
							g.fillRect(7, 3, 1, 1);
							for (int i = 4; i <= 6; i++)
							{
								g.fillRect(i - 4, i, 2, 1);
								g.fillRect(i, i, 2, 1);
							}
							g.fillRect(0, 7, 1, 1);
							g.fillRect(3, 7, 2, 1);
							g.fillRect(7, 7, 1, 1);
						}
						else
						{
							for (int i = 0; i <= 5; i++) 	// 3 wide
								g.fillRect(i, i, 3, 1);
							g.fillRect(6, 6, 2, 1);		// 2 wide
							g.fillRect(7, 7, 1, 1);		// 1 wide
							g.fillRect(0, 6, 1, 2);
							g.fillRect(1, 7, 1, 1);
						}
					}// 45 degree wide hatch
					else
					{
						// The two short lines (4,0)-(7,3) and (0,4)-(3,7) together form one
						// diagonal offset by 4 that crosses the tile edge.
						if (fs.isDense())
						{ // dense
							outline.setLine(0, 0, 7, 7);
							g.draw(outline);
							outline.setLine(4, 0, 7, 3);
							g.draw(outline);
							outline.setLine(0, 4, 3, 7);
							g.draw(outline);
						}
						else
						{
							outline.setLine(0, 0, 7, 7);
							g.draw(outline);
						}
					}// 45 degree pattern
					break;
				}

				// Mirror image of the backslash case. For example, the sparse wide run for row i
				// starts at 5-i instead of i, and rows 6 and 7 wrap around the left edge.
				case 3: // slash diagonals
				{
					if(fs.isWide())
					{
						if(fs.isDense())
						{ // dense
							for (int i = 0; i <= 2; i++)
							{
								g.fillRect(6 - i, i, 2, 1);
								g.fillRect(2 - i, i, 2, 1);
							}
							g.fillRect(0, 3, 1, 1);
							g.fillRect(3, 3, 2, 1);
							g.fillRect(7, 3, 1, 1);
							for (int i = 4; i <= 6; i++)
							{
								g.fillRect(10 - i, i, 2, 1);
								g.fillRect( 6 - i, i, 2, 1);
							}
							g.fillRect(0, 7, 1, 1);
							g.fillRect(3, 7, 2, 1);
							g.fillRect(7, 7, 1, 1);
						}
						else
						{
							for(int i = 0; i <= 5; i++)	// 3 wide
								g.fillRect(5 - i, i, 3, 1);
							g.fillRect(0, 6, 2, 1);		// 2 wide
							g.fillRect(0, 7, 1, 1);		// 1 wide
							g.fillRect(7, 6, 1, 2);
							g.fillRect(6, 7, 1, 1);
						}
					}// 45 degree wide hatch
					else
					{
						if(fs.isDense())
						{
							outline.setLine(0, 7, 7, 0);
							g.draw(outline);
							outline.setLine(0, 3, 3, 0);
							g.draw(outline);
							outline.setLine(4, 7, 7, 4);
							g.draw(outline);
						}
						else
						{
							outline.setLine(0, 7, 7, 0);
							g.draw(outline);
						}
					}// 45 degree pattern
					break;
				}

				case 4: // horizontal and vertical cross
				{
					g.fillRect(0, 0, tileWidth, 1);
					g.fillRect(0, 0, 1, tileHeight);
					if(fs.isDense())
					{
						g.fillRect(0, 4, tileWidth, 1);
						g.fillRect(4, 0, 1, tileHeight);
					}
					break;
				}

				// Two squares sit on the tile's diagonal, one in the top-left 4x4 quarter and one
				// in the bottom-right. Wide or dense adds pixels around each square in a colour
				// blended from foreground and background.
				case 5: // small squares
				{
					g.fillRect(0, 0, 1, 1);
					g.fillRect(3, 0, 1, 1);
					g.fillRect(1, 1, 2, 2);
					g.fillRect(0, 3, 1, 1);
					g.fillRect(3, 3, 1, 1);

					g.fillRect(4, 4, 1, 1);
					g.fillRect(7, 4, 1, 1);
					g.fillRect(5, 5, 2, 2);
					g.fillRect(4, 7, 1, 1);
					g.fillRect(7, 7, 1, 1);

					if (fs.isWide() || fs.isDense())
					{
						g.setColor(blend(foreColor, backColor));

						g.fillRect(1, 0, 2, 1);
						g.fillRect(4, 0, 1, 1);
						g.fillRect(7, 0, 1, 1);
						g.fillRect(0, 1, 1, 2);
						g.fillRect(3, 1, 1, 2);
						g.fillRect(1, 3, 2, 1);
						g.fillRect(4, 3, 1, 1);
						g.fillRect(7, 3, 1, 1);

						g.fillRect(0, 4, 1, 1);
						g.fillRect(3, 4, 1, 1);
						g.fillRect(5, 4, 2, 1);
						g.fillRect(4, 5, 1, 2);
						g.fillRect(7, 5, 1, 2);
						g.fillRect(0, 7, 1, 1);
						g.fillRect(3, 7, 1, 1);
						g.fillRect(5, 7, 2, 1);
					}
					break;
				}

				case 6: // short horizontal dashes
				{
					g.fillRect(0, 0, 4, 1);
					g.fillRect(4, 4, 4, 1);

					break;
				}

				case 7: // short vertical dashes
				{
					g.fillRect(0, 0, 1, 4);
					g.fillRect(4, 4, 1, 4);

					break;
				}

				case 8: // diagonal cross dots
				{

					g.fillRect(0, 0, 1, 1);
					g.fillRect(0, 4, 1, 1);

					if(fs.isDense())
					{ // dense
						g.fillRect(4, 0, 1, 1);
						g.fillRect(2, 2, 1, 1);
						g.fillRect(6, 2, 1, 1);
						g.fillRect(4, 4, 1, 1);
						g.fillRect(2, 6, 1, 1);
						g.fillRect(6, 6, 1, 1);
					}
					else
					{
						g.fillRect(4, 2, 1, 1);
						g.fillRect(4, 6, 1, 1);
					}

					break;
				}

				default:
				{ // unrecognized styles
					// The style is not cached, so the same style is rebuilt and logged again on
					// every call.
					Messages.error("Unrecognized hatch style!  Defaulting to empty hatch");
					transparent = true;
					paint = transparentPaint;
					return;
				}
			}// switch

			// The paint wraps the recycled image, and add moves its slot to the front as the most
			// recently used.
			paint = Graphics2DFactory.createTexturePaint(img, bounds);
			cache.add(fs, foreColor, backColor, paint);
		}

		public FillSetting.PatternFill getHatchSpec() { return getSpec().getPatternSettings(); }

		@Override
		public boolean isTransparent() { return transparent; }

		@Override
		public void applyPaint(CGraphics2D g)
		{
			g.setPaint(paint);
		}

		/**
		 * The tile paint is used even when transparent is true; in that case it is the cleared
		 * tile, so only the outline shows.
		 */
		@Override
		public void renderRect(CGraphics2D g, PAN_Rectangle rect, Color outline)
		{
			g.setPaint(paint);
			g.fill(rect);
			if (outline != null)
			{
				g.setColor(outline);
				g.draw(rect);
			}
		}

		@Override
		public void renderArc(CGraphics2D g, PAN_Arc arc, Color outline, boolean kGammaEnabled)
		{
			g.setPaint(paint);
			g.fill(arc);
			if (outline != null)
			{
				g.setColor(outline);
				g.draw(arc);
			}
		}

		private void dumpSettings(FillSetting.PatternFill fs, String title)
		{
			System.out.println(title + ":");
			System.out.println("    style=" + fs.getStyle());
			System.out.println("    backClr=" + Integer.toHexString(fs.getBackgroundRgb()) + " special=" + fs.getBackgroundMode());
			System.out.println("    foreClr=" + Integer.toHexString(fs.getForegroundRgb()) + " special=" + fs.getForegroundMode());
			System.out.println("    origin=" + fs.getOrigin());
			System.out.println("    isDense=" + fs.isDense());
			System.out.println("    isWide=" + fs.isWide());
		}

		/**
		 * Owns two images allocated once and overwritten whenever its slot is recycled. A style of
		 * UNSET marks a slot that has never been stored.
		 */
		private class PatternEntry
		{
			private static final int UNSET = -1;

			private int style = UNSET;
			private boolean dense = false;
			private boolean wide = false;
			private Color foreground = null;
			private Color background = null;
			private BufferedImage image = null;
			private BufferedImage opaqueImage = null;
			private CPaint paint = null;

			public PatternEntry(int width, int height)
			{
				super();
				style = UNSET;

				image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
				opaqueImage = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
			}

			public boolean matches(FillSetting.PatternFill fs, Color foreClr, Color backClr)
			{
				// The style > UNSET test short-circuits before the null colours of a never-stored
				// slot are touched. Two alpha-0 colours count as equal whatever their RGB values.
				boolean match = (style > UNSET) &&
					(style == fs.getStyle()) &&
					(dense == fs.isDense()) &&
					(wide == fs.isWide()) &&
					// re-use is allowed if
					// 	stored alpha = 0 && incoming color alpha == 0
					// 		-or-
					//	stored foreground equals incoming foreground
					(
						   (foreground.getAlpha() == 0 && foreClr.getAlpha() == 0)
						|| (foreground.equals(foreClr))
					) &&
					// same for background
					(
						   (background.getAlpha() == 0 && backClr.getAlpha() == 0)
						|| (background.equals(backClr))
					)
				;

				return match;
			}// matches

			public void store(FillSetting.PatternFill fs, Color foreColor, Color backColor, CPaint p)
			{
				style = fs.getStyle();
				dense = fs.isDense();
				wide = fs.isWide();
				foreground = foreColor;
				background = backColor;
				paint = p;
			}

			public BufferedImage getImage() { return image; }
			public BufferedImage getOpaqueImage() { return opaqueImage; }
			public CPaint getPaint() { return paint; }
		}// PatternEntry

		/**
		 * Five entries are allocated up front and the list is kept most-recently-used first. Since
		 * add always puts the stored entry at index 0 and takes its slot from the end, the filled
		 * entries are exactly the first size positions. For example, after two adds size is 2 and
		 * indices 2..4 are still UNSET.
		 */
		private class PatternCache
		{
			private static final int CAPACITY = 5;

			private int size = 0;

			private List entries = new LinkedList();

			public PatternCache(int width, int height)
			{
				for(int i = 0; i < CAPACITY; i++)
					entries.add(new PatternEntry(width, height));

				size = 0;
			}// ctor

			/**
			 * Look for pattern in cache, and move up to first position.
			 * @param fs Setting
			 * @param foreClr Foreground color
			 * @param backClr Background color
			 * @return matching entry, or null if none
			 */
			public PatternEntry find(FillSetting.PatternFill fs, Color foreClr, Color backClr)
			{
				// look for existing match in cache
				ListIterator it = entries.listIterator();

				// Only the filled prefix is scanned. After it.remove the method returns at once,
				// so the iterator is not used past the structural change.
				for (int i = 0; i < size; i++)
				{
					PatternEntry entry = (PatternEntry)it.next();

					if (entry.matches(fs, foreClr, backClr))
					{
						// pull entry out of list and put at front
						if(i != 0) // if it's the first entry, we don't have to move
						{
							it.remove();
							entries.add(0, entry);
						}

						return entry;
					}
				}

				return null;
			}// find

			public void add(FillSetting.PatternFill fs, Color foreClr, Color backClr, CPaint paint)
			{
				// Index 4 is always the least recently used slot, and the one getOldest handed
				// out.
				PatternEntry entry = (PatternEntry) entries.remove(CAPACITY - 1);
				entry.store(fs, foreClr, backClr, paint);
				entries.add(0, entry);

				// size stops at CAPACITY; later adds only recycle slots.
				if (size < CAPACITY) size++;
			}// add

			public PatternEntry getOldest()
			{
				return (PatternEntry) entries.get(CAPACITY - 1);
			}// getOldest
		}
	}// HatchFillRenderer

	/**
	 * Fills with a texture built from the setting's bitmap, anchored at the setting's origin.
	 */
	private class DibFillRenderer extends FillRenderer
	{
		private CPaint paint = null;

		private PAN_CtlPoint anchorPoint = new PAN_CtlPoint();
		private final Rectangle anchorRect = new Rectangle(0, 0, 0, 0);

		private DibFillRenderer()
		{
			super();
		}


		public void setFillSetting(FillSetting s, CGraphics2D g, byte linewidth)
		{
			super.setSpec(s);

			FillSetting.BitmapFill fs = s.getBitmapSettings();

			// The bitmap is chosen per line width, so the same setting can yield different images.
			DibImage dib = fs.getDib(linewidth);

			if (dib == null)
			{
				Messages.error("FillRenderManager.DIBFillRenderer.setFillSetting: " +
					"Failed to get DIB.  Defaulting to null paint." );

				// The renderer still becomes current and reports itself opaque, but applyPaint and
				// the render methods then pass a null paint.
				paint = null;
				return;
			}

			PAN_CtlPoint pt = fs.getOrigin();

			// set up the anchorRect that will be used to position the tile in the fill
			// anchor geometry does not provide width and height, so used DIB extents
			g.getTransform().transform(pt, anchorPoint);

			// Width and height are the bitmap's own size, so the texture repeats every bitmap
			// width by height starting from the transformed origin.
			anchorRect.setRect(anchorPoint.getX(), anchorPoint.getY(), dib.getWidth(), dib.getHeight());

			if (debugEnabled)
				System.out.println("FillRenderManager.DIBFillRenderer.setFillSetting:  anchor rect=" + anchorRect );

			// update the texture to use for future renderings
			paint = Graphics2DFactory.createTexturePaint(dib.getImage(), anchorRect);

		}// setFillSetting

		public FillSetting.BitmapFill getDibSpec() { return getSpec().getBitmapSettings(); }


		@Override
		public boolean isTransparent() { return false; }	// bitmap fills are always treated as opaque

		@Override
		public void applyPaint(CGraphics2D g)
		{
			g.setPaint(paint);
		}// applyPaint

		@Override
		public void renderRect(CGraphics2D g, PAN_Rectangle rect, Color outline)
		{
			if (debugEnabled)
				System.out.println("FillRenderManager.render(CGraphics2D, PAN_Rectangle, Color): rect="+rect);

			// The fill goes first so any outline is drawn over the texture.
			g.setPaint(paint);
			g.fill(rect);
			if (outline != null)
			{
				g.setColor(outline);
				g.draw(rect);
			}
		}

		@Override
		public void renderArc(CGraphics2D g, PAN_Arc arc, Color outline, boolean kGammaEnabled)
		{
			// The boolean argument is not used; the arc is always filled and outlined separately.
			g.setPaint(paint);
			g.fill(arc);
			if (outline != null)
			{
				g.setColor(outline);
				g.draw(arc);
			}
		}

	}// DibFillRenderer




}//FillRenderManager
