/*
 * Declares a forward-only record walk: check hasNext, call next to read a header, then nextResult
 * to decode it.
 */
package com.melsanor.cmf.model;

import com.melsanor.cmf.records.MetaRecord;
import com.melsanor.cmf.records.RecordHeader;

import java.io.IOException;

public interface RecordCursor {
	RecordHeader next(RecordHeader record) throws IOException;

	MetaRecord nextResult(RecordHeader record) throws IOException;

	/**
	 * TextBandCursor keeps returning true up to and including the last index.
	 */
	boolean hasNext();
}
