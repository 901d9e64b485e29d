/*
 * A ShortValueRecord whose single addition is dispatch to its own visitor overload.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class ShortOpRecord extends ShortValueRecord {

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}
}
