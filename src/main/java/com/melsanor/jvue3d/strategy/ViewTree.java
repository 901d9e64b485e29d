package com.melsanor.jvue3d.strategy;

import com.melsanor.jvue3d.StartOverride;
import com.melsanor.jvue3d.StopOverride;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.util.Compatible;
import com.melsanor.util.Util;

import java.awt.Color;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.NoSuchElementException;

/**
 * A tree used to organize view nodes.
 **/

public class ViewTree {
    /**
     * Accepts nodes that are visible or flagged; openFilter is its exact complement, so the two
     * split any node set with no overlap.
     */
    public static final NodePredicate closedFilter = new NodePredicate() {
        @Override
        public boolean accepts(ViewNode node) {
            return node.isVisible() || node.isFlagged();
        }
    };
    
    /**
     * Accepts only nodes that are neither visible nor flagged, the negation of closedFilter.
     */
    public static final NodePredicate openFilter = new NodePredicate() {
        @Override
        public boolean accepts(ViewNode node) {
            return !node.isVisible() && !node.isFlagged();
        }
    };

    /**
     * Number of inserted nodes between calls to callback.collect(); for example, adding 2500 nodes
     * triggers two collections and leaves the counter at 500.
     */
    private static final int UPDATE_INTERVAL = 1000;
    
    public double maxRange = 100000.0;
    public double scale = 1.0;

    private int lodCost = 0;

    private double areaDeviation = 0;
    
    /**
     * The root node has no parent and no entity, so it is never registered in nodesByEntity and
     * removeNode refuses to remove it.
     */
    private ViewNode root = new ViewNode(null, null);
    /**
     * Maps each VueEntity to its node; it also keeps addEntity from inserting the same entity
     * twice.
     */
    private final HashMap             nodesByEntity = new HashMap();
    /**
     * Holds one NodeEntry per registered node and is reordered in place by sortedIterator; its
     * order is only meaningful while lastSortMode matches the requested mode.
     */
    private final ArrayList             entries = new ArrayList();
    
    /**
     * Sort mode the entries list was last sorted in; zero means the list is stale, so the next
     * sorted iteration must sort again.
     */
    private int                       lastSortMode = 0;
    
    private int[]                     visibleCounts;
    private int[]                     totalCounts;
    private int[]                     hitCounts;
    private int                       expectedCount;
    private int                       focusIndex = -1;
    private int                       nodeCount = 0;
    private int                       otherCount;
    private int                       type5Count;
    private int                       type6Count;
    private int                       drawnCount;
    private boolean                   sortEnabled = true;
    
    private StrategyManager           callback;
    private int                       updateCounter = 0;
    
    // Sorting modes
    
    /**
     * Sort mode for unsorted traversal of the tree.
     **/
    public static final int ORDER_DEFAULT    = 0;
    
    /**
     * Sort mode ordering nodes by projected area.
     **/
    public static final int ORDER_SECONDARY = 1;
    
    /**
     * Sort mode ordering nodes by bounding radius.
     **/
    public static final int ORDER_TERTIARY   = 2;
    
    /**
     * Sort mode ordering nodes by minimum depth.
     **/
    public static final int ORDER_QUATERNARY = 3;
    
    /**
     * Read by NodeEntry comparisons during a sort, so it must be set before Util.sort runs.
     */
    private int                       sortMode = ORDER_SECONDARY;

    /**
     * Constructs a tree with the given entity as its root node and
     * with node addition reported to the given StrategyManager.
     * @param entity the root entity of the tree being constructed.
     * @param callback the StrategyManager notified while nodes are added
     *                 to the tree.
     * @exception IllegalArgumentException if the entity is null.
     **/
    public ViewTree(VueEntity entity, StrategyManager callback)
                     throws IllegalArgumentException {
        this.callback = callback;
        // The count arrays are created only after the root subtree is inserted, so insertion must
        // not touch them.
        addEntity(getRoot(), entity);
        
        visibleCounts = new int[] { 0, 0, 0 };
        hitCounts = new int[] { 0, 0, 0 };
        totalCounts = new int[] { 0, 0, 0 };
        expectedCount = 0;
        drawnCount = 0;
    }
    
    /**
     * Inserts an entity into the tree as the child of the given node.
     * @param parent the parent node of the entity being inserted.
     * @param entity the entity being inserted.
     **/
    public synchronized void addEntity(ViewNode parent, VueEntity entity)
                             throws IllegalArgumentException {
        if ((parent == null) || (entity == null))
            throw new IllegalArgumentException("Parent node and VueEntity must not be null");
        
        // An entity already in the tree is ignored, which makes repeated adds harmless.
        if (getNode(entity) != null) return;
        
        ViewNode node = new ViewNode(parent, entity);
        
        // On OutOfMemoryError the callback is asked to compact, and the node may be left partly
        // inserted: registered but not attached to its parent.
        try {
            insertNode(node, parent.getColor());
            parent.addChild(node);
        } catch (OutOfMemoryError error) {
            callback.compact();
        }
    }
    
    /**
     * Inserts the given root node into the tree.  If the given
     * node has any children, they are also inserted into the tree.
     * @param node the node to insert.
     **/
    private void insertNode(ViewNode node, Color inheritedColor) {
        // Every insertion, including each recursive child insertion, counts toward the collection
        // interval.
        updateCounter++;
        
        if (updateCounter >= UPDATE_INTERVAL) {
            callback.collect();
            updateCounter = 0;
        }
        
        nodesByEntity.put(node.getEntity(), node);
        entries.add(new NodeEntry(node));
        
        // Any insertion makes the sorted order stale.
        lastSortMode = 0;
        
        nodeCount++;
        
        // Only nodes with geometry are counted by type; unregisterNode applies the same test, so
        // both must change together to keep the counts balanced.
        if (node.getGeometry() != null) {
           switch (node.getEntity().getType()) {
           case 5:
               type5Count++;
               break;
           case 6:
              type6Count++;
              break;
           default:
               otherCount++;
            }
        }
        
        // The resolved color is passed down as the inherited color for this node's children.
        Color color = resolveColor(node, inheritedColor);
        node.setColor(color);
        
        // Children are attached with addChild before they are inserted, so a node is linked to its
        // parent before its own subtree is built.
        VueEntity children[] = node.getEntity().getChildren();
        int childCount = (children != null) ? children.length : 0;
        
        if (childCount > 0) {
            node.ensureChildCapacity(childCount);
            
            for (int i = 0; i < childCount; i++) {
                ViewNode child = new ViewNode(node, children[i]);         
                node.addChild(child);
                insertNode(child, color);
            }
        }
    }        

    /**
     * Copies only visible.length entries; hit and total must be at least that long, and none of
     * the arrays may hold more than three entries.
     */
    void setCounts(int[] visible, int[] hit, int[] total,
                          int drawn, int expected) {
        for (int i = 0; i < visible.length; i++) {
            visibleCounts[i] = visible[i];
            hitCounts[i] = hit[i];
            totalCounts[i] = total[i];
        }
        
        drawnCount = drawn;
        expectedCount = expected;
    }
    
    /**
     * Picks a node's color from its own attribute and the inherited one: a StopOverride local
     * color always wins, any other non-null local color wins unless the inherited color is a
     * StartOverride, and otherwise the inherited color is used, which may be null.
     */
    private Color resolveColor(ViewNode node, Color inheritedColor) {
        VueEntity entity = node.getEntity();
        VueEntityAttributes attributes = entity.getEntityAttributes();
        
        Color localColor = (Color)attributes.getEffectiveAttribute(VueEntityAttributes.ATTRIB_COLOR);
        Color result;
        
        // StopOverride colors override everything
        
        if (localColor instanceof StopOverride)
            result = localColor;

        // Non-default child colors override non-default parent colors
        
        else if ((localColor != null) && !(inheritedColor instanceof StartOverride))
            result = localColor;

        // Use parent inheritedColor and allow override for children
        
        else
            result = inheritedColor;
        
        return result;
    }
    
    /**
     * Returns the sum of the visible counts.
     * @returns the sum of the visible counts.
     **/
    public int getVisibleCount() {
        return visibleCounts[0] + visibleCounts[1] + visibleCounts[2];
    }
    
    int getVisibleCount(int index) {
        return visibleCounts[index];
    }
    
    /**
     * Returns the sum of the total counts.
     * @returns the sum of the total counts.
     **/
    public int getTotalCount() {
        return totalCounts[0] + totalCounts[1] + totalCounts[2];
    }
    
    int getTotalCount(int index) {
        return totalCounts[index];
    }
    
    /**
     * Returns the sum of the hit counts.
     * @return the sum of the hit counts.
     */
    public int getHitCount() {
        return hitCounts[0] + hitCounts[1] + hitCounts[2];
    }
    
    int getHitCount(int index) {
        return hitCounts[index];
    }
    
    public int getExpectedCount() {
        return expectedCount;
    }
    
    /**
     * Returns the focus index, or -1 if none is set.
     * @returns the focus index, or -1.
     **/
    public int getFocusIndex() {
        return focusIndex;
    }   
    
    void setFocusIndex(int index) { focusIndex = index; }

    /**
     * Returns the number of ViewNodes currently in the tree.
     * @returns the number of ViewNodes currently in the tree.
     **/
    public int getNodeCount() { return nodeCount; }
    
    public int getOtherCount() { return otherCount; }
    public int getType5Count() { return type5Count; }
    public int getType6Count() { return type6Count; }
    public int getDrawnCount() { return drawnCount; }

    /**
     * Returns the root ViewNode of the tree.
     * @returns the root ViewNode of the tree.
     **/
    public ViewNode getRoot() {
        return root;
    }
    
    /**
     * Returns the ViewNode with the given VueEntity.
     * @param entity the VueEntity in the tree whose corresponding
     *               node is sought.
     * @returns the ViewNode with the given VueEntity, or null if no
     *          ViewNode currently contains such an entity.
     **/
    public ViewNode getNode(VueEntity entity) {
        return (ViewNode)nodesByEntity.get(entity);
    }
    
    /**
     * Returns an iterator over the nodes of the tree.  The order
     * of traversal is undefined.
     * @return a node iterator over the tree's nodes.
     **/
    public ViewTreeIterator iterator() {
        return iterator(null);
    }
    
    /**
     * Returns an iterator over the nodes of the tree, filtered by the
     * given NodePredicate.  The order of traversal is undefined.
     * @param filter optional filter by which to cull the iterator.
     * @return a node iterator over the tree's nodes.
     **/
    public ViewTreeIterator iterator(NodePredicate filter) {
        return iterator(filter, getRoot());
    }
    
    /**
     * Returns an iterator over the nodes of the tree, filtered by the
     * given NodePredicate, and with the given root ViewNode.  The order
     * of traversal is undefined.
     * @param filter optional NodePredicate by which to cull the iterator.
     * @param root the root of the tree or subtree being traversed.
     * @return a node iterator over the tree's nodes.
     **/
    public ViewTreeIterator iterator(NodePredicate filter, ViewNode root) {
        return iterator(filter, root, false);
    }
    
    /**
     * Returns an iterator over the nodes of the tree, filtered by the
     * given NodePredicate.  If the given parameter is true, all nodes
     * are returned sorted in ORDER_SECONDARY mode and root is ignored;
     * otherwise the subtree below root is traversed.
     * @param filter optional NodePredicate by which to cull the iterator.
     * @param root the root of the tree or subtree being traversed.
     * @param depthFirst true for sorted iteration, false for traversal
     *           of the subtree.
     * @return a node iterator over the tree's nodes.
     **/
    public ViewTreeIterator iterator(NodePredicate filter, ViewNode root,
                                     boolean depthFirst) {
        // true maps to the sorted ORDER_SECONDARY iteration over all nodes, where root is ignored;
        // false maps to traversal of the subtree.
        return iterator(filter, root, depthFirst ? ORDER_SECONDARY : ORDER_DEFAULT);
    }
    
    /**
     * Returns an iterator over the nodes of the tree, filtered by the
     * given NodePredicate.  With ORDER_DEFAULT the subtree below the
     * given root is traversed and reset() may be invoked to return
     * to the position of the next node returned by next().  Any other
     * mode returns all nodes sorted by that mode.
     * @param filter optional NodePredicate by which to cull the iterator.
     * @param root the root of the tree or subtree being traversed.
     * @param sortMode one of the defined sort modes of this class.
     * @return a node iterator over the tree's nodes.
     * @see ViewTreeIterator#reset()
     **/
    public ViewTreeIterator iterator(NodePredicate filter, ViewNode root,
                                     int sortMode) {
        ViewTreeIterator iterator;
        
        // Only the unsorted mode uses root, and a null root falls back to the tree root; sorted
        // modes always cover every registered node.
        if (sortMode == ORDER_DEFAULT) {
            if (root == null) root = getRoot();
            iterator = new TraversalIterator(filter, root);
        } else
            iterator = sortedIterator(filter, sortMode);
        
        return iterator;
    }
    
    /**
     * Removes the ViewNode corresponding to the given entity from the tree.
     * @param entity the VueEntity associated with the ViewNode to be removed.
     **/
    public void removeEntity(VueEntity entity) {
        ViewNode node = getNode(entity);
        removeNode(node);
    }
    
    public synchronized void removeNode(ViewNode node) {
        // A null node or the root is ignored, so the tree always keeps its root.
        if ((node == null) || (node == root)) return;
        
        ViewNode parent = node.getParent();
        
        if (parent != null)
            parent.removeChild(node);
        
        // The iterator runs after the node is detached from its parent, which still works because
        // it walks the node's own children.
        unregisterNode(node);
        
        ViewTreeIterator iterator = iterator(null, node);
        
        while (iterator.hasNext())
            unregisterNode(iterator.next());
    }
    
    private void unregisterNode(ViewNode node) {
        nodesByEntity.remove(node.getEntity());
        // Removes by a NodeEntry wrapping the node, so NodeEntry.equals matches the stored entry.
        entries.remove(new NodeEntry(node));
        
        nodeCount--;
        
        if (node.getGeometry() != null) {
            switch (node.getEntity().getType()) {
            case 5: type5Count--; break;
            case 6: type6Count--; break;
            default: otherCount--; break;
            }
        }
    }
    
    private int getSortMode() {
        return sortMode;
    }
    
    public void setMaxRange(double range) {
        maxRange = range;
    }
    
    public double getMaxRange() {
        return maxRange;
    }
    
    public void setScale(double value) {
        scale = value;
    }
    
    public double getScale() { 
        return scale;
    }

    /**
     * Sum of the levels of the level-of-detail nodes in the last strategy pass.
     */
    void setLodCost(int cost) {
        lodCost = cost;
    }

    /**
     * Mean deviation of the projected areas of the level-of-detail nodes in the last pass.
     */
    void setAreaDeviation(double deviation) {
        areaDeviation = deviation;
    }

    /**
     * Mean projected area of the level-of-detail nodes (state 1); 0 when there are none.
     */
    double getMeanArea() {
        double sum = 0;
        int count = 0;
        synchronized (this) {
            for (Iterator it = nodesByEntity.values().iterator(); it.hasNext();) {
                ViewNode node = (ViewNode) it.next();
                if (node.getState() == 1) {
                    sum += node.getProjectedArea();
                    count++;
                }
            }
        }
        return count == 0 ? 0 : sum / count;
    }
    
    /**
     * With useDrawnCount, the result is drawn/geometry-count times hit/expected, as a percent. For
     * example, 30 drawn of 60 with 40 hits of 50 expected gives 40. Values below 51 round up,
     * higher values round down, and the result is capped at 100.
     */
    public int getCompletionPercent(boolean useDrawnCount) {
        
        if (useDrawnCount) {
            int expected = getExpectedCount();
 
            int total = getOtherCount() + getType6Count() + getType5Count();

            // Guards both divisions against zero.
            if (expected == 0 || total == 0) {
                return 0;
            }
            // drawn share of geometry nodes, scaled by the hit-to-expected ratio
            double percent = (double) getDrawnCount() / (double) total *
                             ((double) getHitCount() / (double) expected) * 100.0;
            int roundedPercent=(int) ((percent < 51) ? Math.ceil(percent) : Math.floor(percent));
            return (Math.min(roundedPercent, 100));
        }

        int shown=getVisibleCount();
        
        if (shown == 0) {
            return 0;
        }
        
        getTotalCount();
        
        int hit =getHitCount();
        
        // Otherwise reports hits as a percentage of visible nodes: 25 hits of 50 visible gives 50.
        // It returns 0 once the hits equal the expected count, or when there are more hits than
        // visible nodes.
        if (shown >= hit && hit != expectedCount) {
            return Math.min((hit*100)/shown, 100);
        } else {
            return 0;
        }
    }

    /**
     * Turns sorting on or off, on by default.  Turning it on forces the
     * next sorted iteration to sort the nodes again.
     * @param sortEnabled true to turn sorting on, false to turn it off.
     **/
    public void setSortEnabled(boolean sortEnabled) {
        this.sortEnabled = sortEnabled;
        if (this.sortEnabled)
            lastSortMode = 0;
    }
    
    /**
     * Returns true if the tree is in sortEnabled mode, false if not.
     * @return true if the tree is in sortEnabled mode, false if not.
     * @see #setSortEnabled
     **/
    public boolean isSortEnabled() {
        return sortEnabled;
    }
    
    ViewTreeIterator sortedIterator(
                  final NodePredicate filter, final int sortMode) {
        
        System.currentTimeMillis();
        
        // Sorts only when the requested mode differs from the cached order; the sort runs while
        // holding the tree lock.
        if (lastSortMode != sortMode) {
            synchronized (this) {
                NodeEntry entryArray[] = new NodeEntry[entries.size()];
                entries.toArray(entryArray);
                this.sortMode = sortMode;
                // Depends on this.sortMode having been set just above, because NodeEntry reads it
                // while comparing.
                Util.sort(entryArray,"MergeSort");
                
                System.currentTimeMillis();
                
                entries.clear();
                
                for (int i = 0; i < entryArray.length; i++)
                    entries.add(entryArray[i]);
                
                lastSortMode = sortMode;
            }
        }
        
        // The list iterator is created outside the lock, so changing entries while iterating can
        // make it fail; hasNext locks the tree while it advances.
        ViewTreeIterator sortIterator = new ViewTreeIterator() {
            final Iterator entryIterator = entries.iterator();
            ViewNode pending = null;
            
            @Override
            public boolean hasNext() {
                boolean hasNext;
                
                synchronized (ViewTree.this) {
                    // Skips entries the filter rejects and buffers the first accepted node in
                    // pending, so repeated hasNext calls do not advance.
                    while ((pending == null) && entryIterator.hasNext()) {
                        NodeEntry entry = (NodeEntry)entryIterator.next();
                        pending = entry.node;
                        
                        if ((filter != null) && !filter.accepts(pending))
                            pending = null;
                    }
                
                    hasNext = pending != null;
                }
                
                return hasNext;
            }
            
            @Override
            public ViewNode next() {
                if (!hasNext())
                    throw new NoSuchElementException("ViewTree Iterator");
                
                ViewNode result = pending;
                pending = null;
                
                return result;
            }
            
            // Sorted iteration has no position to return to, so reset does nothing.
            @Override
            public void reset() {}
        };
        
        return sortIterator;
    }
    
    private class NodeEntry implements Compatible {
        private ViewNode node;
        
        NodeEntry(ViewNode node) {
            this.node = node;
        }
        
        public ViewNode getNode() {
            return node;
        }
        
        /**
         * Comparison used by Util.sort. The default and secondary modes order by projected area,
         * tertiary by bounding radius, and quaternary by minimum depth, with the direction of
         * depth reversed.
         */
        @Override
        public boolean isCompatibleWith(Compatible compatible) {
            NodeEntry entry = (NodeEntry)compatible;
            boolean result;
            
            int sortMode = getSortMode();
            
            if (sortMode == ORDER_TERTIARY)
                result = entry.node.getBoundingRadius() <=
                             node.getBoundingRadius();
            else if (sortMode == ORDER_QUATERNARY)
                result = entry.node.getMinDepth() >= node.getMinDepth();
            else
                result = entry.node.getProjectedArea() <=
                             node.getProjectedArea();
            
            return result;
        }
        
        /**
         * Also equal to a bare ViewNode.
         * hashCode is not overridden.
         */
        @Override
        public boolean equals(Object object) {
            boolean result;
            
            if (object instanceof NodeEntry) {
                NodeEntry entry = (NodeEntry)object;
                result = node.equals(entry.node);
            } else if (object instanceof ViewNode) {
                ViewNode otherNode = (ViewNode)object;
                result = node.equals(otherNode);
            } else
                result = false;
            
            return result;
        }
    }
    
    private static class NodeArrayIterator implements NodeIterator {
        private final NodeEntry entries[];
        private int position = 0;
        
        private NodeArrayIterator(NodeEntry entries[]) {
            this.entries = entries;
        }
        
        @Override
        public boolean hasNext() { return position < entries.length; }
        
        @Override
        public ViewNode next() {
            if (position < entries.length)
                return entries[position++].getNode();
            else
                throw new NoSuchElementException("View node iterator");
        }
    }
    
    /**
     * A stack of child iterators. By default the top is drained first, giving depth-first
     * preorder; with depthFirst set the bottom of the stack is drained first.
     */
    private class TraversalIterator implements ViewTreeIterator {
        private final ArrayList stack = new ArrayList(0);
        private final NodePredicate filter;
        private int stackMark = 0;
        private ViewNode next = null;
        private boolean depthFirst = false;
        
        TraversalIterator(NodePredicate filter, ViewNode root) {
            this(filter, root, false);
        }
        
        TraversalIterator(NodePredicate filter, ViewNode root,
                          boolean depthFirst) {
            this.filter = filter;
            this.depthFirst = depthFirst;
            pushIterator(createChildIterator(root));
        }
        
        private final void pushIterator(NodeIterator iterator) {
            if ((iterator != null) && iterator.hasNext())
                stack.add(iterator);
        }
        
        @Override
        public boolean hasNext() {
            // A node already found and buffered is kept until next() takes it.
            if (next != null) return true;
            
            while ((stack.size() > 0)) {
                int index = depthFirst ? 0 : stack.size() - 1;
                NodeIterator iterator = (NodeIterator)stack.get(index);
                
                while (iterator.hasNext()) {
                    ViewNode node = iterator.next();
                    
                    if ((filter == null) || filter.accepts(node)) {
                        next = node;
                        return true;
                    }
                }
                
                // An exhausted iterator is popped, and the search continues with the one below it.
                stack.remove(index);
            }
            
            return false;
        }
        
        @Override
        public ViewNode next() {
            if (!hasNext())
                throw new NoSuchElementException("ViewTree Iterator");
            
            ViewNode result = next;
            next = null;
            
            // Remembers the stack height before this node's children are pushed, so reset can skip
            // them.
            stackMark = stack.size();
            pushIterator(createChildIterator(result));
            
            return result;
        }
        
        @Override
        public void reset() {
            // Undoes the last push only when nothing is buffered, so the next call returns that
            // node's next sibling instead of its children.
            if (next == null) {
                while (stackMark < stack.size())
                    stack.remove(stack.size() - 1);
            }
        }
        
        private NodeIterator createChildIterator(ViewNode node) {
            NodeIterator iterator = node.getChildIterator();
        
            // Sorts siblings only when there are two or more, using whatever mode sortMode
            // currently holds.
            if (depthFirst && (node.getChildCount() > 1)) {
                ArrayList childEntries = new ArrayList();
            
                while (iterator.hasNext())
                    childEntries.add(new NodeEntry(iterator.next()));
            
                int size = childEntries.size();
            
                if (size > 0) {
                    NodeEntry entryArray[] = (NodeEntry[])
                        childEntries.toArray(new NodeEntry[size]);
                    Util.sort(entryArray,"MergeSort");
                    iterator = new NodeArrayIterator(entryArray);
                }
            }
        
            return iterator;
        }
    }
}
