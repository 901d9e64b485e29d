/*
 * Keeps a per-markup ViewStateTable, stored as markup user data, in step with the viewer: it
 * captures page view states, records which 3D models were imported on each page, and restores both
 * when a markup becomes current or the page changes. The constructor registers the instance with
 * the frame's markup and vue broadcasters, and the markup event handlers set the tracked markup
 * that the file and model handlers depend on; until one does, those handlers return early. Each
 * markup entity carries an index into the table, written into its own user data and read back when
 * it is added or removed. As the serializer, it refreshes the tracked markup's table from the
 * active bean before turning it into bytes, and rebuilds and rescales a table from bytes. On 3D
 * pages, ids are kept as a per-page map between native entity ids and persistent ids, refreshed
 * whenever the entity tree may have changed.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.ViewState;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue3d.Vue3DUtil;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupLayer;
import com.melsanor.markupbean.UserDataSerializer;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.UnsupportedFormatException;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vuebean.event.VueModelListener;
import com.melsanor.vueframe.VueFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Vector;

/**
 * The main task of MarkupViewStateSync is to keep the ViewState objects in the
 * serviceable, persistent state
 * 
 */
public class MarkupViewStateSync implements UserDataSerializer, MarkupEventListener, VueFileListener, VueMarkupListener, VueModelListener
{
    /**
     * Frame whose active VueBean supplies pages, view states and the 3D controller to every
     * handler; it also provides both event broadcasters.
     */
    private final VueFrame frame;
    /**
     * Markup whose table is kept current; set by markup events 8, 10 and 12, and null until the
     * first of them, which makes the file and model handlers do nothing.
     */
    private Markup markup = null;

    /**
     * Used on two levels: on a Markup it keys the ViewStateTable object, on an entity it keys the
     * serialized table index of that entity.
     */
    private static final String VIEW_STATE_KEY = "ViewState";

    public MarkupViewStateSync(VueFrame frame)
    {
        this.frame = frame;
        
        // Listen for markup, file and model events
        this.frame.getMarkupBroadcaster().addMarkupEventListener(this);
        // These four registrations are undone only when a VueEvent with code 12001 arrives.
        this.frame.getVueEventBroadcaster().addMarkupListener(this);
        this.frame.getVueEventBroadcaster().addFileListener(this);
        this.frame.getVueEventBroadcaster().addModelListener(this);
    }
    
    /**
     * Looks up the currently active bean on every call, so the controller follows whichever bean
     * is active; every caller here checks is3dPage before using it.
     */
    private Vue3DController getVue3DController()
    {
        return this.frame.getActiveVueBean().getController().get3DController();
    }

    /**
     * @see com.melsanor.markupbean.UserDataSerializer#serialize(java.lang.Object)
     */
    @Override
    public byte[] serialize(Object data)
    {
        // Any other user data type is declined by returning null.
        if(data == null || !(data instanceof ViewStateTable))
            return null;
        ViewStateTable table = (ViewStateTable)data;

        // Update viewstate in the viewstate table
        VueBean bean = this.frame.getActiveVueBean();
        // Only the table of the tracked markup is refreshed from the live viewer; a table
        // belonging to another markup is written out as it was last stored.
        if(table == this.markup.getUserData(VIEW_STATE_KEY))
        {
            table.rememberState(bean.getPageViewState(bean.getPage()));
            table.setCurrentPage(bean.getPage());
            // recordImportedModels translates ids through the map as it stood before the next line
            // rebuilds it for the current page.
            recordImportedModels(table);
            storeViewStateIds(bean.getPage(), table);
        }

        return table.toBytes();
    }
    
    /**
     * Replaces the table's imported-file list for the active page with the models the 3D root
     * entity lists in its IMPORTED_MODELS attribute. A non-3D page or a missing attribute leaves
     * the table untouched; an empty vector clears the page's list.
     */
    private void recordImportedModels(ViewStateTable table)
    {
        VueBean bean = this.frame.getActiveVueBean();
        if(!bean.is3dPage())
            return;
        
        Vector importedModels = (Vector)getVue3DController().getVueEntity().getEntityAttributes()
                .getUserAttribute("IMPORTED_MODELS");
        if(importedModels == null)
            return;
        
        int pageIdx = bean.getPage();
        table.removeImportedFiles(pageIdx);
        for(int i = 0; i < importedModels.size(); i++)
        {
            // The id is rewritten on a new instance built from the vector element, so setID here
            // does not touch the element itself; the table receives the persistent id.
            PAN_CtlImportFile file = new PAN_CtlImportFile((PAN_CtlImportFile)importedModels
                    .elementAt(i));
            file.setID(table.getPersistentIdFromNative(pageIdx, file.getID()));
            table.addImportedFile(pageIdx, file);
        }
    }

    /**
     * @see com.melsanor.markupbean.UserDataSerializer#deserialize(byte[])
     */
    @Override
    public Object deserialize(byte[] data)
    {
        // The table is built from the raw bytes first; scaling and id mapping are applied before
        // it is handed back as the markup's user data.
        ViewStateTable table = new ViewStateTable(data);

        // Pass the SW_SCALE property of the markup bean on to the table
        PAN_CtlPoint scale = (PAN_CtlPoint)this.frame.getActiveVueBean().getMarkupBean()
                .getProperty("SW_SCALE");
        // When the markup bean has no SW_SCALE property the stored states are returned unscaled.
        if(scale != null)
        {
            table.scaleStates(scale);
        }
        // Uses the active bean's page and does nothing on a non-3D page.
        storeViewStateIds(this.frame.getActiveVueBean().getPage(), table);

        
        return table;
    }
    
    /**
     * Brings the 3D scene in line with the models the table recorded for pageIdx: each recorded
     * model is matched by original URL against the models currently imported, imported when no
     * live match exists, and then has its stored ids shifted toward the persistent id it maps to
     * now.
     */
    private void importPageModels(ViewStateTable table, int pageIdx)
    {
        if(!this.frame.getActiveVueBean().is3dPage())
            return;
        
        Vector importedModels = (Vector)getVue3DController().getVueEntity().getEntityAttributes()
                .getUserAttribute("IMPORTED_MODELS");
        PAN_CtlImportFile[] tableImportedModels = table.getImportedFiles(pageIdx);
        if(tableImportedModels != null && tableImportedModels.length > 0)
        {
            for(int i = 0; i < tableImportedModels.length; i++)
            {
                DocID docID = tableImportedModels[i].getDocID();
                String url = docID.getOriginalUrl();
                // origId and parentId are the persistent ids recorded when the page was last
                // captured.
                int origId = tableImportedModels[i].getID();
                int parentId = tableImportedModels[i].getParentID();
                
                boolean alreadyImported = false;
                VueEntity entity = null;
                Messages.debugMsg("Going to import " + url + " with original id " + origId);
                
                // Going through the list of imported models to see if the
                // model we're importing has already been imported.
                if(importedModels != null)
                {
                    for(int j = 0; j < importedModels.size(); j++)
                    {
                        PAN_CtlImportFile importedFile = (PAN_CtlImportFile)importedModels
                                .elementAt(j);
                        // A URL match counts only if its native id still resolves to an entity; a
                        // stale entry is skipped and the search goes on with the next element.
                        if(url.equals(importedFile.getDocID().getOriginalUrl()))
                        {
                            entity = getVue3DController().findEntity(importedFile.getID());
                            
                            // Model not found, it means it needs to be imported
                            if(entity == null)
                                continue;
                            
                            Messages.debugMsg("Already imported with id " + entity.getID());
                            alreadyImported = true;
                            break;
                        }
                    }
                }

                // Model has not been imported yet, so it needs to be imported now
                if(!alreadyImported)
                {
                    // The new import gets only the document and the recorded parent id; its id
                    // comes from the controller.
                    PAN_CtlImportFile file = new PAN_CtlImportFile(docID);
                    file.setParentID(parentId);
                    try
                    {
                        entity = getVue3DController().import3DFile(file);
                    }
                    catch(UnsupportedFormatException e1)
                    {
                        Messages.debugMsg("Failed to import 3D file");
                    }
                    if(entity != null)
                        Messages.debugMsg("Imported " + url + " with id " + entity.getID());
                    else
                        Messages.debugMsg("Error importing " + url);
                    // The id map is rebuilt after each import attempt because the entity tree may
                    // have grown, and remapEntityId reads the new entity's persistent id from that
                    // map.
                    storeViewStateIds(pageIdx, table);
                }
                
                if(entity != null)
                    remapEntityId(pageIdx, table, entity, origId);
            }
        }
    }

    /**
     * Compares the persistent id the entity maps to now with origId, the one the table recorded,
     * and when they differ asks the table to shift the range covering the entity and its
     * descendants by the difference. Example: origId 10, current id 15, highest id in the subtree
     * 18 gives delta 5, minId 10 and maxId 13, so range 10..13 is passed with delta 5. A negative
     * or unchanged id leaves the table alone.
     */
    private void remapEntityId(int pageIdx, ViewStateTable table, VueEntity entity, int origId)
    {
        int id = table.getPersistentIdFromNative(pageIdx, entity.getID());
        if(id >= 0 && id != origId)
        {
            int delta = id - origId;
            // Shift the ids of the entity and its children by the difference
            int minId = id - delta;
            int maxId = maxEntityId(table, pageIdx, entity, id) - delta;
            table.reindexModifiers(pageIdx, minId, maxId, delta);
        }
    }
    
    /**
     * Depth-first walk returning the largest of the seed maxId and the persistent ids of the
     * entity and all its descendants; children are visited before the entity itself. Example: seed
     * 15 with children mapped to 16 and 18 returns 18.
     */
    private int maxEntityId(ViewStateTable table, int pageIdx, VueEntity entity, int maxId)
    {
        VueEntity children[] = entity.getChildren();
        if(children != null)
        {
            for(int i = 0; i < children.length; i++)
                maxId = maxEntityId(table, pageIdx, children[i], maxId);
        }
        
        int id = table.getPersistentIdFromNative(pageIdx, entity.getID());
        
        if(id > maxId)
            maxId = id;
        
        return maxId;
    }

    @Override
    public void onMarkupEvent(VueEvent event)
    {
        // Event 12001 detaches this object from all four listener lists joined in the constructor;
        // after it, none of the event handlers here is called again through those broadcasters.
        if(event.getEvent() == 12001)
        {
            // Stop listening to events
            this.frame.getMarkupBroadcaster().removeMarkupEventListener(this);
            this.frame.getVueEventBroadcaster().removeMarkupListener(this);
            this.frame.getVueEventBroadcaster().removeFileListener(this);
            this.frame.getVueEventBroadcaster().removeModelListener(this);
        }
    }

    @Override 
    public void onFileEvent(VueEvent event)
    {

        // Only event 18 from the active bean is handled; any other code, a different source, no
        // tracked markup or no table ends the call without change.
        if(event.getEvent() == 18)
        {
            // Only handle events from the active bean
            VueBean bean = this.frame.getActiveVueBean();
            if(bean != event.getSource())
                return;

            // Get the current page
            int page = bean.getPage();
            if(this.markup == null)
                return;

            // Get the view state table of the current markup
            ViewStateTable table = (ViewStateTable)this.markup.getUserData(VIEW_STATE_KEY);
            if(table == null)
                return;
            // The table's current page is the page shown last time; when it differs, that page's
            // view state is saved before the new page's state is applied.
            int prevPage = table.getCurrentPage();

            if(prevPage != page)
                table.rememberState(bean.getPageViewState(prevPage));

            // On 3D pages the id map is refreshed first so importPageModels can translate ids,
            // then the recorded models are imported and the resulting list is recorded back.
            if(bean.is3dPage())
            {
                storeViewStateIds(page, table);
                importPageModels(table, page);
                recordImportedModels(table);
            }

            // Get the stored view state for the page
            ViewState vstate = table.getStateForPage(page);
            
            // Entities are reset before the stored view state is applied.
            if(bean.is3dPage())
            {
                bean.getController().get3DController().resetAllEntities();
            }

            // Apply the stored view state unless the file is a scrollable vector
            PAN_CtlFileInfo fileInfo = bean.getFileInfo();
            // Scrollable-vector files keep the view they opened with; the stored state is neither
            // applied nor written back to the bean.
            if(vstate != null && fileInfo != null && !fileInfo.isScrollableVector())
            {
                bean.getController().setViewState(vstate);
                bean.setPageViewState(bean.getPage(), vstate);
            }

            // Set last so the next event 18 sees this page as the previous one.
            table.setCurrentPage(page);
        }
    }
    
    @Override
    public void onModelEvent(VueModelEvent event)
    {        
        // Reacts only when the imported-models attribute changes while a markup is active. Nothing
        // is done when the markup has no view state table.
        if(event.getType() == 5 && 
                event.getArgument() == VueEntityAttributes.ATTRIB_IMPORTED_MODELS &&
                this.markup != null)
        {
            ViewStateTable table = (ViewStateTable)this.markup.getUserData(VIEW_STATE_KEY);
            if(table == null)
                return;
            // The imported list is translated through the current id map before storeViewStateIds
            // rebuilds it for the changed model set.
            recordImportedModels(table);
            storeViewStateIds(this.frame.getActiveVueBean().getPage(), table);
        }
    }

    /**
     * The view state is a userdata property of markup and for every markup that
     * is attached to the document we update its view state.
     */
    @Override
    public void onMarkupEvent(MarkupEvent event)
    {
        switch(event.getEvent())
        {
            case 10:
            case 12:
            {

                Markup markup = (Markup)event.getParameter();
                // Repeating the current markup does nothing, so switchMarkup runs only on an
                // actual change and gets the old markup before the field is replaced.
                if(this.markup != markup)
                {
                    switchMarkup(this.markup, markup);
                    this.markup = markup;
                }
                break;
            }

            case 8:
            {
                Markup markup = (Markup)event.getParameter();
                // Unlike cases 10 and 12, no switchMarkup runs here: the markup is simply adopted
                // as the tracked one.
                this.markup = markup;
                ViewStateTable table = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
                VueBean bean = this.frame.getActiveVueBean();
                // A new table starts on the bean's current page and captures every page that
                // already has a view state, pages 1 through getPagesNumber; an existing table is
                // kept as it is.
                if(table == null)
                {
                    table = new ViewStateTable();
                    markup.setUserData(VIEW_STATE_KEY, table);
                    table.setCurrentPage(bean.getPage());
                    // Update the table with the current view state
                    int totalPages = bean.getPagesNumber();
                    // Page index starts from 1
                    for(int i = 1; i <= totalPages; ++i)
                    {
                        ViewState vstate = bean.getPageViewState(i);
                        if(vstate != null)
                            table.rememberState(vstate);
                    }
                    storeViewStateIds(bean.getPage(), table);
                }
                break;
            }
                
            case 3:
            {
                onEntityAdded((MarkupEntityImpl)event.getParameter());
                break;
            }
                
            case 5:
            {
                onEntityRemoved((MarkupEntityImpl)event.getParameter());
                break;
            }
                
            case 23:
            {
                syncLayerViewStates((Markup)event.getParameter());
                break;
            }
                
            case 22:
            {
                copyViewStateIfMissing(event);
                break;
            }
        }
    }
    
    /**
     * Copy the view state id of the first entity to the second one if the
     * second one has none.
     */
    private void copyViewStateIfMissing(MarkupEvent event)
    {
        // The parameter is a two-element array: element 0 is the source, element 1 the target.
        MarkupEntityImpl[] entities = (MarkupEntityImpl[])event.getParameter();

        byte oldVStateBuf[] = entities[0].getUserData(VIEW_STATE_KEY);
        // A null and a zero-length buffer both count as no view state id.
        boolean oldVStateExist = null != oldVStateBuf && 0 < oldVStateBuf.length;
        
        byte newVStateBuf[] = entities[1].getUserData(VIEW_STATE_KEY);
        boolean newVStateExist = null != newVStateBuf && 0 < newVStateBuf.length;
        
        // An id already on the target is never overwritten.
        if( oldVStateExist && !newVStateExist)
        {
            entities[1].setUserData(VIEW_STATE_KEY, oldVStateBuf);
        }
    }

    /**
     * Switch out the viewstate from the old markup to the new one if the old
     * markup is not null, then apply the view state stored with the new
     * markup.
     */
    private void switchMarkup(Markup oldMarkup, Markup markup)
    {
        int page;
        
        VueBean bean = this.frame.getActiveVueBean();
        
        page = bean.getPage();

        // Update old markup view state if exists
        if(oldMarkup != null)
        {
            ViewStateTable table = (ViewStateTable)oldMarkup.getUserData(VIEW_STATE_KEY);
            if(table != null)
            {
                // The old markup's table receives every page's current view state, not just the
                // visible page's, so each page can be restored when the markup returns.
                int totalPages = bean.getPagesNumber();
                // Page index starts from 1
                for(int i = 1; i <= totalPages; ++i)
                {
                    ViewState vstate = bean.getPageViewState(i);
                    if(vstate != null)
                        table.rememberState(vstate);
                }
                table.setCurrentPage(page);
            }
        }

        // Load the view state of the new markup
        if(markup != null)
        {
            ViewStateTable table = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
            if(table != null)
            {
                // A table with no positive current page adopts the bean's page; otherwise the bean
                // is moved to the table's page. Example: bean on page 3, table recorded 1, so the
                // bean goes to page 1 and the state for page 1 is applied.
                int prevPage = table.getCurrentPage();
                if(prevPage <= 0)
                    table.setCurrentPage(page);
                else if(page != prevPage)
                {
                    page = prevPage;
                    bean.setPage(prevPage);
                }

                // Same 3D sequence as in onFileEvent: refresh the id map, import the page's
                // recorded models, record the result.
                if(bean.is3dPage())
                {
                    storeViewStateIds(page, table);
                    importPageModels(table, page);
                    recordImportedModels(table);
                }

                // Get stored view state from new table and apply it
                ViewState vstate = table.getStateForPage(page);
                if(vstate != null)
                {
                    if(bean.is3dPage())
                    {
                        bean.getController().get3DController().resetAllEntities();
                    }

                    PAN_CtlFileInfo fileInfo = bean.getFileInfo();
                    // Unlike onFileEvent, the applied state is not written back to the bean's
                    // per-page state.
                    if(fileInfo != null && !fileInfo.isScrollableVector())
                        bean.getController().setViewState(vstate);
                }
            }
        }
    }

    /**
     * Assign the current view state to an added entity and store its id in
     * the markup's view state table.
     */
    private void onEntityAdded(MarkupEntityImpl entity)
    {
        Markup markup = entity.getMarkup();
        ViewStateTable table = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
        if(null == table)
        {
            table = new ViewStateTable();
            markup.setUserData(VIEW_STATE_KEY, table);
        }

        // A previously assigned index, or -1 when the entity carries none, is handed to
        // retainState, and the index it returns is written back so the entity's stored id follows
        // the table.
        int index = readViewStateId(entity);

        // Give the entity the current view state and insert it into the table
        VueBean bean = this.frame.getActiveVueBean();
        // The entity takes the view the controller shows at the moment it is added.
        ViewState vstate = bean.getController().getViewState();
        entity.setViewState(vstate);
        index = table.retainState(index, vstate);
        writeViewStateId(entity, index);
    }

    /**
     * Remove the entity's view state index from the table
     */
    private void onEntityRemoved(MarkupEntityImpl entity)
    {
        Markup markup = entity.getMarkup();
        ViewStateTable table = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
        if(null == table)
        {
            table = new ViewStateTable();
            markup.setUserData(VIEW_STATE_KEY, table);
        }

        // The table is created if missing so release has a table to act on; the entity keeps its
        // stored id in its user data.
        int index = readViewStateId(entity);
        table.release(index);
    }

    /**
     * Register the view states of all entities in the markup's layers
     */
    private void syncLayerViewStates(Markup markup)
    {
        // Every entity in every layer that carries a view state gets a table entry from addState;
        // entities without one are skipped.
        if(markup == null)
            return;
        this.frame.getActiveVueBean().getMarkupBean();

        ViewStateTable table = (ViewStateTable)markup.getUserData(VIEW_STATE_KEY);
        if(null == table)
        {
            table = new ViewStateTable();
            markup.setUserData(VIEW_STATE_KEY, table);
        }

        MarkupLayer[] layers = markup.getLayers();
        for(int i = 0; i < layers.length; i++)
        {
            MarkupEntity[] entities = layers[i].getEntities();
            for(int j = 0; j < entities.length; j++)
            {
                MarkupEntityImpl entity = (MarkupEntityImpl)entities[j];
                ViewState vstate = entity.getViewState();
                if(vstate != null)
                {
                    entity.setViewState(vstate);
                    // The index returned by addState replaces any id the entity held before.
                    writeViewStateId(entity, table.addState(vstate));
                }
            }
        }
    }

    /**
     * Read the viewstate id from the current entity
     */
    private int readViewStateId(MarkupEntityImpl entity)
    {
        // -1 if the entity has no view state id
        byte[] data = entity.getUserData(VIEW_STATE_KEY);
        int index = -1;
        if(data != null)
        {
            ConvertedInputStream stream = new ConvertedInputStream(new ByteArrayInputStream(data));
            try
            {
                // A read failure is logged and leaves the result at -1, the same as having no
                // data.
                index = stream.readInt();
            }
            catch(IOException e)
            {
                Messages.debugMsg("Error reading view state attribute", e);
            }
        }
        return index;
    }

    /**
     * Write the viewstate index to the entity.
     */
    private void writeViewStateId(MarkupEntityImpl entity, int index)
    {
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        ConvertedOutputStream stream = new ConvertedOutputStream(buffer, false);
        try
        {
            stream.writeInt(index);
        }
        catch(IOException e)
        {
            // On a write failure the entity keeps its previous user data unchanged.
            Messages.debugMsg("Error writing view state id", e);
            return;
        }

        entity.setUserData(VIEW_STATE_KEY, buffer.toByteArray());
    }
    
    /**
     * Does nothing off 3D pages. Otherwise rebuilds the native-to-persistent id map of pageIdx
     * from the 3D root entity; the two resolve calls run after setIdMap so they work against the
     * new map.
     */
    private void storeViewStateIds(int pageIdx, ViewStateTable table)
    {
        if(!this.frame.getActiveVueBean().is3dPage())
            return;
        
        table.setIdMap(pageIdx, Vue3DUtil.getMapNativeAndPersistentIDs(getVue3DController().getVueEntity(), null));
        table.resolvePersistentIds(pageIdx);
        table.resolveNativeIds(pageIdx);
    }
}
