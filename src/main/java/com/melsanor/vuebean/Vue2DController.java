/*
 * Routes 2D view operations to the Vue2DModel of the current page, or of a requested page,
 * reaching it each time through the VueBeanController, its VueBean and that bean's document.
 * Beyond plain delegation it keeps layer sets as text attributes on LAYERSET entities, runs text
 * searches that can wrap across pages, retries design rule checks after restoring the document,
 * and exports a bill of material as CSV or as a zipped PDX XML package. The design-wide methods
 * walk the schematic pages of the design that holds the current page and load those pages on
 * demand. The only stored state is the controller reference, so every call acts on whichever page
 * is current at that moment, and currentModel throws IllegalStateException when that page is not
 * 2D.
 */
package com.melsanor.vuebean;

import com.melsanor.core.DRCRequest;
import com.melsanor.core.DRCViolation;
import com.melsanor.core.LayerSet;
import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.Vec2DMinimumDistance;
import com.melsanor.core.Vec2DShowEntity;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvue2d.EDADesignInfo;
import com.melsanor.jvue2d.Vue2DCustomEntities;
import com.melsanor.jvue2d.Vue2DDesignRuleChecker;
import com.melsanor.jvue2d.Vue2DEntity;
import com.melsanor.jvue2d.Vue2DEntityDefinition;
import com.melsanor.jvue2d.Vue2DEntityDefinitionEnumerator;
import com.melsanor.jvue2d.Vue2DEntityEnumerator;
import com.melsanor.jvue2d.Vue2DHighlight;
import com.melsanor.jvue2d.Vue2DModel;
import com.melsanor.jvue2d.Vue2DSelector;
import com.melsanor.jvue2d.Vue2DSnap;
import com.melsanor.model.Layer;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.Document2;
import com.melsanor.model.DocumentControl;
import com.melsanor.model.BandListView;
import com.melsanor.util.Messages;
import com.melsanor.util.StringUtil;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Calendar;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * This class houses the VueBean2D functionality.
 */
public class Vue2DController {

    // initialisation
    Vue2DController(VueBeanController controller) {
        // A null controller is rejected here because every method reaches the bean and document
        // through it, so a missing one would otherwise fail later with a NullPointerException.
        if (controller == null)
            throw new IllegalArgumentException("NULL VueBeanController");

        vueBeanController = controller;
    }  // Vue2DController()

    public boolean enumEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator) {
        // Like the other one-line delegates below, this resolves the model from the current page
        // on every call, so results follow page changes and an IllegalStateException propagates
        // when that page is not 2D.
        return currentModel().enumEntityDefinitions(enumerator);
    }    // enumEntityDefinitions

    public Enumeration getEntityDefinitions() {
        return currentModel().getEntityDefinitions();
    }  // getEntityDefinitions

    public Vue2DEntityDefinition getEntityDefinition(String nm) {
        return currentModel().getEntityDefinition(nm);
    }  // getEntityDefinition

    public boolean enumEntities(Vue2DEntityEnumerator enumerator) {
        return currentModel().enumEntities(enumerator);
    }   // enumEntities

    public Enumeration getEntities(String nm) {
        return currentModel().getEntities(nm);
    }   // getEntities

    public Vue2DEntity getEntity(int layerId) {
        return currentModel().getEntity(layerId);
    }    //getEntity

    public Vue2DEntity getEntity(String defName, String entName) {
        return currentModel().getEntity(defName, entName);
    }    //getEntity

    public Vue2DSelector getSelector() {
        return currentModel().getSelector();
    }  // getSelector

    public Vue2DHighlight getHighlight() {
        return currentModel().getHighlight();
    }  // getHighlight

    public Vue2DSnap getSnap() {
        return currentModel().getSnap();
    }  // getSnap

    public Vue2DDesignRuleChecker getDesignRuleChecker() {
        return currentModel().getDesignRuleChecker();
    }  // getDesignRuleChecker

    public final void simplifyModel(PAN_CtlReleaseData releaseData) {
        try {
            // Simplification goes to the document control, not the page model; a remote failure is
            // only reported through Messages, so the caller gets no sign that it failed.
            getVueBean().getDocument3().getDocumentControl().simplifyModel(releaseData);
        }
        catch (VueRemoteException e) {
            Messages.error("Exception while simplifying model.", e);
        }
    }

    /**
     * Builds a LayerSet from a LAYERSET entity of the current model. Defaults are type 1, no
     * extents and flip -1, and applyLayerSet reads -1 as leaving the flip unchanged. Returns null
     * when no entity has that name.
     */
    public LayerSet getLayerSet(final String name) {
        Vue2DEntity layerSetEnt = currentModel().getEntity("LAYERSET", name);
        if (layerSetEnt == null)
            return null;

        // Both attributes are cast to String, so an entity that stores another type there throws
        // ClassCastException.
        String layerMods = (String) layerSetEnt.getAttribute(LAYER_MODIFIERS_KEY);
        String lsetMods = (String) layerSetEnt.getAttribute(LAYERSET_MODIFIERS_KEY);

        PAN_LAYER[] layers = parseLayers(layerMods);
        int lsetType = 1;
        PAN_CtlRange extents = null;
        int flip = -1;

        if (lsetMods != null) {
            // The whole modifier text is lowercased before parsing, so keys and values compare in
            // lower case and "Partial" or "XY" still match.
            Map parsedMods = StringUtil.parseKeyValues(lsetMods.toLowerCase());
            String type = (String)parsedMods.get("layersettype");
            // Only "partial" selects type 2; a missing or different type keeps type 1.
            if ("partial".equals(type))
                lsetType = 2;

            String flipStr = (String)parsedMods.get("flip");
            if (flipStr != null) {
                // Maps none, x, y and xy to 0 to 3; any other text leaves flip at -1.
                if (flipStr.equals("none"))
                    flip = 0;
                else if (flipStr.equals("x"))
                    flip = 1;
                else if (flipStr.equals("y"))
                    flip = 2;
                else if (flipStr.equals("xy"))
                    flip = 3;
            }

            String extStr = (String)parsedMods.get("range");
            if (extStr != null) {
                // The range needs exactly four comma-separated numbers in the order xMin, yMax,
                // xMax, yMin. For example "0,100,200,10" gives x from 0 to 200 and y from 10 to
                // 100.
                StringTokenizer tokener = new StringTokenizer(extStr, ",");
                int tokens = tokener.countTokens();
                if (tokens != 4)
                    throw new IllegalArgumentException("Wrong layer set extents format");

                // A token that is not a number makes Double.parseDouble throw
                // NumberFormatException, which propagates to the caller.
                double xMin = Double.parseDouble(tokener.nextToken());
                double yMax = Double.parseDouble(tokener.nextToken());
                double xMax = Double.parseDouble(tokener.nextToken());
                double yMin = Double.parseDouble(tokener.nextToken());

                // PAN_CtlRange takes its arguments as xMin, yMin, xMax, yMax, so the tokens are
                // reordered here.
                extents = new PAN_CtlRange(xMin, yMin, xMax, yMax);
            }
        }  // if lsetMods != null

        // layers is null when parseLayers met a layer name the model lacks; applyLayerSet then
        // leaves layer states alone and applies only extents and flip.
        return new LayerSet(name, layers, lsetType, extents, flip);
    }   // getLayerSet

    public Vue2DCustomEntities getCustomEntities() {
        return currentModel().getCustomEntities();
    }   // getCustomEntities

    public String getCurrentLayerSet() {
        // The current layer set name lives in custom entities under a reserved LAYERSET entry
        // whose single attribute holds the name; null means none has been recorded.
        Vue2DCustomEntities ents = getCustomEntities();
        Vue2DEntity curLayEnt = ents.getEntity("LAYERSET", CURRENT_LAYERSET_KEY);
        if (curLayEnt == null)
            return null;

        return (String)curLayEnt.getAttribute(CURRENT_LAYERSET_NAME_KEY);
    }   // getCurrentLayerSet

    public void setCurrentLayerSet(String layerSetName) {
        Vue2DCustomEntities ents = getCustomEntities();

        Hashtable attrs = new Hashtable(1);
        attrs.put(CURRENT_LAYERSET_NAME_KEY, layerSetName);
        // Writes the name into the same reserved entry that getCurrentLayerSet reads.
        ents.addEntity("LAYERSET", CURRENT_LAYERSET_KEY, attrs);
    }   // setCurrentLayerSet

    public void addCustomLayerSet(String name, PAN_LAYER[] layers) {
        // Serialises with layersToString, the same tab and comma text that parseLayers reads back.
        // Only layer modifiers are stored, so a custom set has no type, extents or flip.
        String layerMods = layersToString(layers);

        Hashtable attrs = new Hashtable();
        attrs.put(LAYER_MODIFIERS_KEY, layerMods);

        Vue2DCustomEntities ents = getCustomEntities();
        ents.addEntity("LAYERSET", name, attrs);
    }  //addCustomLayerSet

    public void removeCustomLayerSet(String name) {
        getCustomEntities().removeEntity("LAYERSET", name);
    }   // removeCustomLayerSet

    /**
     *  Return the custom layer set object or null if does not exist.
     */
    public LayerSet getCustomLayerSet(String name) {
        // The reserved entry holds the current set's name, not layers, so it is never returned as
        // a layer set.
        if (CURRENT_LAYERSET_KEY.equals(name))
            return null;

        Vue2DCustomEntities ents = getCustomEntities();
        Vue2DEntity layerSetEnt = ents.getEntity("LAYERSET", name);

        LayerSet lset = null;

        if (layerSetEnt != null) {
            String layerMods = (String) layerSetEnt.getAttribute(LAYER_MODIFIERS_KEY);
            // Layers are resolved against the current model's LAYER entities; if any named layer
            // is missing, the LayerSet gets null layers.
            PAN_LAYER[] layers = parseLayers(layerMods);
            lset = new LayerSet(name, layers);
        }

        return lset;
    }   //getCustomLayerSet

    public void applyLayerSet(LayerSet lset) {
        PAN_LAYER[] layers = lset.getLayers();

        if (layers != null) {
            // A full set replaces every layer state. A partial set is merged into the current
            // states, which are written back only when applyPartialSettings returns true.
            if (!lset.isPartial())
                getVueBean().setLayersState(layers);
            else {
                PAN_LAYER[] curLayers = getVueBean().getLayersState();
                if (lset.applyPartialSettings(curLayers))
                    getVueBean().setLayersState(curLayers);
            }
        }   // if layers != null

        // Extents and flip are applied after the layer states and only when the set carries them.
        PAN_CtlRange extents = lset.getExtents();
        if (extents != null)
            getVueBean().setViewExtents(extents);

        // -1 marks a set that does not specify a flip.
        if (lset.getFlip() != -1)
            getVueBean().setFlip(lset.getFlip());
    }   // applyLayerSet

    /**
     * Parses one layer per newline-separated line. An empty string gives a zero-length array, and
     * the first line whose layer is not in the current model makes the whole result null.
     */
    private PAN_LAYER[] parseLayers(String layerMods) {
        Vector layers = new Vector();

        StringTokenizer tokener = new StringTokenizer(layerMods, "\n");

        while (tokener.hasMoreTokens()) {
            String layerText = tokener.nextToken();
            PAN_LAYER layer = parseLayer(layerText);
            if (layer == null)
                return null;

            layers.addElement(layer);
        }   // while tokens left

        PAN_LAYER[] result = new PAN_LAYER[layers.size()];
        layers.copyInto(result);

        return result;
    }   // parseLayers

    /**
     * Line format is "name<TAB>V=T,P=F,C=255,pol=positive". Defaults come from the LAYER entity
     * and the text then overrides them; for an entity with colour 7, "Top<TAB>V=Toggle" keeps
     * colour 7 and sets state 2.
     */
    private PAN_LAYER parseLayer(String layerText) {
        String name = null;
        StringTokenizer lineTokener = new StringTokenizer(layerText, "\t");

        if (lineTokener.hasMoreTokens())
            name = lineTokener.nextToken();

        Vue2DEntity layerEnt = getEntity("LAYER", name);
        if (layerEnt == null)
            return null;

        // VISIBILITY, PRINTABLE and COLOUR are cast without a check, so they must exist as Boolean
        // and Integer; POLARITY is optional and defaults to positive.
        int visibility = ((Boolean) layerEnt.getAttribute("VISIBILITY")).booleanValue() ? 1 : 0;
        boolean printable = ((Boolean) layerEnt.getAttribute("PRINTABLE")).booleanValue();
        int color = ((Integer) layerEnt.getAttribute("COLOUR")).intValue();
        Object polObj = layerEnt.getAttribute("POLARITY");
        boolean positive = true;
        if (polObj != null)
            positive = ((Boolean) polObj).booleanValue();

        if (lineTokener.hasMoreTokens()) {
            // Both '=' and ',' are delimiters, so tokens alternate between key and value.
            StringTokenizer paramTokener = new StringTokenizer(lineTokener.nextToken(), "=,");

            while (paramTokener.hasMoreTokens()) {
                String param = paramTokener.nextToken();
                String val = paramTokener.nextToken();

                if (param.equals("V")) {
                    // The value 2 comes only from "Toggle" in the text; entity attributes give
                    // only 0 or 1.
                    if (val.equalsIgnoreCase("Toggle"))
                        visibility = 2;
                    else
                        visibility = val.equals("T") ? 1 : 0;
                }
                else if (param.equals("P"))
                    printable = val.equals("T");
                else if (param.equals("C"))
                    color = (new Long(val)).intValue();
                else if (param.equals("pol"))
                    positive = val.equals("positive");
            }   // while params left

        }   // if layerEnt has attributes

        PAN_LAYER pan_layer = new PAN_LAYER();
        pan_layer.setName(name);
        // The ID is looked up by name in the bean's current layer states, not taken from the
        // entity.
        pan_layer.setID(findLayerId(pan_layer));
        pan_layer.setState((byte)visibility);
        pan_layer.setPrintable(printable);
        pan_layer.setColor(color);
        pan_layer.setPolarity(positive);

        return pan_layer;
    }   // parseLayer

    /**
     * Linear scan that returns the ID of the first layer state with the same name, or -1 when none
     * matches or there are no states.
     */
    private long findLayerId(PAN_LAYER layer) {
        PAN_LAYER[] layers = getVueBean().getLayersState();

        if (layers != null) {
            long id = -1;
            for (int i = 0; i < layers.length; i++)
                if (layer.getName().equals(layers[i].getName())) {
                    id = layers[i].getID();
                    break;
                }

            return id;
        }   // if layers != null
        else
            return -1;
    }   // findLayerId

    private String layersToString(PAN_LAYER[] layers) {
        String result = "";

        // Every layer line ends with "\n", including the last; parseLayers ignores the empty
        // trailing segment because StringTokenizer skips empty tokens.
        for (int i = 0; i < layers.length; i++)
            result += layerToString(layers[i]) + "\n";

        return result;
    }   // layersToString

    private String layerToString(PAN_LAYER layer) {
        String name = layer.getName();
        // Only state 1 is written as visible, so a state of 2 is saved as V=F and does not survive
        // a save and reload.
        int visibility = layer.getState() == 1 ? 1 : 0;
        boolean printable = layer.isPrintable();
        int color = layer.getColor();
        boolean positive = layer.getPolarity();

        String result = name + "\t";

        // For example a visible, non-printing layer "Top" with colour 255 gives
        // "Top<TAB>V=T,P=F,C=255,pol=positive".
        result += "V=" + (visibility != 0 ? "T" : "F") + ",";
        result += "P=" + (printable ? "T" : "F") + ",";
        result += "C=" + color + ",";
        result += "pol=" + (positive ? "positive" : "negative");

        return result;
    }   // layerToString

    public Vec2DMinimumDistance getMinimumDistance(Vec2DMinimumDistance filter) {
        return currentModel().getMinimumDistance(filter);
    }

    public double getMinAcuteAngle(String whichEntities) {
        return currentModel().getMinAcuteAngle(whichEntities);
    }

    public void setEntityAttributes(String[] entTypes, Hashtable[] attrs) {
        currentModel().setEntityAttributes(entTypes, attrs);
    }

    public void forceEntityListLoad(String[] entTypeWhitelist) {
        try {
            // An IllegalStateException, including the one currentModel throws for a non-2D page,
            // asks the controller to restore the document and is not rethrown.
            currentModel().forceEntityListLoad(entTypeWhitelist);
        } catch (IllegalStateException e) {
            vueBeanController.notifyAndRestoreDoc(null);
        }
    }   // forceEntityListLoad

    public void search(PAN_CtlSearchInfo info, List matches) {
        Vue2DModel model = currentModel();
        // Only band-list models can search; for other models the method returns without touching
        // info or matches.
        if (model instanceof BandListView) {
            BandListView blModel = (BandListView) model;

            if (!blModel.isBandListLoaded()) {
                // -1 found shapes marks that the band list was not loaded yet, as distinct from
                // zero matches.
                info.setNumFoundShapes(-1);
                return;
            }

            blModel.findAllText(info, matches);
        }
    }

    PAN_CtlSearchInfo doSearch(PAN_CtlSearchInfo info) {
        // With all-pages search the walk goes through searchPages; otherwise the current model is
        // cast to BandListView, which throws ClassCastException for any other model.
        if (getVueBean().isSearchAllPages())
            return searchPages(info);
        else
            return ((BandListView) currentModel()).findNextText(info);
    }

    /**
     * Searches page by page from the start page, wrapping at either end, until a match is
     * accepted, the walk comes back to the start page without one, or info is canceled. Returns
     * null on cancel or interruption.
     */
    private PAN_CtlSearchInfo searchPages(PAN_CtlSearchInfo info) {
        PAN_CtlSearchInfo result = null;

        int numPages = getVueBean().getDocument3().getPageCount();
        int startPage = info.getStartPos().getPage();
        // A start page outside 1..numPages falls back to the current page, with the caret reset to
        // its start.
        if (startPage <= 0 || startPage > numPages) {
            startPage = getVueBean().getDocument3().getCurrentPageNumber();
            info.setStartPos(new PAN_CtlCaretPos(startPage, 1, 0));
        }

        int initStartPage = startPage;  // this is page that we used to start first search
        boolean downward = info.isDownward();

        boolean end = false;
        boolean moved = false;
        do {
            // save current search position because we'll be changing it on every iteration
            PAN_CtlCaretPos searchPos = info.getStartPos();

            Vue2DController cntrl = getVueBean().getController().get2DController();
            BandListView pageView = (BandListView) cntrl.modelForPage(startPage);
            try {
                // Blocks until the page's band list is available; an interrupt marks the search
                // canceled and returns null at once.
                pageView.awaitBandList();
            }
            catch (InterruptedException e) {
                info.setCanceled(true);
                return null;
            }

            result = pageView.findNextText(info);
            if (result.isFound()) {
                PAN_CtlCaretPos foundPos = result.getFoundPos();
                // Rejects a match on the wrong side of the caret. Going down, a match at offset 20
                // with the saved mark at 50 is dropped and the walk moves on. Back on the start
                // page it searches from offset 0, which is how matches before the original caret
                // are found after wrapping.
                if (
                    downward && searchPos.getMarkOffset() > foundPos.getOffset() ||
                    !downward && searchPos.getOffset() < foundPos.getMarkOffset())
                {
                    result.setFound(false);
                }
            }
            else {
                // if we have already moved and search returned us
                // back to the page where we started then end search
                if (moved && startPage == initStartPage) {
                    end = true;  // no more HERE
                }
            }

            // no match?
            if (!result.isFound() && !end) {
                moved = true;
                startPage = nextPage(startPage, numPages, downward);
                // Downward searches start at offset 0 of the next page and upward ones at
                // Integer.MAX_VALUE, so the whole page is covered from the proper end.
                int offset = downward ? 0 : Integer.MAX_VALUE;
                info.setStartPos(new PAN_CtlCaretPos(startPage, 1, offset));
            }
        } while (!result.isFound() && !end && !info.isCanceled());

        // Cancellation can be set on info during findNextText, and then any result is discarded.
        if (info.isCanceled())
            result = null;

        return result;
    }   // searchPages

    /**
     * Pages are 1-based and wrap around. With 5 pages, moving down from 5 gives 1 and moving up
     * from 1 gives 5.
     */
    private static int nextPage(int curPage, int numPages, boolean downward) {
        if (downward) {
            if (++curPage > numPages)
                return 1;
        }
        else {
            if (--curPage <= 0)
                return numPages;
        }

        return curPage;
    }   // nextPage

    public int[] linkHitTest(final PAN_LINK[] links, final PAN_Rectangle hitRect, final boolean linkOnly) {
        Vue2DModel model = currentModel();
        // Hyperlink hit testing exists only for band-list models; any other model gives null.
        if (model instanceof BandListView)
            return ((BandListView)model).getHyperlinkHits(links, hitRect, linkOnly);
        else
            return null;
    }   // linkHitTest

    public PAN_Rectangle getHyperLinkBounds(int linkId, PAN_Rectangle hitRect) {
        Vue2DModel model = currentModel();
        // As in linkHitTest, only band-list models give bounds; others give null.
        if (model instanceof BandListView)
            return ((BandListView)model).getHyperlinkBounds(linkId, hitRect);
        else
            return null;
    }

    /**
     * Helper methods that manage access to  2D view entity manipulation operations
     */

    private Vue2DModel currentModel() {
        // The page model must be a Vue2DModel. Otherwise IllegalStateException is thrown, which
        // forceEntityListLoad and getDesignRuleViolations catch to trigger a document restore.
        Layer layer = getVueBean().getDocument3().getCurrentPage().getPageModel();
        if (layer != null && layer instanceof Vue2DModel)
            return (Vue2DModel) layer;
        else
            throw new IllegalStateException("Current page is not 2D");
    }

    private Vue2DModel modelForPage(int page) {
        // The current page goes through currentModel and keeps its 2D check.
        if (page == getVueBean().getPage())
            return currentModel();

        // deal with a page that is not currently loaded
        Document2 doc = getVueBean().getDocument3();
        DocumentPage docPage = doc.getPage(page);

        // A page not yet in the document is loaded and reloaded on demand. A remote failure is
        // reported and a document restore is requested, after which the method returns null when
        // the page is still absent.
        if (docPage == null) {
            try {
                doc.loadPage(page);
                doc.getPage(page).reload(false);
            }
            catch (VueRemoteException e) {
                Messages.error("Page load error", e);
                getVueBean().getController().notifyAndRestoreDoc(e);
            }
        }

        docPage = doc.getPage(page);
        // Cast without a check, so a loaded page whose model is not 2D throws ClassCastException.
        if (docPage != null)
            return (Vue2DModel) docPage.getPageModel();
        else
            return null;
    }   // modelForPage

    /**
     * END Helper methods
     */

    private final VueBean getVueBean() {
        // Resolved through the controller on every call rather than cached, so it always reflects
        // the controller's current bean.
        return vueBeanController.getVueBean();
    }

    private final DocumentControl getDocumentModel() {
        return getVueBean().getDocument3().getDocumentControl();
    }

    public void releaseCachedData(int cacheId) {
        currentModel().releaseCachedData(cacheId);
    }   // releaseCachedData

    public DRCViolation[] getDRCViolationDetails(DRCViolation[] violations) {
        // Null input gives null without a remote call; a remote failure is reported and also gives
        // null.
        if (violations != null) {
            try {
                return getDocumentModel().getDRCViolationDetails(violations);
            }
            catch (VueRemoteException e) {
                Messages.error("Exception while get violation entities.", e);
            }
        }
        return null;
    }   // getDRCViolationDetails

    /**
     * This method allows the client to run a design rule check / get the existing
     * design rule violations.
     *
     * @param request   The design rule check / violation search request.
     * @param listener  The callback object to track the search progress.
     * @return An array of violations.
     */
    public DRCViolation[] getDesignRuleViolations(DRCRequest request, TaskProgressListener listener) {
        DRCViolation[] violations = null;

        // Up to two attempts. An IllegalStateException, such as a non-2D current page, triggers a
        // document restore before the retry, and null is returned if both attempts fail.
        int attempt = 0;  // we try two times to run DRC
        int maxAttempts = 2;
        while (attempt++ < maxAttempts) {
            try {
                Vue2DDesignRuleChecker drc = getDesignRuleChecker();
                violations = drc.getViolations(request, listener);
                // Leaves the loop on the first successful call so the violations are not computed
                // twice.
                break;
            }
            catch (IllegalStateException e) {
                vueBeanController.notifyAndRestoreDoc(null);
            }
        }   // while attempt

        return violations;
    }   // getDesignRuleViolations

    public void setHighlight(Vec2DShowEntity[] ents) {
        try {
            // Every exception, remote or otherwise, is discarded, so a failed highlight call
            // reports nothing.
            getDocumentModel().setHighlight(ents);
        }
        catch (Exception e) {
        }
    }

    /**
     * Writes the BOM to the file path given as targetDir and returns true only after the writer
     * has been closed. The format name is case-insensitive, and the rows come either from bomObj
     * or are built here.
     */
    public boolean exportBOM(
        String targetDir,
        String exportType,
        String[] attributes,
        boolean resolveTokens,
        Object[] bomObj)
    {
        boolean success = false;

        // A blank path or type returns false with no message; only an unknown format is reported.
        if (targetDir == null || targetDir.trim().equals(""))
            return false;

        if (exportType == null || exportType.trim().equals(""))
            return false;

        exportType = exportType.toLowerCase();
        boolean csv = exportType.equals("csv");
        boolean pdx = exportType.equals("pdx");

        if (!csv && !pdx) {
            Messages.error("Unrecognized export format");
            return success;
        }

        // At least one attribute name is needed, since rows are built from and keyed by them.
        if (attributes == null || attributes.length == 0)
            return false;

        if (bomObj == null) {
            // Resolving tokens asks the document control for a sorted BOM; otherwise rows are
            // grouped locally from the component instances.
            if (resolveTokens)
                bomObj = generateBOM(attributes, true);
            else
                bomObj = collectBomRows(attributes);
        }

        // generateBOM gives null after a remote failure, which ends the export here.
        if (bomObj == null) {
            Messages.error("Cannot generate bill of material.");
            return success;
        }

        PrintWriter out = null;
        try {
            FileOutputStream fos = new FileOutputStream(targetDir);
            OutputStreamWriter osw = null;
            ZipOutputStream zos = null;

            // PDX output is a zip holding one UTF-8 entry named pdx.xml. CSV goes straight to the
            // file in the platform's default charset.
            if (pdx) {
                zos = new ZipOutputStream(fos);
                zos.putNextEntry(new ZipEntry("pdx.xml"));
                osw = new OutputStreamWriter(zos, "UTF-8");
            }
            else
                osw = new OutputStreamWriter(fos);

            BufferedWriter bw = new BufferedWriter(osw);
            out = new PrintWriter(bw);

            if (pdx)
                writePdx(bomObj, out, attributes);
            else
                writeCsv(bomObj, out, attributes);

            // The entry is closed before the writer, and closing the writer then closes the
            // buffered writer, the zip stream and the file beneath it.
            if (zos != null)
                zos.closeEntry();

            out.close();

            success = true;
        }
        catch (IOException e) {
            // When the file cannot be opened, out is still null and nothing is closed; success
            // stays false either way.
            Messages.error("Exception while export EDA bill of material.", e);
            if (out != null)
                out.close();
        }

        return success;
    }   // exportBOM

    /**
     * Groups "Component Instance" entities that have at least one non-empty resolved value among
     * the chosen attributes; instances with all of them empty are left out. Rows follow the order
     * in which each group was first seen.
     */
    private Object[] collectBomRows(String[] attributeNames) {
        Enumeration compInstances = getEntities("Component Instance");
        Vector entGroups = new Vector();
        while (compInstances.hasMoreElements()) {
            Vue2DEntity instance = (Vue2DEntity)compInstances.nextElement();
            for (int i = 0; i < attributeNames.length; i++) {
                Object attrValue = instance.getResolvedAttribute(attributeNames[i]);
                if (attrValue != null && !attrValue.toString().equals("")) {
                    groupEntity(entGroups, instance, attributeNames);
                    break;
                }   // if got attribute value
            }   // for attributeNames
        }   // while compInstances.hasMoreElements

        Object[] bom = new Object[entGroups.size()];
        for (int i = 0; i < bom.length; i++) {
            Vector entGroup = (Vector) entGroups.elementAt(i);
            bom[i] = buildBomRow(entGroup, attributeNames);
        }   // for bom.length

        return bom;
    }   // collectBomRows

    /**
     * Adds the entity to the first group whose first member matches every chosen attribute, unless
     * its RefDes repeats one already there. For example R1 and R2 both with 10k/0603 share a
     * group, and a second R1 with the same values is dropped. No match starts a new group.
     */
    private void groupEntity(Vector entityGroups, Vue2DEntity entity, String[] attributeNames) {
        boolean gotIt = false;
        for (int i = 0; i < entityGroups.size(); i++) {
            Vector entityGroup = (Vector) entityGroups.elementAt(i);
            Vue2DEntity testEnt = (Vue2DEntity) entityGroup.elementAt(0);

            if (sameAttributes(testEnt, entity, attributeNames)) {
                // check if we have duplicate ref. designator
                boolean refDesDup = false;
                for (int j = 0; j < entityGroup.size(); j++) {
                    testEnt = (Vue2DEntity) entityGroup.elementAt(j);
                    if (sameRefDes(entity, testEnt)) {
                        refDesDup = true;
                        break;
                    }
                }   // for entityGroup.size()

                if (!refDesDup)
                    entityGroup.addElement(entity);

                // A duplicate still counts as placed, so it never opens a group of its own.
                gotIt = true;
                break;
            }   // if attributes are the same
        }   // for entityGroups.size()

        if (!gotIt) {
            Vector entityGroup = new Vector();
            entityGroup.addElement(entity);
            entityGroups.addElement(entityGroup);
        }
    }   // groupEntity

    private boolean sameAttributes(Vue2DEntity ent1, Vue2DEntity ent2, String[] attributeNames) {
        // Comparison is per attribute through hasSameAttribute, and the first difference ends it.
        for (int i = 0; i < attributeNames.length; i++)
            if (!ent1.hasSameAttribute(ent2, attributeNames[i]))
                return false;

        return true;
    }   // sameAttributes

    private boolean sameRefDes(Vue2DEntity ent1, Vue2DEntity ent2) {
        final String refAttr = "RefDes";

        Object refDes1 = ent1.getResolvedAttribute(refAttr);
        Object refDes2 = ent2.getResolvedAttribute(refAttr);

        // Two missing designators count as equal, so a group keeps at most one instance with no
        // RefDes.
        if (refDes1 == null && refDes2 == null)
            return true;
        else if (refDes1 != null && refDes2 != null)
            return refDes1.toString().equals(refDes2.toString());

        return false;
    }   // sameRefDes

    /**
     * A row is a two-element array: [0] holds the attribute values of the group's first member, in
     * attributeNames order, and [1] holds one RefDes per member. The writers use the length of [1]
     * as the quantity.
     */
    private Object[] buildBomRow(Vector entityGroup, String[] attributeNames) {
        Object[] bomRow = new Object[2];
        Vue2DEntity testEnt = (Vue2DEntity) entityGroup.elementAt(0);

        Object[] bomAttr = new Object[attributeNames.length];
        for (int i = 0; i < attributeNames.length; i++)
            bomAttr[i] = testEnt.getResolvedAttribute(attributeNames[i]);

        bomRow[0] = bomAttr;

        String[] refDes = new String[entityGroup.size()];
        for (int i = 0; i < entityGroup.size(); i++) {
            testEnt = (Vue2DEntity) entityGroup.elementAt(i);
            // The resolved RefDes is cast to String, so any other type there throws
            // ClassCastException.
            refDes[i] = (String) testEnt.getResolvedAttribute("RefDes");
        }

        bomRow[1] = refDes;

        return bomRow;
    }   // buildBomRow

    /**
     * Reserved entity name for the current-layer-set entry; getCustomLayerSet refuses it.
     */
    private static final String CURRENT_LAYERSET_KEY = "_CURRENT_LAYERSET_";
    private static final String CURRENT_LAYERSET_NAME_KEY = "_CURRENT_LAYERSET_NAME_";
    /**
     * Attribute holding the newline-separated per-layer text that parseLayers reads and
     * layersToString writes.
     */
    private static final String LAYER_MODIFIERS_KEY = "LAYERMODIFIERS";
    /**
     * Attribute holding the key=value layer set options: type, flip and range.
     */
    private static final String LAYERSET_MODIFIERS_KEY = "LAYERSETMODIFIERS";

    private static String padNumber(int number, int digits) {
        // Left-pads with zeros up to digits characters and leaves longer values unchanged, so (7,
        // 4) gives "0007" and (12345, 4) gives "12345".
        String s = String.valueOf(number);
        while (s.length() < digits)
            s = "0" + s;

        return s;
    }   // padNumber

    private static String generateUuid() {
        // Five dash-joined groups of four random digits, each 0000 to 9999, for example
        // "0427-9031-0005-1200-7788".
        String result = padNumber((int)(Math.random() * 10000), 4);
        result += "-" + padNumber((int)(Math.random() * 10000), 4);
        result += "-" + padNumber((int)(Math.random() * 10000), 4);
        result += "-" + padNumber((int)(Math.random() * 10000), 4);
        result += "-" + padNumber((int)(Math.random() * 10000), 4);

        return result;
    }   // generateUuid

    private static String formatTimestamp(Calendar cal) {
        /*
        date and time in {yyyy}-{mm}-{dd} {hh}:{mm}:{ss} format
        */

        String result = padNumber(cal.get(Calendar.YEAR), 4);
        // Calendar.MONTH counts from 0, so January's 0 becomes "01".
        result += "-" + padNumber(cal.get(Calendar.MONTH) + 1, 2);
        result += "-" + padNumber(cal.get(Calendar.DAY_OF_MONTH), 2);
        // HOUR_OF_DAY is the 24-hour field, so the timestamp has no AM/PM part.
        result += " " + padNumber(cal.get(Calendar.HOUR_OF_DAY), 2);
        result += ":" + padNumber(cal.get(Calendar.MINUTE), 2);
        result += ":" + padNumber(cal.get(Calendar.SECOND), 2);

        return result;
    }   // formatTimestamp

    private static String generateBillOfMaterialId() {
        // Two random digits, a dash and four random digits, for example "07-0123".
        String result = padNumber((int)(Math.random() * 100), 2);
        result += "-" + padNumber((int)(Math.random() * 10000), 4);
        return result;
    }   // generateBillOfMaterialId

    private static String generateItemUniqueId() {
        // "ITEM.-" followed by 8 and then 7 zero-padded random digits, 15 digits in all.
        String result = "ITEM.-" + padNumber((int)(Math.random() * 100000000), 8);
        result += padNumber((int)(Math.random() * 10000000), 7);
        return result;
    }   // generateItemUniqueId

    private String downloadPdxDtd() {
        String strDtd = null;
        try {
            // The DTD bytes are decoded with the platform default charset. On failure the error is
            // reported and null is returned, and writePdx then leaves the DTD out.
            byte[] dtd = getVueBean().getServerControl().sessionDownloadServerFile("pdx.dtd", null);
            strDtd = new String(dtd);
        }
        catch (VueRemoteException e) {
            Messages.error("Failed to download pdx.dtd from server", e);
        }
        return strDtd;
    }  // downloadPdxDtd

    /**
     * Writes the XML declaration, the DTD text as is, the package root and a top-level Item whose
     * BillOfMaterial lists one item per row. Each row then gets its own non-top-level Item
     * carrying its attribute values. The indent string grows by two spaces per nesting level and
     * is cut back by substring on each close.
     */
    private void writePdx(Object[] bom, PrintWriter out, String[] attributeNames) {
        String indent = "";

        String line = "<?xml version='1.0' encoding='UTF-8'?>";
        writeLine(out, line, indent.length());

        String dtd = downloadPdxDtd();
        if (dtd != null)
            out.print(dtd);

        line = "<?pdx_version 1.0?>";
        writeLine(out, line, indent.length());

        line = "<ProductDataeXchangePackage";
        writeLine(out, line, indent.length());

        // The root tag's attributes go on their own indented lines, and the tag closes with '>' on
        // the identifier line.
        indent += "  ";

        String timestamp = formatTimestamp(Calendar.getInstance());

        line = "thisDocumentGenerationDateTime='" + timestamp + "'";
        writeLine(out, line, indent.length());

        line = "thisDocumentModificationDateTime='" + timestamp + "'";
        writeLine(out, line, indent.length());

        line = "thisDocumentIdentifier='" + generateUuid() + "'>";
        writeLine(out, line, indent.length());

        line = "<Items>";
        writeLine(out, line, indent.length());

        indent += "  ";

        line = "<Item isTopLevel='Yes'";
        writeLine(out, line, indent.length());

        indent += "  ";

        line = "itemIdentifier='" + generateBillOfMaterialId() + "'";
        writeLine(out, line, indent.length());

        line = "itemUniqueIdentifier='" + generateItemUniqueId() + "'>";
        writeLine(out, line, indent.length());

        line = "<BillOfMaterial>";
        writeLine(out, line, indent.length());

        indent += "  ";

        // Identifiers are kept by row index so the second loop can give each row's Item the same
        // identifiers its BillOfMaterialItem got in the first loop.
        Hashtable idList = new Hashtable();
        Hashtable uniqueIdList = new Hashtable();

        for (int i = 0; i < bom.length; i++) {
            Object[] bomRow = (Object[]) bom[i];
            Object[] refDes = (Object[]) bomRow[1];

            String id = generateBillOfMaterialId();
            String uniqueId = generateItemUniqueId();

            idList.put(new Integer(i), id);
            uniqueIdList.put(new Integer(i), uniqueId);

            line = "<BillOfMaterialItem";
            writeLine(out, line, indent.length());

            indent += "  ";

            line = "billOfMaterialItemIdentifier='" + id + "'";
            writeLine(out, line, indent.length());

            line = "billOfMaterialItemUniqueIdentifier='" + uniqueId + "'";
            writeLine(out, line, indent.length());

            // The quantity is the number of reference designators in the group.
            line = "itemQuantity='" + refDes.length + "'>";
            writeLine(out, line, indent.length());

            line = "<ReferenceDesignators>";
            writeLine(out, line, indent.length());

            indent += "  ";

            for (int k = 0; k < refDes.length; k++) {
                line = "<ReferenceDesignator referenceDesignatorName='" + escapeXml(String.valueOf(refDes[k])) + "'/>";
                writeLine(out, line, indent.length());
            }

            // Each cut removes exactly the two spaces added for the matching open tag, so opens
            // and closes must stay paired.
            indent = indent.substring(0, indent.length() - 2);

            line = "</ReferenceDesignators>";
            writeLine(out, line, indent.length());

            indent = indent.substring(0, indent.length() - 2);

            line = "</BillOfMaterialItem>";
            writeLine(out, line, indent.length());
        }   // for bom

        indent = indent.substring(0, indent.length() - 2);

        line = "</BillOfMaterial>";
        writeLine(out, line, indent.length());

        indent = indent.substring(0, indent.length() - 2);

        line = "</Item>";
        writeLine(out, line, indent.length());

        // write attributes

        for (int i = 0; i < bom.length; i++) {
            Object[] bomRow = (Object[]) bom[i];
            Object[] attr = (Object[]) bomRow[0];

            line = "<Item isTopLevel='No'";
            writeLine(out, line, indent.length());

            indent += "  ";

            String id = (String) idList.get(new Integer(i));
            String uniqueId = (String) uniqueIdList.get(new Integer(i));

            line = "itemIdentifier='" + id + "'";
            writeLine(out, line, indent.length());

            line = "itemUniqueIdentifier='" + uniqueId + "'";
            writeLine(out, line, indent.length());

            // build description from attribute values

            String description = "";
            // Joins the non-empty values with ", ", so values 10k and 0603 give "10k, 0603".
            for (int j = 0; j < attributeNames.length; j++) {
                String val = attr[j] != null ? attr[j].toString() : "";
                if (val.length() > 0) {
                    if (j > 0)
                        description += ", ";

                    description += val;
                }
            }   // for attributeNames

            line = "description='" + escapeXml(description) + "'>";
            writeLine(out, line, indent.length());

            // Fixed group label under which every chosen attribute is listed.
            line = "<AdditionalAttributes groupLabel='Melsanor'>";
            writeLine(out, line, indent.length());

            indent += "  ";

            // Every chosen attribute is written, empty ones as value=''.
            for (int j = 0; j < attributeNames.length; j++) {
                line = "<AdditionalAttribute name='" + escapeXml(String.valueOf(attributeNames[j])) + "' value='"
                        + escapeXml(String.valueOf(attr[j] != null ? attr[j] : "")) + "'/>";
                writeLine(out, line, indent.length());
            }   // for attributeNames.length

            indent = indent.substring(0, indent.length() - 2);

            line = "</AdditionalAttributes>";
            writeLine(out, line, indent.length());

            indent = indent.substring(0, indent.length() - 2);

            line = "</Item>";
            writeLine(out, line, indent.length());
        }   // for bom

        indent = indent.substring(0, indent.length() - 2);

        line = "</Items>";
        writeLine(out, line, indent.length());

        indent = indent.substring(0, indent.length() - 2);

        line = "</ProductDataeXchangePackage>";
        writeLine(out, line, indent.length());

        out.flush();
    }   // writePdx

    private void writeLine(PrintWriter out, String line, int len) {
        // Prepends len spaces, where callers pass the current indent's length.
        for (int i = 0; i < len; i++)
            line = " " + line;

        out.println(line);
    }   // writeLine

    // escapes characters that would break a quoted XML attribute value
    private static String escapeXml(String text) {
        // For example A&B's becomes A&amp;B&apos;s, which is safe inside either quote style.
        StringBuffer sb = new StringBuffer(text.length());
        for (int i = 0; i < text.length(); i++) {
            char ch = text.charAt(i);
            switch (ch) {
                case '&':
                    sb.append("&amp;");
                    break;
                case '<':
                    sb.append("&lt;");
                    break;
                case '>':
                    sb.append("&gt;");
                    break;
                case '\'':
                    sb.append("&apos;");
                    break;
                case '"':
                    sb.append("&quot;");
                    break;
                default:
                    sb.append(ch);
            }
        }
        return sb.toString();
    }   // escapeXml

    /**
     * The header is "Count," then each attribute name, then "RefDes". With attributes
     * Value,Package a row 10k/0603 holding R1 and R2 gives "2,10k,0603,R1 R2".
     */
    private void writeCsv(Object[] bom, PrintWriter out, String[] attributeNames) {
        String header = "Count,";
        for (int i = 0; i < attributeNames.length; i++)
            header += attributeNames[i] + ",";

        header += "RefDes";

        out.println(header);

        for (int i = 0; i < bom.length; i++) {
            Object[] row = (Object[]) bom[i];
            Object[] attr = (Object[]) row[0];
            Object[] refDes = (Object[]) row[1];

            String line = "" + refDes.length + ",";
            for (int j = 0; j < attr.length; j++) {
                if (attr[j] != null) {
                    // Points are written as "(x)(y)" without a comma, and any other value that
                    // contains a comma is wrapped in double quotes so it stays in one column.
                    if (attr[j] instanceof PAN_CtlPoint) {
                        PAN_CtlPoint coord = (PAN_CtlPoint) attr[j];
                        line += "(" + coord.x + ")(" + coord.y + "),";
                    }
                    else if (attr[j].toString().indexOf(',') != -1)
                        line += "\"" + attr[j] + "\",";
                    else
                        line += attr[j] + ",";
                }
                else
                    line += ",";
            }

            // Designators are space-separated in one trailing column, and null ones are skipped.
            for (int j = 0; j < refDes.length; j++)
                if (refDes[j] != null)
                    line += refDes[j] + (j == refDes.length - 1 ? "" : " ");

            out.println(line);
        }

        out.flush();

    }   // writeCsv

    public Object[] getBOMAttributes(boolean resolveTokens) {
        Object[] res = null;
        try {
            // The progress listener is created for the document's original URL. A remote failure
            // triggers a document restore and returns null.
            String host = vueBeanController.getVueBean().getDocID().getOriginalUrl();
            TaskProgressListener tpl = vueBeanController.createResultsListener(host);
            res = getDocumentModel().getBomAttributes(resolveTokens, tpl);
        }
        catch (VueRemoteException ex) {
            vueBeanController.notifyAndRestoreDoc(ex);
        }
        return res;
    }   // getBOMAttributes

    public Object[] generateBOM(String[] attributeNames, boolean sorted) {
        // Unsorted requests are built locally from component instances; sorted ones are built
        // remotely by the document control.
        if (!sorted) {
            return collectBomRows(attributeNames);
        }

        Object[] bom = null;
        try {
            String host = vueBeanController.getVueBean().getDocID().getOriginalUrl();
            TaskProgressListener tpl = vueBeanController.createResultsListener(host);
            bom = getDocumentModel().getBom(attributeNames, sorted, tpl);
            // An empty remote result becomes an empty array, so null means only that the remote
            // call failed.
            if (bom == null) {
                bom = new Object[0];
            }
        }
        catch (VueRemoteException ex) {
            vueBeanController.notifyAndRestoreDoc(ex);
        }
        return bom;
    }   // generateBOM

    public Enumeration getEntityDefinitions(int page) {
        // Uses modelForPage, so the page may be loaded on demand.
        return modelForPage(page).getEntityDefinitions();
    }    // getEntityDefinitions

    /**
     * Lazily walks the entity definitions of every schematic page in the current design, loading
     * each page when it is reached. The page list is captured once, when the enumeration is
     * created.
     */
    public Enumeration getDesignEntityDefinitions() {
        // getCurrDesignSchPages can return null, which these walks treat as no pages.
        final int[] currDesignSchPages = pagesOrEmpty(getCurrDesignSchPages());
        return new Enumeration() {
            private Object nextEnt = null;
            private int curPage = 0;
            private Enumeration entDefs = null;

            public boolean hasMoreElements() {
                // hasMoreElements prefetches the next element into nextEnt, so repeated calls do
                // not advance, and nextElement returns it and clears it. Calling nextElement
                // without hasMoreElements first gives null.
                for (; nextEnt == null; ) {
                    // Moves through pages until one gives a non-null enumeration.
                    for (; entDefs == null && curPage < currDesignSchPages.length; ) {
                        entDefs = modelForPage(currDesignSchPages[curPage++]).getEntityDefinitions();
                    }
                    // Still null here means every page has been used up.
                    if (entDefs == null)
                        break;

                    // if we get here we have current page enumeration
                    if (entDefs.hasMoreElements()) {
                        nextEnt = (Vue2DEntityDefinition) entDefs.nextElement();
                    }
                    else {
                        // current page enumeration is exhausted,
                        // let it be recreated on the next call to this
                        // function
                        entDefs = null;
                    }
                }

                return nextEnt != null;
            }   // hasMoreElements

            public Object nextElement() {
                Object r = nextEnt;
                nextEnt = null;
                return r;
            }
        };
    }   // getDesignEntityDefinitions

    public Vue2DEntityDefinition getDesignEntityDefinition(String name) {
        // Pages are searched in design order, and the first one defining the name wins.
        Vue2DEntityDefinition entDef = null;

        final int[] currDesignSchPages = pagesOrEmpty(getCurrDesignSchPages());
        for (int i = 0; i < currDesignSchPages.length; i++) {
            entDef = modelForPage(currDesignSchPages[i]).getEntityDefinition(name);
            if (entDef != null)
                break;
        }

        return entDef;
    }   // getDesignEntityDefinition

    public boolean enumDesignEntityDefinitions(Vue2DEntityDefinitionEnumerator enumerator) {
        final int[] currDesignSchPages = pagesOrEmpty(getCurrDesignSchPages());
        boolean result = true;
        // Every page is visited even after a false result, because the non-short-circuit & is
        // used. The result is true only if all pages report true.
        for (int i = 0; i < currDesignSchPages.length; i++) {
            Vue2DModel pageModel = modelForPage(currDesignSchPages[i]);
            boolean pageResult = pageModel.enumEntityDefinitions(enumerator);
            result = result & pageResult;
        }

        return result;
    }   // enumDesignEntityDefinitions

    /**
     * Same prefetching walk as getDesignEntityDefinitions, but a page is skipped when
     * getEntitiesOnPage gives null.
     */
    public Enumeration getDesignEntities(final String entTypeName) {
        final int[] currDesignSchPages = pagesOrEmpty(getCurrDesignSchPages());
        return new Enumeration() {
            private Object nextEnt = null;
            private int curPage = 0;
            private Enumeration pageEnts = null;

            public boolean hasMoreElements() {
                for (; nextEnt == null; ) {
                    for (; pageEnts == null && curPage < currDesignSchPages.length; ) {
                        pageEnts = getEntitiesOnPage(currDesignSchPages[curPage++], entTypeName);
                    }
                    if (pageEnts == null)
                        break;

                    // if we get here we have current page enumeration
                    if (pageEnts.hasMoreElements()) {
                        nextEnt = pageEnts.nextElement();
                    }
                    else {
                        // current page enumeration is exhausted,
                        // let it be recreated on the next call to this
                        // function
                        pageEnts = null;
                    }
                }

                return nextEnt != null;
            }   // hasMoreElements

            public Object nextElement() {
                Object r = nextEnt;
                nextEnt = null;
                return r;
            }
        };
    }   // getDesignEntities

    private Enumeration getEntitiesOnPage(int page, String entityType) {
        Vue2DModel model = modelForPage(page);
        // Null when the page does not define the type, which the design walk treats as no
        // entities.
        if (model.getEntityDefinition(entityType) == null)
            return null;
        // The current page goes through getEntities on the current model.
        if (page == getVueBean().getPage())
            return getEntities(entityType);

        Enumeration entities = model.getEntities(entityType);
        // A page without a loaded entity list is reloaded, but this call still returns null, so
        // that page contributes nothing to the current walk.
        if (entities == null)
            getVueBean().getDocument3().getPage(page).reload(false);

        return entities;
    }   // getEntitiesOnPage

    public void forceEntityListLoad(int page, String[] entTypes) {
        // The current page uses the whitelist overload with its restore-on-error handling.
        if (getVueBean().getPage() == page) {
            forceEntityListLoad(entTypes);
            return;
        }

        Vue2DModel model = modelForPage(page);
        boolean loaded = true;
        // Only types the page defines are checked, and a single missing list is enough to reload
        // the page once.
        for (int i = 0; i < entTypes.length; i++) {
            if (model.getEntityDefinition(entTypes[i]) != null)
                if (model.getEntities(entTypes[i]) == null)
                    loaded = false;
        }

        if (!loaded) {
            getVueBean().getDocument3().getPage(page).reload(false);
        }
    }   // forceEntityListLoad

    public boolean enumDesignEntities(Vue2DEntityEnumerator enumerator) {
        final int[] currDesignSchPages = pagesOrEmpty(getCurrDesignSchPages());
        boolean result = true;
        for (int i = 0; i < currDesignSchPages.length; i++) {
            Vue2DModel model = modelForPage(currDesignSchPages[i]);
            boolean pageResult = true;
            int curPage = getVueBean().getPage();
            // The current page is enumerated through enumEntities; for other pages a false result
            // triggers a reload of that page.
            if (currDesignSchPages[i] == curPage) {
                pageResult = enumEntities(enumerator);
            }
            else {
                pageResult = model.enumEntities(enumerator);
                if (!pageResult)
                    getVueBean().getDocument3().getPage(currDesignSchPages[i]).reload(false);
            }

            // Uses the non-short-circuit & so all pages are enumerated, giving true only if each
            // page succeeded.
            result = result & pageResult;
        }

        return result;
    }   // enumDesignEntities

    /**
     * Returns the schematic page numbers of the design that contains the current page, or null
     * when there is no design info or no design lists that page. The break leaves only the inner
     * loop, so if several designs list the page, the last one wins.
     */
    public int[] getCurrDesignSchPages() {
        int curPage = getVueBean().getPage();
        EDADesignInfo designInfo = getVueBean().getDocument3().getEDADesignInfo();
        if (designInfo == null)
            return null;

        Enumeration designEn = designInfo.getDesigns();
        int[] designSchPages = null;
        while (designEn.hasMoreElements()) {
            EDADesignInfo.Design design = (EDADesignInfo.Design) designEn.nextElement();
            int[] schPagesCounts = design.getSchematicPages();
            if (schPagesCounts == null)
                continue;
            for (int i = 0; i < schPagesCounts.length; i++)
                if (schPagesCounts[i] == curPage) {
                    designSchPages = schPagesCounts;
                    break;
                }
        }

        return designSchPages;
    }   // getCurrDesignSchPages

    private static int[] pagesOrEmpty(int[] pages) {
        // Lets the design walks loop over zero pages instead of checking for null.
        return pages != null ? pages : new int[0];
    }   // pagesOrEmpty

    /**
     * The only field. Everything else is looked up through it on each call.
     */
    private final VueBeanController vueBeanController;
}   // class Vue2DController
