/*
 * Routes itself to its own visitor overload; everything else is inherited from MarkupSpec.
 */
package com.melsanor.cmf.records;

import java.io.IOException;

public class IntPairSubRecord extends MarkupSpec {

	@Override
	public void accept(RecordVisitor visitor) throws IOException,
			InterruptedException {
		visitor.visit(this);
	}
}
