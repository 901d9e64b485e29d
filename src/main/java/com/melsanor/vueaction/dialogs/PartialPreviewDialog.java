package com.melsanor.vueaction.dialogs;

import com.melsanor.common.PrintMargins;
import com.melsanor.common.PrintOptions;
import com.melsanor.common.PrintProperties;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Rect;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.vueframe.VuePrinter;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;

/**
 * PartialPreviewDialog dialog displays
 * the scaled drawing area which will be distributed through
 * multiple tiles when printing with partial printing enabled.
 */
public class PartialPreviewDialog extends VueBasicDialog {
	/** Number of columns for the information text fields. */
	private static final int MAX_TEXT_COLUMNS = 30;
	/** Canvas that displays how the drawing area will be distributed
	 *  across the paper.
	 */
	private PreviewCanvas previewCanvas = null;
	/** The text field displays paper dimensions. */
	private CTextField paperSizeField = null;
	/** The text field displays complete set of printable area across
	 *  all pages.
	 */
	private CTextField printableAreaField = null;
	/** The text field displays area occupied by current drawing. */
	private CTextField drawingAreaField = null;
	/** Copy of the print properties passed to the dialog. */
	private PrintProperties printProperties = null;
	/** Number of tile columns and rows. */
	private Dimension tileDimensions = null;
	/** Cached combined drawing area of all tiles. */
	private PAN_Rectangle cachedDrawingArea = null;
	
	/** Labels for the buttons for this dialog. */
	private static final String[] buttonLabels = {"OK"};
	/**
	 * Create a new PartialPreviewDialog.
	 */
	public PartialPreviewDialog(Window win, PrintProperties printProperties) {
		// The single "OK" label gives the dialog one button, so it only dismisses and applies
		// nothing back.
		super(win, "PARTIALPREVIEW", buttonLabels, null, true);
		// Both the properties and their options are copied, so forcing scaling off below never
		// alters the caller's settings.
		this.printProperties = new PrintProperties(printProperties);
		PrintOptions printOptions = new PrintOptions(printProperties.getOptions());	
		this.printProperties.setOptions(printOptions);
		// The grid is read before the tile limit check; every later size and scale calculation
		// uses tileDimensions.
		tileDimensions = getTileGridSize();
		// When the grid exceeds the printer's tile limit, scaling is turned off and the preview
		// falls back to a single tile.
		if (tileDimensions.width * tileDimensions.height > createPrinter().getTileLimit()) {
			this.printProperties.getOptions().setScaling(0);
			tileDimensions = new Dimension(1, 1);
		}
	}
	/**
	 * A fresh printer is built from the dialog's own copy of the properties on every call, so it
	 * always reflects the forced scaling.
	 */
	private VuePrinter createPrinter() {
		VuePrinter printer = getFrame().getVueController().getPrinter(
			getPerformer(), printProperties);
		printer.setPage(getPerformer().getPage());
		return printer;
	}
	/**
	 * Build the dialog.
	 */
	protected void buildDialog() {
		super.buildDialog();
		CPanel mainPanel = GUIFactory.createPanel(new StackLayout(1, 5, 5, 5));
		mainPanel.setBorder(null);
		// Build preview panel
		previewCanvas = new PreviewCanvas();
		mainPanel.add(previewCanvas);
		// Build information panel
		CPanel infoPanel = GUIFactory.createPanel(new StackLayout(
			2, 15, 5, 5));
		infoPanel.setBorder(null);
		infoPanel.add((Component) GUIFactory.createLabel(getResource("PAPERSIZE")));
		paperSizeField = GUIFactory.createTextField();
		paperSizeField.setColumns(MAX_TEXT_COLUMNS);
		paperSizeField.setEditable(false);
		paperSizeField.setBackground(Color.lightGray);
		infoPanel.add((Component) paperSizeField);
		infoPanel.add((Component) GUIFactory.createLabel(getResource("PRINTABLEAREA")));
		printableAreaField = GUIFactory.createTextField();
		printableAreaField.setColumns(MAX_TEXT_COLUMNS);
		printableAreaField.setEditable(false);
		printableAreaField.setBackground(Color.lightGray);
		infoPanel.add((Component) printableAreaField);
		infoPanel.add((Component) GUIFactory.createLabel(getResource("DRAWINGAREA")));
		drawingAreaField = GUIFactory.createTextField();
		drawingAreaField.setColumns(MAX_TEXT_COLUMNS);
		drawingAreaField.setEditable(false);
		drawingAreaField.setBackground(Color.lightGray);
		infoPanel.add((Component) drawingAreaField);
		mainPanel.add((Component) infoPanel);
		addToCenter(mainPanel);
		// Runs after the canvas exists; the canvas constructor has already computed the drawing
		// area that this reuses from the cache.
		updateTextFields();
	}
	/**
	 * Update the text fields.
	 */
	private void updateTextFields() {
		// 0 = pixels, 1 = inches, 2 = millimeters
		int visibleUnits = getFrame().getProfile().getInteger("PrintOptions",
			"VisibleUnits", 1);
		// update the paper size field.
		PAN_CtlDimensions paperSize = getPaperDimensions2();
		// Paper dimensions are in inches; millimetres multiply by 25.4 and pixels assume 600 per
		// inch, so 8.5 inches shows as 5100 pixels.
		switch (visibleUnits) {
			case 1 :
				paperSizeField.setText(formatDouble(paperSize.getWidth()) + " x "
					+ formatDouble(paperSize.getHeight()) + " " + getResource("INCHES"));
				break;
			case 2 :
				paperSizeField.setText(formatDouble(25.4 * paperSize.getWidth()) + " x "
					+ formatDouble(25.4 * paperSize.getHeight()) + " " + getResource("MMS"));
				break;
			case 0 :
				paperSizeField.setText(formatDouble(600.0 * paperSize.getWidth()) + " x "
					+ formatDouble(600.0 * paperSize.getHeight()) + " " + getResource("PIXELS"));
				break;
		}
		// update the printable area field.
		PAN_Rectangle printableArea = getPrintableArea(paperSize);
		// The printable area is per tile, so it is multiplied by the grid size; two columns of 7.5
		// inches show as 15.
		switch (visibleUnits) {
			case 1 :
				printableAreaField.setText(formatDouble(
						tileDimensions.width * printableArea.getWidth(), 2) + " x "
					+ formatDouble(tileDimensions.height
						* printableArea.getHeight(), 2) + " " + getResource("INCHES"));
				break;
			case 2 :
				printableAreaField.setText(formatDouble(
						25.4 * tileDimensions.width * printableArea.getWidth(), 2) + " x "
					+ formatDouble(25.4 * tileDimensions.height
						* printableArea.getHeight(), 2) + " " + getResource("MMS"));
				break;
			case 0 :
				printableAreaField.setText(formatDouble(
						600 * tileDimensions.width * printableArea.getWidth(), 2) + " x "
					+ formatDouble(600 * tileDimensions.height
						* printableArea.getHeight(), 2) + " " + getResource("PIXELS"));
				break;
		}
		// update the drawing area field.
		PAN_CtlRange drawingRange = new PAN_CtlRange(getDrawingArea());
		double width = drawingRange.getWidth();
		double height = drawingRange.getHeight();
		// An empty range can yield NaN extents, which are shown as zero instead.
		if (Double.isNaN(width)) {
			width = 0.0;
		}
		if (Double.isNaN(height)) {
			height = 0.0;
		}
		switch (visibleUnits) {
			case 1 :
				drawingAreaField.setText(formatDouble(width, 2) + " x "
					+ formatDouble(height, 2) + " " + getResource("INCHES"));
				break;
			case 2 :
				drawingAreaField.setText(formatDouble(25.4 * width, 2) + " x "
					+ formatDouble(25.4 * height, 2) + " " + getResource("MMS"));
				break;
			case 0 :
				drawingAreaField.setText(formatDouble(600.0 * width, 2) + " x "
					+ formatDouble(600.0 * height, 2) + " " + getResource("PIXELS"));
				break;
		}
	}
	/**
	 * Returns the print options of the print properties
	 * the dialog works on.
	 */
	private PrintOptions getPrintOptions() {
		return printProperties.getOptions();
	}
	/**
	 * Returns the dimensions (in inches) of the paper, without
	 * taking margins into account.
	 */
	private PAN_CtlDimensions getPaperDimensions2() {
		PAN_CtlDimensions paperDimensions = getPrintOptions().getPaperDimensions();
		// The larger side is taken as the long edge regardless of how the paper size was stored.
		double paperDimensions0 = Math.max(paperDimensions.getWidth(), paperDimensions.getHeight());
		double paperDimensions1 = Math.min(paperDimensions.getWidth(), paperDimensions.getHeight());
		// Orientation 1 puts the long edge horizontally; any other value puts it vertically.
		// Points are divided by 72 to give inches.
		if (resolveOrientation(getPrintOptions()) == 1) {
			return new PAN_CtlDimensions(paperDimensions0 / 72.0,
				paperDimensions1 / 72.0);
		} else {
			return new PAN_CtlDimensions(paperDimensions1 / 72.0,
				paperDimensions0 / 72.0);
		}
	}
	/**
	 * Computes the scaling factor to draw the page(s) of the
	 * drawing at.
	 */
	private double computeScale() {
		PAN_CtlDimensions paperDimensions = getPaperDimensions2();
		double paperWidth = tileDimensions.width * paperDimensions.getWidth();
		double paperHeight = tileDimensions.height * paperDimensions.getHeight();
		// The range covers both the tiled paper and the drawing area, so whichever extends further
		// sets the scale.
		PAN_Rectangle canvas = getDrawingArea();
		PAN_CtlRange drawingRange = new PAN_CtlRange(0.0, 0.0, paperWidth, paperHeight);	
		drawingRange.add(new PAN_CtlRange(canvas.getX(), canvas.getY(), 
			canvas.getX() + canvas.getWidth(), canvas.getY() + canvas.getHeight()));
		double drawingWidth = drawingRange.getWidth();
		double drawingHeight = drawingRange.getHeight();
		// The available space excludes one gap per tile and the margin, e.g. 360 - 4*3 - 20 = 328
		// pixels for three columns.
		double width = PreviewCanvas.PREVIEW_WIDTH - (PreviewCanvas.TILE_GAP * tileDimensions.width)
			- PreviewCanvas.PREVIEW_MARGIN;
		double height = PreviewCanvas.PREVIEW_HEIGHT - (PreviewCanvas.TILE_GAP * tileDimensions.height)
			- PreviewCanvas.PREVIEW_MARGIN;
		// The fit follows the tighter axis so that the whole range stays inside the preview
		// without distortion.
		if (width / height > drawingWidth / drawingHeight) {
			return height / drawingHeight;
		} else {
			return width / drawingWidth;
		}
	}
	/**
	 * Returns the rectangle of the given tile.
	 */
	private PAN_Rectangle getTileArea(int tile) {
		return createPrinter().getTileRectangle(tile);
	}
	/**
	 * Returns the tiled paper dimensions (in inches), taking
	 * the scaling into account.
	 */
	private PAN_CtlDimensions getScaledPaperDimensions() {
		double scale = computeScale();
		PAN_CtlDimensions paperDimensions = getPaperDimensions2();
		return new PAN_CtlDimensions(scale * paperDimensions.getWidth(),
			scale * paperDimensions.getHeight());
	}
	/**
	 * Returns the printable area (in inches), taking margins into account.
	 */
	private PAN_Rectangle getPrintableArea(PAN_CtlDimensions paperDimensions) {
		PrintMargins margins = printProperties.getMargins();
		// The fixed margins are all zero, so each margin reduces to its converted value with no
		// offset.
		Rect fixedMargins = new Rect(0, 0, 0, 0);
		double factor = 1.0;
		// Units value 2 means millimetres; dividing by 25.4 converts them to inches to match the
		// paper size.
		if (margins.getUnits() == 2) {
			factor /= 25.4;
		}	
		double left = Math.max(factor * margins.getLeft(), fixedMargins.left) - fixedMargins.left;
		double top = Math.max(factor * margins.getTop(), fixedMargins.top) - fixedMargins.top;
		double right = Math.max(factor * margins.getRight(), fixedMargins.right) - fixedMargins.right;
		double bottom = Math.max(factor * margins.getBottom(), fixedMargins.bottom) - fixedMargins.bottom;
		return new PAN_Rectangle(left, top,
			paperDimensions.getWidth() - left - right, paperDimensions.getHeight() - top - bottom);
	}	
	/**
	 * Returns the margins as a PAN_CtlRange.
	 */
	private PAN_CtlRange getMarginRange() {
		PrintMargins margins = printProperties.getMargins();
		Rect fixedMargins = new Rect(0, 0, 0, 0);
		double factor = 1.0;
		if (margins.getUnits() == 2) {
			factor /= 25.4;
		}	
		double left = Math.max(factor * margins.getLeft(), fixedMargins.left) - fixedMargins.left;
		double top = Math.max(factor * margins.getTop(), fixedMargins.top) - fixedMargins.top;
		double right = Math.max(factor * margins.getRight(), fixedMargins.right) - fixedMargins.right;
		double bottom = Math.max(factor * margins.getBottom(), fixedMargins.bottom) - fixedMargins.bottom;
		return new PAN_CtlRange(left, top, right, bottom);
	}
	/**
	 * Return the number of columns and rows in to which the drawing
	 * is divided.
	 */
	private Dimension getTileGridSize() {
		return createPrinter().getTileDimensions();
	}
	/**
	 * Returns the combined area of all tiles, computed once and cached.
	 */
	private PAN_Rectangle getDrawingArea() {
		// Each tile query builds a new printer, so the combined area is computed once and reused
		// for the dialog's lifetime.
		if (cachedDrawingArea == null) {
			PAN_Rectangle area = getTileArea(0);
			double x = area.getX();
			double y = area.getY();
			double width = area.getWidth();
			double height = area.getHeight();
			// Widths are summed along the first row and heights down the first column, taking each
			// row's first tile at index row * width.
			for (int col = 1; col < tileDimensions.width; ++col) {
				width += getTileArea(col).getWidth();
			}
			for (int row = 1; row < tileDimensions.height; ++row) {
				height += getTileArea(row * tileDimensions.width).getHeight();
			}
			// The origin is taken from tile 0 only.
			cachedDrawingArea = new PAN_Rectangle(x, y, width, height);
		}
		return cachedDrawingArea;
	}
	/**
	 * Hatched parallel lines within the specified rectangle.
	 * @param g the graphics object to draw into
	 * @param r the outer rectangle of the hatched border
	 * @param c the color of the border
	 * @param lineSpacing line-to-line spacing in pixels
	 */
	private static void drawHatchedBorder(Graphics g, Rectangle r, Color c, int lineSpacing) {
		// Don't bother if either horizontal or vertical dimension is zero.
		if (r.width == 0 || r.height == 0) {
			// An empty rectangle draws nothing; otherwise the hatch loops would still draw lines
			// outside it.
			return;
		}
		// Draw the backward-slash lines
		drawBackwardHatch(g, r, c, lineSpacing);
		// Draw the forward-slash lines
		drawForwardHatch(g, r, c, lineSpacing);
	}
	
	/**
	 * Hatch the rectangle with forward hatch.
	 */
	private static void drawForwardHatch(Graphics g, Rectangle r, Color c, int lineSpacing) {
		g.setColor(c);
		// Draw forward-slash lines starting from the top-left.
		int x1 = r.x;
		// Each line starts as a short diagonal in the top-left corner, one spacing long, and moves
		// further out on each pass.
		int y1 = r.y + lineSpacing - 1;
		int x2 = r.x + lineSpacing - 1;
		int y2 = r.y;
		// The loop ends once the line's end points have passed the right or bottom edge.
		while (x1 < r.x + r.width && y2 < r.y + r.height) {
			g.drawLine(x1, y1, x2, y2);
			// update the starting points for the next line
			y1 += lineSpacing;
			x2 += lineSpacing;
			// check if we've gone off the bottom or right
			if (y1 >= r.y + r.height) {
				// compute where on the horizontal wall the line crosses
				x1 += (y1 - (r.y + r.height)) % lineSpacing + 1;
				// set the new y position
				y1 = r.y + r.height - 1;
			}
			if (x2 >= r.x + r.width) {
				// compute where on the vertical wall the line crosses
				y2 += (x2 - (r.x + r.width)) % lineSpacing + 1;
				// set the new x position
				x2 = r.x + r.width - 1;
			}
		}
	}
	/**
	 * Hatch the rectangle with backward hatch.
	 */
	private static void drawBackwardHatch(Graphics g, Rectangle r, Color c, int lineSpacing) {
		g.setColor(c);
		// Draw back-slash lines starting from the bottom-left.
		int x1 = r.x;
		// The mirror of the forward hatch, starting at the bottom-left corner and moving up and to
		// the right.
		int y1 = (r.y + r.height) - lineSpacing;
		int x2 = r.x + lineSpacing - 1;
		int y2 = (r.y + r.height) - 1;
		// This stops on y2 reaching zero in absolute coordinates, not on the rectangle's top.
		while (x1 < r.x + r.width && y2 >= 0) {
			g.drawLine(x1, y1, x2, y2);
			// update the starting points for the next line
			y1 -= lineSpacing;
			x2 += lineSpacing;
			// check if we've gone off the top or right
			if (y1 < r.y) {
				// compute where on the horizontal wall the line crosses
				x1 -= y1 - r.y;
				// set the new y position
				y1 = r.y;
			}
			if (x2 >= r.x + r.width) {
				// compute where on the vertical wall the line crosses
				y2 -= (x2 - (r.x + r.width)) + 1;
				// set the new x position
				x2 = r.x + r.width - 1;
			}
		}
	}
	/**
	 * Determine the orientation of the print job.
	 */
	private int resolveOrientation(PrintOptions printOptions) {
		int orientation = printOptions.getOrientation();
		// Orientation 2 is passed to the printer to choose, so the printer is created only in that
		// case.
		if (orientation == 2) {
			// Let the printer decide the orientation.
			orientation = createPrinter().getPageOrientation(printOptions);
		}
		return orientation;
	}
	/**
	 * A component that displays the grid and gives a visual
	 * representation of the dimensions and grid preferences.
	 */
	private class PreviewCanvas extends Component {
		/** The width of the preview. */
		public static final int PREVIEW_WIDTH = 360;
		/** The height of the preview. */
		public static final int PREVIEW_HEIGHT = 250;
		/** The margin added around the preview. */
		public static final int PREVIEW_MARGIN = 20;		
		public static final int DEFAULT_SCALE = 1;
		/** The gap between neighbouring tiles. */
		private static final int TILE_GAP = 4;
		/** The scaled size of each tile. */
		PAN_CtlDimensions tileSize = null;
		/**
		 * Create a new PreviewCanvas.
		 */
		public PreviewCanvas() {
			// The tile size is computed once at construction, so later option changes do not
			// resize the tiles.
			tileSize = getScaledPaperDimensions();
		}
		/**
		 * Paint the preview.
		 */
		public void paint(Graphics g) {
			// Fill background
			getSize();
			g.setColor(Color.lightGray);
			// Clipping to the fixed preview size keeps tiles and hatch lines from drawing outside
			// the canvas.
			g.clipRect(0, 0, PREVIEW_WIDTH + PREVIEW_MARGIN, PREVIEW_HEIGHT + PREVIEW_MARGIN);
			g.fillRect(0, 0, PREVIEW_WIDTH + PREVIEW_MARGIN, PREVIEW_HEIGHT + PREVIEW_MARGIN);
			// Determine the size of each grid in rendered resolution.
			double w = tileSize.getWidth();
			double h = tileSize.getHeight();
			// Compute the drawing rectangle.
			Rectangle drawingRect = computeDrawingRectangle();
			// Compute the total rendered size of the grid.
			PAN_CtlRange rect = new PAN_CtlRange(0.0, 0.0, 
				(w + TILE_GAP) * tileDimensions.width, (h + TILE_GAP) * tileDimensions.height);
			// The drawing rectangle is merged in so that centring also covers a drawing larger
			// than the grid.
			rect.add(new PAN_CtlRange(drawingRect.x, drawingRect.y,
				drawingRect.x + drawingRect.width, drawingRect.y + drawingRect.height));
			// Compute the cumulative offset.
			int offsetX = (int) Math.rint((PREVIEW_WIDTH + PREVIEW_MARGIN - rect.getWidth()) / 2.0)
				- Math.min(0, drawingRect.x);
			int offsetY = (int) Math.rint((PREVIEW_HEIGHT + PREVIEW_MARGIN - rect.getHeight()) / 2.0)
				- Math.min(0, drawingRect.y);
			int x = 0;
			int y = 0;
			// Draw each tile.
			for (int row = 0; row < tileDimensions.height; ++row) {
				for (int col = 0; col < tileDimensions.width; ++col) {
					int tile = row * tileDimensions.width + col;
					// Draw paper shadow.
					g.setColor(Color.black);
					// The black fill is offset by one pixel under the white paper to form a
					// shadow.
					g.fillRect(offsetX + x + 1, offsetY + y + 1, (int) Math.rint(w + 1),
						(int) Math.rint(h + 1));
					// Draw paper.
					g.setColor(Color.white);
					g.fillRect(offsetX + x, offsetY + y, (int) Math.rint(w), (int) Math.rint(h));
					// Move to the next cell.
					x += (int) (w + TILE_GAP);
				}
				x = 0;
				y += (int) (h + TILE_GAP);
			}
			// Draw labels over the tiles.
			x = 0;
			y = 0;
			g.setColor(Color.lightGray);
			for (int row = 0; row < tileDimensions.height; ++row) {
				for (int col = 0; col < tileDimensions.width; ++col) {
					int tile = row * tileDimensions.width + col;
					// Draw tile label.
					if (tileDimensions.width * tileDimensions.height > 1) {
						// Tile numbers start at 1 and run row by row, matching the index row *
						// columns + col.
						g.drawString((tile + 1) + "",offsetX + x + 1, offsetY + y + 10);
					}
					// Move to the next cell.
					x += (int) (w + TILE_GAP);
				}
				x = 0;
				y += (int) (h + TILE_GAP);
			}
			// Draw the drawing rectangle.		
			drawHatchedBorder(g, new Rectangle(offsetX + drawingRect.x, offsetY + drawingRect.y,
				drawingRect.width, drawingRect.height), Color.blue, 5);
		}
		/**
		 * Compute the rendered drawing rectangle taking the scaling
		 * into account.
		 */
		private Rectangle computeDrawingRectangle() {
			// Get drawing canvas
			PAN_Rectangle canvas = new PAN_Rectangle(PartialPreviewDialog.this.getDrawingArea());
			// Compute scale
			double scale = computeScale();
			// Scale canvas
			canvas.scale(scale);
			// Add the gaps between the tiles to the canvas.
			Rectangle r = canvas.getRectangle();
			// The gaps between tiles are added so that the drawn rectangle spans the same grid as
			// the spaced-out tiles.
			r.width += TILE_GAP * (tileDimensions.width - 1);
			r.height += TILE_GAP * (tileDimensions.height - 1);			
			return r;
		}
		/**
		 * Return the preferred size of this component.
		 */
		public Dimension getPreferredSize() {
			// A fixed size keeps the preview the same as the sizes computeScale assumes.
			return new Dimension(PREVIEW_WIDTH + PREVIEW_MARGIN, PREVIEW_HEIGHT + PREVIEW_MARGIN);
		}
		/**
		 * Return the minimum size of this component.
		 */
		public Dimension getMinimumSize() {
			return getPreferredSize();
		}
		/**
		 * Return the max size of this component.
		 */
		public Dimension getMaximumSize() {
			return getPreferredSize();
		}
	}
}
