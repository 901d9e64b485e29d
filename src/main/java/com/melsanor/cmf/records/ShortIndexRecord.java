/*
 * A ShortValueRecord that only adds routing to its own visitor overload.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class ShortIndexRecord extends ShortValueRecord {

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}
}
