package com.melsanor.graphics;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;

/**
 * A projective 4x4 transform: a point is multiplied as a homogeneous column vector (x, y, z, 1)
 * and the result divided by its w. Unlike an affine HMatrix, the bottom row takes part, so
 * depth makes far points shrink towards the centre of projection.
 */
public class PerspectiveTransform extends HMatrix {

	private static final long serialVersionUID = 1L;

	public PerspectiveTransform(HMatrix matrix) {
		super(matrix);
	}

	@Override
	public PAN_CtlPoint transform(PAN_CtlPoint src, PAN_CtlPoint dst) {
		// A null source gives null, and dst is left as it was.
		if (src == null) {
			return null;
		}
		// w is taken from src before super.transform runs, because when dst is the same object as
		// src, src would already hold the mapped point.
		double w = getElement(3, 0) * src.x + getElement(3, 1) * src.y + getElement(3, 2) * src.z
				+ getElement(3, 3);
		dst = super.transform(src, dst);
		// Division happens only for w other than 0 and 1. With w = 2, an affine result of (4, 6,
		// 8) becomes (2, 3, 4).
		if (w != 0.0 && w != 1.0) {
			dst.setPoint(dst.x / w, dst.y / w, dst.z / w);
		}
		return dst;
	}
}
