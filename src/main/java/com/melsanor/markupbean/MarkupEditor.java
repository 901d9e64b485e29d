/*
 * Manages the markup selection for a MarkupBean. It keeps the entity taken from the bean next to a
 * working copy made by copyFamilyTree, derives control polygons from the copy for hit testing and
 * cursor choice, and writes edits back to the bean inside an undo group. A selection comes in
 * through selectEntity, selectEntities, addToSelection or a rubber-band drag (startDrag,
 * moveDragRectangle, endDrag). Each path ends in setEntity or replaceSelection, which load the
 * copy, highlight it and may send the bean an event with code 4. Most reads and writes of the
 * selection fields happen inside blocks synchronized on the object from getLock. The mouse and key
 * listener methods here are empty, so event handling belongs to subclasses.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.TransformUtil;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.Messages;

import java.awt.Cursor;
import java.awt.Point;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Vector;

class MarkupEditor implements KeyListener, MouseListener, MouseMotionListener
{
    private static final boolean ENABLED = true;
    protected MarkupBean markupBean;
    /**
     * The entity as it lives in the bean. While it is selected, highlightSelection hides it and
     * flags it selected, and commitEdit exchanges it for the edited copy.
     */
    private MarkupEntityImpl entity;
    /**
     * Working copy of entity made in loadSelectedEntity. This copy is drawn by draw, is the target
     * of the control-point and bounding-rect commits, and is handed to the bean by commitEdit.
     */
    private MarkupEntityImpl selectedEntity;
    /**
     * Slot 0 is the selected copy's own polygon and slot i > 0 belongs to child i-1, as both
     * updateControlPoints and commitControlPoints index it.
     */
    protected PAN_CtlPolygon[] controlPolygons;
    /**
     * Set by hitTest to the hit polygon, or to the entity's getHitIndex result when no handle was
     * hit; -1 means nothing was hit.
     */
    protected int polygonIndex;
    /**
     * Index of the hit handle within the hit polygon, or -1 when no handle was hit.
     */
    protected int pointIndex;
    private boolean inhibited;
    /**
     * True where updateControlPoints built the polygon from a bounding rectangle rather than
     * taking it from the entity. The array starts at 16 entries and only grows.
     */
    protected boolean[] generatedFlags;
    /**
     * Rubber-band corners in device pixels: startPoint stays fixed and lastPoint follows the
     * mouse.
     */
    private Point startPoint;
    private Point lastPoint;
    private boolean dragActive;
    /**
     * When set, commitEdit adds the edited copy as a new entity instead of exchanging it, and
     * commitGroupExchange leaves the old group's children in place.
     */
    private boolean pendingReplace;
    /**
     * True while entity is a MarkupGroup assembled for a multi-selection. Such groups are reported
     * as their children, and clearSelection unlinks their children.
     */
    private boolean grouped;
    private boolean suspended;
    public final Cursor eastCursor;
    public final Cursor northCursor;
    public final Cursor southEastCursor;
    public final Cursor northEastCursor;
    public final Cursor moveCursor;
    public final Cursor handCursor;
    private final Object lock;

    /**
     * Leaves the editor with no selection and no control polygons. Both hit indices end at -1, so
     * hasPoint and hasPolygon report false.
     */
    public MarkupEditor(final MarkupBean markupBean) {
        this.markupBean = null;
        this.entity = null;
        this.selectedEntity = null;
        this.controlPolygons = null;
        this.polygonIndex = 0;
        this.pointIndex = 0;
        this.inhibited = false;
        this.generatedFlags = new boolean[16];
        this.startPoint = null;
        this.lastPoint = null;
        this.dragActive = false;
        this.pendingReplace = false;
        this.grouped = false;
        this.suspended = false;
        this.eastCursor = new Cursor(Cursor.E_RESIZE_CURSOR);
        this.northCursor = new Cursor(Cursor.N_RESIZE_CURSOR);
        this.southEastCursor = new Cursor(Cursor.SE_RESIZE_CURSOR);
        this.northEastCursor = new Cursor(Cursor.NE_RESIZE_CURSOR);
        this.moveCursor = new Cursor(Cursor.MOVE_CURSOR);
        this.handCursor = new Cursor(Cursor.HAND_CURSOR);
        this.lock = new Object();
        this.markupBean = markupBean;
        final MarkupEntityImpl markupEntityImpl = null;
        this.entity = markupEntityImpl;
        this.selectedEntity = markupEntityImpl;
        this.controlPolygons = null;
        // Overrides the zero values assigned above; 0 would otherwise read as a hit on the
        // entity's own polygon.
        this.resetHitIndices();
    }
    
    protected final Object getLock() {
        return this.lock;
    }
    
    /**
     * Passes this editor as all three captured listeners. activateEntity removes and re-adds them
     * around an edit or fire.
     */
    public void addListeners() {
        this.markupBean.registerCapturedListeners(this, this, this);
    }
    
    public void removeListeners() {
        this.markupBean.removeCapturedListeners();
    }
    
    public TransformPair getPageTransform() {
        return this.markupBean.getPageTransform();
    }
    
    public void refresh() {
        this.updateControlPoints();
    }
    
    /**
     * A grouped MarkupGroup is reported as an array of its children rather than as the group. If
     * getEntity yields null, including when the entity is read-only, the event carries null.
     */
    public void fireSelectionChanged() {
        Object selection = null;
        final MarkupEntityImpl current = (MarkupEntityImpl)this.getEntity();
        if (current != null) {
            if (this.isGrouped() && current instanceof MarkupGroup) {
                final MarkupEntity[] children = new MarkupEntity[current.getChildCount()];
                for (int i = 0; i < children.length; ++i) {
                    children[i] = current.getChild(i);
                }
                selection = children;
            }
            else {
                selection = current;
            }
        }
        this.markupBean.notifyListeners(4, selection);
    }
    
    public void setSuspended(final boolean suspended) {
        this.suspended = suspended;
    }
    
    public boolean isSuspended() {
        return this.suspended;
    }
    
    /**
     * Draws the copy rather than the original, which highlightSelection keeps hidden. A failure in
     * the entity's drawing is logged, so painting still reaches the rubber band.
     */
    public void draw(final CGraphics2D g, final int pageNumber) {
        final Transform2D transform = g.getTransform();
        synchronized (this.getLock()) {
            if (this.selectedEntity != null) {
                try {
                    this.selectedEntity.draw(g, pageNumber);
                }
                catch (Throwable t) {
                    Messages.msg("Error while drawing selected entity", t);
                }
            }
        }
        // The transform captured before entity drawing is restored, because the entity may have
        // changed it. The rubber band is then drawn in XOR mode.
        if (this.isDragActive()) {
            g.setTransform(transform);
            this.setupXorGraphics(g);
            this.drawDragRectangle(g);
        }
    }
    
    public void refreshSelected() {
        synchronized (this.getLock()) {
            if (this.selectedEntity != null) {
                this.markupBean.repaintEntity(this.selectedEntity);
            }
        }
    }
    
    public void refreshEntities() {
        synchronized (this.getLock()) {
            this.markupBean.repaintEntity(this.entity);
            this.markupBean.repaintEntity(this.selectedEntity);
        }
    }
    
    public CGraphics2D createGraphics() {
        return this.markupBean.createGraphics();
    }
    
    /**
     * The caller owns the returned graphics and must dispose it, as moveDragRectangle and
     * hideDragRectangle do in finally blocks.
     */
    public CGraphics2D createXorGraphics() {
        final CGraphics2D graphics = this.createGraphics();
        this.setupXorGraphics(graphics);
        return graphics;
    }
    
    /**
     * The rubber band uses the default markup colour, a one-unit stroke of line type 0 and XOR
     * mode. In XOR mode the same rectangle drawn twice is erased.
     */
    public void setupXorGraphics(final CGraphics2D g) {
        MarkupEntityImpl.setDefaultColor(g);
        g.setStroke(LineType.createStroke(1.0, 0));
        g.setXORMode();
    }
    
    /**
     * Only asks the bean to reset its cursor. updateCursor uses this when no handle or entity part
     * applies.
     */
    protected void repaintBean() {
        this.markupBean.resetCursor();
    }
    
    /**
     * The cursor is only read or set while the bean has captured the mouse. Otherwise getCursor
     * returns null and setCursor does nothing.
     */
    public Cursor getCursor() {
        if (this.markupBean.isMouseCaptured()) {
            return this.markupBean.getCursor2();
        }
        return null;
    }
    
    protected void setCursor(final Cursor cursor) {
        if (this.markupBean.isMouseCaptured()) {
            this.markupBean.setCursor2(cursor);
        }
    }
    
    protected void setInhibited(final boolean inhibited) {
        synchronized (this.getLock()) {
            this.inhibited = inhibited;
        }
    }
    
    protected boolean isInhibited() {
        synchronized (this.getLock()) {
            return this.inhibited;
        }
    }
    
    /**
     * Enabling this un-highlights the original: it stays in the bean and shows normally, while
     * commitEdit adds the copy as a separate entity.
     */
    protected void setPendingReplace(final boolean pendingReplace) {
        synchronized (this.getLock()) {
            this.pendingReplace = pendingReplace;
            if (pendingReplace && this.entity != null) {
                this.entity.setSelected(false);
                this.entity.setHidden(false);
            }
        }
    }
    
    protected boolean isPendingReplace() {
        return this.pendingReplace;
    }
    
    /**
     * Both corners start at the press point, so the first rectangle has zero width and height.
     */
    protected void startDrag(final Point lastPoint) {
        synchronized (this.getLock()) {
            this.startPoint = lastPoint;
            this.lastPoint = lastPoint;
            this.dragActive = true;
        }
    }
    
    /**
     * The rectangle is erased by drawing it once more between startPoint and lastPoint; the
     * release point is not used for that. The range from the start to the release point is then
     * mapped back to page coordinates, and the entities inside it become the selection. Finally
     * hitTest recomputes the handle indices at the release point.
     */
    protected void endDrag(final Point point) {
        synchronized (this.getLock()) {
            this.dragActive = false;
            this.hideDragRectangle(point);
            final PAN_CtlRange range = new PAN_CtlRange(this.startPoint, point);
            this.getPageTransform().transformInverseRangeInPlace(range);
            this.selectEntityList(this.markupBean.selectEntities2(range));
            this.hitTest(point);
        }
    }
    
    /**
     * A null array or null element is skipped. Read-only entities are dropped from a
     * multi-selection but kept when the array has exactly one element. For example, [A read-only,
     * B] selects B alone, while [A read-only] reaches selectEntity, which clears the selection and
     * reports A.
     */
    public void selectEntities(final MarkupEntity[] entities) {
        synchronized (this.getLock()) {
            final Vector list = new Vector();
            for (int i = 0; entities != null && i < entities.length; ++i) {
                if (entities[i] != null) {
                    if (entities.length == 1 || !((MarkupEntityImpl)entities[i]).isReadOnly()) {
                        list.addElement(entities[i]);
                    }
                }
            }
            this.selectEntityList(list);
        }
    }
    
    /**
     * A null or empty list returns at once and keeps the current selection. One entity is selected
     * as itself. Two or more become children of a new MarkupGroup, which replaceSelection installs
     * as a grouped selection.
     */
    protected void selectEntityList(final Vector entities) {
        synchronized (this.getLock()) {
            if (entities == null || entities.size() < 1) {
                return;
            }
            final MarkupEntityImpl first = (MarkupEntityImpl)entities.elementAt(0);
            final MarkupEntitySpec entitySpec = first.getEntitySpec();
            entitySpec.getMarkupLayer();
            if (entities.size() == 1) {
                this.selectEntity(first);
            }
            else {
                final MarkupEntityImpl selectedEntity = new MarkupGroup();
                // The new group takes the first entity's spec with its children and parent
                // cleared; the listed entities are then added one by one with addChild.
                entitySpec.setChildren(null);
                entitySpec.setParent(null);
                selectedEntity.setEntitySpec(entitySpec);
                for (int i = 0; i < entities.size(); ++i) {
                    selectedEntity.addChild((MarkupEntityImpl)entities.elementAt(i));
                }
                this.replaceSelection(selectedEntity);
            }
            this.refreshSelected();
            this.updateControlPoints();
        }
    }
    
    /**
     * setEntity always resets grouped to false, so grouped is set only after it returns. The event
     * is fired outside the lock, even when setEntity saw no change.
     */
    public void replaceSelection(final MarkupEntityImpl selection) {
        synchronized (this.getLock()) {
            this.setEntity(selection);
            this.grouped = true;
        }
        this.fireSelectionChanged();
    }
    
    /**
     * Clicking the current entity clears the selection and fires a change, but leaves a group's
     * children linked. Otherwise the clicked entity joins the selection. Example: with A selected
     * alone, clicking B builds the group {A, B}; clicking C next appends C to that same group.
     */
    public void addToSelection(MarkupEntityImpl clicked) {
        MarkupGroup markupGroup = null;
        MarkupEntityImpl current = (MarkupEntityImpl)this.getEntity();
        if (clicked == current) {
            this.clearSelection(true, false);
            return;
        }
        if (current != null) {
            // work with the top-level entities of both hierarchies
            while (current.getParent() != null) {
                current = (MarkupEntityImpl)current.getParent();
            }
            while (clicked.getParent() != null) {
                clicked = (MarkupEntityImpl)clicked.getParent();
            }
            // If both share one root there is nothing to add to, so the clicked root is selected
            // alone.
            if (clicked == current) {
                current = null;
            }
        }
        if (this.isGrouped()) {
            if (current != null && current instanceof MarkupGroup) {
                markupGroup = (MarkupGroup)current;
                // unlinkChildren is false, so the existing group keeps its children and the
                // clicked entity is appended to it.
                this.clearSelection(false, false);
            }
        }
        else if (current != null) {
            final MarkupEntitySpec entitySpec = current.getEntitySpec();
            // A single selected entity is wrapped in a new group that takes its spec with the
            // children cleared.
            entitySpec.setChildren(null);
            markupGroup = new MarkupGroup();
            markupGroup.setEntitySpec(entitySpec);
            markupGroup.addChild(current);
        }
        if (markupGroup != null) {
            markupGroup.addChild(clicked);
            this.replaceSelection(markupGroup);
        }
        else {
            // This branch is reached with no current selection, or when the selection is grouped
            // but is not a MarkupGroup.
            this.selectEntity(clicked);
        }
        this.refreshSelected();
    }
    
    protected boolean isDragActive() {
        synchronized (this.getLock()) {
            return this.dragActive;
        }
    }
    
    public boolean isGrouped() {
        synchronized (this.getLock()) {
            return this.grouped;
        }
    }
    
    /**
     * Drawing the old rectangle again in XOR mode erases it; the new one is drawn after lastPoint
     * moves. The same graphics is used for both and disposed in finally.
     */
    protected void moveDragRectangle(final Point lastPoint) {
        final CGraphics2D xorGraphics = this.createXorGraphics();
        try {
            this.drawDragRectangle(xorGraphics);
            this.lastPoint = lastPoint;
            this.drawDragRectangle(xorGraphics);
        }
        finally {
            xorGraphics.dispose();
        }
    }
    
    protected void hideDragRectangle(final Point point) {
        final CGraphics2D xorGraphics = this.createXorGraphics();
        try {
            this.drawDragRectangle(xorGraphics);
        }
        finally {
            xorGraphics.dispose();
        }
    }
    
    private void drawDragRectangle(final CGraphics2D g) {
        this.drawRectangle(g, this.startPoint, this.lastPoint);
    }
    
    /**
     * The transform is set to identity so the corners are taken as device pixels. Negative extents
     * are flipped: from (50,40) to (10,60) gives width -40, so the rectangle becomes x=10,
     * width=40, y=40, height=20. The caller's transform is restored in finally.
     */
    private void drawRectangle(final CGraphics2D g, final Point from, final Point to) {
        final Transform2D transform = g.getTransform();
        try {
            g.setTransform(new Transform2D());
            int x = from.x;
            int y = from.y;
            int width = to.x - x;
            int height = to.y - y;
            if (width < 0) {
                x = to.x;
                width = -width;
            }
            if (height < 0) {
                y = to.y;
                height = -height;
            }
            g.drawRect(x, y, width, height);
        }
        finally {
            g.setTransform(transform);
        }
    }
    
    /**
     * Draws the original on a fresh graphics for the bean's current page. entity must not be null
     * here.
     */
    protected void drawEntity() {
        final CGraphics2D graphics = this.createGraphics();
        try {
            this.entity.draw(graphics, this.markupBean.getPage());
        }
        finally {
            graphics.dispose();
        }
    }
    
    /**
     * When the hit polygon belongs to a child (polygonIndex > 0), only that child, at index
     * polygonIndex-1, is handled. An XOR-able target is drawn once more directly; any other target
     * is repainted through the bean. Rendering errors are logged, not thrown.
     */
    protected void clearEntity() {
        MarkupEntityImpl target = this.getSelectedEntity();
        if (target == null) {
            return;
        }
        final CGraphics2D graphics = this.createGraphics();
        if (graphics == null) {
            return;
        }
        try {
            if (this.polygonIndex > 0) {
                target = (MarkupEntityImpl)target.getChild(this.polygonIndex - 1);
            }
            if (target.isXorable()) {
                target.draw(graphics, this.markupBean.getPage());
            }
            else {
                this.refreshSelected();
            }
        }
        catch (Exception ex) {
            Messages.error("Problem rendering markup entity, some of the display might not be properly cleared", ex);
        }
        finally {
            graphics.dispose();
        }
    }
    
    /**
     * Delegates the lookup to the bean, and returns null when there is no bean.
     */
    protected LayerEntityPair findHandleAt(final PAN_CtlPoint point) {
        if (this.markupBean != null) {
            return this.markupBean.getEntityAt(point);
        }
        return null;
    }
    
    /**
     * The copy is only updated when an original exists.
     */
    public void setDisplayable(final boolean displayable) {
        synchronized (this.getLock()) {
            if (this.entity != null) {
                this.entity.setDisplayable(displayable);
                if (this.selectedEntity != null) {
                    this.selectedEntity.setDisplayable(displayable);
                }
            }
        }
    }
    
    protected boolean isActiveReadOnly() {
        return this.markupBean != null && this.markupBean.getActiveMarkup() != null && this.markupBean.getActiveMarkup().isReadOnly();
    }
    
    /**
     * A read-only entity is hidden from callers: null is returned even though the field still
     * holds it.
     */
    public MarkupEntity getEntity() {
        synchronized (this.getLock()) {
            if (this.entity != null && this.entity.isReadOnly()) {
                return null;
            }
            return this.entity;
        }
    }
    
    /**
     * Returns null whenever the original is read-only, even if a copy has been loaded.
     */
    protected MarkupEntityImpl getSelectedEntity() {
        synchronized (this.getLock()) {
            if (this.entity != null && this.entity.isReadOnly()) {
                return null;
            }
            return this.selectedEntity;
        }
    }
    
    /**
     * Not synchronized itself. Its callers, clearSelection and loadSelectedEntity through
     * refreshSelection, already hold the lock.
     */
    protected void clearSelectedEntity() {
        this.selectedEntity = null;
        this.controlPolygons = null;
    }
    
    /**
     * Rebuilds the copy from the whole family tree of entity, discarding any uncommitted changes
     * to the old copy. The copy, not the original, receives the control-point edits until
     * commitEdit.
     */
    private void loadSelectedEntity() {
        this.clearSelectedEntity();
        if (this.entity != null) {
            this.selectedEntity = this.entity.copyFamilyTree();
        }
    }
    
    /**
     * Applies only to a grouped MarkupGroup, and all bean changes share one undo group. grouped is
     * cleared before deselect, so clearSelection does not unlink the group's children. The bean
     * then removes those children as separate entries and inserts the group itself.
     */
    public void ungroup() {
        if (this.entity == null || !this.isGrouped() || !(this.entity instanceof MarkupGroup)) {
            return;
        }
        this.markupBean.beginUndoGroup();
        final MarkupGroup entity = (MarkupGroup)this.entity;
        entity.setBoundsFlag(false);
        this.grouped = false;
        this.deselect(false);
        this.markupBean.removeGroupChildren(entity);
        this.markupBean.insertEntity(entity);
        this.markupBean.endUndoGroup();
    }
    
    /**
     * Applies only to a MarkupGroup selected as a single entity (grouped false), so deselect here
     * also keeps its children. In one undo group the original is removed and the copy's children
     * are added. The copy is then selected as a grouped selection.
     */
    public void duplicateGroup() {
        if (this.entity == null || this.isGrouped() || !(this.entity instanceof MarkupGroup)) {
            return;
        }
        this.markupBean.beginUndoGroup();
        final MarkupGroup copy = (MarkupGroup)((MarkupGroup)this.entity).copyEntity();
        copy.setBoundsFlag(true);
        final MarkupEntityImpl original = this.entity;
        this.deselect(false);
        this.markupBean.removeMarkupEntity(original);
        this.markupBean.addGroupChildren(copy);
        this.markupBean.endUndoGroup();
        this.replaceSelection(copy);
    }
    
    /**
     * With a pending replace, the old group's children stay in the bean and only the new group's
     * children are added.
     */
    private void commitGroupExchange(final MarkupGroup oldGroup, final MarkupGroup newGroup) {
        if (!this.isPendingReplace()) {
            this.markupBean.removeGroupChildren(oldGroup);
        }
        this.markupBean.addGroupChildren(newGroup);
    }
    
    /**
     * Commits only when both the original and the copy exist and the copy's markup is present and
     * not read-only. A grouped selection exchanges group children, a pending replace adds the
     * copy, and any other case exchanges the top-level entities. The edited copy is then selected
     * again and becomes the new original, with a fresh copy loaded. inhibited is cleared in every
     * case.
     */
    public void commitEdit() {
        synchronized (this.getLock()) {
            if (this.entity != null && this.selectedEntity != null && this.selectedEntity.getMarkup() != null && !this.selectedEntity.getMarkup().isReadOnly()) {
                this.markupBean.beginUndoGroup();
                final MarkupEntityImpl editedCopy = this.selectedEntity;
                final MarkupEntityImpl original = this.entity;
                // With both fields nulled first, the reselection below finds nothing to deselect.
                // clearSelection therefore cannot run commitIfModified on the same copy again.
                this.selectedEntity = null;
                this.entity = null;
                if (this.isGrouped() && original instanceof MarkupGroup && editedCopy instanceof MarkupGroup) {
                    this.commitGroupExchange((MarkupGroup)original, (MarkupGroup)editedCopy);
                }
                else if (this.isPendingReplace()) {
                    this.markupBean.addEntity(editedCopy);
                }
                else {
                    original.setSelected(false);
                    original.setHidden(false);
                    final MarkupEntity originalRoot = original.getRootEntity();
                    final MarkupEntity editedRoot = editedCopy.getRootEntity();
                    // Whole root entities are exchanged, so editing a child swaps its entire
                    // top-level tree. A null result is only logged.
                    if (this.markupBean.exchangeMarkupEntity(originalRoot, editedRoot) == null) {
                        Messages.msg("Unable to exchange entities " + original + "," + editedCopy);
                    }
                }
                this.markupBean.endUndoGroup();
                this.setPendingReplace(false);
                if (this.isGrouped()) {
                    this.replaceSelection(editedCopy);
                }
                else {
                    this.selectEntity(editedCopy);
                }
            }
            this.setInhibited(false);
        }
    }
    
    /**
     * The modified flag is reset in both branches, and before commitEdit runs.
     */
    void commitIfModified() {
        if (this.selectedEntity != null) {
            if (this.selectedEntity.isEntityModified()) {
                this.selectedEntity.resetEntityModified();
                this.commitEdit();
            }
            else {
                this.selectedEntity.resetEntityModified();
            }
        }
    }
    
    /**
     * The original is hidden and the copy is shown, both flagged selected, so only the working
     * copy is visible while editing.
     */
    public void highlightSelection() {
        synchronized (this.getLock()) {
            if (this.entity != null) {
                this.entity.setHidden(true);
                this.entity.setSelected(true);
            }
            if (this.selectedEntity != null) {
                this.selectedEntity.setHidden(false);
                this.selectedEntity.setSelected(true);
            }
        }
    }
    
    /**
     * The original's area is repainted before commitEdit replaces the entity field. Highlighting,
     * control points and the repaint then follow for the newly selected copy.
     */
    public void applyChanges() {
        synchronized (this.getLock()) {
            this.markupBean.repaintEntity(this.entity);
            this.commitEdit();
            this.highlightSelection();
            this.updateControlPoints();
            this.refreshSelected();
        }
    }
    
    /**
     * activate passes editing=true, so this calls edit() on the copy rather than fire().
     */
    public void fireSelected() {
        this.activate(this.getSelectedEntity());
    }
    
    /**
     * Ends editing by clearing the selection with a change event; clearSelection commits the copy
     * first if it was modified.
     */
    public void editSelected() {
        this.deselect(true);
    }
    
    public void activate(final MarkupEntityImpl target) {
        if (target != null) {
            this.activateEntity(target, null, true);
        }
    }
    
    void activateSelectedAt(final Point point) {
        this.activateAt(this.getSelectedEntity(), point);
    }
    
    protected void activateAt(final MarkupEntityImpl target, final Point point) {
        this.activateEntity(target, point, false);
    }
    
    /**
     * Listeners are removed while the edit or fire runs and re-added afterwards. A hyperlink that
     * is not being edited is broadcast as an event with code 2 instead of being fired. For other
     * entities, a true result from edit() or fire() triggers applyChanges, and a non-null point
     * refreshes the hit indices.
     */
    protected void activateEntity(final MarkupEntityImpl target, final Point point, final boolean editing) {
        if (target != null) {
            this.removeListeners();
            if (!editing && target instanceof MarkupHyperlink) {
                final MarkupEvent markupEvent = new MarkupEvent(this, 2, target);
                this.markupBean.getMarkupBroadcaster().notifyListeners(markupEvent);
            }
            else {
                boolean changed = false;
                if (editing) {
                    changed = target.edit();
                }
                else {
                    changed = target.fire();
                }
                if (changed) {
                    this.applyChanges();
                }
                if (point != null) {
                    this.hitTest(point);
                }
            }
            this.addListeners();
            if (this.markupBean.getActionMode() == 'A') {
                this.markupBean.setActionMode('A');
            }
        }
    }
    
    protected void deselect(final boolean fireChange) {
        this.clearSelection(fireChange, true);
    }
    
    /**
     * A modified copy is committed before it is erased and dropped together with its control
     * polygons. The original is un-highlighted and repainted. With unlinkChildren set, a grouped
     * MarkupGroup's children are removed from the last one down. An event fires only when
     * fireChange is set and something was actually cleared.
     */
    private void clearSelection(final boolean fireChange, final boolean unlinkChildren) {
        synchronized (this.getLock()) {
            boolean cleared = false;
            if (this.selectedEntity != null) {
                this.commitIfModified();
                this.clearEntity();
                this.clearSelectedEntity();
                cleared = true;
            }
            if (this.entity != null) {
                this.entity.setSelected(false);
                this.entity.setHidden(false);
                this.markupBean.repaintEntity(this.entity);
                if (unlinkChildren && this.entity instanceof MarkupGroup && this.isGrouped()) {
                    for (int i = this.entity.getChildCount() - 1; i >= 0; --i) {
                        final MarkupEntity child = this.entity.getChild(i);
                        this.entity.removeChild(child);
                    }
                }
                this.entity = null;
                cleared = true;
            }
            this.inhibited = false;
            this.grouped = false;
            this.dragActive = false;
            if (fireChange && cleared) {
                this.fireSelectionChanged();
            }
        }
    }
    
    /**
     * A read-only entity clears the selection without an event, then is reported itself with code
     * 4. fireSelectionChanged would send null for it, since getEntity hides read-only entities.
     * Otherwise an event fires only when setEntity reports a change.
     */
    public void selectEntity(final MarkupEntity markupEntity) {
        if (((MarkupEntityImpl)markupEntity).isReadOnly()) {
            this.deselect(false);
            this.markupBean.notifyListeners(4, markupEntity);
            return;
        }
        if (this.setEntity(markupEntity)) {
            this.fireSelectionChanged();
        }
    }
    
    /**
     * Unlike selectEntity, this never fires a selection event.
     */
    public void selectEntityIf(final MarkupEntity markupEntity, final boolean condition) {
        if (condition) {
            this.setEntity(markupEntity);
        }
    }
    
    /**
     * A change is detected only when the argument differs from both the original and the copy;
     * passing the current copy counts as no change. On a change the old selection is deselected,
     * committing any edits, and a copy of the new entity is loaded. If the entity is unchanged but
     * has no copy, the copy is reloaded. Returns whether the selection changed.
     */
    private boolean setEntity(final MarkupEntity entity) {
        boolean changed = false;
        synchronized (this.getLock()) {
            this.inhibited = false;
            if (this.entity != entity && this.selectedEntity != entity) {
                this.deselect(false);
                this.entity = (MarkupEntityImpl)entity;
                this.refreshSelection();
                changed = true;
            }
            else if (this.selectedEntity == null) {
                this.refreshSelection();
            }
            // Always cleared here; replaceSelection sets grouped back to true after this returns.
            this.grouped = false;
            this.highlightSelection();
        }
        return changed;
    }
    
    /**
     * Reloads the copy from the original, so uncommitted edits on the copy are lost. It then
     * highlights, repaints and rebuilds the control polygons.
     */
    public void refreshSelection() {
        synchronized (this.getLock()) {
            if (this.entity != null) {
                this.loadSelectedEntity();
                this.highlightSelection();
                this.refreshEntities();
                this.updateControlPoints();
            }
        }
    }
    
    protected PAN_CtlPolygon getControlPolygonFromRange(final PAN_CtlRange range) {
        return MarkupEntityImpl.getControlPointsFromBoundingBox(range);
    }
    
    /**
     * Requires a hit polygon: with polygonIndex -1 the array access throws.
     */
    protected boolean isGeneratedControl() {
        return this.generatedFlags[this.polygonIndex];
    }
    
    protected boolean hasPoint() {
        return this.pointIndex >= 0;
    }
    
    protected boolean hasPolygon() {
        return this.polygonIndex >= 0;
    }
    
    protected void resetHitIndices() {
        this.pointIndex = -1;
        this.polygonIndex = -1;
    }
    
    /**
     * Requires controlPolygons to be loaded and polygonIndex to be at least 0.
     */
    PAN_CtlPolygon getHitPolygon() {
        return this.controlPolygons[this.polygonIndex];
    }
    
    protected int getPointIndex() {
        return this.pointIndex;
    }
    
    protected int getPolygonIndex() {
        return this.polygonIndex;
    }
    
    /**
     * A null result from the entity becomes a single generated polygon built from its bounding
     * rectangle. In a returned array, null slots are filled from bounding rectangles and flagged
     * as generated. Example: [p, null, q] gives flags [false, true, false], and slot 1 is filled
     * from child 0's bounding rectangle.
     */
    protected void updateControlPoints() {
        synchronized (this.getLock()) {
            if (this.selectedEntity == null) {
                return;
            }
            this.controlPolygons = this.selectedEntity.getEntityAndChildControlPoints();
            if (this.controlPolygons == null) {
                this.controlPolygons = new PAN_CtlPolygon[1];
                this.controlPolygons[0] = this.getControlPolygonFromRange(this.selectedEntity.getBoundingRect());
                this.generatedFlags[0] = true;
            }
            else {
                // Flags past the current polygon count keep their old values. They are not read,
                // because every index used is below controlPolygons.length.
                if (this.controlPolygons.length > this.generatedFlags.length) {
                    this.generatedFlags = new boolean[this.controlPolygons.length];
                }
                for (int i = 0; i < this.controlPolygons.length; ++i) {
                    this.generatedFlags[i] = false;
                    if (this.controlPolygons[i] == null) {
                        if (i == 0) {
                            this.controlPolygons[i] = this.getControlPolygonFromRange(this.selectedEntity.getEntityBoundingRect());
                        }
                        else {
                            this.controlPolygons[i] = this.getControlPolygonFromRange(this.selectedEntity.getChildBoundingRect(i - 1));
                        }
                        this.generatedFlags[i] = true;
                    }
                }
            }
        }
    }
    
    /**
     * Requires a loaded copy; selectedEntity must not be null.
     */
    protected Transform2D getInverseTransform() {
        synchronized (this.getLock()) {
            return this.selectedEntity.getInverseEntityTransform();
        }
    }
    
    /**
     * Requires a loaded copy; selectedEntity must not be null.
     */
    protected Transform2D getSelectedEntityTransform() {
        synchronized (this.getLock()) {
            return this.selectedEntity.getEntityTransform();
        }
    }
    
    /**
     * Testing only happens when the copy is on the bean's current page and has a markup. Handles
     * are tested only for resizable entities, and the first handle matched in polygon then point
     * order wins and returns true. Otherwise polygonIndex records the entity part under the point,
     * pointIndex stays -1, and the method returns false.
     */
    protected boolean hitTest(final Point point) {
        this.resetHitIndices();
        final MarkupEntityImpl selectedEntity = this.getSelectedEntity();
        if (selectedEntity != null && this.markupBean.getPage() == selectedEntity.getPage() && selectedEntity.getMarkup() != null) {
            if (this.controlPolygons == null) {
                return false;
            }
            // with an identity page transform the test is done in screen space against a rectangle,
            // otherwise the pick area is mapped back into entity space
            boolean screenSpace = false;
            PAN_CtlPolygon pickPolygon = new PAN_CtlPolygon();
            final PAN_Rectangle pickRect = new PAN_Rectangle();
            // The pick area is 9 pixels square, centred on the point. With an identity transform,
            // a click at (100,100) gives the square (95.5, 95.5, 9, 9), which contains a handle at
            // (103, 98).
            final double halfSize = 0.5 * 9.0;
            if (!this.getPageTransform().isIdentity()) {
                screenSpace = false;
                pickPolygon.addPoint(point.x - halfSize, point.y - halfSize);
                pickPolygon.addPoint(point.x - halfSize, point.y + halfSize);
                pickPolygon.addPoint(point.x + halfSize, point.y + halfSize);
                pickPolygon.addPoint(point.x + halfSize, point.y - halfSize);
                this.getPageTransform().transformInversePolygonInPlace(pickPolygon);
                final Transform2D inverseTransform = this.getInverseTransform();
                if (inverseTransform != null) {
                    pickPolygon = TransformUtil.transformPolygonInto(inverseTransform, pickPolygon, pickPolygon);
                }
            }
            else {
                screenSpace = true;
                pickRect.setRectangle(point.x - halfSize, point.y - halfSize, 2.0 * halfSize, 2.0 * halfSize);
            }
            if (selectedEntity.isResizable()) {
                for (int i = 0; i < this.controlPolygons.length; ++i) {
                    if (this.controlPolygons[i] != null) {
                        if (screenSpace) {
                            // pickPolygon is reused as a scratch copy of each control polygon,
                            // moved into screen space before the rectangle test.
                            pickPolygon.setPolygon(this.controlPolygons[i]);
                            this.getPageTransform().transformForwardPolygonInPlace(pickPolygon);
                        }
                        for (int j = 0; j < this.controlPolygons[i].npoints; ++j) {
                            if ((screenSpace && pickRect.contains(pickPolygon.points[j])) || (!screenSpace && pickPolygon.contains(this.controlPolygons[i].points[j]))) {
                                this.polygonIndex = i;
                                this.pointIndex = j;
                                return true;
                            }
                        }
                    }
                }
            }
            final PAN_CtlPoint pagePoint = new PAN_CtlPoint(point);
            // The click is mapped to page coordinates before asking the entity which part it hits.
            // With pointIndex left at -1, updateCursor then shows the hand cursor.
            this.polygonIndex = selectedEntity.getHitIndex(this.getPageTransform().transformInverse(pagePoint, pagePoint));
            return false;
        }
        return false;
    }
    
    /**
     * No hit part, or a copy without markup or with read-only markup, only resets the cursor. A
     * part hit without a handle, or any MarkupPointer, shows the hand cursor. Handles of
     * entity-supplied polygons show the move cursor. On generated polygons, points 0 to 3 show the
     * move cursor, and points from 4 up get a resize cursor.
     */
    protected void updateCursor() {
        final int polygonIndex = this.getPolygonIndex();
        if (polygonIndex < 0 || this.getSelectedEntity() == null || this.getSelectedEntity().getMarkup() == null || this.getSelectedEntity().getMarkup().isReadOnly()) {
            this.repaintBean();
            return;
        }
        Cursor cursor = null;
        final int pointIndex = this.getPointIndex();
        if (pointIndex < 0) {
            cursor = this.handCursor;
        }
        else if (this.getSelectedEntity() instanceof MarkupPointer) {
            cursor = this.handCursor;
        }
        else if (this.generatedFlags[polygonIndex]) {
            if (pointIndex < 4) {
                cursor = this.moveCursor;
            }
            else {
                // pick the resize cursor from the screen direction of the edge handle
                final PAN_CtlPolygon polygon = this.controlPolygons[polygonIndex];
                // Handle k from 4 up takes corners k-4 and (k-3)%4; handle 7, for example, uses
                // corners 3 and 0. Both corners pass through the entity transform and then the
                // page transform before the direction test.
                PAN_CtlPoint edgeStart = new PAN_CtlPoint(polygon.points[pointIndex - 4]);
                PAN_CtlPoint edgeEnd = new PAN_CtlPoint(polygon.points[(pointIndex - 3) % 4]);
                final Transform2D entityTransform = this.getSelectedEntityTransform();
                if (entityTransform != null) {
                    edgeStart = entityTransform.transform(edgeStart, edgeStart);
                    edgeEnd = entityTransform.transform(edgeEnd, edgeEnd);
                }
                final PAN_CtlPoint edge = this.getPageTransform().transformForward(edgeStart, edgeStart);
                edge.offset(this.getPageTransform().transformForward(edgeEnd, edgeEnd));
                double ratio = 0.0;
                if (edge.y != 0.0) {
                    ratio = Math.abs(edge.x / edge.y);
                }
                // A ratio within 0.25 of 1 means the edge runs near 45 degrees, so a diagonal
                // cursor is chosen; a vertical edge (y == 0 gives ratio = 0) falls through to the axis
                // checks.
                if (Math.abs(ratio - 1.0) < 0.25) {
                    if (edge.x * edge.y > 0.0) {
                        cursor = this.northEastCursor;
                    }
                    else {
                        cursor = this.southEastCursor;
                    }
                }
                else if (Math.abs(edge.x) > Math.abs(edge.y)) {
                    cursor = this.northCursor;
                }
                else {
                    cursor = this.eastCursor;
                }
            }
        }
        else {
            cursor = this.moveCursor;
        }
        this.setCursor(cursor);
    }
    
    /**
     * Writes a copy of the hit polygon back to the selected copy. Polygon 0 goes to the entity
     * together with the hit point index, and polygon i goes to child i-1. Nothing happens when the
     * polygons are missing or the slot is out of range or null.
     */
    public void commitControlPoints() {
        synchronized (this.getLock()) {
            if (this.controlPolygons == null || this.polygonIndex >= this.controlPolygons.length || this.controlPolygons[this.polygonIndex] == null) {
                return;
            }
            final PAN_CtlPolygon controlPoints = new PAN_CtlPolygon(this.controlPolygons[this.polygonIndex]);
            if (this.polygonIndex == 0) {
                this.selectedEntity.setControlPoints(controlPoints, this.pointIndex);
            }
            else {
                this.selectedEntity.setChildControlPoints(this.polygonIndex - 1, controlPoints);
            }
        }
    }
    
    /**
     * The range is sorted with sortpoints before being applied: polygon 0 goes to the copy's own
     * bounding rectangle and polygon i to child i-1's.
     */
    public void commitBoundingRect(final PAN_CtlRange range) {
        synchronized (this.getLock()) {
            final PAN_CtlRange sortedRange = new PAN_CtlRange(range);
            sortedRange.sortpoints();
            if (this.polygonIndex == 0) {
                this.selectedEntity.setBoundingRect(sortedRange);
            }
            else {
                this.selectedEntity.setChildBoundingRect(this.polygonIndex - 1, sortedRange);
            }
        }
    }
    
    /**
     * No-op hook here; nothing in this class calls it.
     */
    protected void onNoteShown(final MarkupNote note) {
    }
    
    protected void onNoteHidden(final MarkupNote note) {
    }
    
    protected void onReset() {
    }
    
    /**
     * All mouse and key handlers in this class are empty; they complete the listener interfaces
     * that addListeners registers.
     */
    @Override
    public void mousePressed(final MouseEvent e) {
    }
    
    @Override
    public void mouseReleased(final MouseEvent e) {
    }
    
    @Override
    public void mouseClicked(final MouseEvent e) {
    }
    
    @Override
    public void mouseEntered(final MouseEvent e) {
    }
    
    @Override
    public void mouseExited(final MouseEvent e) {
    }
    
    @Override
    public void mouseMoved(final MouseEvent e) {
    }
    
    @Override
    public void mouseDragged(final MouseEvent e) {
    }
    
    @Override
    public void keyPressed(final KeyEvent e) {
    }
    
    @Override
    public void keyTyped(final KeyEvent e) {
    }
    
    @Override
    public void keyReleased(final KeyEvent e) {
    }
    
    /**
     * getSelectedEntity returns null when nothing is selected or the original is read-only, so a
     * selection that can be edited must exist first.
     */
    public void addChildToSelected(final MarkupEntityImpl child) {
        this.getSelectedEntity().addChild(child);
    }
}
