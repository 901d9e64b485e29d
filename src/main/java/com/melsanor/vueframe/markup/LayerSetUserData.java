/*
 * Stores per-page layer set lists as markup user data and keeps the viewer's layer sets in step
 * with the active markup. It converts a Hashtable of page number to LayerSetList into bytes and
 * back. It captures the custom layer sets from the active 2D controller and puts them into a
 * markup's table when a markup is created or on view event 3023. When a markup becomes current, or
 * the page changes, it reapplies the stored sets. On event 12001 it restores the sets captured at
 * construction and unregisters from all four broadcasters.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.markupbean.Markup;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.markupbean.UserDataHandler;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.markupbean.event.MarkupEventListener;
import com.melsanor.util.Messages;
import com.melsanor.vuebean.Vue2DController;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueMarkupListener;
import com.melsanor.vuebean.event.VueViewListener;
import com.melsanor.vueframe.VueFrame;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * This class handles the management of Layer set user data.
 * It listens to MarkupEvents, VueFileEvents, VueMarkupEvents and VueViewEvents.
 * When a markup becomes active, it will look for the user data and apply them to the page.
 * It also applies the page specific LayerSetList if there is one.
 *<br>Layer set user data is serialized as outlined below.</br><br>LayerSetList user data object consists of a hashtable as follows:</br>
 *
 *<ul><li>Pages are added to the hashtable with the page number as the key.</li>
 *<li>Each page's value is a LayerSetList.</li>
 *<li>The active Layer Set is stored at LayerSetList.name</li></ul>
 */
public class LayerSetUserData implements UserDataHandler, MarkupEventListener, VueFileListener, VueMarkupListener, VueViewListener {
    /**
     * Page (Integer) to LayerSetList snapshot taken in the constructor; it is read back only on
     * event 12001 to restore the layer sets in place before any markup changed them.
     */
    private Hashtable layerSetsByPage = new Hashtable();
    /**
     * Markup whose layer set data is applied; serialize, onViewEvent and onFileEvent work against
     * this markup.
     */
    private Markup currentMarkup;
    /**
     * Key under which the layer set table is stored as markup user data.
     */
    private static final String USER_LAYERSET_KEY = "UserLayerset";
    /**
     * Entity name standing for the current layer set; its layers are taken
     * from the bean's current layer state.
     */
    private static final String CURRENT_LAYERSET_ENTITY = "_CURRENT_LAYERSET_";
    private VueFrame frame;

    /**
     * Snapshot is taken before registering, so it records the layer sets as they were before any
     * markup event reaches this handler.
     */
    public LayerSetUserData(VueFrame frame) {
        this.frame = frame;
        if (frame.getActiveVueBean().isEcadPage()) layerSetsByPage = withCurrentLayerSets(layerSetsByPage);
        this.frame.getMarkupBroadcaster().addMarkupEventListener(this);
        this.frame.getVueEventBroadcaster().addFileListener(this);
        this.frame.getVueEventBroadcaster().addMarkupListener(this);
        this.frame.getVueEventBroadcaster().addViewListener(this);
    }

    /**
     * The layer set values specific to a Markup page.
     * Implementation of UserDataHandler
     */
    @Override
    public Object deserialize(byte[] rawData) {
        // Layout read here is what serialize writes: a page section (page, active set name), then
        // a layer set section (page, set name, short layer count, per-layer records).
        ConvertedInputStream in = new ConvertedInputStream(new ByteArrayInputStream(rawData));
        Hashtable result = new Hashtable();
        try {
            int numEntries = in.readInt();
            for (int j = 0; j < numEntries; j++) {
                // The first section creates one empty LayerSetList per page, named after that
                // page's active set.
                Integer pageAsKey = new Integer(in.readInt());
                String activeLayerSet = MarkupEntityReader.readString(in, true);
                LayerSetList lsl = new LayerSetList(activeLayerSet);
                result.put(pageAsKey, lsl);
            }
            numEntries = in.readInt();
            for (int j = 0; j < numEntries; j++) {
                Integer key = new Integer(in.readInt());
                String layerSetName = MarkupEntityReader.readString(in, true);
                // The second section depends on the first having created a list for each page key
                // it names.
                LayerSetList lsl = (LayerSetList) result.get(key);
                String activeLayerSet = lsl.getName();
                PAN_LAYER[] layers = new PAN_LAYER[in.readShort()];
                for (int i = 0; i < layers.length; i++) {
                    // Java evaluates arguments left to right, so id, name, color, state flag and
                    // thawed flag are consumed in the order serialize writes them.
                    layers[i] = new PAN_LAYER(in.readInt(), MarkupEntityReader.readString(in, true), in.readInt(),
                            in.readBoolean() ? (byte) 1 : (byte) 0, in.readBoolean());
                    boolean readOnly = in.readBoolean();
                    layers[i].setReadOnly(readOnly);
                    byte flags = in.readByte();
                    // Flags byte example: 0x03 gives a printable layer with reversed polarity
                    // (setPolarity(false)); 0x00 gives non-printable with normal polarity.
                    boolean printable = (flags & FLAG_PRINTABLE) != 0;
                    boolean reversePolarity = (flags & FLAG_REVERSE_POLARITY) != 0;
                    layers[i].setPrintable(printable);
                    layers[i].setPolarity(!reversePolarity);

                }
                Messages.debugMsg("read in " + layerSetName + " active is " + activeLayerSet + " for page " + key.intValue());
                lsl.addElement(new LayerSet(layerSetName, layers));
            }

        } catch (IOException e) {
            // Pages read before the failure are still returned in the table.
            Messages.debugMsg("Error reading coordinate system table from Markup", e);
        }
        return result;
    }

    /**
     * @see #deserialize
     */
    @Override
    public byte[] serialize(Object o) {
        byte[] result = null;
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        ConvertedOutputStream dout = new ConvertedOutputStream(out, false);
        Hashtable layerSetTable = null;
        // Anything other than a Hashtable, including null, serializes to null instead of a byte
        // array.
        if (o != null && o instanceof Hashtable) {
            layerSetTable = (Hashtable) o;
        } else {
            return result;
        }
        // A table with no current markup, or the current markup's own table, first gets the live
        // layer sets for the active page; withCurrentLayerSets puts them into the given table
        // itself.
        if (currentMarkup == null ||
                (currentMarkup != null && currentMarkup.getUserData(USER_LAYERSET_KEY) == o))
            layerSetTable = withCurrentLayerSets(layerSetTable);
        try {
            dout.writeInt(layerSetTable.size());
            Enumeration keys = layerSetTable.keys();
            // Total layer set count over all pages is summed in the first pass, so the count can
            // be written ahead of the layer set records.
            int numLs = 0;
            while (keys.hasMoreElements()) {
                Integer page = (Integer) keys.nextElement();
                LayerSetList lsl = (LayerSetList) layerSetTable.get(page);
                dout.writeInt(page.intValue());
                MarkupEntityReader.writeString(dout, lsl.getName(), true);
                numLs += lsl.size();
            }
            dout.writeInt(numLs);
            keys = layerSetTable.keys();
            // Second enumeration need not match the first in order, because every layer set record
            // carries its own page number.
            while (keys.hasMoreElements()) {
                Integer page = (Integer) keys.nextElement();
                LayerSetList lsl = (LayerSetList) layerSetTable.get(page);
                for (int j = 0; j < lsl.size(); j++) {
                    LayerSet ls = (LayerSet) lsl.elementAt(j);
                    dout.writeInt(page.intValue());
                    MarkupEntityReader.writeString(dout, ls.getName(), true);
                    PAN_LAYER[] layers = ls.getLayers();
                    dout.writeShort(layers.length);
                    for (int i = 0; i < layers.length; i++) {
                        dout.writeInt((int) layers[i].getID());
                        MarkupEntityReader.writeString(dout, layers[i].getName(), true);
                        dout.writeInt(layers[i].getColor());
                        // State is reduced to a boolean, so any non-zero state reads back as 1.
                        dout.writeBoolean(layers[i].getState() != 0);
                        dout.writeBoolean(layers[i].getThawedState());
                        dout.writeBoolean(layers[i].isReadOnly());
                        byte flags = 0;
                        if (layers[i].isPrintable()) flags |= FLAG_PRINTABLE;
                        // A false polarity marks reversed polarity; deserialize inverts the bit
                        // back.
                        if (!layers[i].getPolarity()) flags |= FLAG_REVERSE_POLARITY;
                        dout.writeByte(flags);
                    }
                }
            }

        } catch (IOException e) {
            Messages.debugMsg("Error while writing out coordinate system user data", e);
        }
        result = out.toByteArray();
        return result;
    }

    /**
     * Bit values in the per-layer flags byte shared by serialize and deserialize.
     */
    private static final byte FLAG_PRINTABLE = 0x01;
    private static final byte FLAG_REVERSE_POLARITY = 0x02;

    /**
     * On event 12001, restores the layer sets captured for the active page
     * and stops listening for events.
     */
    public void onMarkupEvent(VueEvent event) {
        if (event.getEvent() == 12001) {
            Integer page = new Integer(frame.getActiveVueBean().getPage());
            LayerSetList oldMarkupList = (LayerSetList) layerSetsByPage.get(page);
            if (oldMarkupList != null) {
                // Custom sets from the current markup are cleared first, so only the snapshot's
                // sets remain registered.
                removeCustomLayerSets();
                applyLayerSets(frame.getActiveVueBean(), oldMarkupList);
            }
            // After this event the handler no longer reacts to any broadcaster.
            frame.getMarkupBroadcaster().removeMarkupEventListener(this);
            frame.getVueEventBroadcaster().removeMarkupListener(this);
            frame.getVueEventBroadcaster().removeFileListener(this);
            frame.getVueEventBroadcaster().removeViewListener(this);
        }
    }


    /**
     * Capture the user defined layer set and assign it to the user data on
     * that markup (if any).
     */
    public void onMarkupEvent(MarkupEvent event) {
        VueBean activeVueBean = frame.getActiveVueBean();
        Vue2DController c = activeVueBean.getController().get2DController();

        switch (event.getEvent()) {
            case 10:
            case 12:
                Markup markup = (Markup) event.getParameter();
                if (activeVueBean.isEcadPage()) {
                    if (currentMarkup != null) {
                        // Reselecting the current markup leaves the applied layer sets untouched.
                        if (markup == currentMarkup) break;
                        else removeCustomLayerSets();
                    }
                    if (markup != null) {
                        Object o = markup.getUserData(USER_LAYERSET_KEY);
                        // A markup without layer set data becomes current without applying any
                        // layer sets.
                        if (o == null || !(o instanceof Hashtable)) {
                            currentMarkup = markup;
                            break;
                        }
                        else {
                            Hashtable pageLayerSets = (Hashtable) o;
                            // A page missing from the table yields null, which makes
                            // applyLayerSets apply the "(Default)" set.
                            LayerSetList lsl = (LayerSetList) pageLayerSets.get(new Integer(activeVueBean.getPage()));
                            applyLayerSets(frame.getActiveVueBean(), lsl);
                        }
                    }
                }
                // Also reached on non-ECAD pages and for a null markup, so currentMarkup is always
                // updated; a null markup only clears the previous markup's custom sets.
                currentMarkup = markup;
                break;
            case 8:
                markup = (Markup) event.getParameter();
                currentMarkup = markup;
                if (activeVueBean.isEcadPage()) {
                    // A new markup gets a fresh table holding only the active page's captured
                    // sets, replacing any user data already under the key.
                    markup.setUserData(USER_LAYERSET_KEY, withCurrentLayerSets(null));
                }
                break;
        }

    }

    /**
     * True only if every layer name in the set matches the name of some LAYER entity; a null layer
     * array is false and an empty one is true. The entity list is enumerated again for each layer.
     */
    private static boolean layerSetApplicable(VueBean vuebean, LayerSet ls) {
        PAN_LAYER[] layers = ls.getLayers();
        if (layers == null) return false;
        Vue2DController vbc = vuebean.getController().get2DController();
        for (int i = 0; i < layers.length; i++) {
            String layerName = layers[i].getName();
            boolean found = false;
            Enumeration layerEntities = vbc.getEntities("LAYER");
            while (!found && layerEntities.hasMoreElements()) {
                Vue2DEntity e = (Vue2DEntity) layerEntities.nextElement();
                if (layerName.equals(e.getName())) found = true;
            }
            if (!found) return false;
        }
        return true;
    }

    /**
     * Applies the stored list for the bean's current page; a page without an entry falls back to
     * the default layer set.
     */
    public static void applyMarkupLayerSets(VueBean vuebean, Markup markup) {
        if (vuebean == null || !vuebean.isEcadPage() || markup == null) return;
        Object layerSetValue = markup.getUserData(USER_LAYERSET_KEY);
        if (!(layerSetValue instanceof Hashtable)) return;
        applyLayerSets(vuebean, (LayerSetList) ((Hashtable) layerSetValue).get(new Integer(vuebean.getPage())));
    }

    /**
     * A null list applies the "(Default)" set directly and skips setting a current set name.
     */
    private static void applyLayerSets(VueBean activeVueBean, LayerSetList ls) {
        if (ls == null) {
            applyDefaultLayerSet(activeVueBean);
            return;
        }
        Vue2DController c = activeVueBean.getController().get2DController();
        String currentLsName = ls.getName();
        LayerSetList setList = new LayerSetList(currentLsName);
        for (int i = 0; i < ls.size(); i++)
            setList.addElement(new LayerSet((LayerSet) ls.elementAt(i)));
        boolean customLayerApplied = false;
        for (int i = 0; i < setList.size(); i++) {
            LayerSet layerSet = (LayerSet) setList.elementAt(i);
            // Every set except "User Defined" is registered as a custom set, whether or not it is
            // applied.
            if (!layerSet.getName().equals("User Defined"))
                c.addCustomLayerSet(layerSet.getName(), layerSet.getLayers());
            // Example: a list named "Top" holding "Top" and "User Defined" registers "Top" and
            // applies it only if all its layers exist and differ from the bean's current state. If
            // several sets share the active name, each applicable one is applied in turn and the
            // last wins.
            if (layerSet.getName().equals(currentLsName) && layerSetApplicable(activeVueBean, layerSet)) {
                if (!layerSet.hasSameSettings(activeVueBean.getLayersState()))
                    c.applyLayerSet(layerSet);
                customLayerApplied = true;
            }
        }
        if (!customLayerApplied) {
            // This falls back to the built-in set of the same name. If none exists, no set is
            // applied.
            LayerSet layerSet = findLayerSet(activeVueBean, currentLsName);
            if (layerSet != null && !layerSet.hasSameSettings(activeVueBean.getLayersState()))
                c.applyLayerSet(layerSet);
        }
        // The current name is set even when no set was found or applied.
        c.setCurrentLayerSet(currentLsName);
        Messages.debugMsg("Applied layer set " + currentLsName);
    }

    public void onViewEvent(VueEvent event) {
        VueBean vb = frame.getActiveVueBean();
        if (event.getEvent() == 3023 && !vb.is3dPage()) {
            Vue2DController c = vb.getController().get2DController();
            c.getCurrentLayerSet();
            if (currentMarkup != null) {
                // A null entry is replaced by a new table from withCurrentLayerSets, which gets
                // the active page's captured sets only on an ECAD page.
                Hashtable layerSetsByPage = (Hashtable) currentMarkup.getUserData(USER_LAYERSET_KEY);
                currentMarkup.setUserData(USER_LAYERSET_KEY, withCurrentLayerSets(layerSetsByPage));
            }
        }

    }

    /**
     * When the event's source bean has a parent, reapplies the layer sets
     * stored in the current markup for the active page.
     */
    public void onFileEvent(VueEvent event) {
        VueBean activeVueBean = frame.getActiveVueBean();
        if (event.getEvent() == 18) {
            VueBean previousVB = ((VueBean) event.getSource());
            // A source bean without a parent ends handling here.
            if (previousVB.getParent() == null) return;
            int newPage = activeVueBean.getPage();
            if (currentMarkup != null) {
                Object markupUserData = currentMarkup.getUserData(USER_LAYERSET_KEY);
                if (markupUserData != null && markupUserData instanceof Hashtable) {
                    Hashtable table = (Hashtable) markupUserData;
                    LayerSetList perPageLSList = (LayerSetList) table.get(new Integer(newPage));
                    // Unlike a markup switch, a page with no stored list leaves the layer sets as
                    // they are instead of applying the default.
                    if (perPageLSList != null) applyLayerSets(frame.getActiveVueBean(), perPageLSList);
                }
            }
        }
    }

    /**
     * Removes all custom layer sets from the active 2D controller.
     */
    private void removeCustomLayerSets() {
        Vue2DController c = frame.getActiveVueBean().getController().get2DController();
        EntityCollector ec = new EntityCollector();
        ec.addType("LAYERSET");
        // Entities are gathered first and removed afterwards, so no removal happens during the
        // enumeration callback.
        c.getCustomEntities().enumEntities(ec);
        Vector v = ec.getEntities();
        for (int i = 0; i < v.size(); i++) {
            Vue2DEntity e = (Vue2DEntity) v.elementAt(i);
            c.removeCustomLayerSet(e.getName());
        }
    }

    /**
     * Returns the input unchanged on non-ECAD pages. Otherwise it puts the captured list for the
     * active page into the given table, or into a new one when the input is null. It leaves the
     * entry untouched when capture yields null.
     */
    private Hashtable withCurrentLayerSets(Hashtable layerSetsByPage) {
        VueBean vuebean = frame.getActiveVueBean();
        if (!vuebean.isEcadPage()) return layerSetsByPage;
        LayerSetList current = captureLayerSets();
        if (layerSetsByPage == null) layerSetsByPage = new Hashtable();
        if (current != null)
            layerSetsByPage.put(new Integer(vuebean.getPage()), current);
        return layerSetsByPage;
    }

    /**
     * Collects the custom layer sets of the active page into a list named after
     * the current layer set, skipping duplicates and default sets.
     */
    private LayerSetList captureLayerSets() {
        VueBean activeVueBean = frame.getActiveVueBean();
        if (!activeVueBean.isEcadPage()) return null;
        Vue2DController c = activeVueBean.getController().get2DController();
        EntityCollector ec = new EntityCollector();
        ec.addType("LAYERSET");
        c.getCustomEntities().enumEntities(ec);
        Vector v = ec.getEntities();
        Vector namesUsed = new Vector();
        String currentLayerSet = c.getCurrentLayerSet();
        // Without a current layer set name nothing is captured, and callers keep the page's
        // existing entry.
        if (currentLayerSet == null) return null;
        LayerSetList layers = new LayerSetList(currentLayerSet);
        for (int i = 0; i < v.size(); i++) {
            Vue2DEntity e = (Vue2DEntity) v.elementAt(i);
            String lsName = e.getName();
            PAN_LAYER[] ls;
            // The placeholder entity stands for the live layer state, stored under the current
            // set's name.
            if (lsName.equals(CURRENT_LAYERSET_ENTITY)) {
                ls = activeVueBean.getLayersState();
                lsName = currentLayerSet;
            } else ls = c.getCustomLayerSet(lsName).getLayers();
            // First occurrence of a name wins. Example: entities "_CURRENT_LAYERSET_" and "Top"
            // with current set "Top" keep only the live state under "Top". Any name containing
            // "(Default)" is skipped.
            if (!namesUsed.contains(lsName) && lsName.indexOf("(Default)") < 0) {
                namesUsed.addElement(lsName);
                layers.addElement(new LayerSet(lsName, ls));
            }

        }
        return layers;
    }

    private static void applyDefaultLayerSet(VueBean activeVueBean) {
        LayerSet defaultLS = defaultLayerSet(activeVueBean);
        if (defaultLS == null) return;
        // Arrays.equals compares elements with equals, so the state is replaced only when some
        // layer differs.
        if (!Arrays.equals(activeVueBean.getLayersState(), defaultLS.getLayers())) {
            activeVueBean.setLayersState(defaultLS.getLayers());
        }
    }

    private LayerSet currentDefaultLayerSet() {
        return defaultLayerSet(frame.getActiveVueBean());
    }

    /**
     * Get the default layer set from the current bean and return it or null.
     */
    private static LayerSet defaultLayerSet(VueBean bean) {
        return findLayerSet(bean, "(Default)");
    }

    /**
     * Find a particular named layer set by its name.
     */
    private static LayerSet findLayerSet(VueBean bean, String name) {
        Vue2DController c = bean.getController().get2DController();
        EntityCollector ec = new EntityCollector();
        ec.addType("LAYERSET");
        // Searches all LAYERSET entities of the controller, not only custom ones, and returns the
        // first exact name match.
        c.enumEntities(ec);
        Vector v = ec.getEntities();
        if (v != null) {
            for (int i = 0; i < v.size(); i++) {
                Vue2DEntity e = (Vue2DEntity) v.elementAt(i);
                String lsName = e.getName();
                if (lsName.equals(name)) {
                    return c.getLayerSet(lsName);
                }
            }
        }
        return null;
    }

    /**
     * Enumeration callback that accumulates every entity passed to nextEntity; types added with
     * addType are reported through getNumTypes and getType.
     */
    private static class EntityCollector implements Vue2DEntityEnumerator {
        Vector entities, types;

        public EntityCollector() {
            entities = new Vector();
            types = new Vector();
        }

        public int getNumTypes() {
            // Reports -1 rather than 0 when no type has been added.
            return types.size() > 0 ? types.size() : -1;
        }

        public void addType(String type) {
            types.addElement(type);
        }

        public String getType(int index) {
            return (String) types.elementAt(index);
        }

        public int getNumEntities(String s) {
            return -1;
        }

        public String getEntityName(String s, int i) {
            return null;
        }

        public void nextEntity(Vue2DEntity next) {
            entities.addElement(next);
        }

        /**
         * The live vector is returned, so entities collected later appear in it too.
         */
        public Vector getEntities() {
            return entities;
        }
    }

    /**
     * A list of Layer Sets.
     */
    public static class LayerSetList extends Vector {
        private String name;

        public LayerSetList(String name) {
            this.name = name;
            // The constructor rejects a null name; setName does no such check.
            if (this.name == null) throw new IllegalArgumentException();
        }

        public void setName(String s) {
            name = s;
        }

        public String getName() {
            return name;
        }
    }
}
