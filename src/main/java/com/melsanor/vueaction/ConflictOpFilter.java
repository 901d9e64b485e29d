package com.melsanor.vueaction;

/**
 * Decides which operations exclude each other. Each action that runs an interactive operation
 * (measuring, comparing, markup editing, a zoom box, a search...) names it by a feature number;
 * two different operations conflict, so while one is performed the others step back. An
 * operation does not conflict with itself, and a negative feature (an action without such an
 * operation) conflicts with nothing.
 */
final class ConflictOpFilter
{
	private ConflictOpFilter()
	{
	}

	/**
	 * @param feature the feature of the operation whose phase changed
	 * @param other the feature of the action that is told
	 * @return whether the action has to react to the operation
	 */
	static boolean conflicts(int feature, int other)
	{
		// Symmetric: conflicts(2, 5) and conflicts(5, 2) are true, conflicts(2, 2) is false, and
		// conflicts(-1, 5) is false.
		return (feature >= 0) && (other >= 0) && (feature != other);
	}
}
