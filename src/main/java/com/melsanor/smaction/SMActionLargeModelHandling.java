/*
 * A menu action opens and closes a non-modal profiler dialog that shows level-of-detail data for
 * the current 3D page and its selected entities. The dialog's table rows come from the
 * controller's selector, widened to include descendants. Each cell is read live from the page's
 * StrategyManager view tree, so every repaint shows current values. Model events refresh the
 * dialog while it is showing. Its buttons export the data as CSV or request top-resolution
 * geometry for the selection. The shared state is the open dialog reference and the profile flag;
 * addViewToContext must run first, because it sets the flag that the later calls read.
 */
package com.melsanor.smaction;

import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.geom3d.CompositeGeometry;
import com.melsanor.geom3d.GeomCounts;
import com.melsanor.geom3d.GeomSurface;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CSortableTableModel;
import com.melsanor.gui.CSplitPane;
import com.melsanor.gui.CTable;
import com.melsanor.gui.GUIFactory;
import com.melsanor.jvue3d.EntityFilter;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.jvue3d.strategy.RenderOptions2;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.jvue3d.strategy.ViewNode;
import com.melsanor.jvue3d.strategy.ViewTree;
import com.melsanor.util.Resources;
import com.melsanor.vueaction.VueActionMultiMenu;
import com.melsanor.vuebean.Vue3DController;
import com.melsanor.vuebean.event.VueModelEvent;
import com.melsanor.vueframe.VueFrame;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FileDialog;
import java.awt.event.ActionEvent;
import java.awt.event.WindowEvent;
import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.JTable;
import javax.swing.ListSelectionModel;

/*
 * Command for Large Model Handling option (profiler).
 */
public class SMActionLargeModelHandling extends VueActionMultiMenu
{
    /**
     * Read from the user profile on each addViewToContext call; removeViewFromContext and
     * onModelEvent reuse the last value read.
     */
    private boolean profileEnabled = false;
    /**
     * The one open dialog, or null. choiceAction toggles it, and onDialogClosing clears it so the
     * next choice builds a fresh dialog.
     */
    private ProfilerDialog reportDialog = null;

    /**
     * Column indexes shared by the table model, the row builders and COLUMN_NAMES; each value must
     * equal the position of its header in COLUMN_NAMES below.
     */
    private final static int COL_NAME = 0;
    private final static int COL_ID = 1;
    private final static int COL_GID = 2;
    private final static int COL_TYPE = 3;
    private final static int COL_LEVEL = 4;
    private final static int COL_PRIORITY = 5;
    private final static int COL_PREFERRED_RES = 6;
    private final static int COL_TARGET_RES = 7;
    private final static int COL_CURRENT_RES = 8;
    private final static int COL_LOADED_RES = 9;
    private final static int COL_MAX_RES = 10;
    private final static int COL_MIN_RES = 11;
    private final static int COL_NUM_VERTICES = 12;
    private final static int COL_RESOLUTIONS = 13;

    final static private String[] COLUMN_NAMES = new String[] {
        "Name",
        "ID",
        "GID",
        "Type",
        "Level",
        "Priority",
        "Preferred Res",
        "Target Res",
        "Current Res",
        "Loaded Res",
        "Max Res",
        "Min Res",
        "Num Vertices",
        "Resolutions",
    };

    //--------------------------------
    // Constructors and intializer
    //--------------------------------

    public SMActionLargeModelHandling()
    {
        // A single choice key, so choiceAction ignores its index and always toggles the dialog.
        super(null, null, new String [] { "LMH_PROFILER" }, null); 
        setModelListener(true);
    }

    //--------------------------------
    // VueActionMultiMenu implementation
    //--------------------------------

    public void addViewToContext(Object view, String str)
    {
        // Option defaults to true when absent; when false a null view is registered, so the action
        // is not attached to the view. The incoming string is dropped and null is passed instead.
        profileEnabled = getProfile().getBoolean("Options", "ProfileLMH", true);
        super.addViewToContext(profileEnabled ? view : null, null);
    }

    public void removeViewFromContext(Object view)
    {
        // Mirrors addViewToContext: if profiling was off at add time, null is removed, matching
        // the null that was added.
        super.removeViewFromContext(profileEnabled ? view : null);
    }

    public void choiceAction(int ndx)
    {
        // The first call creates, registers, shows and fills the dialog; the next call closes it
        // and drops the reference, so one menu choice acts as an on/off toggle.
        if (reportDialog == null) {
            reportDialog = new ProfilerDialog(getFrame());
            addDialogListener(reportDialog);
            reportDialog.show();
            reportDialog.setTitle(Resources.loadString("AV_LONGNAME", "VueFrame"));
            reportDialog.refreshReport();
        } else {
            // The reference is cleared right after close so a later choice creates a new dialog
            // instead of reusing a closed one.
            reportDialog.close();
            reportDialog = null;
        }
    }

    //--------------------------------
    // Dialog callback
    //--------------------------------

    protected void onDialogClosing()
    {
        // Called when the user closes the window directly, keeping reportDialog null so
        // choiceAction does not try to close it again.
        reportDialog = null;
    }

    //--------------------------------
    // VueModelListener implementation
    //--------------------------------

    public void onModelEvent(VueModelEvent evt)
    {
        // Refresh only when profiling is on, the current page is 3D and the dialog exists and is
        // visible; otherwise model events are ignored.
        if (profileEnabled && getPerformer().is3dPage()) {
            if (reportDialog != null && reportDialog.isShowing())
                reportDialog.refreshReport();
        }
    }

    //--------------------------------
    // Private
    //--------------------------------

    private Object[][] getRows(VueEntity[] ent)
    {
        // A selection whose first element is the page entity produces no rows at all; e.g. [page,
        // partA] gives an empty array, and so does a null input.
        if (ent != null && ent[0] == getPageEntity())
            ent = null;
        int rowCount = (ent == null ? 0 : ent.length);
        Object[][] rows = new Object[rowCount][];
        for (int i = 0; i < rowCount; i++) 
            rows[i] = getRowValues(ent[i]);
        return rows;
    }

    /**
     * Builds a whole row at once from the entity and its ViewNode, using the same getters as
     * getCellValue, indexed by the COL_ constants.
     */
    private Object[] getRowValues(VueEntity ent)
    {
        ViewTree tree = getProfilerStrategy().getTree();
        RenderOptions2 options = getProfilerStrategy().getSettings2();
        // Assumes the tree holds a node for the entity; every level-based column below reads from
        // it.
        ViewNode node = tree.getNode(ent);

        Object[] row = new Object[COLUMN_NAMES.length];

        row[COL_NAME] = ent.toString();
        row[COL_ID] = new Integer(ent.getID());
        row[COL_GID] = (ent.getGeometry() == null ? new Integer(-1) : new Integer(ent.getGeometry().getTypeCode()));
        row[COL_TYPE] = getEntityTypeName(ent);
        row[COL_LEVEL] = "  " + new Integer(node.getTargetLevel()) + " / " + new Integer(node.getLevelCount());
        row[COL_PRIORITY] = new Integer((int)node.getProjectedArea());
        row[COL_PREFERRED_RES] = new Integer(node.getPriorityLevel());
        row[COL_TARGET_RES] = new Integer(node.getLodLevel());
        row[COL_CURRENT_RES] = new Integer(node.getResolvedLevel());
        row[COL_LOADED_RES] = new Integer(node.getMinLevel());
        row[COL_MAX_RES] = new Integer(node.getMaxLevel());
        row[COL_MIN_RES] = new Integer(node.getDefaultLevel());
        row[COL_NUM_VERTICES] = new Integer(getResolutionCount(node));
        StringBuffer sbuf = new StringBuffer();
        // Joins levels 1 through 5 with commas, e.g. "12, 40, 90, 200, 500"; index 0 is never
        // read.
        for (int i = 1; i <= 5; i++) {
            if (i > 1)
                sbuf.append(", ");
            sbuf.append(node.getLevelAt(i));
        }
        row[COL_RESOLUTIONS] = sbuf.toString();
        return row;
    }

    /**
     * Computes one cell on demand for the table model, so sorting and repainting always see the
     * tree's current state rather than a snapshot.
     */
    private Object getCellValue(VueEntity ent, int column)
    {
        ViewTree tree = getProfilerStrategy().getTree();
        RenderOptions2 options = getProfilerStrategy().getSettings2();
        ViewNode node = tree.getNode(ent);
        switch (column) {
        case COL_NAME:
            return ent.toString();
        case COL_ID:
            return new Integer(ent.getID());
        case COL_GID :
            return (ent.getGeometry() == null ? new Integer(-1) : new Integer(ent.getGeometry().getTypeCode()));
        case COL_TYPE:
            return getEntityTypeName(ent);
        case COL_LEVEL:
            return "" + new Integer(node.getTargetLevel()) + " / " + new Integer(node.getLevelCount());
        case COL_PRIORITY:
            return new Integer((int)node.getProjectedArea());
        case COL_PREFERRED_RES:
            return new Integer(node.getPriorityLevel());
        case COL_TARGET_RES:
            return new Integer(node.getLodLevel());
        case COL_CURRENT_RES:
            return new Integer(node.getResolvedLevel());
        case COL_LOADED_RES:
            return new Integer(node.getMinLevel());
        case COL_MAX_RES:
            return new Integer(node.getMaxLevel());
        case COL_MIN_RES:
            return new Integer(node.getDefaultLevel());
        case COL_NUM_VERTICES:
            return new Integer(getResolutionCount(node));
        case COL_RESOLUTIONS:
            {
                StringBuffer sbuf = new StringBuffer();
                for (int i = 1; i <= 5; i++) {
                    if (i > 1)
                        sbuf.append(", ");
                    sbuf.append(node.getLevelAt(i));
                }
                return sbuf.toString();
            }
        }
        // Reached only for a column index outside 0..13.
        return "?";
    }

    /**
     * Writes one CSV block for an entity and, when subLevel is set, recurses into its children;
     * count drives how often the row header is repeated.
     */
    private void writeEntityCsv(VueEntity ent, PrintWriter pw, boolean subLevel, int count)
    {
        ViewTree tree = getProfilerStrategy().getTree();
        RenderOptions2 options = getProfilerStrategy().getSettings2();
        // The page entity gets a summary block instead: a header line, one line of tree totals and
        // render options, then two blank lines.
        if (ent == getPageEntity()) {
            // The decrement lets children of the page start at 0, so the first child prints a
            // header; e.g. count 0 becomes -1, and the first child receives ++count = 0.
            count--;
            pw.println("Name, ID, Type, PrefRes, CurRes, LoadedRes, MaxRes, Num Nodes, Loaded Nodes, Mesh Nodes, WireNodes, PMI Nodes, " +
                                    "Frame Budget, Transfer Rate, Tri-Strip, Min Polys, Max Polys, MemMaxSize, MaxDownload, FrameRate");

            pw.print("Page");
            pw.print("," + getPageEntity().getID());
            pw.print("," + getEntityTypeName(ent));
            pw.print("," + tree.getVisibleCount());
            pw.print("," + tree.getTotalCount());
            pw.print("," + tree.getHitCount());
            pw.print("," + tree.getExpectedCount());
            // Total nodes is the sum of the mesh, wire and PMI node counts, the same sum the info
            // panel shows.
            pw.print("," + (tree.getNodeCount() + tree.getType6Count() + tree.getType5Count()));
            pw.print("," + tree.getDrawnCount());
            pw.print("," + tree.getNodeCount());
            pw.print("," + tree.getType6Count());
            pw.print("," + tree.getType5Count());
            pw.print("," + options.getLodCap());
            pw.print("," + options.getLodOverride());
            pw.print("," + options.getTriStripMinPolygons());
            pw.print("," + options.getMinPolygonRequest());
            pw.print("," + options.getMaxPolygonRequest());
            pw.print("," + options.getMemoryMaxSize());
            pw.print("," + options.getMaxDownloadTime());
            pw.print("," + options.getPreferredFrameRate());
            pw.println();
            pw.println();
        } else {
            // A header line precedes every entity whose count is a multiple of 30, e.g. counts 0,
            // 30 and 60; a top-level call with count 0 always starts with a header.
            if ((count % 30) == 0) {
                pw.println();
                pw.println("Name, ID, GID, Type, Level, Priority, PrefRes, TargtRes, CurRes, LoadRes, MaxRes, MinRes, Res1, Res2, Res3, Res4, Res5");
            }

            ViewNode node = tree.getNode(ent);
        
            pw.print(ent.toString());
            pw.print("," + ent.getID());
            pw.print("," + (ent.getGeometry() != null ? ent.getGeometry().getTypeCode() : -1));
            pw.print("," + getEntityTypeName(ent));
            // Level is written as "target of count", e.g. "2 of 5".
            pw.print("," + node.getTargetLevel() + " of " + node.getLevelCount());
            pw.print("," + (int)node.getProjectedArea());
            pw.print("," + node.getPriorityLevel());
            pw.print("," + node.getLodLevel());
            pw.print("," + node.getResolvedLevel());
            pw.print("," + node.getMinLevel());
            pw.print("," + node.getMaxLevel());
            pw.print("," + node.getDefaultLevel());
            pw.println();
        }
        // Children receive count+1, count+2 and so on from the parent's count, which is passed by
        // value; each child's subtree numbers its own descendants from its own count.
        if (subLevel && ent.getChildCount() > 0) {
            VueEntity[] children = ent.getChildren();
            for (int i = 0; i < children.length; i++)
                writeEntityCsv(children[i], pw, subLevel, ++count);
        }
    }

    private Vue3DController getVue3DController()
    {
        // Every lookup of the page entity, the selector and the strategies goes through this
        // chain, so it needs an active performer with a 3D controller.
        return getPerformer().getController().get3DController();
    }

    private VueEntity getPageEntity()
    {
        return getVue3DController().getVueEntity();
    }

    private int getResolutionCount(ViewNode node)
    {
        GeometryEntity ge = node.getEntity().getGeometry();
        // Returns 0 for entities without geometry or with selectable geometry; otherwise the
        // geometry's level. The table shows it in the Num Vertices column.
        return (ge == null || ge.isSelectable() ? 0 : ge.getLevel());
    }

    private StrategyManager getProfilerStrategy()
    {
        // Casts the page entity to VueModelBase, so the tree and render settings are only
        // reachable when the page entity is of that type.
        return ((VueModelBase)getPageEntity()).getStrategies();
    }

    private VueEntity getSelectedEntity()
    {
        VueEntity[] sel = getVue3DController().getSelector().get();
        // Falls back to the page entity when nothing is selected.
        return sel != null && sel.length > 0 ? sel[0] : getPageEntity();
    }

    private VueEntity[] getSelectedEntities(final boolean geomOnly)
    {
        // A null selection is returned as null, which the table model shows as zero rows; an empty
        // selection yields an empty array.
        VueEntity[] sel = getVue3DController().getSelector().get();
        if (sel != null) {
            Vector ents = new Vector();
            for (int i = 0; i < sel.length; i++) {
                if (!geomOnly || sel[i].getGeometry() != null)
                    ents.addElement(sel[i]);
                // The filter accepts everything, so each selected entity is followed by all its
                // descendants. An entity that is both selected and a descendant of another
                // selected entity is added twice.
                VueEntity[] childs = sel[i].getDescendants(new EntityFilter() {
                                                           public boolean ok(VueEntity ent) { return true; } });
                for (int k = 0; childs != null && k < childs.length; k++) {
                    if (!geomOnly || childs[k].getGeometry() != null)
                        ents.addElement(childs[k]);
                }
            }
            // The Vector is copied into a fresh array, so the caller's array never aliases the
            // collection.
            sel = new VueEntity[ents.size()];
            ents.copyInto(sel);
        }
        return sel;
    }

    private String getEntityTypeName(VueEntity ent)
    {
        // Maps the entity type code to a label used in the table and the CSV; any code outside
        // 1..9 gives the default label.
        switch (ent.getType()) {
        case 1:
            return "Sheet";
        case 2:
            return "Assembly";
        case 3:
            return "Part";
        case 4:
            // A geometry whose sub-type count is 4 is treated as a CompositeGeometry and described
            // by its child surfaces. This branch assumes the geometry is not null.
            if (ent.getGeometry().getSubTypeCount() == 4) {
                GeomSurface[] gsurfs = ((CompositeGeometry)ent.getGeometry()).getChildren();
                String composite = "CM{";
                for (int i = 0; i < gsurfs.length; i++) {
                    String className = gsurfs[i].getClass().getName();
                    // Keeps only the simple class name, e.g. children com.a.Plane and
                    // com.a.Cylinder give "CM{Plane, Cylinder}". An empty child list leaves just
                    // "CM{".
                    composite += className.substring(className.lastIndexOf('.')+1);
                    composite += (i < gsurfs.length - 1 ? ", " : "}");
                }
                return composite;
            }
            // Body label combines the sub-type and the solid-modeler type, e.g.
            // "Body-Solid-Parasolid".
            return "Body-" + getSubTypeName(ent) + "-" + getSMTypeName(ent);
        case 5:
            return "PMI-" + getPMITypeName(ent);
        case 6:
            return "Wire";
        case 7:
            return "Face";
        case 8:
            return "Edge";
        case 9:
            return "Vertex";
        default:
            return "Unkown";
        }
    }

    private String getSubTypeName(VueEntity ent)
    {
        // Sub-type code to label; any other code is echoed back, e.g. "Unkown 7".
        switch (ent.getSubType()) {
        case 1:
            return "Wire";
        case 2:
            return "Solid";
        case 3:
            return "Sheet";
        }
        return "Unkown " + ent.getSubType();
    }

    private String getSMTypeName(VueEntity ent)
    {
        // Code 5 has no case, so it falls through to the echoed "Unkown 5".
        switch (ent.getSMType()) {
        case 0:
            return "Acis";
        case 1:
            return "Parasolid";
        case 2:
            return "Mesh";
        case 3:
            return "Acis15";
        case 4:
            return "Pmi";
        case 6:
            return "TSize";
        }
        return "Unkown " + ent.getSMType();
    }

    protected String getPMITypeName(VueEntity ent)
    {
        // PMI entities reuse the sub-type code with their own mapping, independent of
        // getSubTypeName.
        switch (ent.getSubType()) {
        case 8:
            return "Locator";
        case 6:
            return "Group";
        case 9:
            return "Note";
        case 16:
            return "Wire";
        case 10:
            return "Ref geom";
        case 11:
            return "Spot weld";
        case 7:
            return "Line weld";
        case 5:
            return "Feature control frame";
        case 3:
            return "Datum target";
        case 4:
            return "Dim";
        case 12:
            return "Surface finish";
        case 1:
            return "Cs";
        case 2:
            return "Datum feature symbol";
        }
        return "Unknown";
    }

    private GeometryEntity[] getSelectedGeometries()
    {
        // Returns null, not an empty array, when nothing is selected or no selected entity or
        // descendant has geometry.
        GeometryEntity[] geom = null;
        VueEntity[] sel = getVue3DController().getSelector().get();
        if (sel != null) {
            Vector gents = new Vector();
            for (int i = 0; i < sel.length; i++) {
                if (sel[i].getGeometry() != null)
                    gents.addElement(sel[i].getGeometry());
                VueEntity[] childs = sel[i].getDescendants(new EntityFilter() {
                                                           public boolean ok(VueEntity ent) { return true; } });
                for (int k = 0; childs != null && k < childs.length; k++) {
                    if (childs[k].getGeometry() != null)
                        gents.addElement(childs[k].getGeometry());
                }
            }
            // The array is allocated only when at least one geometry was collected, so callers
            // must handle null.
            if (gents.size() > 0) {
                geom = new GeometryEntity[gents.size()];
                gents.copyInto(geom);
            }
        }
        return geom;
    }

    private void loadSelectedResolutions()
    {
        GeometryEntity[] geom = getSelectedGeometries();
        // Each selected geometry, including those of descendants, is requested from the page model
        // at the resolution getMaxResolution picks; the null check skips the loop when nothing was
        // found.
        for (int i = 0; geom != null && i < geom.length; i++) {
            ((VueModelBase)getPageEntity()).addGeometryRequest(geom[i],  getMaxResolution(geom[i]),  1E+6,  false, true);
        }
    }

    public int getMaxResolution(GeometryEntity geom)
    {
        // Resolution is chosen by fallback: the surface point count, then the geometry's level,
        // then one more than the minimum polygon request. E.g. counts 0, level 0 and a minimum
        // request of 100 give 101.
        if (geom == null)
            return 0;
        int lodLevel = 0;
        if (geom instanceof GeomSurface) {
            GeomCounts counts = ((GeomSurface)geom).getCounts();
            // Only GeomSurface instances with non-null counts contribute a point count.
            if (counts != null)
                lodLevel = counts.getPointCount();
        }
        if (lodLevel == 0)
            lodLevel = geom.getLevel() ;
        if (lodLevel == 0)
            lodLevel = getProfilerStrategy().getSettings2().getMinPolygonRequest() + 1;
        return lodLevel;
    }

    /**
     * Read-only sortable model over an entity array. Rows are computed live through getCellValue,
     * and sorting reorders the array itself.
     */
    private class EntityTableModel implements CSortableTableModel
    {
        private String[] columnNames = COLUMN_NAMES;
        private VueEntity[] entities;

        public EntityTableModel(VueEntity[] ents)
        {
            this.entities = ents;
        }
        public void setEntities(VueEntity[] ents)
        {
            entities = ents;
        }
        public Object getValueAt(int row, int col)
        {
            // Each call goes back to the view tree, so values track the tree between repaints
            // without any refresh of the model.
            return getCellValue(entities[row], col);
        }
        public void setValueAt(Object aValue, int row, int column)
        {
        }
        public int getColumnCount()
        {
            return columnNames.length;
        }
        public int getRowCount()
        {
            return entities == null ? 0 : entities.length;
        }
        public String getColumnName(int col)
        {
            return columnNames[col];
        }
        public Class getColumnClass(int col)
        {
            // The column class is taken from row 0's value, falling back to String when that value
            // is null.
            Object value = getValueAt(0, col);
            return (value != null ? value.getClass() : "".getClass());
        }
        public boolean isCellEditable(int row, int column)
        {
            return false;
        }
        public boolean sortable(int column)
        {
            return true;
        }
        public Object getComparableValueAt(int row, int column)
        {
            return getValueAt(row, column);
        }
        public boolean compare(Object value1, Object value2)
        {
            // Returns true when value1 orders at or before value2; nulls order first.
            if (value1 == null)
                return true;
            if (value2 == null)
                return false;
            // Strings compare lexically and numbers by double value, e.g. Integer 3 and Integer 10
            // give 3.0 <= 10.0, so true.
            if (value1 instanceof String && value2 instanceof String) {
                String as = (String)value1;
                String bs = (String)value2;
                return as.compareTo(bs) <= 0;
            } else if (value1 instanceof Number && value2 instanceof Number) {
                Number an = (Number)value1;
                Number bn = (Number)value2;
                return an.doubleValue() <= bn.doubleValue();
            } else if (value1 instanceof Boolean && value2 instanceof Boolean) {
                boolean ab = ((Boolean)value1).booleanValue();
                boolean bb = ((Boolean)value2).booleanValue();
                // Equal booleans count as ordered; otherwise true orders before false. Mismatched
                // types always report true.
                return (ab == bb ? true : ((Boolean)value1).booleanValue());
            } else
                return true;
        }
        public void setOrder(int[] map)
        {
            // map[i] is the old row index for new position i; e.g. map {2,0,1} over [a,b,c] gives
            // [c,a,b].
            VueEntity[] sent = new VueEntity[map.length];
            for (int i = 0; i < map.length; i++)
                sent[i] = entities[map[i]];
            entities = sent;
        }
    }

    /**
     * The dialog shows a table of selected entities above a text panel of tree totals and render
     * options. Its four buttons are dispatched by index in buttonAction.
     */
    private class ProfilerDialog extends VueBasicDialog
    {
        CRTFEditorPane reportEditor;
        CScrollPane generalInfoPane = null;
        CTable entityTable;
        EntityTableModel tableModel;
        CScrollPane tableScrollPane;
        CCheckBox geometryOnlyCheckBox;
        CSplitPane splitPane;

        public ProfilerDialog(VueFrame frame)
        {
            // Button order fixes the indexes used in buttonAction: 0 export with child tree, 1
            // export the table's list, 2 load meshes, 3 close.
            super(frame, "", new String[] { "ALL", "EXPORT", "LOAD_MESH", "CLOSE" }, null, true);
            setResizable(true);
            setModal(false);
            initComponents();
        }
        /**
         * Runs from the constructor, so all components exist before buildDialog places them.
         */
        private void initComponents()
        {
            reportEditor = GUIFactory.createRTFEditorPane();
            reportEditor.setForeground(Color.black);
        
            generalInfoPane = GUIFactory.createScrollPane();
            generalInfoPane.setBorder(GUIFactory.createTitledBorder("General infos"));
            generalInfoPane.setPreferredSize(new Dimension(100, 75));
            generalInfoPane.setViewportView((Component)reportEditor);
        
            updateInfoText();

            entityTable = GUIFactory.createTable();
            entityTable.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
            entityTable.setAutoResizeMode(JTable.AUTO_RESIZE_OFF);
            entityTable.setColumnReorderingAllowed(false);
            entityTable.addActionListener(this);
            // The table starts with geometry-only entities, matching the check box, which is set
            // to selected below.
            tableModel = new EntityTableModel(getSelectedEntities(true));
            entityTable.setModel(tableModel);
            entityTable.setPreferredColumnWidth(0, 60);  // Name
            entityTable.setPreferredColumnWidth(1, 30);  // ID
            entityTable.setPreferredColumnWidth(2, 30);  // GID
            entityTable.setPreferredColumnWidth(4, 40);  // Level
            entityTable.setPreferredColumnWidth(5, 50);  // Priority
            entityTable.setPreferredColumnWidth(6, 50);  // Preferred Res
            entityTable.setPreferredColumnWidth(7, 50);  // Target Res
            entityTable.setPreferredColumnWidth(9, 50);  // Loaded Res
            entityTable.setPreferredColumnWidth(8, 50);  // Current Res
            entityTable.setPreferredColumnWidth(10,50);  // Max Res
            entityTable.setPreferredColumnWidth(11,50);  // Min Res
            entityTable.setPreferredColumnWidth(12,50);  // Num Vertices
            entityTable.setAlignment(Boolean.class, 0);  
            tableScrollPane = GUIFactory.createScrollPane();
            tableScrollPane.setPreferredSize(new Dimension(640,150));
            tableScrollPane.setViewportView((Component)entityTable);
            geometryOnlyCheckBox = GUIFactory.createCheckBox();
            // The initial state must agree with the true passed to getSelectedEntities above, or
            // the first refresh would change the rows.
            geometryOnlyCheckBox.setSelected(true);
            geometryOnlyCheckBox.addActionListener(this);
            geometryOnlyCheckBox.setText("Display geometry only");
        }

        protected void buildDialog()
        {
            // Calls the superclass first so the button area exists before the split pane is added
            // and button 0 is relabelled.
            super.buildDialog();
        
            CPanel tablePanel = GUIFactory.createPanel(new BorderLayout());
            tablePanel.add((Component)tableScrollPane, BorderLayout.CENTER);
            tablePanel.add((Component)geometryOnlyCheckBox, BorderLayout.PAGE_END);

            // The table panel and the info pane share a resizable split, with the divider starting
            // at 70 percent.
            splitPane = GUIFactory.createSplitPane(1, tablePanel, generalInfoPane);
            splitPane.setResizeWeight(0.5);
            splitPane.setDividerSize(6);
            splitPane.setDividerLocation(0.7);
            splitPane.setOneTouchExpandable(true);
            addToCenter(splitPane);

            entityTable.updateLayout();
        
            // The first button, created with the key "ALL", gets its displayed text replaced here.
            getActionButton(0).setText("Export All");
        }

        private void refreshReport()
        {
            updateInfoText();
            // Rebuilds the entity list from the current selection and the check box state;
            // updateLayout then makes the table pick up the new row count.
            tableModel.setEntities(getSelectedEntities(geometryOnlyCheckBox.isSelected()));
            entityTable.updateLayout();
        }

        private void updateInfoText()
        {
            ViewTree tree = getProfilerStrategy().getTree();
            RenderOptions2 options = getProfilerStrategy().getSettings2();
            
            // The caret position is saved before the text is replaced and restored after, so
            // rewriting the report does not move the user's place.
            int caretPos = reportEditor.getCaretPosition();
            // Clears the pane before the lines below are appended one by one.
            reportEditor.setRTF(null);
            reportEditor.append("Preferred resolution = " + new Integer(tree.getVisibleCount()));
            reportEditor.append("\nCurrent resolution = " + new Integer(tree.getTotalCount()));
            reportEditor.append("\nLoaded resolution = " + new Integer(tree.getHitCount()));
            reportEditor.append("\nMax polygons = " + new Integer(tree.getExpectedCount()));
            reportEditor.append("\nNum nodes = " + new Integer(tree.getNodeCount() + tree.getType6Count() + tree.getType5Count()));
            reportEditor.append("\nNum loaded nodes = " + new Integer(tree.getDrawnCount()));
            reportEditor.append("\nNum mesh nodes = " + new Integer(tree.getNodeCount()));
            reportEditor.append("\nNum wire nodes = " + new Integer(tree.getType6Count()));
            reportEditor.append("\nNum pmi nodes = " + new Integer(tree.getType5Count()));

            reportEditor.append("\nFrame budget = " + new Integer(options.getLodCap()));
            reportEditor.append("\nTransfer rate = " + new Integer(options.getLodOverride()));
            reportEditor.append("\nTri-strip = " + new Integer(options.getTriStripMinPolygons()));
            reportEditor.append("\nMin polygons request = " + new Integer(options.getMinPolygonRequest()));
            reportEditor.append("\nMax polygons request = " + new Integer(options.getMaxPolygonRequest()));
            reportEditor.append("\nMemory max size = " + new Integer(options.getMemoryMaxSize()));
            reportEditor.append("\nMax download time = " + new Integer(options.getMaxDownloadTime()));
            reportEditor.append("\nPreferred frame rate = " + new Integer(options.getPreferredFrameRate()));
            reportEditor.append("\nMesh  logic = " + getPageEntity().getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_MESH_LOGIC));
            reportEditor.append("\nSheet logic = " + getPageEntity().getEntityAttributes().getEffectiveAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC));
            
            reportEditor.setCaretPosition(caretPos);
        }

        protected void buttonAction(int ndx)
        {
            // Buttons 0 and 1 share one export path, differing only in whether the raw selection
            // is walked recursively.
            switch (ndx) {
            case 0:
            case 1:
                exportReport(ndx == 0);
                break;
            case 2:
                loadSelectedResolutions();
            break;
            case 3:
                // Closing goes through a synthesized WINDOW_CLOSING event, so it takes the same
                // path as closing from the window frame.
                processWindowEvent(new WindowEvent(this, WindowEvent.WINDOW_CLOSING));
                break;
            }
        }

        protected void dialogAction(ActionEvent evt)
        {
            // Only the check box triggers a rebuild; other action events, such as those from the
            // table, are ignored here.
            if (evt.getSource() == geometryOnlyCheckBox)
                refreshReport();
        }

        private void exportReport(boolean withChildTree)
        {
            FileDialog fdialog = buildFileDialog("SAVE_AS", FileDialog.SAVE);
            // Suggested default file name; the user's choice in the dialog replaces it.
            fdialog.setFile("lmh_report_bugX.csv");
            fdialog.show();
            if (fdialog.getFile() != null) {
                // A null file name means the user cancelled, and nothing is written.
                String path = fdialog.getDirectory() + fdialog.getFile();
                try {
                    OutputStreamWriter osw = new OutputStreamWriter(new FileOutputStream(path));
                    PrintWriter pw = new PrintWriter(new BufferedWriter(osw));
                    pw.println("LMH profiler report: ");
                    pw.println();
                    // With the child tree, the raw selection is written and recursed; otherwise
                    // the flattened, optionally geometry-only list is written without recursion.
                    VueEntity[] ent = withChildTree ? getVue3DController().getSelector().get()
                                                    : getSelectedEntities(geometryOnlyCheckBox.isSelected());
                    if (ent == null)
                        ent = new VueEntity[0];
                    // When the selection is empty or does not already start with the page entity,
                    // the page summary block is written first so every report opens with the tree
                    // totals and render options.
                    if (ent.length == 0 || ent[0] != getPageEntity()) {
                        writeEntityCsv(getPageEntity(), pw, false, 0);
                        pw.println();
                    }
                    // Each top-level entity is preceded by a blank line and receives its position
                    // as count, so positions 0, 30, 60 and so on print a fresh header.
                    for (int i = 0; i < ent.length; i++) {
                        pw.println();
                        writeEntityCsv(ent[i], pw, withChildTree, i);
                    }
                    pw.println();
                    // Closing the PrintWriter flushes the buffered output and closes the file
                    // stream beneath it.
                    pw.close();
                } catch (IOException ex) {
                }
            }
        }
    }
}
