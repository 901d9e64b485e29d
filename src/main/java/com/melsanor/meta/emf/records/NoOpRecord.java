package com.melsanor.meta.emf.records;

import com.melsanor.core.PAN_Rectangle;

import java.io.DataInput;
import java.io.IOException;

/**
 * A simple EMF record for empty no-op records.
 */
public abstract class NoOpRecord extends EmfRecord {
	
	/**
	 * No operation.
	 */
	@Override
	public void read(DataInput stream, RecordState recordState)
			throws IOException {
	}
	
	  /**
	   * Always returns null.
	   */
	@Override
	public final PAN_Rectangle boundsInto(PAN_Rectangle rectangle) {
		return null;
	    
	  }
}
