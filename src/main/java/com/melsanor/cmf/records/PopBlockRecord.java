/*
 * Adds only visitor dispatch to IntPairRecord, which does the data handling.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class PopBlockRecord extends IntPairRecord {
	public PopBlockRecord() {
		super();
	}
	public void accept(RecordVisitor visitor) throws IOException, InterruptedException {
		visitor.visit(this);
	}
}
