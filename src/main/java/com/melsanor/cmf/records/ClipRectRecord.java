package com.melsanor.cmf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.IOException;

/**
 * Matrix record whose bounds come only from a clip set by setClip, null until then.
 */
public class ClipRectRecord extends MatrixRecord {

	private PAN_Rectangle clip;

	@Override
	public boolean isDrawable() {
		return false;
	}

	@Override
	public boolean isVisible() {
		return false;
	}

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}

	/**
	 * @param rec
	 *            sets the clipping rectangle. The rectangle is copied.
	 */
	public void setClip(PAN_Rectangle rec) {
		// defensive copy protects from unwarranted changes to reported bounds
		clip = new PAN_Rectangle(rec);
	}

	@Override
	public PAN_Rectangle getBounds(PAN_Rectangle result) {
		if (clip != null) {
			result.setRectangle(clip);
		} else {
			// Without a clip the caller's rectangle is discarded and null returned.
			result = null;
		}
		return result;
	}
}
