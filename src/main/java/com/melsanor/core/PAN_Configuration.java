package com.melsanor.core;

import java.io.Serializable;

/**
 * Represents a configuration node, its child configurations and its tree modifier.
 */
public class PAN_Configuration implements Serializable {
	static final long serialVersionUID = -7782338413934623435L;
	
	/**
	 * Type constant for an organizational node.
	 * @see #setType(int)
	 */
	public final static int TYPE_NODE       = 0;
	/**
	 * Type constant for a configuration definition.
	 * @see #setType(int)
	 */
	public final static int TYPE_DEFINITION = 1;
	/**
	 * Type constant for a set of configurations.
	 * @see #setType(int)
	 */
	public final static int TYPE_SET        = 2;
	/**
	 * Type constant; this configuration combines its child configurations.
	 * @see #setType(int)
	 * @see #getEffectiveConfiguration()
	 */
	public final static int TYPE_COMBINED   = 3;
	
	/**
	 * The unique key for this configuration.
	 */
	private String           m_key          = "";
	/**
	 * The name assigned to this configuration.
	 */
	private String           m_name         = "";
	/**
	 * The type of this configuration as defined in the list of
	 * type constants. 
	 * @see #setType(int)
	 */
	private int              m_type         = TYPE_NODE;
	/**
	 * Whether this configuration is visible.
	 */
	private boolean          m_vis          = true;
	/**
	 * The {@link TreeModifier} of this configuration.
	 */
	private TreeModifier     m_treeModifier = null;
	/**
	 * The child configurations.
	 */
	private PAN_Configuration[] m_configs   = null;
	
	/**
	 * Default constructor.
	 */
	public PAN_Configuration () {
		super();
	}
	
	/**
	 * Creates an exact copy of the given configuration.
	 * 
	 * @param	cfg		The configuration to copy.
	 */
	public PAN_Configuration (PAN_Configuration cfg) {
		this(cfg, true);
	}
	
	/**
	 * Creates an exact copy of the given configuration, with
	 * the specified flag indicating whether child configurations
	 * should be copied or not.
	 * 
	 * @param	cfg		The configuration to copy.
	 * @param	subCfgs	Whether to copy all child configurations, or not.
	 */
	private PAN_Configuration (PAN_Configuration cfg, boolean subCfgs) {
		super();
		m_key          = cfg.m_key;
		m_name         = cfg.m_name;
		m_type         = cfg.m_type;
		m_vis          = cfg.m_vis;
		// The modifier is always replaced by a fresh TreeModifier built from the source's, so
		// later edits to the copy's modifier do not reach the source through this reference.
		m_treeModifier = new TreeModifier(cfg.m_treeModifier);
		
		// With subCfgs false the copy has no children at all (m_configs stays null), which
		// getEffectiveConfiguration relies on so that merged results hold only modifiers, not a
		// child tree.
		if (subCfgs) {
			PAN_Configuration[] subcfgs = cfg.m_configs;
			
			if (subcfgs != null) {
				m_configs = new PAN_Configuration[subcfgs.length];
				
				for (int i=0; i < subcfgs.length; i++) {
					// Each child is copied through the public constructor, so the whole subtree is
					// duplicated recursively, including each child's tree modifier.
					m_configs[i] = new PAN_Configuration(subcfgs[i]);
				}
			}
		}
	}

	/**
	 * Returns the key that uniquely identifies this configuration.
	 * 
	 * @return	The configuration's key.
	 */
	public String getKey() {
		return m_key;
	}

	/**
	 * Sets the key that uniquely identifies this configuration.
	 * 
	 * @param	key		The new configuration key.
	 */
	public void setKey(String key) {
		m_key = key;
	}

	/**
	 * Returns the name of configuration.
	 * 
	 * @return	The configuration name.
	 */
	public String getName() {
		return m_name;
	}

	/**
	 * Sets the display name for this configuration.
	 * 
	 * @param	name		The new configuration name.
	 */
	public void setName(String name) {
		m_name = name;
	}

	/**
	 * Returns the type of configuration as defined by the type constants.
	 * 
	 * @return	The configuration type.
	 */
	public int getType() {
		return m_type;
	}

	/**
	 * Sets the type of configuration as defined by the type constants.
	 * 
	 * @param	type	The new configuration type.
	 */
	public void setType(int type) {
		m_type = type;
	}

	/**
	 * Whether this configuration is marked as visible.
	 * 
	 * @return	<code>true</code> if this configuration should be visible,
	 * 			<code>false</code> otherwise.
	 */
	public boolean isVisible() {
		return m_vis;
	}

	/**
	 * Sets whether this configuration should be visible.
	 * 
	 * @param	vis		<code>true</code> to mark the configuration as visible,
	 * 					<code>false</code> otherwise.
	 * @see #isVisible()
	 */
	public void setVisible(boolean vis) {
		m_vis = vis;
	}

	/**
	 * Sets the child configurations of this configuration.
	 * 
	 * @param	subCfgs		The configuration definition.
	 * @see #getDefinition()
	 */
	public void setDefinition(PAN_Configuration[] subCfgs) {
		m_configs = subCfgs;
	}

	/**
	 * Returns the child configurations from the configuration definition.
	 * 
	 * @return	The configuration definition, possibly <code>null</code>.
	 */
	public PAN_Configuration[] getDefinition() {
		return m_configs;
	}

	/**
	 * Sets the tree modifier of this configuration.
	 * 
	 * @param	mod		The new tree modifier.
	 * @see #getTreeModifier()
	 */
	public void setTreeModifier(TreeModifier mod) {
		m_treeModifier = mod;
	}

	/**
	 * Returns the tree modifier of this configuration.
	 * 
	 * @return	The configuration's tree modifier.
	 * @see #setTreeModifier(TreeModifier)
	 */
	public TreeModifier getTreeModifier() {
		return m_treeModifier;
	}

	/**
	 * For a {@link #TYPE_COMBINED} configuration, returns a copy without children
	 * into which the effective configurations of all children are merged.
	 * Any other configuration returns itself.
	 * 
	 * @return	The effective configuration.
	 */
	public PAN_Configuration getEffectiveConfiguration() {
		if (getType() == TYPE_COMBINED) {
			// The result starts from this node's own key, name, type, visibility and modifier,
			// then folds in each child in array order.
			PAN_Configuration result = new PAN_Configuration(this, false);
			PAN_Configuration[] subcfgs = getDefinition();
			
			// build effective configuration
			for (int i=0; subcfgs != null && i < subcfgs.length; i++) {
				// Recursion means nested combined children are flattened first; a non-combined
				// child is merged as itself.
				PAN_Configuration effectibes = subcfgs[i].getEffectiveConfiguration();
				// Merge order matters only for how TreeModifier.merge combines modifiers;
				// visibility ends true if any part is visible.
				result.merge(effectibes);
			}
			
			return result;
		}
		// Non-combined configurations are returned as the same instance, not a copy, so callers
		// modifying the result modify this node.
		return this;
	}
	
	/**
	 * Merges two configurations.
	 * 
	 * @param	cfg		The configuration to merge into this configuration.
	 */
	public void merge(PAN_Configuration cfg) {
		// Visibility is an OR: merging never hides a configuration that was visible.
		setVisible(isVisible() || cfg.isVisible());
		
		TreeModifier mod = cfg.getTreeModifier();
		if (mod != null) {
			// An existing modifier absorbs the other in place; with none, a separate TreeModifier
			// is built from cfg's so the two configurations do not share one.
			if (m_treeModifier != null)
				m_treeModifier.merge(mod, true);
			else
				m_treeModifier = new TreeModifier(mod);
		}
	}
}
