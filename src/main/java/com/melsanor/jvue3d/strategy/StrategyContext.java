package com.melsanor.jvue3d.strategy;

import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.common.VueModelBase;

/**
 * A strategy context defines the base of a single strategy run.
 *
 */
public class StrategyContext {
	/**
	 * The base model for the run.
	 */
	private VueModel model;

	/**
	 * The settings for this context.
	 */
	private RenderOptions2 settings;

	/**
	 * The tree is shared by all prioritizers for a model.
	 */
	private ViewTree tree;

	/**
	 * Create a new context without a model.
	 *
	 */
	public StrategyContext() {
		settings = new RenderOptions2();
		model = null;
		tree = null;
	}

	/**
	 * Initialize the context.
	 */
	public void initialize() {
		createTree();
	}

	public VueModel getModel() {
		return model;
	}
	
	VueModelBase getEntityModel() {
		return (VueModelBase)getModel();
	}

	void setModel(VueModel vm) {
		this.model = vm;
	}

	public RenderOptions2 getSettings() {
		return settings;
	}

	public ViewTree getTree() {
		return tree;
	}

	public void reset() {
	}

	/**
	 * Create the view tree for this context.
	 */
	private void createTree() {
		// Requires the model to be a VueModelBase; call only after setModel.
		tree = new ViewTree(getModel(), ((VueModelBase)getModel()).getStrategies());
	}

	/**
	 * Returns the total count of the view tree plus an allowance derived
	 * from the available memory beyond 10MB.
	 *
	 * @return the budget
	 */
	int computeBudgetCost() {
		// Memory above a 10MB reserve, at 64 per unit; e.g. 74MB available gives 64MB / 64 =
		// 1048576 extra.
		long avail = Math.max(getSettings().getAvailableMemory()- 10 * 1024 * 1024, 0);
		return getTree().getTotalCount() + (int)(avail / 64);
	}
}
