package com.melsanor.cmf.records;

import java.io.IOException;

/**
 * Encapsulates a MarkupSpec record of <code>MARKUPTYPE_SET_HANDLE</code> type.
 */
public class SetHandleRecord extends MarkupSpec {

  /**
   * Overridden so dispatch reaches the SetHandleRecord overload of visit.
   */
  @Override
  public void accept(final RecordVisitor visitor) throws IOException, InterruptedException {
    visitor.visit(this); 
  }
  
}
