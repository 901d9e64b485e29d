package com.melsanor.markupbean;

import com.melsanor.common.MeasureProfile;
import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.Transform;
import com.melsanor.graphics.TransformPair;
import com.melsanor.graphics.ViewTransform;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.NotCopiedWarningDialog;
import com.melsanor.markupbean.event.MarkupBroadcaster;
import com.melsanor.markupbean.event.MarkupEvent;
import com.melsanor.util.DocumentStreamProvider;
import com.melsanor.util.Messages;
import com.melsanor.util.PlaneClipper;
import com.melsanor.util.Profile;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dialog;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The main markup bean.  It holds the markups drawn over a graphics source
 * component and manages entity creation, selection, the clipboard and
 * undo/redo of markup edits.
 */
@SuppressWarnings({"unchecked", "rawtypes", "serial"})
public class MarkupBean {

	/**
	 * Normal mode.
	 */
	public static final char ACTION_MODE_NONE = 'N';

	/**
	 * Add markup entities to layer.
	 */
	public static final char ACTION_MODE_ADD = 'A';

	/**
	 * Select entities from layer with mouse.
	 */
	public static final char ACTION_MODE_SEL = 'S';

    public static final char ACTION_MODE_FORWARD = 'F';

	/**
	 * Disable mouse events.
	 */
	public static final char ACTION_MODE_DISABLE = 'D';

    /**
     * The crosshair cursor.
     */
    private static final Cursor crosshairCursor = new Cursor(Cursor.CROSSHAIR_CURSOR);

    /**
     * The default cursor.
     */
    private static final Cursor defaultCursor = new Cursor(Cursor.DEFAULT_CURSOR);

	/**
	 * The component the markup is painted on.
	 */
	private Component graphicsSource = null;

	/**
	 * The component to which the bean's mouse listeners are added.
	 */
	private Component mouseEventsSource = null;

	/**
	 * The component where mouse events are captured.
	 */
	private Component capturedMouseEventsSource = null;

	/**
	 * The component on which to base the image size.
	 */
	private Component imageCreator = null;

	/**
	 * The top container.
	 */
	private Container topContainer = null;

	/**
	 * The view transform.
	 */
	private ViewTransform vueTransform = new ViewTransform();

	/**
	 * The page transform.  This may be null if it hasn't been set.
	 */
    private TransformPair pageTransform = null;

    /**
     * The current page number.
     */
    private int page = 0;

    /**
     * The key listener registered together with the captured mouse listeners.
     */
    private KeyListener capturedKeyListener = null;

    /**
     * The key listener that aborts entity creation when ESC is released.
     */
    private KeyListener escapeKeyListener = null;

    /**
     * Set if mouse events are captured by the markup bean.
     */
    private boolean mouseCaptured = false;

	/**
	 * Modification flag.
	 */
    private boolean dirty = false;

	/**
	 * The broadcaster used to notify listeners about markup events.
	 */
	private MarkupBroadcaster markupBroadcaster = null;

	/**
	 * The list of <b>Markup</b> objects of this bean.
	 */
    private Vector markups = new Vector();

    /**
     * The undo stack.
     */
    private Vector undoStack = new Vector();

    /**
     * The index one beyond the last applied undo entry.
     */
    private int undoIndex = 0;

    /**
     * The current action mode.
     */
    private char actionMode = ACTION_MODE_NONE;

    /**
     * The selection handler.
     */
    private MarkupEditor selectionHandler = null;

	/**
	 * The class name of the markup entity to create.
	 */
	private String markupEntityClassName = null;

	/**
	 * The markup entity currently being created.
	 */
	private MarkupEntityImpl currentEntity = null;

	/**
	 * The default spec used to create new entities.
	 */
	private MarkupEntitySpec defaultEntitySpec = null;

	/**
	 * The active markup.
	 */
	private transient MarkupImpl activeMarkup = null;

	/**
	 * The author name attached to created entities.
	 */
	private transient String authorName = null;

	/**
	 * Provides the markup options of the bean.
	 */
    private transient Profile profile = new Profile();

    /**
     * The point filter tool used to capture mouse operations.
     */
    private PointListenerTool mousePointFilter = null;

    /**
     * The default point filter tool.
     */
    private final PointListenerTool defaultMousePointFilter;

    /**
     * The page scale factor which is page size dependent.
     */
    private double pageScale = 1;

    /**
     * The user data handlers by key.
     */
    private Hashtable userData = new Hashtable();

	/**
	 * Maps entity types to the fire handlers responsible for them.
	 */
	private Hashtable fireHandlers = new Hashtable();

	/**
	 * The properties of the bean.
	 */
	private Hashtable properties = new Hashtable();

	/**
	 *  Property Change Event utilities
	 */
	private final PropertyChangeSupport propertyChangeSupport = new PropertyChangeSupport(this);

	/**
	 * Maps UDE names to their designer class names.
	 */
	private Hashtable udeDesignerNames = new Hashtable();

	/**
	 * The clipboard entity, shared by all beans.
	 */
	private static MarkupEntityImpl clipboardEntity = null;

	/**
	 * The object lock for copy and paste.
	 */
	private static final Object clipboardLock = new Object();

	/**
	 * The current undo group.
	 */
	private UndoGroup undoGroup = null;

	/**
	 * The rollback stack.
	 */
	private Vector rollbackStack = null;

	/**
	 * The undo depth at the time of the rollback point.
	 */
	private int rollbackUndoDepth = 0;

	/**
	 * Forwards mouse events to the captured listeners.
	 */
	private final MouseForwarder mouseForwarder = new MouseForwarder();

	private PAN_CtlFileInfo.Ins baseFileInfo = null;

	/**
	 * Class to forward mouse events.
	 */
	private class MouseForwarder implements MouseListener, MouseMotionListener {
		MouseListener mouseListener = null;
		MouseMotionListener mouseMotionListener = null;

		/**
		 * Invoked to process a MousePressed event.
		 * @param me the event to process.
		 */
		@Override
		public void mousePressed(MouseEvent me) {
	        // Consumed events, and every event in DISABLE or FORWARD mode, are dropped, so
	        // captured listeners never see them. The same rule is repeated in each handler below.
	        if (me.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseListener != null) {
	            mouseListener.mousePressed(me);
	        }
		}

		/**
		 * Invoked to process a MouseReleased event.
		 * @param me the event to process.
		 */
		@Override
		public void mouseReleased(MouseEvent me) {
	        if (me.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseListener != null) {
	            mouseListener.mouseReleased(me);
	        }
		}

		/**
		 * Invoked to process a MouseClicked event.
		 * @param me the event to process.
		 */
		@Override
		public void mouseClicked(MouseEvent me) {
	        if (me.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseListener != null) {
	            mouseListener.mouseClicked(me);
	        }
		}

		/**
		 * Invoked to process a MouseEntered event.
		 * @param me the event to process.
		 */
		@Override
		public void mouseEntered(MouseEvent me) {
	        if (me.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseListener != null) {
	            mouseListener.mouseEntered(me);
	        }
		}

		/**
		 * Invoked to process a MouseExited event.
		 * @param me the event to process.
		 */
		@Override
		public void mouseExited(MouseEvent me) {
	        if (me.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseListener != null) {
	            mouseListener.mouseExited(me);
	        }
		}

		/**
		 * Invoked to process a MouseMoved event.
		 * @param mme the event to process.
		 */
		@Override
		public void mouseMoved(MouseEvent mme) {
	        if (mme.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseMotionListener != null) {
	            mouseMotionListener.mouseMoved(mme);
	        }
		}

		/**
		 * Invoked to process a MouseDragged event.
		 * @param mme the event to process.
		 */
		@Override
		public void mouseDragged(MouseEvent mme) {
	        if (mme.isConsumed() || actionMode == ACTION_MODE_DISABLE || actionMode == ACTION_MODE_FORWARD) {
	        	return;
	        }
	        if (mouseMotionListener != null) {
	            mouseMotionListener.mouseDragged(mme);
	        }
		}
	}

	/**
	 * Creates a markup bean painting onto the given component.
	 *
	 * @param graphicsSource the component the markup is painted on.
	 * @param authorName the author name; must not be null.
	 */
	public MarkupBean(Component graphicsSource, String authorName) {
		super();
		
		// graphicsSource must be non-null. setImageCreator below throws IllegalArgumentException
		// for null, and getBounds would fail anyway.
		this.graphicsSource = graphicsSource;
		if (authorName == null) {
			String msg = "Author name must be non null";
			throw new IllegalArgumentException(msg);
		}

		this.authorName = authorName;
		setImageCreator(graphicsSource);

		// This must be set before any captured registration, because mousePointFilter is checked
		// in removeCapturedListeners.
		defaultMousePointFilter = new MarkupPointTool(this);
		mousePointFilter = defaultMousePointFilter;

		setDeviceExtents(graphicsSource.getBounds());

		setMouseEventsSource(graphicsSource);
		setCapturedMouseEventsSource(graphicsSource);
	    addKeyListeners();

        // The broadcaster exists before createMarkup, which sends a markup event through it.
        markupBroadcaster = new MarkupBroadcaster();

        // add first markup and layer
        createMarkup();
        // A layer can only be created once there is a writable active markup, so this must follow
        // createMarkup.
        createMarkupLayer();

        // set color and line type
        getActiveMarkupLayer().setColor(Color.red);
        getActiveMarkupLayer().setLineType(0);

		// The initial markup and layer setup is not undoable, because the history is cleared
		// afterwards.
		clearUndoStack();
		setPage(1);

		// The default spec is built last, after the active markup, layer and page exist.
		defaultEntitySpec = new MarkupEntitySpec(this);
		defaultEntitySpec.setMarkup(getActiveMarkup());
		defaultEntitySpec.setMarkupLayer(getActiveMarkupLayer());
		defaultEntitySpec.setPage(getPage());
		defaultEntitySpec.setFireable(false);
		defaultEntitySpec.setFont(Graphics2DFactory.getDefaultFont());
	}

	/**
	 * Creates a copy of the given bean on the same component.
	 *
	 * @param mb	the bean to be copied from.
	 */
	public MarkupBean(MarkupBean mb) {
	    this(mb, mb.getOwnerComponent());
	}

	/**
	 * Creates a copy of the given bean painting onto the given component.
	 *
	 * @param mb the MarkupBean to copy.
	 * @param graphicsSource the component the markup is painted on.
	 */
	public MarkupBean(MarkupBean mb, Component graphicsSource) {
		// The copy gets its own first markup from the delegated constructor, and that markup is
		// then replaced by the copied list.
		this(graphicsSource, mb.getAuthorName());

		// copy view transform settings
		vueTransform.copyFrom(mb.getVueTransformImpl());
		updatePageScale();

		markups = copyMarkups(mb.markups);
		activeMarkup = null;
		if (mb.activeMarkup != null) {
		    // The active markup is matched by position, because the copies are new objects.
		    int i = mb.markups.indexOf(mb.activeMarkup);
		    if (i >= 0 && i < markups.size()) {
		        activeMarkup = (MarkupImpl) markups.elementAt(i);
		    }
		}
		clearUndoStack();

		setPage(mb.getPage());
		// Handlers are shared with the source bean, not copied.
		userData.putAll(mb.userData);
	}

	/**
	 * Loads the default entity spec from the profile.
	 */
	public void loadProfile() {
        defaultEntitySpec.loadProfile(getProfile());
	}

	/**
	 * Saves the default entity spec to the profile.
	 */
	public void saveProfile() {
        defaultEntitySpec.saveProfile(getProfile());
	}

	/**
	 * Get last active layer from the profile.
	 */
	String getLastActiveLayer() {
	    return getProfile().getString("Markup Options", "LastActiveLayer", "0");
	}

    /**
     * Returns the RescaleMarkup setting from the Profile.
     */
    boolean isRescaleMarkup() {
	    return getProfile().getBoolean("Markup Options", "RescaleMarkup", false);
	}

	/**
	 * Return true if "Preserve scale on copy" is selected in preferences.
	 */
	private boolean isPreserveScaleOnCopy() {
	    return getProfile().getBoolean("Markup Options", "PreserveScaleOnCopy", false);
	}

	/**
	 * Return the owner component to which MarkupBean is attached to.
	 * @return the owner component.
	 */
	private Component getOwnerComponent() {
	    return this.graphicsSource;
	}

	/**
	 * Sets the name of the author that is drawing the markup.
	 *
	 * @param authorName a String that represents the author.
	 */
	public final void setAuthorName(String authorName) {
		this.authorName = authorName;
	}

	/**
	 * Gets the name of the author that is drawing the markup.
	 *
	 * @return a String that represents the author.
	 */
	public final String getAuthorName() {
		return authorName;
	}

	/**
     * Copies a Vector of markups into a new Vector (deep copy).
     *
     * @param toCopy The Vector of markups to copy.
     * @return A Vector of duplicated markups.
     */
    private Vector copyMarkups(Vector toCopy) {
      int len = toCopy.size();
      Vector newVec = new Vector(len);
      for (int i = 0; i < len ; i++)
      {
        MarkupImpl mi = (MarkupImpl) toCopy.elementAt(i);
        Markup nm = new MarkupImpl(this, mi);
        newVec.addElement(nm);
      }
      return newVec;
    }

	/**
	 * Sets the page transform.  An entity being created is aborted and the
	 * page scale is updated.
	 *
	 * @param pageTransform the page transform, may be null.
	 */
	public void setPageTransform(TransformPair pageTransform) {
		// Creation is aborted only in ADD mode, and only when a page transform is involved before
		// or after the change. Replacing null with null leaves creation running.
		if (actionMode == ACTION_MODE_ADD && (this.pageTransform != null || pageTransform != null)) {
		    entityCreationAborted();
		}

		this.pageTransform = pageTransform;
		updatePageScale();
	}

	/**
	 * Returns the view transform.
	 *
	 * @return the view transform.
	 */
	public TransformPair getVueTransform() {
		return getVueTransformImpl();
	}

	/**
	 * Returns the page transform, or the view transform if none is set.
	 */
	public TransformPair getPageTransform() {
		if (pageTransform == null) {
			return vueTransform;
		}
		else {
			return pageTransform;
		}
	}

	private ViewTransform getVueTransformImpl() {
		return vueTransform;
	}

	private TransformPair getPageTransformImpl() {
		return pageTransform;
	}

	/**
	 * Sets the profile holding the markup options.  Null is ignored.
	 *
	 * @param customProfile the profile providing the markup settings.
	 */
	public void setProfile(Profile customProfile) {
		if (customProfile != null)
			profile = customProfile;
	}

	/**
	 * Returns the profile holding the markup options.
	 *
	 * @return the profile used by the bean.
	 */
	Profile getProfile() {
		return profile;
	}

	/**
	 * Construct a MeasureProfile from the current profile.
	 */
	MeasureProfile getMeasureProfile() {
		MeasureProfile mp = new MeasureProfile();
		mp.setProfile(getProfile());
		return mp;
	}

	/**
	 * Sets the component to which the bean's mouse listeners are added.
	 */
	public void setMouseEventsSource(Component source) {
	    mouseEventsSource = source;
	}

    /**
     * Returns the component to which the bean's mouse listeners are added.
     */
    public Component getMouseEventsSource() {
        return mouseEventsSource;
    }

	/**
	 * Sets the component where mouse events are captured.
	 */
	public void setCapturedMouseEventsSource(Component source) {
	    removeCapturedListeners();
	    capturedMouseEventsSource = source;
	}

    /**
     * Returns the component where mouse events are captured.
     */
    public Component getCapturedMouseEventsSource() {
        return capturedMouseEventsSource;
    }

    /**
     * If mouse events are captured by the markup bean.
     *
     * @return	true if the markup bean captures mouse events.
     */
    public boolean isMouseCaptured() {
        return mouseCaptured;
    }

    /**
     * Set if mouse events are captured by the markup bean.
     *
     * @param mouseCaptured	set true if the markup bean captures mouse events.
     */
    void setMouseCaptured(boolean mouseCaptured) {
        this.mouseCaptured = mouseCaptured;
    }

	/**
	 * Sets the component to paint to.
	 *
	 * @param graphicsSource the component the markup is drawn on.
	 */
	public void setGraphicsSource(Component graphicsSource) {
		this.graphicsSource = graphicsSource;
	}

	/**
	 * Returns the component the markup is drawn on.
	 *
	 * @return the component that the markup bean draws onto.
	 */
	public Component getGraphicsSource() {
		return graphicsSource;
	}

	/**
	 * Construct a graphics context with the proper transformations.
	 *
	 * @return the graphics context, or null if the source has no graphics.
	 */
	CGraphics2D createGraphics() {
	    CGraphics2D g2d = null;

	    Graphics gr = getGraphicsSource().getGraphics();
	    if (gr != null) {
    		g2d = createCGraphics(gr, getViewTransform());
	    }

	    return g2d;
	}

	/**
	 * Construct a graphics context with the proper transformations.
	 */
	private CGraphics2D createCGraphics(Graphics gr, Transform2D vt) {
	    CGraphics2D g2d = null;

		g2d = Graphics2DFactory.createGraphics2D(gr);

		// use the owner's bounds as clip when none is set
		if (g2d.getClip() == null) {
		    g2d.setClip(new PAN_Rectangle(getOwnerComponent().getBounds()));
		}

		g2d.setBackground(getGraphicsSource().getBackground());

		g2d.setColor(Color.black);
		g2d.setPaintMode();

		g2d.setTransform(vt);

		return g2d;
	}

	/**
	 * Sets the top container.
	 * @param topContainer	The container.
	 */
	public void setTopContainer(Container topContainer) {
	    this.topContainer = topContainer;
	}

	/**
	 * Gets the top container.
	 * @return 	The container.
	 */
	protected Container getTopContainer() {
	    return this.topContainer;
	}


	/**
	 * Gets a copy of the destination transform of the view transform.
	 *
	 * @return the graphics view transform.
	 */
	public Transform2D getViewTransform() {
        return new Transform2D(getVueTransformImpl().getDestinationTransform());
	}

	/**
	 * Sets the property associated with the specified key to the given value.
	 * Passing a null value will remove the specified property.
	 *
	 * @return	Previous value of the property, or null if none previously
	 * exists.
	 * @param key	String representing the property.
	 * @param value	Value for the property.
	 */
	public Object setProperty(String key, Object value) {
		Object old;
		if (value == null) {
			old = properties.remove(key);
		} else {
			old = properties.put(key, value);
		}

		// PropertyChangeSupport does not fire when the old and new values are equal and non-null.
		propertyChangeSupport.firePropertyChange(key, old, value);
		return old;
	}

	/**
	 * Gets the property with the specified key.
	 * @return	Value associated with the key, or null if none exist.
	 * @param key	String representing the property.
	 */
	public Object getProperty(String key) {
		return properties.get(key);
	}

	/**
	 * Add PropertyChangeListener.
	 *
	 * @param listener	The PropertyChangeListener to be added
	 */
	public void addPropertyChangeListener(PropertyChangeListener listener) {
	    propertyChangeSupport.addPropertyChangeListener(listener);
	}

	/**
	 * Removes PropertyChangeListener.
	 *
	 * @param listener	The PropertyChangeListener to be removed
	 */
	public void removePropertyChangeListener(PropertyChangeListener listener) {
	    propertyChangeSupport.removePropertyChangeListener(listener);
	}

    /**
     * Sets the markup broadcaster.  The listeners of the current broadcaster
     * are copied to the new one.
     *
     * @param markupBroadcaster the new markup broadcaster.
     */
	public void setMarkupBroadcaster(MarkupBroadcaster markupBroadcaster) {
        if (this.markupBroadcaster != null) {
            this.markupBroadcaster.copyListeners(markupBroadcaster);
        }
		this.markupBroadcaster = markupBroadcaster;
	}

	/**
	 * Returns the current markup broadcaster.
	 */
	public MarkupBroadcaster getMarkupBroadcaster() {
		return markupBroadcaster;
	}

    /**
     * Force the graphics source to be repainted.
     */
    public void repaint() {
        getGraphicsSource().repaint();
    }

    void repaintEntity(MarkupEntityImpl e) {
        if (e == null) {
            return;
        }

        double lineWidth = e.getDefaultLineWidth();

        // Special lines draw beyond their nominal width, so 12 units are added before the minimum
        // of 9 is applied in the repaint methods.
        if (e.hasSpecialLine()) {
            // widen the repaint area for special lines
            lineWidth += 12;
        }

        PAN_CtlRange bounds = null;

        // Without a page transform the entity's device bounds are padded directly; otherwise world
        // bounds are mapped to device first.
        if (getPageTransform().isIdentity()) {
            bounds = e.getEntitiesDeviceBoundingRect();
            repaintDeviceRange(bounds, lineWidth);
        }
        else {
            bounds = e.getEntitiesBoundingRect();
            repaintWorldRange(bounds, lineWidth);
        }
    }

    void repaintDeviceRange(PAN_CtlRange bbrect, double lineWidth) {
        if (bbrect == null) {
            return;
        }
        // The padding is never less than 9 device units, so thin lines still repaint their edges.
        // For example, a line width of 2 pads by 9. The range passed in is changed in place.
        lineWidth = Math.max(9, lineWidth);

        bbrect.min.x -= lineWidth;
        bbrect.min.y -= lineWidth;
        bbrect.max.x += lineWidth;
        bbrect.max.y += lineWidth;

        Rectangle r = bbrect.toRectangle();
        repaintRectangle(r);
    }

    void repaintWorldRange(PAN_CtlRange bbrect, double lineWidth) {
        if (bbrect == null) {
            return;
        }
        if (getPageTransform().isIdentity()) {
            getPageTransform().transformForwardRangeInPlace(bbrect);
        }
        else {
            worldToDevice(bbrect);
        }

        lineWidth = Math.max(9, lineWidth);

        // A transform can leave min above max, for example after a flip, so the points are sorted
        // before min is shrunk and max is grown.
        bbrect.sortpoints();
        bbrect.min.x -= lineWidth;
        bbrect.min.y -= lineWidth;
        bbrect.max.x += lineWidth;
        bbrect.max.y += lineWidth;

        Rectangle r = bbrect.toRectangle();
        repaintRectangle(r);
    }

    private void repaintRectangle(Rectangle r) {
        getGraphicsSource().repaint(1, r.x, r.y, r.width, r.height);
    }

	/**
	 * Draws the visible markups of the current page, the selection and the
	 * entity being created.
	 */
    public void paint(Graphics g)
    {
        paint(g, null, getPage());
    }

	/**
	 * Draws the visible markups of the given page, the selection and the
	 * entity being created, using the given view transform or the current one
	 * if null.
	 */
	public void paint(Graphics g, Transform2D viewTransform, int printPage) {
		if (viewTransform == null) {
		    viewTransform = getViewTransform();
		}

		CGraphics2D g2d = createCGraphics(g, viewTransform);

		if (markups != null)
		{
			for (int i = 0; i < markups.size(); i++)
			{
				MarkupImpl m = (MarkupImpl) markups.elementAt(i);
				if (m.isVisible())
				{
					m.draw(g2d, printPage);
				}
			}
		}
		// Drawing the markups may change the transform, so it is restored before the selection and
		// the entity in progress are drawn.
		if (selectionHandler != null) {
		    // since the transform may have been modified, restore it
		    g2d.setTransform(viewTransform);
		    selectionHandler.draw(g2d, printPage);
		}

		// draw the entity being created
		if (currentEntity != null) {
		    // since the transform may have been modified, restore it
		    g2d.setTransform(viewTransform);
		    currentEntity.draw(g2d, printPage);
		}
    }

	public void renderOntoGraphics(Graphics graphics, RenderOptions ro)
	{
	    Transform2D vt = ViewTransform.computeTransform(ro);

	    paint(graphics, vt, ro.getPage());
	}

	/**
	 * Adds markup to the bean's list of markups.
	 *
	 * @param m the markup to add to the bean.
	 */
	private void addMarkup(Markup m) {
		if (markups == null) {
			markups = new Vector();
		}
		markups.addElement(m);
	}

	/**
	 * Creates an empty markup, adds it to this bean's list of markups and
	 * makes it the active markup.
	 *
	 * @return a new Markup
	 */
    public Markup createMarkup() {
        return newMarkup(false, true);
    }

	/**
	 * Creates an empty markup, adds it to this bean's list of markups and
	 * makes it the active markup.
	 *
	 * @param isCalibrated if true, the markup gets the calibration of the
	 * 					   measure profile.
	 * @return a new Markup
	 */
	public Markup createMarkup(boolean isCalibrated) {
	    return newMarkup(isCalibrated, true);
	}

	/**
	 * Create a new markup object.
	 */
	private Markup newMarkup(boolean isCalibrated, boolean doNotify) {
        MarkupImpl m = new MarkupImpl(this, isCalibrated);
        m.setReadOnly(false);
		addMarkup(m);
		// A new markup becomes active quietly. Listeners get the creation event instead of an
		// active-markup event.
		activateMarkup(m, false);  // DO NOT send out a "set active markup" call.
		if (isCalibrated) {
		    // The calibration comes from a profile read at this moment, so later profile changes
		    // do not affect this markup.
		    m.setCalibration(getMeasureProfile().getCalibration());
		}
		if (doNotify) {
	        notifyMarkupChanged(8, m);
		}
		return m;
	}

	/**
	 * Removes a markup from the bean's list of markups.
	 *
	 * @param markupToDelete The markup to remove.
	 *
	 * @return true if the deletion succeeded; false otherwise.
	 */
	public boolean deleteMarkup(Markup markupToDelete)
	{
        if (markups == null)
        {
            return false;
        }

        boolean removed = markups.removeElement(markupToDelete);

        // If the requested markup was currently active, make the first one in the
        // list the active one instead.
        if (activeMarkup == markupToDelete)
        {
            activeMarkup = null;
            if (markups.size() != 0)
            {
                Object selectedObject = markups.elementAt(0);

                if (selectedObject instanceof MarkupImpl)
                {
                    activeMarkup = (MarkupImpl) selectedObject;
                }
            }
        }

        if( removed == true )
        {
    		notifyMarkupChanged();
        }

        return removed;
	}

	/**
	 * Destroys this markup bean.  After the bean is destroyed, it cannot
	 * be reused.
	 */
    public void destroy() {

    	this.setActionMode(ACTION_MODE_NONE);

        this.removeCapturedListeners();

        this.removeKeyListeners();

        graphicsSource = null;
        mouseEventsSource = null;
        capturedMouseEventsSource = null;
        markupBroadcaster = null;

        if (this.selectionHandler != null) {
            this.selectionHandler.onReset();
        }

        this.clearMarkups();

        // dispose dialogs stored as properties
        Enumeration enumx = properties.keys();
        // Dialogs stored as properties are disposed, but the properties table itself is kept.
        while (enumx.hasMoreElements()) {
            Object value = properties.get(enumx.nextElement());
            if (value instanceof Dialog) {
                ((Dialog)value).dispose();
            }
        }
    }

	/**
	 *  Sets the active Markup for the bean.
	 */
	public void setActiveMarkup(Markup m) {
	    activateMarkup(m, true);
	}

	private void activateMarkup(Markup m, boolean doNotify) {
	    // An event is sent only on a real change when notifying. That path also clears the
	    // selection and switches to SEL mode.
	    boolean sendEvent = (doNotify && m != activeMarkup);

	    // A markup that is not a MarkupImpl is ignored as the active markup, but still counts as a
	    // change for notification.
	    if (m instanceof MarkupImpl) {
		    activeMarkup = (MarkupImpl) m;
		}
		if (sendEvent)
		{
		    selectionClear();
	        setActionMode(ACTION_MODE_SEL);
		    notifyActiveMarkupSet(m);
		}
	}

	void notifyListeners(int eventId, Object o) {
	    MarkupBroadcaster mb = getMarkupBroadcaster();

	    if (mb != null) {
	        mb.notifyListeners(new MarkupEvent(this, eventId, o));
	    }
	}

	public void notifyMarkupChanged(int eventId, Markup m) {
		notifyListeners(eventId, m);
	}

    /*
     * Notify the active markup changed event.
     */
    private void notifyActiveMarkupSet(Markup m) {
        notifyMarkupChanged(10, m);
    }

	public void notifyMarkupChanged() {
        // notify with the active markup
        notifyMarkupChanged(12, getActiveMarkup());
	}

	/**
	 * Gets the currently active markup.
	 *
	 * @return the currently active markup.
	 */
	public Markup getActiveMarkup() {
		return activeMarkup;
	}

    /**
     * Get the total count of markups.
     *
     * @return the number of markups for this MarkupBean.
     */
    public int getMarkupsCount() {
        return this.markups.size();
    }

	/**
	 * Get the markup objects contained in this bean.
	 * @return The Markups in this bean, or 'null' if there are none.
	 */
	public Markup[] getMarkups()  {
	        // An empty list gives null, not an empty array, so callers must check for null.
	        if (markups == null || markups.size() == 0) {
	            return null;
	        }

		Markup markupArray[] = new Markup[markups.size()];

		markups.copyInto(markupArray);
            return markupArray;
	}

    /**
     * Removes all markups and clears the active markup.
     */
    private void clearMarkups() {
        this.markups.removeAllElements();
        this.activeMarkup = null;
    }

    /**
     * Clears the selection, all markups and the undo history.
     */
    public void clearAll( ) {
        selectionClear();
        this.clearMarkups();
        this.clearUndoStack();
    }

	/**
	 * Reads a markup from a stream into a new active markup.
	 *
	 * @param in the input stream to use for reading from.
	 */
    public void readMarkup(InputStream in) throws IOException
    {
        // The read markup is added and activated without a creation event. The read event below
        // replaces it.
        newMarkup(false, false);
		if (activeMarkup != null)
		{
            ConvertedInputStream cin = new ConvertedInputStream(in);
			activeMarkup.read(cin);
		}

		// Reading clears all undo history, including that of the other markups.
		clearUndoStack();

        notifyMarkupChanged(23, activeMarkup);

        repaint();
    }

	/**
	 * Reads a markup from a stream and returns it.
	 *
	 * @param in the input stream to use for reading from.
	 * @param setCurrent indicates if the markup read in is added as the active markup.
	 */
	public Markup readMarkup(InputStream in, boolean setCurrent)
		throws IOException {

		if (setCurrent == true) {
			readMarkup(in);
			return activeMarkup;
		}
		// With setCurrent false, the markup is read but not added to this bean.
		MarkupImpl m = new MarkupImpl(this, false);
		ConvertedInputStream cin = new ConvertedInputStream(in);
		m.read(cin);
		return m;
	}

	/**
	 * Writes the active markup to an output stream.  An empty markup is
	 * created if there is no active markup.
	 *
	 * @param out the output stream to use for writing.
	 */
	public void writeMarkup(OutputStream out) throws MarkupIOException
	{
        selectionClear();
        if (out == null)
        {
            Messages.msg("null output stream, unable to write markup");
            return;
        }

        // Writing with no active markup creates and writes an empty one, which also adds it to the
        // bean.
        if (activeMarkup == null) {
            createMarkup();
        }

		if (activeMarkup != null)
		{
            ConvertedOutputStream cout = new ConvertedOutputStream(out, false);

			activeMarkup.write(cout);
		}
		
    }

	/**
	 * Creates a new layer on the active Markup.
	 *
	 * @return the created MarkupLayer.
	 *         <b>null</b> if there is no writable active Markup.
	 */
    public MarkupLayer createMarkupLayer() {
        return createMarkupLayer(false);
    }

	/**
	 * Creates a new layer on the active Markup.
	 *
	 * @return the created MarkupLayer.
	 *         <b>null</b> if there is no writable active Markup.
	 */
    public MarkupLayer createMarkupLayer(boolean makeActive) {
        return createMarkupLayer(makeActive, true);
    }

	/**
	 * Creates a new layer on the active Markup.
	 *
	 * @return the created MarkupLayer.
	 *         <b>null</b> if there is no writable active Markup.
	 */
	public MarkupLayer createMarkupLayer(boolean makeActive, boolean doFire) {
		MarkupLayer layer = null;
		if (activeMarkup != null && !activeMarkup.isReadOnly()) {
			layer = activeMarkup.createLayer(makeActive, doFire);
		}
		return layer;
	}

	/**
	 * Create a new layer on the active Markup, using the layer design given.
	 * @return the new MarkupLayer, null if layer can not be created.
	 */
    public MarkupLayer createMarkupLayer(PAN_LAYER l) {
        return createMarkupLayer(l, true);
    }

	/**
	 * Create a new layer on the active Markup, using the layer design given.
	 * @return the new MarkupLayer, null if layer can not be created.
	 */
	public MarkupLayer createMarkupLayer(PAN_LAYER layerdesign, boolean doFire) {
		MarkupLayer layer = null;
		if (activeMarkup != null && !activeMarkup.isReadOnly()) {
			layer = activeMarkup.createLayer(layerdesign);
		}
		return layer;
	}

	/**
	 * Removes a layer from its Markup.
	 *
	 * @param layer
	 *    The layer to remove.
	 *
	 * @return true if the layer was removed, false otherwise.
	 */
    public boolean removeMarkupLayer(MarkupLayer layer) {
    	boolean result;
        Markup markup = layer.getMarkup();
        if(markup instanceof MarkupImpl){
        	result = ((MarkupImpl) markup).removeLayer(layer);
        }else {
        	result = false;
        }
		return result;
	}

    /**
     * Creates the entity named by the given spec and sets the spec to it.
     */
    public MarkupEntity createMarkupEntity(MarkupEntitySpec entitySpec)
    {
        MarkupEntityImpl e = createEntity(entitySpec.getEntityClassName());
        if (e != null) {
            e.setEntitySpec(entitySpec);
        }
        return e;
    }

	/**
	 * Tells the selection handler that the tooltip window of a note is shown.
	 * Does nothing if there is no selection handler or the entity is not a
	 * MarkupNote.
	 *
	 * @param markupEntity the note.
	 */
	public void showToolTipWindow(MarkupEntity markupEntity)
	{
        if (this.selectionHandler == null) {
            return;
        }

		if (markupEntity instanceof MarkupNote)
		{
			this.selectionHandler.onNoteShown((MarkupNote) markupEntity);
		}
	}

	/**
	 * Tells the selection handler that the tooltip window of a note is hidden.
	 * Does nothing if there is no selection handler or the entity is not a
	 * MarkupNote.
	 *
	 * @param markupEntity the note.
	 */
	public void unshowToolTipWindow(MarkupEntity markupEntity)
	{
        if (this.selectionHandler == null) {
            return;
        }
		if (markupEntity instanceof MarkupNote)
		{
			this.selectionHandler.onNoteHidden((MarkupNote) markupEntity);
		}
	}

	/**
	 * Copy a layer to a Markup.
	 *
	 * @param markup the markup to copy the layer over to.
	 * @param layer the MarkupLayer to copy.
	 *
	 * @return the copied layer which is added to the markup.
	 */
	public MarkupLayer copyLayer(Markup markup, MarkupLayer layer) {
		MarkupLayerImpl newLayer = null;
		if (markup instanceof MarkupImpl && layer instanceof MarkupLayerImpl) {
			newLayer = ((MarkupLayerImpl) layer).copy(markup);
	        ((MarkupImpl) markup).addLayer(newLayer);
		}
		return newLayer;
	}

	/**
	 * Sets the active layer for the MarkupBean.
	 *
	 * @param layer
	 *  The active layer to set.
	 */
	public void setActiveMarkupLayer(MarkupLayer layer) {
		if (activeMarkup != null) {
			activeMarkup.setActiveLayer(layer);

			if (defaultEntitySpec != null) {
				defaultEntitySpec.setMarkupLayer(layer);
			}
		}
	}

	/**
	 * Returns the active layer for the MarkupBean. May return null.
	 *
	 * @return the active layer for the MarkupBean.
	 */
	public MarkupLayer getActiveMarkupLayer() {
		if (activeMarkup != null) {
			return activeMarkup.getActiveLayer();
		}
		else {
			return null;
    	}
	}

	/**
	 * Gets the layer information for all layers of the active markup.
	 *
	 * @return the layers information, or null if there is no active markup.
	 */
	public PAN_LAYER[] getLayersInformation() {
	    if (activeMarkup != null) {
		    return activeMarkup.getLayersInformation();
		}

		return null;
	}

    /**
     * Sets the layers information of the active markup, unless it is read only.
     *
     * @param info the layers information.
     */
    public void setLayersInformation(PAN_LAYER[] info) {
	    if (activeMarkup != null && !activeMarkup.isReadOnly()) {
		    activeMarkup.setLayersInformation(info);
		}
    }

	/**
	 * Gets the number of layers of the active markup.
	 *
	 * @return the number of layers, 0 if there is no active markup.
	 */
	public int getLayersCount()
	{
	    if (activeMarkup != null) {
			return activeMarkup.getLayersCount();
		}

		return 0;
	}

	/**
	 * Returns the array containing entities of the markup layer.
	 *
	 * @param layer the layer for which the entities are retrieved.
	 *
	 * @return the markup entities of the layer.
	 */
	public MarkupEntity[] getMarkupEntities(MarkupLayer layer) {
		if (layer instanceof MarkupLayerImpl) {
			return ((MarkupLayerImpl) layer).getEntities();
		}
		else {
			return null;
		}
	}

	/**
	 * Determines if a markup entity can move from one markup and layer to
	 * another.  This implementation always returns false.
	 */
	boolean canMoveEntity(Markup fromMarkup, MarkupLayer fromLayer,
						Markup toMarkup,MarkupLayer toLayer)
	{
		return false;
	}

	/**
	 * Creates the entity of the given name.
	 */
	private MarkupEntityImpl createEntity(String entityName) {
		MarkupEntityImpl theEntity = null;

		// entity names are either "classname" or "classname|udename"

		String className;
		String udeName = null;

		// A pipe at index 0 is not treated as a separator, so the whole name is used as the class
		// name. For example, "a.B|x" gives class "a.B" and UDE name "x".
		int pipeIndex = entityName.indexOf("|");
		if (pipeIndex > 0) {
		    udeName = entityName.substring(pipeIndex + 1);
		    className = entityName.substring(0, pipeIndex);
		}
		else {
		    className = entityName;
		}

		Class entityClass = null;
		Object cl = null;

        try
        {
            entityClass = Class.forName(className);
            cl = null;
        }
        catch (Exception exc1)
        {
            Messages.error("Class not found:" + className);
            return null;
        }

        try
        {
            cl = entityClass.newInstance();
        }
        catch (Exception exc2)
        {
			Messages.error("Unable to instanciate:" + className);
			exc2.printStackTrace();
            return null;
        }

		// a designer gets wrapped in a generic entity
		if (cl instanceof UDEDesigner) {
			UDEDesigner subCl = (UDEDesigner) cl;
			theEntity = new MarkupEntityImpl();
			theEntity.setUDEDesigner(subCl);
		}
		else if (cl instanceof MarkupEntityImpl)
		{
			theEntity = (MarkupEntityImpl) cl;
		}

		if (udeName != null && theEntity != null) {
			theEntity.setUdeName(udeName);
		}

		return theEntity;
	}

	/**
	 * Sets the default spec used to create new entities.  Null is ignored.
	 *
	 * @param spec the spec to use as a template for new entities.
	 */
    public void setMarkupEntitySpec(MarkupEntitySpec spec)
    {
        if (spec == null) {
            return;
        }

        defaultEntitySpec = spec;

        // The spec is rebound to this bean so entities created from it belong here.
        if (spec.getMarkupBean() != this)
        {
            spec.setMarkupBean(this);
        }
    }

	/**
	 * Returns the default spec used to create new entities.
	 *
	 * @return the default spec.
	 */
	public MarkupEntitySpec getMarkupEntitySpec() {
		return defaultEntitySpec;
	}

    /**
     * Removes listeners that were previously registered by registerCapturedListeners.
     */
	public void removeCapturedListeners() {
		// Forwarding stops before the source check, so events are no longer passed on even if
		// there is no captured source.
		mouseForwarder.mouseListener = null;
		mouseForwarder.mouseMotionListener = null;

		Component c = getCapturedMouseEventsSource();
		if (c == null) {
			return;
		}

        if (capturedKeyListener != null)
        {
	        c.removeKeyListener(capturedKeyListener);
	        capturedKeyListener = null;
	    }

		// The mouse listeners are not removed from the component here, only detached from the
		// forwarder above.
		if (mousePointFilter != null) {
		}

		setMouseCaptured(false);
	}

	/**
	 * Registers listeners to capture mouse events.
	 *
	 * @param m the mouse listener.
	 * @param f the mouse motion listener.
	 * @return	true if registered okay; false otherwise.
	 */
    public boolean registerCapturedListeners(MouseListener m, MouseMotionListener f) {
        return registerCapturedListeners(m, f, null);
    }

	/**
	 * Registers listeners to capture mouse and key events.  Nothing is
	 * registered while events are already captured.
	 *
	 * @param listener the mouse listener; must not be null.
	 * @param motionListener the mouse motion listener.
	 * @param keyListener the key listener added to the captured events source, may be null.
	 * @return	true if registered okay; false otherwise.
	 */
	public boolean registerCapturedListeners(MouseListener listener, MouseMotionListener motionListener, KeyListener keyListener) {
		// While events are captured, nothing is registered and false is returned, so a second tool
		// cannot take over.
		if (isMouseCaptured())
			return false;

		removeCapturedListeners();

		if (listener == null)
		{
			Messages.error("Mouse listener can not be null");
			return false;
		}

		Component c = getCapturedMouseEventsSource();

		// The key listener is added directly to the component, so removeCapturedListeners must
		// later remove it from the same source.
		if (keyListener != null) {
			c.addKeyListener(keyListener);
		}

		mouseForwarder.mouseListener = listener;
		mouseForwarder.mouseMotionListener = motionListener;
		capturedKeyListener = keyListener;

		setMouseCaptured(true);

		return true;
	}

	/**
	 * Adds the escape KeyListener to the component hierarchy.
	 *
	 * @return	true if successful, otherwise false.
	 */
	private boolean addKeyListeners() {
		if (graphicsSource == null) {
			return false;
		}

        if (escapeKeyListener == null) {
            escapeKeyListener = createEscapeKeyListener();
        }

        // add key listener to source and all parents
        Component p = graphicsSource;
        // The ESC listener goes on the source and on every ancestor, so ESC works wherever focus
        // is in that chain.
        while (p != null) {
            p.addKeyListener(escapeKeyListener);
            p = p.getParent();
        }

		return true;
	}

	/**
	 * Removes the escape KeyListener from the component hierarchy.
	 *
	 * @return	true if successful, otherwise false.
	 */
	private boolean removeKeyListeners() {
		if (graphicsSource == null) {
			return false;
		}

		if (escapeKeyListener == null) {
			return false;
		}

        // remove key listener from source and all parents
		Component p = graphicsSource;
		while (p != null) {
		    p.removeKeyListener(escapeKeyListener);
		    p = p.getParent();
		}

		escapeKeyListener = null;

		return true;
	}

    /**
     * @return the current cursor.
     */
    Cursor getCursor2() {
        return getCapturedMouseEventsSource().getCursor();
    }

    /**
     * Sets the current cursor.
     */
    void setCursor2(Cursor cursor) {
        // Cursors are compared by identity; the static instances keep repeated calls from
        // resetting the cursor.
        if (getCursor2() != cursor) {
            getCapturedMouseEventsSource().setCursor(cursor);
        }
    }

    /**
     * Resets the cursor back to the default.
     */
    void resetCursor() {
        setCursor2(defaultCursor);
    }

	/**
	 * Drops the entity being created and starts creating a new entity of the
	 * current entity class.
	 */
	private void prepareEntityCreation() {
        // Any entity still in progress is dropped and its area repainted before a new one is
        // started.
        if (this.currentEntity != null) {
            removeCapturedListeners();

            try {
                Rectangle r = this.currentEntity.getBoundingRect().toRectangle();
                repaintRectangle(r);
            }
            catch (Exception exc) {
                Messages.msg("Unable to repaint last processed entity area");
            }

            this.currentEntity = null;
        }

        if (this.defaultEntitySpec == null) {
            Messages.msg("Empty entity spec on creation!!!");
            return;
        }

        // Creation does not start while another tool holds the captured listeners.
        if (isMouseCaptured()) {
            return;
        }

        Markup m = getActiveMarkup();
        if (m != null && m.isReadOnly()) {
            Messages.debugMsg("Read only markup, exiting add mode");
            return;
        }

        defaultEntitySpec.setMarkupLayer(getActiveMarkupLayer());
        defaultEntitySpec.setMarkup(getActiveMarkup());
        defaultEntitySpec.setPage(getPage());

        // The entity class comes from markupEntityClassName, not from the spec.
        currentEntity = createEntity(markupEntityClassName);

        if (currentEntity != null) {
            removeCapturedListeners();
            setCursor2(crosshairCursor);
            currentEntity.initEntity(defaultEntitySpec);
        }
        else {
            Messages.error("Could no load " + markupEntityClassName);
        }
	}

	/**
	 * Frees captured listeners if an entity is being created.
	 */
	public void entityCreationDetach() {
		if (currentEntity != null)
			removeCapturedListeners();
	}

	/**
	 * Notify markup bean that an entity creation is completed.  The entity is
	 * inserted into the markup.  After a measure or symbol the next entity
	 * creation starts; otherwise the bean switches to selection mode.
	 */
	public void entityCreationSucceeded() {
        removeCapturedListeners();

		if (this.currentEntity != null) {
			if (this.selectionHandler == null) {
				this.selectionHandler = new MarkupSelectTool(this);
				removeCapturedListeners();
			}

			currentEntity.setPage(getPage());
			insertEntity(this.currentEntity);

			Messages.debugMsg("a new " + currentEntity.getClass().getName() + " object was created");
		}

		// Measures and symbols start the next entity right away, so they can be placed repeatedly.
		// Other entities end in SEL mode.
		if (currentEntity instanceof MarkupMeasure ||
			currentEntity instanceof MarkupSymbol) {
	        // For measurement lines and symbols, create the next entity.
			prepareEntityCreation();
		}
		else {
			setActionMode(MarkupBean.ACTION_MODE_SEL);
		}
	}

	/**
	 * Notify markup bean that an entity creation is aborted.  Listeners get
	 * the class name of the aborted entity and the bean switches to
	 * selection mode.
	 */
    public void entityCreationAborted() {
        removeCapturedListeners();

        String className = null;
        if (currentEntity != null) {
            className = currentEntity.getClass().getName();
        }

        // Listeners receive the class name, because the entity itself is dropped before the event.
        currentEntity = null;

        // fire entity creation aborted
        notifyListeners(1, className);

        setActionMode(MarkupBean.ACTION_MODE_SEL);
    }

	/**
	 * Sets the current action mode and notifies listeners.
	 */
    public void setActionMode(char mode) {
        setActionMode(mode, true);
    }

	public void setActionMode(char mode, boolean doNotify) {
		// Every mode change resets the cursor and releases captured listeners before the new mode
		// is set up.
		resetCursor();
		removeCapturedListeners();

		this.actionMode = mode;

		switch (mode) {
            case ACTION_MODE_ADD:
                prepareEntityCreation();
                break;
    		case ACTION_MODE_DISABLE:
    		case ACTION_MODE_FORWARD:
    		    removeCapturedListeners();
    			break;
    		case ACTION_MODE_SEL:
    			repaint();
    			if (selectionHandler == null) {
    				selectionHandler = new MarkupSelectTool(this);
    			}
    			else {
    				selectionHandler.addListeners();
    			}
    			this.currentEntity = null;
    			break;
            default:
                break;
		}

		if (doNotify) {
		    // Listeners receive the mode as a Character.
		    notifyListeners(6, new Character(mode));
	    }
	}

	/**
	 * Gets the current action mode.
	 *
	 * @return the current action mode.
	 */
	public char getActionMode() {
		return actionMode;
	}

	/**
	 * Sets the name of the entity to create, either a fully qualified class
	 * name or "classname|udename".
	 *
	 * @param className the entity name.
	 */
	public void setMarkupEntityClass(String className) {
		markupEntityClassName = className;
	}
	/**
	 * Gets the name of the entity to be created.
	 *
	 * @return the entity name.
	 */
	public String getMarkupEntityName() {
		return markupEntityClassName;
	}

	/**
	 * Fires that an entity has been inserted.
	 */
	private final void fireEntityInserted(MarkupEntity entity) {
	    notifyListeners(3, entity);
	}

	/**
	 * Fires that an entity has been removed.
	 */
	private final void fireEntityRemoved(MarkupEntity entity) {
	    notifyListeners(5, entity);
	}

	/**
	 * Appends an entity to the layer of its spec.
	 */
    MarkupLayerImpl addEntity(MarkupEntityImpl e) {
		return addMarkupEntity(e, -1);
    }

    /**
	 * Adds an entity at the given index of the layer of its spec; -1 appends.
	 * Missing spec, markup or layer are replaced by the defaults.
	 *
	 * @return the MarkupLayer the entity was added to, or
	 *         null if the entity was not added.
	 */
	public MarkupLayerImpl addMarkupEntity(MarkupEntityImpl e, int index) {
		if (e == null) {
			return null;
		}

		MarkupEntitySpec spec = e.getEntitySpec();

		// A missing spec, markup or layer is filled in from the active ones, and the spec is
		// updated so the entity keeps these values.
		if (spec == null) {
			Messages.msg("Empty entity specification, using default");
			spec = new MarkupEntitySpec(this, activeMarkup, this.getActiveMarkupLayer());
			e.setEntitySpec(spec);
		}

		Markup m = spec.getMarkup();
		MarkupLayer layer = spec.getMarkupLayer();

        if (m == null) {
            Messages.msg("Empty entity markup, using default");
            m = this.getActiveMarkup();
            spec.setMarkup(m);
        }

		// A null or read-only markup is never written to; null tells the caller nothing was added.
		if (m == null || m.isReadOnly()) {
		    Messages.debugMsg(10, "Read only markup, returning null layer");
		    return null;
		}

		if (layer == null) {
		    Messages.msg("Empty entity layer, using default");
		    layer = this.getActiveMarkupLayer();
		    spec.setMarkupLayer(layer);
        }

        Messages.debugMsg(20, "adding entity " + e + ", markup = " + m + ", layer" + layer);

        MarkupLayerImpl l = null;

        if (layer != null && layer instanceof MarkupLayerImpl) {

            // If the spec's markup is not in this bean, or the layer does not belong to it, both
            // fall back to the active markup and layer.
            if ( !this.markups.contains(spec.getMarkup()) ||
                !(layer instanceof MarkupLayerImpl) ||
                !((MarkupImpl)spec.getMarkup()).isValidLayer(layer)) {
                // markup and layer do not match, use the active ones
                Messages.msg("Entity markup, layer do not fit together");
				spec.setMarkup(getActiveMarkup());
				layer = getActiveMarkupLayer();
				spec.setMarkupLayer(layer);
            }

            l = (MarkupLayerImpl) layer;
			// The spec records the current page transform scale, so size is kept relative to the
			// view at insert time.
			spec.setWorldToClientScale(getTransformScale());

            // apply only the masked properties, then restore the full mask
			spec.setMask(15745024);
			e.setEntitySpec(spec);
			spec.setMask(-1);

			// An index of -1 appends the entity.
			l.addEntityAt(e, index);

			fireEntityInserted(e);
		}

		return l;
	}

	/**
	 * Get the scale of the forward page transform, or 1 if it is neither a
	 * Transform2D nor an HMatrix.
	 *
	 * @return the scale factor of the page transform.
	 */
    double getTransformScale()
    {
        double scale = 1.0;
        Transform t = getPageTransform().getForward();
        if (t instanceof Transform2D)
        {
            Transform2D r = (Transform2D) t;
            scale = r.getScaleDouble();
        }
        else if (t instanceof HMatrix)
        {
            HMatrix r = (HMatrix) t;
            scale = r.getScale();
        }

        return scale;
    }

	/**
	 * Sets the author name of the entity, adds it, selects it and repaints it.
	 */
	void insertEntity(MarkupEntityImpl e) {
		if (e == null) {
			return;
		}
		e.setAuthorName(getAuthorName());

		// The entity is only selected and repainted if it was added.
		if (addEntity(e) == null) {
			Messages.msg("Unable to add entity " + e);
		}
		else {
		    selectionSetEntity(e);
		    repaintEntity(e);
		}
	}

	void insertGroup(MarkupGroup group) {
		if (group == null) {
			return;
		}

		// All children go into one undo entry, so one undo removes the whole pasted group.
		beginUndoGroup();

		int len = group.getChildCount();
		for (int i = 0; i < len; i++) {
			MarkupEntityImpl child = (MarkupEntityImpl) group.getChild(i);
			child.setAuthorName(getAuthorName());
			addEntity(child);
		}

		endUndoGroup();

        selectionHandler.replaceSelection(group);

		repaintEntity(group);
	}

    /**
     * Remove the entity from the layer.
     *
     * @return true if the entity was removed.
     */
    protected boolean removeEntityFromLayer(MarkupLayer layer, MarkupEntity ent) {
        boolean removed = false;

        if (layer != null && layer instanceof MarkupLayerImpl) {
		    removed = ((MarkupLayerImpl) layer).removeEntity(ent);
		}

		return removed;
	}

    /**
     * Remove the entity from every layer of every markup.
     *
     * @return the number of occurrences.
     */
    protected int removeEntityFromAllLayers(MarkupEntity ent) {
        int count = 0;

		for (int i = 0; i < this.markups.size(); i++) {
			Markup m = (Markup) this.markups.elementAt(i);

			MarkupLayer[] layers = ((MarkupImpl) m).getLayers();

			if (layers != null) {
				for (int j = 0; j < layers.length; j++) {
				    if (((MarkupLayerImpl) layers[j]).removeEntity(ent)) {
                        count ++;
                        Messages.msg("Found entity at layer " + layers[j]);
                    }
                }
            }
        }

        Messages.msg("found " + count + " entities and removed them");

        return count;
	}

	/**
	 * Remove the group's children from their layers.
	 *
	 * @param group the group of entities to remove.
	 */
	int removeGroupChildren(MarkupGroup group) {
	    int removedCount = 0;

		for (int i = 0; i < group.getChildCount(); i++) {
			MarkupEntityImpl child = (MarkupEntityImpl) group.getChild(i);
			child.setSelected(false);
			child.setHidden(false);

			if (removeEntityInternal(child, true)) {
                removedCount ++;
            }
            else {
                Messages.debugMsg("remove failed " + child);
            }
		}

		return removedCount;
	}

	/**
	 * Add the group's children to their layers.
	 *
	 * @param group the group of entities to add.
	 */
	int addGroupChildren(MarkupGroup group) {
	    int addedCount = 0;

		for (int i = 0; i < group.getChildCount(); i++) {
			MarkupEntityImpl child = (MarkupEntityImpl) group.getChild(i);
			if (addEntity(child) == null) {
				Messages.debugMsg("add failed " + child);
			}
			else {
                addedCount ++;
            }
		}

		return addedCount;
	}

	/**
	 * Remove all entities from the active markup as one undo step.
	 *
	 * @return true, if the entities could be removed, false otherwise
	 */
    public boolean removeMarkupEntities() {
    	boolean delSuc = false;
        selectionClear();
        if (activeMarkup != null && !activeMarkup.isReadOnly()) {
			beginUndoGroup();

			delSuc = activeMarkup.saveLayers();

			endUndoGroup();
			notifyMarkupChanged();

			notifyMarkupChanged(19, getActiveMarkup());

			repaint();
        }
		return delSuc;
	}

	/**
	 * Remove all entities from a markup layer.
	 *
	 * @param layer the layer from which the entities are to be removed.
	 *
	 * @return true, if any entity was removed, false otherwise
	 */
    public boolean removeMarkupEntities(MarkupLayer layer) {
        selectionClear();

        boolean removedAnEntity = false;
        if (layer != null) {
            removedAnEntity = ((MarkupLayerImpl) layer).removeAllEntities();

            notifyMarkupChanged();
       		repaint();
        }
        return removedAnEntity;
	}

	/**
	 * Remove an entity.
	 *
	 * @return true, if the entity could be removed, false otherwise
	 *
	 * @see MarkupIntelliStamp
	 */
    public boolean removeMarkupEntity(MarkupEntity markupEntity) {
		return removeEntityInternal(markupEntity, false);
	}

	/**
	 * Remove an entity.  Unless <b>removeSelected</b> is set, a child of the
	 * selected multiple group is not removed.
	 *
	 * @return true, if the entity could be removed, false otherwise
	 *
	 * @see MarkupIntelliStamp
	 */
    private boolean removeEntityInternal(MarkupEntity markupEntity, boolean removeSelected){
    	// An IntelliStamp with a fire handler is never removed through this path.
    	if (markupEntity instanceof MarkupIntelliStamp) {
    		if (((MarkupIntelliStamp) markupEntity).getFireHandler()) {
      			return false;
      		}
    	}

    	// switch to NONE mode while the entity is removed
    	char previousActionMode = getActionMode();
    	setActionMode(MarkupBean.ACTION_MODE_NONE,false);

    	boolean bDelSuc = false;

		try {
			boolean isMultiple = selectionIsMultiple();			
			MarkupEntityImpl selectedEntity = (MarkupEntityImpl)selectionGetEntity();
			
			// Removing the selected multiple group removes its children as one undo entry, and the
			// selection is cleared either way.
			if (markupEntity.isSelected() && markupEntity == selectedEntity) {
			    if (isMultiple && markupEntity instanceof MarkupGroup) {
			        beginUndoGroup();
			        bDelSuc = removeGroupChildren((MarkupGroup) markupEntity) > 0;
			        endUndoGroup();
			    }

                selectionClear();
            }
			
			boolean doDelete = true;
			// A child of the selected multiple group is protected unless removeSelected is set, as
			// it is for removeGroupChildren.
			if (!removeSelected && isMultiple ) {
				if (selectedEntity instanceof MarkupGroup) {
					// do not remove a child of the selected group
					for (int i = 0; i < selectedEntity.getChildCount(); i++) {
						MarkupEntity child = selectedEntity.getChild(i);
						if (markupEntity == child) {
							doDelete = false;
							Messages.debugMsg(10, "Entity is part of the selected group");
							break;
						}
					}
				}
		    }
			
			if (doDelete) {
				// The entity is removed from its spec layer first. Only if that fails are all
				// layers of all markups searched.
				if (!bDelSuc) {
					MarkupEntitySpec spec = getMarkupEntitySpec(markupEntity);
		        	if (spec != null) {
		        	    MarkupLayer layer = spec.getMarkupLayer();
		        	    bDelSuc = removeEntityFromLayer(layer, markupEntity);
		        	}
		        	if (!bDelSuc) {
		        	    Messages.msg("Invalid spec or layer: trying to remove.");
		        	    bDelSuc = removeEntityFromAllLayers(markupEntity) > 0;
		        	}				
				}    
			}
    	}
		finally {
		    setActionMode(previousActionMode, false);
		}

		if (bDelSuc && markupEntity instanceof MarkupEntityImpl) {
		    repaintEntity((MarkupEntityImpl) markupEntity);

    		fireEntityRemoved(markupEntity);
		}
		else {
			Messages.error("Unable to remove entity : " + markupEntity);
		}
		return bDelSuc;
	}

	/**
	 * Creates an entity of the current entity class with the given spec and
	 * inserts it.
	 *
	 * @param spec the spec of the new entity.
	 */
    public MarkupEntity addMarkupEntity(MarkupEntitySpec spec)
    {
        MarkupEntityImpl e = createEntity(markupEntityClassName);
		if (e != null) {
            e.setEntitySpec(spec);
		}

		insertEntity(e);

        return e;
	}

	/**
	 * Replaces an entity with another one.
	 *
	 * @return the markup layer where the exchange occurred, or null if the
	 * 		entities could not be exchanged.
	 */
	public MarkupLayer exchangeMarkupEntity(MarkupEntity oldEnt, MarkupEntity newEnt) {
	    return exchangeMarkupEntity(oldEnt, newEnt, true);
	}

	public MarkupLayer exchangeMarkupEntity(MarkupEntity oldEnt, MarkupEntity newEnt, boolean entityMayBeSelected) {
		MarkupLayer l = null;

		if (oldEnt == null || newEnt == null) {
			return null;
		}

		if (oldEnt instanceof MarkupEntityImpl && newEnt instanceof MarkupEntityImpl) {
		    l = exchangeEntities((MarkupEntityImpl) oldEnt, (MarkupEntityImpl) newEnt, entityMayBeSelected);
		}

		return l;
	}

	/**
	 * Swap old and new entities.
	 */
	private MarkupLayerImpl swapEntities(MarkupEntityImpl oldEnt, MarkupEntityImpl newEnt) {
		return exchangeEntities(oldEnt, newEnt, true);
	}

	/**
	 * Swap old and new entities.  If both are in the same bean, markup and
	 * layer they are swapped in the layer; otherwise the old one is removed
	 * and the new one added.
	 */
	private MarkupLayerImpl exchangeEntities(MarkupEntityImpl oldEnt, MarkupEntityImpl newEnt, boolean entityMayBeSelected) {
        MarkupLayerImpl l = null;

        MarkupEntitySpec oldSpec = oldEnt.getEntitySpec();
        MarkupEntitySpec newSpec = newEnt.getEntitySpec();

        if (oldSpec.getMarkupBean() == newSpec.getMarkupBean() &&
            oldSpec.getMarkup() == newSpec.getMarkup() &&
            oldSpec.getMarkupLayer() instanceof MarkupLayerImpl &&
            oldSpec.getMarkupLayer() == newSpec.getMarkupLayer()) {

            // markup beans, markups and layers are all the same so simply
            // exchange the entities
            l = (MarkupLayerImpl) oldSpec.getMarkupLayer();
            boolean swapped = l.swapEntitiesWithUndo(oldEnt, newEnt, entityMayBeSelected);
            if (swapped) {
            	notifyListeners(22, new MarkupEntityImpl[]{oldEnt, newEnt});
            }
        }
        else {
            removeMarkupEntity(oldEnt);
            l = addEntity(newEnt);
        }

        return l;
	}

	private MarkupLayerImpl exchangeGroupChildren(MarkupGroup oldGroup, MarkupGroup newGroup) {
        MarkupLayerImpl l = null;

		// Children are paired by index up to the shorter group; extra children on either side are
		// left alone. The last swapped layer is returned.
		for (int i = 0; i < oldGroup.getChildCount() && i < newGroup.getChildCount(); i++) {
			MarkupEntityImpl oldChild = (MarkupEntityImpl) oldGroup.getChild(i);
			MarkupEntityImpl newChild = (MarkupEntityImpl) newGroup.getChild(i);

            l = swapEntities(oldChild, newChild);
		}

        return l;
	}

	/**
	 * Applies a spec to a copy of the group and exchanges the children as
	 * one undo step.
	 */
	private void applySpecToGroup(MarkupGroup oldGroup, MarkupEntitySpec spec) {
		beginUndoGroup();

		// The copy gets the new spec. When the layer is unchanged, the copy keeps its own children
		// and parent.
		MarkupGroup newGroup = (MarkupGroup) oldGroup.copyEntity();
		if (oldGroup.getMarkupLayer() == spec.getMarkupLayer()) {
			// keep the children of the copied group
			MarkupEntitySpec newSpec = new MarkupEntitySpec(spec, newGroup.getChildArray());

			newSpec.setParent(newGroup.getParent());
			newGroup.setEntitySpec(newSpec);
		}
		else {
		    newGroup.setEntitySpec(spec);
		}

        exchangeGroupChildren(oldGroup, newGroup);
        
		endUndoGroup();

		selectionHandler.replaceSelection(newGroup);
	}

	/**
	 * Sets an entity spec for a given entity by exchanging the entity with a
	 * copy using the spec.  Read only entities and markups are left alone.
	 */
	public void setMarkupEntitySpec(MarkupEntity markupEntity, MarkupEntitySpec spec) {
		if (markupEntity == null || !(markupEntity instanceof MarkupEntityImpl)) {
			return;
		}

		if (((MarkupEntityImpl) markupEntity).isReadOnly()) {
		    return;
		}

		// ...and that the markup is not read-only
		Markup oldMarkup = ((MarkupEntityImpl) markupEntity).getMarkup();
		if (oldMarkup == null || oldMarkup.isReadOnly()) {
			Messages.debugMsg("Null or read only markup in setMarkupEntitySpec(" + markupEntity + ")");
			return;
		}

		if (markupEntity instanceof MarkupGroup && selectionHandler != null &&
			selectionHandler.isGrouped() && markupEntity == selectionGetEntity()) {

			applySpecToGroup((MarkupGroup) markupEntity, spec);
		}
		else {
            MarkupEntityImpl oldEnt = (MarkupEntityImpl) markupEntity;
            // The whole family tree is copied and the roots are swapped, so a nested entity is
            // replaced together with its parent chain.
            MarkupEntityImpl newEnt = oldEnt.copyFamilyTree();

			MarkupEntitySpec newSpec = new MarkupEntitySpec(spec, newEnt.getChildArray());
			newSpec.setParent(newEnt.getParent());
			newEnt.setEntitySpec(newSpec);

			// get the selected entity to know if the selection has to be reset
			MarkupEntity oldSelection = selectionGetEntity();

			// now swap the two root entities.

			MarkupEntityImpl oldRoot = oldEnt;
			MarkupEntity oldRootEntity = oldEnt.getRootEntity();
			if (oldRootEntity instanceof MarkupEntityImpl) {
			    oldRoot = (MarkupEntityImpl) oldRootEntity;
			}

			MarkupEntityImpl newRoot = newEnt;
			MarkupEntity newRootEntity = newEnt.getRootEntity();
			if (newRootEntity instanceof MarkupEntityImpl) {
			    newRoot = (MarkupEntityImpl) newRootEntity;
			}

			swapEntities(oldRoot, newRoot);

			// if the entity was selected, select the new one
			if (markupEntity == oldSelection) {
				selectionSetEntity(newEnt);
				selectionUpdateData();
			}

			repaintEntity(newEnt);
		}
	}

	/**
	 * Returns the spec of the given entity, or null.
	 */
	public MarkupEntitySpec getMarkupEntitySpec(MarkupEntity markupEntity)
	{
        if (markupEntity == null || !(markupEntity instanceof MarkupEntityImpl))
        {
            return null;
        }

        return ((MarkupEntityImpl) markupEntity).getEntitySpec();
	}

	/**
	 * Get the full entity spec associated with an entity.
	 * If the input entity is null or is not a valid entity, then return null.
	 *
	 * @param me the entity from which to obtain the full entity spec.
	 * @return the spec for the entity.
	 */
	public MarkupEntitySpec getMarkupEntityFullSpec(MarkupEntity me)
	{
        if (me == null || !(me instanceof MarkupEntityImpl)) {
            return null;
        }

        return ((MarkupEntityImpl) me).getFullEntitySpec();

	}

	/**
	 * Returns the entities of all markups whose class name equals the given type.
	 *
	 * @param entityType the class name of the entities to select.
	 */
	public Vector selectAllMarkupsEntities(String entityType) {
		if (entityType == null) {
		    return null;
		}

		Markup m[] = getMarkups();
		if (m == null) {
			return null;
		}

		Vector selectedEntities = new Vector();

		for (int i = 0; i < m.length; i++) {
			MarkupLayer[] layers = m[i].getLayers();

			for (int j = 0; j < layers.length; j++) {
			    if (layers[j] instanceof MarkupLayerImpl) {
			        MarkupEntity[] entities = ((MarkupLayerImpl) layers[j]).getEntities();

				    int lvec = entities.length;

                    for (int k = 0; k < lvec; k++) {
                        String entityClass = entities[k].getClass().getName();

                        if (entityType.equals(entityClass)) {
                            selectedEntities.addElement(entities[k]);
                        }
				    }
			    }
			}
		}

		return selectedEntities;
	}

	/**
	 * Returns the entities of all markups in the given area whose class name
	 * equals the given type.
	 *
	 * @param area the area to be selected.
	 * @param entityType the class name of the entities to select.
	 */
	public Vector selectAllMarkupsEntities(PAN_CtlRange area, String entityType) {
		if (entityType == null) {
		    return null;
		}

		Markup m[] = getMarkups();
		if (m == null) {
			return null;
		}

		Vector selectionList = null;
		Vector allEntities = new Vector();

		for (int i = 0; i < m.length; i++) {
			selectionList = selectEntitiesInMarkup(m[i], area);
			if ( selectionList != null) {
				for (int j = 0; j < selectionList.size(); j++) {
					String entityClass = selectionList.elementAt(j).getClass().getName();
					if (entityType.equals(entityClass)) {
						allEntities.addElement(selectionList.elementAt(j));
					}
				}
			}
		}

		return allEntities;
	}

	/**
	 * Returns the entities of the active markup in the given area whose class
	 * name equals the given type.
	 *
	 * @param area the area to be selected.
	 * @param entityType the class name of the entities to select.
	 */
	public Vector selectMarkupEntities(PAN_CtlRange area, String entityType) {
		Vector selectionList = null;
		Vector allEntities = selectEntities2(area);

		if (allEntities != null) {
			for (int i = 0; i < allEntities.size(); i++) {
				String entityClass = null;
				entityClass = allEntities.elementAt(i).getClass().getName();
				if (entityType.equals(entityClass)) {
					if (selectionList == null) {
						selectionList = new Vector();
					}
					selectionList.addElement(allEntities.elementAt(i));
				}
			}
		}

		if (selectionList == null) {
			selectionList = new Vector();
		}

		return selectionList;
	}

	/**
	 * Get the first entity hit at this world point on the current page,
	 * searching the markups in order.
	 */
	LayerEntityPair getEntityAt(PAN_CtlPoint p)
	{
	    LayerEntityPair result = null;

		int page = getPage();
		int i = 0;

		while (i < markups.size() && result == null)
		{
            result = ((MarkupImpl) markups.elementAt(i)).selectEntity(p, page);
            i ++;
		}

        return result;
	}

	/**
	 * Returns the entities of the given markup in the area on the current page.
	 *
	 * @param m the markup from which the entities should be selected.
	 * @param area the area in world coordinates used to capture the entities.
	 */
	private Vector selectEntitiesInMarkup(Markup m, PAN_CtlRange area)
	{
	    Vector allEntities = null;
		if (m instanceof MarkupImpl && m != null) {
            allEntities = ((MarkupImpl) m).selectEntities(area, getPage());
        }

		return allEntities;
	}

	/**
	 * Returns the entities of the active markup in the area on the current page.
	 *
	 * @param area the area used to do the selection.
	 */
	Vector selectEntities2(PAN_CtlRange area)
	{
	    Vector allEntities = null;
		if (activeMarkup != null)
            allEntities = activeMarkup.selectEntities(area, getPage());
		return allEntities;
	}

	/**
	 * Return the first entity hit at this point on the current page.  The
	 * point is mapped through the inverse page transform first.
	 *
	 * @param p the point.
	 */
	public LayerEntityPair getHitEntity(PAN_CtlPoint p) {
		return getEntityAt(getPageTransform().transformInverse(p, null));
	}

	/**
	 * Passes the rotation flag to the selection handler.
	 */
	public void selectionAllowRotation(boolean r) {
        if (selectionHandler != null)
        {
            selectionHandler.setSuspended(r);
		}
	}

	/**
	 * Retrieve the currently selected entity.
	 *
	 * @return the selected entity, or null if there is no selection handler
	 *	or no entity is selected
	 */
	public MarkupEntity selectionGetEntity()
	{
	    MarkupEntity e = null;
	    if (this.selectionHandler == null) {
	        return null;
	    }

        e = this.selectionHandler.getEntity();

		return e;
	}

	/**
	 * Select an entity unless it is read only.
	 *
	 * @param me the entity to select
	 */
	public void selectionSetEntity(MarkupEntity me)
	{
		// The entity must be a MarkupEntityImpl, or the cast fails. Read-only entities are never
		// selected.
		if (((MarkupEntityImpl) me).isReadOnly()) {
		    return;
		}

	    if (this.selectionHandler != null) {
	        this.selectionHandler.selectEntity(me);
		}
	}

	/**
	 * Select an entity if the flag is true.
	 *
	 * @param entity the entity to select
	 * @param ifSelect if true, select the entity, otherwise do nothing.
	 */
	public void selectionSetEntity(MarkupEntity entity, boolean ifSelect) {
	    if (ifSelect) {
		    if (selectionHandler != null) {
                selectionHandler.selectEntityIf(entity, ifSelect);
		    }
		    else {
		        selectionSetEntity(entity);
		    }
		}
	}

	/**
	 * Select a set of entities.
	 */
	public void selectionSetEntity(MarkupEntity ee[])
	{
	    if (this.selectionHandler != null) {
	        this.selectionHandler.selectEntities(ee);
		}
	}

	/**
	 * Clears the selection.
	 */
	public void selectionClear() {
        if (this.selectionHandler != null)
        {
            this.selectionHandler.editSelected();
		}
	}

    /**
     * Refreshes the selection after a spec change.
     */
    public void selectionUpdateData() {
        if (this.selectionHandler != null) {
	        this.selectionHandler.refresh();
        }
	}

    /**
     * @return true if the selected entity is a group.
     */
    public boolean selectionIsGroup()
    {
        MarkupEntity e = selectionGetEntity();

        return (e instanceof MarkupGroup);
    }

	/**
	 * @return true if the selection consists of multiple entities.
	 */
    public boolean selectionIsMultiple()
    {
        if (this.selectionHandler != null) {
	        return this.selectionHandler.isGrouped();
		}
		else {
			return false;
		}
	}

	/**
	 * Fires that the selection changed.
	 */
	public void selectionNotify() {
        if (this.selectionHandler != null) {
	        this.selectionHandler.fireSelectionChanged();
        }
	}

	/**
	 * Fires that the selection is edited.
	 */
	public void selectionEdit() {
		if (selectionHandler != null)
			selectionHandler.fireSelected();
	}

	void handleSelectionPoint(Point p) {
		if (selectionHandler != null)
			selectionHandler.activateSelectedAt(p);
	}

	/**
	 * Applies the spec to the selected entity, or makes it the default spec
	 * if nothing is selected.
	 *
	 * @param spec the spec to apply.
	 */
	public void selectionSetSpec(MarkupEntitySpec spec) {
        MarkupEntity e = selectionGetEntity();

		if (e == null) {
		    setMarkupEntitySpec(spec);
		}
		else {
            if (this.selectionHandler != null) {
                // commit pending edits, which may replace the selected entity
                this.selectionHandler.commitIfModified();
                e = selectionGetEntity();
            }

            setMarkupEntitySpec(e, spec);
		}
	}

    /**
     * Sets whether the selection is displayed.
     */
    public void selectionSetDisplayable(boolean flag)
    {
		if (this.selectionHandler != null) {
			this.selectionHandler.setDisplayable(flag);
		}
	}

    /**
     * Activates the entity through the selection handler without selecting it.
     *
     * @param me Entity to perform edit on.
     */
    public void nonSelectionEdit(MarkupEntity me) {
        if (this.selectionHandler != null) {
	        this.selectionHandler.activate((MarkupEntityImpl) me);
	    }
	}

	/**
	 * Groups the selection.
	 */
	public void selectionGroup() {
		if (selectionHandler != null)
			selectionHandler.ungroup();
	}

	/**
	 * Ungroups the selection.
	 */
	public void selectionUnGroup() {
		if (selectionHandler != null)
			selectionHandler.duplicateGroup();
	}

	/**
	 * Changes the drawing order of the selected entity in its layer.
	 */
	public void selectionChangeOrder(int orderType)
	{

        MarkupEntity e = selectionGetEntity();
        MarkupEntitySpec spec = getMarkupEntitySpec(e);
        MarkupLayerImpl markupLayer = null;

		if (spec != null && (markupLayer = (MarkupLayerImpl) spec.getMarkupLayer()) != null)
		{
			if (markupLayer.moveEntity((MarkupEntityImpl) e, orderType))
				selectionNotify();
		}

	}

	/**
	 * Returns the index and count of the selected entity in its layer, or
	 * {-1, 0} if it has no layer.
	 */
	public int[] selectionGetEntityIndexInLayer() {
	    int[] index = new int[]{-1, 0};

    	MarkupEntity e = this.selectionGetEntity();
        MarkupEntitySpec spec = getMarkupEntitySpec(e);
        MarkupLayerImpl markupLayer = null;

		if (spec != null && (markupLayer = (MarkupLayerImpl) spec.getMarkupLayer()) != null) {
	        index = markupLayer.indexAndCount((MarkupEntityImpl) e);
    	}

    	return index;
	}

	/**
	 * Creates an entity of the given class and nests it into the selected entity.
	 *
	 * @return true if the entity was nested.
	 */
    public boolean selectionNestEntity(String entityClass)
    {
        boolean added = false;

        // createEntity can return null for an unknown class name. The selection must also be
        // non-null for this method to work.
        MarkupEntityImpl e = createEntity(entityClass);
        e.initEntity(this.defaultEntitySpec);
        e.setAuthorName(getAuthorName());

		MarkupEntity parent = selectionGetEntity();

        e.setMarkupLayer(parent.getMarkupLayer());

		if (e.defineForNesting(parent))
		{
			selectionHandler.addChildToSelected(e);
			selectionHandler.commitEdit();
			added = true;
		}

        setMarkupEntityClass(((MarkupEntityImpl)parent).getName());

        return added;
	}

	/**
	 * Copies the selected entity to the clipboard.
	 */
	public void clipboardCopy()
	{
        MarkupEntity e = selectionGetEntity();

		if (selectionHandler.isGrouped() && e instanceof MarkupGroup)
		{
            ((MarkupGroup) e).setBoundsFlag(true);
		}

        clipboardCopy(e);
	}

	/**
	 * Put a markup entity in the clipboard.
	 *
	 * @param me the entity to be copied.
	 */
	public void clipboardCopy(MarkupEntity me)
	{
		// The clipboard is static and shared by all beans, so each access holds the shared lock.
		synchronized (clipboardLock)
		{
			if (me != null && me instanceof MarkupEntityImpl)
			{
                clipboardEntity = ((MarkupEntityImpl) me).copyEntity();
                // IntelliStamps are not copied; warn if a group contained any
                if (clipboardEntity instanceof MarkupGroup
                	&& removeStamps((MarkupGroup)clipboardEntity) == true) {
                	(new NotCopiedWarningDialog(getParentFrame(), getProfile())).showDialog();
                }
                // Without preserve scale, the clipboard bounds are stored in device units of the
                // source bean. Paste maps them back through the target bean's view, so the pasted
                // size follows the screen.
                if (!isPreserveScaleOnCopy()) {
                	PAN_CtlRange bb = new PAN_CtlRange(clipboardEntity.getBoundingRect());
                	clipboardEntity.getMarkupBean3().worldToDevice(bb);
                	clipboardEntity.setBoundingRect(bb);
                }
			}
		}
	}

    /**
	* Removes the IntelliStamps from the group and its sub groups, dropping
	* sub groups that become empty.
	*
	* @param group the group to be checked.
	* @return true if the group contained an IntelliStamp, else false.
	*/
	private boolean removeStamps(MarkupGroup group) {
		boolean containsIntelliStamps = false;
		// The loop runs backwards so that removing a child does not shift the children still to be
		// visited.
		for (int i = group.getChildCount() - 1; i >= 0; i--) {
			MarkupEntity me = group.getChild(i);
			if (me instanceof MarkupGroup) {
				MarkupGroup subGroup = (MarkupGroup) me;
				// The recursive call comes first so it always runs, even after an earlier stamp
				// was found.
				containsIntelliStamps = removeStamps(subGroup) || containsIntelliStamps;
				// Sub-groups left empty by the removal are dropped as well.
				if (subGroup.getChildCount() == 0) {
					group.removeChild(subGroup);
				}
			}
			else if (me instanceof MarkupIntelliStamp) {
				group.removeChild(me);
				containsIntelliStamps = true;
			}
		}
		return containsIntelliStamps;
	}

	/**
	 * Inserts a copy of the clipboard entity into the active markup and
	 * layer on the current page.  Nothing happens if the clipboard is empty
	 * or its entity cannot be copied.
	 */
    public void clipboardPaste() {
        synchronized (clipboardLock) {
			if (clipboardEntity != null && clipboardEntity.isCopyable()) {
				MarkupEntityImpl insEnt = clipboardEntity.copyEntity();
				if (insEnt instanceof MarkupGroup) {
					((MarkupGroup) insEnt).getFireHandler();
				}

				MarkupEntitySpec spec = insEnt.getEntitySpec();
				spec.setMarkupBean(this);

				spec.setMarkupLayer(getActiveMarkupLayer());
				spec.setMarkup(getActiveMarkup());
				spec.setPage(getPage());
				// apply only the masked properties, then restore the full mask
				spec.setMask(15728640);
				insEnt.setEntitySpec(spec);
				spec.setMask(-1);

                insEnt.setPageRecursive(getPage(), true);

                if (!isPreserveScaleOnCopy()) {
                	PAN_CtlRange bb = new PAN_CtlRange(clipboardEntity.getBoundingRect());
                	deviceToWorld(bb);
                	insEnt.setBoundingRect(bb);
                }

				// A group with a fireable child is inserted child by child as one undo entry.
				// Otherwise it is inserted as one entity.
				if (insEnt instanceof MarkupGroup &&
					((MarkupGroup) insEnt).findFireableChild()) {
					insertGroup((MarkupGroup) insEnt);
				}
				else {
					insertEntity(insEnt);
				}
			}
		}
	}

    /**
     * @return true if the clip board is not empty.
     */
    public boolean clipboardCanPaste()
    {
        boolean sensit = false;

        synchronized (clipboardLock)
        {
            sensit = clipboardEntity != null;
        }

        return sensit;
    }

    /**
     * @return true if a copyable entity is selected.
     */
    public boolean clipboardCanCopy() {
		MarkupEntity me = selectionGetEntity();

        return me != null && canCopyEntity(me);
    }

    // A group can be copied if at least one child, at any depth, can be copied. An IntelliStamp
    // can never be copied.
    private boolean canCopyEntity(MarkupEntity me) {
	    if (me instanceof MarkupGroup) {
	        MarkupGroup g = (MarkupGroup) me;

			for (int i = 0; i < g.getChildCount(); i++) {
			    if (canCopyEntity(g.getChild(i))) {
			        return true;
			    }
			}

            return false;
	    }
	    else if (me instanceof MarkupIntelliStamp) {
	        return false;
	    }

	    return true;
	}

	// This walks up to the outermost Frame. If no Frame is found, a new unshown Frame is returned
	// so the dialog still has an owner.
	private Frame getParentFrame() {
	    Component p = getGraphicsSource();
	    Frame frame = new Frame();

        while (p != null) {
            if (p instanceof Frame) {
                frame = (Frame) p;
            }

            p = p.getParent();
        }

		return frame;
	}

	/**
	 * @return true if an undo group is open.
	 */
	boolean isUndoGrouping() {
	    return this.undoGroup != null;
	}

	/**
	 * Start an undo group.
	 */
	void beginUndoGroup() {
		this.undoGroup = new UndoGroup();
	}


	/**
	 * End an undo group.
	 */
	void endUndoGroup() {
		// The group is pushed as one entry even if nothing was recorded into it, and the open
		// group is then closed.
		pushUndoEntry(this.undoGroup);
		this.undoGroup = null;
	}

	/**
	 * Clears the entire undo stack.
	 */
	public void clearUndoStack() {
		// This also drops any open undo group and resets the undo history of every markup.
		this.undoStack.removeAllElements();
		undoGroup = null;
		undoIndex = 0;

        for (int i = 0; i < markups.size(); i++) {
            MarkupImpl m = (MarkupImpl) markups.elementAt(i);
		    m.resetUndoHistory();
		}
	}

	// Any entries at or beyond undoIndex were undone and are now dropped, so a new edit discards
	// the redo history. For example, with 5 entries and undoIndex 3, entries 4 and 3 are removed,
	// the new entry goes in at 3, and undoIndex becomes 4.
	private void pushUndoEntry(ExtendedEntity ue) {
        // drop the undone entries beyond the index
		for (int i = this.undoStack.size() - 1; i >= 0; i--)
        {
            if (i >= undoIndex)
            {
                this.undoStack.removeElementAt(i);
            }
            else
            {
                break;
            }
        }

		this.undoStack.addElement(ue);
        this.undoIndex = this.undoStack.size();
	}

	/**
	 * Records an undo entry in the open undo group or on the undo stack.
	 */
	void recordUndo(ExtendedEntity ue)
	{
		// While a group is open, entries collect in the group and do not touch the stack or
		// undoIndex.
		if (undoGroup != null)
		{
			undoGroup.add(ue);
		}
		else
		{
			pushUndoEntry(ue);
		}
	}

	/**
	 * @return true if it is possible to undo an edit operation.
	 */
	public boolean canUndo() {
        int index = undoIndex - 1;

		if (index >= 0 && index < undoStack.size())
			return true;
		else
			return false;
	}

	/**
	 * @return true if it is possible to redo an undone edit operation.
	 */
	public boolean canRedo() {
        int index = undoIndex;

		if (index >= 0 && index < undoStack.size())
			return true;
		else
			return false;
	}

	/**
     * Undoes one edit operation.
     *
     * @return null
	 */
	public UndoAction2[] undo() {
		undo(1);

		return null;
	}

	/**
     * Undoes up to the given number of edit operations.
	 *
	 * @param depth the number of edit operations to undo.
	 */
	public void undo(int depth) {
	    undoSteps(depth, true);
	}

	/**
     * Undoes up to the given number of edit operations.
	 *
	 * @param depth the number of edit operations to undo.
	 * @param notify if true notify the markup listeners, otherwise not.
	 */
	private void undoSteps(int depth, boolean notify) {
		// undoIndex is one beyond the last applied entry, so at most undoIndex entries can be
		// undone. For example, with undoIndex 4 and depth 10, numUndos is 4 and entries 3, 2, 1
		// and 0 are undone in that order. A depth of zero or less does nothing.
		if (undoIndex > 0 && depth > 0) {
			// undoIndex points one beyond the last entry on the stack
	        int numUndos = Math.min(depth, undoIndex);

			selectionClear();

			// Accumulate the undo actions for the listeners
			Vector undoList = new Vector();

			// Entries are undone newest first, the reverse of the order they were applied.
			for (int i = undoIndex-1; i >= undoIndex - numUndos; i--) {
				UndoAction2[] undoArray = ((ExtendedEntity)undoStack.elementAt(i)).undo();
				if (undoArray != null) {
					for (int j = 0; j < undoArray.length; j++) {
						undoList.addElement(undoArray[j]);
					}
				}
			}

			undoIndex -= numUndos;

			// repaint markups
			repaint();
			selectionNotify();

			if (undoList.size() > 0) {
				UndoAction2[] undoArray = new UndoAction2[undoList.size()];
				for (int i = 0; i < undoList.size(); i++) {
					undoArray[i] = (UndoAction2)undoList.elementAt(i);
				}

				if (notify) {
				    notifyListeners(20, undoArray);
				}
			}

			if (notify) {
			    notifyMarkupChanged();
			}
		}
    }

	/**
     * Redoes one undone edit operation.
     *
     * @return null
	 */
	public UndoAction2[] redo() {
		redo(1);

		return null;
	}

	/**
     * Redoes up to the given number of undone edit operations.
	 *
	 * @param depth the number of edit operations to redo.
	 */
	public void redo(int depth) {
	    redoSteps(depth, true);
	}

	/**
     * Redoes up to the given number of undone edit operations.
	 *
	 * @param depth the number of edit operations to redo.
	 * @param notify if true notify the markup listeners, otherwise not.
	 */
	private void redoSteps(int depth, boolean notify) {
		// Only entries from undoIndex up to the end of the stack can be redone. For example, with
		// 5 entries, undoIndex 2 and depth 10, numUndos is 3 and entries 2, 3 and 4 are redone
		// oldest first.
		if (undoIndex < this.undoStack.size() && depth > 0) {
			int numUndos = Math.min(depth, this.undoStack.size() - undoIndex);

			selectionClear();

			// Accumulate the undo actions for the listeners
			Vector undoList = new Vector();

			for (int i = undoIndex; i < undoIndex + numUndos; i++) {
				UndoAction2[] undoArray = ((ExtendedEntity)this.undoStack.elementAt(i)).redo();
				if (undoArray != null) {
					for (int j = 0; j < undoArray.length; j++) {
						undoList.addElement(undoArray[j]);
					}
				}
			}

			undoIndex += numUndos;

			// repaint markups
			repaint();
			selectionNotify();

			if (undoList.size() > 0) {
				UndoAction2[] undoArray = new UndoAction2[undoList.size()];
				for (int i = 0; i < undoList.size(); i++) {
					undoArray[i] = (UndoAction2)undoList.elementAt(i);
				}

				if (notify) {
				    notifyListeners(20, undoArray);
				}
			}

			if (notify) {
			    notifyMarkupChanged();
			}
		}
    }

    /**
     * @return the current undo position.
     */
    public int getUndoDepth() {
        return this.undoIndex;
    }

	/**
	 * Gets the current device extents in device coordinates.
	 *
	 * @return the device rectangle.
	 */
	public Rectangle getDeviceExtents() {
	    return getVueTransformImpl().getDestinationRect();
	}

	/**
	 * Sets the current device extents in device coordinates.
	 *
	 * @param deviceRect the device extents.
	 */
	public void setDeviceExtents(Rectangle deviceRect) {
	    getVueTransformImpl().setDestinationRect(deviceRect);
	}

	/**
	 * Gets the union of the extents of all markups.
	 *
	 * @return the markup extents, or null if there are no markups or entities.
	 */
	public PAN_CtlRange getMarkupExtents() {
		Markup markupArray[] = getMarkups();

		PAN_CtlRange range = null;

		for (int i = 0; markupArray != null && i < markupArray.length; i++)
		{
            PAN_CtlRange mrange = ((MarkupImpl) markupArray[i]).getExtents();
			if (mrange != null)
			{
			    if (range == null)
			    {
                    range = mrange;
			    }
                else
                {
                    range.add(mrange);
                }

			}
		}

		return range;
    }

	/**
	 * Get the world extents of all markups on the current page.
	 *
	 * @return the extents, or null if there are none.
	 */
	public PAN_CtlRange getWorldExtents() {
	    return getWorldExtents(getPage());
	}

	/**
	 * Get the world extents of all markups on the given page.
	 *
	 * @return the extents, or null if there are none.
	 */
    public PAN_CtlRange getWorldExtents(int page1)
    {
        PAN_CtlRange r = null;

        Markup m1[] = this.getMarkups();

        for (int i = 0; m1 != null && i < m1.length; i++)
        {
            PAN_CtlRange mr = ((MarkupImpl) m1[i]).getExtents(page1);

            if (mr != null)
            {
                if (r == null)
                {
                        r = mr;
                }
                else
                {
                        r.add(mr);
                }
            }
        }

        return r;
    }

	/**
	 * Sets the view extents.  The range is flipped vertically if the page
	 * size runs downwards and the range does not.
	 *
 	 * @param r the new view range to set.
	 */
	public void setViewExtents(PAN_CtlRange r)
	{
        PAN_CtlRange ps = this.getPageSize();

		// The view range is flipped only when the page runs top-down (min.y > max.y) and the range
		// runs bottom-up, so both share one orientation.
		if (ps != null && r != null && ps.min.y > ps.max.y && r.min.y < r.max.y)
		{
            r.swapY();
		}

        getVueTransformImpl().setSource(r);

		selectionUpdateData();
	}

    /**
     * Returns the "SpreadsheetOffset" property.
     */
    PAN_CtlPoint getSpreadsheetOffset()
    {
		return (PAN_CtlPoint) getProperty("SpreadsheetOffset");
    }

	/**
	 * Get a copy of the view extents.
	 *
	 * @return a copy of the current view extents.
	 */
	public PAN_CtlRange getViewExtents()
	{
        return getVueTransformImpl().copySource();
    }

	/**
	 * Transforms the given point to device coordinates.
	 *
	 * @param point the point that is to be transformed.
	 */
	public void worldToDevice(PAN_CtlPoint point)
	{
	    getVueTransformImpl().transformForward(point, point);
	}

	/**
	 * Transforms the given range to device coordinates.
	 *
	 * @param r the range that is to be transformed.
	 */
    public void worldToDevice(PAN_CtlRange r) {
		getVueTransformImpl().transformForwardRangeInPlace(r);
    }

    public void worldToDevice(PAN_Rectangle r) {
		getVueTransformImpl().transformForwardRectInPlace(r);
    }

    public void worldToDevice(PAN_CtlPolygon r) {
		getVueTransformImpl().transformForwardPolygonInPlace(r);
    }

	/**
	 * Transforms the given point to world coordinates.
	 */
	public void deviceToWorld(PAN_CtlPoint p)
	{
	    getVueTransformImpl().transformInverse(p, p);
	}

	/**
	 * Transforms the given range to world coordinates.
	 */
	public void deviceToWorld(PAN_CtlRange r) {
		getVueTransformImpl().transformInverseRangeInPlace(r);
	}

	/**
	 * Transforms the given rectangle to world coordinates.
	 */
	public void deviceToWorld(PAN_Rectangle r) {
		getVueTransformImpl().transformInverseRectInPlace(r);
	}

	public void deviceToWorld(PAN_CtlPolygon pg) {
		getVueTransformImpl().transformInversePolygonInPlace(pg);
	}

	/**
	 * Project a point to the 2D page plane.
	 *
	 * @param p the point to transform so that it is in the page plane.
	 */
	public void projectTo2D(PAN_CtlPoint p) {
		TransformPair pt = getPageTransformImpl();
		// Without a page transform the point is left unchanged.
		if (pt != null) {
		    // forward through the page transform
            getPageTransformImpl().transformForwardInPlace(p);

            // inverse through the view transform
            getVueTransformImpl().transformInverseInPlace(p);
		}
	}

	/**
	 * Project a polygon to the 2D page plane.
	 *
	 * @param p the polygon to transform so that it is in the page plane.
	 */
	public void projectTo2D(PAN_CtlPolygon p) {
		TransformPair pt = getPageTransformImpl();

		if (pt != null) {
            getPageTransformImpl().transformForwardPolygonInPlace(p);
            getVueTransformImpl().transformInversePolygonInPlace(p);
		}
	}

	/**
	 * Project a rectangle to the 2D page plane.
	 *
	 * @param r the rectangle to transform so that it is in the page plane.
	 */
	public void projectTo2D(PAN_Rectangle r) {
		TransformPair pt = getPageTransformImpl();

		if (pt != null) {
            getPageTransformImpl().transformForwardRectInPlace(r);
            getVueTransformImpl().transformInverseRectInPlace(r);
		}
	}

	/**
	 * Sets the rotation angle of the view in degrees.
	 *
	 * @param rotateValue the rotation angle.
	 */
	public void setRotate(int rotateValue)
	{
		setRotationAngle(rotateValue);
	}

	/**
	 * Sets the rotation angle of the view in degrees, repainting if it changed.
	 *
	 * @param angle the angle to rotate to.
	 */
    public void setRotationAngle(double angle) {
		// nothing to do if the angle is unchanged
        if (getVueTransformImpl().getRotationAngle() == angle)
        {
            return;
        }

        applyRotation(angle);
        repaint();

        selectionUpdateData();
    }

    void applyRotation(double angle) {
        getVueTransformImpl().setRotationAngle(angle);
    }

	/**
	 * Returns the rotation angle of the view in whole degrees.
	 *
	 * @return the rotation angle.
	 */
    public int getRotate() {
        return (int) getRotationAngle();
    }

	/**
	 * Returns the rotation angle of the view, truncated to whole degrees.
	 *
	 * @return the rotation angle in degrees.
	 */
    public double getRotationAngle() {
        // The angle is cut to whole degrees but returned as a double; 45.7 gives 45.0.
        return (int) getVueTransformImpl().getRotationAngle();
    }

	/**
	 * Returns the rotation angle of the view in radians.
	 *
	 * @return the rotation angle in radians.
	 */
	public double getRotationInRadians() {
        return getVueTransformImpl().getRotationRadians();
    }

    /**
     * Sets the flip type of the view, repainting if it changed.
     *
     * @param flipt the flip type.
     */
    public void setFlip(int flipt) {
        // nothing to do if the flip is unchanged
        if (getVueTransformImpl().getFlip() == flipt)
            return;

        applyFlip(flipt);
        repaint();

        selectionUpdateData();
    }

    void applyFlip(int flipt) {
        getVueTransformImpl().setFlip(flipt);
    }

    /**
     * Returns the flip type of the view.
     *
     * @return the flip type.
     */
    public int getFlip() {
        return getVueTransformImpl().getFlip();
    }

    /**
     * Sets the current page.
     *
     * @param p page number
     */
    public void setPage(int p) {
		page = p;
    }

   	/**
	 * Retrieves the current page.
	 * @return the current page.
	 */
	public int getPage()	{
		return page;
	}

	/**
	 * Retrieves the number of pages; always 0.
	 *
	 * @return the number of pages.
	 */
	public int getPagesCount() {
	    return 0;
	}

	/**
	 * Sets the page size and updates the page scale.
 	 *
 	 * @param pageSize the page size.
	 */
	public void setPageSize(PAN_CtlRange pageSize) {
		getVueTransformImpl().setPageSize(pageSize);
		updatePageScale();
	}

	/**
	 * Returns a copy of the page size, or the world extents if no page size is set.
	 *
	 * @return the page size, as a range.
	 */
	public PAN_CtlRange getPageSize() {
		// A copy is returned, so callers may change it. The world extents fallback may be null.
		PAN_CtlRange range = getVueTransformImpl().getPageSize();
		if (range == null) {
		    Messages.msg("Empty page size !!! returning world extents");
		    return getWorldExtents();
		}

		return new PAN_CtlRange(range);
	}

    public void setBaseFileInfo(PAN_CtlFileInfo.Ins fin) {
		baseFileInfo = fin;
    }

    public PAN_CtlFileInfo.Ins getBaseFileInfo() {
        return baseFileInfo;
    }

    Color[] getColorPalette() {
        return null;
    }

    // may be null
    MarkupModeProvider getDimensionSettings() {
        return (MarkupModeProvider) getProperty("DimensionSettings");
    }

    //
    // MousePointFilter
    //

    public void setMousePointFilter(PointListenerTool tool) {
        // The previous filter is deactivated before it is replaced. Null restores the default
        // filter.
        if (mousePointFilter != null) {
            mousePointFilter.deactivate();
        }

        if (tool == null) {
            mousePointFilter = defaultMousePointFilter;
        }
        else {
            mousePointFilter = tool;
        }
    }

    public PointListenerTool getMousePointFilter() {
        return mousePointFilter;
    }

    /**
     * Activates the point filter with the given PointListener and registers
     * it as the captured listeners.
     */
    void setPointListener(PointListener listener) {
        // The filter is activated before it becomes the captured listener for mouse, motion and
        // keys.
        mousePointFilter.activate();
        mousePointFilter.setPointListener(listener);
        registerCapturedListeners(mousePointFilter, mousePointFilter, mousePointFilter);
    }

    double getLineWidthFactor() {
        Double val = (Double) getProperty("LineWidthFactor");
        return (val != null)? val.doubleValue() : 1;
    }

    /**
     * Sets a rollback point.  Edit operations after this point can be rolled
     * back with rollback().
     */
    public void setRollbackPoint() {
        // Vector.clone copies only the list, so both stacks share the same entry objects. Later
        // edits to those entries show in both.
        rollbackStack = (Vector) undoStack.clone();
        rollbackUndoDepth = undoIndex;

        // Only entries that are layers get a snapshot, and a snapshot that already exists is kept,
        // so setting the point again does not overwrite the earlier state.
        for (int i = 0; i < rollbackStack.size(); i ++) {
            Object o = rollbackStack.elementAt(i);
            if (o instanceof MarkupLayerImpl) {
                MarkupLayerImpl l = (MarkupLayerImpl) o;

                if (!l.hasUndoSnapshot()) {
                    l.saveUndoSnapshot();
                }
            }
        }
    }

    /**
     * Rolls back edit operations since the last setRollbackPoint operation.
     */
    public void rollback() {
        // The order of these steps matters. Everything is undone first, then the layer snapshots
        // are restored, then the saved stack replaces the current one, and only then is it redone
        // up to the saved depth. Listeners are notified once at the end instead of on every step.
        if (rollbackStack != null) {
            // undo everything
            undoSteps(getUndoDepth(), false);

            int entryCount = rollbackStack.size();

            for (int i = 0; i < entryCount; i ++) {
                Object o = rollbackStack.elementAt(i);

                if (o instanceof MarkupLayerImpl) {
                    MarkupLayerImpl l = (MarkupLayerImpl) o;

                    if (l.hasUndoSnapshot()) {
                        l.restoreUndoSnapshot();
                    }
                }
            }

            // From here on the undo stack is the saved copy, so entries recorded after the
            // rollback point are discarded.
            undoStack = rollbackStack;  // reset to the old undo stack

            // redo up to the rollback point
            redoSteps(rollbackUndoDepth, false);

            // reset so the rollback point isn't used again
            rollbackStack = null;
            rollbackUndoDepth = 0;

            this.notifyMarkupChanged();
        }
    }

    /**
     * Clears a stored rollback point.
     */
    public void clearRollbackPoint()
    {
        if (rollbackStack != null)
        {
            int entryCount = rollbackStack.size();

            for (int i = 0; i < entryCount; i++)
            {
                Object o = rollbackStack.elementAt(i);

                if (o instanceof MarkupLayerImpl)
                {
                    MarkupLayerImpl l = (MarkupLayerImpl) o;

                    if (l.hasUndoSnapshot())
                    {
                        l.discardUndoSnapshot();
                    }
                }
            }
        }

        rollbackStack = null;
    }

    /**
     * Determines if any layer has been modified since setting a rollback
     * point.
     *
     * @return true if any writable layer has been modified; false if not
     * 		or if no layers exist.
     */
    public boolean isModifiedAfterRollbackPoint()
    {
        boolean dirty = false;

        Markup m1[] = this.getMarkups();

        for (int i = 0; m1 != null && i < m1.length; i++) {
            MarkupLayer[] layers = m1[i].getLayers();

            for (int j = 0; j < layers.length; j++) {
                if (layers[j] instanceof MarkupLayerImpl) {
                    MarkupLayerImpl l = (MarkupLayerImpl) layers[j];

                    if( l.isReadOnly()){
                    	continue;
                    }

                    if(l.isUndoDirty())
                    {
                        dirty = true;
                        break;
                    }
                }
            }

            if (dirty) {
                break;
            }
        }

        return dirty;
    }

    double getPageScale() { return pageScale; }

    // The scale starts at 1 and is then derived from the page size. Without a page transform it
    // compares the page diameter with the diagonal of a 612 x 792 page, which is sqrt(1001808),
    // about 1000.9. With a page transform it takes the larger ratio of width to 612 and height to
    // 792; a 1224 x 1584 page gives max(2, 2) = 2.
    private void updatePageScale() {
        pageScale = 1;

        // getPageSize falls back to the world extents, which can be null when there are no
        // markups.
        PAN_CtlRange ps = getPageSize();
        if (getPageTransform().isIdentity()) {
            // diameter relative to the diagonal of a 612 x 792 page
            pageScale = 2*ps.getRadius()/Math.sqrt(612*612 + 792*792);
        }
        else {
            pageScale = Math.max(ps.getWidth()/612, ps.getHeight()/792);
        }
    }

    void requestFocus() {
        graphicsSource.requestFocus();
    }

	/**
	 * Retrieves the user data handler for the key.
	 *
	 * @param key  The handler key.
	 *
	 * @return the user data handler, or null.
	 */
	public UserDataHandler getUserDataHandler(String key) {
		if( key==null ) {
			return null;
		}
		return (UserDataHandler)userData.get(key);
	}

	/**
	 * Sets the user data handler for the key; null removes it.
	 *
	 * @param key         The handler key.
	 * @param handler     The user data handler.
	 */
	public void setUserDataHandler(String key, UserDataHandler handler) {
		if( key == null ) {
			return;
		}

		if( handler==null ) {
			userData.remove(key);
		}
		else {
			userData.put(key,handler);
		}
	}

	/**
	 * Registers the fire handler for the given entity type.
	 * @param entityType the entity type.
	 * @param handler 	the handler.
	 */
	public void setFireHandler( String entityType,
								MarkupEntityFilter handler) {
		Messages.debugMsg("Registering FireHandler " + handler + " with Entity Type " + entityType);
		fireHandlers.put(entityType, handler);
	}

	/**
	 * Returns the fire handler associated with the given entity type string.
	 * Returns null if not found.
	 */
	MarkupEntityFilter getFireHandler(String type) {
		Object fh = fireHandlers.get(type);
		return	(MarkupEntityFilter)fh;
	}


	/**
	 * Registers a designer class name for a markup entity name.  A null
	 * designer class removes the registration.
	 */
	public void registerUdeDesigner(String markupEntityName, String designerClass) {
		if (markupEntityName == null)
			return;
		if (designerClass == null) {
			udeDesignerNames.remove(markupEntityName);
		}
		else {
			udeDesignerNames.put(markupEntityName, designerClass);
		}
	}

	/**
	 * Get the registered designer class name for the given markup entity, or null.
	 */
	public String getUdeDesignerClassName(String markupEntityName) {
		String clz = null;
		if (markupEntityName != null) {
			clz = (String)udeDesignerNames.get(markupEntityName);
		}
		return clz;
	}

	/**
	 * Sets the component on which image calculations are based.
	 * The component cannot be null.
	 *
	 * @param component the image creator.
	 * @exception IllegalArgumentException if component is null.
	 */
	public void setImageCreator(Component component)
		throws IllegalArgumentException {

		if (component == null) {
			String msg = "Image creator cannot be null";
			throw new IllegalArgumentException(msg);
		}

		imageCreator = component;
	}

	/**
	 * Gets the component on which image calculations are based.
	 *
	 * @return the image creator.
	 */
	public Component getImageCreator() {
		return imageCreator;
	}

    /**
     * Gets the mouse listener.
     *
     * @return the mouse listener.
     */
    public MouseListener getMouseListener() {
        return mouseForwarder;
    }

    /**
     * Gets the mouse motion listener.
     *
     * @return the mouse motion listener.
     */
    public MouseMotionListener getMouseMotionListener() {
        return mouseForwarder;
    }

    /**
     * Refreshes the selected entities.
     */
    void refreshSelectionView() {
		if (selectionHandler != null)
			selectionHandler.refreshEntities();
    }

    /**
     * Commits pending edits of the selection.
     */
    void resetSelectionState() {
        if (selectionHandler != null)
        {
            selectionHandler.commitIfModified();
        }
    }

    /*
     * Support functions
     */
    MarkupPropertyHolder getPropertyLoader() {
        return (MarkupPropertyHolder) getProperty("PropertyLoader");
    }

    DocumentStreamProvider getFileLoader() {
        return (DocumentStreamProvider) getProperty("FileLoader");
    }

    PlaneClipper getVueClipper() {
        return (PlaneClipper) getProperty("VueClipper");
    }

    /**
     * Tells whether a model point is in the visible part of a clipped 3D view: without a clip
     * plane every point is visible, else the points not behind the plane.
     */
    boolean isInViewVolume(PAN_CtlPoint p) {
        PlaneClipper clipper = getVueClipper();
        return clipper == null || !clipper.isBehind(p);
    }

    /**
     * @return true if the page transform turns the page by an angle that is not a multiple of 90
     *         degrees, so that page rectangles are no longer rectangles on the device
     */
    public boolean isPageRotated() {
        PAN_CtlPoint[] axes = getPageAxes();
        boolean straight = (Math.abs(axes[0].y) < 1e-9 && Math.abs(axes[1].x) < 1e-9)
                || (Math.abs(axes[0].x) < 1e-9 && Math.abs(axes[1].y) < 1e-9);
        return !straight;
    }

    /**
     * @return true if the page transform reverses the orientation of the page
     */
    boolean isPageMirrored() {
        PAN_CtlPoint[] axes = getPageAxes();
        return axes[0].x * axes[1].y - axes[0].y * axes[1].x < 0;
    }

    /**
     * @return the images of the unit x and y vectors under the page transform
     */
    private PAN_CtlPoint[] getPageAxes() {
        TransformPair t = getPageTransform();
        PAN_CtlPoint o = t.transformForward(new PAN_CtlPoint(0, 0), null);
        PAN_CtlPoint x = t.transformForward(new PAN_CtlPoint(1, 0), null);
        PAN_CtlPoint y = t.transformForward(new PAN_CtlPoint(0, 1), null);
        x.setPoint(x.x - o.x, x.y - o.y, 0);
        y.setPoint(y.x - o.x, y.y - o.y, 0);
        return new PAN_CtlPoint[] { x, y };
    }

    /*
     * Escape key listener
     */

    private KeyListener createEscapeKeyListener() {
        return new KeyAdapter() {
            @Override
            public void keyReleased(KeyEvent ke) {
                // ESC aborts creation even when no entity is in progress. Listeners then get a
                // null class name and the bean switches to SEL mode.
                if (ke.getKeyCode() == KeyEvent.VK_ESCAPE) {
                    entityCreationAborted();
                }
            }
        };
    }
}
