package com.melsanor.graphics;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.util.Messages;

import java.awt.Rectangle;

/**
 *
 *         Provides the transformations between two rectangles.A destination rectangle and
 *         a source rectangle can be re-mapped to each other and can be rotated and/or
 *         flipped horizontally or vertically.The reference or source rectangle is the
 *         PAN_CtlRange and its corners are called pt1, pt2, pt3, pt4.The 4 corners of the
 *         destination rectangle are called p1, p2, p3, p4.Pt1 is always mapped to p1,
 *         etc.The corners assume a clock-wise order.
 */

public class ViewTransform extends TransformPair {

	public static final boolean ENABLED = true;
	// ---------------------------------------------------------------------

	// The PAN_CtlRange describes the reference rectangle frame.
	private PAN_CtlRange source = null;

	// The destination coordinates.
	// In screen coords top-left corner is (0,0).
	private final PAN_CtlRange destination = new PAN_CtlRange(0, 0, 0, 1, 1, 1);

	// The page range; rotation and flip are performed around its center.
	private final PAN_CtlRange pageSize = new PAN_CtlRange(0, 0, 0, 1, 1, 1);

	// The angle of rotation in degrees around the Z axis.
	private double rotationAngle = 0;
	// The mask representing the desired flips.
	private int flip = 0;
	private final static double DEG_TO_RAD = Math.PI / 180.0;
	private final Object lock = new Object();
		

	// ---------------------------------------------------------------------

	public ViewTransform() {
		super(new Transform2D(), new Transform2D());
	}

	/**
	 * Copies every parameter from the given transform; the source is read through its own locked
	 * getters one value at a time, before this instance's lock is taken to set them.
	 */
	public ViewTransform(ViewTransform from) {
		this();
		copyFrom(from);
	}

	public ViewTransform(
			PAN_CtlRange source, 
			PAN_CtlRange destination, 
			PAN_CtlRange pageSize,
			final double rotationAngle,
			final int flip
	) {
		this();
		setSource(source);
		setDestination(destination);
		setPageSize(pageSize);
		setRotationAngle(rotationAngle);
		setFlip(flip);
	}

	public void copyFrom(ViewTransform from) {
		// The other transform is read before this one's lock is taken, so two transforms copied
		// into each other at once never hold one lock while waiting for the other.
		PAN_CtlRange fromSource = from.copySource();
		PAN_CtlRange fromDestination = from.getDestination();
		PAN_CtlRange fromPageSize = from.getPageSize();
		double fromRotationAngle = from.getRotationAngle();
		int fromFlip = from.getFlip();
		synchronized(getLock()) {
			setSource(fromSource);
			setDestination(fromDestination);
			setPageSize(fromPageSize);
			setRotationAngle(fromRotationAngle);
			setFlip(fromFlip);
		}
	}

	@Override
	public boolean isIdentity() {
		// Always reports non-identity, even when the ranges map one-to-one with no rotation or
		// flip.
		return false;
	}

	
	private final Object getLock() {
		return lock;
	}
	
	/**
	 * The matrix transforming a position in object or logical coordinates to a position
	 * on the destination rectangle.This matrix is computed from the source & destination
	 * rectangles as well as the rotation angle.
	 * 
	 */
	public Transform2D getDestinationTransform() {
		synchronized (getLock()) {
			return (Transform2D)super.getForward();
		}
	}

	/**
	 * The inverse matrix to getDestinationTransform matrix.The matrix transforming a
	 * position on the destination rectangle to a position in object or logical
	 * coordinates.This matrix is computed from the source & destination rectangles as
	 * well as the rotation angle.
	 * 
	 */
	public Transform2D getInverseTransform() {
		synchronized (getLock()) {
			return (Transform2D)super.getInverse();
		}
	}

	/**
	 * This method is used to recompute the common matrices, destinationTransform and
	 * inverseTransform from the basic parameters: source, destination and rotation angle.
	 * It is called whenever the basic parameters change
	 * 
	 */
	private void updateTransforms() {
		synchronized(getLock()) {
			PAN_CtlRange pageRange = getPageSize();
			// Forward matrix is rebuilt in place first; the inverse is derived from it afterwards,
			// so this order must be kept.
			applyTransform(getDestinationTransform(), getDestination(), copySource(), pageRange, getRotationRadians(), this.flip);
			final Transform2D iTrfm = getInverseTransform();
			getDestinationTransform().inverse(iTrfm);
		}
	}

	/**
	 * Computes a transformation matrix from RenderOptions
	 * <p>
	 * Note: the renderOptions destination rect must be using world units i.e. not screen pixels.
	 */
	public final static Transform2D computeTransform(RenderOptions renderOptions) {
		return buildTransform(
			renderOptions.getDestination(),
			renderOptions.getSource(),
			renderOptions.getPageSize(),
			toRadians(renderOptions.getRotationAngle()),
			renderOptions.getFlip()
		);
	}

	/**
	 * Computes a transformation matrix from the destination, source and page ranges,
	 * a rotation angle in radians and a flip mask.
	 */
	public final static Transform2D buildTransform(PAN_CtlRange dest, PAN_CtlRange src, PAN_CtlRange pageSize, double rotationAngle, int flip) {
		return applyTransform(null, dest, src, pageSize, rotationAngle, flip);
	}
	
	/**
	 * Reuses t when given, otherwise allocates one. With a null dest, src or page range the result
	 * is the identity. Any exception is reported and the partly built matrix is returned.
	 */
	private static Transform2D applyTransform(Transform2D t, PAN_CtlRange dest, PAN_CtlRange src, PAN_CtlRange pageSize, double rotation, int flip) {
		if (t == null) {
			t = new Transform2D();
		}
		
		t.identity();
		try {
			if (dest == null || src == null || pageSize == null) 
				return t;
			
			// Compute the offset & scaling for translating from the "real" view domain to the
			// destination rectangle
			t = scaleToRange(t, dest, src);

			// rotate the destination domain before applying final translation
			t = applyRotationFlip(t, pageSize, rotation, flip);

		} catch (Exception ex) {
			Messages.msg("Wrong values in transform", ex);
		}
		return t;
	}

	

	/**
	 * Computes the transformation to go from the source domain to the destination range domain.
	 * <p>
	 * As a result of this method, any call to transform a position by the matrix will
	 * result in a scaled position to the destination domain.
	 * <p>
	 * This transformation is created by scaling.
	 * <p>
	 * Note: this assumes the range is not rotated.
	 */
	public static Transform2D scaleToRange(Transform2D t, PAN_CtlRange dest, PAN_CtlRange src) {
		t.identity(); 
		// Compute the offset & scaling for translating from the "real" view domain to the
		// destination rectangle
		final double xScale = dest.width() / src.width();
		final double yScale = dest.height() / src.height();
		// Offset puts src.min onto dest.min after scaling. For example, src.min.x 100, xScale 0.5
		// and dest.min.x 10 give xOff 10 - 50 = -40.
		final double xOff = dest.min.x - (src.min.x * xScale);
		final double yOff = dest.min.y - (src.min.y * yScale);
		
		t.scale(xScale, yScale);	
		t.translate(xOff, yOff);
		return t;
	}

	/**
	 * 
	 * Applies a rotation and a flip to a given transform
	 * <p>
	 * The rotation and flip are performed around the center of the page.
	 * 
	 */
	public static Transform2D applyRotationFlip(Transform2D t, PAN_CtlRange pageSize, double rotation, int flip) {

		// Skips all work when there is no rotation and no flip, so the scaled matrix stays as it
		// is.
		if (rotation != 0 || flip != 0) {
			// The page center is mapped through the transform to get the rotation center.
			PAN_CtlPoint pageCenter = new PAN_CtlPoint(pageSize.getCenterX(), pageSize.getCenterY());
			// The page center is taken through the already scaled matrix, so the pivot is in
			// destination coordinates. The point is overwritten in place.
			PAN_CtlPoint rotationCenter = t.transform(pageCenter,pageCenter);
			t.translate(-rotationCenter.x, -rotationCenter.y);
			// The sign is negated, so a positive angle turns the other way in destination space.
			t.rotate(-rotation);
			// Bit 1 mirrors X and bit 2 mirrors Y; other bits are ignored.
			t.scale(((flip & 1) != 0) ? -1 : +1, ((flip & 2) != 0) ? -1 : +1);
			t.translate(rotationCenter.x, rotationCenter.y);
		}
		return t;
	}
	
	public static final double toRadians(double angleInDegrees){
		return angleInDegrees * DEG_TO_RAD;
	}

	public double getRotationRadians() {
		synchronized (getLock()) {
			return toRadians(this.rotationAngle);
		}
	}
	
	public void setDestinationBounds(Rectangle bs) {
		setDestinationRect(bs);
	}

	public Rectangle mapDestinationRect(Rectangle bs) {
		return toDestinationRect(bs);
	}
	
	public Rectangle getDestinationRect() 
	{
		return toDestinationRect((Rectangle) null);
	}

	public Rectangle toDestinationRect(Rectangle result) 
	{
		synchronized (getLock()) {
			return destination.toRectangle(result);
		}
	}

	public void setDestinationRect(Rectangle r) 
	{
		setDestination(new PAN_CtlRange(r));
	}

	public PAN_CtlRange getDestination() {
		return fillDestination((PAN_CtlRange) null);
	}
	
	public PAN_CtlRange fillDestination(PAN_CtlRange outRange) {

		synchronized (getLock()) {
			if (outRange == null) {
				outRange = new PAN_CtlRange(destination);
			} else {
				outRange.setRange(destination);
			}
			return outRange;
		}
	}

	public void setDestination(PAN_CtlRange cr) 
	{
		synchronized (getLock()) {
			if (cr != null) {
				this.destination.setRange(cr);
				updateTransforms();
			}
		}
	}

	public void setSourceRange(PAN_CtlRange range) {
		this.setSource(range);
	}

	/**
	 * Returns a copy of the current source
	 */
	public PAN_CtlRange getSource() {
		return copySource();
	}

	/**
	 * Sets the current source to a copy of the given range; null clears the source.
	 * 
	 * see copySource
	 */
	public void setSource(PAN_CtlRange cr) {
		synchronized (getLock()) {
			if (cr == null) {
				// Clearing the source does not recompute the matrices, which keep their last
				// values.
				source = null;
			} else {
				if (source == null) {
					source = new PAN_CtlRange();
				}
				source.setRange(cr);
				updateTransforms();
			}
		}
	}

	/**
	 * Creates a copy of the current source
	 * 
	 * see setSource
	 */
	public PAN_CtlRange copySource() {
		synchronized (getLock()) {
			return (source == null) ? null : new PAN_CtlRange(source);
		}
	}

	public void setRotationDegrees(int angle) {
		setRotationAngle(angle);
	}

	public void setRotationAngle(double angle) {
		synchronized (getLock()) {
			// Updates only on change, so setting the same angle again does not recompute the
			// matrices.
			if (this.rotationAngle != angle) {
				this.rotationAngle = angle;
				updateTransforms();
			}
		}
	}

	public int getRotationDegrees() {
		// Casts toward zero, so 89.9 degrees reads back as 89.
		return (int) getRotationAngle();
	}

	public double getRotationAngle() {
		synchronized (getLock()) {
			return this.rotationAngle;
		}
	}

	public void setFlip(int flip) {
		synchronized (getLock()) {
			if (this.flip != flip) {
				this.flip = flip;
				updateTransforms();
			}
		}
	}
	
	public int getFlip() {
		synchronized (getLock()) {
			return this.flip;
		}
	}

	/**
	 * @param pageSize
	 *            sets the page size to the value provided. A null value is ignored.
	 * 
	 */

	public void setPageSize(PAN_CtlRange pageSize) {
		synchronized (getLock()) {
			if (pageSize != null) {
				this.pageSize.setRange(pageSize);
				updateTransforms();
			}
		}
	}

	/**
	 * @return a copy of the PAN_CtlRange describing the paper area.
	 */
public PAN_CtlRange getPageSize() {
		return fillPageSize(null);	
	}

	public PAN_CtlRange fillPageSize(PAN_CtlRange ref) {
		synchronized (getLock()) {
			if (ref == null)
				ref = new PAN_CtlRange(pageSize);
			else
				ref.setRange(pageSize);
			return ref;
			}
}
	/**
	 * Like the other setters, this writes the fields and recomputes while holding the lock.
	 */
	public void setSourceAndPageSize(PAN_CtlRange sourceRange, PAN_CtlRange pageSizeRange) {
		synchronized (getLock()) {
			if (sourceRange != null) {
				if (source == null) {
					source = new PAN_CtlRange();
				}
				source.setRange(sourceRange);
			}
			if (pageSizeRange != null) {
				pageSize.setRange(pageSizeRange);
			}
			this.updateTransforms();
		}
	}

	/**
	 * Method to provide a view state instance with our state properties.
	 */
	@Override
	public ViewState getViewState() {
		// Carries only the source, angle and flip; destination and page size are not included.
		ViewState2D viewState = new ViewState2D(this.copySource());
		viewState.setRotationAngle(this.getRotationAngle());
		viewState.setFlip(this.getFlip());

		return viewState;
	}
}
