/*
 * Holds one markup document: its name and flags, title and information strings, an ordered list of
 * layers with an active layer, base file information, keyed user data and an undo stack of
 * layer-level actions. Adding, removing or activating a layer first changes the list through a raw
 * helper and then pushes an undoable action; adding a read-only layer pushes none. Each push drops
 * any redo tail and notifies the owning MarkupBean. read parses a ColorTable header, builds the
 * layers, reads entity records until the reader reports the end, follows the header offsets to the
 * user data and an extended version number, and finally rescales entities to the bean's page size
 * when required. write serializes every section into memory first, so that the section offsets are
 * known before the file header that lists them is emitted.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.ColorTable;
import com.melsanor.markupbean.convert.FileConstants;
import com.melsanor.markupbean.convert.FontInfo;
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.markupbean.convert.MarkupSettingsData;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Implements Markup, ExtendedEntity and FileConstants; FILE_SIGNATURE and VERSION_CODES used by
 * write come through the FileConstants interface.
 */
class MarkupImpl implements Markup, ExtendedEntity, FileConstants {

    /**
     * Owning bean; it supplies the page size, the palette, the default entity spec and user data
     * handlers, and it receives recordUndo notifications from pushUndoAction.
     */
    private MarkupBean                markupBean                = null;

    private String                    name                      = null;
    private boolean                   visible                   = true;
    private boolean                   readOnly                  = false;
    /**
     * Explicit modified flag only; isModified also reports true when the undo state has moved
     * since the last mark, so read that method rather than this field.
     */
    private boolean                   modified                  = false;
    /**
     * Stays true unless read finds no tail offsets in the file; when false, writeEntityAttributes
     * writes a rotation derived from the bean for text and leader entities that have rotation
     * disabled.
     */
    private boolean                   tailDataPresent           = true;

    private String[]                  title                     = null;
    private String[]                  markupInformation         = null;
    private Vector                    layers                    = new Vector();
    private MarkupLayerImpl           activeLayer               = null;

    private BaseFileInfo              baseFileInfo              = new BaseFileInfo();
    private Property                  property                  = null;

    /**
     * UndoableAction objects in the order they were pushed; entries below undoIndex have been
     * applied, entries at or above it can be redone.
     */
    private Vector                    undoStack                 = new Vector();
    /**
     * Number of applied actions, kept in the range 0..undoStack.size(); undo decrements it and
     * redo increments it.
     */
    private int                       undoIndex                 = 0;

    private Hashtable                 userData                  = new Hashtable();
    private MarkupSettingsData        markupSettings            = null;
    /**
     * Entity numbers start at 1 and only grow; see nextEntityId and ensureEntityIdAbove.
     */
    private int                       nextEntityId              = 1;
    /**
     * Version taken from the ColorTable during read; it gates the rescaling of old files and the
     * dropping of ViewState user data when below 5.
     */
    private int                       fileVersion               = 0;
    /**
     * The action object that sat on top of the applied undo stack when the markup was last marked
     * unmodified, or null if none was applied; compared by identity in hasUndoChanges.
     */
    private Object                    undoMark                  = null;

    public MarkupImpl(MarkupBean markupBean) {
        this(markupBean, false);
    }

    public MarkupImpl(MarkupBean mb, boolean createDefaultLayer) {
        markupBean = mb;
        if (createDefaultLayer) {
            insertLayerAt(new MarkupLayerImpl(this), -1);
        }
    }

    public MarkupImpl(MarkupImpl markup) {
        this(markup.markupBean, markup);
    }

    /**
     * Copies name, flags, title, information strings, base file info and layers, and binds each
     * copied layer to this markup. The undo stack, the modified flag, the property and the markup
     * settings start fresh. User data values are put into the new table by reference.
     */
    public MarkupImpl(MarkupBean markupBean, MarkupImpl markup) {
        this.markupBean = markupBean;
        if (markup.name != null) {
            this.name = new String(markup.name);
        }
        this.visible = markup.visible;
        this.readOnly = markup.readOnly;
        this.tailDataPresent = markup.tailDataPresent;

        if (markup.title != null) {
            int count = markup.title.length;
            this.title = new String[count];
            System.arraycopy(markup.title, 0, this.title, 0, count);
        }

        if (markup.markupInformation != null) {
            int count = markup.markupInformation.length;
            this.markupInformation = new String[count];
            System.arraycopy(markup.markupInformation, 0, this.markupInformation, 0, count);
        }

        // The active layer is mapped by position. For example, if the source's active layer is its
        // third layer, the third copy becomes active; if the source has no active layer, indexOf
        // returns -1 and none is set.
        this.layers = copyLayers(markup.layers);
        int activeIndex = markup.layers.indexOf(markup.activeLayer);
        if (activeIndex >= 0) {
            this.activeLayer = (MarkupLayerImpl) this.layers.elementAt(activeIndex);
        }
        this.baseFileInfo = new BaseFileInfo(markup.baseFileInfo);

        // setUserData is used instead of a bulk copy, so it applies the same null-key and
        // null-value rules as ordinary updates.
        Enumeration ue = markup.userData.keys();
        while (ue.hasMoreElements()) {
            String key = (String) ue.nextElement();
            setUserData(key, markup.userData.get(key));
        }
    }

    /**
     * Builds a new Vector of layer copies in the same order, each constructed with this markup as
     * owner, so that layer indices match the source list.
     */
    private Vector copyLayers(Vector layerList) {
        int count = layerList.size();
        Vector list = new Vector(count);
        for (int i = 0; i < count; i++) {
            MarkupLayerImpl sourceLayer = (MarkupLayerImpl) layerList.elementAt(i);
            list.addElement(new MarkupLayerImpl(this, sourceLayer));
        }
        return list;
    }

    MarkupBean getMarkupBean() {
        return markupBean;
    }

    @Override
    public void setBaseFileInformation(BaseFileInfo baseFileInfo) {
        // A null argument is ignored, so baseFileInfo is never replaced by null here; a non-null
        // argument is stored as a copy, so later changes to the caller's object do not leak in.
        if (baseFileInfo == null) {
            return;
        }

        this.baseFileInfo = new BaseFileInfo(baseFileInfo);
    }

    @Override
    public BaseFileInfo getBaseFileInformation() {

        // Returns a copy, so callers that change the result do not change this markup; use
        // setCalibration or setParameters to change the stored object.
        if (baseFileInfo != null) {
            return new BaseFileInfo(baseFileInfo);
        }
        return null;

    }

    public String[] getTitle() {
        return title;
    }

    public void setTitle(String title[]) {
        this.title = title;
    }

    @Override
    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public void setMarkupInformation(String markupInformation[]) {
        this.markupInformation = markupInformation;
    }

    @Override
    public String[] getMarkupInformation() {
        return markupInformation;
    }

    /**
     * Collects each layer's PAN_LAYER record in list order; returns null rather than an empty
     * array when there are no layers.
     */
    public PAN_LAYER[] getLayersInformation() {

        PAN_LAYER infoRecord[] = null;
        int count = getLayersCount();

        if (count > 0) {
            infoRecord = new PAN_LAYER[count];
            for (int i = 0; i < count; i++) {
                MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
                infoRecord[i] = ml.getInformation();
            }
        }
        return infoRecord;
    }

    public void setLayersInformation(PAN_LAYER[] infoRecords) {
        ;
    }

    /**
     * Guards against a null list, although every constructor shown leaves layers non-null.
     */
    public int getLayersCount() {
        return (layers == null) ? 0 : layers.size();
    }

    @Override
    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    public boolean isVisible() {
        return visible;
    }

    @Override
    public void setReadOnly(boolean readOnly) {
        this.readOnly = readOnly;
    }

    @Override
    public boolean isReadOnly() {
        return readOnly;
    }

    /**
     * Passing false records the current undo top as the clean point, both here through
     * markUndoMark and in each layer through captureUndoTop, so later undo or redo away from that
     * point makes isModified true again.
     */
    @Override
    public void setModified(boolean modified) {
        this.modified = modified;
        // Only the false case records a clean point; passing true just sets the flag.
        if (this.modified == false) {
            markUndoMark();
            for (int i = 0; i < layers.size(); i++) {
                ((MarkupLayerImpl) layers.elementAt(i)).captureUndoTop();
            }
        }
    }

    /**
     * Records the identity of the top applied action. With undoIndex 0 the mark is null, which
     * matches hasUndoChanges as long as nothing has been applied.
     */
    void markUndoMark() {
        undoMark = null;
        int iu = undoIndex-1;
        if (iu >= 0) {
            undoMark = undoStack.elementAt(iu);
        }
    }

    /**
     * Compares the current top applied action with the recorded mark by reference. For example,
     * after a mark at undoIndex 3, an undo to 2 yields a different object, and a redo back to 3
     * yields the same one again, so this returns true and then false.
     */
    private boolean hasUndoChanges() {
        Object mark = null;
        int iu = undoIndex-1;
        if (iu >= 0) {
            mark = undoStack.elementAt(iu);
        }
        return (mark != undoMark);
    }

    @Override
    public boolean isModified() {
        // True if the explicit flag is set, if the markup-level undo top moved since the mark, or,
        // checked last, if any layer reports that its own undo top changed.
        if (!modified && !hasUndoChanges()) {
            boolean foundChange = false;
            for (int i = 0; i < layers.size(); i++) {
                if (((MarkupLayerImpl) layers.elementAt(i)).hasUndoChanged()) {
                    foundChange = true;
                    break;
                }
            }
            return foundChange;
        } else {
            return true;
        }
    }

    /**
     * A markup counts as empty when every layer is empty or holds only a pointer; a markup with no
     * layers is also empty.
     */
    @Override
    public boolean isEmpty() {
        boolean flag = true;
        for (int i = 0; i < layers.size(); i++) {
            if (!((MarkupLayerImpl) layers.elementAt(i)).isEmptyOrPointerOnly()) {
                flag = false;
                break;
            }
        }
        return flag;
    }

    public PAN_CtlPoint getScale() {
        return markupBean.getBaseFileInfo().scale;
    }

    @Override
    public void setCalibration(double calibration) {
        baseFileInfo.calibration = calibration;
    }

    @Override
    public double getCalibration() {
        return baseFileInfo.calibration;
    }

    public int getUnits() {
        return markupBean.getBaseFileInfo().units;
    }

    @Override
    public void setParameters(PAN_CtlFileInfo.Ins inspector) {
        baseFileInfo.setParameters(inspector);
    }

    public MarkupLayer createLayer() {
        return createLayer(false);
    }

    public MarkupLayer createLayer(boolean readOnly) {
        return createLayer(readOnly, true);
    }

    /**
     * The new layer is bound to this markup before it is added. With active true, it becomes
     * active only when no layer is active yet; insertLayer never replaces an existing active
     * layer.
     */
    public MarkupLayer createLayer(boolean readOnly, boolean active) {
        MarkupLayerImpl layer = new MarkupLayerImpl(this);
        layer.setReadOnly(readOnly);
        addLayer(layer, active);
        return layer;
    }

    public MarkupLayer createLayer(PAN_LAYER infoRecord) {
        return createLayer(infoRecord, true);
    }

    public MarkupLayer createLayer(PAN_LAYER infoRecord, boolean active) {
        MarkupLayerImpl layer = new MarkupLayerImpl(this, infoRecord);
        addLayer(layer, active);
        return layer;
    }

    /**
     * Returns null both for a null list and for an out-of-range index; the index error is reported
     * through Messages rather than thrown.
     */
    private MarkupLayerImpl getLayerAt(int index) {
        if (layers == null) {
            return null;
        }

        MarkupLayerImpl ml = null;
        try {
            ml = (MarkupLayerImpl) layers.elementAt(index);
        } catch (Exception e) {
            Messages.error("Layer index out of bounds", e);
        }
        return ml;
    }

    @Override
    public void addLayer(MarkupLayer layer) {
        addLayer(layer, true);
    }

    /**
     * Layers of other Markup implementations are ignored and give insert index -1, so no undo
     * action is recorded for them.
     */
    public void addLayer(MarkupLayer layer, boolean active) {
        int iadd = -1;
        if (layer instanceof MarkupLayerImpl) {
            iadd = insertLayer((MarkupLayerImpl) layer, -1, active);
        }
        // Read-only layers are still inserted, but they get no undo action and do not set the
        // modified flag.
        if (iadd >= 0 && !layer.isReadOnly()) {
            try {
                pushUndoAction(new AddLayerAction((MarkupLayerImpl) layer, iadd));
                setModified(true);
            } catch (Exception e) {
                Messages.error("Unable to create undo object", e);
            }
        }
    }

    /**
     * inserts the layer at the given index or appends it to the layer list
     * if the index is not valid.  this method returns the index of insertion.
     */
    int insertLayerAt(MarkupLayerImpl layer, int index) {
        return insertLayer(layer, index, true);
    }

    /**
     * A valid index inserts the layer before the existing element; any other index, including -1
     * or size(), appends it. Returns the final index, or -1 if the Vector throws.
     */
    int insertLayer(MarkupLayerImpl layer, int index, boolean active) {
        int idx = -1;
        try {
            // The upper bound is exclusive, so an index equal to size() falls through to the
            // append branch and gives the same position that an insert there would.
            if (index >= 0 && index < layers.size()) {
                idx = index;
                layers.insertElementAt(layer, index);
            } else {
                layers.addElement(layer);
                idx = layers.indexOf(layer);
            }
            // Activation happens only when no layer is active, so a second inserted layer leaves
            // the first one active.
            if (activeLayer == null && active) {
                activeLayer = layer;
            }
        } catch (Exception e) {
            Messages.error("Can not insert the markup layer", e);
        }
        return idx;
    }

    /**
     * A null layer is accepted and clears the active layer; a layer of another Markup
     * implementation is ignored.
     */
    public void setActiveLayer(MarkupLayer layer) {
        if (!(layer instanceof MarkupLayerImpl) && layer != null) {
            return;
        }
        // Identity comparison, so reselecting the current active layer pushes no undo action.
        if (activeLayer != layer) {
            MarkupLayerImpl topLayer = activeLayer;
            MarkupLayerImpl activeLayer = (MarkupLayerImpl) layer;
            if (setActiveLayerRaw(activeLayer)) {
                try {
                    pushUndoAction(new SetActiveLayerAction(topLayer, activeLayer));
                    setModified(true);
                } catch (Exception e) {
                    Messages.error("Unable to create undo object", e);
                }
            }
        }
    }

    /**
     * Sets the field without recording undo, for use by undo actions; it always returns true.
     */
    boolean setActiveLayerRaw(MarkupLayerImpl activeLayer) {
        this.activeLayer = activeLayer;
        return true;
    }

    @Override
    public MarkupLayer getActiveLayer() {
        return activeLayer;
    }

    /**
     * Falls back to the last layer in the list, which is the top of the stacking order used by
     * selectEntity, or to null when the list is empty.
     */
    private void updateActiveLayer() {
        int n;
        if (layers != null && (n = layers.size()) > 0) {
            activeLayer = (MarkupLayerImpl) layers.elementAt(n-1);
        } else {
            activeLayer = null;
        }
    }

    /**
     * Returns the index the layer had before removal so that the undo action can put it back in
     * the same place, or -1 if it was not in the list.
     */
    int removeLayerRaw(MarkupLayerImpl ml) {
        int index = -1;
        try {
            // The index must be taken before removeElement, because afterwards indexOf would
            // return -1.
            index = layers.indexOf(ml);
            layers.removeElement(ml);
            if (activeLayer == ml) {
                updateActiveLayer();
            }
        } catch (Exception e) {
            Messages.error("Error while delete layer.", e);
        }
        return index;
    }

    public boolean removeLayer() {
        return removeLayer(getActiveLayer());
    }

    /**
     * Unlike addLayer, removal records an undo action even for a read-only layer. Returns false
     * when the layer is not an implementation of this package or is not in the list.
     */
    public boolean removeLayer(MarkupLayer ml) {
        int iremove = -1;
        if (ml instanceof MarkupLayerImpl) {
            iremove = removeLayerRaw((MarkupLayerImpl) ml);
        }
        if (iremove >= 0) {
            try {
                pushUndoAction(new RemoveLayerAction((MarkupLayerImpl) ml, iremove));
                setModified(true);
            } catch (Exception e) {
                Messages.error("Unable to create undo object", e);
            }
        }
        return (iremove >= 0);
    }

    /**
     * Clears the entities of every writable layer while leaving read-only layers and the layer
     * list intact. Returns true unless the list is null.
     */
    boolean saveLayers() {
        boolean status = false;
        if (layers == null) {
            return status;
        }

        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            if (!ml.isReadOnly()) {
                ml.removeAllEntities();
            }
        }
        status = true;

        return status;
    }

    @Override
    public MarkupLayer[] getLayers() {

        if (layers == null) {
            return null;
        }

        MarkupLayer[] ml = new MarkupLayer[layers.size()];
        for (int k = 0; k < layers.size(); k++) {
            ml[k] = (MarkupLayerImpl) layers.elementAt(k);
        }
        return ml;
    }

    public boolean isValidLayer(MarkupLayer ml) {
        return layers.contains(ml);
    }

    /**
     * The first non-null layer range becomes the accumulator, and later layers' ranges are added
     * into it. Returns null when no layer reports a bounding range.
     */
    public PAN_CtlRange getExtents() {
        PAN_CtlRange extents = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            PAN_CtlRange extents1 = ml.getBoundingRect();
            if (extents1 != null) {
                if (extents == null) {
                    extents = extents1;
                } else {
                    extents.add(extents1);
                }
            }
        }
        return extents;
    }

    public PAN_CtlRange getExtents(int page) {
        PAN_CtlRange extents = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            PAN_CtlRange extents1 = ml.getPageBoundingRect(page);
            if (extents1 != null) {
                if (extents == null) {
                    extents = extents1;
                } else {
                    extents.add(extents1);
                }
            }
        }
        return extents;
    }

    /**
     * Threads one result Vector through every layer's collectEntitiesInRange, so matches are
     * gathered in layer order into a single collection.
     */
    public Vector selectEntities(PAN_CtlRange range, int page) {
        Vector v = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            v = ml.collectEntitiesInRange(range, page, v);
        }
        return v;
    }

    /**
     * Searches from the last layer down to the first, so layers later in the list take precedence.
     * Editable layers are tried first, and read-only layers are reached only in the second pass.
     */
    public LayerEntityPair selectEntity(PAN_CtlPoint point, int page) {
        if (!isVisible()) {
            return null;
        }
        LayerEntityPair pair = new LayerEntityPair();
        // First pass: visible, writable layers only, so an entity on an editable layer wins over
        // one beneath it on a read-only layer.
        for (int i = layers.size()-1; i >= 0; i--) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            if (!ml.isReadOnly() && ml.isVisible()) {
                pair.layer = ml;
                pair.entity = ml.hitEntityAt(point, page);
                if (pair.entity != null) {
                    return pair;
                }
            }
        }
        // Second pass: every visible layer, including read-only ones; writable layers are tested
        // again here but found nothing in the first pass.
        for (int i = layers.size()-1; i >= 0; i--) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            if (ml.isVisible()) {
                pair.layer = ml;
                pair.entity = ml.hitEntityAt(point, page);
                if (pair.entity != null) {
                    return pair;
                }
            }
        }
        return null;
    }

    public boolean isReached(PAN_CtlRange range) {
        return false;
    }

    public boolean isHit(PAN_CtlPoint point) {
        return false;
    }

    /**
     * Draws layers in list order, except a layer that currently has a pointer, which is held back
     * and drawn after all the others so that it ends up on top.
     */
    public void draw(CGraphics2D g2, int page) {
        MarkupLayerImpl sketchLayer = null;
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayerImpl ml = (MarkupLayerImpl) layers.elementAt(i);
            // When more than one layer has a pointer, the variable keeps only the last of them.
            if (ml.getPointer() != null) {
                sketchLayer = ml;
            } else {
                ml.drawPage(g2, page);
            }
        }
        // Drawn last so that it paints over the other layers on the same page.
        if (sketchLayer != null) {
            sketchLayer.drawPage(g2, page);
        }
    }

    /**
     * Clears the markup-level history and every layer's history, then calls setModified(false),
     * which records a null mark because undoIndex is now 0.
     */
    void resetUndoHistory() {
        undoStack.removeAllElements();
        undoIndex = 0;
        for (int i = 0; i < getLayersCount(); i++) {
            getLayerAt(i).clearUndoHistory();
        }
        setModified(false);
    }

    @Override
    public boolean canUndo() {
        return false;
    }

    /**
     * Any actions at or above undoIndex are discarded before the new action is appended. For
     * example, with 5 actions and undoIndex 3, indices 4 and 3 are removed, the new action lands
     * at index 3, and undoIndex becomes 4.
     */
    void pushUndoAction(UndoableAction action) {
        // The loop walks downward and stops at the first index below undoIndex, so only the redo
        // tail is removed.
        for (int i = undoStack.size()-1; i >= 0; i--) {
            if (i >= undoIndex) {
                undoStack.removeElementAt(i);
                continue;
            }
            break;
        }
        undoStack.addElement(action);
        undoIndex = undoStack.size();
        // The bean is told about every push, after the stack and index have been updated.
        getMarkupBean().recordUndo(this);
    }

    @Override
    public AddLayerAction2[] undo() {
        // Reverts the action at undoIndex-1 and then steps the index back; with undoIndex 0
        // nothing happens. The return value is always null.
        int iu = undoIndex-1;
        if (iu >= 0 && iu < undoStack.size()) {
            UndoableAction action = (UndoableAction) undoStack.elementAt(iu);
            action.undo();
            undoIndex--;
        }
        return null;
    }

    @Override
    public AddLayerAction2[] redo() {
        // Reapplies the action at undoIndex. The index advances even when redo reports failure, in
        // which case only a message is logged.
        int ir = this.undoIndex;
        if (ir >= 0 && ir < undoStack.size()) {
            UndoableAction action = (UndoableAction) undoStack.elementAt(ir);
            if (!action.redo()) {
                Messages.msg("Unable to redo " + action);
            }
            // Advancing past a failed action keeps undoIndex in step with the stack order, so the
            // next redo moves on to the following action.
            this.undoIndex++;
        }
        return null;
    }

    /**
     * Turns one entity record, and recursively its children, into a MarkupEntityImpl with its
     * attributes, user data, graphic spec and layer-bound entity spec. Returns null when the
     * record holds no entity.
     */
    private MarkupEntityImpl createEntityFromRecord(MarkupEntityReader entityRecord, ColorTable colorTable) {

        MarkupLayerImpl entityLayer = null;
        MarkupEntityImpl mentity = entityRecord.getEntity();
        if (mentity != null) {

            double scl = entityRecord.getScale();
            // Text and leader angles are stored with the opposite sign; writeEntityAttributes
            // negates them again on output, so a value of 0.5 read here becomes -0.5 in memory and
            // 0.5 again in the file.
            if (mentity instanceof MarkupText || mentity instanceof MarkupLeader) {
                scl = -scl;
            }
            mentity.setRotationAngle(scl);
            mentity.setAuthorName(entityRecord.getLabel());

            mentity.setModificationDate(entityRecord.getSequence());
            mentity.setSessionInfo(entityRecord.getCaption());
            mentity.setViewState(entityRecord.getViewState());

            int alignment = entityRecord.getAlignment();
            mentity.setMode(alignment);
            // For entity type 9 the alignment value is also used as a page check; when
            // MarkupNote.isOnPage rejects it, an index is appended to the note's name.
            if (mentity.getEntityType() == 9) {
                if (!((MarkupNote) mentity).isOnPage(alignment)) {
                    ((MarkupNote) mentity).appendIndexToName();
                }
            } else if ("ude_3dlder.dll".equals(mentity.getUDEName())) {
                // Applies only to entities whose UDE name equals the literal above and that are
                // Markup3DNote instances; they get the same name suffix when
                // getChildImpl(alignment) returns false.
                if (mentity instanceof Markup3DNote) {
                    if (!((Markup3DNote) mentity).getChildImpl(alignment)) {
                        ((Markup3DNote) mentity).appendIndexToName();
                    }
                }
            }

            // Generic attributes are kept as they are so that writeEntityAttributes can emit them
            // unchanged after the known tags.
            mentity.setGenericAttributes(entityRecord.getAttributeRecords());

            // Each entry in the record's attribute table becomes entity user data; the values are
            // cast to byte[], so the table must hold only byte arrays.
            Enumeration uke = entityRecord.getAttributeTable().keys();
            while (uke.hasMoreElements()) {
                String key = (String) uke.nextElement();
                mentity.setUserData(key, (byte[]) entityRecord.getAttributeTable().get(key));
            }

            // The graphic spec resolves indexed colors through the ColorTable read from the same
            // file, so the table must have been read before any entity.
            MarkupGraphicSpec gspec = entityRecord.buildGraphicSpec(colorTable);
            Messages.debugMsg(100, "" + gspec);
            try {
                // An out-of-range layer index throws inside the Vector; it is caught and logged,
                // and the active layer is used instead.
                entityLayer = (MarkupLayerImpl) layers.elementAt(entityRecord.getLayer());
            } catch (Exception e) {
                Messages.error("Layer index specifed not in the layer list.  Setting entity spec layer to current layer.", e);
            }

            /**
             * if the layer is null then use the current layer.
             */
            if (entityLayer == null) {
                // If no layer is active either, the spec is built with a null layer.
                entityLayer = activeLayer;
            }

            // The spec binds the entity to this markup, its layer and the bean, combined with the
            // graphic spec built from the record.
            MarkupEntitySpec entitySpec = new MarkupEntitySpec(markupBean, this, entityLayer, gspec);

            // The spec's page is taken from the record's getFlags value.
            entitySpec.setPage(entityRecord.getFlags());

            mentity.setEntitySpec(entitySpec);

            // Children are built by recursion with the same ColorTable and added in record order;
            // a child record without an entity adds null.
            for (int i = 0; i < entityRecord.getChildCount(); i++) {
                mentity.addChild(createEntityFromRecord(entityRecord.getChild(i), colorTable));
            }

        } else {
            Messages.debugMsg("empty entity");
        }

        return mentity;

    }

    /**
     * Creates the entity tree and appends it to the layer named by the record, falling back to the
     * active layer. Returns true whenever an entity was created, even if the layer refused it.
     */
    private boolean addEntityFromRecord(MarkupEntityReader entityRecord, ColorTable colorTable) {

        MarkupLayerImpl entityLayer = null;
        MarkupEntityImpl mentity = createEntityFromRecord(entityRecord, colorTable);

        if (mentity != null) {
            try {
                // Repeats the lookup done in createEntityFromRecord, because only the entity, not
                // the chosen layer, comes back from that method.
                entityLayer = (MarkupLayerImpl) layers.elementAt(entityRecord.getLayer());
            } catch (Exception e) {
                Messages.msg("Layer index specifed not in the layer list.  Adding entity to current layer.");
            }

            /**
             * if the layer is null then add it to the current layer.
             */
            if (entityLayer == null) {
                entityLayer = activeLayer;
            }

            Messages.debugMsg(40, "Adding entity " + mentity + " page = " + mentity.spec.getPage() + " to layer " + entityLayer);
            Messages.debugMsg(40, "layer entity count = " + entityLayer.entityCount());
            // Index -1 appends the entity; the return value only decides whether a message is
            // logged and does not change the result of this method.
            if (!entityLayer.addEntityWithUndo(mentity, -1, false, true)) {
                Messages.msg("Unable to add entiy " + mentity + " with designer = " + mentity.getUDEDesigner());
            }
            Messages.debugMsg(40, "layer entity count = " + entityLayer.entityCount());
            // Reports that an entity was created, not that the layer accepted it.
            return true;
        }

        Messages.debugMsg("empty entity");
        return false;
    }


    /**
     * Parsing order matters: the ColorTable header must come first because it supplies the layers,
     * the version and the page range used later. Entities follow until the reader reports end of
     * data, then the tail sections are read through absolute offsets.
     */
    public void read(ConvertedInputStream input) throws IOException {
        int counter = 0, onew = 0;

        // The ColorTable consumes the whole leading part of the stream and carries the version,
        // title, information, base file info, layer records, settings, page range and tail
        // offsets.
        ColorTable colorTable = new ColorTable();
        colorTable.read(input);
        fileVersion  = colorTable.getVersion();
		Messages.debugMsg( "" + colorTable.getPageRange() );
        setTitle(colorTable.getTitle());
        setMarkupInformation(colorTable.getMarkupInformation());
        setBaseFileInformation(colorTable.getBaseFileInformation());

        /**
         * layer records
         */

        for (int i = 0; i < colorTable.getLayerCount(); i++) {
            // Each layer is created active and writable, so the first one becomes the active layer
            // and each pushes an add-layer undo action.
            MarkupLayer ml = createLayer();
            if (ml != null) {
                ml.setInformation(colorTable.getLayer(i));
            } else {
                throw new MarkupIOException("Unable to create new markup layer");
            }
        }
        // Valid settings choose the active layer by index; an index outside 0..count-1 leaves the
        // first created layer active.
        markupSettings = colorTable.getMarkupSettings();
        if (markupSettings != null && markupSettings.isValid()) {
            MarkupLayer[] ml = getLayers();
            int ai = markupSettings.getActiveLayerIndex();
            if (ai >= 0 && ai < ml.length) {
                setActiveLayer(ml[ai]);
            }
        } else {
            // Without valid settings, the layer whose name equals the bean's last active layer
            // name is activated instead.
            activateLayerByName();
        }
        // Guarantees at least one layer, so that entities without a valid layer index have an
        // active layer to fall back on.
        if (getLayersCount() < 1) {
            createLayer();
        }

        /**
         * Read entities.
         */
        boolean eof = false;
        // A single reader instance is reused for every record; readEntity refills it each time.
        MarkupEntityReader entityRecord = new MarkupEntityReader();

        Messages.debugMsg(20, "Reading entities");
        Messages.debugMsg(20, "pos = " + Long.toHexString(input.getFilePointer()));

        // The default spec is built once, after the active layer has been settled, and passed to
        // every readEntity call.
        MarkupEntitySpec defaultSpec
            = new MarkupEntitySpec(markupBean, this, getActiveLayer());
        while (!eof) {
            try {
                // readEntity returning false ends the loop, so the end marker is reported by the
                // reader rather than by an exception.
                eof = !entityRecord.readEntity(input, colorTable.getVersion(), defaultSpec);
                if (!eof) {
                    counter++;

                    if (entityRecord.hasValidEntity() == true) {
                        onew++;
                        Messages.debugMsg(100, "adding read entity");
                        addEntityFromRecord(entityRecord, colorTable);
                    } else {
                        Messages.error("Failed to read markup entity: " + entityRecord.getEntity());
                    }
                }
            } catch (MarkupIOException mio) {
                // The exception decides whether to stop: a non-fatal MarkupIOException skips to
                // the next record, while a fatal one ends the loop.
                eof = mio.isFatal();
                Messages.debugMsg("Error reading entity", mio);
            } catch (Exception e) {
                // Any other exception ends entity reading, but the tail sections are still
                // processed afterwards.
                Messages.debugMsg("Error reading entity", e);
                eof = true;
            }
        }

        /**
         * read user data and extended markup info, using the offsets
         * stored in the file header.
         */

        int[] offsets = colorTable.getOffsets();
        int extendedVersion = 0;
        if (offsets != null && offsets.length > 0) {
            // The offset is absolute, so the gap is measured from the current stream position; a
            // negative gap means the entities ran past the user data offset and reading stops with
            // an IOException.
            long skipLen = offsets[0] - input.getFilePointer();
            if (skipLen < 0) {
                throw new IOException("Markup : Error in user data offset");
            }
            // Skips any bytes between the end of the entities and the user data section.
            input.skip(skipLen);

            // older Solidworks markups: remember the scale between the stored
            // page range and the current page size
            if  (fileVersion <= 4 && isSolidworksFile()) {
                // The bean's page size is copied into a fresh PAN_CtlRange so that equals compares
                // it with the stored page range as a value of the same type.
                PAN_CtlRange markupBeanPageSize = markupBean.getPageSize();
                PAN_CtlRange markupBeanRange = new PAN_CtlRange(markupBeanPageSize.getMinX(),
                                                                markupBeanPageSize.getMinY(),
                                                                markupBeanPageSize.getMaxX(),
                                                                markupBeanPageSize.getMaxY());
                // The factor is stored on the bean only when the ranges differ. For example, a
                // stored range of 0..100 by 0..50 against a page of 0..200 by 0..100 gives
                // SW_SCALE (2, 2).
                if (!markupBeanRange.equals(colorTable.getPageRange())) {
                    markupBean.setProperty("SW_SCALE",
                                              computeScaleFactor(colorTable.getPageRange(), markupBeanRange));
                }
            }

            // Reads key/value blocks until the end sentinel; an IOException inside is logged
            // there, and parsing continues with the extended version offset.
            readUserData(input);

            if (offsets.length >= 2) {
                // The second offset points to the extended version integer and is checked the same
                // way as the first.
                skipLen = offsets[1] - input.getFilePointer();
                if (skipLen < 0) {
                    throw new IOException("Markup : Error in extended markup file ver. offset");
                }
                input.skip(skipLen);
                // A read failure yields 0 here, which later counts as no extended version and
                // makes the spreadsheet offset apply.
                extendedVersion = readExtendedVersion(input);
            }

        } else {
            // Files without tail offsets are flagged, which changes how text and leader rotation
            // is written back out.
            tailDataPresent = false;
        }


        /**
         * post-processing state:  rescale the entities to the current page
         * size if requested or for older Solidworks markups.
         */

        if (markupBean.isRescaleMarkup() || (fileVersion <= 4 && isSolidworksFile()))
            rescaleLayers(colorTable.getPageRange());

        // apply the spreadsheet offset for markups without extended version info
        if (extendedVersion < 1) {
            // Applies only when the file has no extended version of 1 or more and the bean reports
            // a non-zero offset. The stored page range is shifted by that offset and used as the
            // source range for a rescale.
            PAN_CtlPoint offsets2 = markupBean.getSpreadsheetOffset();
            if (offsets2 == null || (offsets2.x == 0) && (offsets2.y == 0)) {
                //do nothing
            } else {
                // The page range is copied before being offset, so the ColorTable's own range is
                // left unchanged.
                PAN_CtlRange currRange = new PAN_CtlRange(colorTable.getPageRange());
                currRange.offset(offsets2);
                rescaleLayers(currRange);
            }
        }

        Messages.debugMsg(20, "entities read :" + counter);

        return;
    }

    @Override
    public MarkupEntitySpec getMarkupSettings() {
        // Builds a new spec from the bean's default with the stored color, fill, line type, line
        // width and font applied; returns null when no valid settings were read.
        if (markupSettings != null && markupSettings.isValid()) {
            MarkupEntitySpec spec = new MarkupEntitySpec(markupBean.getMarkupEntitySpec());
            spec.setColor(markupSettings.getColor());
            spec.setFillType(markupSettings.getFillType());
            spec.setFillColor(markupSettings.getFillColor());
            spec.setLineType(markupSettings.getLineType());
            // The stored width encodes a mode. Above 0 it is incremental, so 1.5 stays 1.5
            // relative. From -1 to 0 it becomes absolute width 0. Below -1 it is absolute with the
            // sign removed, so -2.5 becomes absolute 2.5.
            double lineWidth = markupSettings.getLineWidth();
            if (lineWidth > 0.0) {
                // lineWidth is incremental
                spec.setLineWidthAbsolute(false);
                spec.setLineWidth(lineWidth);
            } else if (lineWidth >= -1.0) {
                spec.setLineWidthAbsolute(true);
                spec.setLineWidth(0.0);
            } else {
                // writeSettings stores absolute widths negated, which this branch reverses.
                spec.setLineWidthAbsolute(true);
                spec.setLineWidth(-lineWidth);
            }
            spec.setFont(markupSettings.getFont());
            return spec;
        } else {
            return null;
        }
    }

    /**
     * Each block is an application id string, a key string, an int length and that many bytes. The
     * literal end-of-data id stops the loop, and any IOException ends it early with an error
     * message.
     */
    private void readUserData(ConvertedInputStream input) {
        try {
            for (;;) {
                String appId = MarkupEntityReader.readString(input, true);
                if (appId.equals("EndOfUserData")) {
                    break;
                }
                String key = MarkupEntityReader.readString(input, true);
                int len = input.readInt();
                Messages.debugMsg("Reading User Data key = " + key + ", appid = " + appId + ", len = " + len);

                // The block is read before the ViewState check so that skipped entries still
                // consume their bytes and the next block starts at the right position.
                byte[] data = readUserDataBlock(input, len);
                // ViewState data is dropped for files below version 5.
                if (key.equals("ViewState") && fileVersion < 5) {
                    Messages.debugMsg("VueState not processed for markup versions < 21_0");
                    continue;
                }

                Object value = null;
                // A handler registered on the bean for the key turns the bytes into an object. If
                // it throws, value stays null and setUserData removes the key instead of storing
                // it.
                UserDataHandler uh = getMarkupBean().getUserDataHandler(key);
                if (uh != null) {
                    try {
                        value = uh.deserialize(data);
                    } catch (Exception e) {
                        Messages.error("Error writing user data for " + key, e);
                    }
                } else {
                    // Without a handler the raw bytes are stored; writeUserData writes byte[]
                    // values back as they are.
                    value = data;
                }
                setUserData(key, value);
            }
        } catch (IOException ioe) {
            Messages.error("Error reading markup tail", ioe);
        }
    }

    /**
     * Reads exactly len bytes in chunks of at most 8192. For example, len 20000 reads 8192, 8192
     * and then 3616 into a smaller array. len 0 returns an empty array, and a negative len throws
     * before any read.
     */
    private static byte[] readUserDataBlock(ConvertedInputStream input, int len) throws IOException {
        if (len < 0) {
            throw new IOException("Markup : Invalid user data length " + len);
        }
        // The chunk size caps the buffer allocated up front, so a large declared length does not
        // allocate everything before any data has arrived.
        int chunkSize = Math.min(len, 8192);
        ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
        byte[] chunk = new byte[chunkSize];
        int remaining = len;
        while (remaining > 0) {
            int n = Math.min(remaining, chunk.length);
            // The last partial chunk needs an array of exactly n bytes, because readFully fills
            // the whole array it is given.
            if (n != chunk.length) {
                chunk = new byte[n];
            }
            // readFully throws EOFException if the stream ends early, so a truncated block never
            // returns short data.
            input.readFully(chunk);
            buffer.write(chunk, 0, n);
            remaining -= n;
        }
        return buffer.toByteArray();
    }

    /**
     * Returns 0 when the int cannot be read, which read treats as a file without extended version
     * information.
     */
    private int readExtendedVersion(ConvertedInputStream input) {
        int value = 0;
        try {
            value = input.readInt();
        } catch (IOException ioe) {
            Messages.error("Error reading extended markup file ver. info", ioe);
        }
        return value;
    }

    /**
     * Maps entities from the given range onto the bean's current page size by a per-axis factor
     * and offset. When the two ranges are equal, nothing is changed.
     */
    private void rescaleLayers(PAN_CtlRange currMarkupRange) {

        PAN_CtlRange markupBeanPageSize = markupBean.getPageSize();
        PAN_CtlRange markupBeanRange = new PAN_CtlRange(markupBeanPageSize.getMinX(),
                                                        markupBeanPageSize.getMinY(),
                                                        markupBeanPageSize.getMaxX(),
                                                        markupBeanPageSize.getMaxY());
        // Equal ranges are skipped entirely, so setModified(false) below runs only when a
        // transform was applied.
        if (!currMarkupRange.equals(markupBeanRange)) {
            PAN_CtlPoint scaleFactor = computeScaleFactor(currMarkupRange, markupBeanRange);
            PAN_CtlPoint scaleOffset = computeScaleOffset(currMarkupRange, markupBeanRange, scaleFactor);
            // scale the markup to the new extents.
            Messages.debugMsg(20, "Scaling markups with scaling factor : " + scaleFactor + " and offset " + scaleOffset);
            // Every layer is transformed, read-only ones included.
            for (int i = 0; i < layers.size(); i++) {
                MarkupLayerImpl l = (MarkupLayerImpl) layers.elementAt(i);
                l.transformEntities(scaleFactor, scaleOffset);
            }

            // the rescaling does not count as a modification.
            setModified(false);
        }

    }

    /**
     * The factor is the bean's page size divided by the markup's range, per axis. For example, a
     * width of 200 against 100 and a height of 100 against 50 give (2, 2). Equal ranges give (1,
     * 1).
     */
    private PAN_CtlPoint computeScaleFactor(PAN_CtlRange currMarkupRange, PAN_CtlRange markupBeanRange) {

        PAN_CtlPoint currPoint = new PAN_CtlPoint(1.0, 1.0);
        if (!currMarkupRange.equals(markupBeanRange)) {
            // A markup range with zero width or height makes this division produce an infinite or
            // NaN factor.
            currPoint.x = (markupBeanRange.max.x - markupBeanRange.min.x) / (currMarkupRange.max.x - currMarkupRange.min.x);
            currPoint.y = (markupBeanRange.max.y - markupBeanRange.min.y) / (currMarkupRange.max.y - currMarkupRange.min.y);
        }
        return currPoint;

    }

    /**
     * The offset is the markup range's minimum after scaling, minus the bean range's minimum. For
     * example, a markup min of (10, 10) with factor (2, 2) against a bean min of (0, 0) gives (20,
     * 20). Equal ranges give (0, 0).
     */
    private PAN_CtlPoint computeScaleOffset(PAN_CtlRange currMarkupRange, PAN_CtlRange markupBeanRange, PAN_CtlPoint scaleFactor) {

        PAN_CtlPoint currPoint = new PAN_CtlPoint(0.0, 0.0);
        if (!currMarkupRange.equals(markupBeanRange)) {
            currPoint.x = currMarkupRange.min.x * scaleFactor.x - markupBeanRange.min.x;
            currPoint.y = currMarkupRange.min.y * scaleFactor.y - markupBeanRange.min.y;
        }
        return currPoint;

    }

    /**
     * Activates a layer whose name equals the bean's last active layer name; when several match,
     * the last match ends up active, because each one pushes an undo action in turn.
     */
    private void activateLayerByName() {
        String layerName = markupBean.getLastActiveLayer();
        for (int i = 0; i < layers.size(); i++) {
            MarkupLayer ml = (MarkupLayer) layers.elementAt(i);
            // Calls getName() on each layer and compares it with the bean's value; this needs
            // every layer to have a non-null name.
            if (ml.getName().equals(layerName)) {
                setActiveLayer(ml);
            }
        }

    }

    /**
     * Writes the page frame, calibration, title, information, a version short and the base file
     * fields. The default values are used only if getBaseFileInformation returns null, which the
     * setters shown here do not allow.
     */
    private void writeHeader(ConvertedOutputStream output) throws IOException {

        PAN_CtlRange pageSize = markupBean.getPageSize();
        PAN_Rectangle pageRect = new PAN_Rectangle();
        pageRect.setFrameFromDiagonal(pageSize.min, pageSize.max);

        // This local shadows the field: the header always records version 2, whatever version was
        // read.
        int fileVersion = 2;
        double calibration = 1.0;
        PAN_CtlPoint origin = new PAN_CtlPoint();
        PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
        PAN_CtlPoint offset = new PAN_CtlPoint(1.0, 1.0);
        int mode = 0x0000FFFF;   // no status info, all 16 bits set
        double angleOfRotation = 0.0;
        short drawingId = -1;

        // getBaseFileInformation returns a copy, so the point fields taken from it are not shared
        // with the stored object.
        BaseFileInfo info = getBaseFileInformation();
        if (info != null) {
            mode = info.extraValue;
            calibration = info.calibration;
            origin = info.offset;
            scale = info.scale;
            offset = info.dpi;
            angleOfRotation = info.rotation;
            drawingId = info.defaultView;
        }

        // The page size is written as normalized min and max corners taken from the rectangle
        // built from its diagonal.
        output.writePoint(pageRect.getMin());
        output.writePoint(pageRect.getMax());
        output.writeDouble(calibration);
        Messages.debugMsg("title at " + Long.toHexString(output.getFilePointer()));
        MarkupEntityReader.writeStringArray(output, getTitle(), true);
        Messages.debugMsg("description at " + Long.toHexString(output.getFilePointer()));
        MarkupEntityReader.writeStringArray(output, getMarkupInformation(), true);
        output.writeShort(fileVersion);
        output.writePoint(origin);
        output.writePoint(scale);
        output.writePoint(offset);
        output.writeDouble(angleOfRotation);
        output.writeShort(drawingId);
        output.writeInt(mode);

    }

    /**
     * Writes the active layer index, the default colors, fill, line type and signed line width,
     * two filler shorts and the font. This is the layout that markup settings are read from.
     */
    private void writeSettings(ConvertedOutputStream output) throws IOException {
        MarkupLayer[] ml = getLayers();
        MarkupLayer al = getActiveLayer();
        // Stays 0 when no layer equals the active one, so a markup without an active layer records
        // the first layer.
        int ai = 0;
        for (int i = 0; i < ml.length; i++) {
            if (ml[i].equals(al)) {
                ai = i;
            }
        }
        output.writeShort(ai);
        MarkupEntitySpec spec = getMarkupBean().getMarkupEntitySpec();
        output.writeInt(AutoCadColor.toAutoCadIndex(spec.getColor()));
        output.writeShort(spec.getFillType());
        output.writeInt(AutoCadColor.toAutoCadIndex(spec.getFillColor()));
        output.writeShort(spec.getLineType());
        double lineWidth = spec.getLineWidth();
        // Absolute widths are stored negated; getMarkupSettings reverses this when reading.
        output.writeDouble(spec.isLineWidthAbsolute() ? -lineWidth : lineWidth);
        output.writeShort(0);  //filler
        output.writeShort(0);  //filler

        FontInfo finfo = new FontInfo();
        finfo.fromFont(spec.getFont());
        finfo.write(output);
    }

    /**
     * Writes a short count followed by that many colors; a null palette writes a count of 0 and no
     * colors.
     */
    private void writePalette(ConvertedOutputStream output) throws IOException {
        int counter = 0;
        Color ct[] = markupBean.getColorPalette();
        if (ct != null) {
            counter = ct.length;
            output.writeShort(counter);
            for (int i = 0; i < counter; i++) {
                output.writeColor(ct[i]);
            }
        } else {
            output.writeShort(counter);
        }
    }

    /**
     * Writes the layer count, then each layer as a short length followed by a record of name,
     * color, fill, contour color, line type and state. The record is built in a reusable buffer so
     * its length is known before it is written.
     */
    private void writeLayers(ConvertedOutputStream output) throws IOException {

        MarkupLayer[] layers = getLayers();
        int counter = (layers == null) ? 0 : layers.length;
        output.writeShort(counter);

        if (layers == null) {
            return;
        }

        // The conversion of the target stream is reused, so the buffered record uses the same
        // encoding as the data around it.
        ByteArrayOutputStream entityLayerOutput = new ByteArrayOutputStream();
        ConvertedOutputStream layerOutput = new ConvertedOutputStream(entityLayerOutput,
                output.getConversion());

        for (int i = 0; i < counter; i++) {
            MarkupLayerImpl layerImpl = (MarkupLayerImpl) layers[i];
            PAN_LAYER layerRecord = layerImpl.getInformation();

            // The buffer is cleared for each layer, so the length written below covers only that
            // layer's record.
            entityLayerOutput.reset();
            int select = 0;
            int fill = 0;
            Color contourColor = Color.black;
            int contourType = layerImpl.getLineType();

            MarkupEntityReader.writeString(layerOutput, layerRecord.getName(), true);
            layerOutput.writeColor(layerImpl.getColor());
            layerOutput.writeShort(fill);
            layerOutput.writeColor(contourColor);
            layerOutput.writeShort(contourType);
            layerOutput.writeShort(layerRecord.getState());

            // The length is a short, so a single layer record must stay under 32768 bytes to be
            // stored correctly.
            output.writeShort(entityLayerOutput.size());
            entityLayerOutput.writeTo(output);
        }
    }

    /**
     * Writes the fixed record prefix of an entity: a flags short, two zero ints, the page short,
     * the color (or -2 or -1 for the hidden and by-layer markers) and the spec's page as a short.
     */
    private void writeEntityFlags(ConvertedOutputStream output, int page, MarkupEntitySpec spec, MarkupEntityImpl entity)
            throws IOException {
        short flags = 0;
        if (!entity.isVisible() || !entity.isDisplayable()) {
            flags |= 8;       // hidden
        }
        if (entity.isWriteUtf()) {
            flags |= 0x20;    // UTF text
        }
        if (entity instanceof MarkupSymbol) {
            if (!((MarkupSymbol) entity).getIsotropic()) {
                flags |= 0x40;    // not isotropic
            }
        }
        if (entity instanceof MarkupFreeStyle) {
            if (((MarkupFreeStyle) entity).isMultiSegment()) {
                flags |= 0x80;    // multi segment
            }
        }
        if (entity instanceof MarkupIntelliStamp) {
            MarkupIntelliStamp mi = (MarkupIntelliStamp) entity;
            mi.findFireableChild();
            if (mi.getFireHandler()) {
                flags |= 0x10;
            }
            if (!mi.isIsotropic()) {
                flags |= 0x40;    // not isotropic
            }
        }
        if (spec.isLineWidthZoomable()) {
            flags |= 0x200;   // zoomable line width
        }
        if (spec.isLineStyleZoomable()) {
            flags |= 0x400;   // zoomable line style
        }
        // The spec's page is narrowed to a short and written last in this prefix.
        short layer = (short) spec.getPage();
        output.writeShort(flags);
        output.writeInt(0);
        output.writeInt(0);
        output.writeShort(page);
        Color color = spec.getColor();
        // HIDDEN and BYLAYER are written as negative ints; any other color goes through
        // writeColor.
        if (AutoCadColor.HIDDEN.equals(color)) {
            output.writeInt(-2);
        } else if (AutoCadColor.BYLAYER.equals(color)) {
            output.writeInt(-1);
        } else {
            output.writeColor(color);
        }
        output.writeShort(layer);
    }

    /**
     * The stream is a sequence of short tag, short length and value entries ending with tag 0.
     * Some tags are conditional, while tags 3, 11, 19, 17 and 20 are always written.
     */
    private void writeEntityAttributes(ConvertedOutputStream output, MarkupEntityImpl entity, MarkupGraphicSpec gspec)
            throws IOException {

        // each attribute is written as tag, length, value

        if (gspec.getLineType() >= 0) {
            // Tag 1, line type, is emitted only for non-negative types.
            output.writeShort(1);
            output.writeShort(2);
            output.writeShort(gspec.getLineType());
        }

        // Tag 2 stores an absolute width negated, the same encoding used by writeSettings.
        if (gspec.getLineWidth() >= 0.0) {
            output.writeShort(2);
            output.writeShort(8);
            double lw = gspec.getLineWidth();
            output.writeDouble(gspec.isLineWidthAbsolute() ? -lw : lw);
        }

        // Tag 3 is always present; a filled shape with fill type below 1 is written as type 1, so
        // a filled shape never reads back as unfilled type 0.
        output.writeShort(3);
        output.writeShort(2);
        if (gspec.isFilled()) {
            int fillType = gspec.getFillType();
            if (fillType < 1) {
                fillType = 1;
            }
            output.writeShort(fillType);
        } else {
            output.writeShort(0);
        }

        // Tag 4 maps BYLAYER, HIDDEN and BYLINE to -1, -2 and -3; any other color goes through
        // writeColor.
        if (gspec.getFillColor() != null) {
            output.writeShort(4);
            output.writeShort(4);
            Color color = gspec.getFillColor();
            if (AutoCadColor.BYLAYER.equals(color)) {
                output.writeInt(-1);
            } else if (AutoCadColor.HIDDEN.equals(color)) {
                output.writeInt(-2);
            } else if (AutoCadColor.BYLINE.equals(color)) {
                output.writeInt(-3);
            } else {
                output.writeColor(color);
            }
        }

        // Symbols and entities whose UDE designer implements UDEExtraAttributes add a bounding box
        // (tag 7) and metafile data (tag 8).
        if (entity instanceof MarkupSymbol) {
            MarkupSymbol sme = (MarkupSymbol) entity;
            writeSymbolData(output, entity.getEntityBoundingRect(), sme.getFireHandler());
        } else if (entity.getUDEDesigner() instanceof UDEExtraAttributes) {
            UDEExtraAttributes ude = (UDEExtraAttributes) entity.getUDEDesigner();
            writeSymbolData(output, entity.getEntityBoundingRect(), ude.getUdeMetafileData());
        }

        // Tag 9 is the rotation, negated for text and leader to match createEntityFromRecord.
        if (entity.isRotationEnabled()) {
            output.writeShort(9);
            output.writeShort(8);
            double scl = entity.getRotationAngle();
            if (entity instanceof MarkupText || entity instanceof MarkupLeader) {
                scl = -scl;
            }
            output.writeDouble(scl);
        } else if (!(isTailDataPresent()) && (entity instanceof MarkupText || entity instanceof MarkupLeader)) {
            // When the file being saved had no tail data, text and leader entities with rotation
            // disabled get the bean's rotation, negated, so they still carry tag 9.
            output.writeShort(9);
            output.writeShort(8);
            output.writeDouble(-getMarkupBean().getRotationInRadians());
        }

        // Tags 10 and 12 have no length short here; the value is written through
        // MarkupEntityReader.writeString.
        if (entity.getAuthorName() != null) {
            output.writeShort(10);
            MarkupEntityReader.writeString(output, entity.getAuthorName(), true);
        }

        if (entity.getSessionInfo() != null) {
            output.writeShort(12);
            MarkupEntityReader.writeString(output, entity.getSessionInfo(), true);
        }

        // modification time in seconds
        output.writeShort(11);
        // The millisecond value is divided by 1000 and truncated to an int, so 5,999 ms is stored
        // as 5.
        output.writeShort(4);
        output.writeInt((int) (entity.getModificationDate() / 1000));

        // Tags 5 and 6 are written only when the arrow value is exactly 1.
        if (gspec.getArrowStart() == 1) {
            output.writeShort(5);
            output.writeShort(2);
            output.writeShort(gspec.getArrowStart());
        }

        if (gspec.getArrowEnd() == 1) {
            output.writeShort(6);
            output.writeShort(2);
            output.writeShort(gspec.getArrowEnd());
        }

        // Tags 19, 17 and 20 are written for every entity.
        output.writeShort(19);
        output.writeShort(8);
        output.writeDouble(gspec.getArrowSize());

        output.writeShort(17);
        output.writeShort(8);
        // Tag 17 stores the reciprocal of the world-to-client scale, so a scale of 4 is written as
        // 0.25, and a scale of 0 gives an infinite value.
        output.writeDouble(1.0 / gspec.getWorldToClientScale());

        output.writeShort(20);
        output.writeShort(16);
        output.writeDouble(gspec.getTextWidth());
        output.writeDouble(gspec.getTextHeight());

        CFont font = gspec.getFont();
        if (font != null) {
            output.writeShort(18);
            output.writeShort(16);
            output.writeDouble(font.getWidth());
            output.writeDouble(font.getHeight());
        }

        // Tags 21 to 24 are optional; each is written only when the entity reports a positive mode
        // or a non-null value.
        int mode = entity.getEntityMode();
        if (mode > 0) {
            output.writeShort(21);
            output.writeShort(2);
            output.writeShort(mode);
        }

        Boolean showBound = entity.getBoundingBoxVisibility(gspec);
        if (showBound != null) {
            output.writeShort(22);
            output.writeShort(2);
            output.writeShort((showBound.booleanValue()) ? 1 : 0);
        }

        Integer leaderAlign = entity.getLeaderAlignment(gspec);
        if (leaderAlign != null) {
            output.writeShort(23);
            output.writeShort(2);
            output.writeShort(leaderAlign);
        }

        Integer flip = entity.getEntityFlip(gspec);
        if (flip != null) {
            output.writeShort(24);
            output.writeShort(2);
            output.writeShort(flip);
        }

        // entity font scale
        double entityFontScale = entity.getWorldFontScale();
        // Tag 25 is skipped when the scale is exactly 0.
        if (entityFontScale != 0) {
            output.writeShort(25);
            output.writeShort(8);
            output.writeDouble(entityFontScale);
        }

        //Write out user data if any
        String userDataKeyArray[] = entity.getUserDataKeys();
        // Each non-null user data entry becomes a tag 16 attribute whose value is an application
        // id string, the key, an int length and the bytes, built in a separate buffer so its size
        // is known.
        if (userDataKeyArray.length > 0) {
            for (int i = 0; i < userDataKeyArray.length; i++) {
                byte userDataArray[] = entity.getUserData(userDataKeyArray[i]);
                if (userDataArray != null) {
                    ByteArrayOutputStream formOutput = new ByteArrayOutputStream();
                    ConvertedOutputStream form = new ConvertedOutputStream(formOutput,
                            output.getConversion());
                    MarkupEntityReader.writeString(form, "AV17_2", true);
                    MarkupEntityReader.writeString(form, userDataKeyArray[i], true);
                    int dataLen = userDataArray.length;
                    Messages.debugMsg("Writing out Entity User Data type = " + userDataKeyArray[i] +
                                      ", data length = " + dataLen);
                    form.writeInt(userDataArray.length);
                    form.write(userDataArray);
                    // The length of this attribute is written as a short, so it only holds for
                    // wrapped blocks under 32768 bytes.
                    output.writeShort(16);
                    output.writeShort(formOutput.size());
                    formOutput.writeTo(output);
                }
            }
        }

        // write out generic attributes if any
        if (entity.getGenericAttributes() != null) {
            // Generic attributes read earlier are emitted unchanged, with their own keys, after
            // the known tags and before the terminating 0.
            GenericAttribute[] attributeArray = entity.getGenericAttributes();
            for (int i = 0; i < attributeArray.length; i++) {
                output.writeShort(attributeArray[i].getKey());
                output.writeShort(attributeArray[i].getData().length);
                output.write(attributeArray[i].getData());
            }
        }

        // end of attributes
        output.writeShort(0);
    }

    /**
     * Writes tag 7 with the box corners and then tag 8 blocks of metafile data. For example, 70000
     * bytes become blocks of 32767, 32767 and 4466, each with its own tag and length.
     */
    private void writeSymbolData(ConvertedOutputStream output, PAN_CtlRange bbox, byte[] udeMeta)
            throws IOException {
        if (bbox != null) {
            output.writeShort(7);
            output.writeShort(48);
            output.writePoint(bbox.min);
            output.writePoint(bbox.max);
        }

        if (udeMeta != null) {
            int meta_size = udeMeta.length;
            int wrote_bytes = 0;

            // metafile data is written in chunks of at most 0x7FFF bytes
            while (wrote_bytes < meta_size) {
                // The block size is capped at 0x7FFF so that the length fits in a signed short.
                int write_bytes = meta_size - wrote_bytes;
                if (write_bytes > 0x7FFF) {
                    write_bytes = 0x7FFF;
                }
                output.writeShort(8);
                output.writeShort(write_bytes);
                output.write(udeMeta, wrote_bytes, write_bytes);
                wrote_bytes += write_bytes;
            }
        }
    }

    /**
     * Each entity is built in memory so that its total length can be written ahead of it: type
     * short, int length, flags prefix, body, attributes, child count, children, and an empty
     * six-byte trailer.
     */
    private void writeEntity(ConvertedOutputStream output, int page, MarkupEntityImpl entity) throws IOException {
        ByteArrayOutputStream entityOutput = new ByteArrayOutputStream();
        ConvertedOutputStream eo = new ConvertedOutputStream(entityOutput, output.getConversion());

        MarkupEntitySpec entitySpec = entity.getEntitySpec();
        Messages.debugMsg("entity " + entity.getName() + ",type " + entity.getEntityType());
        writeEntityFlags(eo, page, entitySpec, entity);

        int entityType = entity.getEntityType();
        // For type 25 the UDE body is buffered separately so that the UDE name and an int byte
        // count can come before it.
        if (entityType == 25) {
            ByteArrayOutputStream udeOutput = new ByteArrayOutputStream();
            entity.write(new ConvertedOutputStream(udeOutput, output.getConversion()));
            String udeName = entity.getUDEName();
            int udeSize = udeOutput.size();
            Messages.debugMsg("udename = " + udeName + ", ude size = " + udeSize);
            MarkupEntityReader.writeString(eo, udeName, false);
            eo.writeInt(udeSize);
            udeOutput.writeTo(eo);
        } else {
            entity.write(eo);
        }
        // Attributes follow the body and end with tag 0.
        writeEntityAttributes(eo, entity, entitySpec);
        // Children are written as nested full records with the same page value, after their count.
        eo.writeShort(entity.getChildCount());
        for (int i = 0; i < entity.getChildCount(); i++) {
            writeEntity(eo, page, (MarkupEntityImpl) entity.getChild(i));
        }
        // These six zero bytes have the same shape as a type-and-length prefix with type 0, which
        // marks the end of this entity's content.
        eo.writeShort(0);
        eo.writeInt(0);

        // The six added bytes account for the type short and length int written just before the
        // body, so a 100-byte body is recorded as 106.
        int counter = entityOutput.size() + 6;
        output.writeShort(entityType);
        output.writeInt(counter);
        Messages.debugMsg("entity offset : " + Long.toHexString(output.getFilePointer()));
        entityOutput.writeTo(output);
    }

    /**
     * Writes the entities layer by layer in list order and ends with a zero type short and a zero
     * length int.
     */
    private void writeEntities(ConvertedOutputStream output) throws IOException {
        for (int i = 0; i < layers.size(); i++) {
            Messages.debugMsg("dumping layer : " + i);
            MarkupEntity[] entities = ((MarkupLayerImpl) layers.elementAt(i)).getEntities();
            if (entities != null) {
                Messages.debugMsg("number of entities : " + entities.length);
                for (int j = 0; j < entities.length; j++) {
                    // The layer's index in the list is passed as the page argument that
                    // writeEntityFlags writes into the prefix.
                    writeEntity(output, i, (MarkupEntityImpl) entities[j]);
                }
            }
        }

        // mark the end of entity record
        output.writeShort(0);
        // This end marker lets the reader stop at a type-0 record.
        output.writeInt(0);
    }

    /**
     * Builds the whole body in memory while recording each section's absolute offset, then writes
     * the file header that points to those offsets, followed by the body. Any exception is printed
     * and false is returned; the target stream may already have received partial data at that
     * point.
     */
    public boolean write(ConvertedOutputStream output) {

        boolean written = false;
        try {
            // The body has to be complete before anything is written, because the header that
            // comes first needs offsets that are only known once each section's size has been
            // measured.
            ByteArrayOutputStream headerOutput = new ByteArrayOutputStream();
            ConvertedOutputStream ho = new ConvertedOutputStream(headerOutput, output.getConversion());
            // The body starts at byte 48, so 48 must equal the length of the file header written
            // below: ten ints plus FILE_SIGNATURE.
            int currentOffset = 48;

            writeHeader(ho);
            // Each offset is read before the next section is written, so it points to that
            // section's first byte in the final file.
            int offsetSettings = currentOffset + headerOutput.size();
            writeSettings(ho);
            int offsetPalette = currentOffset + headerOutput.size();
            writePalette(ho);
            int offsetLayers = currentOffset + headerOutput.size();
            writeLayers(ho);
            int offsetEntities = currentOffset + headerOutput.size();
            writeEntities(ho);
            int offsetUserData = currentOffset + headerOutput.size();
            writeUserData(ho);
            int extendedMarkupVerInfo = currentOffset + headerOutput.size();
            writeExtendedVersion(ho);

            Messages.debugMsg("base info offset " + Integer.toHexString(currentOffset));
            Messages.debugMsg("palette   offset " + Integer.toHexString(offsetPalette));
            Messages.debugMsg("layer     offset " + Integer.toHexString(offsetLayers));
            Messages.debugMsg("entities  offset " + Integer.toHexString(offsetEntities));
            Messages.debugMsg("userdata  offset " + Integer.toHexString(offsetUserData));
            Messages.debugMsg("extended ver offset " + Integer.toHexString(extendedMarkupVerInfo));

            ByteArrayOutputStream fileHeaderOutput = new ByteArrayOutputStream();
            ConvertedOutputStream fho = new ConvertedOutputStream(fileHeaderOutput, output.getConversion());

            // The magic number and version code come first, then the five section offsets, the
            // signature, the int 2, and the user data and extended version offsets that read takes
            // from the ColorTable.
            fho.writeInt(-1811672147);
            fho.writeInt(VERSION_CODES[5]);

            fho.writeInt(currentOffset);
            fho.writeInt(offsetSettings);
            fho.writeInt(offsetPalette);
            fho.writeInt(offsetLayers);
            fho.writeInt(offsetEntities);
            fho.write(FILE_SIGNATURE);
            fho.writeInt(2);
            fho.writeInt(offsetUserData);
            fho.writeInt(extendedMarkupVerInfo);

            // The header goes out before the body, so the offsets computed above line up with the
            // final file.
            fileHeaderOutput.writeTo(output);
            headerOutput.writeTo(output);

            written = true;

        } catch (Exception e) {
            e.printStackTrace();
        }
        return written;
    }

    /**
     * Writes each user data entry as an application id, the key, an int length and the bytes, then
     * the end sentinel that readUserData stops at. Hashtable enumeration sets the order of the
     * entries.
     */
    private void writeUserData(ConvertedOutputStream output) {
        try {
            // Values go through the bean's handler for the key when one exists; otherwise only
            // byte[] values are written.
            Enumeration ke = userData.keys();
            while (ke.hasMoreElements()) {
                String key = (String) ke.nextElement();
                Object value = getUserData(key);
                UserDataHandler uh = getMarkupBean().getUserDataHandler(key);
                byte[] data = null;
                if (uh != null) {
                    try {
                        data = uh.serialize(value);
                    } catch (Exception e) {
                        Messages.error("Error writing user data for " + key, e);
                    }
                } else if (value != null && value instanceof byte[]) {
                    data = (byte[]) value;
                } else {
                    Messages.debugMsg("Can't find handler for " + value);
                    continue;
                }

                // A handler that throws or returns null leaves data null, and the entry is left
                // out rather than aborting the save.
                if (data != null) {
                    MarkupEntityReader.writeString(output, "AV17_2", true);
                    MarkupEntityReader.writeString(output, key, true);
                    Messages.debugMsg("Writing User Data " + key +
                                      ", appid = " + "AV17_2" + ", len = " + data.length);
                    output.writeInt(data.length);
                    output.write(data);
                }
            }
            // The sentinel is written even when no entries were written, so readUserData stops
            // right away on such files.
            MarkupEntityReader.writeString(output, "EndOfUserData", true);
        } catch (IOException ioe) {
            Messages.debugMsg("Error writing markup tail", ioe);
        }
    }

    /**
     * Always writes version 1, which tells read to skip the spreadsheet offset adjustment when the
     * file is loaded again.
     */
    private void writeExtendedVersion(ConvertedOutputStream output) {
        try {
            output.writeInt(1);
        } catch (IOException ioe) {
            Messages.debugMsg("Error writing extended markup file ver. info", ioe);
        }
    }

    @Override
    public void setProperty(Property property) {
        this.property = property;
    }

    @Override
    public Property getProperty() {
        return property;
    }

    @Override
    public Object getUserData(String key) {
        return userData.get(key);
    }

    @Override
    public void setUserData(String key, Object value) {
        // A null key is ignored; a null value removes the key, because Hashtable cannot hold null
        // values.
        if (key == null) {
            return;
        }
        if (value == null) {
            userData.remove(key);
            return;
        }
        userData.put(key, value);
    }

    /**
     * Copies the current keys into a new array in Hashtable enumeration order; an empty table
     * gives an empty array.
     */
    @Override
    public String[] getUserDataKeys() {
        Vector keyVector = new Vector();
        Enumeration ke = userData.keys();
        while (ke.hasMoreElements()) {
            keyVector.addElement((String) ke.nextElement());
        }
        String[] keys = new String[keyVector.size()];
        keyVector.copyInto(keys);
        return keys;
    }

    /**
     * Package-level accessor used by writeEntityAttributes to decide whether to write the bean's
     * rotation for text and leader entities.
     */
    boolean isTailDataPresent() {
        return tailDataPresent;
    }

    /**
     * Entities in the markup are numbered, numbers are unique to the markup.
     * This method returns the next sequential number.
     */
    int nextEntityId() {
        // Returns the current number and then advances it, so the first call returns 1 and the
        // next returns 2.
        return nextEntityId++;
    }

    /**
     * makes sure that the next entity number is above the given number
     */
    void ensureEntityIdAbove(int id) {
        // Raises the counter only when needed. For example, with nextEntityId 3, id 7 sets it to
        // 8, while id 2 leaves it at 3.
        if (id+1 > nextEntityId) {
            nextEntityId = id + 1;
        }
    }

    /**
     * Compares the trimmed description of the bean's BaseFileInfo property with the literal below,
     * ignoring case; a missing property or description gives false.
     */
    private boolean isSolidworksFile() {
        PAN_CtlFileInfo info = (PAN_CtlFileInfo) getMarkupBean().getProperty("BaseFileInfo");
        String baseFileInfo = (info != null) ? info.getDescription() : null;
        return (baseFileInfo != null && "Solidworks".equalsIgnoreCase(baseFileInfo.trim()));
    }

}
