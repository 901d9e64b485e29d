package com.melsanor.cmf.records;

import java.io.IOException;

/**
 * Encapsulates a MarkupSpec record of <code>MARKUPTYPE_BEGIN_ENTITY</code> type.
 */
public class BeginEntityRecord extends MarkupSpec {

  /**
   * Overridden so dispatch reaches the BeginEntityRecord overload of visit.
   */
  @Override
  public void accept(final RecordVisitor visitor) throws IOException, InterruptedException {
    visitor.visit(this); 
  }
  
}
