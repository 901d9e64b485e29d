package com.melsanor.smaction;

import com.melsanor.core.HMatrix;
import com.melsanor.gui.CIcon;
import com.melsanor.gui.CTableTree;
import com.melsanor.gui.CToolBar;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.vuebean.event.VueModelEvent;

import java.util.Vector;

/**
 * Model tree with three toggle columns after the entity name: section, transform and transparency.
 */
public class SMActionModelTree
		extends SMActionBaseModelTree
{
	// entity tree-table model node structure
	//
	// the tree header
	//
	// model | section  | transforms | transparency
        private static final int SECTION_COLUMN       = 1;
        private static final int TRANSFORM_COLUMN     = 2;
        private static final int TRANSPARENCY_COLUMN = 3;        
    
	
	/**
	 * Name column plus the three toggle columns; column indices 1 to 3 must stay below this count.
	 */
	private static final int COLUMN_COUNT      = 4;

	public SMActionModelTree()
	{
		setCollaborationEventListener(true);
		// listen to VueViewEvent
		setViewListener(true);
	}
	
	protected int getFeature()
	{
		return 10;
	}
	
	protected void onConflictOpPerforming(int confOpCode)
	{
		// The tree is disabled while a conflicting collaboration operation runs and re-enabled
		// once it completes.
		getModelTree().setEnabled(false);	
	}
	
	protected void onConflictOpPerformed(int confOpCode)
	{
		getModelTree().setEnabled(true);
	}
	
	
	
	/**
	 * Overrides the super class.
	 * 
	 * callback for VueModelEvent 
	 */
	public void onModelEvent(VueModelEvent vuemodelevent)
	{
		// only need to check the validity of model events 
		// when the view is visible and the event is from 
		// 3dpage
		if (!getPerformer().is3dPage() || !isContextVisible())
		{
			return;
		}

		int type = vuemodelevent.getType();
		switch (type)
		{
			// Event types 1, 2, 4 and 5 are handled here; all other types go to the superclass.
			case 1:
				addNode(vuemodelevent);
				break;
			case 2:
				removeNode(vuemodelevent);
				break;
			case 4:
				updateTransformNode(vuemodelevent);
				break;
			case 5:
				handleAttributeChange(vuemodelevent);
				break;
			default:
				super.onModelEvent(vuemodelevent);
				break;
		}
	}

	/**
	 * Adds a tree node for the entity of the event.
	 * 
	 * @param modelevent
	 */
	private void addNode(VueModelEvent modelevent)
	{
		CMutableTreeNode node = GUIFactory.createMutableTreeNode();
		VueEntity entity = (VueEntity) modelevent.getTarget();

		// A node is only added under a parent already in the tree, and only once per entity.
		CMutableTreeNode parentNode = getNodeForEntity(entity.getParent());
		if (parentNode == null)
		{
			// parent node is not shown yet
			return;
		}
		
		TreeNodeData entityData = getNodeData(entity);
		if (entityData != null)
		{
			// entity already has a node
			return;
		}
		
		if (isBuildNodeOnDemand())
		{
			// With on-demand building, a first child with no entity is a placeholder, so the real
			// children are built later when the parent expands.
			if (parentNode != null
					&& parentNode.getChildCount() > 0
					&& parentNode.getChildNodeAt(0) != null)
			{
				TreeNodeData data = 
					(TreeNodeData) parentNode.getChildNodeAt(0).getUserObject();
				if (data != null && data.getEntity() == null)
				{
					// children are not built yet, a place holder stands for them
					return;
				}
			}
		}
		parentNode.add(node);
		node.setParentNode(parentNode);
		
		// Children are built right away only when on-demand building is off.
		boolean buildOnDemand = !isBuildNodeOnDemand();
		buildNodes(node, entity, 1, buildOnDemand);
		
		repaintTree();
	}

	/**
	 * Removes the tree node of the entity of the event.
	 * 
	 * @param modelEvent
	 */
	private void removeNode(VueModelEvent modelEvent)
	{
		
		VueEntity entity = (VueEntity) modelEvent.getTarget();
		CMutableTreeNode parent = getNodeForEntity(entity.getParent());
		CMutableTreeNode child = getNodeForEntity(entity);
		// The node is detached only when both the entity and its parent have nodes.
		if (parent != null && child != null)
		{
			parent.remove(child);

			child.setParentNode(null);
		}
		// The entity must also be dropped from the entity-to-node map so later lookups do not find
		// a detached node.
		getEntityNodeMap().remove(entity);
		
		repaintTree();
	}

	/**
	 * Extends the superclass. Update tree nodes GUI states.
	 * 
	 * @param event
	 */
	protected void handleAttributeChange(VueModelEvent event)
	{
		super.handleAttributeChange(event);
		Object attribName = event.getArgument();

		// if the attribute is anything other than those listed,
		// quit here
		if (!isVisibilityAttribute(attribName))
		{
			return;
		}
		
		Object target = event.getTarget();
		if (target instanceof VueEntity)
		{
			updateEntityVisibility(event, (VueEntity) target, attribName);
		}
		else if (target instanceof VueEntity[])
		{
			VueEntity aentity[] = (VueEntity[]) target;
			for (int i = 0; i < aentity.length; i++)
			{
				updateEntityVisibility(event, aentity[i], attribName);
			}
		}
		// Identity comparison works because attribute names are compared against the shared
		// VueEntityAttributes constants.
		if (attribName == VueEntityAttributes.ATTRIB_SECTION)
		{

			CMutableTreeNode root = getRoot();
			// Section flags are recomputed bottom-up first, so collectSectionEntities sees the
			// corrected tree state.
			refreshNodeState(root);

			Vector section = new Vector();
			collectSectionEntities(root, section);
			if (section.size() > 0)
			{
				// clear sectioning for all toggled off sections
				VueEntity entities[] = new VueEntity[section.size()];
				section.copyInto(entities);
				getVue3DController().getSectioning().clearSectioning(entities);
			}
		}   
	}

	/**
	 * Returns true if this node or any descendant with geometry has its section flag set; nodes
	 * where none do are cleared without touching the entity.
	 */
	private boolean refreshNodeState(CMutableTreeNode node)
	{
		TreeNodeData userObj = (TreeNodeData) node.getUserObject();
		boolean bHasSections = false;

		VueEntity entity = userObj.getEntity();
		if (entity == null || entity.getGeometry() == null)
		{
			bHasSections = false;
		}
		else
		{
			bHasSections = Boolean.TRUE.equals(userObj.getValueAt(SECTION_COLUMN));
		}

		// process all descendents recursively
		// no need to short circuit the call
		// because we need to make sure all nodes are recursed
		for (int i = 0; i < node.getChildCount(); i++)
		{
			// The call comes before the assignment so every child is visited even after a true
			// result.
			if (refreshNodeState(node.getChildNodeAt(i)))
			{
				bHasSections = true;
			}
		}

		if (!bHasSections)
		{
			userObj.applyValueToTree(Boolean.FALSE, SECTION_COLUMN, false, false);
		}
		return bHasSections;
	}

	/**
	 * 
	 * recursively collects visible sections from tree node 
	 * 
	 * @param node
	 * @param section
	 */
	private void collectSectionEntities(CMutableTreeNode node, Vector section)
	{
		TreeNodeData userObj = (TreeNodeData) node.getUserObject();
		// compare the section state of the entity with the tree
		VueEntity entity = userObj.getEntity();
		if (entity != null)
		{	
			VueEntityAttributes entityAttributes = entity.getEntityAttributes();
			boolean sectionDisplayOn = 
				(entityAttributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION) != null)
				? true : false;

			// An entity whose section attribute disagrees with its tree flag is collected and its
			// subtree is skipped, because clearing it covers the descendants.
			if (!(sectionDisplayOn ? Boolean.TRUE : Boolean.FALSE).equals(userObj.getValueAt(SECTION_COLUMN)))
			{
				// if the GUI does not reflect the user attributes
				section.addElement(entity);
				return;
			}
		}

		// process all descendents recursively
		// no need to short circuit the call
		// because we need to make sure all nodes are recursed
		for (int i = 0; i < node.getChildCount(); i++)
		{
			collectSectionEntities(node.getChildNodeAt(i), section);
		}

	}

	/**
	 * Returns true if the attribute name corresponds to one which should trigger the
	 * node color update when entities are being assigned GUI attributes  
	 * 
	 * @param attribName
	 * @return boolean if this VueEntityAttributes requires update
	 */
	private final boolean isVisibilityAttribute(Object attribName)
	{
		return (attribName == VueEntityAttributes.ATTRIB_SECTION
				|| attribName == VueEntityAttributes.ATTRIB_TRANSPARENCY);
	}
	
	private final void updateEntityVisibility(VueModelEvent event,
											  VueEntity entity, 
											  Object attribName)
	{
		EntityTreeNode entityData = ((EntityTreeNode) getNodeData(entity));
		if (entityData == null)
		{
			return;
		}

		VueEntityAttributes entityAttributes = entity.getEntityAttributes();

		if (attribName == VueEntityAttributes.ATTRIB_SECTION)
		{
			boolean sectionDisplayOn = 
				(entityAttributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_SECTION) != null)
				? true : false;
			entityData.applyValue
					(sectionDisplayOn ? Boolean.TRUE : Boolean.FALSE, SECTION_COLUMN, false);
		}
		else if (attribName == VueEntityAttributes.ATTRIB_TRANSPARENCY)
		{
			Double value = 
				(Double) entityAttributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
			boolean transparencyOn = 
				((value != null) && (value.doubleValue() != 1.0) ? true : false);
			entityData.applyValue
					(transparencyOn ? Boolean.TRUE : Boolean.FALSE, TRANSPARENCY_COLUMN, false);
		}
	}
	
	private void updateTransformNode(VueModelEvent modelEvent)
	{
		Object entitiesObj = modelEvent.getTarget();
		if (entitiesObj instanceof VueEntity)
		{
			// A single entity is wrapped in an array so both target forms share one loop.
			VueEntity aentity[] = new VueEntity[1];
			aentity[0]= (VueEntity)entitiesObj;
			entitiesObj = aentity;
		}
		if (entitiesObj instanceof VueEntity[])
		{
			VueEntity aentity[] = (VueEntity[]) entitiesObj;
			HMatrix matrix = null;
			for (int i = 0; i < aentity.length; i++)
			{
				VueEntity entity = aentity[i];
				//keep using the same matrix

        matrix = aentity[i].getEntityTransform().getUserTransform(matrix);
				EntityTreeNode entityTreeNode = 
					(EntityTreeNode) getNodeData(entity);
				// Entities without a node are skipped.
				if (entityTreeNode != null)
				{
					entityTreeNode.applyValue(((matrix == null) || matrix.isIdentity() ? Boolean.FALSE : Boolean.TRUE), TRANSFORM_COLUMN, false);
				}
			}
		}
	}

	/**
	 * Returns the column headers of the tree.
	 */
	protected Object[] getColumnTitles()
	{
		Object titles[] = new Object[COLUMN_COUNT];
		titles[0] = getResourceString("SMVIEW_MODEL_TREE_TITLE");
        titles[SECTION_COLUMN] = getResourceIcon("SMVIEW_TREE_HEADER_SECTION");
        titles[TRANSFORM_COLUMN] = getResourceIcon("SMVIEW_TREE_HEADER_TRANSF");
        titles[TRANSPARENCY_COLUMN] = 
        	getResourceIcon("SMVIEW_TREE_HEADER_TRANSPARENCY");
		return titles;
	}

	/**
	 * Extends the superclass.
	 * 
	 */
	protected void attachTreeToToolBar(CToolBar toolBar)
	{
		super.attachTreeToToolBar(toolBar);
		CTableTree modelTree = getModelTree();
		if (modelTree != null)
		{
			int toggleColWidth = 25;
			modelTree.setPreferredColumnWidth
					(0, 220 - (3 * toggleColWidth) - 18);
			modelTree.setPreferredColumnWidth(SECTION_COLUMN, toggleColWidth);
			modelTree.setPreferredColumnWidth(TRANSFORM_COLUMN, toggleColWidth);
			modelTree.setPreferredColumnWidth(TRANSPARENCY_COLUMN, toggleColWidth);
		}		
	}
	
	protected TreeNodeData createNodeData(CMutableTreeNode node, VueEntity entity)
	{
		CIcon icon = getEntityIcon(entity);
		return new EntityTreeNode(node, entity, icon);
	}

	/**
	 * Tree node data with section, transform and transparency columns.
	 */
	private class EntityTreeNode 
		extends TreeNodeData
	{
		private Boolean sectionFlag = Boolean.FALSE;

		private Boolean transformFlag = Boolean.FALSE;

		private Boolean transparencyFlag = Boolean.FALSE;

		public EntityTreeNode(CMutableTreeNode node, VueEntity vueentity, CIcon icon)
		{
			super(node, vueentity, icon);
			updateVisibilityState();
		}

		/**
		 * override visibility state behavior. do this in addition to the default stuff. 
		 * updates the GUI status based on the entity attributes
		 * 	
		 */
		public boolean updateVisibilityState()
		{
			boolean stateChanged = super.updateVisibilityState();
			VueEntity entity = getEntity();
			// Placeholder nodes report a change so callers refresh them.
			if (entity == null)
			{
				// null means a place holder for nodes not built yet
				return true;
			}

			VueEntityAttributes entityAttributes = entity.getEntityAttributes();
			
			Boolean oldFlag = sectionFlag;
			// The section flag reads the user attribute here, while the update paths read the
			// effective attribute.
			sectionFlag = (entityAttributes.getUserAttribute(VueEntityAttributes.ATTRIB_SECTION)
				!= null ? Boolean.TRUE : Boolean.FALSE);
			if (!stateChanged && oldFlag != null)
			{
				stateChanged = !oldFlag.equals(sectionFlag);
			}

            HMatrix matrix = entity.getEntityTransform().getUserTransform(null);
            oldFlag = transformFlag;
            transformFlag =  ((matrix == null) || matrix.isIdentity() ? Boolean.FALSE : Boolean.TRUE);
 			if (!stateChanged && oldFlag != null)
			{
				stateChanged = !oldFlag.equals(transformFlag);
			}

			Double value = (Double)
				entityAttributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_TRANSPARENCY);
			oldFlag = transparencyFlag;
			transparencyFlag =  ((value != null) && (value.doubleValue() != 1.0)
								 ? Boolean.TRUE : Boolean.FALSE);
 			if (!stateChanged && oldFlag != null)
			{
				stateChanged = !oldFlag.equals(transparencyFlag);
			}
 			return stateChanged;
		}

		/**
		 * overrides super class
		 * return the value at column
		 * model will correspond to model tree column content
		 * 
		 * @param column
		 * @return value at column
		 */
		public Object getValueAt(int column)
		{
			Object retObj = null;
			switch (column)
			{
				case 0:
					retObj = super.getValueAt(0);
					break;
				case SECTION_COLUMN:
					retObj = sectionFlag;
					break;
				case TRANSFORM_COLUMN:
					retObj = transformFlag;
					break;
				case TRANSPARENCY_COLUMN:
					retObj = transparencyFlag;
					break;
				default:
					retObj = super.getValueAt(column);
					break;
			}
			return retObj;
		}

		/**
		 * Set's the value at the specified column.
		 * applies to entity, optionally to children
		 * 
		 */
		public void setValueAt(Object value, int column)
		{
			applyValue(value, column, true);
			}

		public void applyValue(Object value, int column, boolean applyValueToEntity)
		{
			applyValueToTree(value, column, applyValueToEntity, true);	
		}

		/**
		 * 
		 * @param value
		 * @param column
		 * @param applyValueToEntity
		 * @param applyValueToChildren
		 * @see com.melsanor.smaction.SMActionBaseModelTree.TreeNodeData#applyValueToTree(java.lang.Object, int, boolean, boolean)
		 */
		public void 
			applyValueToTree(Object value, int column, boolean applyValueToEntity, 
												boolean applyValueToChildren)
		{
			CMutableTreeNode node = getNode();
			
			switch (column)
			{
				case SECTION_COLUMN:
					// Each toggle acts only when the value really changes; turning one off also
					// resets the entity when applyValueToEntity is true.
					if (!sectionFlag.equals(value))
					{
						sectionFlag = (Boolean) value;
						refreshNode(node);
						if (applyValueToEntity && !sectionFlag.booleanValue())
						{
							VueEntity entities[] = new VueEntity[1];
							VueEntity entity = getEntity();
							entities[0] = entity;
							getVue3DController().getSectioning().clearSectioning(entities);
						}
					}
					break;
				case TRANSFORM_COLUMN:
					if (!transformFlag.equals(value))
					{
						transformFlag = (Boolean) value;
						refreshNode(node);
						if (applyValueToEntity && !transformFlag.booleanValue())
						{
							 VueEntity entity = getEntity();
							 entity.getEntityTransform().setUserTransform(null);
						}
					}
					break;
				case TRANSPARENCY_COLUMN:
					if (!transparencyFlag.equals(value))
					{
						transparencyFlag = (Boolean) value;
						refreshNode(node);
						if (applyValueToEntity && !transparencyFlag.booleanValue())
						{
							 VueEntity entity = getEntity();
							 entity.getEntityAttributes().setUserAttribute
									(VueEntityAttributes.ATTRIB_TRANSPARENCY, new Double(1.0));
						}
						
						// Only the transparency toggle spreads to child nodes, and children do not
						// change their own entities.
						if (applyValueToChildren)
						{
							propagateValue(node, value, column, false);
						}
						
					}
					break;
				default:
					super.applyValueToTree(value, column, applyValueToEntity, applyValueToChildren);
					break;
			}
		}
		
		
		/**
		 * Indicates if the cell is editable.
		 * a toggle column is editable while its flag is set. 
		 * 
		 */
		public boolean isCellEditable(int column)
		{
			boolean retVal = false;
			switch (column)
			{
				case 0:
						retVal = true;
					break;
				case SECTION_COLUMN:
					// A toggle cell can be edited only while set, so the user can switch it off
					// but never on.
					retVal = sectionFlag;
					break;
				case TRANSFORM_COLUMN:
					retVal = transformFlag;
					break;
				case TRANSPARENCY_COLUMN:
					retVal = transparencyFlag;
					break;
			}
			return retVal;
		}

		/**
		 * Overrides the superclass.
		 * 
		 */
		public int getColumnCount()
		{
			return COLUMN_COUNT;
		}
	}

}
