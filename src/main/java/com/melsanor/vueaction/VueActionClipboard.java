/*
 * Provides the viewer's clipboard command with four sub actions: a rectangle select, a text
 * select, copy and paste. Choosing a select mode creates or reuses one SelectionTracker. The
 * tracker registers itself with the performer's mouse tool manager and event broadcaster. A
 * rectangle drag leaves RenderOptions in selectionRenderOptions, and text clicks and drags leave a
 * search hit in textSearchInfo. copyAction turns whichever of these the tracker's mode points to
 * into a Transferable on the system clipboard. pasteAction reads the clipboard as RTF, then plain
 * text, then an image, and adds a note, text box or symbol markup on the current page.
 */
package com.melsanor.vueaction;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.RenderOptions;
import com.melsanor.gui.CTextPane;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.NoteSpec;
import com.melsanor.markupbean.SymbolSpec;
import com.melsanor.markupbean.TextBoxSpec;
import com.melsanor.meta.wmf.WmfImageWriter;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vuebean.VueMouseToolManager;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueViewListener;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.StringSelection;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.awt.image.BufferedImage;
import java.io.IOException;
import java.util.ArrayList;

public class VueActionClipboard extends VueAction
{
	private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);
	/**
	 * Holds the text cursor. It is set whenever a text search finds a hit under the pointer, and
	 * reset to defaultCursor when nothing is hit.
	 */
	private static final Cursor crosshairCursor = new Cursor(Cursor.TEXT_CURSOR);
	/**
	 * Trackers store these exact constant objects, and several checks compare actionName with them
	 * using ==, so callers of selectAction should pass the constants themselves rather than equal
	 * strings.
	 */
	private static final String selectName = "Select";
	private static final String selectTextName = "Select Text";
	private static final String copyName = "Copy";
	private static final String pasteName = "Paste";

    /**
     * Set only when a rectangle drag is released in select mode. It is cleared on file events 6
     * and 19, and copy is enabled only while it or textSearchInfo is non-null.
     */
    private RenderOptions selectionRenderOptions = null;
    /**
     * Current text hit, shared between the tracker (which sets it) and copy and paint code (which
     * read it). It is null when no text is highlighted.
     */
    private PAN_CtlSearchInfo textSearchInfo = null;
    /**
     * At most one tracker exists; switching between the two select modes reuses it rather than
     * creating a second one.
     */
    private SelectionTracker selectionTracker = null;
    /**
     * True between onConflictOpPerforming and onConflictOpPerformed; while set, text selection
     * cannot be enabled.
     */
    private boolean conflictActive = false;

    public VueActionClipboard()
    {
        // Only the two select sub actions are selectable toggles; copy and paste run once per
        // invocation. Registering as a view listener routes view events to onViewEvent.
        super(null);
        defineSubAction(selectName, "EDIT_SELECT");
        defineSubAction(selectTextName, "EDIT_SELECTTEXT");
        defineSubAction(copyName, "EDIT_COPY");
        defineSubAction(pasteName, "EDIT_PASTE");
        setSelectable(selectName, true);
        setSelectable(selectTextName, true);
        setViewListener(true);
    }
    
    /** Calls the ...Action() method that corresponds to the given sub action name. */
    public void performSubAction(String subActionName)
    {
    	// Names are matched with equals here, and an unknown name does nothing.
    	if (subActionName.equals(selectName))
    		selectAction(selectName);
   		else if (subActionName.equals(selectTextName))
    		selectAction(selectTextName);
    	else if (subActionName.equals(copyName))
    		copyAction();
    	else if (subActionName.equals(pasteName))
    		pasteAction();
    }

	/**
	 *	A select sub action has been activated
	 *	(or deactivated if no longer selected).
	 */
    protected boolean selectAction(String actionName)
    {
    	// Deselecting either mode drops the whole tracker and highlight through clearSelection,
    	// which also deselects the other mode. The method returns false so callers know no
    	// selection mode is active.
    	if (!isSelected(actionName))
        {
            clearSelection();
			getPerformer().setClientCursor(defaultCursor);
			if (selectTextName.equals(actionName))
				notifyOperationChanged(3);
        	return false;
        }


        // The drag points are reset so that a later view repaint does not redraw an outline left
        // over from an earlier drag. Listeners are detached before actionName changes because
        // getSelectionMode depends on it: removal must use the old mode key, and attachment the
        // new one.
        if (selectionTracker != null)
        {
            clearSearchHighlight();
            selectionTracker.dragStart = null;
            selectionTracker.dragPoint = null;
            if (selectionTracker.actionName == actionName)
            {
                selectionTracker.detachListeners();
                selectionTracker.attachListeners();
            }
            else
            {
                // Switching modes deselects the previous one so that only one select sub action
                // appears active.
                setSelected(selectionTracker.actionName, false);
                selectionTracker.detachListeners();
                selectionTracker.actionName = actionName;
                selectionTracker.attachListeners();
            }
        }
        else
        {
        	selectionTracker = new SelectionTracker(actionName);
        	selectionTracker.attachListeners();
        }

		if (selectTextName.equals(actionName))
            notifyOperationChanged(2);
        return true;
    }

    /**
     * Chooses the copy format by reference equality: the text select constant gives text, and any
     * other name gives an image.
     */
    private Transferable indexOfSubAction(String actionName)
    {
    	if (actionName == selectTextName)
    		return textTransferable();
    	else
    		return imageTransferable();
    }

    /**
     * Copies the field to a local first so a single value is tested and used. It returns null when
     * there is no text hit, which makes copyAction return false.
     */
    private Transferable textTransferable()
    {
        PAN_CtlSearchInfo mysearchinfo = textSearchInfo;
        if (mysearchinfo != null)
            return new StringSelection(mysearchinfo.getSearchString());
        return null;
    }

    /**
     * Builds an ARGB image exactly as large as the selection's destination range and renders the
     * view and its markups into it. For example, a drag from client (100,50) to (300,170) yields a
     * 200 by 120 image.
     */
    private Transferable imageTransferable()
    {
        RenderOptions options = selectionRenderOptions;
        if (options == null)
            return null;

        PAN_CtlRange destination = options.getDestination();
        int width = (int) destination.getWidth();
        int height = (int) destination.getHeight();
        // A zero width or height would make BufferedImage throw, so such a selection gives nothing
        // to copy.
        if (width <= 0 || height <= 0)
            return null;
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics g = image.getGraphics();
        boolean success = false;
        try
        {
            // The background is filled before the clip is set, then drawing is clipped to the
            // destination. The performer renders first and the markup bean second, so markups
            // appear on top of the drawing.
            Rectangle destinationRect = options.getDestination().toRectangle();
            if (options.fillBackground())
            {
                g.setColor(options.getBackgroundColor());
                g.fillRect(0, 0, destinationRect.width, destinationRect.height);
            }
            g.setClip(destinationRect);
            getPerformer().renderOntoGraphics(g, options);
            MarkupBean mb = getPerformer().getMarkupBean();
            if (mb != null)
                mb.renderOntoGraphics(g, options);
            success = true;
        }
        catch (InterruptedException e)
        {
            Messages.debugMsg("Failed to render image for copying to clipboard");
        }
        finally
        {
            g.dispose();
        }

        Transferable transferable = null;
        if (success)
        {
            // Offers only the image flavor and returns the rendered image captured above; any
            // other flavor throws UnsupportedFlavorException.
            transferable = new Transferable()
            {
                private DataFlavor flavors[] = new DataFlavor[] { DataFlavor.imageFlavor };

                public DataFlavor[] getTransferDataFlavors()
                {
                    return flavors;
                }

                public boolean isDataFlavorSupported(DataFlavor dataflavor)
                {
                    for (int n = 0; n < flavors.length; n++)
                        if (flavors[n].equals(dataflavor))
                            return true;

                    return false;
                }

                public Object getTransferData(DataFlavor dataflavor)
                        throws UnsupportedFlavorException, IOException
                {
                    if (DataFlavor.imageFlavor.equals(dataflavor))
                        return image;
                    throw new UnsupportedFlavorException(dataflavor);
                }
            };
        }
        return transferable;
    }

	/** Puts information about the selection in the clipboard in the desired format. */
	protected boolean copyAction()
	{
		// The transferable format depends on which select mode was last active: text for text
		// selection, image otherwise. With no tracker the image format is used.
		Transferable transferable = indexOfSubAction(selectionTracker != null ? selectionTracker.actionName : selectName);
		// Returns false when there is nothing to copy or no clipboard is available. No clipboard
		// owner is registered.
		if (transferable != null)
		{
			Clipboard clipboard = getSystemClipboard();
			if (clipboard != null)
			{
				clipboard.setContents(transferable, null);
				return true;
			}
		}
		return false;
	}

    /** Processes clipboard data, changing it to a markup. */
	protected boolean pasteAction()
	{
		// The clipboard is tried as rich text first, then plain text, then an image, and the first
		// format found decides the markup type. Each branch switches the markup bean's entity
		// class to the spec's class and then adds the spec on the page captured at the start.
		if (getPerformer().getMarkupBean() == null)
			return false; // we cannot paste if the performer has no markup bean

		Clipboard clipboard = getSystemClipboard();
		if (clipboard != null)
		{
			Transferable transferable = clipboard.getContents(null);
			if (transferable != null)
			{
				try
				{
    				// Get the current page and set this for any new markups
    				int page = getPerformer().getMarkupBean().getPage();

					// Try rich text.
					byte rtfBuffer[] = rtfFromTransferable(transferable);
					if (rtfBuffer != null)
					{
						// The note is anchored at the centre of the current view extents.
						NoteSpec spec = new NoteSpec(getPerformer().getMarkupBean().getMarkupEntitySpec(), getPerformer().getViewExtents().center(), null, rtfBuffer);
						spec.setPage(page);
						getPerformer().getMarkupBean().setMarkupEntityClass(spec.getEntityClassName());
						getPerformer().getMarkupBean().addMarkupEntity(spec);
						return true;
					}

					// Try text
					String textBuffer = textFromTransferable(transferable);
					if (textBuffer != null)
					{
    					// use text to make RTF...
    					CTextPane pane = GUIFactory.createTextPane();
                        pane.setText(textBuffer);
						// Plain text is converted to RTF through a text pane so the text box
						// receives the same RTF byte format that the note branch uses.
						byte buffer[] = pane.getRTF();

						PAN_CtlRange selectionBounds = new PAN_CtlRange(getPerformer().getViewExtents()); // source copy
						// The text box uses a copy of the view extents scaled by 0.2, so the live
						// view extents are not changed.
						selectionBounds.scale(0.2);

						TextBoxSpec spec = new TextBoxSpec(getPerformer().getMarkupBean().getMarkupEntitySpec(), selectionBounds.min, buffer, selectionBounds.max, 0);
						spec.setPage(page);
						getPerformer().getMarkupBean().setMarkupEntityClass(spec.getEntityClassName());
						getPerformer().getMarkupBean().addMarkupEntity(spec);
						return true;
					}

					// Try image
					BufferedImage image = imageFromTransferable(transferable);
                    if (image != null)
                    {
                        int nativeWidth = image.getWidth();
				        int nativeHeight = image.getHeight();

	                    WmfImageWriter writer = new WmfImageWriter();
                        // The image is stored in the symbol as WMF bytes rather than as the
                        // clipboard bitmap.
                        byte[] wmf = writer.convertToWmf(image);

						boolean useNativeSize = false;
						PAN_CtlRange selectionBounds;
			            // In the native size branch, the image's pixel size is converted to world
			            // units and centred in the view. In the other branch, the scaled view box
			            // is given the image's aspect ratio.
			            if (useNativeSize)
			            {
			                selectionBounds = new PAN_CtlRange(0.0, 0.0, nativeWidth, nativeHeight);
			                getPerformer().clientToWorld(selectionBounds);
			                selectionBounds.moveTo(getPerformer().getViewExtents().center());
			            }
			            else
			            {
                            selectionBounds = new PAN_CtlRange(getPerformer().getViewExtents()); // source copy
                            selectionBounds.scale(0.2);
                            // For example, a 400 by 200 pixel image gives a ratio of 2.0. The cast
                            // to double keeps the fraction, so 1/3 stays about 0.333 instead of 0.
                            selectionBounds.setRatio((double) nativeWidth / nativeHeight);
			            }

                    	SymbolSpec spec = new SymbolSpec(getPerformer().getMarkupBean().getMarkupEntitySpec(), new PAN_Rectangle(selectionBounds), "", wmf);
						spec.setPage(page);
						getPerformer().getMarkupBean().setMarkupEntityClass(spec.getEntityClassName());
						getPerformer().getMarkupBean().addMarkupEntity(spec);
                    }
                    else
                        return false;
				}
				catch (Exception e)
				{
					Messages.error("Failed to paste from clipboard", e);
					return false;
				}
				return true;
			}
		}
		return false;
	}

    /**
     * Returns null when the clipboard offers no image flavor. Otherwise it casts the flavor's data
     * to BufferedImage.
     */
    private BufferedImage imageFromTransferable(Transferable transferable) throws UnsupportedFlavorException, IOException
    {
   	    if (transferable.isDataFlavorSupported(DataFlavor.imageFlavor))
   	    {
       	    return (BufferedImage) transferable.getTransferData(DataFlavor.imageFlavor);
   	    }
	    else
	        return null;
   	}

	/**
	 * Scans the flavors in the order the transferable lists them and takes the first RTF flavor
	 * delivered as bytes. A null flavor array ends the loop immediately and returns null.
	 */
	private byte[] rtfFromTransferable(Transferable transferable) throws UnsupportedFlavorException, IOException
	{
		DataFlavor dataFlavors[] = transferable.getTransferDataFlavors();
		for (int index = 0; dataFlavors != null && index < dataFlavors.length; index++)
			if (dataFlavors[index].getMimeType().startsWith("text/rtf") && dataFlavors[index].getRepresentationClass() == byte[].class)
				return (byte[]) transferable.getTransferData(dataFlavors[index]);
		return null;
	}

    /**
     * Accepts plain text and the serialized object MIME type that DataFlavor.stringFlavor uses,
     * but only when the data class is String, so the cast in textFromTransferable holds.
     */
    private boolean isTextFlavor(DataFlavor f)
    {
        return ((f.getMimeType().startsWith("text/plain") ||
                f.getMimeType().startsWith("application/x-java-serialized-object"))
                && f.getRepresentationClass() == String.class);
    }

	private String textFromTransferable(Transferable transferable) throws UnsupportedFlavorException, IOException
	{
		DataFlavor dataFlavors[] = transferable.getTransferDataFlavors();
		for (int index = 0; dataFlavors != null && index < dataFlavors.length; index++)
			if (isTextFlavor(dataFlavors[index]))
				return (String) transferable.getTransferData(dataFlavors[index]);
		return null;
	}

    /**
     * True only when the active view is a compare frame whose compare bean is this performer. In
     * that case text selection and hit highlighting are turned off.
     */
    private boolean isPerformerActiveView()
    {
        if (getFrame().getActiveView() instanceof CompareFrame)
        {
            CompareFrame frame = (CompareFrame) getFrame().getActiveView();
            return (getPerformer() == frame.getCompareBean());
        }
        else
            return false;
    }

    /**
     * Event 3020 only refreshes enablement; every other view event is handled by the superclass.
     */
    public void onViewEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
            case 3020:
                setEnabledByCurrentState();
                break;
            default:
                super.onViewEvent(event);
        }
    }

    /**
     * Events 1 and 18 detach the tracker and run selectAction again for whichever mode is still
     * selected, so its listeners are attached to the current performer. Text mode is not
     * reattached in a compare view. Event 6 also clears the selection before falling through to
     * event 19's reset.
     */
    public void onFileEvent(VueEvent event)
    {
        switch (event.getEvent())
        {
        case 1:
        case 18:
            setEnabledByCurrentState();
            if (selectionTracker != null)
                selectionTracker.detachListeners();
            if (isSelected(selectName))
                selectAction(selectName);
            else if (isSelected(selectTextName) && !isPerformerActiveView())
                selectAction(selectTextName);
            break;
        case 6:
            clearSelection();
            // fall through
        case 19:
            // Dropping the rectangle's render options disables copy unless a text hit remains.
            selectionRenderOptions = null;
            setEnabled(false);
            setEnabledByCurrentState();
            break;
        }
    }

    /**
     * Each sub action's enabled state comes from its own predicate, evaluated against the current
     * performer and clipboard.
     */
    protected void enableAll()
    {
		setEnabled(selectName, shouldEnableSelect());
		setEnabled(selectTextName, shouldEnableTextSelect());
		setEnabled(copyName, shouldEnableCopy());
		setEnabled(pasteName, shouldEnablePaste());
    }

	protected boolean shouldEnableSelect()
	{
        // Both select modes require a 2D page and an available system clipboard.
        return !getPerformer().is3dPage() && getSystemClipboard() != null;
	}

    protected boolean shouldEnableTextSelect()
    {
        PAN_CtlFileInfo dataChunk = getPerformer().getFileInfo();
        // Text selection additionally requires file info marked as scrollable vector, no
        // conflicting operation in progress, and a view that is not the compare bean.
        return (dataChunk != null && dataChunk.isScrollableVector() && !conflictActive && shouldEnableSelect() && !isPerformerActiveView());
    }

	protected boolean shouldEnableCopy()
	{
	    // Copy needs a rectangle or text selection and is refused when the file's copy protection
	    // bit is set.
	    return !getPerformer().is3dPage() && getSystemClipboard() != null &&
	    		(selectionRenderOptions != null || textSearchInfo != null) && !isCopyProtected();
	}

	protected boolean shouldEnablePaste()
	{
		// Once a markup bean exists on a 2D page, this returns true whenever a system clipboard is
		// available, whatever the clipboard holds. The contents are examined only when pasting.
		if (getPerformer().is3dPage() || getPerformer().getMarkupBean() == null)
			return false; // we cannot paste if the performer has no markup bean

		Clipboard clipboard = getSystemClipboard();
		if (clipboard != null)
		{
            Transferable transferable = clipboard.getContents(null);
            if (transferable != null && transferable.isDataFlavorSupported(DataFlavor.imageFlavor))
                return true;
            return true;
		}
        return false;
	}

	private boolean isCopyProtected()
    {
        PAN_CtlFileInfo dataChunk = getPerformer().getFileInfo();
        // The file counts as copy protected when bit 0x40000000 of its hints is set.
        return (dataChunk != null && (dataChunk.getHints() & 0x40000000) != 0);
    }

    protected int getFeature()
    {
        return 37;
    }

    protected void onConflictOpPerforming(int opID)
    {
        // A conflicting operation drops any selection and disables text select. The flag keeps
        // shouldEnableTextSelect false until onConflictOpPerformed clears it.
        conflictActive = true;
        clearSelection();
        setEnabled(selectTextName, false);
    }

    protected void onConflictOpPerformed(int opID)
    {
        conflictActive = false;
        super.onConflictOpPerformed(opID);
    }

    protected void clearSystemClipboard()
    {
    	Clipboard clipboard = getSystemClipboard();
    	if (clipboard != null)
    	{
            // Replaces the clipboard contents with a transferable that offers no flavors, so later
            // pastes and flavor checks find nothing.
            clipboard.setContents(new Transferable()
			{
				public DataFlavor[] getTransferDataFlavors()
				{
		        	return null;
				}

				public boolean isDataFlavorSupported(DataFlavor flavor)
				{
		        	return false;
				}

				public Object getTransferData(DataFlavor flavor) throws UnsupportedFlavorException, IOException
				{
		        	throw new UnsupportedFlavorException(flavor);
				}
			}, null);
        }
	}

    protected Clipboard getSystemClipboard()
    {
        // Every clipboard access in this class goes through this method, so overriding it
        // redirects copy, paste and enablement together.
        return Toolkit.getDefaultToolkit().getSystemClipboard();
    }

	private void clearSelection()
	{
		// Removes the highlight, detaches and discards the tracker, and deselects both modes.
		// After this, selectAction builds a fresh tracker.
		clearSearchHighlight();
		if (selectionTracker != null)
		{
			selectionTracker.detachListeners();
			selectionTracker = null;
		}
		setSelected(selectName, false);
    	setSelected(selectTextName, false);
	}

    private void clearSearchHighlight()
    {
        // Repaints only when a highlight existed, so clearing twice costs no extra repaint.
        if (textSearchInfo != null)
        {
            textSearchInfo = null;
            getPerformer().getClientArea().repaint();
        }
    }

	/**
	 * Mouse and motion handler for the active select mode. It is registered in the mouse tool
	 * manager under mode 2 for text or mode 4 for a rectangle, and as a view listener so it can
	 * paint during repaints. It is also the listener of its own repaint timer.
	 */
	private class SelectionTracker implements VueViewListener, ActionListener, MouseListener, MouseMotionListener
	{
		private String actionName;
		private Point dragStart = null;
		private Point dragPoint = null;
		/**
		 * Anchor for shift-click range selection. It is set only by a plain single click on a hit
		 * and cleared by any drag.
		 */
		private MouseEvent lastClickEvent = null;
		/**
		 * While true, drawSearchHits paints in XOR mode so the timer can flash the highlight;
		 * otherwise it paints a translucent blue fill.
		 */
		private boolean xorDrawing = false;
		private CTimer repaintTimer = null;
		/**
		 * The bean the listeners were attached to. Detaching goes through this stored bean, so
		 * listeners are removed from the same bean even if getPerformer later returns another.
		 */
		private VueBean performer = null;
		private boolean pressStarted = false; // set when this tracker consumed the last left press

		public SelectionTracker(String actionName)
		{
			this.actionName = actionName;
		}

		private int getSelectionMode()
		{
			// This value is the registration key, so actionName must not change between
			// attachListeners and detachListeners.
			if (actionName == selectTextName)
				return 2;
			else
				return 4;
		}

		private void runSearch(PAN_CtlSearchInfo searchInfo, ArrayList results)
		{
			// A new search stops the flashing timer unless XOR flashing is active. The results
			// list is cleared and then refilled by the 2D controller's search.
			if (!xorDrawing && repaintTimer != null)
			{
				repaintTimer.stop();
				repaintTimer = null;
			}

			if (searchInfo == null || results == null)
				return;

			results.clear();

            getPerformer().getController().get2DController().search(searchInfo, results);
		}

		/** True if the markup bean is operating in certain modes that would be less disruptive if selection were not active. */
		private boolean isMarkupBlocking()
		{
			if (getPerformer().isMarkupModeEnabled())
			{
				MarkupBean bean = getPerformer().getMarkupBean();
				if (bean != null)
					return (bean.getActionMode() == 'A' || bean.selectionGetEntity() != null);
			}
			return false;
		}

		public void mouseClicked(MouseEvent e)
		{
            // Skips clicks consumed elsewhere, unless this tracker consumed the matching press
            // itself.
            if (e.isConsumed() && !pressStarted)
                return;
            if (isMarkupBlocking())
                return;
            boolean shiftPressed = (e.getModifiers() & MouseEvent.SHIFT_MASK) != 0;

            if (!Util.isLeftButtonPressed(e))
                return;
            // Clicks matter only in text mode. In rectangle mode the whole selection happens in
            // press, drag and release.
            if (actionName != selectTextName)
                return;

            e.consume();

            PAN_CtlPoint clientPt = new PAN_CtlPoint(e.getPoint());
            getPerformer().clientToWorld(clientPt);

    		PAN_CtlSearchInfo searchInfo = new PAN_CtlSearchInfo("");
			// Element 0 carries the hit radius in x, followed by one copy of the click point per
			// click. A double click, for example, sends [radius, p, p].
			PAN_CtlPoint points[] = new PAN_CtlPoint[e.getClickCount() + 1];
			points[0] = new PAN_CtlPoint(getHitRadius(), 0.0, 0.0);
			for (int i = 1; i < points.length; i++)
				points[i] = clientPt;
    		searchInfo.setFoundBPoints(points);

            ArrayList searchResults = new ArrayList();
            xorDrawing = false;
            runSearch(searchInfo, searchResults);

            // cache the older highlight
            PAN_CtlSearchInfo oldSearchInfo = textSearchInfo;

            if (searchResults.size() > 0)
            {
                getPerformer().setClientCursor(crosshairCursor);
                textSearchInfo = (PAN_CtlSearchInfo) searchResults.get(0);
				// shift-click searches between the previous click and this one
				if (lastClickEvent != null && shiftPressed && e.getClickCount() == 1)
            	{
                	PAN_CtlPoint clientPt2 = new PAN_CtlPoint(lastClickEvent.getPoint());
                	getPerformer().clientToWorld(clientPt2);
                	searchInfo.setFoundBPoints(new PAN_CtlPoint[] { points[0], clientPt2, clientPt });

                	runSearch(searchInfo, searchResults);
            		if (searchResults.size() > 0)
            		{
                		getPerformer().setClientCursor(crosshairCursor);
                		textSearchInfo = (PAN_CtlSearchInfo) searchResults.get(0);
            		}
            	}
            	else if (e.getClickCount() == 1 && textSearchInfo != null &&
            			textSearchInfo.getNumFoundShapes() > 0)
            	{
                	// A plain single click on a hit starts a 700 ms timer that redraws the
                	// highlight in XOR mode, and remembers the click as the anchor for a later
                	// shift-click.
                	xorDrawing = true;
                	if (repaintTimer == null)
                	{
                		repaintTimer = GUIFactory.createTimer(700, this);
                		repaintTimer.setDelay(700);
                	}
                	repaintTimer.restart();
                	lastClickEvent = e;
            	}
           }
           else
           {
                getPerformer().setClientCursor(defaultCursor);
            	textSearchInfo = null;
		   }

           // Copy enablement is refreshed and the view repainted only when a highlight existed
           // before or exists now, so clicks on empty space with no prior highlight cost nothing.
           if (oldSearchInfo != null || textSearchInfo != null)
           {
               setEnabled(copyName, shouldEnableCopy());
               getPerformer().getClientArea().repaint();
           }
		}

        public void actionPerformed(ActionEvent e)
        {
            // Each tick draws the hits straight onto the client area's graphics. Any failure, such
            // as the client area having no graphics, stops the timer for good.
            if (e.getSource() == repaintTimer)
            {
            	try
            	{
                	PAN_CtlSearchInfo searchInfo = textSearchInfo;
                	if (searchInfo != null)
                		drawSearchHits(getPerformer().getClientArea().getGraphics(), searchInfo);
            	}
            	catch (Exception ex)
            	{
            		repaintTimer.stop();
            		repaintTimer = null;
            	}
            }
        }

		public void mouseEntered(MouseEvent e)
		{
		}

		public void mouseExited(MouseEvent e)
		{
		}

		public void mousePressed(MouseEvent e)
		{
            pressStarted = false;
            // A left press first removes any existing highlight, even when the press was consumed
            // elsewhere.
            if (Util.isLeftButtonPressed(e) && textSearchInfo != null)
            {
            	clearSearchHighlight();
            	textSearchInfo = null;
            }

		    if (e.isConsumed() || isMarkupBlocking())
		        return;

		    if (Util.isLeftButtonPressed(e))
		    {
                dragStart = e.getPoint();
                dragPoint = e.getPoint();
                if (actionName == selectName)
           			drawSelection(dragStart, null, dragPoint);

                // In markup mode, text-mode presses are left unconsumed so markup tools still
                // receive them, while rectangle presses are always consumed. pressStarted records
                // whether this tracker owns the gesture.
                if (!getPerformer().isMarkupModeEnabled() || actionName == selectName)
                {
                    e.consume();
                    pressStarted = true;
                }
		    }
		}

		public void mouseReleased(MouseEvent e)
		{
		    // Only a release whose press this tracker consumed is handled. Otherwise releases
		    // belonging to markup or other tools would end a selection.
		    if (e.isConsumed() || isMarkupBlocking() || !pressStarted)
		        return;

            if (Util.isLeftButtonPressed(e))
            {
                if (pressStarted)
                    getPerformer().getClientArea().requestFocus();
                // Rectangle select is one-shot: the final outline is erased by redrawing it in XOR
                // mode, and the listeners are removed.
                if (actionName == selectName)
                {
        		    drawSelection(dragStart, dragPoint, null);
            		detachListeners();
                }
                setSelected(selectName, false);
    			// A press and release at the same point leaves the previous selection in place.
    			if (dragStart != null && !dragStart.equals(dragPoint))
    			{
    			    if (actionName == selectName)
    			    {
        				RenderOptions options = getPerformer().getRenderOptions();
        		        PAN_CtlRange source = new PAN_CtlRange(dragStart.x, dragStart.y, dragPoint.x, dragPoint.y);
        	        	// Dragging up or left gives reversed corners; sorting turns, for example,
        	        	// (300,170)-(100,50) into (100,50)-(300,170).
        	        	source.sortpoints();

        		        PAN_CtlRange sourcevisible = new PAN_CtlRange(source);
           		    	// The source is converted in a separate copy, while the unconverted client
           		    	// rectangle, shifted by its own minimum corner, becomes the image
           		    	// destination. imageTransferable sizes its image from that destination.
           		    	getPerformer().computeViewExtents(sourcevisible);

        				options.setSource(sourcevisible);
						source.offset(new PAN_CtlPoint(source.min));
						options.setDestination(source);
						options.setThreaded(false);
						selectionRenderOptions = options;
    			        setEnabledByCurrentState();
    			    }
    			    else if (actionName == selectTextName)
    			    {
    			        setEnabledByCurrentState();
                        getPerformer().getClientArea().repaint();
                    }
    			}
                e.consume();
            }
		}

		public void mouseDragged(MouseEvent e)
		{
			// Clearing happens before the consumed check, so any drag, even one handled elsewhere,
			// cancels the shift-click anchor.
			lastClickEvent = null;
		    if (e.isConsumed() || isMarkupBlocking())
		        return;

		    if (Util.isLeftButtonPressed(e))
		    {
		    	Point lastDragPoint = dragPoint;
		        dragPoint = e.getPoint();
		    	// Text mode searches between the press point and the current point on every move.
		    	// Rectangle mode erases the outline at the last point and draws it at the new one.
		    	if (actionName == selectTextName)
		    		searchBetween(dragStart, dragPoint);
		    	else
		    		drawSelection(dragStart, lastDragPoint, dragPoint);
			    e.consume();
		    }
		}

		public void mouseMoved(MouseEvent e)
		{
		    if (e.isConsumed() || isMarkupBlocking())
		        return;

			// Reads the outer selectionTracker field, so hover feedback runs only while the
			// current tracker is in text mode. The search sets only the cursor and never changes
			// the highlight.
			if (selectionTracker != null && selectionTracker.actionName == selectTextName)
			{
				e.consume();

				PAN_CtlPoint clientPt1 = new PAN_CtlPoint(e.getPoint());
                getPerformer().clientToWorld(clientPt1);

                PAN_CtlSearchInfo searchInfo = new PAN_CtlSearchInfo("");

        		PAN_CtlPoint hitRadius1 = new PAN_CtlPoint(getHitRadius(), 0.0, 0.0);
				searchInfo.setFoundBPoints(new PAN_CtlPoint[] { hitRadius1, clientPt1 });

            	ArrayList searchResults = new ArrayList();
            	runSearch(searchInfo, searchResults);

                if (searchResults.size() > 0)
                    getPerformer().setClientCursor(crosshairCursor);
                else
                    getPerformer().setClientCursor(defaultCursor);
			}
		}

		private void searchBetween(Point pt1, Point pt2)
		{
			// Returns when no press has been recorded, as dragStart is set only by a left press.
			if (pt1 == null || pt2 == null)
				return;

            PAN_CtlSearchInfo oldInfo = textSearchInfo;

			PAN_CtlPoint clientPt1 = new PAN_CtlPoint(pt1);
			PAN_CtlPoint clientPt2 = new PAN_CtlPoint(pt2);

            getPerformer().clientToWorld(clientPt1);
            getPerformer().clientToWorld(clientPt2);

            PAN_CtlPoint hitRadiusPt = new PAN_CtlPoint(getHitRadius(), 0.0, 0.0);
            PAN_CtlSearchInfo searchInfo = new PAN_CtlSearchInfo("");

            searchInfo.setFoundBPoints(new PAN_CtlPoint[] { hitRadiusPt, clientPt1, clientPt2 });
            ArrayList searchResults = new ArrayList();
            xorDrawing = false;
            runSearch(searchInfo, searchResults);

            if (searchResults.size() > 0)
            {
                getPerformer().setClientCursor(crosshairCursor);
                textSearchInfo = (PAN_CtlSearchInfo) searchResults.get(0);
            }
            else
            {
                getPerformer().setClientCursor(defaultCursor);
                textSearchInfo = null;
            }
            
            // Repaints and refreshes copy enablement only when the hit changed. Reference equality
            // and equals are both checked, so equal but distinct results cause no repaint.
            if (oldInfo != textSearchInfo && (oldInfo == null || !oldInfo.equals(textSearchInfo)))
            {
	            setEnabled(copyName, shouldEnableCopy());
    	        getPerformer().getClientArea().repaint();
            }       
		}

		private void drawSelection(Point dragStart, Point dragLast, Point dragNow)
		{
		    // Draws directly onto the live client area outside a paint pass, then disposes the
		    // graphics it obtained.
		    Graphics graphics = getPerformer().getClientArea().getGraphics();
		    try
		    {
                drawSelectionOutline(dragStart, dragLast, dragNow, graphics);
		    }
		    finally
		    {
     	        graphics.dispose();
		    }
		}

		private final void drawRectOutline(Graphics g, Point ptA, Point ptB)
		{
		    // Normalises the corners so drawRect always gets a positive size: A(300,170) and
		    // B(100,50) give drawRect(100,50,200,120).
		    g.drawRect(Math.min(ptA.x, ptB.x), Math.min(ptA.y, ptB.y), Math.abs(ptA.x - ptB.x), Math.abs(ptA.y - ptB.y));
		}

		private Color getSelectionColor()
		{
		    Color c = getPerformer().getBackground();
		    // Uses light gray when both the red and green of the background are below 128,
		    // ignoring blue, and blue otherwise. For example, black gives light gray and white
		    // gives blue.
		    if (c != null && c.getRed() < 128 && c.getGreen() < 128)
	           	return Color.lightGray;
			else
			    return Color.blue;
		}

		private void drawSelectionOutline(Point dragStart, Point dragLast, Point dragNow, Graphics graphics)
		{
		    Color backgroundColor = getPerformer().getBackground();
           	// With no graphics or no background colour to XOR against, nothing is drawn.
           	if (graphics == null || backgroundColor == null)
           		return;

			graphics.setColor(getSelectionColor());
			// In XOR mode, drawing the same rectangle twice restores the pixels. That is why
			// undrawing means redrawing the outline at the last point.
			graphics.setXORMode(backgroundColor);

		    if (dragStart != null && dragLast != null)                    // undraw
                drawRectOutline(graphics, dragStart, dragLast);
           	if (dragStart != null && dragNow != null)                     // draw
				drawRectOutline(graphics, dragStart, dragNow);
		}

		private void attachListeners()
		{
			// Detaching first prevents duplicate registration when this is called on a tracker
			// that is already attached. In a compare view only rectangle mode attaches.
			detachListeners();
			if (VueActionClipboard.this.isPerformerActiveView() && actionName != selectName)
			    return;
			performer = getPerformer();
			VueMouseToolManager manager = performer.getMouseToolManager();

		    manager.setMouseListener(getSelectionMode(), this);
			manager.setMouseMotionListener(getSelectionMode(), this);

			performer.getVueEventBroadcaster().addViewListener(this);
		}

		private void detachListeners()
		{
                // The flashing stops even if listeners were never attached. The listener removal
                // below runs only when a performer was stored.
                xorDrawing = false;

                if (repaintTimer != null)
                {
                    repaintTimer.stop();
                    repaintTimer = null;
                }

			if (performer != null)
			{
				VueMouseToolManager manager = performer.getMouseToolManager();

				// Removed first: the mouse listener removals below send event 3030, which must not
				// bring the tracker back in here.
				performer.getVueEventBroadcaster().removeViewListener(this);

                manager.removeMouseListener(getSelectionMode(), this);
				manager.removeMouseMotionListener(getSelectionMode(), this);

				// Repainting after detach removes any XOR outline or highlight this tracker left
				// on screen.
				performer.getClientArea().repaint();

				performer = null;
			}
		}

		public void onViewEvent(VueEvent event)
	    {
	        switch (event.getEvent())
            {
	       		case 3030:
           		{
					// If the manager's listener for this mode is no longer this tracker, another
					// tool has taken the slot, so the tracker detaches and rectangle select is
					// turned off.
					if (getPerformer().getMouseToolManager().getMouseListener(getSelectionMode()) != this)
					{
						detachListeners();
		                setSelected(selectName, false);
					}
           			break;
           		}
           		case 3011:
            	{
       				if (dragStart != null && dragPoint != null)
    	   			{
						// For event 3011 the parameter is the Graphics being painted. An outline
						// still in progress is redrawn so a repaint does not erase it.
						Graphics graphics = (Graphics) event.getParameter();
			        	if (actionName == selectName)
							drawSelectionOutline(dragStart, null, dragPoint, graphics);
    	   			}
            		// Hits are painted only for repaints whose source is this performer.
            		if (event.getSource() == getPerformer())
            		{
            			PAN_CtlSearchInfo searchInfo = textSearchInfo;
            			if (searchInfo != null)
            				drawSearchHits((Graphics) event.getParameter(), searchInfo);
            		}
            		break;
    			}
            }
	    }

           private double getHitRadius()
           {
                PAN_CtlPoint ref1 = new PAN_CtlPoint(0.0, 0.0, 0.0);
                PAN_CtlPoint ref2 = new PAN_CtlPoint(75.0, 75.0, 0.0);

                // If the world origin lies at client (0,0) and there is one world unit per pixel,
                // ref1 is (0,0) and ref2 is (75,75), giving about 106.07. Zooming in shrinks the
                // world radius.
                getPerformer().clientToWorld(ref1);
                getPerformer().clientToWorld(ref2);

                return ref1.offset(ref2).norm(); // hit radius dependent on zoom level
           }

           private boolean drawSearchHits(Graphics graphics, PAN_CtlSearchInfo searchInfo)
           {
               // Returns false without drawing for a missing hit or in a compare view.
               if (searchInfo == null || isPerformerActiveView())
                   return false; // nothing handled

                // Each found shape owns four consecutive points, so shape 1 uses points 4 to 7.
                PAN_CtlPoint foundbpoints[] = searchInfo.getFoundBPoints();
                Color backgroundColor = getPerformer().getBackground();

               if (xorDrawing)
               {
                    // In XOR mode the graphics' current colour is used. Flashing therefore relies
                    // on each timer tick toggling the pixels.
                    graphics.setXORMode(backgroundColor);
               }
               else   // OverwriteMode)
               {
                    graphics.setPaintMode();
                    graphics.setColor(new Color(0, 0, 255, 64));   // blue with 25% alpha
               }

               int polyX[] = new int[4];
               int polyY[] = new int[4];

				// For file type 2 fill the polygon of each hit shape, otherwise its bounding rectangle
                for (int shape = 0; shape < searchInfo.getNumFoundShapes(); shape++)
                {
                    if (getPerformer().getFileType() == 2)
                    {
						for (int i = 0; i < polyX.length; i++)
                    	{
							PAN_CtlPoint point = new PAN_CtlPoint(foundbpoints[shape * 4 + i]);
							getPerformer().worldToClient(point);
	                    	polyX[i] = (int) Math.round(point.x);
       	            		polyY[i] = (int) Math.round(point.y);
						}
						graphics.fillPolygon(polyX, polyY, polyX.length);
                    }
                    else
                    {
                    	// For other file types, corners 0 and 2 span the shape's rectangle, which
                    	// is both outlined and filled.
                    	PAN_CtlRange shaperange = new PAN_CtlRange(foundbpoints[shape * 4], foundbpoints[shape * 4 + 2]);
                    	getPerformer().worldToClient(shaperange);
						Rectangle rect = shaperange.toRectangle();
						graphics.drawRect(rect.x, rect.y, rect.width, rect.height);
						graphics.fillRect(rect.x, rect.y, rect.width, rect.height);
                    }
                }
				return true;
           }
    }

}
