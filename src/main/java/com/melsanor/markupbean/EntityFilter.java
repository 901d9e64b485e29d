package com.melsanor.markupbean;

/**
An interface for customizing the behavior of the MarkupBean for loading 
specific Markup Entities from a file.
*/
public interface EntityFilter {

    /**
	Gets whether the specified MarkupEntity should be loaded into the MarkupBean.
	*/
	public boolean accepts(MarkupEntity entity);
}
