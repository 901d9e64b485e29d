package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.ScalingDialog;
import com.melsanor.meta.MetaFactory;
import com.melsanor.meta.Metafile;
import com.melsanor.meta.PlayOptions;
import com.melsanor.util.Messages;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

class MarkupSymbol extends MarkupRectangle implements PointListener
{

	private static final int METAFILE_NONE = -1;
	private static final int METAFILE_UNPROBED = -2;
	private static final int METAFILE_FORMAT_0 = 0;
	private static final int METAFILE_FORMAT_1 = 1;
	private static final int METAFILE_FORMAT_2 = 2;
	private final int[] METAFILE_PROBE_ORDER = { METAFILE_FORMAT_1, METAFILE_FORMAT_0, METAFILE_FORMAT_2 };

	private String filename = null;
	private byte[] metafileData = null;
	private transient Metafile metafile = null;
	private boolean isotropic = true;
	private transient int metafileFormat = METAFILE_UNPROBED;

	public MarkupSymbol()
	{
		super();
	}

	public MarkupSymbol(MarkupEntitySpec spec)
	{
		super();
		setEntitySpec(spec);

	}

	/**
	 * Copy constructor
	 *
	 * @param source
	 *            the symbol to copy
	 */
	public MarkupSymbol(MarkupSymbol source)
	{
		// The data array and the Metafile are shared with the source by reference, not duplicated.
		super(source);
		setFilename(source.getFilename());
		metafileData = source.metafileData;
		metafile = source.metafile;
		isotropic = source.isotropic;
	}

	public MarkupEntityImpl copyEntity()
	{
		return new MarkupSymbol(this);
	}

	public boolean isFilled()
	{
		return true;
	}

	public void setIsotropic(boolean isotropic)
	{
		this.isotropic = isotropic;
	}

	public boolean getIsotropic()
	{
		return isotropic;
	}

	@Override
	public boolean isRotationEnabled()
	{
		return true;
	}

        @Override
        public boolean isFreeRotationEnabled(){
          return true;
        }
	public String getFilename()
	{
		return filename;
	}

	public void setFilename(String filename)
	{
		this.filename = filename;
	}

	@Override
	public void setEntitySpec(MarkupEntitySpec spec)
	{
		super.setEntitySpec(spec);

		if (spec instanceof SymbolSpec)
		{
			SymbolSpec symbolSpec = (SymbolSpec) spec;
			filename = symbolSpec.getMetafileName();
			metafileData = symbolSpec.getMetafileData();
			// New data may be in another format, so the cache is reset and probing runs again on
			// the next draw.
			metafileFormat = METAFILE_UNPROBED;
			metafile = null;
			isotropic = symbolSpec.isIsotropic();
			setRotationAngle(symbolSpec.getRotationAngle());
		}
	}

	/**
	 * Get Data structure for this entity
	 *
	 * @return MarkupEntitySpec
	 */
	public MarkupEntitySpec getFullEntitySpec()
	{
		PAN_Rectangle boundingRect = null;
		if (getRect() != null)
		{
			boundingRect = new PAN_Rectangle(getRect());
		}
		String filename = null;
		if (this.filename != null)
		{
			filename = new String(this.filename);
		}
		byte[] metafileData = null;
		// The spec gets its own copy of the bytes, so changing the spec does not change this
		// entity.
		if (this.metafileData != null)
		{
			int length = this.metafileData.length;
			metafileData = new byte[length];
			if (length > 0)
			{
				System.arraycopy(this.metafileData, 0, metafileData, 0, length);
			}
		}

		SymbolSpec spec = new SymbolSpec(getEntitySpec(), boundingRect, filename, metafileData);
		spec.setRotationAngle(getRotationAngle());
		spec.setIsotropic(isotropic);

		return spec;
	}

	byte[] getFireHandler()
	{
		return metafileData;
	}

	/**
	 * Draw the object.
	 *
	 * @param g
	 *            the CGraphics2D to draw on
	 */
	public void drawShape(CGraphics2D g)
	{
		if (metafileFormat != METAFILE_NONE && metafile == null && metafileData != null)
		{
			switch (metafileFormat)
			{
			// On first use each format in METAFILE_PROBE_ORDER is tried and the first valid header
			// wins, so format 1 is preferred over 0 and 2. The result is cached in metafileFormat.
			case METAFILE_UNPROBED:
				for (int i = 0; i < METAFILE_PROBE_ORDER.length; i++)
				{
					Metafile testMetafile = MetaFactory.createMetafile(METAFILE_PROBE_ORDER[i]);
					testMetafile.setFile(metafileData, 0);
					if (testMetafile.isFileHeaderValid())
					{
						metafile = testMetafile;
						metafileFormat = METAFILE_PROBE_ORDER[i];
						break;
					}
				}
				// No format matched. Marking NONE stops every later draw from probing the same
				// bytes again.
				if (metafileFormat == METAFILE_UNPROBED) // none of them matched
				{
					metafileFormat = METAFILE_NONE;
					metafile = null;
				}
				break;
			// The format is already known, for example after read() cleared the Metafile but kept
			// metafileFormat. Rebuild it directly without probing.
			case METAFILE_FORMAT_0:
				metafile = MetaFactory.createMetafile(METAFILE_FORMAT_0);
				metafile.setFile(metafileData, 0);
				break;
			case METAFILE_FORMAT_1:
				metafile = MetaFactory.createMetafile(METAFILE_FORMAT_1);
				metafile.setFile(metafileData, 0);
				break;
			case METAFILE_FORMAT_2:
				metafile = MetaFactory.createMetafile(METAFILE_FORMAT_2);
				metafile.setFile(metafileData, 0);
				break;
			}
		}

		PAN_Rectangle rect = getRect();
		PAN_CtlRange range = new PAN_CtlRange(rect);

		// Draw a rectangle to highlight the area
		if (isSelected())
		{
			CStroke oldStroke = g.getStroke();
			CStroke lineType = LineType.createStroke(1.0);
			g.setStroke(lineType);
			g.drawRect(range.min.x, range.min.y, range.width(), range.height());
			g.setStroke(oldStroke);
		}

		// Play the metafile
		if (metafile != null && !isMarked())
		{
			// The original transform is kept so the finally block can restore it even if play()
			// throws.
			Transform2D oldt2d = g.getTransform();
			Transform2D t2d = oldt2d;
			// Mirror about the symbol's own range when its Y axis points against the page's, so
			// the content is not drawn upside down.
			if (isFlippedVertically(range))
			{
				Transform2D flip = new Transform2D();
				applyFlipTransform(flip, range);
				t2d = flip;
				t2d.applyTransform(oldt2d);
			}
			try
			{
				g.setTransform(t2d);
				metafile.play(g, range, findFireableChild());
			}
			catch (Exception e)
			{
				Messages.error("Failed to render Metafile", e);
			}
			finally
			{
				g.setTransform(oldt2d);
			}
		}
	}

	/**
	 * check if the Y - Axis of the given range points the other way than the page's
	 *
	 * @param range
	 *            the range to compare with the page size
	 * @return true if the heights of the page and the range have opposite signs
	 */
	private boolean isFlippedVertically(PAN_CtlRange range){
          // The product of the two heights is negative only when their signs differ. For example,
          // page height -100 and range height 50 give -5000.
          MarkupBean bean =spec.getMarkupBean();
          PAN_CtlRange pageRange = bean.getPageSize();
          return (pageRange.height()*range.height())<0.0;
        }

	/**
	 * creates a vertical flip transformation at same position
	 * the range before the transform was applied
	 * applies the flip to the given transform
	 *
	 * @param t
	 *            the transform that receives the flip
	 * @param range identifies where the symbol was before the flip
	 */
	private void applyFlipTransform(Transform2D t,PAN_CtlRange range){
                double min = range.min.y;
                double height = range.getHeight();
                // The transform maps y to -y + (height + 2*min), which swaps the ends of the
                // range. With min 10 and height 20, y=10 maps to 30 and y=30 maps to 10.
                t.scale(1.0, -1.0);
                Transform2D tReset = new Transform2D();
                // move the mirrored range back onto its original position
                tReset.translate(0,height + 2*min);
                t.applyTransform(tReset);
        }

	/**
	 * @param metaFileBits
	 *            first bytes of a file
	 * @return true if the int at byte offset 40 equals the emf file signature
	 */
	private boolean isEmfData(byte[] metaFileBits)
	{
		int emfSignature = 0;
		try
		{
			emfSignature = readLittleEndianInt(metaFileBits, 40);
		}
		catch (IllegalArgumentException e)
		{
			Messages.debugMsg("metafile Data was null or to short to test if it is emf", e);
		}
		return (0x464D4520 == emfSignature);
	}

	/**
	 * @param data
	 *            the bytes to read from
	 * @param offset
	 *            index of the first byte
	 * @return little endian value of the int that starts at offset in the array of bytes
	 */
	private int readLittleEndianInt(byte[] data, int offset)
	{
		if (null == data || data.length < (offset + 3))
		{
			throw new IllegalArgumentException("Data can't be null or shorter then offset + 3");
		}
		int id = 0;
		for (int i = 3; i > 0; i--)
		{
			id |= data[offset + i];
			id <<= 8;
		}
		id |= data[offset];
		return id;
	}

	public PAN_CtlRange getSymbolExtents()
	{
		// The Metafile is created lazily in drawShape, so this returns null until the symbol has
		// been drawn once, and always returns null when it is not isotropic.
		Metafile mf = metafile;
		if (isotropic && mf != null)
		{
			PAN_Rectangle mfFrame = mf.getFrame(null);
			if (mfFrame != null && !mfFrame.isEmpty())
			{
				PAN_CtlRange range = getEntityBoundingRect();
				// The smaller ratio fits the frame inside the box without distortion. A 200x100
				// box and a 50x50 frame give factor 2, so the result is 100x100.
				double scaleFactor = Math.min(range.width() / mfFrame.getWidth(), range.height() / mfFrame.getHeight());
				mfFrame.scale(scaleFactor, scaleFactor);
				mfFrame.setX(range.min.x);
				PAN_CtlRange pageRange = getMarkupBean3().getPageSize();
				// When page Y runs downward, the scaled frame is shifted by the unused height so
				// it lines up with the other edge of the box.
				if (pageRange.min.y > pageRange.max.y)
				{
					mfFrame.setY(range.min.y + Math.abs(range.getHeight() - mfFrame.getHeight()));
				}
				else
				{
					mfFrame.setY(range.min.y);
				}

				return new PAN_CtlRange(mfFrame);
			}
		}

		return null;
	}

	@Override
	public boolean isEntityEditable()
	{
		return true;
	}

	protected boolean editDesigner()
	{
		try
		{
			ScalingDialog sdlg = new ScalingDialog(findFrame());

            sdlg.setIsotropic(isotropic);
			sdlg.center(getMarkupBean3().getGraphicsSource());
			sdlg.show();

			// Isotropic is only changed when the dialog is confirmed.
			if (sdlg.getResult())
			{
				isotropic = sdlg.isIsotropic();
			}

			return sdlg.getResult();
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		// Reached only after an exception, which is then treated as an accepted edit.
		return true;
	}

	public void addPoint(PAN_CtlPoint worldPoint, int buttons, int modifiers)
	{
		// Symbols are not built from pointer input, so every pointer event aborts creation.
		cancelPoint(worldPoint, 0);
	}

	public void endPoint(PAN_CtlPoint devicePoint)
	{
		cancelPoint(devicePoint, 0);
	}

	public boolean movePoint(PAN_CtlPoint worldPoint, int modifiers)
	{
		return cancelPoint(worldPoint, 0);
	}

	public boolean endMovePoint(PAN_CtlPoint worldPoint, int modifiers)
	{
		return cancelPoint(worldPoint, 0);
	}

	public boolean cancelPoint(PAN_CtlPoint worldPoint, int flags)
	{
		abortCreation();
		return false;
	}

	/**
	 * Get the entity type.
	 */
	public int getEntityType()
	{
		return 25;
	}

	public String getUDEName()
	{
		return "ude_sym.dll";
	}

	public void read(ConvertedInputStream in) throws IOException
	{
		// The leading word written by write() carries no information and is discarded.
		in.readInt();

		super.read(in);

		filename = readString(in);
		metafile = null;

		int fileSize = in.readInt();
		// A negative size is rejected before it can be used as a buffer size or loop bound.
		if (fileSize < 0)
			throw new MarkupIOException("Wrong metafile size.  Got negative size " + fileSize);
		// read in chunks so that the buffer only grows with the data actually present
		ByteArrayOutputStream buffer = new ByteArrayOutputStream(Math.min(fileSize, 8192));
		byte[] chunk = new byte[8192];
		int bytesRead = 0;
		int temp;
		do
		{
			// Never asks for more than the bytes still expected, so data that follows in the
			// stream is not consumed.
			temp = in.read(chunk, 0, Math.min(chunk.length, fileSize - bytesRead));
			if (temp > 0)
			{
				buffer.write(chunk, 0, temp);
				bytesRead += temp;
			}
		}
		while ((bytesRead < fileSize) && (temp > 0));
		// The loop stops early when the stream ends; a short read is reported instead of keeping
		// truncated data.
		if (bytesRead != fileSize)
			throw new MarkupIOException("Wrong metafile size.  Got " + bytesRead + "bytes and was expecting " + fileSize);
		metafileData = buffer.toByteArray();
	}

	public void write(ConvertedOutputStream out) throws IOException
	{
		// leading word, skipped on read
		out.writeInt(0);

		super.write(out);

		// filename
		writeString(out, filename);

		// The length comes first, so read() knows how many bytes belong to the symbol.
		out.writeInt(metafileData == null ? 0 : metafileData.length);
		if (metafileData != null)
			out.write(metafileData);

		// two trailing words written as zero
		out.writeInt(0);

		out.writeInt(0);
	}

	@Override
        protected boolean isRotationReversed()
	{
		PAN_CtlRange ctlRange = getMarkupBean3().getPageSize();

		// Rotation is reversed when page Y grows upward (min below max).
		if (ctlRange.min.y < ctlRange.max.y)
		{
			return true;
		}
		return false;
	}
	/*
	 * (non-Javadoc)
	 *
	 * @see com.melsanor.markupbean.MarkupEntity#getEntityControlPoints()
	 */
	@Override
	public PAN_CtlPolygon getEntityControlPoints()
	{
		PAN_CtlPolygon poly = null;
		// Control points are only produced while a page transform is active; otherwise null is
		// returned.
		if (!getMarkupBean3().getPageTransform().isIdentity())
		{
			PAN_Rectangle r = getRect();
			poly = new PAN_CtlPolygon(4);
			poly.addPoint(r.getMinX(), r.getMinY());
			poly.addPoint(r.getMaxX(), r.getMinY());
			poly.addPoint(r.getMaxX(), r.getMaxY());
			poly.addPoint(r.getMinX(), r.getMaxY());
			getMarkupBean3().worldToDevice(poly);
			getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(poly);
		}
		return poly;
	}

	/**
	 * Get the entity's rendering transform
	 *
	 * @return transform to applied to entity for rendering, or null for no transformation
	 */
	public Transform2D getEntityTransform()
	{
		double angle = getRotationAngle();
		int flip = getMarkupBean3().getFlip();
		// No transform is needed when there is no rotation and no flip.
		if (angle == 0. && flip == 0)
			return null;

		PAN_CtlPoint orgPoint = getRotationPoint();
		if ((orgPoint != null) && isFreeRotationEnabled())
		{
			Transform2D transform = new Transform2D();
			// Move the rotation point to the origin, flip, rotate, then move it back, so the
			// symbol turns about that point. Bit 1 of flip mirrors X and bit 2 mirrors Y.
			transform.translate(-orgPoint.x, -orgPoint.y);
			transform.scale(((flip & 1) != 0) ? -1 : 1, ((flip & 2) != 0) ? -1 : 1);
			if (isRotationReversed())
				angle = -angle;
			transform.rotate(angle);
			transform.translate(orgPoint.x, orgPoint.y);
			return transform;
		}
		return null;
	}

	/**
	 * Move one or more control points
	 *
	 * @param polyPoints
	 *            new positions for the points
	 * @param id
	 *            the ID of the control point (0 to 3), or any other value to move the whole entity
	 */
	public void
	setEntityControlPoints(PAN_CtlPolygon polyPoints, int id)
	{
		if ((id >= 0) && (id <= 3))
		{
			PAN_CtlPolygon resizeK = new PAN_CtlPolygon(2);
			// The diagonal partner is id±2 (0 with 2, 1 with 3). The dragged and opposite corners
			// together define the new box.
			int oppID = ((id > 1) ? (id - 2) : (id + 2));
			resizeK.addPoint(polyPoints.points[id]);
			resizeK.addPoint(polyPoints.points[oppID]);
			getMarkupBean3().projectTo2D(resizeK);
			setBoundingRect(resizeK.getBounds());
		}
		else
		{
			// all corners move evenly for any ID but 0, 1, 2, 3
			PAN_Rectangle rect = new PAN_Rectangle(getRect());

			// The whole box moves so its origin is at the first point, and its size is unchanged.
			PAN_CtlPoint ctlPoint = polyPoints.points[0];
			getMarkupBean3().projectTo2D(ctlPoint);

			rect.setX(ctlPoint.x);
			rect.setY(ctlPoint.y);
			setBoundingRect(rect);
		}
	}

	/**
	 * Return the extents holding control points for this entity
	 *
	 * @return extent holding all control points
	 */
	public PAN_CtlRange getEntitiesDeviceBoundingRect()
	{
		return getEntityDeviceBoundingRect();
	}

	/**
	 * Returns the device extents of the object handles.
	 *
	 * @return The extents of the object handles.
	 */
	public PAN_CtlRange getEntityDeviceBoundingRect()
	{
		PAN_CtlRange range = new PAN_CtlRange(getRect());
		getMarkupBean3().worldToDevice(range);
		return range;
	}

	public boolean isEntityHit(PAN_CtlPoint worldPoint)
	{
		PAN_CtlPoint deviceTestPoint = new PAN_CtlPoint(worldPoint);
		getMarkupBean3().projectTo2D(deviceTestPoint);

		PAN_Rectangle handleRect = getHandleRect(deviceTestPoint);

		return getRect().intersects(handleRect);
	}

	public boolean isEntityReached(PAN_CtlRange worldRange)
	{
		PAN_Rectangle handleRect = getRangeHandleRect(worldRange);

		return getRect().intersects(handleRect);
	}

	private PlayOptions findFireableChild()
	{
		PlayOptions playoptions = new PlayOptions();
		playoptions.setKeepAspectRatio(isotropic);
		// With the bean's ForceToBlack property set to TRUE, all metafile colours are drawn black.
		Boolean forceBlack = (Boolean) spec.getMarkupBean().getProperty("ForceToBlack");
		if (forceBlack != null && forceBlack.booleanValue() == true)
		{
			playoptions.setForceToBlack(true);
		}
		return playoptions;
	}

	/**
	 * Returns true if the entity supports real-world line styles -- e.g. "10 meters
	 * dashed line".
	 */
	public boolean supportsSpecialLineStyle()
	{
		return false;
	}
}
