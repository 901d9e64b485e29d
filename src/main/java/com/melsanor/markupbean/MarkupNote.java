/*
 * Implements a note markup placed at one insertion point, drawn as a 32-unit icon (or an outlined
 * square) with its name beneath it, whose text is kept as RTF bytes and edited through a
 * MarkupNoteDialog. Geometry is computed in device space from the insertion point and converted to
 * world coordinates for bounds, hit tests and control points, adding a 12-unit label strip below
 * the icon. Editing dialogs outside init mode are non-modal and parked as a markup bean property
 * keyed by the note's hash code, so isEntityModified, resetEntityModified and showDialog2 find the
 * same open dialog and applyDialog later copies its values back. read and write stream the point,
 * RTF and four strings in one fixed order, and a positive index marks a note already on the page
 * while other values get a fresh id from the markup.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.graphics2d.CStroke;
import com.melsanor.graphics2d.CTextMetrics;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.graphics2d.Transform2D;
import com.melsanor.gui.CRTFEditorPane;
import com.melsanor.gui.GUIFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.MarkupNoteDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Profile;
import com.melsanor.util.Resources;

import java.awt.Color;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Toolkit;
import java.awt.event.WindowAdapter;
import java.awt.event.WindowEvent;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;

/**
 * A sticky-note markup, drawn as an icon with its name below it,
 * holding its text as RTF.
 */
class MarkupNote extends MarkupPointObject {
 
    private static final String AUTOGEN_NAME_KEY = "NOTENAME_AUTOGEN";
    private static final String DEFAULT_NOTE_NAME = Resources.loadMrkDialogString("NOTE");
    private static final byte[] EMPTY_RTF = new byte[0];
    /**
     * Shared by every note: the auto-name profile flag is read once on first use and then reused
     * by all instances.
     */
    private static Boolean autoNameCache = null;
    
    /**
     * Loaded lazily by drawShape from the icon name and kept for later paints; copies made by the
     * copy constructor share the loaded image.
     */
    private Image icon = null;
    private String iconName = null;
    private String noteName = DEFAULT_NOTE_NAME;
    private String description = null;
    private String extra = null;
    /**
     * setRTF ignores null, so this field keeps its last non-null array, starting with the shared
     * empty one.
     */
    private byte[] rtf = EMPTY_RTF;
    /**
     * -1 marks a note with no id yet; isOnPage treats only positive values as already placed on
     * the page.
     */
    private int index = -1;

    public MarkupNote() {
    }

    public MarkupNote(MarkupEntitySpec entitySpec) {
        setEntitySpec(entitySpec);
    }
    
    /**
     * Copies the point, RTF and each note field; the icon image is shared rather than reloaded.
     */
    public MarkupNote (MarkupNote n) {
        super(n);
        toLocal(n.getInsertionPoint2());
        setRTF(n.getRTF());
        this.icon = n.icon;
        this.iconName = n.iconName;
        this.noteName = n.noteName;
        this.description = n.description;
        this.extra = n.extra;
        this.index = n.index;
    }

    @Override
    public MarkupEntityImpl copyEntity() {
        return new MarkupNote(this);
    }

    /**
     * @return true, always.
     */
    @Override
    public boolean isFilled() {
        return true;
    }
    
    public byte[] getRTF() {
        return rtf;
    }

    /**
     * A null argument is ignored, leaving the current RTF in place.
     */
    public void setRTF(byte[] rtf) {
        if(rtf != null)
            this.rtf = rtf;
    }
    
    @Override
    public void setEntitySpec(MarkupEntitySpec entitySpec) {
        super.setEntitySpec(entitySpec);
        // Only a NoteSpec carries note data; other specs set just the base state.
        if(entitySpec instanceof NoteSpec) {
            NoteSpec note = (NoteSpec)entitySpec;
            setRTF(note.getRTF());
            toLocal(note.getInsertionPoint());
            setIconName(note.getIconName());
            setRTF(note.getRTF());
            // A negative index leaves the note's index untouched, while zero or a positive value
            // goes through setMode, which keeps positive ids and replaces others with a fresh one.
            int index = note.getIndex();
            if(index > -1)
                setMode(index);
            
            String name = note.getNoteName();
            // A null name keeps the current name.
            if(name != null)
                setNoteName(name);
        }
    }

    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        // Packs the icon name, RTF, index and note name with the base spec so the note can be
        // rebuilt through setEntitySpec.
        return new NoteSpec(getEntitySpec(), getInsertionPoint2(),
                findFireableChild(), getRTF(), getEntityMode(), getFireHandler());
    }    

    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     * Same device rectangle as the icon, extended 12 units downward to cover the name label.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_Rectangle bounds = getDeviceRectangleFromInsertionPoint();
        bounds.setRectangle(bounds.getX(),bounds.getY(), bounds.getWidth(), bounds.getHeight() + 12);
        
        return new PAN_CtlRange(bounds);
    }
    
    /**
     * Returns a device rectangle centered on the insertion point, 32 high and
     * at least 32 wide (wider when the note name needs it).
     * @return the previously mentioned rectangle, or null without insertion point or spec.
     */
    public PAN_Rectangle getDeviceRectangleFromInsertionPoint() {
        PAN_CtlPoint pt = getInsertionPoint2();
        if(pt == null || getEntitySpec() == null)
            return null;
        
        // getInsertionPoint2 returns a new point, so converting it to device coordinates leaves
        // the stored insertion point in world units.
        getEntitySpec().getMarkupBean().worldToDevice(pt);
        
        // Example: a name 50 units wide gives a rectangle from x-25 to x+25; a name 20 wide keeps
        // the minimum 32, from x-16 to x+16.
        double width = 32;
        
        if(getFireHandler() != null) {
            CFont font = Graphics2DFactory.getDefaultFont();
            CTextMetrics metrics = font.getTextMetrics(getFireHandler());
            width = Math.max(width, metrics.getTextDimensions().getWidth());
        }
        
        return new PAN_Rectangle(pt.x - width / 2, pt.y - 16, width, 32);
    }

    /**
     * Returns the bounds of the image only
     */
    public PAN_Rectangle getImageBounds() {
        return convertToWorldRect(getDeviceRectangleFromInsertionPoint());
    }

    /*
     * Adds the label height to the device rectangle and returns it in world coordinates.
     */
    public PAN_Rectangle getBounds() {
        // The icon is 32 high in device units; adding 12 gives a 44-high box whose lower strip
        // holds the name.
        PAN_Rectangle bounds = getDeviceRectangleFromInsertionPoint();
        bounds.setRectangle(bounds.getX(),bounds.getY(), bounds.getWidth(), bounds.getHeight() + 12);
        
        return convertToWorldRect(bounds);
    }

    /*
     * Returns the world bounds of the icon and its label.
     */
    @Override
    public PAN_CtlRange getEntityBoundingRect() {
        return new PAN_CtlRange(getBounds());
    }

    /*
     * Moves the insertion point to the center of the given range, less the label height.
     */
    @Override
    public void setEntityBoundingRect(PAN_CtlRange r) {
        // Reverses getBounds by converting to device, dropping the 12-unit label strip and
        // centering on what is left. Example: a device box from y=100 to y=144 shrinks to
        // 100..132, so the insertion point lands at y=116, the icon's center.
        PAN_Rectangle bounds = convertToDeviceRect(new PAN_Rectangle(r));
        
        bounds.setRectangle(bounds.getX(),bounds.getY(), bounds.getWidth(), bounds.getHeight() - 12);
        
        PAN_Rectangle bounds2 = convertToWorldRect(bounds);
        setInsertionPoint(bounds2.getCenterX(), bounds2.getCenterY());
    }
    
    /**
     * @param testPoint the point to be tested
     * @return whether the point hits the note
     */
    @Override
    public boolean isEntityHit(PAN_CtlPoint testPoint) {
        // Works on a copy so projecting to 2D does not change the caller's point; the handle
        // rectangle around it is then tested against the icon-plus-label world bounds.
        PAN_CtlPoint pt = new PAN_CtlPoint(testPoint);
        getMarkupBean3().projectTo2D(pt);
        PAN_Rectangle bounds = getHandleRect(pt);
        
        return intersectsBounds(bounds);
    }
    
    /**
     * @param r the range being tested
     * @return whether or not the range intersects with the rectangular bounds of the note.
     */
    @Override
    public boolean isEntityReached(PAN_CtlRange r) {
        // A range reaches the note when its handle rectangle overlaps the same icon-plus-label
        // world bounds used for hit tests.
        PAN_Rectangle bounds = getRangeHandleRect(r);
        return intersectsBounds(bounds);
    }

    protected boolean intersectsBounds(PAN_Rectangle r) {
        PAN_Rectangle bounds = getBounds();
        return bounds.intersects(r);
    }
        
    /**
     * Draws the note icon (or a square when no icon is available) with the
     * note name below it.
     * 
     * @param c the graphics to draw on
     */
    @Override
    public void drawShape(CGraphics2D c) {
        // Notes without an author name are not painted.
        if (getAuthorName() == null) {
            return;
        }
        Transform2D oldTransform = c.getTransform();

        PAN_CtlPoint insertPoint = getInsertionPoint2(); // in world
        // Returning here needs no restore because the graphics transform has not been changed yet.
        if (insertPoint == null) {
            return;
        }
        
        getMarkupBean3().worldToDevice(insertPoint);
        
        // The graphics is scaled by the line width factor and the device point divided by it, so
        // the icon lands at the same device position but is drawn at the scaled size. Example:
        // factor 2 and device point (200,100) give (100,50), which the scale maps back to
        // (200,100).
        double linewidth = getMarkupBean3().getLineWidthFactor();
        Transform2D transform = new Transform2D();
        transform.scale(linewidth);
        c.setTransform(transform);
        insertPoint.scale(1 / linewidth);
        
        // 32x32 icon centered on the insertion point
        PAN_Rectangle rect = new PAN_Rectangle(
                insertPoint.x  - 16,
                insertPoint.y  - 16,
                32, 32);

        // The icon name comes from findFireableChild; a null or empty name means no image is
        // loaded and the square is drawn.
        String iconName = findFireableChild();
        // The icon loads once and is cached in the field; without an icon a square is drawn.
        if (icon == null && iconName != null && iconName.length() > 0) {
            Messages.debugMsg("loading "+iconName+".");
            try {
                icon = Toolkit.getDefaultToolkit().createImage(iconName);
                final MediaTracker tracker = new MediaTracker(getMarkupBean3().getImageCreator());
                tracker.addImage(icon, 0);
                // Waits at most 1000 ms for the image; after an error or timeout the created image
                // still stays in the field, so later paints do not load it again, while an
                // exception from createImage leaves the field null and the next paint tries again.
                tracker.waitForID(0, 1000);
                if (tracker.isErrorAny()) {
                    Messages.error("Error loading image");
                }
                
            } catch ( Exception e) {
                Messages.error("Unable to load icon " + iconName, e );
            }
            Messages.debugMsg(50,"Icon = "+icon);
        }
        if (icon == null) { // then just do a square
            CStroke stroke = c.getStroke();
            c.setStroke(LineType.createStroke(1.0));
            c.draw(rect);
            c.setStroke(stroke);
        } else {
            Image drawImage = icon;
            
            Boolean b = (Boolean)getMarkupBean3().getProperty("ForceToBlack");
            // With the ForceToBlack bean property set and a known image size, the icon is first
            // painted onto an opaque white RGB image so transparent areas come out white. Icons
            // whose width or height is not yet known (0 or less) are drawn unchanged.
            if (b != null && b.booleanValue()
                    && icon.getWidth(null) > 0 && icon.getHeight(null) > 0) {
                c.setImageColorOption(1);
                BufferedImage image = new BufferedImage(
                       icon.getWidth(null),
                       icon.getHeight(null),
                       BufferedImage.TYPE_INT_RGB);
                Graphics g = image.getGraphics();
                g.setColor(Color.white);
                g.fillRect(0, 0, icon.getWidth(null), icon.getHeight(null));
                g.drawImage(icon, 0, 0, null);
                g.dispose();
                drawImage = image;
            }
            
            // The image is drawn at the rounded top-left corner of the 32x32 rectangle.
            c.drawImage(drawImage, (int)Math.rint(rect.getX()), (int)Math.rint(rect.getY()), null);
        }
        
        // The name is anchored at the horizontal center of the icon's bottom edge and drawn one
        // font height lower.
        PAN_CtlPoint center = new PAN_CtlPoint(rect.getCenterX(),rect.getMaxY());

        CFont f = Graphics2DFactory.getDefaultFont();
        c.setFont(f);
        CTextMetrics m = f.getTextMetrics();
        c.drawText(getFireHandler(), center.x, center.y + m.getHeight(),
                1);
        
        // Restores the transform saved on entry; when that was null the scaled transform stays on
        // the graphics.
        if(oldTransform != null)
            c.setTransform(oldTransform);
    }

    /**
     * @return true when the note is not editable.
     */
    @Override
    public boolean isFireable() {
        // Fireable is simply the inverse of the edit flag.
        return !isEditable();
    }

    /**
     * As a point object, we are modifiable
     */
    @Override
    public boolean isEntityEditable() {
        return true;
    }

    /**
     * 
     * @return dialog spawned during the edit interaction or null
     */
    private MarkupNoteDialog getNoteDialog() {
        // Looks up the open non-modal dialog under the key "NOTE" plus this note's hash code;
        // returns null without a bean or when the property holds anything else.
        final MarkupBean bean = getMarkupBean3();
        if (bean != null) {
            final Object storedDialog = bean.getProperty("NOTE" + hashCode());
            if (storedDialog != null && storedDialog instanceof MarkupNoteDialog) {
                return (MarkupNoteDialog)storedDialog;
            }
        }
        return null;
    }
    
    /**
     * Passing null clears the stored dialog; returns false when there is no markup bean, in which
     * case nothing is stored.
     */
    private boolean storeDialog(MarkupNoteDialog dialog) {
        final MarkupBean bean = getMarkupBean3();
        if (bean != null) {
            bean.setProperty("NOTE" + hashCode(),dialog);
            return true;
        } else {
            return false;
        }
    }
    
    /**
     * Two nulls count as equal; a null against a non-null string does not.
     */
    private boolean equalsNullable(String s1, String s2) {
        return s1 == s2 || (s1 != null && s1.equals(s2));
    }
    
    @Override
    public boolean isEntityModified() {
        // here we estimate whether the dialog contains updates to the resp. object
        final MarkupNoteDialog dialog = getNoteDialog();
        // Only an open dialog can hold pending changes; the dialog's author field maps to the
        // description and its keywords to the extra string, and the RTF is compared byte by byte.
        if (dialog != null) {
            return !equalsNullable(dialog.getNoteName(), getFireHandler()) ||
            !equalsNullable(dialog.getAuthor(), getDescription()) ||
            !equalsNullable(dialog.getKeywords(), getExtra()) ||
            !Arrays.equals(dialog.getRTF(), getRTF());
        } else {
            return false;
        }
    }
    
    @Override
    public void resetEntityModified() {
        // Hides the dialog and clears the stored reference before applying it, so later lookups no
        // longer find it; the result of applyDialog is dropped.
        final MarkupNoteDialog dialog = getNoteDialog();
        if (dialog != null) {
            dialog.setVisible(false);
            storeDialog(null);
            applyDialog(this, dialog);
        }
    }
    
    /**
     * 
     * @param note a markupnote the dialog of which is going to be applied.
     * @param dialog the dialog, the values of which are to be submitted
     * @return true if the dialog was confirmed
     */
    private static boolean applyDialog(MarkupNote note, MarkupNoteDialog dialog) {
        // save the state info
        if (note.isEditable()) {
            // For editable notes the RTF is taken from the dialog whether or not OK was pressed;
            // name, description and extra change only on OK.
            dialog.setRTF(dialog.getRTF());
            note.setRTF(dialog.getRTF());
        }

        boolean result = false;
                    
        if (dialog.getResult()) { // ok pressed
            result = true;
            note.setNoteName(dialog.getNoteName());
            note.setDescription(dialog.getAuthor());
            note.setExtra(dialog.getKeywords());
            // Example: a new note with index -1 gets the markup's next id, say 7, and with
            // auto-naming on its name gains "7" at the end.
            if (! note.isOnPage(note.getEntityMode())) {
                // new note: assign a fresh index
                note.resetIndex();
                // append the new index to the name
                note.appendIndexToName();
            }
        }
        
        return result;
    }
    
    /**
     * Shows the note dialog. Outside of init mode the dialog is shown
     * non-modally when it can be stored with the markup bean.
     * @return true if the dialog was confirmed and applied
     */
    @Override
    protected boolean showDialog2(int x, int y, int mode) {
        System.out.println("showDialog()" + mode);
        // An already open dialog is reused: in init mode its values are applied and false is
        // returned; in other modes it is brought to the front.
        MarkupNoteDialog openDialog = getNoteDialog();
        
        if (openDialog != null) {
            if (mode == 0) {
                Messages.error("Detected a editor dialog BEFORE entering init mode");
                applyDialog(this, openDialog);
                return false;
            } else {
                openDialog.toFront();
                return false;
            }
        }

        final Frame frame = findFrame();

        // A non-editable note asked to edit falls back to a read-only view.
        if (! isEditable() && mode == MODE_EDIT) {
            Messages.debugMsg("Can not edit a not editable note");
            mode = MODE_VIEW;
        }
        
        try {
            final MarkupNoteDialog dialog = new MarkupNoteDialog(frame, getFireHandler(), getDescription(), getExtra());
            dialog.setFilePath((String)getMarkupBean3().getProperty("FileName"));
            dialog.setReadOnly(mode == MODE_VIEW);
            dialog.setRTF(getRTF());

            dialog.setResizable(true);
            boolean isModal = true;
            
            if (getMarkupBean3().getGraphicsSource() != null)
               dialog.center(getMarkupBean3().getGraphicsSource());
                        
            // Outside init mode the dialog is stored with the bean and made non-modal, so this
            // method returns false right after showing it; its values are applied later by
            // resetEntityModified, or by the close handler when the bean is gone. Init mode, or a
            // failed store, keeps it modal and applies the result once it closes.
            if (mode != MODE_INIT) {
                if (storeDialog(dialog)) {
                    dialog.setModal(false);
                    isModal = false;
                    dialog.addWindowListener(
                        new WindowAdapter() {
                            @Override
                            public void windowClosing(WindowEvent e) {
                                // On close with a bean present only the bean's selection state is
                                // reset; without a bean the dialog values are applied here
                                // directly.
                                final MarkupBean bean = getMarkupBean3();
                                if (bean != null) 
                                    bean.resetSelectionState();
                                else {
                                    Messages.error("Note lost markup bean during edit.");
                                    applyDialog(MarkupNote.this, dialog);
                                }
                            }
                        }
                    );
                } else {
                   Messages.msg("Asynch edit of the markup note not supported");
                }
            }

            dialog.setVisible(true);

            if (isModal) {
                return applyDialog(this, dialog);
            } else {
                return false;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            Messages.msg("Unable to open a Note dialog");
            
            return false;
        }
    
    }

    private boolean isAutoNameEnabled() {
        // The profile is read only for the first note that asks, with true passed as the default.
        if (autoNameCache == null) {
            final Profile prof = getMarkupBean3().getProfile();
            autoNameCache = new Boolean(
                prof.getBoolean("Markup Options", AUTOGEN_NAME_KEY, true));
        }
        return autoNameCache.booleanValue();
    }
      
    @Override
    public String getTooltipText(int maxLength) {
        final CRTFEditorPane pane = GUIFactory.createRTFEditorPane();
        pane.setRTF(getRTF());
        // Asks the pane for text starting at 0 with maxLength as the length, and trims it before
        // control characters are blanked.
        String txt = pane.getText(0, maxLength).trim();
        // replace control characters such as newlines with blanks
        char q = 32; // blank
        // Each character below code 32 becomes a blank, e.g. "a\nb" becomes "a b"; replace swaps
        // every occurrence at once, so later copies of that character are already blanks.
        for (int i = 0; i < txt.length(); i++) {
            char c = txt.charAt(i);
            if (c < 32) { // below blank
                txt = txt.replace(c, q);
            }
        }
        return txt;
    }
    
    @Override
    public String getDisplayName() {
        // The display name is up to the first 100 characters of the note text, not the note name.
        return getTooltipText(100);
    }    
    
    @Override
    public int getEntityType() {
        return 9;
    }
    
    @Override
    public void read(ConvertedInputStream vIn)
                    throws IOException {
        final PAN_CtlPoint pt = vIn.readPoint();
        toLocal(pt);

        // A size of zero or below yields the shared empty RTF and no bytes are read.
        final int size = vIn.readInt();
        byte[] rtfbytes = null;
        if (size > 0) {
            rtfbytes = readBytes(vIn, size);
            setRTF(rtfbytes);
        } else {
            setRTF(EMPTY_RTF);
        }
            
        // The four strings follow the RTF in the same order write emits them.
        iconName = readString(vIn);
        noteName = readString(vIn);
        description = readString(vIn);
        extra = readString(vIn);
        // any further data of the record is skipped by the entity reader
    }

    private static byte[] readBytes(ConvertedInputStream vIn, int size)
                    throws IOException {
        // Reads in chunks of at most 8192 bytes, reusing one buffer for full chunks. Example: size
        // 20000 reads 8192, 8192, then 3616 bytes into a fresh exact-size array.
        final int chunkSize = Math.min(size, 8192);
        final ByteArrayOutputStream out = new ByteArrayOutputStream(chunkSize);
        final byte[] chunk = new byte[chunkSize];
        int remaining = size;
        while (remaining > 0) {
            final int n = Math.min(remaining, chunkSize);
            final byte[] buf = (n == chunkSize) ? chunk : new byte[n];
            vIn.readFully(buf);
            out.write(buf, 0, n);
            remaining -= n;
        }
        return out.toByteArray();
    }

    /**
     * Writes the insertion point, the RTF and the note strings.
     * @param vOut output stream to dump data through
     * @throws IOException if writing fails
     */
    @Override
    public void write(ConvertedOutputStream vOut)
                    throws IOException {
        final PAN_CtlPoint insPt = getInsertionPoint2();
        
        byte[] actualrtf = getRTF();
        
        // A null RTF is written as length 0 with no bytes, which read turns back into the empty
        // array.
        if (actualrtf == null)
            actualrtf = EMPTY_RTF;

        // The field order must match read: point, RTF length, RTF bytes, icon name, note name,
        // description, extra.
        vOut.writePoint(insPt);
        vOut.writeInt(actualrtf.length);
        vOut.write(actualrtf);
        
        writeString(vOut, iconName);
        writeString(vOut, noteName);
        writeString(vOut, description);
        writeString(vOut, extra);
    }

    void setNoteName(String arg) {
        this.noteName = arg;
    }
    
    /**
     * Returns the name of this note.
     */
    String getFireHandler() {
        return noteName;
    }

    void setIconName(String arg) {
        this.iconName = arg;
    }

    /**
     * Returns the icon file name.
     */
    String findFireableChild() {
        return iconName;
    }

    void setDescription(String arg) {
        this.description = arg;
    }

    String getDescription() {
        return description;
    }
    
    void setExtra(String arg) {
        this.extra = arg;
    }
    
    String getExtra() {
        return extra;
    }
  
    /**
     * Null and zero-length input both map to the shared empty array.
     */
    void setRtfOrEmpty(byte[] arg) {
        if (arg != null && arg.length > 0) {
            setRTF(arg);
        } else {
            setRTF(EMPTY_RTF);
        }
    }
    
    byte[] getRtfBytes() {
        return getRTF();
    }
    
    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
        PAN_CtlPolygon poly = null;
        
        // Control points are offered only when the page transform is the identity; otherwise null
        // is returned.
        if (!getMarkupBean3().getPageTransform().isIdentity())
            return poly;

        poly = new PAN_CtlPolygon(4);
        if (rtf != null) {
            PAN_Rectangle r = getDeviceRectangleFromInsertionPoint();
            // Corners go top-left, top-right, bottom-right, bottom-left in device space, so each
            // corner's opposite lies two places on; the label strip is not included.
            poly.addPoint(r.getMinX(), r.getMinY());
            poly.addPoint(r.getMaxX(), r.getMinY());
            poly.addPoint(r.getMaxX(), r.getMaxY());
            poly.addPoint(r.getMinX(), r.getMaxY());
        }

        getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(poly);
        
        return poly;
    }

    @Override
    public void setEntityControlPoints(PAN_CtlPolygon p, int i) {
        // An index outside 0..3 is a move: p's first point is added to the first current control
        // point, and that sum offsets the insertion point after it is taken into page space, after
        // which the result is mapped back to world units.
        if (i < 0 || i > 3) {
            PAN_CtlPoint point = getControlPoints().points[0];
            point.offset(p.points[0]);
            
            PAN_CtlPoint worldPt = getInsertionPoint2();
            
            getMarkupBean3().worldToDevice(worldPt);
            worldPt = getMarkupBean3().getPageTransform().transformForward(worldPt, worldPt);
            worldPt.offset(point);
            worldPt = getMarkupBean3().getPageTransform().transformInverse(worldPt, worldPt);
            getMarkupBean3().deviceToWorld(worldPt);
            
            this.toLocal(worldPt);
        } else {
            PAN_CtlPolygon poly = new PAN_CtlPolygon();
            // A corner drag keeps the opposite corner fixed: index i pairs with (i+2) mod 4, e.g.
            // 3 pairs with 1, and the two points span the new bounds in world units.
            int linkedPoint = i + 2;

            if (linkedPoint > 3) {
                linkedPoint -= 4;
            }

            poly.addPoint(p.points[i]);
            poly.addPoint(p.points[linkedPoint]);

            getMarkupBean3().getPageTransform().transformInversePolygonInPlace(poly);
            getMarkupBean3().deviceToWorld(poly);

            setBoundingRect(poly.getBounds());
        }
    }
    
    @Override
    public boolean defineForNesting(MarkupEntity e) {
        // center of the given entity
        final PAN_CtlPoint r = e.getBoundingRect().center(null);
        
        // use it as the insertion point
        toLocal(r);

        return showDialog2(0,0, MODE_INIT);
    }
    
    void setIndex(int index) {
        this.index = index;
    }
 
    @Override
    int getEntityMode()
    {
        return index;  
    }   
    @Override
    void setMode(int childId)
    {
        // A positive id is kept and passed to the markup's ensureEntityIdAbove; zero or a negative
        // id is replaced by the markup's next id.
        if (isOnPage(childId)) {
            setIndex(childId);
            ((MarkupImpl)getMarkup()).ensureEntityIdAbove(childId);
        } else {
            resetIndex();
        }
    }
    boolean isOnPage(int mode) {
        return mode > 0;
    }
    void resetIndex() {
        setIndex(((MarkupImpl)getMarkup()).nextEntityId());
    }
    void appendIndexToName() {
        // Appends the current index to the name only when auto-naming is enabled in the profile.
        if (isAutoNameEnabled()) {
            StringBuffer newName = new StringBuffer(getFireHandler());
            newName.append(Integer.toString(getEntityMode()));
            setNoteName(newName.toString());
        }
    }
    @Override
    public void setEntityName(String name1) {
        setNoteName(name1);
    }
    @Override
    public String getEntityName() {
        return getFireHandler();
    }
}
