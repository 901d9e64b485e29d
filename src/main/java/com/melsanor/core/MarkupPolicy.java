package com.melsanor.core;

import java.io.Serializable;

/**
 * The rules that say which markup actions (open, edit, save, delete, auto-open, GUI filters ...)
 * a user may take, and on which markups. Each action has a default ("true" or "false") and may
 * have an exception condition: when the condition holds for a markup, the opposite of the
 * default applies. Conditions combine with And, Not and Or, and test properties of the markup
 * files: a markup file condition tests the markup asked about, an any-markup-file condition tests
 * whether any markup file has the property value.
 * <p>
 * The markup files are given as a property whose "Markup" children each hold a "CSI_DocName"
 * child naming the markup and the properties the conditions test.
 */
public class MarkupPolicy implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -695646846499400240L;

	/**
	 * Condition type: all child conditions hold.
	 */
	private static final int AND_OPERATOR = 0;

	/**
	 * Condition type: the child conditions do not all hold.
	 */
	private static final int NOT_OPERATOR = 1;

	/**
	 * Condition type: at least one child condition holds.
	 */
	private static final int OR_OPERATOR = 2;

	/**
	 * Condition type: some markup file has the property value.
	 */
	private static final int ANY_MARKUP_FILE_CONDITION = 3;

	/**
	 * Condition type: the markup asked about has the property value.
	 */
	private static final int MARKUP_FILE_CONDITION = 4;

	/**
	 * The actions of the policy.
	 */
	private final Action[] m_actions;

	/**
	 * The markup files the conditions test, or null.
	 */
	private final Property m_markupFiles;

	/**
	 * Create a policy. The array is kept, not copied.
	 *
	 * @param actions - Action[] the actions
	 * @param markupFiles - Property the markup files the conditions test
	 */
	public MarkupPolicy(Action[] actions, Property markupFiles)
	{
		// Both may be null. A null action array makes every action unknown, and null markup files
		// make every file condition fail.
		m_actions = actions;
		m_markupFiles = markupFiles;
	}

	/**
	 * Test whether the policy has an action.
	 *
	 * @param actionName - String the action name, matched exactly
	 * @return boolean - true if the action is in the policy
	 */
	public boolean containsAction(String actionName)
	{
		// Uses the same exact, case-sensitive name match as isActionAllowed.
		return findAction(actionName) != null;
	}

	/**
	 * Test whether an action is allowed on a markup; an action not in the policy is allowed.
	 *
	 * @param actionName - String the action name
	 * @param markupName - String the document name of the markup, "" for none
	 * @return boolean - true if allowed
	 */
	public boolean isActionAllowed(String actionName, String markupName)
	{
		// An action that is not in the policy is allowed.
		return isActionAllowed(actionName, markupName, true);
	}

	/**
	 * Test whether an action is allowed on a markup.
	 *
	 * @param actionName - String the action name
	 * @param markupName - String the document name of the markup, "" for none
	 * @param notFound - boolean the answer for an action not in the policy
	 * @return boolean - true if allowed
	 */
	public boolean isActionAllowed(String actionName, String markupName, boolean notFound)
	{
		Action action = findAction(actionName);
		if (action == null)
			return notFound;
		// Any default other than "true" in some letter case, null included, means denied.
		boolean allowed = "true".equalsIgnoreCase(action.m_default);
		// A condition that holds flips the default. An action allowed by default is then denied,
		// and one denied by default is then allowed.
		if (action.m_condition != null && action.m_condition.holds(markupName, m_markupFiles))
			allowed = !allowed;
		return allowed;
	}

	private Action findAction(String actionName)
	{
		// The first action with the name wins. Null entries and actions without a name are
		// skipped.
		for (int i = 0; m_actions != null && i < m_actions.length; i++)
		{
			if (m_actions[i] != null && m_actions[i].m_name != null
				&& m_actions[i].m_name.equals(actionName))
				return m_actions[i];
		}
		return null;
	}

	public String toString()
	{
		StringBuffer buf = new StringBuffer("MarkupPolicy");
		for (int i = 0; m_actions != null && i < m_actions.length; i++)
			buf.append("\n  ").append(m_actions[i]);
		if (m_markupFiles != null)
			buf.append("\n  ").append(m_markupFiles);
		return buf.toString();
	}

	/**
	 * A markup action with its default and its exception condition.
	 */
	public static class Action implements Serializable
	{
		// uid to support class serialization
		static final long serialVersionUID = 3413037683317841572L;

		private final String m_name;

		private final String m_default;

		private final Condition m_condition;

		/**
		 * Create an action.
		 *
		 * @param name - String the action name
		 * @param defaultValue - String "true" when the action is allowed by default
		 * @param condition - Condition the exception condition, or null
		 */
		public Action(String name, String defaultValue, Condition condition)
		{
			// The default string is kept as given and is read only when the action is tested.
			m_name = name;
			m_default = defaultValue;
			m_condition = condition;
		}

		public String getName()
		{
			return m_name;
		}

		public String toString()
		{
			return "Action " + m_name + " default=" + m_default
				+ ((m_condition != null) ? " except " + m_condition : "");
		}
	}

	/**
	 * A condition on the markup files: an operator over child conditions, or a test of one
	 * property value.
	 */
	public static class Condition implements Serializable
	{
		// uid to support class serialization
		static final long serialVersionUID = 3017375220482498139L;

		private final int m_type;

		private final String m_name;

		private final String m_value;

		private final Condition[] m_children;

		/**
		 * Create a condition.
		 *
		 * @param type - int 0 And, 1 Not, 2 Or, 3 any markup file, 4 markup file
		 * @param name - String the property tested, for the markup file conditions
		 * @param value - String the value tested, for the markup file conditions
		 * @param children - Condition[] the child conditions, for the operators
		 */
		public Condition(int type, String name, String value, Condition[] children)
		{
			m_type = type;
			m_name = name;
			m_value = value;
			// The children array is kept, not copied.
			m_children = children;
		}

		/**
		 * Evaluate the condition for a markup. An operator without children and a test without
		 * value do not hold.
		 */
		boolean holds(String markupName, Property markupFiles)
		{
			switch (m_type)
			{
			case AND_OPERATOR:
			case NOT_OPERATOR:
			{
				// With no children both And and Not are false, so an empty Not is not the negation
				// of an empty And.
				if (m_children == null || m_children.length == 0)
					return false;
				boolean all = true;
				// The loop stops at the first child that fails. Not holds when some child fails:
				// with one child true and one false, And is false and Not is true.
				for (int i = 0; all && i < m_children.length; i++)
					all = m_children[i].holds(markupName, markupFiles);
				return (m_type == AND_OPERATOR) ? all : !all;
			}
			case OR_OPERATOR:
				for (int i = 0; m_children != null && i < m_children.length; i++)
				{
					// The loop stops at the first child that holds.
					if (m_children[i].holds(markupName, markupFiles))
						return true;
				}
				return false;
			case ANY_MARKUP_FILE_CONDITION:
			case MARKUP_FILE_CONDITION:
			{
				// Every child counts as a markup file. The child names are not checked.
				Property[] files = (markupFiles == null) ? null : markupFiles.getChildren();
				for (int i = 0; files != null && i < files.length; i++)
				{
					if (files[i] == null)
						continue;
					// The markup file test only looks at files whose CSI_DocName value equals
					// markupName. The any-markup-file test looks at all of them.
					if (m_type == MARKUP_FILE_CONDITION)
					{
						Property docName = files[i].getFirstChildWithName(Property.CSI_DocName);
						// A null markupName never matches, so the markup file test is then false.
						if (docName == null || markupName == null || !markupName.equals(docName.getValue()))
							continue;
					}
					Property p = files[i].getFirstChildWithName(m_name);
					// The value is compared exactly and case-sensitively. A file without the
					// property does not match.
					if (p != null && m_value != null && m_value.equals(p.getValue()))
						return true;
				}
				return false;
			}
			// An unknown type never holds, so it never flips the default of an action.
			default:
				return false;
			}
		}

		public String toString()
		{
			// The type is shown as its number: 0 And, 1 Not, 2 Or, 3 any markup file, 4 markup
			// file.
			StringBuffer buf = new StringBuffer("Condition " + m_type);
			if (m_name != null)
				buf.append(' ').append(m_name).append('=').append(m_value);
			for (int i = 0; m_children != null && i < m_children.length; i++)
				buf.append(" (").append(m_children[i]).append(')');
			return buf.toString();
		}
	}
}
