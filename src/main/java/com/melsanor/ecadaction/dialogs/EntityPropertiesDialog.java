package com.melsanor.ecadaction.dialogs;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButton;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextArea;
import com.melsanor.gui.CTextScrollPane;
import com.melsanor.gui.CTree;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.gui.tree.CMutableTreeNode;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionAttribute;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.GridBagConstraints;
import java.awt.GridBagLayout;
import java.awt.GridLayout;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Enumeration;
import java.util.EventObject;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Entity properties dialog
 * 
 * <p>Subclass of VueBasicDialog.</p>
 * 
 * <p>Displays a dialog containing a tree with a hierarchy of related entities and a text 
 * field that displays a listing of attributes for a selected entity. The tree displays 
 * the hierarchy of the current entity's parent, children and lists of related entities 
 * with references to the current entity.</p>
 *
 */
public class EntityPropertiesDialog extends VueBasicDialog 
		implements VueModelListener, ActionListener
{
    /**
     * OK and HELP labels for the button panel of this dialog.
     */
    private static final String[] BUTTON_LABELS = {"OK", "HELP"};

    /**
     * Tree containing entity related entities and attributes.
     */
    private CTree tree;

    /**
     * Root node of the tree.
     */
    private CMutableTreeNode rootNode;

    /**
     * Text area containing a listing of an entity's attributes.
     */
    private CTextArea textArea;

    /**
     * Current entity to view related entities and attributes for.
     */
    private Vue2DEntity currentEntity = null;

    /**
     * Locks the entity selection done from the tree. When true, the tree and the
     * navigation buttons are disabled.
     */
    private boolean selectionLocked = false;

	/**
	 * Button to go to an earlier selected entity.
	 */
	private CButton backButton = null;
	
	/**
	 * Button to go to a most recently selected entity.
	 */
	private CButton forwardButton = null;
	
	/**
	 * Button to expand the selected entity node in the tree.
	 */
	private CButton expandButton = null;
	
	/**
	 * Tree scroll pane.
	 */
	private CScrollPane scrollPane = null;
	
	/**
	 * Current history of recursive expansions through the tree as a vector
	 * of Vue entities. The top of the history is the first entity selected, 
	 * the root node entity. The end of the history is the most recently 
	 * expanded entity. The current expanded entity may be one before the end,
	 * which means it can be rolled back (and can be rolled forward only to the
	 * last item in the history).
	 */
	private Vector history = new Vector();
	
	/**
	 * Index into the vector of history items. The index points to the 
	 * current expanded item in the history. 
	 */
	private int historyIndex = -1;
	
	/**
	 * Related entity type nodes, containing tree node objects 
	 * keyed by type name.
	 */
	private Hashtable typeNodes = new Hashtable();
	
	/**
	 * Related entity node to entity hash, containing Vue entity  
	 * objects keyed by a tree node object.
	 */
	private Hashtable nodeEntities = new Hashtable();

    /**
     * Entity properties dialog.
     * 
     * <p>Constructs and initializes the dialog components.</p> 
     * 
     * @param parent the dialog's parent window
     */
    public EntityPropertiesDialog(Window parent)
    {
        // The last argument makes this a modal-style dialog in the base class, but setModal(false)
        // below makes it non-modal so the editor stays usable.
        super(parent, "ECAD_ENTITYPROPERTIES", BUTTON_LABELS, null, true);
        setDefaultCloseOperation(DISPOSE_ON_CLOSE);
        setModal(false);
        // The dialog listens for model events until close() removes it. It must be closed through
        // close() to stop receiving them.
        getFrame().getVueEventBroadcaster().addModelListener(this);
    }

    /* (non-Javadoc)
     * @see com.melsanor.dialogs.VueBasicDialog#buildDialog()
     */
    @Override
    protected void buildDialog()
    {
    	// build sub components; button panel, tree panel and text panel
        super.buildDialog();
        CPanel mainPanel = GUIFactory.createPanel();
        mainPanel.setLayout(new GridBagLayout());
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.insets.bottom = 7;
        gbc.gridx = 0;
        gbc.gridy = 0;
        gbc.fill = GridBagConstraints.HORIZONTAL;
        mainPanel.add(buildButtonPanel(), gbc);
        gbc.insets.bottom = 0;
        gbc.gridy = 1;
        gbc.fill = GridBagConstraints.BOTH;
        mainPanel.add(buildTreePanel(), gbc);
        gbc.gridx = 1;
        gbc.insets.left = 7;
        mainPanel.add(buildTextPanel(), gbc);
        addToCenter(mainPanel);
    }
    
    /**
     * Builds the back, forward and expand navigation buttons.
     * 
     * @return the panel with the button components
     */
    private CPanel buildButtonPanel()
    {
    	// build button panel
    	CPanel panel = GUIFactory.createPanel();
    	panel.setBorder(null);
    	panel.setLayout(new GridBagLayout());
    	
    	// build navigation buttons
        backButton = GUIFactory.createButton("<");
        backButton.setEnabled(false);
        backButton.addActionListener(this);
        forwardButton = GUIFactory.createButton(">");
        forwardButton.setEnabled(false);
        forwardButton.addActionListener(this);
        expandButton = buildButton("ECAD_EXPAND"); 
        expandButton.setEnabled(false);
        expandButton.addActionListener(this);
        
        // add buttons to panel
        GridBagConstraints gbc = new GridBagConstraints();
        gbc.weightx = 1;
        gbc.anchor = GridBagConstraints.WEST;
        gbc.gridx = 0;
        panel.add(backButton, gbc);
        gbc.gridx = 1;
        panel.add(forwardButton, gbc);
        gbc.gridx = 2;
        panel.add(expandButton, gbc);
        return panel;

    }

    /**
     * Builds the tree and initializes the history with the current entity as root node.
     * 
     * @return the panel with the tree
     */
    private CPanel buildTreePanel()
    {
        // build tree
        CPanel panel = GUIFactory.createPanel();
        panel.setLayout(new GridLayout());
        buildTree();
        
        // add tree to history
		history.addElement(currentEntity);
		historyIndex = 0;

        // setup scroll pane
        scrollPane = GUIFactory.createScrollPane(tree);
        scrollPane.setPreferredSize(new Dimension(160, 300));
    	GridBagConstraints gbc = new GridBagConstraints();
    	gbc.fill = GridBagConstraints.VERTICAL;
        panel.add(scrollPane, gbc);
        return panel;
    }

	/**
	 * Builds tree composed of the current entity's related entities list.
	 */    
    private void buildTree()
    {
    	// create root node consisting of current entity
        buildRootNode();
    	
    	// create tree with root node
    	tree = GUIFactory.createTree(rootNode);
    	// The tree is enabled only when selection is not locked. The lock is applied at every
    	// rebuild, because setSelectionLocked does not touch existing components.
    	tree.setEnabled(!selectionLocked);
    	tree.addTreeSelectionListener(new CListSelectionListener()
		{
			/* (non-Javadoc)
			 * @see com.melsanor.gui.event.CListSelectionListener#
			 * valueChanged(java.util.EventObject)
			 */
			@Override
			public void valueChanged(EventObject eo)
			{
				// The listener passes null as the event; onTreeSelection does not use it.
				onTreeSelection(null);
			}
    	});
    }
    
	/**
	 * Builds root node of the tree, consisting of display text for the current entity.
	 */    
	private void buildRootNode()
	{
		// create node using entity display name, expand the node
    	rootNode = GUIFactory.createMutableTreeNode(currentEntity.getDisplayName());
    	rootNode.setExpanded(true);
    	populateTree();
	}

	/**
	 * Populates the root entity node with related entities by entity type.
	 */    
    private void populateTree()
    {
    	// save current entity in node-to-entity hash with root node
    	nodeEntities.put(rootNode, currentEntity);

    	// visit the current entity's related entities
    	CMutableTreeNode node;
    	Vue2DEntity entity;
    	Vector entities = collectRelatedEntities();
    	for (int i = 0; i < entities.size(); i++)
    	{
    		// visit entities collected
    		entity = (Vue2DEntity)entities.elementAt(i);
    		
    		// confirm that the i'th entity is not a duplicate
    		boolean duplicate = false;
    		// Duplicates are found by identity, not equality. An entity reached both as a child
    		// and through a reference is listed only once, under its first occurrence.
    		for (int j = 0; j < i && !duplicate; j++)
    		{
    			// duplicate if the same entity appears earlier in the list
    			duplicate = (entity == (Vue2DEntity)entities.elementAt(j));
    		}
    		// skip duplicates
    		if (!duplicate)
    		{
    			// create types node if it does not exist yet; if created must be 
        		// stored in the types node hashtable
    			String type = entity.getType();
    			// There is one type node per entity type under the root, in order of first
    			// appearance. findTreeRow relies on this grouping and on the type nodes being
    			// expanded.
    			node = (CMutableTreeNode)typeNodes.get(type);

    			// if null (not found), create node
    			if (node == null)
    			{
    	    		node = GUIFactory.createMutableTreeNode(type);
    	    		typeNodes.put(type, node);
    				rootNode.add(node);
    				node.setExpanded(true);
    			}
    			
    			// store new node in the nodes hash table
    			CMutableTreeNode newNode = 
    				GUIFactory.createMutableTreeNode(entity.getDisplayName());
    			// The root and every entity node map to an entity here, but type nodes do not. So
    			// getSelectedEntity returns null when a type node is selected.
    			nodeEntities.put(newNode, entity);
    			
    			// add new node to types node
    			node.add(newNode);
    		}
    	}
    }

	/**
     * Builds the entity properties text panel.
     * 
     * @return the panel with the text components
     */
    private CPanel buildTextPanel()
    {
        // build tree and its text panel
        CPanel textPanel = GUIFactory.createPanel(new BorderLayout());
        CTextScrollPane textScrollPane = GUIFactory.createTextScrollPane();
        textScrollPane.setPreferredSize(new Dimension(250, 300));
        textArea = textScrollPane.getTextArea();
        textArea.setEditable(false);
        textPanel.add(textScrollPane);
       
        // select the root node in the tree and show its properties
        tree.setSelectionRow(0);
        showEntityProperties(currentEntity);

        return textPanel;
    }

	/**
	 * Shows entity properties <type, attributes> in the text area.
	 * 
	 * @param entity the selected related entity in the tree
	 */
	private void showEntityProperties(Vue2DEntity entity)
	{
		if (entity != null)
		{
			// clear current properties text
		    textArea.setEditable(true);
		    textArea.setText("");
		    
		    // append entity type
		    String str = "<" + entity.getType() + ">" + "\n\n";
		    textArea.append(str);
		    
		    // loop attributes and append each to the text area
		    Vue2DEntityDefinition def = getPerformer().getController().
		    	get2DController().getEntityDefinition(entity.getType());
		    String key;
		    Object value;
		    Vue2DEntityDefinitionAttribute attribute;
		    String suff;
		    // Only displayable attributes are listed. Resolved values are used, and any suffix is
		    // appended after a space.
		    Enumeration attributes = def.getAttributes();
		    while (attributes.hasMoreElements())
		    {
		    	attribute = (Vue2DEntityDefinitionAttribute)attributes.nextElement();
		    	if (attribute.isDisplayable())
		    	{
		    		// retrieve entity's attribute value
		    		key = attribute.getName();
		    		value = entity.getResolvedAttribute(key);
		    		suff = attribute.getSuffix();
		    		if (value != null)
		    		{
		    			if (value instanceof PAN_CtlPoint)
	    				{
			    			PAN_CtlPoint p = (PAN_CtlPoint)value;
	        		    	// Control points are printed as (x)(y), not through toString.
	        		    	str = key + " = " + "(" + p.x + ")" + "(" + p.y + ")" + (suff != null? " " + suff : "") + 
	        		    		"\n";
	        		    	textArea.append(str);
	    				}
		    			else
		    			{
		    				String sval = null; 
					    	if (value instanceof Double || value instanceof Float)
					    	{
					    		sval = formatDouble(((Number)value).doubleValue());
					    	}
					    	else
					    	{
					    		sval = value.toString();
					    	}
		    		    	// print entity's attribute key and value
		    				str = key + " = " + sval + (suff != null? " " + suff : "") + "\n";
		    		    	textArea.append(str);
		    			}
		    		}
		    	}
		    }
		    
		    // Show minimum angle acuteness when selected entity is net.
		    if (entity.getType().equals("Net"))
		    {
		    	String id = entity.getName();
		    	// A value of -1 means no angle is shown. Only a non-empty net name is queried, and
		    	// only non-negative results are printed.
		    	double angle = -1;
		    	if (id != null && !id.trim().equals(""))
		    	{
		    		angle = getPerformer().getController().get2DController().getMinAcuteAngle(id);
		    	}
		    	if (angle >= 0)
		    	{
        			str = "Minimum Angle = " + formatDouble(angle) + "\n";
    		    	textArea.append(str);
		    	}
		    }
		    textArea.setEditable(false);
		}
	    else
	    {
	    	// clear current properties text because no entity
		    textArea.setEditable(true);
		    textArea.setText("");
		    textArea.setEditable(false);
	    }
	}
	
	/**
	 * Sets the current entity during initialization and broadcasts a selection
	 * change event with no related entity.
	 * 
	 * @param entity the selected entity in the design editor
	 */	
	public void setCurrentEntity(Vue2DEntity entity)
	{
		currentEntity = entity;
		
		// broadcast selection change with selected entity and no related entity
		broadcastSelection(currentEntity, null);
	}

	/**
	 * Broadcasts a selection change model event with the selected entity and
	 * the related entity.
	 * 
	 * @param selectedEntity the selected entity in the design editor
	 * @param relatedEntity the selected related entity in the tree
	 */	
	private void broadcastSelection(Vue2DEntity selectedEntity, Vue2DEntity relatedEntity)
	{
		// selection entities is an array of objects having entity type and entity name
		// for the Vue:2D design editor and related entity in the tree
    	Object[] selectionEntities = new Object[2];
    	selectionEntities[0] = null;
    	selectionEntities[1] = null;
    	if (selectedEntity != null)
    	{
    		// Each slot is null or a {type, name} pair. Slot 0 is the editor entity and slot 1 is
    		// the related entity from the tree.
    		selectionEntities[0] = new Object[] {
    			selectedEntity.getType(),
    			selectedEntity.getName()};
    	}
    	if (relatedEntity != null)
    	{
    		selectionEntities[1] = new Object[] {
    			relatedEntity.getType(),
    			relatedEntity.getName()};
    	}    		
		// fire model event with selection entities
		fireModelEvent(selectionEntities);
	}
       
	/**
	 * Fires a selection change model event carrying the specified object.
	 * 
	 * @param entity the selection data to send with the event, or null
	 */
	private void fireModelEvent(Object entity)
	{
		// Event type 19 carries the selection pair from broadcastSelection, or null when the
		// dialog closes.
		VueModelEvent evt = new VueModelEvent(19, 
				this, null, entity);
		getPerformer().getVueEventBroadcaster().notifyListeners(evt);
    }
    
	/**
	 * Locks or unlocks entity selection from the tree. If locked, the tree and the
	 * navigation buttons are disabled when they are next enabled or rebuilt.
	 * 
	 * @param locked true if entity selection is locked from the dialog tree; false if not
	 */	
	public void setSelectionLocked(boolean locked)
	{
		// lock or unlock entity selection from dialog tree
		selectionLocked = locked;
	}

	/**
	 * Selects the specified entity as the new current entity in the dialog tree, rebuilding
	 * the tree if it changed, and selects the related entity in the tree.
	 * 
	 * @param entity entity in the design editor that the related entities are tied to
	 * @param relatedEntity the related entity to be selected
	 */
	public void selectEntity(Vue2DEntity entity, Vue2DEntity relatedEntity)
	{
		// if current entity is not same as passed entity, select and rebuild tree
		Vue2DEntity newEntity = entity;
		Vue2DEntity selectedEntity = relatedEntity;
		if (newEntity != currentEntity)
		{
			currentEntity = newEntity;
			rebuildTree();
		}
		
		// multiple cases exist for selected related entity
		if (selectedEntity != null)
		{
			// selected related entity is not null
			CMutableTreeNode node = (CMutableTreeNode)typeNodes.get(
				selectedEntity.getType());
			// If the related entity is the current entity itself, or its type has no node, the
			// root row is selected instead.
			if (selectedEntity != newEntity && node != null)
			{
				// selected entity and found new entity are different and node is 
				// not null; find the row and select it in the tree
	    		int rowNum = findTreeRow(selectedEntity);
	    		// A row of 0 is never an entity row, so only a found child row above 0 is used. If
	    		// none is found, the selection and text are left unchanged.
	    		if (rowNum > 0)
	    		{
    				tree.setSelectionRow(rowNum);
    				showEntityProperties(selectedEntity);
	    		}
			}
			else
			{
				// use root (current) entity to select tree and show properties
				tree.setSelectionRow(0);
				showEntityProperties(selectedEntity);
			}
		}
	}

	/**
	 * Returns the row in the tree where the specified Vue entity is found by traversing the 
	 * nodes below the root node.
	 * 
	 * @param entity the selected related entity in the tree
	 * @return the row in the tree where the entity is found; -1 if not found
	 */
	private int findTreeRow(Vue2DEntity entity)
	{
		int rowNum = -1;
		if (entity != null)
		{
			// if type node found for current entity, add indexed children to row number
			CMutableTreeNode typeNode = (CMutableTreeNode)typeNodes.get(
				entity.getType());
			// If the entity's type has no type node, the lookup gives null, getIndex gives -1 and
			// the method returns -1.
			int index = rootNode.getIndex(typeNode);
			if (index != -1)
			{
				// add rows to previous types node of root node 
				int row = 0;
				for (int i = 0; i < index; i++)
				{
					// Each earlier type node takes one row for itself plus one per child, since
					// type nodes are always expanded. Example: type nodes with 2 and 3 children
					// put the third type node at row 1 + 3 + 4 = 8, counting the root as row 0.
					row += rootNode.getChildNodeAt(i).getChildCount() + 1;
				}
				// add rows of children for current entity type, counting the type node row
				int childCount = typeNode.getChildCount();
				// This counts the type node's own row. Each child then adds one row before it is
				// compared, so the first child of the first type node is row 2.
				row++;
				for (int i = 0; i < childCount; i++)
				{
					// if node entity matches, return its row
					CMutableTreeNode childNode = typeNode.getChildNodeAt(i);
					Vue2DEntity node = (Vue2DEntity)nodeEntities.get(childNode);
					row++;
					if (node == entity)
					{
						return row;
					}
				}
			}
		}
		return rowNum;
	}

	/**
	 * Collects the current entity's related entities: its parent, its children, the
	 * entities named by its attributes and other entities with referential attributes
	 * to the current entity.
	 * 
	 * @return list of related entities
	 */
	private Vector collectRelatedEntities()
	{
		// vector to collect related entities
		Vector entities = new Vector();
		if (currentEntity != null)
		{
			// collect parent of current entity
			if (currentEntity.getParent() != null)
			{
				// add parent as a related entity
				entities.addElement(currentEntity.getParent());
			}
	
			// collect children of current entity via a children enumeration implementation
			if (currentEntity.getChildCount() > 0)
			{
				// Parents come first, then children, then referenced entities, then referring
				// entities. This order decides which duplicate is kept and which type nodes come
				// first.
				Vue2DEntityEnumeratorImpl ee = new Vue2DEntityEnumeratorImpl();
				currentEntity.enumChildren(ee);
				Vector childEntities = ee.getEntities();
				for (int i = 0; i < childEntities.size(); i++)
				{
					// add child entity as a related entity
					entities.addElement(childEntities.elementAt(i));
				}
			}
			
			// loop on each attribute name of the current entity
			Vue2DController controller = getPerformer().getController().get2DController();
			Vue2DEntityDefinition def = controller.getEntityDefinition(
					currentEntity.getType());
			Vue2DEntityDefinitionAttribute attribute;
			Vue2DEntityDefinition attrDef;
			Enumeration attributes = def.getAttributes();
			while (attributes.hasMoreElements())
			{
				attribute = (Vue2DEntityDefinitionAttribute)attributes.nextElement();
				// An attribute counts as a reference only when its name is itself an entity type.
				// Its string value is then looked up as the name of an entity of that type.
				attrDef = controller.getEntityDefinition(attribute.getName());
				if (attrDef != null)
				{
					// if attribute name matches an entity definition type, get the specified
					// attribute value
					Object attributeValue = currentEntity.getAttribute(
						attribute.getName());
					if (attributeValue instanceof String)
					{
						// if attribute value is a string and find its related entity, add
						// the retrieved entity to the entity vector
						Vue2DEntity entity = controller.getEntity(attribute.getName(), 
								(String)attributeValue);
						if (entity != null)
						{
							entities.addElement(entity);
						}
					}
				}
			}
			
			// collect related entities that have current entity type attributes of the 
			// current entity name
			Vue2DEntityDefinitionEnumeratorImpl ede = 
				new Vue2DEntityDefinitionEnumeratorImpl();
			controller.enumEntityDefinitions(ede);
			Vector defs = ede.getDefinitions();
			for (int i = 0; i < defs.size(); i++)
			{
				// get the i'th entity definition that has current entity's type as 
				// an attribute entity type
				def = (Vue2DEntityDefinition)defs.elementAt(i);
				// This is the reverse direction: entities of any type that have an attribute named
				// after the current type and holding the current entity's name.
				if (definitionHasAttribute(def, currentEntity.getType()))
				{
					// use an entity enumeration implementation of the definition to
					// collect the related entities
					Vue2DEntityEnumeratorImpl ee = new Vue2DEntityEnumeratorImpl();
					// Setting a type name makes getNumTypes return 1, so only entities of this
					// definition's type are enumerated.
					ee.setTypeName(def.getType());
					controller.enumEntities(ee);
					Vector typeEntities = ee.getEntities();
					for (int j = 0; j < typeEntities.size(); j++)
					{
						Vue2DEntity relatedEntity = (Vue2DEntity)typeEntities.elementAt(j);
						Object attributeValue = relatedEntity.getAttribute(
								currentEntity.getType());
						// if related entity's attribute value is a string and matches the
						// current entity's name, add the related entity
						if (attributeValue != null && attributeValue instanceof String)
						{
							if (((String)attributeValue).equals(currentEntity.getName()))
							{
								entities.addElement(relatedEntity);
							}
						}
					}
				}
			}
		}
		return entities;
	}
	
	/**
	 * Indicates that the definition has an attribute matching the specified
	 * name.
	 * 
	 * @param def entity definition to check for definition match
	 * @param entityName name to match
	 * @return true if definition is found; false if not
	 */
	private boolean definitionHasAttribute(Vue2DEntityDefinition def, String entityName)
	{
		Vue2DEntityDefinitionAttribute attribute;
		Enumeration attributes = def.getAttributes();
		while (attributes.hasMoreElements())
		{
			attribute = (Vue2DEntityDefinitionAttribute)attributes.nextElement();
			if (attribute.getName().equals(entityName))
			{
				// attribute name matches; return true
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Navigates back to the previous expanded entity in the tree.
	 * 
	 * @param e action performed event
	 */
	private void goBack(ActionEvent e)
	{
		// set the current entity to the previous and rebuild the tree
		currentEntity = (Vue2DEntity)history.elementAt(--historyIndex);
		if (historyIndex <= 0)
		{
			backButton.setEnabled(false);
		}
		forwardButton.setEnabled(!selectionLocked);
		expandButton.setEnabled(false);
		rebuildTree();
		tree.setSelectionRow(0);
		showEntityProperties(currentEntity);
	}
	
	/**
	 * Navigates forward to the next expanded entity in the tree.
	 * 
	 * @param e action performed event
	 */
	private void goForward(ActionEvent e)
	{
		// set the current entity to the next and rebuild the tree
		currentEntity = (Vue2DEntity)history.elementAt(++historyIndex);
		// Forward is disabled once the index reaches the last history entry, since nothing remains
		// to roll forward to.
		if (historyIndex >= history.size() - 1)
		{
			forwardButton.setEnabled(false);
		}
		backButton.setEnabled(!selectionLocked);
		expandButton.setEnabled(false);
		rebuildTree();
		tree.setSelectionRow(0);
		showEntityProperties(currentEntity);
	}
	
	/**
	 * Expands the selected related entity into a new current entity and rebuilds 
	 * the tree so that further entity selections may be made.
	 * 
	 * @param e action performed event
	 */
	private void expandSelection(ActionEvent e)
	{
		// update current entity with selected entity if the selection is not null 
		// and not same as the current entity
		Vue2DEntity entity = getSelectedEntity();
		if (entity != null && entity != currentEntity)
		{
			// increase the history index pointer and remove all items after the index 
			// so that the new entity becomes the end of the history
			currentEntity = entity;
			historyIndex++;
			// This drops every forward entry after the old index: j is the size before removal,
			// and the element at historyIndex is removed each time. Example: history [A,B,C] at
			// index 0, expanding D gives [A,D] at index 1.
			for (int i = historyIndex, j = history.size(); i < j; i++)
			{
				// Removing at the same index each pass shifts later elements down, so each pass
				// takes the next forward entry.
				history.removeElementAt(historyIndex);
			}
			history.addElement(currentEntity);
			backButton.setEnabled(!selectionLocked);
			forwardButton.setEnabled(false);
			rebuildTree();
			tree.setSelectionRow(0);
		}
	}
	
	/**
	 * Rebuilds the tree for a new entity selection.
	 */
	private void rebuildTree()
	{
		// Both maps are keyed by nodes of the old tree and must be emptied before buildTree
		// refills them. Otherwise stale nodes would stay reachable through lookups.
		typeNodes.clear();
		nodeEntities.clear();
		// The old tree is removed and the newly built one installed as the viewport view. The
		// invalidate and validate calls then make the pane lay out the new component.
		scrollPane.remove(tree);
		buildTree();
		scrollPane.setViewportView(tree);
		scrollPane.invalidate();
		scrollPane.validate();
		scrollPane.repaint();
	}
	
	/**
	 * Performs an action when a selection has been made in the tree.
	 * 
	 * @param e action performed event
	 */
	private void onTreeSelection(ActionEvent e)
	{
		// enable or disable expand button based on compare of the current entity
		// with the selected entity in the tree
		Vue2DEntity entity = getSelectedEntity();
		if (entity != null && entity != currentEntity)
		{
			expandButton.setEnabled(!selectionLocked);
		}
		else
		{
			expandButton.setEnabled(false);
		}
    	showEntityProperties(entity);
	}
	
	/**
	 * Returns the last selected entity in the tree.
	 * 
	 * @return the last selected entity in the tree; null if none found
	 */
	private Vue2DEntity getSelectedEntity()
	{
		// get selected node, using its node-to-entity hash retrieve its selected entity 
		Vue2DEntity entity = null;
		CMutableTreeNode node = (CMutableTreeNode)tree.getLastSelectedNode();
		if (node != null)
		{
			entity = (Vue2DEntity)nodeEntities.get(node);
		}
		return entity;
	}
	
	/**
	 * Receives action event notification when a tree entity or a panel button 
	 * is selected.
	 * 
	 * @param e an action event describing the button or tree selected
	 */
	@Override
	protected void dialogAction(ActionEvent e)
	{
		// retrieve source of event, a button or tree
		Object source = e.getSource();
		
		// based on source, call the respective functions
		if (source == backButton)
		{
			goBack(e);
		}
		else if (source == forwardButton)
		{
			goForward(e);
		}
		else if (source == expandButton)
		{
			expandSelection(e);
			// The expand button is disabled even if expandSelection did nothing.
			expandButton.setEnabled(false);
		}
		else if (source == tree)
		{
			onTreeSelection(e);
		}
		
		// broadcast selection change with current and selected entities
    	broadcastSelection(currentEntity, getSelectedEntity());
	}

    /**
     * Handles button actions. 
     * 
     * <p>OK closes dialog; HELP shows help on the dialog.
     * 
     * @param button the button selected by the user (OK, HELP)
     */
    @Override
    protected void buttonAction(int button)
    {
        switch (button)
        {
            case 0:
                close();
                break;
            case 1:
                getFrame().help();
            	break;
            default:
            	break;
        }
    }

	/* (non-Javadoc)
	 * @see com.melsanor.dialogs.VueBasicDialog#close()
	 */
	@Override
	public void close()
	{
		try
		{
			// remove model listener from broadcaster to self
	    	getFrame().getVueEventBroadcaster().removeModelListener(this);
	    	
	    	// broadcast that the current entity is deselected
	    	fireModelEvent(null);
		}
        catch (Exception ex)
        {
        	Messages.error("Dialog dispose exception: " + ex);
        }
		super.close();
	}

    /**
     * Handles Vue model events. 
     * 
     * <p>On event type 3, rebuilds the tree and restores the selection of the
     * previously selected entity. On event type 9, takes the first entity selected
     * in the design editor as the current entity, rebuilds the tree and broadcasts
     * the selection.
     * 
     * @param evt the Vue model event being received
     */
    @Override
    public void onModelEvent(VueModelEvent evt)
    {
    	// get selected entity from the tree
    	Vue2DEntity selectedEntity = getSelectedEntity();
    	
        switch (evt.getType())
        {
	        case 3:
	        {
	        	// rebuild the tree and select the previously selected entity again
	        	rebuildTree();
	        	if (selectedEntity != null)
	        	{
	        		if (selectedEntity == currentEntity)
	        		{
	        			tree.setSelectionRow(0);
	        		}
	        		else
	        		{
	        			int rowNum = findTreeRow(selectedEntity);
	        			// If the entity is no longer related, no row is selected, yet its
	        			// properties are still shown.
	        			if (rowNum > 0)
	        			{
	        				tree.setSelectionRow(rowNum);
	        			}
	        		}
	        	}
	        	showEntityProperties(selectedEntity);
	        	break;
	        }
	    		// Entities selected in the design editor; if selection not null, set as current 
	    	    // entity, rebuild tree, select the main tree and show tree properties
	        case 9:
	        {
				Vue2DEntity[] entities = null;
				VueBean bean = getPerformer();
				// Editor selection is read only on ECAD pages. Otherwise the event is ignored.
				if (bean.isEcadPage())
				{
	    			entities = bean.getController().get2DController().getSelector().get();
				}
				if (entities != null)
				{
					// Only the first selected entity is used. The history is not updated here, so
					// back and forward keep their old entries.
					Vue2DEntity entity = entities[0];
					// if selection is not same as current entity, set current entity,
					// rebuild tree, select main tree and show properties
					if (entity != null && entity != currentEntity)
					{
						currentEntity = entity;
						rebuildTree();
	            		tree.setSelectionRow(0);
	            		showEntityProperties(currentEntity);

	                	// broadcast selection change 
	                	broadcastSelection(currentEntity, getSelectedEntity());
					}
				}
				break;
	        }
	        default:
	        	break;
        }
    }
    
	/**
	 * Definition enumeration for collecting all possible entity definitions.
	 */    
    class Vue2DEntityDefinitionEnumeratorImpl implements 
    	Vue2DEntityDefinitionEnumerator
    {
    	/**
    	 * Entity definitions collected.
    	 */
    	Vector definitions = new Vector();

    	/**
    	 * Returns number of Vue entity types; returns -1 for all entity types.
    	 */
    	@Override
    	public int getNumTypes()
    	{
    		// Returning -1 asks the enumeration for every definition, not a subset.
    		return -1;
    	}
    	
    	/**
    	 * Returns the type name for the specified type index.
    	 * 
    	 * @return always null
    	 */
    	@Override
    	public String getType(int index)
    	{
    		return null;
    	}
    	
    	/**
    	 * Receives the next entity definition in the enumeration.
    	 * 
    	 * @param def the next available entity definition
    	 */
    	@Override
    	public void nextDefinition(Vue2DEntityDefinition def)
    	{
    		definitions.addElement(def);
    	}

    	/**
    	 * Returns the collected entity definitions.
    	 * 
    	 * @return the collected entity definitions
    	 */
    	public Vector getDefinitions()
    	{
    		return definitions;
    	}
    }

    /**
     * Entity enumeration for collecting entities for a type.
     */
    class Vue2DEntityEnumeratorImpl implements Vue2DEntityEnumerator
    {
    	/**
    	 * Entities collected.
    	 */
    	Vector entities = new Vector();
    	
    	/**
    	 * Type name to collect.
    	 */
    	String typeName = null;

    	/**
    	 * Returns number of Vue entity types; 1 if a type name is set, else -1. 
    	 */
    	@Override
    	public int getNumTypes()
    	{
    		// Returning 1 limits enumeration to typeName. Returning -1, when no type is set,
    		// requests all types.
    		if (typeName != null)
    		{
    			return 1;
    		}
    		else
    		{
    			return -1;
    		}
    	}
    	
    	/**
    	 * Sets the type name to enumerate. 
    	 * 
    	 * @param typeName the type name to enumerate
    	 */
    	public void setTypeName(String typeName)
    	{
    		this.typeName = typeName;
    	}
    	
    	/**
    	 * Returns the type name for the specified input type index.
    	 * 
    	 * @return the type name to enumerate
    	 */
    	@Override
    	public String getType(int index)
    	{
    		return typeName;
    	}
    	
    	/**
    	 * Returns the number of Vue entities. 
    	 * 
    	 * @return always -1
    	 */
    	@Override
    	public int getNumEntities(String type)
    	{
    		// Returning -1 leaves the entity count unspecified, so entities are received one at a
    		// time through nextEntity.
    		return -1;
    	}
    	
    	/**
    	 * Returns the name of the Vue entity. 
    	 * 
    	 * @param type the type of Vue entity whose name is sought
    	 * @param index index of the Vue entity
    	 * @return always null
    	 */
    	@Override
    	public String getEntityName(String type, int index)
    	{
    		return null;
    	}

    	/**
    	 * Receives each enumerated Vue entity.  
    	 * 
    	 * @param entity the Vue entity
    	 */
    	@Override
    	public void nextEntity(Vue2DEntity entity)
    	{
    		entities.addElement(entity);
    	}

    	/**
    	 * Returns the entities collected.
    	 * 
    	 * @return the entities collected
    	 */
    	public Vector getEntities()
    	{
    		return entities;
    	}
    }
}
