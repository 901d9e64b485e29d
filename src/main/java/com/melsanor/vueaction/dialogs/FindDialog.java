/*
 * Runs a non-modal find dialog over the performer's document: the user types or picks a string,
 * sets whole-word, case and direction options, and each NEXT starts a background Job that calls
 * the performer's search, moves or zooms the view onto the found shapes, and lets onViewEvent
 * paint XOR highlights over them. All searches share one SearchState: searchInfo holds the options
 * and last found caret, hasNext and reset decide whether a search continues or restarts, and
 * firstFoundPos with downward detects a wrap back to the first hit. A CancelDialog polls execute
 * to cancel a long search. close queues a model-simplify job, unregisters the view listener and
 * reports the final text back to the action that opened the dialog.
 */
package com.melsanor.vueaction.dialogs;

import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlReleaseData;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.dialogs.ActionCallback;
import com.melsanor.dialogs.VueBasicDialog;
import com.melsanor.gui.CButtonGroup;
import com.melsanor.gui.CCheckBox;
import com.melsanor.gui.CLabel;
import com.melsanor.gui.CList;
import com.melsanor.gui.CPanel;
import com.melsanor.gui.CRadioButton;
import com.melsanor.gui.CScrollPane;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.GUIFactory;
import com.melsanor.gui.StackLayout;
import com.melsanor.gui.border.CBevelBorder;
import com.melsanor.gui.event.CListSelectionListener;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;
import com.melsanor.util.Util;
import com.melsanor.vueaction.VueActionEditSearch;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueEventBroadcaster;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.TextEvent;
import java.awt.event.TextListener;
import java.text.Collator;
import javax.swing.ListSelectionModel;

/**
 * Implements ActionCallback so the CancelDialog can call execute, view listening so highlights are
 * painted during view paint events, and AWT listeners for the buttons, list clicks and text edits.
 */
public class FindDialog extends VueBasicDialog implements ActionCallback, 
                                  CListSelectionListener, VueViewListener, ActionListener,MouseListener,TextListener{
    /**
     * Action that opened the dialog; close passes it the visibility and final search text through
     * dialogClosed.
     */
    private VueActionEditSearch editSearch = null;
    // minimum on-screen size, in pixels, of a found shape when fitting the view
    static int minPixels = 12;
    private CLabel whatLabel = GUIFactory.createLabel();
    private CTextField searchField;
    private CCheckBox wholeWordBox;
    private CCheckBox caseBox;
    private CRadioButton upButton;
    private CRadioButton downButton;
    private CList resultList = GUIFactory.createList();
    private CScrollPane resultScroll = GUIFactory.createScrollPane(resultList);
    /**
     * Shared with the opening action; syncOptions reads searchState.searchInfo once downButton
     * exists, so the state must be set before then.
     */
    private VueActionEditSearch.SearchState searchState = null;
    /**
     * Order matches the buttonAction indexes: 0 runs a search, 1 closes.
     */
    private static final String[] buttonLabels = {"NEXT","CLOSE"};
    /**
     * Most recent background search; search starts no new job while this one is not completed.
     */
    private Job searchJob = null;
    /**
     * Replaced on every search; the Job reads this field when it finishes and execute polls it for
     * cancellation.
     */
    CancelDialog cancelDialog  = null;
    /**
     * Deduplicated, collator-sorted strings backing resultList; null until setItems runs, and
     * selectItem iterates it.
     */
    private java.util.Vector items = null;
    /**
     * listVisible and fitView choose how a found result is framed and whether highlights are drawn
     * as quadrilaterals or rectangles.
     */
    boolean listVisible = true;
    boolean fitView = true;
    /**
     * Gates paintHighlights; set by finishSearch, cleared when the dialog hides or a wrap to the
     * first hit is detected.
     */
    boolean highlighting = false;
    /**
     * Last text passed to search, which repeatSearch reuses.
     */
    private String searchText = null;
    /**
     * The text argument only becomes searchText here; the search field itself is filled by
     * setSearchText.
     */
    public FindDialog(VueActionEditSearch searchAction, String text) {
        super(searchAction.getFrame(),"FIND",buttonLabels,null,false);        
        cancelDialog  = null;
        editSearch = searchAction;
        this.searchText = text;
        setModal(false);
    }
    /**
     * Moves focus to the search field after showing so typing goes straight into it.
     */
    public void show()
    {
        super.show();
        searchField.requestFocus();
    }
    /**
     * Lays out the search field, option check boxes, direction radio buttons and result list,
     * wires every listener, and finally copies the saved options into the controls with
     * syncOptions.
     */
    protected void buildDialog() {
        super.buildDialog();
        CPanel md = GUIFactory.createPanel();
        md.setLayout(new BorderLayout(10,10));
        whatLabel = buildLabel("WHAT");
        md.add((Component) whatLabel, BorderLayout.LINE_START);
        searchField = GUIFactory.createTextField();
        searchField.addActionListener(this);
        searchField.setPreferredSize(new Dimension(100,25));
        // NEXT stays disabled until textValueChanged sees a non-empty field.
        setActionEnabled(false);
        md.add((Component) searchField, BorderLayout.CENTER);
        CPanel checkBoxContainer = GUIFactory.createPanel();
        checkBoxContainer.setLayout(new StackLayout(1,16,10,10));
        wholeWordBox = buildCheckBox("WHOLE");
        caseBox = buildCheckBox("CASE");
        checkBoxContainer.add((Component) wholeWordBox);
        checkBoxContainer.add((Component) caseBox);
        wholeWordBox.addActionListener(this);
        caseBox.addActionListener(this);
        CPanel upDownButtons = GUIFactory.createPanel();
        upDownButtons.setLayout(new FlowLayout(FlowLayout.CENTER, 2, 0));
        // The shared button group keeps only one of UP and DOWN selected.
        CButtonGroup up_down = GUIFactory.createButtonGroup();
        upButton = buildRadioButton("UP", up_down, this);
        upDownButtons.add((Component) upButton);
        downButton = buildRadioButton("DOWN", up_down, this);
        upDownButtons.add((Component) downButton);
        // DOWN is the default; syncOptions then overrides it from searchInfo.
        downButton.setSelected(true);
        CPanel listContainer = GUIFactory.createPanel();
        listContainer.setLayout(new BorderLayout());
        resultScroll.setPreferredSize(new Dimension(100,150));
        listContainer.add((Component) resultScroll, BorderLayout.CENTER);
        CPanel directionArea = GUIFactory.createPanel();
        directionArea.setLayout(new FlowLayout(FlowLayout.LEADING));
        // FlowLayout places components in add order, so the check boxes come first and the
        // direction group second.
        directionArea.add((Component) checkBoxContainer, BorderLayout.LINE_END);
        directionArea.add((Component) upDownButtons, BorderLayout.LINE_START);
        CPanel allArea = GUIFactory.createPanel();
        allArea.setLayout(new BorderLayout(10,10));
        allArea.add((Component) md, BorderLayout.PAGE_START);
        allArea.add((Component) directionArea, BorderLayout.CENTER);
        allArea.add((Component) listContainer, BorderLayout.PAGE_END);
        addToCenter(allArea); 
        // Text edits toggle NEXT, list clicks fill the field or search, and list selection fills
        // the field.
        searchField.addTextListener(this);  	
        resultList.addMouseListener(this);
        resultList.setSelectionMode(ListSelectionModel.SINGLE_SELECTION);
        resultList.addListSelectionListener(this);
        upDownButtons.setBorder(GUIFactory.createTitledBorder(getResource("DIRECTION")));
        CBevelBorder border = GUIFactory.createBevelBorder(1, java.awt.Color.lightGray, java.awt.Color.darkGray);
        wholeWordBox.setBorder(border);
        caseBox.setBorder(border);
        // Without a frame the dialog is not registered for view events here, so onViewEvent
        // receives no paint events to draw highlights in.
        if (getFrame() != null )
        {
            getFrame().getVueEventBroadcaster().addViewListener(this);
        }
        syncOptions();  
    }
    /**
     * Showing places the dialog at 50,50; hiding clears highlighting and repaints the performer so
     * the XOR highlights disappear from the view.
     */
    public void setVisible(final boolean value) {
        if (value) {
            setLocation(50, 50);
        } else {
            highlighting = false;
            getPerformer().repaint();
        }            
        super.setVisible(value);
    }
    /**
     * Sets the text in the text box.
     */
    private void setSearchText(String s) {
        // Null leaves the field unchanged; an empty string is written but does not enable NEXT
        // here.
        if (s == null)
            return;
        searchField.setText(s);    
        if (!s.equals(""))
            setActionEnabled(true);
    }
    public void setFitView(boolean b) {
        fitView = b;
    }
    /**
     * Besides hiding the list, this changes how search frames a result and how paintHighlights
     * draws it.
     */
    public void setListVisible(boolean b) {
        listVisible = b;
        resultScroll.setVisible(listVisible);
    }
    /**
     * Pushes the new state's direction, case and whole-word options into the controls.
     */
    public void setSearchState(VueActionEditSearch.SearchState state)
    {
        searchState = state;
        syncOptions();
    }
    public VueActionEditSearch.SearchState getSearchState()
    {
        return searchState;
    }
    /**
     * Rebuilds the list from scratch: case-insensitive duplicates dropped, then sorted. For
     * {"Bolt","bolt","Nut"} the list shows "Bolt","Nut", keeping the first spelling. addUnique
     * writes nulls into the caller's array.
     */
    public void setItems(String[] list) {
        items = new java.util.Vector();
        addUnique(list);
        sortItems();
        resultList.setListData(items);
    }
    /**
     * Quadratic pass: each kept value nulls every later case-insensitive duplicate so the outer
     * loop skips it; null entries are never added.
     */
    private void addUnique(String[] list) {
        for (int i = 0; i < list.length; i++) {
            String value = list[i];
            if (value != null) {
                for (int c = i + 1; c < list.length; c++) {
                    if (value.equalsIgnoreCase(list[c])) {
                        list[c] = null;
                    }
                }
                items.addElement(value);
            }
        }
    }
    /**
     * Sorts by the default-locale Collator; an empty vector calls quickSort(0,-1), which returns
     * at once.
     */
    private void sortItems() {
        Collator col = Collator.getInstance();
        quickSort(0, items.size()-1, col);
    }
    // Watch out for recursion, it should be fine unless there is a massive number of objects
    private void quickSort(int lo, int hi, Collator col) {
        if (lo >= hi)
            return;
        // Moves the middle element into lo so it serves as the pivot.
        swapItems(lo, (lo+hi)/2);
        int last = lo;
        // Everything collating before the pivot is gathered into lo+1..last.
        for (int i = lo + 1; i <= hi; i++)
            if (compareItems(i, lo, col) < 0)
                swapItems(++last, i);
        // Drops the pivot between the smaller and the not-smaller elements, its final sorted slot.
        swapItems(lo, last);
        quickSort(lo, last-1, col);
        quickSort(last+1, hi, col);
    }
    private int compareItems(int first, int second, Collator col) {
        return col.compare((String)items.elementAt(first), (String)items.elementAt(second));
    }
    private void swapItems(int first, int second) {
        Object temp = items.elementAt(first);
        items.setElementAt(items.elementAt(second), first);
        items.setElementAt(temp, second);
    }
    
    /**
     * Same text with reset false continues from the last found position instead of restarting.
     */
    public void repeatSearch()
    {
        search(searchText);
    }
    
    /**
     * Sets up the start caret, then hands the search to a Job and a delayed CancelDialog. NEXT is
     * disabled first; the job's finishJob enables it again, while the early returns below leave it
     * disabled.
     */
    public void search(final String search) {
        setActionEnabled(false);
        if (searchJob != null && !searchJob.isCompleted()) {
            return;
        }
        // Stored before the null checks so repeatSearch always reuses the latest requested text.
        searchText = search;
        final VueActionEditSearch.SearchState state = searchState;
        if ( searchText == null )
        {
        	return;
        }
        else if ( state.searchInfo == null )
        {
        	return;
        }
        // New text or a pending reset restarts the search: hasNext true, no found position, and
        // firstFoundPos cleared so wrap detection starts over.
        if( searchText.equals(state.searchInfo.getSearchString())
                && !state.reset)
        {
            //do nothing
        }
        else
        {
            state.hasNext = true;
            state.searchInfo.setFoundPos(null);
            state.searchInfo.setFound(false);
            state.reset = false;
            state.firstFoundPos = null;
        }
        // hasNext false means the previous search ran out of matches; NEXT is enabled again
        // without searching.
        if (!state.hasNext)
        {
            setActionEnabled(true);
            return;
        }
        state.searchInfo.setSearchString(searchText);
        int currentPage = getPerformer().getPage();
        // Selects the list entry that matches exactly, if any.
        if (listVisible)
            selectItem(searchText);
        int t = getPerformer().getFileInfo().getType();
        // A fresh search starts from a caret on the current page, or page 0 when the file type is
        // 2.
        if(state.searchInfo.getFoundPos() == null )
        {
            if (t == 2)
                currentPage = 0;
            PAN_CtlCaretPos caretPos = new PAN_CtlCaretPos(currentPage, 1, 0);
            state.searchInfo.setStartPos(caretPos);        
        }
        else
        {
            // Continuing: the last found caret is stepped one unit in the search direction so the
            // same match is not returned again. Types 3, 4 and 6 move the flow and zero the
            // offset, for example downward flow 7 becomes flow 8, offset 0; type 5 moves the
            // offset; other types start at the found caret unchanged.
            PAN_CtlCaretPos caretPos = state.searchInfo.getFoundPos();
            switch (t)
            {
                case 3:
                case 4:
                case 6:
                    caretPos.setOffset(0);
                    caretPos.setFlow(caretPos.getFlow() + (state.searchInfo.isDownward()? 1: -1));
                    break;
                case 5:
                    caretPos.setOffset(caretPos.getOffset() + (state.searchInfo.isDownward()? 1: -1));
                    break;
            }
            // Start from the found position, moved according to the search direction.
            state.searchInfo.setStartPos(caretPos);
		}
        // Runs on the root job group; every exit path calls finishJob so the cancel dialog closes
        // and NEXT is enabled again.
        searchJob = new Job() {
            public void doWork()
            {
                // Clears any earlier cancellation so it cannot abort this search.
                state.searchInfo.setCanceled(false);
                
                PAN_CtlSearchInfo tempInfo = getPerformer().search(state.searchInfo);
                // A cancelled search sets reset so the next NEXT restarts from scratch instead of
                // continuing.
                if (state.searchInfo.isCanceled())
                {
                    state.reset = true;
                    finishJob();
                    // Search was cancelled.
                    showWarning("SEARCH_CANCELED");                        
                    return;
                }          
                if (tempInfo == null)
                {
                    // No result object: keep the previous search info and report no match.
                    state.searchInfo.setFound(false);
                    state.hasNext = false;
                    finishJob();
                    // String not found.
                    showWarning("STRNOTFOUND");
                    return;
                }
                // The returned info replaces the shared one, so later continuation uses its found
                // position and shapes.
                state.searchInfo = tempInfo;
                // A result without a match only warns here; the shape-count check below decides
                // whether to stop.
                if (state.searchInfo == null || !state.searchInfo.isFound())
                {
                    //There wasn't another match.
                    finishJob();
                    // String not found.
                    showWarning("STRNOTFOUND");
                }  
                // No found shapes marks the search as exhausted so the next NEXT re-enables
                // without searching.
                if (state.searchInfo == null || state.searchInfo.getNumFoundShapes() == 0) {
                    // At the end of search.
                    state.hasNext = false;
                    finishJob();	                        
                    return;
                }   
                // Each found shape has four corner points, stored at 4*i through 4*i+3.
                PAN_CtlPoint[] points = state.searchInfo.getFoundBPoints();
	           	// find the bounding box
	            PAN_CtlRange extents = new PAN_CtlRange(points[0], points[0]);
                // Corners 0 and 2 are always added; corners 1 and 3 only when the list or view
                // fitting is on.
                boolean findImagPoints = listVisible || fitView;
	            for (int i = 0; i < state.searchInfo.getNumFoundShapes(); i++)
	            {
	                // now add in the found shapes
	                extents.add(points[4 * i]);
                    if (findImagPoints)
	                    extents.add(points[4 * i + 1]);
	                extents.add(points[4 * i + 2]);
	                if (findImagPoints)
	                    extents.add(points[4 * i + 3]);
	            }
	            if (fitView)
	            {
	                // The current view extents; fitRange modifies this range in place.
	                PAN_CtlRange win = getPerformer().getViewExtents();
                    int page = state.searchInfo.getFoundPos().getPage();
                    // On another page the fit must wait until the page change is reported: the
                    // listener handles event 17 once, then removes itself in finally.
                    if (getPerformer().getPage() != page)
                    {
                        VueEventBroadcaster vueEventBroadcaster = getPerformer().getVueEventBroadcaster();
                        final PAN_CtlRange extRange = extents;
                        vueEventBroadcaster.addFileListener(new VueFileListener()
                        {
                            public void onFileEvent(VueEvent vueEvent)
                            {
                                if (vueEvent.getEvent() == 17)
                                {
                                    try
                                    {
                                        PAN_CtlRange range = fitRange(win, computeMinDistance(state.searchInfo), extRange); 
	           	                        finishSearch(range, state);
                                    }
                                    finally
                                    {
                                        vueEventBroadcaster.removeFileListener(this);
                                    }
                                }   
                            }
                        });
                        // Returns without finishSearch; the file listener calls it after the page
                        // switch.
                        getPerformer().setPage(page);
                        return;
                    }
	                // Shortest edge of the found shapes, which fitRange zooms to at least
	                // minPixels pixels.
	                double minDistance = computeMinDistance(state.searchInfo);
                    extents = fitRange(win, minDistance, extents);
	            }
                else if (listVisible)
                {
                    // Pads the box by its larger side on every edge; a 10 by 4 box becomes 30 by
                    // 24.
                    double max = Math.max(extents.width(), extents.height());
                    extents.min.x -= max;
                    extents.max.x += max;
                    extents.min.y -= max;
                    extents.max.y += max;
                    int page = state.searchInfo.getFoundPos().getPage();
                    if (getPerformer().getPage() != page)
                        getPerformer().setPage(page);
                    // A padded box larger than the page in either axis is replaced by the whole
                    // page size.
                    PAN_CtlRange fileSize = getPerformer().getFileInfo().getPageSize();
                    if (Math.abs(extents.width()) > Math.abs(fileSize.width()) || 
                            Math.abs(extents.height()) > Math.abs(fileSize.height()))
                    {
                        extents = fileSize;
                    }
                    // Maps the corners through the rotation and flip, then reorders and flips Y
                    // for setViewExtents.
                    transformPoint(extents.min);
                    transformPoint(extents.max);
                    extents.sortpoints();
                    extents.swapY();
                }
	            else
	            {
                    // Without list or fitting the zoom stays: if the view already contains the
                    // box, it is kept; otherwise a view of the same size is centred on the box, so
                    // a 100 by 60 view and box centre (500,300) give (450,270) to (550,330).
                    PAN_CtlRange win = getPerformer().getViewExtents();
                    PAN_CtlRange union = win.union(extents);
                    if (!union.equals(win))
                    {
                        double xCenter = (extents.min.x + extents.max.x) / 2 ;
                        double yCenter = (extents.min.y + extents.max.y) / 2;
                        
                        extents.min.x = xCenter - win.width() / 2;
                        extents.min.y = yCenter - win.height() / 2;
                        extents.max.x = xCenter + win.width() / 2;
                        extents.max.y = yCenter + win.height() / 2;
                    }
                    else
                    {
                        extents = win;
                    }
                        
	            }
                finishSearch(extents, state);
            }

            // With fitView on, records the first found position and stops when a later search in
            // the same direction lands on it again, turning off highlighting, warning
            // END_OF_SEARCH and setting reset so the next NEXT restarts. Changing direction
            // records a new first position.
            private void finishSearch(PAN_CtlRange extents, VueActionEditSearch.SearchState state)
            {
                highlighting = true;
                boolean stopSearching = false;
                if (fitView)
                {
                    if (state.firstFoundPos == null ||
                            state.searchInfo.isDownward() != state.downward)
                        state.firstFoundPos = new PAN_CtlCaretPos(state.searchInfo.getFoundPos());
                    else if (state.searchInfo.getFoundPos().equals(state.firstFoundPos))
                    {
                        stopSearching = true;
                        highlighting = false;
                    }
                    state.downward = state.searchInfo.isDownward();
                }
                // Null extents leave the view where it is.
                if (extents != null)
                    getPerformer().setViewExtents(extents);               
                finishJob();
                if (stopSearching)
                {
					showWarning("END_OF_SEARCH");
					state.reset = true;
                }
            }

            // Smallest length among edges 0-1 and 1-2 of every found shape; a 30 by 8 box gives 8,
            // and no shapes give positive infinity.
            private double computeMinDistance(PAN_CtlSearchInfo searchInfo)
            {
                PAN_CtlPoint[] points = searchInfo.getFoundBPoints();
	            double minDistance = Double.POSITIVE_INFINITY;
	            for (int i = 0; i < searchInfo.getNumFoundShapes(); i++)
	            {
		            double dist1 = points[4 * i].distanceFrom(points[4 * i + 1]);
                    double dist2 = points[4 * i + 1].distanceFrom(points[4 * i + 2]);
		            if (minDistance > dist1)
		                minDistance = dist1;
                    if (minDistance > dist2)
		                minDistance = dist2;
	            }
                return minDistance;
            }
            // Insets the view by a scrollbar-thickness margin converted to world units, zooms in
            // so the shortest found edge spans at least minPixels, zooms out if the found box is
            // larger, shifts the view over the box, then reverses the transform and margins.
            private PAN_CtlRange fitRange(PAN_CtlRange extents, double minDistance, PAN_CtlRange found)
            {
                boolean hBarVisible = getPerformer().getHorizontalScrollbar() != null &&
                        getPerformer().getHorizontalScrollbar().isVisible();
                boolean vBarVisible = getPerformer().getVerticalScrollbar() != null &&
                        getPerformer().getVerticalScrollbar().isVisible();
                 // give extents a little more room
                PAN_CtlPoint extentsOffsetPt = new PAN_CtlPoint(0.0, 0.0);
                PAN_CtlPoint extentsOffsetPt2 = new PAN_CtlPoint(
                        getPerformer().getScrollbarThickness(), 0.0);
                getPerformer().clientToWorld(extentsOffsetPt);
                getPerformer().clientToWorld(extentsOffsetPt2);
                // World-space length of one scrollbar thickness, used as the margin on both axes.
                double xOffset = extentsOffsetPt2.offset(extentsOffsetPt).norm();
                double yOffset = xOffset;
                // make some room for the scrollbar
                extents.min.x += xOffset;
                extents.max.x -= vBarVisible ? xOffset * 2.0 : xOffset;
                extents.min.y -= yOffset;
                extents.max.y += hBarVisible ? yOffset * 2.0 : yOffset;
                transformPoint(extents.min);
                transformPoint(extents.max);
                extents.sortpoints();

	            // make sure that it's at least minPixels wide
                extentsOffsetPt.setPoint(0.0, 0.0);
	            extentsOffsetPt2.setPoint(minDistance, 0.0);
                getPerformer().worldToClient(extentsOffsetPt);
                getPerformer().worldToClient(extentsOffsetPt2);
	            double pixWidth = extentsOffsetPt2.offset(extentsOffsetPt).norm();
	            // The 0.1 tolerance keeps rounding from triggering a zoom. An edge of 6 pixels
	            // scales extents and margins by 6/12 = 0.5.
	            if (pixWidth - minPixels < -0.1)
	            {
	                double scale = pixWidth / minPixels;
	                extents.scale(scale);
                    xOffset *= scale;
                    yOffset *= scale;
	            }
	            // now make sure that the found shape fits in the window
	            double xScale = found.getWidth() / (extents.getWidth());
	            double yScale = found.getHeight() / (extents.getHeight());
                if (xScale > 1 || yScale > 1)
                {
                    double scale = xScale >= yScale ? xScale : yScale;
                    extents.scale(scale);
                    xOffset *= scale;
                    yOffset *= scale;
                }
                
	            // see if the window contains the entire found shape
	            if (!extents.union(found).equals(extents.union(extents)))
	            {
	                if (found.min.x < extents.min.x)
	                    extents.translate(found.min.x - extents.min.x, 0);
	                if (found.max.x > extents.max.x)
	                    extents.translate(found.max.x - extents.max.x, 0);
	                if (found.min.y < extents.min.y)
	                    extents.translate(0, found.min.y - extents.min.y);
	                if (found.max.y > extents.max.y)
	                    extents.translate(0, found.max.y - extents.max.y);
	            }
                // Undoes the earlier transform, returns to setViewExtents orientation and restores
                // the scrollbar margins removed above.
                transformPoint(extents.min);
                transformPoint(extents.max);
                extents.sortpoints();
                extents.swapY();
                extents.min.x -= xOffset;
                extents.max.x += vBarVisible ? xOffset * 2.0 : xOffset;
                extents.min.y += yOffset;
                extents.max.y -= hBarVisible ? yOffset * 2.0 : yOffset;
                return extents;
            }	
            // Stops the cancel dialog's timer right away; closing it and re-enabling NEXT go
            // through invokeLater so the widget changes run on the event thread.
            private void finishJob()
            {
                cancelDialog.stopTimer();
                GUIFactory.createUtilities().invokeLater(new Runnable()
                {
                    public void run()
                    {
                        cancelDialog.close();
                        setActionEnabled(true);
                    }
                });
            }    
        };
        // Must be assigned before the job is added, because the job's finishJob reads this field
        // when it ends.
        cancelDialog = new CancelDialog(this, "SEARCH", getResource("SEARCH_IN_PROGRESS"), this, true);
        cancelDialog.setLocation(getLocation());
        cancelDialog.setPreferredSize(getSize());
        JobGroup.getRootJobGroup(this).add(searchJob);     
        // Shown only after the delay, so a search that ends first has its timer stopped by
        // finishJob.
        cancelDialog.showDelayed(3000);
    }

    /**
     * Searches for the text in the list.
     */
    protected boolean selectItem(String text) {
        // Exact, case-sensitive match on the first equal entry, unlike the case-insensitive
        // deduplication; returns false when nothing matches.
        int index=0;
        java.util.Enumeration itr = items.elements();
        while (itr.hasMoreElements()) {
            String value = (String)itr.nextElement();
            if (value.equals(text)){
                resultList.setSelectedIndex(index);
                return true;
            }
            index++;
        }
        return false;
    }
    
    /**
     * A double click delivers a click count of 1 and then 2, so the field is filled first and the
     * second event also searches.
     */
    public void mouseClicked(MouseEvent e)
    {
        if (e.getClickCount() == 2) {
            setSearchText((String)resultList.getSelectedValue());
            search(searchField.getText());
        }
        if (e.getClickCount() == 1) {
            setSearchText((String)resultList.getSelectedValue());
        }
        
    }
    public void mousePressed(MouseEvent e) { }
    public void mouseEntered(MouseEvent e) { }
    public void mouseExited(MouseEvent e) { }  
    public void mouseReleased(MouseEvent e) { }  
    
    /**
     * NEXT repeats the warning instead of searching when the text, options and reset flag are
     * unchanged and the last search found nothing.
     */
    public void buttonAction(int index) {
        switch (index) {
            case 0: {
                String newSearchText = searchField.getText();
                if (newSearchText != null && searchState.searchInfo != null &&
                        !searchState.reset &&
                        newSearchText.equals(searchState.searchInfo.getSearchString()) &&
                        !searchState.searchInfo.isFound()) {
                    // String not found.
                    showWarning("STRNOTFOUND");                        
                    break;
                }
                search(newSearchText); 
                break;
            }
            case 1:
                close();
        }
    }
    /**
     * Queues a Simplify Model job with release data (2, 2, null), stops listening for view events,
     * reports to editSearch and cancels any running search.
     */
    public void close()
    {
        final VueBean performer = getPerformer();
        performer.getRootJobGroup().add(new Job("Simplify Model"){
            public void doWork()
            {
                PAN_CtlReleaseData relData = 
                        new PAN_CtlReleaseData(2, 2, null);
                performer.getController().get2DController().simplifyModel(relData);
            }
            
        });
        if (getFrame() != null )
        {
            getFrame().getVueEventBroadcaster().removeViewListener(this);
        }
        // Read before super.close so editSearch learns whether the dialog was showing.
        boolean wasVisible = isVisible();
        super.close();
        String searchString = null;
        if(searchField != null)
        {
            searchString = searchField.getText();
        }
        // editSearch always receives a non-null string, empty when the field is missing or null.
        if(searchString == null)
        {
        	searchString = "";
        }
        editSearch.dialogClosed(wasVisible, searchString);
        cancelSearch();
        if (cancelDialog != null)
        {
			cancelDialog.close();
        }
    }
    
    /**
     * Case and whole-word changes set reset so the next search restarts; direction changes do not,
     * and finishSearch records a new first position when the direction differs. Enter in the field
     * searches only when it is not empty.
     */
    public void dialogAction(ActionEvent event) { 
        Object source = event.getSource();
        if (source == wholeWordBox) {
            searchState.searchInfo.setMatchWholeWord(wholeWordBox.isSelected());
            searchState.reset = true;
        }
        if (source == caseBox) {
            searchState.searchInfo.setMatchCase(caseBox.isSelected());
            searchState.reset = true;
        } 
        if (source == upButton) {
            upButton.setSelected(true);
            downButton.setSelected(false);
            searchState.searchInfo.setDownward(false);
        }
        if (source == downButton) {
            upButton.setSelected(false);
            downButton.setSelected(true);
            searchState.searchInfo.setDownward(true);
        } 
        if (source == searchField)
        {
            if(!(searchField.getText().equals("")))
            {
                search(searchField.getText());
            }
        }
    }
    
    /**
     * Skipped until buildDialog has created the controls.
     */
    private void syncOptions() {
        if (downButton != null) {
            if (searchState.searchInfo.isDownward())
                downButton.setSelected(true);
            else
                upButton.setSelected(true);
            caseBox.setSelected(searchState.searchInfo.getMatchCase());
            wholeWordBox.setSelected(searchState.searchInfo.getMatchWholeWord());    
        }
    }
    /**
     * NEXT is enabled exactly when the field holds text.
     */
    public void textValueChanged(TextEvent e)
    {
        if ("".equals(searchField.getText()))
            setActionEnabled(false);
        else
            setActionEnabled(true);
    }
    /**
     * Copies the selected list entry into the search field without searching.
     */
    public void valueChanged(java.util.EventObject event) {
        setSearchText((String)resultList.getSelectedValue());
    }
    /**
     * Rotates by the inverse angle (90 becomes 270, 0 stays 0), then flips, both relative to the
     * page size.
     */
    private void transformPoint(PAN_CtlPoint point)
    {
        int rotate = getPerformer().getRotate();
        int flip = getPerformer().getFlip();
        PAN_CtlRange fileSize = getPerformer().getFileInfo().getPageSize();
        Util.rotate(point, rotate != 0 ? 360 - rotate: rotate, fileSize);
        Util.flip(point, flip, fileSize);
    }
    public void onStart()
    {}
    /**
     * Only event 3012 is handled; its parameter is the Graphics to draw highlights on.
     */
    public void onViewEvent(VueEvent vueEvent)
    {
        switch (vueEvent.getEvent())
        {
            case 3012:
                Graphics g = (Graphics)vueEvent.getParameter();
                paintHighlights(g);
                break;
            default:
                break;
        }
    }
    /**
     * Draws nothing without state, info or highlighting, and, except for file type 5, nothing when
     * the found position is on another page.
     */
    private void paintHighlights(Graphics g)
    {
        if (searchState == null || searchState.searchInfo == null ||
                !highlighting) {
            return;
        }
        if (getPerformer().getFileType() != 5){
            PAN_CtlCaretPos pos = searchState.searchInfo.getFoundPos();
            if (pos != null && pos.getPage() != getPerformer().getPage()){
                return;
            }
        }
        PAN_CtlPoint[] points = searchState.searchInfo.getFoundBPoints();
        Color backgroundColor = getPerformer().getBackground();
        // XOR mode with the background, so painting the same shapes a second time removes them.
        g.setXORMode(backgroundColor);
        g.setColor(Util.getAlternateColor(backgroundColor));
        // Now paint the shapes, in client coordinates
        int xpts[] = new int[4];
        int ypts[] = new int[4];
        for (int i = 0; i < searchState.searchInfo.getNumFoundShapes(); i++)
        {
            // Quadrilaterals from all four corners when the list or fitting is on; otherwise
            // axis-aligned rectangles from corners 0 and 2.
            if (listVisible || fitView) { 
                for (int j = 0; j < 4; j++) {
                    PAN_CtlPoint pt = new PAN_CtlPoint(points[4 * i + j]);
                    getPerformer().worldToClient(pt);
                    xpts[j] = (int)Math.round(pt.x);
                    ypts[j] = (int)Math.round(pt.y);
                }
                g.drawPolygon(xpts, ypts, 4);
                g.fillPolygon(xpts, ypts, 4);
            } else {
                PAN_CtlRange extents = new PAN_CtlRange(points[4 * i], 
                        points[4 * i + 2]);
                getPerformer().worldToClient(extents);
                Rectangle rect = extents.toRectangle();
                g.drawRect(rect.x, rect.y, rect.width, rect.height);
                g.fillRect(rect.x, rect.y, rect.width, rect.height);
            }
        }
    }  
    /**
     * The Job reads this flag after the performer's search returns and then warns SEARCH_CANCELED.
     */
    private void cancelSearch()
    {
        searchState.searchInfo.setCanceled(true);
    }
	
	/**
	 * Called by the CancelDialog, which received this dialog as its callback; only cancels once
	 * the user has cancelled there.
	 */
	public void execute()
    {
        if (cancelDialog.isCanceled())
        {
            cancelSearch();
        }
    }
    /**
     * Button 0 is NEXT; nothing happens before any action button exists.
     */
    private void setActionEnabled(boolean value)
    {
        if (getActionButtonCount() > 0 )
        {
            getActionButton(0).setEnabled(value);
        }
    }
}
