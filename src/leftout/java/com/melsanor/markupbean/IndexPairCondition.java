/*
 * Describes a move inside a layer from startIndex to endIndex: redo repeats that move and undo
 * moves back from endIndex to startIndex.
 */
package com.melsanor.markupbean;

class IndexPairCondition extends MarkupCondition
{
	protected int startIndex = -1;
	protected int endIndex	 = -1;

	public IndexPairCondition(int startIndex, int endIndex) throws InstantiationException
	{
		this.startIndex = startIndex;
		this.endIndex = endIndex;

		// Both indices are stored first, but either being negative still aborts construction.
		if (startIndex < 0 || endIndex < 0)
			throw new InstantiationException("Constructor called with null entity or negative position index");
	}

	boolean matchesUndo(LayerImpl layer)
	{
		return layer.moveEntity(endIndex, startIndex);
	}

	boolean matchesRedo(LayerImpl layer)
	{
		return layer.moveEntity(startIndex, endIndex);
	}
}
