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
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.markupbean.convert.LogFont;
import com.melsanor.markupbean.convert.MarkupConstants;
import com.melsanor.markupbean.convert.MarkupDocument;
import com.melsanor.markupbean.convert.MarkupSettingsRecord;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This file contains all the information about a complete markup.
 */
class MarkupImpl
    implements Markup, Undoable, MarkupConstants
{

    // associated markup bean
    private MarkupBean bean = null;
    private String name = null; // markup name
    private boolean visible = true; // markup visibility flag
    private boolean readOnly = false; // read only flag
    private boolean modified = false; // has the markup ever been modified?
    private boolean offsetsStored = true;

    private String[] title = null;
    private String[] markupInformation = null;
    private java.util.Vector layers = new java.util.Vector();
    private LayerImpl activeLayer = null;
    private BaseFileInfo baseFileInfo = new BaseFileInfo();
    private Property property = null;

    /**
     * List of undo/redo objects for this markup. Objects in this list have a
     * state for the markup undo state at the point in time they are added to
     * this list.
     */
    private java.util.Vector undoStack = new java.util.Vector();

    /**
     * index of the next undo/redo operation for this markup, or one greater
     * than the index of the next redo operation.
     */
    private int undoIndex = 0;

    // save a place for serialized data.
    private java.util.Hashtable userData = new java.util.Hashtable();

    // value read from the file.
    private MarkupSettingsRecord settings = null;

    private int nextId = 1; // next usable id for an entity in the markup
    private int fileVersion = 0;
    
    private Object undoMark = null; //mark used to keep track of undo status when saving a file

    /**
     * Creates an empty instance associated with the specified bean. Most
     * application code will use MarkupBean.createMarkup instead, instead of
     * this constructor.
     * 
     * @param bean the markup bean associated with this markup.
     */
    public MarkupImpl(MarkupBean bean)
    {
        this(bean, false);
    }

    /**
     * Creates an instance for the specified markup bean. The boolean
     * determines whether to create a default layer. If this is true then the
     * default layer will be created and added to this instance. Most application
     * code will use MarkupBean.createMarkup instead, instead of this
     * constructor.
     * 
     * @param bean the markup bean associated with this markup.
     * @param createLayer indicates whether to create and add a default
     *        empty layer
     */
    public MarkupImpl(MarkupBean bean, boolean createLayer)
    {
        this.bean = bean;

        if (createLayer)
        {
            insertLayerAt(new LayerImpl(this), -1);
        }
    }

    /**
     * Creates a copy of the input markup. The newly created instance will
     * belong to the same bean instance as the input markup.
     * 
     * @param source the input markup.
     */
    public MarkupImpl(MarkupImpl source)
    {
        this(source.bean, source);
    }

    /**
     * Creates a copy of the input markup for the specified bean. There is no
     * validation that the input bean matches the source markup's bean.
     * 
     * @param source the input markup.
     */
    public MarkupImpl(MarkupBean bean, MarkupImpl source)
    {
        this.bean = bean;

        // Strings, arrays, layers and base file info are copied so the new markup does not share
        // them with the source. User data values are shared, and the undo history is not copied.
        if (source.name != null)
        {
            this.name = new String(source.name);
        }

        this.visible = source.visible;
        this.readOnly = source.readOnly;
        this.offsetsStored = source.offsetsStored;

        if (source.title != null)
        {
            int size = source.title.length;
            this.title = new String[size];
            System.arraycopy(source.title, 0, this.title, 0, size);
        }

        if (source.markupInformation != null)
        {
            int size = source.markupInformation.length;
            this.markupInformation = new String[size];
            System.arraycopy(source.markupInformation, 0, this.markupInformation, 0, size);
        }

        // Layers are copied with this markup as their owner. The copy of the source's active layer
        // becomes the active layer.
        this.layers = copyLayers(source.layers);
        int activeIndex = source.layers.indexOf(source.activeLayer);
        if (activeIndex >= 0)
        {
            this.activeLayer = (LayerImpl)this.layers.elementAt(activeIndex);
        }
        this.baseFileInfo = new BaseFileInfo(source.baseFileInfo);

        java.util.Enumeration keys = source.userData.keys();

        while (keys.hasMoreElements())
        {
            String key = (String)keys.nextElement();
            this.setUserData(key, source.userData.get(key));
        }
    }

    /**
     * Creates a copy of the specified vector of layers, for a specified markup.
     * 
     * @param source the input layers.
     * @return a new copy of the input vector of layers.
     */
    private java.util.Vector copyLayers(java.util.Vector source)
    {
        int size = source.size();
        java.util.Vector target = new java.util.Vector(size);

        for (int i = 0; i < size; i++)
        {
            LayerImpl sourceLayer = (LayerImpl)source.elementAt(i);
            target.addElement(new LayerImpl(this, sourceLayer));
        }

        return target;
    }

    /** Returns the markup bean associated with this markup */
    MarkupBean getBean()
    {
        return bean;
    }

    public void setBaseFileInformation(BaseFileInfo fileInfo)
    {
        if (fileInfo == null)
        {
            return;
        }
        // A null argument leaves the current info in place; otherwise a copy is stored.
        baseFileInfo = new BaseFileInfo(fileInfo);
    }

    public BaseFileInfo getBaseFileInformation()
    {
        if(baseFileInfo != null)
        {
            // A copy is returned so callers cannot change the stored info.
            return new BaseFileInfo(baseFileInfo);
        }
        
        return null;
    }

    /**
     * Gets the (sheet) title associated with this markup
     */
    public String[] getTitle()
    {
        return title;
    }

    public void setTitle(String[] title)
    {
        this.title = title;
    }

    /**
     * Set the name of this markup.
     * 
     * @param name the name.
     */
    public void setName(String name)
    {
        this.name = name;
    }

    /**
     * Gets the name for this markup.
     */
    public String getName()
    {
        return name;
    }

    /**
     * Sets the markup file information in this markup.
     * 
     * @param info markup information.
     */
    public void setMarkupInformation(String[] info)
    {
        this.markupInformation = info;
    }

    /**
     * Gets the markup file information in this markup.
     */
    public String[] getMarkupInformation()
    {
        return this.markupInformation;
    }

    public PAN_LAYER[] getLayersInformation()
    {
        int size = getLayersCount();
        PAN_LAYER info[] = null;

        if (size > 0)
        {
            info = new PAN_LAYER[size];

            for (int i = 0; i < size; i++)
            {
                info[i] = ((LayerImpl)layers.elementAt(i)).getInformation();
            }
        }
        return info;
    }

    public void setLayersInformation(PAN_LAYER layerInfo[])
    {
    }

    /**
     * Gets the number of layers associated with this markup.
     * 
     * @return number of layers.
     */
    public int getLayersCount()
    {
        if (layers == null)
        {
            return 0;
        }
        else
        {
            return layers.size();
        }
    }

    /**
     * Sets the visibility flag for this markup. Changing the visible flag does
     * not mark markup as modified.
     * 
     * @param v visibility flag.
     */
    public void setVisible(boolean v)
    {
        visible = v;
    }

    /**
     * Determines the visibility state of the markup.
     * 
     * @return true if the markup is visible, false otherwise.
     */
    public boolean isVisible()
    {
        return visible;
    }

    /**
     * Sets the read only flag for this markup.
     * 
     * @param readOnly indicates whether this markup should be read only.
     */
    public void setReadOnly(boolean readOnly)
    {
        this.readOnly = readOnly;
    }

    /**
     * Determines whether this markup is read only.
     * 
     * @return true if markup is read only, false otherwise.
     */
    public boolean isReadOnly()
    {
        return this.readOnly;
    }

    /**
     * Sets the modified state of the markup. Clearing the flag also saves the
     * current undo mark of the markup and its layers.
     * 
     * @param modified, flag indicates that markup is modified.
     */
    public void setModified(boolean modified)
    {
        this.modified = modified;

        //whenever modified flag is turned off, save the current mark in markup and layers
        if (!modified)
        {
            saveUndoMark();
            
            // also mark layers as unmodified.
            for (int i = 0; i < layers.size(); i++)
            {
                ((LayerImpl)layers.elementAt(i)).saveUndoMark();
            }
        }
    }

    void saveUndoMark()
    {
        //save the current undo state
        undoMark = null;
        // The undo mark is the stack entry just below undoIndex, or null when nothing is
        // undone-able; isModified compares this same entry by reference.
        int i = undoIndex - 1;
        
        if(i >= 0)
        {
            undoMark = (Object) undoStack.elementAt(i);
        }
    }
    
    private boolean hasChangedSinceUndoMark()
    {
        Object temp = null;
        
        //get the current undo state
        int i = undoIndex - 1;
        if(i >= 0)
        {
            temp = (Object) undoStack.elementAt(i);
        }
        // The comparison is by reference, so undoing back to the saved entry makes the markup read
        // as unmodified again.
        return undoMark != temp;
    }

    /**
     * Determines whether this markup has been modified, or if the markup ever
     * been saved.
     * 
     * @return true if the markup has has been modified, false otherwise.
     */
    public boolean isModified()
    {
        // The markup counts as modified when its own flag is set, its undo position moved since
        // the last save mark, or any layer's undo position moved.
        if (modified || hasChangedSinceUndoMark())
        {
            return true;
        }
        else
        {
            // need to check if any layers are modified, and return
            // true
            // if so.
            boolean modifiedLayerFound = false;

            for (int i = 0; i < layers.size(); i++)
            {
                if (((LayerImpl)layers.elementAt(i)).hasChangedSinceUndoMark())
                {
                    modifiedLayerFound = true;
                    break;
                }
            }

            return modifiedLayerFound;
        }
    }

    public boolean isEmpty()
    {
        boolean empty = true;

        for (int i = 0; i < layers.size(); i++)
        {
            if (!((LayerImpl)layers.elementAt(i)).hasNoEntities())
            {
                empty = false;
                break;
            }
        }

        return empty;
    }

    /**
     * Gets the current scale factors used by the markup.
     */
    public PAN_CtlPoint getScale()
    {
        return bean.getBaseFileInfo().scale;
    }

    /**
     * Sets the calibration factor.
     * 
     * @param d the calibration factor.
     */
    public void setCalibration(double d)
    {
        baseFileInfo.calibration = d;
    }

    /**
     * Gets the calibration factor.
     */
    public double getCalibration()
    {
        return baseFileInfo.calibration;
    }

    /**
     * Gets the current unit used by the markup.
     */
    public int getUnits()
    {
        return bean.getBaseFileInfo().units;
    }

    /**
     * Sets the values from File INS to this markup.
     * 
     * @param ins the INS.
     */
    public void setParameters(PAN_CtlFileInfo.Ins ins)
    {
        baseFileInfo.setParameters(ins);
    }

    /**
     * Creates a new layer in this markup with default properties and name, that
     * is not read only.
     * 
     * @return a layer in this markup.
     * @see MarkupLayer
     */
    public MarkupLayer createLayer()
    {
        return createLayer(false);
    }

    /**
     * Creates a new layer in this markup with default properties and name with
     * the specified read only state.
     * 
     * @param readOnly indicates whether this layer should be read only.
     * @return a layer in this markup.
     */
    public MarkupLayer createLayer(boolean readOnly)
    {
        return createLayer(readOnly, true);
    }

    /**
     * Creates a new layer in this markup with default properties and name with
     * the specified read only state. if markCreation is true, the action of
     * creating the layer will be added to undo.
     * 
     * @param readOnly indicates whether this layer should be read only.
     * @param markCreation indicates whether to mark the layer creation in
     *        undo.
     * @return a layer in this markup.
     */
    public MarkupLayer createLayer(boolean readOnly, boolean markCreation)
    {
        LayerImpl newLayer = new LayerImpl(this);
        newLayer.setReadOnly(readOnly);
        addLayer(newLayer, markCreation);
        return newLayer;
    }

    /**
     * Creates a new layer in this markup from layer information specified in the
     * PAN_LAYER information.
     * 
     * @param layerInfo information about a layer in which to create a layer.
     * @return a new layer.
     */
    public MarkupLayer createLayer(PAN_LAYER layerInfo)
    {
        return createLayer(layerInfo, true);
    }

    /**
     * Creates a new layer in this markup from layer information specified in the
     * PAN_LAYER information.
     * 
     * @param layerInfo information about a layer in which to create a layer.
     * @return a new layer.
     */
    public MarkupLayer createLayer(PAN_LAYER layerInfo, boolean markCreation)
    {
        LayerImpl newLayer = new LayerImpl(this, layerInfo);
        addLayer(newLayer, markCreation);
        return newLayer;
    }

    /**
     * Gets the layer at the specified position in this list. Returns null if
     * the specified layer is invalid.
     * 
     * @param index the position of the layer to return.
     * @return specified layer in the list, or null.
     */
    private LayerImpl getLayer(int index)
    {
        if (layers == null)
        {
            return null;
        }

        LayerImpl layer = null;

        try
        {
            layer = (LayerImpl)layers.elementAt(index);
        }
        catch (Exception e)
        {
            Messages.error("Layer index out of bounds", e);
        }

        return layer;
    }

    /**
     * Adds the specified layer to this markup. The layer is appended to the
     * bottom of the list of layers for the receiver.
     * 
     * @param layer the layer to add to this markup list. @see MarkupLayer
     */
    public void addLayer(MarkupLayer layer)
    {
        addLayer(layer, true);
    }

    /**
     * Adds the specified layer to this md. The layer is appended to the bottom
     * of this markup.
     * 
     * @param layer the layer to add to this markup list.
     */
    public void addLayer(MarkupLayer layer, boolean markCreation)
    {
        int index = -1;

        if (layer instanceof LayerImpl)
        {
            index = insertLayer((LayerImpl)layer, -1, markCreation);
        }

        // Undo is recorded only for layers that were actually inserted and are not read only.
        if (index >= 0 && !layer.isReadOnly())
        {
            try
            {
                EntityUndoCondition undoCond = new EntityUndoCondition((LayerImpl)layer, index);
                pushUndoAction(undoCond);
                setModified(true);
            }
            catch (Exception e)
            {
                Messages.error("Unable to create undo object", e);
            }
        }
    }

    /**
     * Adds the specified layer to this markup at the specified index. The
     * layers currently at that index and any subsequent layers are shifted
     * up one position. If the index is out of range, the layer is simply added
     * to the end of the layer list.
     * <p>
     * No Undo info is stored by this method.
     * 
     * @param layer the layer to add.
     * @param index insertion position.
     * @return the actual index at which the layer was inserted, or -1 if
     *         the attempt to insert failed.
     */
    int insertLayerAt(LayerImpl layer, int index)
    {
        return insertLayer(layer, index, true);
    }

    /**
     * Adds the specified layer to this markup at the specified index. The
     * layers currently at that index and any subsequent entities are shifted up
     * one position. If the index is out of range, the layer is simply added to
     * the end of the layer list.
     * 
     * @param layer the layer to add.
     * @param index insertion position.
     * @return the actual index at which an entity was inserted, or -1 if
     *         the attempt to insert failed.
     */
    int insertLayer(LayerImpl layer, int index, boolean markCreation)
    {
        int abIndex = -1;

        try
        {
            // An out-of-range index, including -1, appends the layer to the end.
            if (index >= 0 && index < layers.size())
            {
                abIndex = index;
                layers.insertElementAt(layer, index);
            }
            else
            {
                layers.addElement(layer);
                abIndex = layers.indexOf(layer);
            }

            // The first layer inserted with markCreation becomes active only when no layer is
            // active yet.
            if (activeLayer == null && markCreation)
            {
                activeLayer = layer;
            }
        }
        catch (Exception e)
        {
            Messages.error("Can not insert the markup layer", e);
        }

        return abIndex;
    }

    /**
     * Sets the specified layer as the active layer for this markup.
     * 
     * @param layer the layer to make active.
     */
    public void setActiveLayer(MarkupLayer layer)
    {
        if ((layer instanceof LayerImpl || layer == null) && activeLayer != layer)
        {
            LayerImpl lastLayer = activeLayer;
            LayerImpl newLayer = (LayerImpl)layer;

            // A change of active layer is recorded in undo and sets modified; setting the layer
            // that is already active does nothing.
            if (assignActiveLayer(newLayer))
            {
                try
                {
                    LayerUndoCondition undoCond = new LayerUndoCondition(lastLayer, newLayer);
                    pushUndoAction(undoCond);
                    setModified(true);
                }
                catch (Exception e)
                {
                    Messages.error("Unable to create undo object", e);
                }
            }
        }
    }

    boolean assignActiveLayer(LayerImpl layer)
    {
        activeLayer = layer;
        return true;
    }

    /**
     * Gets the active layer for this markup.
     * 
     * @return the active layer in the receiver.
     */
    public MarkupLayer getActiveLayer()
    {
        return activeLayer;
    }

    /** Updates the active layer reference to the last layer in the list */
    private void updateActiveLayer()
    {
        int size;

        if (layers != null && (size = layers.size()) > 0)
        {
            activeLayer = (LayerImpl)layers.elementAt(size - 1);
        }
        else
        {
            activeLayer = null;
        }
    }

    /**
     * Removes the specified layer from this markup. <br>
     * This method is not responsible for a valid layer; a layer may also be
     * removed that was not added to this markup.
     * 
     * @param layer The layer to remove.
     * @return the position that the layer occupied in this list, or -1 if
     *         the layer was not in the list to remove.
     */
    int detachLayer(LayerImpl layer)
    {
        int where = -1;

        try
        {
            where = layers.indexOf(layer);
            layers.removeElement(layer);

            // change active layer if need be.
            if (activeLayer == layer)
            {
                updateActiveLayer();
            }
        }
        catch (Exception e)
        {
            Messages.error("Error while delete layer.", e);
        }

        return where;
    }

    /**
     * Removes the current layer from this markup. The active layer for this
     * markup is reassigned following the delete.
     * 
     * @return true if the current layer was successfully removed.
     */
    public boolean removeLayer()
    {
        return removeLayer(getActiveLayer());
    }

    /**
     * Removes the specified layer from this markup. In the case where no such
     * layer exists by removeLayer() returns false.
     * 
     * @param layer the layer to remove from this markup list.
     * @return true if the specified layer was successfully removed.
     */
    public boolean removeLayer(MarkupLayer layer)
    {
        int index = -1;

        if (layer instanceof LayerImpl)
        {
            index = detachLayer((LayerImpl)layer);
        }

        if (index >= 0)
        {
            try
            {
                PositionUndoCondition undoCond = new PositionUndoCondition((LayerImpl)layer, index);
                pushUndoAction(undoCond);
                setModified(true);
            }
            catch (Exception e)
            {
                Messages.error("Unable to create undo object", e);
            }
        }

        return (index >= 0);
    }

    /**
     * Finalizes all the layers of this markup that are not read only.
     */
    boolean finalizeLayers()
    {
        if (layers == null)
        {
            return false;
        }

        LayerImpl nextLayer;

        for (int i = 0; i < layers.size(); i++)
        {
            nextLayer = (LayerImpl)layers.elementAt(i);

            if (!nextLayer.isReadOnly())
            {
                nextLayer.finalizeEntities();
            }
        }

        return true;
    }

    /** Gets a defensive array of layers in this markup */
    public MarkupLayer[] getLayers()
    {
        if (this.layers == null)
        {
            return null;
        }

        MarkupLayer[] markupLayers = new MarkupLayer[layers.size()];

        for (int i = 0; i < layers.size(); i++)
        {
            markupLayers[i] = (MarkupLayer)layers.elementAt(i);
        }

        return markupLayers;
    }

    /**
     * Tests the specified markup layer for validity.
     * 
     * @param layer the input markup layer.
     * @return true if the layer should be accepted for the markup or false
     *         otherwise.
     */
    public boolean isValidLayer(MarkupLayer layer)
    {
        // right now this simply means that the layer belongs to this markup.
        return (layers.contains(layer));
    }

    /**
     * Gets the union of the extents for all layers in this md.
     * 
     * @return a caller-owned PAN_CtlRange, or null if markup is empty.
     */
    public PAN_CtlRange getExtents()
    {
        PAN_CtlRange markupRange = null;
        PAN_CtlRange layerRange;

        for (int i = 0; i < layers.size(); i++)
        {
            layerRange = ((LayerImpl)layers.elementAt(i)).computeExtents();

            if (layerRange != null)
            {
                if (markupRange == null)
                {
                    markupRange = layerRange;
                }
                else
                {
                    markupRange.add(layerRange);
                }
            }
        }

        return markupRange;
    }

    /**
     * Gets the union of the extents for all layers in this markup.
     * 
     * @return a caller-owned PAN_CtlRange, or null if markup is empty.
     */
    public PAN_CtlRange getExtents(int kind)
    {
        PAN_CtlRange markupRange = null;
        PAN_CtlRange layerRange;

        for (int i = 0; i < layers.size(); i++)
        {
            layerRange = ((LayerImpl)layers.elementAt(i)).computeExtents(kind);

            if (layerRange != null)
            {
                if (markupRange == null)
                {
                    markupRange = layerRange;
                }
                else
                {
                    markupRange.add(layerRange);
                }
            }
        }

        return markupRange;
    }

    /**
     * Selects the entities in this markup that are completely inside the
     * specified range. The condition specifies whether only entities on the
     * active layer or entities from all layers are returned.
     * 
     * @param range the range to select.
     * @return Vector markup current selection list
     */
    public java.util.Vector selectEntities(PAN_CtlRange range, int condition)
    {
        java.util.Vector selectList = null;

        for (int i = 0; i < layers.size(); i++)
        {
            selectList = ((LayerImpl)layers.elementAt(i)).selectEntities(range, condition, selectList);
        }

        return selectList;
    }

    /**
     * Default-selects the specified entity from the markup. This will select
     * non read only markup entity.
     * 
     * @param point the point at which to select the entity.
     * @param snapRangeInclude the snap range in the bean view space.
     * @return EntitySelection selected entity with its layer
     */
    public EntitySelection selectEntity(PAN_CtlPoint point, int snapRangeInclude)
    {
        // The first pass prefers editable visible layers from top to bottom; the second pass also
        // allows read-only layers.
        if (!isVisible())
        {
            return null;
        }

        EntitySelection es = new EntitySelection();
        LayerImpl layer;

        // first pass through the layers;
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            layer = (LayerImpl)layers.elementAt(i);

            if (!layer.isReadOnly() && layer.isVisible())
            {
                es.layer = layer;
                es.entity = layer.selectEntity(point, snapRangeInclude);

                if (es.entity != null)
                {
                    return es;
                }
            }
        }

        // second pass through the layers;
        for (int i = layers.size() - 1; i >= 0; i--)
        {
            layer = (LayerImpl)layers.elementAt(i);

            if (layer.isVisible())
            {
                es.layer = layer;
                es.entity = layer.selectEntity(point, snapRangeInclude);

                if (es.entity != null)
                {
                    return es;
                }
            }
        }

        return null;
    }

    /**
     * Gets a value indicating whether a specified range is completely inside
     * all layers in this markup.
     * 
     * @param test the range to be test.
     */
    public boolean isReached(PAN_CtlRange test)
    {
        return false;
    }

    /**
     * Gets a value indicating whether a specified point is completely inside all
     * layers.
     * 
     * @param test the point to be tested.
     */
    public boolean isHit(PAN_CtlPoint test)
    {
        return false;
    }

    /**
     * Draws this markup onto the specified graphics object.
     * 
     * @param graphics2D the graphics object to draw to.
     * @param mode the draw mode.
     */
    public void draw(CGraphics2D graphics2D, int mode)
    {
        LayerImpl layer;
        LayerImpl hiliteLayer = null;

        for (int i = 0; i < layers.size(); i++)
        {
            layer = (LayerImpl)layers.elementAt(i);

            // Any highlighted layer is drawn last so it sits on top; if several are highlighted,
            // only the last one is deferred and the others are not drawn.
            if (layer.getHighlight() != null)
            {
                hiliteLayer = layer; // save for the end.
            }
            else
            {
                layer.drawLayer(graphics2D, mode);
            }
        }

        if (hiliteLayer != null)
        {
            hiliteLayer.drawLayer(graphics2D, mode);
        }
    }

    /**
     * Clears the history associated with this markup, removing any undo objects
     * in the stack. This method will also clear the modification flag for this
     * markup, and the layer markups.
     */
    void clearHistory()
    {
        undoStack.removeAllElements();
        undoIndex = 0;

        // markup and layer modification dates
        for (int i = 0; i < getLayersCount(); i++)
        {
            // Layer histories are cleared before setModified(false), so the saved layer marks
            // reflect the empty stacks.
            getLayer(i).clearHistory();
        }

        setModified(false);
    }

    /**
     * Gets a boolean specifying whether this markup supports an undo operation
     * that can be called.
     */
    public boolean canUndo()
    {
        return false;
    }

    /**
     * Pushes the specified object onto the undo stack for this markup.
     */
    void pushUndoAction(UndoCondition undoCond)
    {
        // Pushing a new action drops every entry at or above undoIndex, so any redo history past
        // the current position is lost.
        for (int i = undoStack.size() - 1; i >= 0 && i >= undoIndex; i--)
        {
            undoStack.removeElementAt(i);
        }

        undoStack.addElement(undoCond);
        // After a push, undoIndex always equals the stack size, so redo has nothing to do until an
        // undo runs.
        undoIndex = undoStack.size();

        // update the bean state.
        getBean().updateUndoState(this);
    }

    /**
     * Undoes the operation at the head of the undo stack of this markup.
     */
    public MarkupChange[] undo()
    {
        // determine if we're at the head of undo stack
        int index = undoIndex - 1;

        // abort if no elements to undo
        if (index < 0 || index >= undoStack.size())
        {
            return null;
        }

        // perform the undo.
        UndoCondition r = (UndoCondition)undoStack.elementAt(index);
        // The result is ignored, and the index steps back even if nothing was restored.
        r.isUndoable();

        undoIndex--;
        return null;
    }

    /**
     * Redoes the next operation on the undo stack of this markup, if an undo
     * has been performed before.
     */
    public MarkupChange[] redo()
    {
        // determine if we're at the head of undo stack
        int index = undoIndex;

        // abort if no elements to redo
        if (index < 0 || index >= undoStack.size())
        {
            return null;
        }

        // perform the redo.
        UndoCondition r = (UndoCondition)undoStack.elementAt(index);
        boolean restored = r.isRedoable();

        if (!restored)
        {
            Messages.msg("Unable to redo " + r);
        }

        // The index moves forward even when the redo fails, so the stack position can get out of
        // step with the markup contents.
        undoIndex++;
        return null;
    }

    /**
     * Build the actual markup entity from the entity fields in the save file.
     * 
     * @param reader Reader that contains the actual writer of the entity.
     * @param document the document attributes describing the file.
     * @return the MarkupEntityImpl object 
     */
    private MarkupEntityImpl buildEntity(MarkupEntityReader reader, MarkupDocument document)
    {
        LayerImpl entLayer = null;
        MarkupEntityImpl entity = reader.getEntity();

        if( entity != null)
        {
            // Text and leader angles are stored with the opposite sign, and writeEntityAttributes
            // negates them again when writing, so a round trip keeps the sign.
            double angle = reader.getOffset();
            
            if ((entity instanceof MarkupText) || (entity instanceof MarkupLeader))
            {
                angle = -angle;
            }
            entity.setRotationAngle(angle);
            
            entity.setAuthorName(reader.getLabel());
            entity.setModificationDate(reader.getSequenceNumber());
            entity.setSessionInfo(reader.getText());
            entity.setViewState(reader.getViewState());
            
            int flags = reader.getStyle();
            entity.setStyleFlags(flags);
            
            //for backwards rotatable compatible purpuses previous notes need to be made nonbitmap
            //by default. 
            if (entity.getEntityType() == 9)
            {
                // Type 9 entities are notes; ones whose style flags don't mark them as bitmap
                // notes are made non-bitmap so notes from older files load the same way.
                if (!((MarkupNote)entity).isBitmapNote(flags))
                {
                    ((MarkupNote)entity).makeNonBitmap();
                }
            }
            else if ("ude_3dlder.dll".equals(entity.getUDEName()) && entity instanceof Markup3DNote)
            {
                //make 3D note to be non bitmap to support older versions.
                if(!((Markup3DNote)entity).isBitmap3DNote(flags))
                {
                   ((Markup3DNote)entity).disableBitmap(); 
                }
            }
            entity.setCustomAttributes(reader.getCustomAttributes());
            
            Enumeration enu = reader.getProperties().keys();

            while (enu.hasMoreElements())
            {
                String key = (String)enu.nextElement();
                entity.setUserData(key, (byte[])(byte[])reader.getProperties().get(key));
            }
            
            MarkupGraphicSpec entGraphicSpec = reader.buildGraphicSpec(document);
            
            Messages.debugMsg(100, ""+entGraphicSpec);
            
            try
            {
                // The record's entity kind value is used as a layer index; when it is out of range
                // the active layer is used instead.
                entLayer = (LayerImpl)layers.elementAt(reader.getEntityKind());
            }
            catch (Exception e)
            {
                Messages.error("Layer index specifed not in the layer list.  Setting entity spec layer to current layer.", e);
            }
            
            if (entLayer == null)
            {
                entLayer = activeLayer;
            }
            
            MarkupEntitySpec newEntitySpec = new MarkupEntitySpec(bean, this, entLayer, entGraphicSpec);
            
            newEntitySpec.setPage(reader.getHeaderFlags());
            
            entity.setEntitySpec(newEntitySpec);

            // add all children for entity.
            for (int i = 0; i < reader.getEntityCount(); i++)
            {
                // Child entities are built recursively with the same document, so nesting depth
                // follows the file structure.
                entity.addChild(buildEntity(reader.getChild(i), document));
            }
        }
        else
        {
            Messages.debugMsg("empty entity");
        }
            
        return entity;
    }

    /**
     * Builds the entity held by the reader and adds it to its layer.
     */
    private boolean addEntity(MarkupEntityReader reader, MarkupDocument document)
    {
        LayerImpl entLayer = null;
        
        // now try to build the markup entity.
        MarkupEntityImpl newEntity = buildEntity(reader, document);
        
        if( newEntity != null)
        {
            try
            {
                entLayer = (LayerImpl)layers.elementAt(reader.getEntityKind());
            }
            catch (Exception e)
            {
                Messages.msg("Layer index specifed not in the layer list.  Adding entity to current layer.");
            }
            
            if (entLayer == null)
            {
                entLayer = activeLayer;
            }
            
            Messages.debugMsg(40, "Adding entity " + newEntity + " page = " + newEntity.entitySpec.getPage() + " to layer " + entLayer);
            Messages.debugMsg(40, "layer entity count = " + entLayer.entityCount());

            // A failed insert is only reported; the method still returns true because an entity
            // was built.
            if (!entLayer.insertEntity(newEntity, -1, false, true))
            {
                Messages.msg("Unable to add entiy " + newEntity + " with designer = " + newEntity.getUDEDesigner());
            }

            Messages.debugMsg(40, "layer entity count = " + entLayer.entityCount());
            return true;
        }
        else
        {
            Messages.debugMsg("empty entity");
            return false;
        }
    }
    
    /**
     * Initializes the Markup object from the specified stream. If the stream
     * does not represent a valid markup file, throws an IOException.
     * 
     * @param data the input stream.
     * @exception java.io.IOException is thrown if a valid markup is not
     *            found.
     */
    public void read(ConvertedInputStream data) throws IOException
    {
        // initialize variables
        int entityCount = 0;
        int entityReadCount = 0;

        // read header sections from input stream.
        MarkupDocument document = new MarkupDocument();
        document.readSections(data);
        fileVersion = document.getVersion();
        
        Messages.debugMsg(""+document.getExtentsRange());

        // populate the bean with values from the document
        //
        setTitle(document.getTitles());
        setMarkupInformation(document.getDescriptions());
        setBaseFileInformation(document.getExtents());

        // add each of the document layers to the markup.
        for (int i = 0; i < document.getLayerCount(); i++)
        {
            // Each document layer goes through createLayer, which pushes an undo action and sets
            // modified; the caller can clear this afterwards.
            MarkupLayer newLayer = createLayer();

            if (newLayer == null)
            {
                throw new MarkupIOException("Unable to create new markup layer");
            }

            // initialize the contents of the new layer.
            newLayer.setInformation(document.getLayer(i));
        }

        // save the values, returned by our document, in the local variable.
        settings = document.getSettings();

        if (settings != null && settings.hasSettings())
        {
            MarkupLayer[] al = getLayers();

            int alIdx = settings.getActiveLayerIndex();

            // The stored active layer index is used only when it falls inside the layers just
            // created; otherwise the active layer stays as insertion left it.
            if (alIdx >= 0 && alIdx < al.length)
            {
                setActiveLayer(al[alIdx]);
            }
        }
        else
        {
            // read the active layer from the session info.
            activateLayerByName();
        }

        // make sure the markup contains at least one layer.
        if (getLayersCount() < 1)
        {
            // Every loaded markup has at least one layer, so entities with an unknown layer index
            // always have an active layer to fall back on.
            createLayer();
        }

        // read the entities from the markup, adjust them according to the
        // markup rotation and scale information, if necessary, and then
        // add them to the markup.
        MarkupEntityReader reader = new MarkupEntityReader();
        boolean reachedEOF = false;

        Messages.debugMsg(20, "Reading entities");
        Messages.debugMsg(20, "pos = " + Long.toHexString(data.getFilePointer()));

        // use for reading wide lines or other settings from the file,
        // default to those from the bean.
        MarkupEntitySpec defaultSpec = new MarkupEntitySpec(bean, this, getActiveLayer());

        while (!reachedEOF)
        {
            try
            {
                reachedEOF = !reader.readEntity(data, document.getVersion(), defaultSpec);

                if (!reachedEOF)
                {
                    entityCount++;

                    if (reader.isValid())
                    {
                        entityReadCount++;
                        Messages.debugMsg(100, "adding read entity");
                        addEntity(reader, document);
                    }
                    else
                    {
                        Messages.error("Failed to read markup entity: " + reader.getEntity());
                    }
                }
            }
            catch (MarkupIOException me)
            {
                // a fatal error was encountered while reading the entity.
                reachedEOF = me.isFatal();
                Messages.debugMsg("Error reading entity", me);
            }
            catch (Exception e)
            {
                Messages.debugMsg("Error reading entity", e);
                reachedEOF = true;
            }
        }

        // read the offset/version info, check where we are now and then set it
        // to the offset that is in the file.
        int extendedVersion = 0;
        int[] offsetArray = document.getPageOffsets();

        // With no page offsets the file carries no user data or extended version, and writing
        // later takes the branch that stores text and leader rotation from the bean.
        if (offsetArray == null || offsetArray.length <= 0)
        {
            offsetsStored = false;
        }
        else
        {
            // The first page offset is absolute, so skip forward from the current read position to
            // reach the user data block; a negative distance means the entity records ran past
            // where the header says user data starts, and the file is rejected rather than read
            // from the wrong place.
            long curPtr = offsetArray[0] - data.getFilePointer();

            if (curPtr < 0)
            {
                throw new IOException("Markup : Error in user data offset");
            }
            data.skip(curPtr);
            
            // For file version 4 and below, SolidWorks files get a scale
            // correction when their page size differs from the bean's.
            //
            if (fileVersion <= 4 && isSolidworksFile())
            {
                PAN_CtlRange rect = bean.getPageSize();
                rect = new PAN_CtlRange(rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY());
                
                if (!rect.equals(document.getExtentsRange()))
                {
                    PAN_CtlPoint pt = computeScaleFactor(document.getExtentsRange(), rect);
                    bean.setProperty("SW_SCALE", pt);
                }
            }           
            
            //read the user data
            readUserData(data);
            
            if(offsetArray.length >= 2)
            {
                // The second offset, present only when the array has at least two entries, points
                // to the extended version integer and is checked the same way as the user data
                // offset.
                curPtr = offsetArray[1] - data.getFilePointer();

                if (curPtr < 0)
                {
                    throw new IOException("Markup : Error in extended markup file ver. offset");
                }
                data.skip(curPtr);

                //read the extended file version info
                extendedVersion = readExtendedVersion(data);
            }
        }

        // If scaling the markup is desired or necessary to fit the markup to the
        // bean's page size then do so now.
        //
        if (bean.isScaleToPageSize() || (fileVersion <= 4 && isSolidworksFile()))
        {
            scaleLayers(document.getExtentsRange());
        }
        
        //Without extended version info there is no margin information. if margins are set
        //offset all glyphs to their correct location
        if(extendedVersion < 1)
        {
            PAN_CtlPoint point = bean.getMarginOffset();
            if(point != null && (point.x != 0 || point.y != 0))
            {
                // The range is copied before offsetting so the document's own extents range is not
                // changed; scaling from the shifted range moves every entity by the margin.
                PAN_CtlRange temp = new PAN_CtlRange(document.getExtentsRange());
                temp.offset(point);
                scaleLayers(temp);
            }
        }

        Messages.debugMsg(20, "entities read :" + entityCount);
    }

    /**
     * Gets the settings in the markup object.
     * 
     * @return the settings in the markup object.
     */
    public MarkupEntitySpec getMarkupSettings()
    {
        if (settings != null && settings.hasSettings())
        {
            MarkupEntitySpec val = new MarkupEntitySpec(bean.getMarkupEntitySpec());
            val.setColor(settings.getColor());
            val.setFillType(settings.getFillType());
            val.setFillColor(settings.getFillColor());
            val.setLineType(settings.getLineType());

            double d = settings.getLineWidth();

            // A positive width is relative, a width from -1 up to 0 means absolute zero, and a
            // width below -1 is absolute with the sign dropped. Example: -2.5 gives an absolute
            // width of 2.5.
            if (d > 0.0)
            {
                val.setLineWidthAbsolute(false);
                val.setLineWidth(d);
            }
            else if (d >= -1.0)
            {
                val.setLineWidthAbsolute(true);
                val.setLineWidth(0.0);
            }
            else
            {
                val.setLineWidthAbsolute(true);
                val.setLineWidth(-d);
            }

            val.setFont(settings.getFont());
            return val;
        }

        return null;
    }

    /**
     * Read the user data from the input stream
     * 
     * @param data input data stream 
    */
    private void readUserData(ConvertedInputStream data)
    {
        try
        {
            while (true)
            {
                String appid = MarkupEntityReader.readString(data, true);

                // User data records repeat until this terminator string, which writeUserData
                // always writes last.
                if (appid.equals("EndOfUserData"))
                {
                    break;
                }

                String key = MarkupEntityReader.readString(data, true);
                int len = data.readInt();
                Messages.debugMsg("Reading User Data key = " + key + ", appid = " + appid + 
                        ", len = " + len);

                byte[] bytes = readUserDataBytes(data, len);
                
                // The bytes are still read before skipping, so the stream stays positioned at the
                // next user data record.
                if (key.equals("ViewState") && fileVersion < 5)
                {
                    //ignore reading of viewstate
                    Messages.debugMsg("VueState not processed for markup versions < 21_0");
                    continue;
                }

                Object data1;

                // A registered codec turns the bytes into an object; without one the raw bytes are
                // stored, and a codec failure stores null, which removes the key.
                ObjectCodec handler = getBean().getUserDataHandler(key);

                if (handler != null)
                {
                    try
                    {
                        data1 = handler.deserialize(bytes);
                    }
                    catch (Exception e)
                    {
                        data1 = null;
                        Messages.error("Error writing user data for " + key, e);
                    }
                }
                else
                {
                    data1 = bytes;
                }

                setUserData(key, data1);
            }
        }
        catch (IOException e)
        {
            Messages.error("Error reading markup tail", e);
        }
    }
    
    /**
     * Reads the specified number of user data bytes from the input stream. The
     * bytes are read in portions, so that the buffer grows only with the data
     * actually present in the stream.
     * 
     * @param data input data stream
     * @param len the number of bytes to read
     * @return the bytes read
     */
    private static byte[] readUserDataBytes(ConvertedInputStream data, int len) throws IOException
    {
        // A negative length in the stream is treated as a corrupt file, not as an empty record.
        if (len < 0)
        {
            throw new IOException("Markup : Invalid user data length " + len);
        }

        int chunkSize = 8192;
        // The buffer starts no larger than one chunk and grows only as bytes actually arrive, so a
        // huge length read from a truncated file fails in readFully instead of allocating the
        // whole length up front.
        ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(len, chunkSize));
        int remaining = len;

        while (remaining > 0)
        {
            byte[] chunk = new byte[Math.min(remaining, chunkSize)];
            data.readFully(chunk);
            out.write(chunk, 0, chunk.length);
            remaining -= chunk.length;
        }

        return out.toByteArray();
    }

    /**
     * Read the extended markup file version. By default sets this version to zero
     * 
     * @param data input data stream
     * @return ver the extended version the file was written with

    */
    private int readExtendedVersion(ConvertedInputStream data)
    {
        int ver = 0;
        try
        {
            ver = data.readInt();
        }
        catch (IOException e)
        {
            Messages.error("Error reading extended markup file ver. info", e);
        }
        return ver;
    }

    /**
     * Scale all layers to the bean's page size
     * 
     * @param oldPageSize the original page size in the file
     */
    private void scaleLayers(PAN_CtlRange oldPageSize)
    {
        PAN_CtlRange rect = bean.getPageSize();
        rect = new PAN_CtlRange(rect.getMinX(), rect.getMinY(), rect.getMaxX(), rect.getMaxY());

        if (!oldPageSize.equals(rect))
        {
            PAN_CtlPoint scaleFactor = computeScaleFactor(oldPageSize, rect);
            PAN_CtlPoint offset = computeScaleOffset(oldPageSize, rect, scaleFactor);
            Messages.debugMsg(20, "Scaling markups with scaling factor : " + scaleFactor + 
                " and offset " + offset);

            for (int i = 0; i < layers.size(); i++)
            {
                ((LayerImpl)layers.elementAt(i)).scale(scaleFactor, offset);
            }
            // Rescaling on load is not a user edit, so the modified flag is cleared; this also
            // saves the current undo marks so the loaded markup reads as unmodified.
            setModified(false);
        }
    }

    private PAN_CtlPoint computeScaleFactor(PAN_CtlRange oldSize, PAN_CtlRange newSize)
    {
        PAN_CtlPoint val = new PAN_CtlPoint(1.0, 1.0);

        if (!oldSize.equals(newSize))
        {
            // Example: an old width of 100 and a new width of 200 give x = 2.0. An old range with
            // zero width or height divides by zero and gives an infinite or NaN factor.
            val.x = (newSize.max.x - newSize.min.x) / (oldSize.max.x - oldSize.min.x);
            val.y = (newSize.max.y - newSize.min.y) / (oldSize.max.y - oldSize.min.y);
        }

        return val;
    }

    private PAN_CtlPoint computeScaleOffset(PAN_CtlRange oldSize,
                                            PAN_CtlRange newSize,
                                            PAN_CtlPoint scaleFactor)
    {
        PAN_CtlPoint val = new PAN_CtlPoint(0.0, 0.0);

        if (!oldSize.equals(newSize))
        {
            // The offset is what must be subtracted after scaling so the old minimum corner lands
            // on the new one. Example: old min.x 10, factor 2 and new min.x 0 give 20.
            val.x = oldSize.min.x * scaleFactor.x - newSize.min.x;
            val.y = oldSize.min.y * scaleFactor.y - newSize.min.y;
        }

        return val;
    }

    /**
     * Activate the layer whose name the bean holds.
     */
    private void activateLayerByName()
    {
        String layerName = bean.getSessionLayerName();

        for (int i = 0; i < layers.size(); i++)
        {
            MarkupLayer nextLayer = (MarkupLayer)layers.elementAt(i);

            // Every layer with a matching name becomes active in turn, so the last match wins; a
            // null layer name throws here.
            if (nextLayer.getName().equals(layerName))
            {
                setActiveLayer(nextLayer);
            }
        }
    }

    /**
     * Writes the base file header to the specified stream. All code page
     * strings are converted to the appropriate format upon writing.
     */
    private void writeHeader(ConvertedOutputStream data) throws IOException
    {
        // get the page size
        PAN_CtlRange rect = bean.getPageSize();
        PAN_Rectangle framRect = new PAN_Rectangle();
        framRect.setFrameFromDiagonal(rect.min, rect.max);

        // initialize with default values.
        int fileVer = 2;
        double origUnitsPerTU = 1.0;
        PAN_CtlPoint cal = new PAN_CtlPoint();
        PAN_CtlPoint calScale = new PAN_CtlPoint(1.0, 1.0);
        PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
        int flags = 0xFFFF;
        double angle = 0.0;
        short dialog = (short)0xFFFF;

        BaseFileInfo info = getBaseFileInformation();
        if (info != null)
        {
            flags = info.flags;
            origUnitsPerTU = info.calibration;
            cal = info.calibrationPoint;
            calScale = info.calibrationScale;
            scale = info.scale;
            angle = info.angle;
            dialog = info.dialog;
        }

        data.writePoint(framRect.getMin());
        data.writePoint(framRect.getMax());

        data.writeDouble(origUnitsPerTU);

        Messages.debugMsg("title at " + Long.toHexString(data.getFilePointer()));
        MarkupEntityReader.writeString(data, getTitle(), true);
        Messages.debugMsg("description at " + Long.toHexString(data.getFilePointer()));
        MarkupEntityReader.writeString(data, getMarkupInformation(), true);

        data.writeShort(fileVer);

        data.writePoint(cal);
        data.writePoint(calScale);
        data.writePoint(scale);
        data.writeDouble(angle);
        data.writeShort(dialog);
        data.writeInt(flags);
    }

    /**
     * Writes the base markup settings to the document.
     * 
     * @param data the output file stream.
     */
    private void writeSettings(ConvertedOutputStream data) throws IOException
    {
        int activeLayerIndex = 0;
        MarkupLayer[] layers = getLayers();
        MarkupLayer als = getActiveLayer();

        for (int i = 0; i < layers.length; i++)
        {
            // When no layer matches the active layer, index 0 is written.
            if (layers[i].equals(als))
            {
                activeLayerIndex = i;
            }
        }

        data.writeShort(activeLayerIndex);

        MarkupEntitySpec settings = getBean().getMarkupEntitySpec();
        data.writeInt(ColorCodes.toColorCode(settings.getColor()));
        data.writeShort(settings.getFillType());
        data.writeInt(ColorCodes.toColorCode(settings.getFillColor()));
        data.writeShort(settings.getLineType());
        // Absolute widths are written negated, matching how getMarkupSettings decodes them.
        data.writeDouble(settings.isLineWidthAbsolute() ? -settings.getLineWidth() : settings.getLineWidth());
        data.writeShort(0);
        data.writeShort(0);

        LogFont entFont = new LogFont();
        entFont.copyFromFont(settings.getFont());

        entFont.write(data);
    }

    /**
     * Writes the color palette of the bean to the document.
     * 
     * @param data the output file stream.
     */
    private void writePalette(ConvertedOutputStream data) throws IOException
    {
        int count = 0;
        Color[] colors = bean.getPaletteColors();

        if (colors != null)
        {
            count = colors.length;
            data.writeShort(count);

            for (int i = 0; i < count; i++)
            {
                data.writeColor(colors[i]);
            }
        }
        else
        {
            data.writeShort(0);
        }
    }

    /**
     * Writes the layer definitions to the document for the markup.
     * 
     * @param data the output file stream.
     */
    private void writeLayers(ConvertedOutputStream data) throws IOException
    {
        MarkupLayer[] layers = getLayers();
        int layerCount = 0;

        if (layers != null)
        {
            layerCount = layers.length;
        }

        data.writeShort(layerCount);

        if (layers == null)
        {
            return;
        }

        // Each layer record is built in its own buffer so its byte length can be written as a
        // short before the record itself.
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        ConvertedOutputStream dStream = new ConvertedOutputStream(oStream, data.getConversion());

        for (int i = 0; i < layerCount; i++)
        {
            LayerImpl impl = (LayerImpl)layers[i];
            PAN_LAYER info = impl.getInformation();

            // clear the buffer, so that we start at zero for the data length
            oStream.reset();

            // get the current vector base values
            int lineCode = 0;
            int fillCode = 0;
            Color newColor = Color.black;
            int newColorCode = impl.getLineType();

            // write out the layer name.
            MarkupEntityReader.writeString(dStream, info.getName(), true);

            dStream.writeColor(impl.getColor());
            dStream.writeShort(fillCode);
            dStream.writeColor(newColor);
            dStream.writeShort(newColorCode);
            dStream.writeShort(info.getState());

            // write out the amount of data for this record
            data.writeShort(oStream.size());

            // now dump the bytes from this record.
            oStream.writeTo(data);
        }
    }

    /**
     * Writes the entity header records to the specified stream.
     * 
     * @param data the file stream.
     * @param layerIndex the layer in which this entity resides.
     * @param spec the style spec to write out for this base entity definition
     *        record.
     * @param entity the entity record to write out.
     */
    private void writeEntityHeader(ConvertedOutputStream data,
                                   int layerIndex,
                                   MarkupEntitySpec spec,
                                   MarkupEntityImpl entity) throws IOException
    {
        short attr = 0;

        if (!entity.isVisible() || (!entity.isDisplayable()))
        {
            attr |= 8;
        }

        if (entity.isLinked())
        {
            attr |= 0x20;
        }

        if (((entity instanceof MarkupSymbol) && (!((MarkupSymbol)entity).getIsotropic())))
        {
            attr |= 0x40;
        }

        if ((entity instanceof MarkupFreeStyle && ((MarkupFreeStyle)entity).isMultiSegment()))
        {
            attr |= 0x80;
        }

        if (entity instanceof MarkupIntelliStamp)
        {
            MarkupIntelliStamp stamp = (MarkupIntelliStamp)entity;

            stamp.updateSymbol();
            if (stamp.isFromTextSymbol())
            {
                attr |= 0x10;
            }
            if (!((MarkupIntelliStamp)entity).isIsotropic())
            {
                attr |= 0x40;
            }
        }

        if (spec.isLineWidthZoomable())
        {
            attr |= 0x200;
        }

        if (spec.isLineStyleZoomable())
        {
            attr |= 0x400;
        }

        short page = (short)spec.getPage();
        data.writeShort(attr);

        data.writeInt(0);
        data.writeInt(0);

        data.writeShort(layerIndex);

        // Write out new special colors.
        Color tempColor = spec.getColor();

        // Special colors use negative codes: -2 means by layer and -1 means white. Fill colors
        // also use -3 for XOR.
        if (ColorCodes.BY_LAYER.equals(tempColor))
        {
            data.writeInt(-2);
        }
        else if (ColorCodes.WHITE.equals(tempColor))
        {
            data.writeInt(-1);
        }
        else
        {
            data.writeColor(tempColor);
        }

        data.writeShort(page);
    }

    /**
     * Writes the attribute information for this entity to the specified stream.
     * The stream is assumed to be positioned immediately after the call to
     * write the base entity data to the document.
     * 
     * @param data the file stream.
     * @param entity the entity whose attribute information is to be written to
     *        the stream.
     * @param settings MarkupGraphicsSpec to write to the entity stream
     */
    private void writeEntityAttributes(ConvertedOutputStream data,
                                       MarkupEntityImpl entity,
                                       MarkupGraphicSpec settings) throws IOException
    {
        int temp;

        if (settings.getLineType() >= 0)
        {
            data.writeShort(1);
            data.writeShort(2);
            data.writeShort(settings.getLineType());
        }

        if (settings.getLineWidth() >= 0)
        {
            data.writeShort(2);
            data.writeShort(8);
            // In this record an absolute line width is also written negated.
            temp = (settings.isLineWidthAbsolute() ? -1 : 1);

            data.writeDouble(settings.getLineWidth() * temp);
        }

        // fill type
        data.writeShort(3);
        data.writeShort(2);

        if (settings.isFilled())
        {
            temp = settings.getFillType();
            // A filled entity always writes a fill type of at least 1, because 0 means not filled.
            if (temp < 1)
            {
                temp = 1;
            }
            data.writeShort(temp);
        }
        else
        {
            data.writeShort(0);
        }

        if (settings.getFillColor() != null)
        {
            data.writeShort(4);
            data.writeShort(4);

            Color color = settings.getFillColor();
            if (ColorCodes.WHITE.equals(color))
            {
                data.writeInt(-1);
            }
            else if (ColorCodes.BY_LAYER.equals(color))
            {
                data.writeInt(-2);
            }
            else if (ColorCodes.XOR.equals(color))
            {
                data.writeInt(-3);
            }
            else
            {
                data.writeColor(color);
            }
        }
        // specific attributes for the class.
        if (entity instanceof MarkupSymbol)
        {
            MarkupSymbol symbol = (MarkupSymbol)entity;
            writeSymbolData(data, entity.getEntityBoundingRect(), symbol.getMetafileData());
        }
        else if (entity.getUDEDesigner() instanceof UDEExtraAttributes)
        {
            UDEExtraAttributes symbol = (UDEExtraAttributes)entity.getUDEDesigner();
            writeSymbolData(data, entity.getEntityBoundingRect(), symbol.getUdeMetafileData());
        }

        if (entity.isRotationEnabled())
        {
            data.writeShort(9);
            data.writeShort(8);
            double angle = entity.getRotationAngle();

            if ((entity instanceof MarkupText) || (entity instanceof MarkupLeader))
            {
                angle = -angle;
            }
            data.writeDouble(angle);
        }
        else if (!isOffsetsStored() && ((entity instanceof MarkupText) || (entity instanceof MarkupLeader)))
        {
            data.writeShort(9);
            data.writeShort(8);
            data.writeDouble(-getBean().getRotationInRadians());
        }

        if (entity.getAuthorName() != null)
        {
            data.writeShort(10);
            MarkupEntityReader.writeString(data, entity.getAuthorName(), true);
        }

        if (entity.getSessionInfo() != null)
        {
            data.writeShort(12);
            MarkupEntityReader.writeString(data, entity.getSessionInfo(), true);
        }

        // write object creation time
        data.writeShort(11);
        data.writeShort(0x0004);
        // The modification date is written in seconds by dividing milliseconds by 1000, and the
        // cast to int truncates it.
        data.writeInt((int)(entity.getModificationDate() / 1000));

        //    create arrow ids and sizes for the entity.
        if (settings.getArrowStart() == 1)
        {
            data.writeShort(5);
            data.writeShort(0x0002);
            data.writeShort(settings.getArrowStart());
        }

        if (settings.getArrowEnd() == 1)
        {
            data.writeShort(6);
            data.writeShort(0x0002);
            data.writeShort(settings.getArrowEnd());
        }

        data.writeShort(19);
        data.writeShort(0x0008);
        data.writeDouble(settings.getArrowSize());

        data.writeShort(17);
        data.writeShort(0x0008);
        // The world-to-client scale is stored inverted, and a zero scale writes an infinite value.
        data.writeDouble(1.0 / settings.getWorldToClientScale());

        data.writeShort(20);
        data.writeShort(0x0010);
        data.writeDouble(settings.getTextWidth());
        data.writeDouble(settings.getTextHeight());

        CFont font = settings.getFont();

        if (font != null)
        {
            data.writeShort(18);
            data.writeShort(0x0010);

            data.writeDouble(font.getWidth());
            data.writeDouble(font.getHeight());
        }

        temp = entity.getGraphicTextPointSize();
        if (temp > 0)
        {
            data.writeShort(21);
            data.writeShort(0x0002);
            data.writeShort(temp);
        }

        Boolean bTemp = entity.getBoundingBoxVisibility(settings);
        if (bTemp != null)
        {
            data.writeShort(22);
            data.writeShort(0x0002);
            data.writeShort(bTemp.booleanValue() ? 1 : 0);
        }

        Integer iTemp = entity.getLeaderAlignment(settings);
        if (iTemp != null)
        {
            data.writeShort(23);
            data.writeShort(0x0002);
            data.writeShort(iTemp.intValue());
        }

        iTemp = entity.getEntityFlip(settings);
        if (iTemp != null)
        {
            data.writeShort(24);
            data.writeShort(0x0002);
            data.writeShort(iTemp.intValue());
        }

        double dtemp = entity.getWorldFontScale();
        if (dtemp != 0.0)
        {
            data.writeShort(25);
            data.writeShort(0x0008);
            data.writeDouble(dtemp);
        }
        
        String[] keys = entity.getUserDataKeys();
        // Each entity user data entry is written as attribute 16 with a short length, so one
        // record's encoded size must fit in a short.
        if (keys.length > 0)
        {
            for (int i = 0; i < keys.length; i++)
            {
                byte[] bytes = entity.getUserData(keys[i]);

                if (bytes != null)
                {
                    ByteArrayOutputStream oStream = new ByteArrayOutputStream();
                    ConvertedOutputStream dStream = new ConvertedOutputStream(oStream, data.getConversion());
                    String appid = "AV17_2";

                    MarkupEntityReader.writeString(dStream, appid, true);
                    MarkupEntityReader.writeString(dStream, keys[i], true);

                    int len = bytes.length;
                    Messages.debugMsg("Writing out Entity User Data type = " + keys[i] + ", data length = " + len);

                    dStream.writeInt(bytes.length);
                    dStream.write(bytes);

                    data.writeShort(16);
                    data.writeShort(oStream.size());
                    oStream.writeTo(data);
                }
            }
        }
        
        // Write the generic attributes.
        if(entity.getGenericAttributes() != null)
        {
            GenericAttribute[] gAttrs = entity.getGenericAttributes();
            
            for(int i=0; i<gAttrs.length; i++)
            {
                data.writeShort(gAttrs[i].getId());
                data.writeShort(gAttrs[i].getData().length);
                data.write(gAttrs[i].getData());        
            }
        }

        // indicate no more attributes for entities.
        data.writeShort(0);
    }

    /**
     * Writes the symbol specific data to the specified stream.
     * 
     * @param data the output file stream.
     * @param bounds symbol metafile bounds.
     * @param metafile the symbol metafile data.
     */
    private void writeSymbolData(ConvertedOutputStream data,
                                 PAN_CtlRange bounds,
                                 byte[] metafile) throws IOException
    {
        // write out the bounds data for the symbol metafile data.
        int offset;

        if (bounds != null)
        {
            data.writeShort(7);
            data.writeShort(0x0030);

            data.writePoint(bounds.min);
            data.writePoint(bounds.max);
        }

        // now write the metafile data
        if (metafile != null)
        {
            int totalLen = metafile.length;
            // Metafile data is split into attribute 8 chunks of at most 0x7FFF bytes so each
            // length fits in a signed short. Example: 70000 bytes give chunks of 32767, 32767 and
            // 4466.
            int maxchunk = 0x7FFF;
            offset = 0;
            int dataLeft = totalLen;

            int chunkSize = (dataLeft > maxchunk ? maxchunk : dataLeft);
            while (dataLeft > 0)
            {
                data.writeShort(8);
                data.writeShort(chunkSize);

                data.write(metafile, offset, chunkSize);

                // get the next chunk set of data to write.
                offset += chunkSize;
                dataLeft = totalLen - offset;

                chunkSize = (dataLeft > maxchunk ? maxchunk : dataLeft);
            }
        }
    }

    /**
     * Writes the entity data to the specified stream. The stream is assumed to
     * be positioned immediately after the layer definitions in the markup.
     * 
     * @param data the file stream.
     */
    private void writeEntity(ConvertedOutputStream data,
                             int layerIndex,
                             MarkupEntityImpl parent) throws IOException
    {
        ByteArrayOutputStream oStream = new ByteArrayOutputStream();
        ConvertedOutputStream dStream = new ConvertedOutputStream(oStream, data.getConversion());
        MarkupEntitySpec settings = parent.getEntitySpec();
        Messages.debugMsg("entity " + parent.getName() + ",type " + parent.getEntityType());
        
        writeEntityHeader(dStream, layerIndex, settings, parent);

        int type = parent.getEntityType();

        // encode the entity data to the entity stream.
        if (type == 25)
        {
            ByteArrayOutputStream oUDEStream = new ByteArrayOutputStream();
            ConvertedOutputStream dUDEStream = new ConvertedOutputStream(oUDEStream, data.getConversion());

            parent.write(dUDEStream);
            String name = parent.getUDEName();
            int len = oUDEStream.size();
            Messages.debugMsg("udename = " + name + ", ude size = " + len);
            MarkupEntityReader.writeString(dStream, name, false);
            dStream.writeInt(len);
            oUDEStream.writeTo(dStream);
        }
        else
        {
            parent.write(dStream); 
        }

        // Generate all necessary generic property attributes for the
        // provided entity, writing them out in the same sense as
        // the old PAN_Entity variable width attributes.
        writeEntityAttributes(dStream, parent, settings);

        int subEntityCount = parent.getChildCount();
        // Children are written inside the parent's buffer, so the parent's length includes them
        // all.
        dStream.writeShort(subEntityCount);
        
        for (int i = 0; i < parent.getChildCount(); i++)
        {
            // write out each of the subentities
            writeEntity(dStream, layerIndex, (MarkupEntityImpl)parent.getChild(i));
        }

        // indicate the end of entity-specific data.
        dStream.writeShort(0);
        dStream.writeInt(0);

        // write the completed output stream down the file.
        int entLen = oStream.size() + 6;
        // write header for entity
        data.writeShort(type);
        data.writeInt(entLen);

        Messages.debugMsg("entity offset : " + Long.toHexString(data.getFilePointer()));
        oStream.writeTo(data);
    }

    /**
     * Writes all the entities in the markup to the specified stream.
     * 
     * @param data the file stream.
     */
    private void writeEntities(ConvertedOutputStream data) throws IOException
    {
        MarkupEntity[] entities;

        for (int i = 0; i < layers.size(); i++)
        {
            Messages.debugMsg("dumping layer : " + i);

            // write all entities that reside at the current layer level.
            entities = ((LayerImpl)layers.elementAt(i)).getEntities();

            if (entities != null)
            {
                Messages.debugMsg("number of entities : " + entities.length);

                for (int j = 0; j < entities.length; j++)
                {
                    writeEntity(data, i, (MarkupEntityImpl)entities[j]);
                }
            }
        }

        // write out terminal record 0; 0000 0000.
        data.writeShort(0);
        data.writeInt(0);
    }

    /**
     * Writes the current set of layers for this md to the specified stream.
     * 
     * @return true if the markup is successfully written.
     */
    public boolean write(ConvertedOutputStream data)
    {
        boolean success = false;

        try
        {
            // This buffer is used for all the data headers, so that the
            // total length of data can be output during the write phase.
            ByteArrayOutputStream baBuf = new ByteArrayOutputStream();
            ConvertedOutputStream dBuf = new ConvertedOutputStream(baBuf, data.getConversion());

            // size of the file header written in front of the sections
            int offset = 48;
            // write each header section.
            writeHeader(dBuf);
            // Each offset is taken before its section is written, so it marks where that section
            // begins.
            int settingsOffset = offset + baBuf.size();
            writeSettings(dBuf);
            int paletteOffset = offset + baBuf.size();
            writePalette(dBuf);
            int layersOffset = offset + baBuf.size();
            writeLayers(dBuf);
            int entitiesOffset = offset + baBuf.size();
            writeEntities(dBuf);
            int userDataOffset = offset + baBuf.size();
            writeUserData(dBuf);
            //add the file version information
            int verOffset = offset + baBuf.size();
            writeExtendedVersion(dBuf);

            Messages.debugMsg("base info offset " + Integer.toHexString(offset));
            Messages.debugMsg("palette   offset " + Integer.toHexString(paletteOffset));
            Messages.debugMsg("layer     offset " + Integer.toHexString(layersOffset));
            Messages.debugMsg("entities  offset " + Integer.toHexString(entitiesOffset));
            Messages.debugMsg("userdata  offset " + Integer.toHexString(userDataOffset));
            Messages.debugMsg("extended ver offset " + Integer.toHexString(verOffset));

            ByteArrayOutputStream headerBuf = new ByteArrayOutputStream();
            ConvertedOutputStream headerData = new ConvertedOutputStream(headerBuf, data.getConversion());
            // file header magic
            headerData.writeInt(-1811672147);
            headerData.writeInt(CODE_TABLE[5]);
            headerData.writeInt(offset);
            headerData.writeInt(settingsOffset);
            headerData.writeInt(paletteOffset);
            headerData.writeInt(layersOffset);
            headerData.writeInt(entitiesOffset);
            headerData.write(SIGNATURE_BYTES);
            headerData.writeInt(2);
            headerData.writeInt(userDataOffset);
            headerData.writeInt(verOffset);
            // The header goes out before the section buffer, so the computed offsets match the
            // final file positions.
            headerBuf.writeTo(data);

            // now write each of the output buffers to file.
            //
            baBuf.writeTo(data);
            success = true;
        }
        catch (Exception e)
        {
            // On any failure nothing more is written and false is returned, though the header may
            // already be in the output.
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Write the user data to the output stream
     * 
     * @param dBuf the output data stream
    */
    private void writeUserData(ConvertedOutputStream dBuf)
    {
        try
        {
            Enumeration enu = userData.keys();

            while (enu.hasMoreElements())
            {
                String key = (String)enu.nextElement();
                Object value = getUserData(key);
                byte[] bytes;

                ObjectCodec handler = getBean().getUserDataHandler(key);

                if (handler != null)
                {
                    try
                    {
                        bytes = handler.serialize(value);
                    }
                    catch (Exception e)
                    {
                        bytes = null;
                        Messages.error("Error writing user data for " + key, e);
                    }
                }
                else if (value != null && value instanceof byte[])
                {
                    bytes = (byte[])(byte[])value;
                }
                else
                {
                    Messages.debugMsg("Can't find handler for " + value);
                    continue;
                }

                if (bytes != null)
                {
                    String appid = "AV17_2";

                    MarkupEntityReader.writeString(dBuf, appid, true);
                    MarkupEntityReader.writeString(dBuf, key, true);

                    Messages.debugMsg("Writing User Data " + key + ", appid = " + appid + ", len = " + bytes.length);
                    dBuf.writeInt(bytes.length);
                    dBuf.write(bytes);
                }
            }
            // The terminator is always written, even when no user data entries were written.
            MarkupEntityReader.writeString(dBuf, "EndOfUserData", true);
        }
        catch (IOException e)
        {
            Messages.debugMsg("Error writing markup tail", e);
        }
    }
    
    /**
     * Write the extended file version
     * 
     * @param stream the output data stream
     */
    private void writeExtendedVersion(ConvertedOutputStream stream)
    {
        try
        {
            stream.writeInt(1);
        }
        catch (IOException e)
        {
            Messages.debugMsg("Error writing extended markup file ver. info", e);
        }
    }

    // property methods
    public void setProperty(Property value)
    {
        property = value;
    }

    public Property getProperty()
    {
        return property;
    }

    // extended methods
    public Object getUserData(String key)
    {
        return userData.get(key);
    }

    public void setUserData(String key, Object value)
    {
        // A null key is ignored and a null value removes the key, so the table never holds nulls.
        if (key == null)
        {
            return;
        }

        if (value == null)
        {
            userData.remove(key);
            return;
        }

        userData.put(key, value);
    }

    public String[] getUserDataKeys()
    {
        java.util.Vector keyVector = new java.util.Vector();
        Enumeration e = userData.keys();

        while (e.hasMoreElements())
        {
            keyVector.addElement((String)e.nextElement());
        }

        String[] keyArray = new String[keyVector.size()];
        keyVector.copyInto(keyArray);
        return keyArray;
    }

    /**
     * Whether the offset information is stored in this file
     * 
     * @return true if the offset info is stored
    */
    boolean isOffsetsStored()
    {
        return offsetsStored;
    }

    /**
     * Gets a newly assigned id.
     * 
     * @return the next assignable id.
     */
    int nextId()
    {
        // The id is returned before it is incremented, so the first call returns 1.
        return nextId++;
    }
    
    /**
     * Changes nextId if necessary to ensure it is larger than the given id.
     * 
     * @param id the id that nextId must exceed
     */
    void ensureIdAbove(int id)
    {
        // After this, nextId is always greater than the given id. Example: id 7 with nextId 3
        // makes nextId 8.
        if (id + 1 > nextId)
        {
            nextId = id + 1;
        }
    }
    
    private boolean isSolidworksFile()
    {
        // The SolidWorks check uses the bean's file description, ignoring case and surrounding
        // spaces; a missing property or description means not SolidWorks.
        PAN_CtlFileInfo info = (PAN_CtlFileInfo) getBean().getProperty("BaseFileInfo");
        String str = info != null ? info.getDescription() : null;
        return str != null && "Solidworks".equalsIgnoreCase(str.trim());
    }        
}
