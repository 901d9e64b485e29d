package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlPolygon;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Rectangle;
import com.melsanor.core.Property;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.CGraphics2D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.dialogs.DmsAttributesDialog;
import com.melsanor.util.Messages;
import com.melsanor.util.Resources;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;

/**
 * The MarkupIntelliStamp class implements a client side DMS Intellistamp.
 */
class MarkupIntelliStamp extends MarkupRectangle {
    private static final String DEFAULT_DATE_FORMAT = "yyyy/MM/dd, hh:mm:ss a z";

    /** Defines value of attribute to not be defined */
    public static final String NOT_DEFINED_VALUE = "<not defined>";

    /** Defines value of attribute to be user name token */
    public static final String USER_TOKEN = "$user";

    /** Defines value of attribute to be current date */
    public static final String DATE_TOKEN = "$date";

    private static final String USER_NAME_KEY = "user_name";

    private static final String USER_OS_NAME_KEY = "user_os_name";

    private static final String CURRENT_DATE_TIME_KEY = "current_date_time";

    private static final int BYTE_MASK = 0xFF;

    private static final int READ_CHUNK_SIZE = 8192;

    private static final int ATTR_TYPE_PLAIN = 0;

    private static final int FORMAT_VERSION_1 = 1;

    private static final int FORMAT_VERSION_2 = 2;

    private static final int FLAG_SIZE_PRESENT = 1;

    private static final int FLAG_FIXED_SIZE = 2;

    private static final int DEFAULT_PERMISSIONS = 28;

    private static final String DEFAULT_STAMP_NAME = "IntelliStamp";

    private String stampName = DEFAULT_STAMP_NAME;

    private String metafileName = "";

    private byte[] metafileData = null;

    private int ratio = 100;

    private boolean isotropic = true;

    private boolean readOnlyFlag = false;

    private int savedReadOnlyState = -1;

    private PAN_CtlPoint stampSize = null; // default size when in model space

    private int stampSizeUnit = 65535;

    private boolean stampFixedSize = false;

    private boolean entityResizable = true;

    private DMSAttributeSpec[] attributes = null;

    private MarkupSymbol symbol = null;

    private MarkupText text = null;

    /**
     * Constructs a MarkupIntelliStamp object.
     */
    public MarkupIntelliStamp() {
        // empty
    }

    /**
     * Constructs a MarkupIntelliStamp object from a specification.
     * 
     * @param spec
     *            the entity specification to construct from
     */
    public MarkupIntelliStamp(MarkupEntitySpec spec) {
        setEntitySpec(spec);
    }

    /**
     * @param spec
     *            the entity spec
     */
    @Override
    public void setEntitySpec(MarkupEntitySpec spec) {
        super.setEntitySpec(spec);
        if (spec instanceof IntelliStampSpec) {
            IntelliStampSpec stampSpec = (IntelliStampSpec) spec;
            setMetafileName(stampSpec.getMetafileName());
            setMetafileData(stampSpec.getMetafileData());
            setAttributes(stampSpec.getAttributes());
            setReadOnlyFlag(stampSpec.isEntityReadOnly());
            setIsotropic(stampSpec.isIsotropic());
            setStampName(stampSpec.getName());
            setStampSize(stampSpec.getStampSize(null), stampSpec.getStampSizeUnit());
            setStampFixedSize(stampSpec.isStampFixedSize());
            setEntityResizable(stampSpec.isEntityResizable());

            if (stampSpec.isDefaultSizeUsed()) {
                // apply default size and attrib values
                PAN_Rectangle rect = getRect();
                // A valid default size sets the rectangle's width and height. Without one, an
                // empty rectangle is given a 1×1 size so that it is not degenerate.
                if (isStampSizeValid()) {
                    PAN_CtlPoint size = getScaledStampSize();
                    if (size != null) {
                        rect.setWidth(size.x);
                        rect.setHeight(size.y);
                    }
                } else {
                    if (rect.isEmpty()) {
                        rect.setWidth(1.0);
                        rect.setHeight(1.0);
                    }
                }
                try {
                    applyAttributeValues();
                } catch (Exception e) {
                    Messages.error("Failed to load Stamp data", e);
                }
            }
        }
        // The text and symbol share this spec, so font and colour changes reach both.
        if (symbol != null) {
            symbol.setEntitySpec(spec);
            symbol.setEntityBoundingRect(getEntityBoundingRect());
            symbol.setIsotropic(isIsotropic());
        }
        if (text != null) {
            text.setEntitySpec(spec);
            text.setAlignment(0);
            updateTextScale();
        }
    }

    /**
     * Returns a deep copy of this MarkupIntelliStamp.
     * 
     * @return a MarkupEntityImpl
     */
    @Override
    public MarkupEntityImpl copyEntity() {
        return new MarkupIntelliStamp(this);
    }

    /**
     * Constructs a MarkupIntelliStamp from another.
     * 
     * @param other
     *            the other MarkupIntelliStamp
     */
    public MarkupIntelliStamp(MarkupIntelliStamp other) {
        super(other);
        // The metafile bytes are shared with the source rather than copied, while the text, symbol
        // and attributes are copied deeply.
        metafileData = other.metafileData;
        metafileName = other.metafileName;
        isotropic = other.isotropic;
        if (other.text != null) {
            text = new MarkupText(other.text);
        }
        if (other.symbol != null) {
            symbol = new MarkupSymbol(other.symbol);
            symbol.setIsotropic(isotropic);
        }

        setAttributes(other.attributes);
        readOnlyFlag = other.readOnlyFlag;
        savedReadOnlyState = other.savedReadOnlyState;
        setStampName(other.getStampName());
        setStampSize(other.getStampSize(null), other.getStampSizeUnit());
        setStampFixedSize(other.isStampFixedSize());
        setEntityResizable(other.isEntityResizable());
    }

    /**
     * @param font
     *            the new font for the entity
     */
    @Override
    public void setFont(CFont font) {
        spec.setFont(font);
        if (text != null) {
            text.setFont(font);
            updateTextScale();
        }
        if (symbol != null) {
            symbol.setFont(font);
        }
    }

    /**
     * @return the full entity spec
     */
    @Override
    public MarkupEntitySpec getFullEntitySpec() {
        // The rectangle and attributes are copied, so changes to the returned spec do not affect
        // this entity. The metafile bytes are shared by reference.
        PAN_Rectangle rect = (getRect() != null ? new PAN_Rectangle(getRect()) : null);
        IntelliStampSpec eSpec = new IntelliStampSpec(spec, rect, stampName);
        TextSpec tSpec;
        if (text != null) {
            tSpec = (TextSpec) text.getFullEntitySpec();
            eSpec.setTextSpec(tSpec);
        }
        eSpec.setMetafileName(getMetafileName());
        eSpec.setMetafileData(getMetafileData());
        eSpec.setAttributes(copyAttributes(getAttributes()));
        eSpec.setIsotropic(isIsotropic());
        eSpec.setName(getStampName());
        eSpec.setStampSize(getStampSize(null), getStampSizeUnit());
        eSpec.setStampFixedSize(isStampFixedSize());
        eSpec.setEntityResizable(isEntityResizable());
        return eSpec;
    }

    /**
     * @param name
     *            sets the name of the stamp
     */
    public void setStampName(String name) {
        stampName = name;
    }

    /**
     * Returns name of the stamp
     * 
     * @return The name of the stamp
     */
    public String getStampName() {
        return stampName;
    }

    /**
     * Returns the array of Stamp attributes.
     * 
     * @return The array of attributes defined for this entity
     */
    public DMSAttributeSpec[] getAttributes() {
        return attributes;
    }

    /**
     * Sets attribute array to the given value.
     * 
     * @param newAttributes
     *            Array of attribute specs to set
     */
    public void setAttributes(DMSAttributeSpec[] newAttributes) {
        attributes = copyAttributes(newAttributes);
    }

    private DMSAttributeSpec[] copyAttributes(DMSAttributeSpec[] other) {
        DMSAttributeSpec[] copy = null;
        if (other != null) {
            copy = new DMSAttributeSpec[other.length];
            for (int i = 0; i < other.length; ++i) {
                copy[i] = new DMSAttributeSpec(other[i]);
            }
        }
        return copy;
    }

    /**
     * Called the first time a stamp entity is created.
     */
    @Override
    public void initEntity() {
        super.initEntity();
        if (getFireHandler()) {
            setReadOnlyFlag(false);
            // The read-only flag is turned off during creation and remembered in
            // savedReadOnlyState. findFireableChild restores it later.
            savedReadOnlyState = 1;
        } else {
            savedReadOnlyState = 0;
        }
        // Both are rebuilt lazily: the text on the next draw and the symbol from the metafile
        // bytes.
        text = null; // ensure that text will be reinitialized
        symbol = null; // ensure symbol will be reinit from metafileData
    }

    /**
     * @param point
     *            the point to check
     * @return true if if point is inside the entity hot zone
     */
    @Override
    public boolean isEntityHit(PAN_CtlPoint point) {
        PAN_CtlPoint mPoint = new PAN_CtlPoint(point);
        getMarkupBean3().projectTo2D(mPoint);
        PAN_Rectangle hotZone = getHandleRect(mPoint);
        return getRect().intersects(hotZone);
    }

    /**
     * @param range
     *            a rectangular range
     * @return true if range is inside the entity hot zone
     */
    @Override
    public boolean isEntityReached(PAN_CtlRange range) {
        PAN_Rectangle hotZone = getRangeHandleRect(range);
        return getRect().intersects(hotZone);
    }

    /**
     * @param rect
     *            the range box to represent entity bounds
     */
    @Override
    public void setEntityBoundingRect(PAN_CtlRange rect) {
        // allow text to stretch with the symbol
        PAN_CtlRange old = getEntityBoundingRect();
        super.setEntityBoundingRect(rect);
        // the symbol has not auto trans set so, it will not handle it.
        MarkupSymbol mSymb = getSymbol();
        if (mSymb != null) {
            mSymb.setEntityBoundingRect(rect);
        }
        // text must be transformed manually to follow entity
        MarkupText mText = getText();
        if (mText != null) {
            PAN_CtlPoint scale = new PAN_CtlPoint(1.0, 1.0);
            PAN_CtlPoint trans = new PAN_CtlPoint(0.0, 0.0);
            // When the old box is degenerate (zero or negative width or height), no scale can be
            // derived, so the text is only shifted by the change of the minimum corner.
            if (!(old.getWidth() <= 0.0 || old.getHeight() <= 0.0)) {
                if (!computeScale(old, rect, scale, trans)) {
                    return; // no change
                }
            }
            else {
                // initial manipulated entity, special case
                // text will not return to the original location.
                // this entity is offsetted only
                trans.x = rect.getMinX() - old.getMinX();
                trans.y = rect.getMinY() - old.getMinY();
            }
            // getting bbox of the text
            PAN_CtlRange txbx = mText.getEntityBoundingRect();
            // The text is scaled uniformly by the vertical factor so that glyphs are not distorted
            // when the stamp is stretched unevenly.
            scale.x = scale.y; // use only one scale factor
            txbx.scale(scale);
            txbx.translate(trans);
            mText.setEntityBoundingRect(txbx);
        }
    }

    /**
     * Finishes adding a new entity by resetting the entity component and initializing the attributes.
     */
    @Override
    protected void completeCreation() {
        int result = 0;
        boolean complete = true;
        try {
            complete = applyAttributeValues();
        } catch (Exception e) {
            Messages.error("Failed to load DMS attributes", e);
        }
        if (complete) {
            super.completeCreation();
        } else {
            super.abortCreation();
        }
    }

    @Override
    public boolean isEntityEditable() {
        return true;
    }

    /**
     * Adds another screen point to the entity.
     * 
     * @param point
     *            the new point to add
     * @param ix
     *            the index under which to add the point
     * @param maxErr
     *            passed on to the superclass on free creation
     */
    @Override
    public void addPoint(PAN_CtlPoint point, int ix, int maxErr) {
        if (!isStampSizeValid()) {
            // free creation
            super.addPoint(point, ix, maxErr);
        } else if (startPoint == null) {
            // A stamp with a valid default size is placed with a single click. The end point is
            // derived from the scaled size and creation completes at once, so any later points are
            // ignored.
            startPoint = new PAN_CtlPoint(point);
            // end point depending on stamp size
            PAN_CtlPoint endPt = getScaledStampSize();
            // getScaledStampSize can return null only when the size is invalid, which the branch
            // above already rules out.
            endPoint = new PAN_CtlPoint(startPoint.x + endPt.x, startPoint.y + endPt.y);
            updateEndPoint(endPoint, false);
            completeCreation();
        }
    }

    private void updateTextScale() {
        // The content range is the symbol extents for isotropic stamps, otherwise the entity box.
        // It is taken before the text box is changed below.
        PAN_CtlRange r = getContentRange();

        // transform text bbox from mils to 1/100 in.
        PAN_CtlRange txbx = this.text.getEntityBoundingRect();
        // The text box is first scaled by 1000, then rescaled so its height equals the content
        // height times font height / 100. For example, a content height of 2 and a font height of
        // 50 give a text height of 1.
        txbx.scale(1000.0);
        text.setEntityBoundingRect(txbx);

        // This divides by the text box height, so a text box of zero height would produce an
        // infinite or NaN scale.
        r.scale(getFont().getHeight() / 100.0);
        txbx = this.text.getEntityBoundingRect();
        txbx.scale(r.getHeight() / txbx.getHeight());
        text.setEntityBoundingRect(txbx);
    }

    private String getUserName() {
        Property p = null;
        MarkupBean bean = getMarkupBean3();
        if (bean != null) {
            MarkupPropertyHolder holder = bean.getPropertyLoader();
            if (holder != null) {
                p = holder.getProperty(USER_TOKEN);
            }
        }
        String user = null;
        if (p != null) {
            user = p.getValue();
        }
        if (user == null) {
            user = "";
        }
        return user;
    }

    private String formatDate(String format) {
        if ((format == null) || (format.trim().length() == 0)) {
            format = DEFAULT_DATE_FORMAT;
        }
        DateFormat df;
        try {
            df = new SimpleDateFormat(format);
        } catch (Exception e) {
            Messages.debugMsg("Invalid date format: " + format + ", using default");
            df = new SimpleDateFormat(DEFAULT_DATE_FORMAT);
        }
        return df.format(new Date());
    }

    private boolean applyAttributeValues() {
        if (attributes == null) {
            return true;
        }
        boolean font_ok = true;
        CFont currFont = getFont();

        // get all attributes readable by the current user
        ArrayList readable_attribs = IntelliStampProfile.getReadableAttributes(attributes, true);

        // query attributes vals. map will contain property of each name in
        // names
        Map attribs = IntelliStampProfile.queryAttributes(getMarkupBean3().getPropertyLoader(), readable_attribs);

        // Apply attribute value substitution
        String user = getUserName();
        for (int i = 0; i < attributes.length; i++) {
            String userVal = null;
            String defaultVal = attributes[i].getDefaultValue();
            if (USER_TOKEN.equalsIgnoreCase(defaultVal)) {
                userVal = user;
            } else if (DATE_TOKEN.equalsIgnoreCase(defaultVal)) {
                String dateFormat = attributes[i].getDateFormat();
                if (dateFormat == null) {
                    dateFormat = DEFAULT_DATE_FORMAT;
                }
                userVal = formatDate(dateFormat);
            } else if (NOT_DEFINED_VALUE.equalsIgnoreCase(defaultVal)) {
                userVal = "";
            }
            // Permission bit 2 is cleared on every attribute whenever values are applied.
            if (attributes[i].hasPermission(2)) {
                // clear the flag
                attributes[i].removePermission(2);
            }
            // A checked-in DMS value overrides the token substitution. Otherwise $user, $date and
            // "<not defined>" defaults become the user name, the formatted current date, or an
            // empty string. Any other default leaves the value null.
            Property p = (Property) attribs.get(attributes[i].getName());
            if ((p != null) && (p.getValue() != null)) {
                // the attribute has been checked in. Load all attributes
                // at once
                attributes[i].restore(p);
                attributes[i].setValues(attributes[i].getDmsValues());
            } else {
                attributes[i].setValue(userVal);
            }
            String attribVal = attributes[i].getValue();
            if (attribVal != null) {
                attribVal = attribVal.trim();
                // A non-blank value the current font cannot display switches the whole stamp to a
                // substitute font once all values are applied.
                if (attribVal.length() > 0 && !MarkupTextBox.canDisplay(currFont, attribVal)) {
                    font_ok = false;
                }
            }
        }
        if (!font_ok) { // replace font
            currFont = currFont.getSubstitute(getMarkupBean3().getProfile());
            setFont(currFont);
        }
        // The stamp may have been checked out to another drawing, ensure
        // it's backdrop shows up.
        loadBackdrop();
        // This always returns true, so completeCreation only aborts when this method is never
        // reached. An exception caught there leaves complete at true.
        return true;
    }

    @Override
    public boolean isFireable() {
        return !isEditable();
    }

    /**
     * Calls specific designer.
     * 
     * @return true if ok, false otherwise
     */
    @Override
    protected boolean fireDesigner() {
        // load and apply
        return runAttributeDialog(false);
    }

    /**
     * Calls specific designer.
     * 
     * @return true if editable, false otherwise
     */
    @Override
    protected boolean editDesigner() {
        // load and save changes
        return runAttributeDialog(true);
    }

    private boolean runAttributeDialog(boolean isFireModal) {
        // A non-editable entity can never open the dialog for saving. The dialog works on a copy,
        // so the attributes are replaced only when the user confirms in save mode.
        if (!isEditable() && isFireModal) {
            isFireModal = false;
        }
        // create attributes dialog
        DmsAttributesDialog dlg = new DmsAttributesDialog(findFrame(), copyAttributes(attributes));

        dlg.setReadOnly(!isFireModal);

        // set PropertyLoader profile and reset values from attributes
        dlg.setProfile(getMarkupBean3().getPropertyLoader());
        dlg.resetFromDms(false);
        dlg.show();
        boolean ok = false;
        if (dlg.getResult() && isFireModal) {
            ok = true;
            attributes = dlg.getAttributes();
        }
        return ok;
    }

    /**
     * @param g
     *            the graphics to paint into
     */
    @Override
    public void drawShape(CGraphics2D g) {
        PAN_CtlRange bbox = getEntityBoundingRect();
        // Nothing is drawn until the entity has a non-empty box. While marked, the stamp is drawn
        // only as its outline rectangle.
        if (bbox == null || bbox.isEmpty()) {
            return;
        }
        if (isMarked()) {
            // draw as empty rectangle
            super.drawShape(g);
            return;
        }
        // draw background
        MarkupSymbol symb = getSymbol();

        Color oldColor = g.getColor();

        if (symb != null) {
            boolean isAntiAlias = g.isAntiAliasing();
            g.setAntiAliasing(true);
            try {
                symb.drawShape(g);
            } finally {
                g.setAntiAliasing(isAntiAlias);
            }
        }

        g.setColor(oldColor);

        // draw text attributes
        MarkupText mText;
        PAN_CtlRange contentRange = getContentRange();

        DMSAttributeSpec[] attContent = getAttributes();
        if (attContent != null) {
            for (int i = 0; i < attContent.length; ++i) {
                mText = getOrCreateText(true);
                DMSAttributeSpec att = attContent[i];
                String value = att.getValue();
                if (!att.isHidden() && value != null && value.length() != 0) {
                    mText.setText(value);

                    PAN_CtlRange txbx = this.text.getEntityBoundingRect();

                    // figure out the text location
                    PAN_CtlPoint txpos = att.getLocation(null);
                    if (txpos == null) {
                        Messages.debugMsg("Attribute with empty location " + att.getName());
                        att.setHidden(true);
                        continue;
                    }

                    // apply rectangle rect
                    txpos = new PAN_CtlPoint(contentRange.max).offset(contentRange.min).scale(txpos);
                    txpos.x += contentRange.min.x;

                    PAN_CtlRange pageSize = getMarkupBean3().getPageSize();
                    // On pages whose y axis runs downward, y is measured from the top of the
                    // content range instead of the bottom.
                    if (pageSize.min.y > pageSize.max.y) { // flipped on y
                                                           // axis
                        txpos.y = contentRange.max.y - txpos.y;
                    } else {
                        txpos.y += contentRange.min.y;
                    }

                    // scale text
                    PAN_CtlPoint size = att.getTextSize(null);
                    if (size != null) {

                        double scale = 1;
                        // The text size is relative to the content range. The text is only shrunk,
                        // never enlarged, by the smaller of the width and height ratios, which
                        // keeps the aspect ratio.
                        size.scale(contentRange.width(), contentRange.height());

                        if (txbx.getWidth() > size.x) {
                            scale = size.x / txbx.getWidth();
                        }
                        if (txbx.getHeight() > size.y) {
                            scale = Math.min(scale, size.y / txbx.getHeight());
                        }
                        txbx.scale(scale);

                        // align text from location (top left) to bounding
                        // box
                        alignTextInRange(txbx, size, att.getTextAlignment(), txpos);
                    } else {
                        // Without a text size, the text is only shrunk so that it does not run
                        // past the right edge of the content range.
                        double maxDist = Math.abs(contentRange.max.x - txpos.x);
                        if (txbx.getWidth() > maxDist) {
                            txbx.scale(maxDist / txbx.getWidth());
                        }
                    }

                    mText.setBoundingRect(txbx);

                    // fixed text pos
                    mText.toLocal(txpos);
                    CFont currFont = mText.getFont();
                    if (!MarkupTextBox.canDisplay(currFont, mText.getText())) {
                        // The substitute font is used only for this draw. The original font is
                        // restored afterwards, so the stored font does not change.
                        mText.setFont(currFont.getSubstitute(getMarkupBean3().getProfile()));
                    }
                    mText.drawShape(g);
                    mText.setFont(currFont);
                }
            }
        }
    }

    private PAN_CtlRange getContentRange() {
        // The field is read directly rather than through getSymbol(), so a symbol that has not
        // been built yet falls back to the entity box.
        MarkupSymbol symbol = this.symbol;
        if (isIsotropic() && symbol != null) {
            PAN_CtlRange result = symbol.getSymbolExtents();
            if (result != null && !result.isEmpty()) {
                return result;
            }
        }
        // will use entity rect if the symbol is null
        return getEntityBoundingRect();
    }

    /**
     * @param size
     *            the default stamp
     * @param units
     *            the stamp size units must balance PAN_CtlFileInfo.Ins.units
     */
    public void setStampSize(PAN_CtlPoint size, int units) {
        if (IntelliStampSpec.isStampSizeValid(size, units)) {
            this.stampSize = new PAN_CtlPoint(size.x, size.y);
            this.stampSizeUnit = units;
        } else {
            this.stampSize = null;
            this.stampSizeUnit = 65535;
        }
    }

    /**
     * @param pt
     *            a PAN_CtlPoint buffer, or null to allocate a new buffer
     * @return the default stamp size
     */
    public PAN_CtlPoint getStampSize(PAN_CtlPoint pt) {
        if (isStampSizeValid()) {
            if (pt != null) {
                pt.x = this.stampSize.x;
                pt.y = this.stampSize.y;
                pt.z = 0.0;
            } else {
                pt = new PAN_CtlPoint(stampSize.x, stampSize.y);
            }
            return pt;
        }
        return null;
    }

    /**
     * @return the unit of the default stamp size
     */
    public int getStampSizeUnit() {
        return stampSizeUnit;
    }

    /**
     * @return false if the default size is not or incorrectly set
     */
    public boolean isStampSizeValid() {
        // An invalid size is also cleared here, so after this call stampSize is either valid or
        // null.
        if (IntelliStampSpec.isStampSizeValid(stampSize, stampSizeUnit)) {
            return true;
        }
        stampSize = null;
        return false;
    }

    /**
     * @return the default stamp size converted to the units of the base file
     */
    private PAN_CtlPoint getScaledStampSize() {
        PAN_CtlPoint pt = getStampSize(null);
        PAN_CtlFileInfo.Ins baseInfo = getMarkupBean3().getBaseFileInfo();
        // Unit 0 is accepted even though it is not a valid stamp unit. Only a missing base file
        // info or another invalid unit returns the size unconverted.
        if (baseInfo == null
                || (!IntelliStampSpec.isValidUnit(baseInfo.units) && baseInfo.units != 0)) {
            Messages.error("Invalid base file info or units, no conversion possible");
            return pt;
        }
        int sourceUnit = getStampSizeUnit();
        int targetUnit = baseInfo.units;
        // The factor is the target unit factor (using the per-axis dpi) divided by the source unit
        // factor. The scale is applied afterwards, and only when both scale components are
        // positive.
        double factor = Util.getConversionFactor(targetUnit, baseInfo.dpi.x);
        factor /= Util.getConversionFactor(sourceUnit);
        pt.x *= factor;
        factor = Util.getConversionFactor(targetUnit, baseInfo.dpi.y);
        factor /= Util.getConversionFactor(sourceUnit);
        pt.y *= factor;
        if (baseInfo.scale.x > 0.0 && baseInfo.scale.y > 0.0) {
            pt.x *= baseInfo.scale.x;
            pt.y *= baseInfo.scale.y;
        }
        return pt;
    }

    private void alignTextInRange(PAN_CtlRange textBbx, PAN_CtlPoint textSize, int align, PAN_CtlPoint contentPoint) {

        // Alignment codes 0 to 8 form a 3×3 grid, read row by row from the top-left: 0 keeps the
        // point, and 1/2 shift right by half or all of the spare width. Codes 3 to 5 and 6 to 8
        // also shift down by half or all of the spare height. Any other value leaves the point
        // unchanged.
        double deltaWidth = Math.max(0.0, textSize.x - textBbx.getWidth());
        double deltaHeight = Math.max(0.0, textSize.y - textBbx.getHeight());

        PAN_CtlRange pageSize = getMarkupBean3().getPageSize();
        // The height shift is negated on pages with a flipped y axis, so "down" stays visually
        // downward.
        if (pageSize.min.y > pageSize.max.y) { // flipped on y axis
            deltaHeight *= -1.0;
        }

        // align text from location (top left) to bounding box
        switch (align) {
        case 1:
            contentPoint.x += deltaWidth * 0.5d;
            break;
        case 2:
            contentPoint.x += deltaWidth;
            break;
        case 3:
            contentPoint.y += deltaHeight * 0.5d;
            break;
        case 4:
            contentPoint.x += deltaWidth * 0.5d;
            contentPoint.y += deltaHeight * 0.5d;
            break;
        case 5:
            contentPoint.x += deltaWidth;
            contentPoint.y += deltaHeight * 0.5d;
            break;
        case 6:
            contentPoint.y += deltaHeight;
            break;
        case 7:
            contentPoint.x += deltaWidth * 0.5d;
            contentPoint.y += deltaHeight;
            break;
        case 8:
            contentPoint.x += deltaWidth;
            contentPoint.y += deltaHeight;
            break;
        }
    }

    @Override
    public String getTooltipText(int pixelx) {
        String result = getStampName();
        // Falls back to the localized "INTELLISTAMP" string, or the key itself, only when no stamp
        // name is set.
        if (result != null) {
            return result;
        }
        return loadDialogString("INTELLISTAMP");
    }

    /**
     * Returns the text associated with the entity.
     * 
     * @return the text associated with the fill entity
     */
    public MarkupText getText() {
        return getOrCreateText(false);
    }

    private MarkupText getOrCreateText(boolean alloc) {
        if (text == null && alloc) {
            // ensure that the type is correct, use stamp name
            TextSpec txtSpec = new TextSpec(spec.getMarkupBean(), getRect().getCenter(), DEFAULT_STAMP_NAME);

            text = new MarkupText(txtSpec);
            text.setAlignment(0);
        }
        if (text != null) {
            text.setFont(spec.getFont());
            updateTextScale();
        }
        return text;
    }

    private MarkupSymbol getSymbol() {
        byte[] mData = getMetafileData();
        if (mData != null && symbol == null) {
            SymbolSpec symbSpec = new SymbolSpec(getMarkupBean3(), getRect(),
                    "IntelliStampSymbol", mData);
            symbol = new MarkupSymbol(symbSpec);
            symbol.setIsotropic(isIsotropic());
        }
        return symbol;
    }

    private String loadDialogString(String key) {
        String msgFmt = Resources.loadMrkDialogString(key);
        if (msgFmt == null) {
            msgFmt = key;
        }
        return msgFmt;
    }

    /**
     * Sets the name of the metafile that this entity uses to represent its image.
     * 
     * @param value
     *            The metafile name relative to the metafile folder
     */
    public void setMetafileName(String value) {
        metafileName = value;
    }

    /**
     * Returns the name of the metafile that this entity uses to represent its image.
     * 
     * @return metafile name relative to the metafile folder
     */
    public String getMetafileName() {
        return metafileName;
    }

    /**
     * @param mfile
     *            the backdrop metafile data, kept by reference
     */
    public void setMetafileData(byte[] mfile) {
        // The cached symbol is rebuilt only when a different array is set. Changing the contents
        // of the same array in place leaves the old symbol cached.
        if (metafileData != mfile) {
            symbol = null;
        }
        metafileData = mfile;
    }

    /**
     * Provides access to the intellistampspec backdrop metafile data.
     * 
     * @return the intellistamp spec backdrop metafile data
     */
    public byte[] getMetafileData() {
        return metafileData;
    }

    /**
     * Sets the representation ratio to a new value.
     * 
     * @param value
     *            The new representation ratio
     */
    public void setRatio(int value) {
        ratio = value;
    }

    /**
     * Returns the representation ratio.
     * 
     * @return The representation ratio
     */
    public int getRatio() {
        return ratio;
    }

    /**
     * Sets the isotropic property to the given value.
     * 
     * @param value
     *            True to make the entity isotropic, false to disable isotropic property
     */
    public void setIsotropic(boolean value) {
        isotropic = value;
    }

    /**
     * Returns the value of the isotropic property.
     * 
     * @return True if the entity is set to be isotropic, false otherwise
     */
    public boolean isIsotropic() {
        return isotropic;
    }

    // load backdrop by name
    private void loadBackdrop() {
        try {
            // already downloaded?
            if (metafileData != null) {
                Messages.debugMsg("Intellistamp file already downloaded, not querying for it again");
                return;
            }
            if (metafileName != null) {
                byte[] bytes = getMarkupBean3().getPropertyLoader().getBytes(
                        "INTELLISTAMP." + metafileName);
                metafileData = bytes;
            }
        } catch (Exception e) {
            metafileData = null;
            Messages.msg("Failed to load intellistamp backdrop " + metafileName);
        }
    }

    /**
     * The PAN_MEN_USI_ type for this markup entity
     * 
     * @return the entity type
     */
    @Override
    public int getEntityType() {
        return 25;
    }

    /**
     * @return the name of a UDE that handles this entity
     */
    @Override
    public String getUDEName() {
        return "ude_dmv2.dll";
    }

    /**
     * Write this markup entity to a ConvertedOutputStream.
     * 
     * @param stream
     *            the stream to write to
     * @throws IOException
     *             if the write fails
     */
    @Override
    public void write(ConvertedOutputStream stream) throws IOException {
        // The version must be the first int, because read() decides the rest of the layout from it
        // before reading anything else.
        stream.writeInt(FORMAT_VERSION_2); // always place version first
        writeFont(stream);
        super.write(stream);
        String name = getMetafileName();
        String displayName = getStampName();
        // The metafile name and display name share one string, separated by a newline. read()
        // splits them on the first newline, so a newline inside the metafile name would break the
        // round trip.
        if (displayName != null) {
            if (name == null) {
                name = "";
            }
            name += "\n" + displayName;
        }
        writeString(stream, name);
        byte[] data = getMetafileData();
        if (data != null && data.length > 0) {
            stream.writeInt(data.length);
            stream.write(data);
        } else {
            stream.writeInt(0);
        }
        stream.writeShort((short) getRatio());

        PAN_CtlPoint size = getStampSize(null);
        boolean isFixed = isStampFixedSize();
        boolean isResizable = isEntityResizable();
        // The bit values here must match read(): 1 = size present, 2 = fixed size, 4 = resizable.
        // The unit and point follow only when bit 1 is set.
        byte flags = 0;
        if (isFixed) {
            flags |= FLAG_FIXED_SIZE;
        }
        if (isResizable) {
            flags |= 4;
        }
        if (size != null) {
            flags |= FLAG_SIZE_PRESENT;
        }
        stream.writeByte(flags);
        if (size != null) {
            // Only the low 8 bits of the unit are written, so a unit above 255 does not survive a
            // round trip.
            stream.writeByte((byte) (getStampSizeUnit() & BYTE_MASK));
            stream.writePoint(size);
        }

        DMSAttributeSpec[] attributes = getAttributes();
        int attribCount = attributes == null ? 0 : attributes.length;
        // The count is written as a short. read() treats a negative or zero count as "no
        // attributes".
        stream.writeShort(attribCount);
        for (int i = 0; i < attribCount; i++) {
            writeAttribute(stream, attributes[i]);
        }
    }

    private void writeAttribute(ConvertedOutputStream stream, DMSAttributeSpec attribute) throws IOException {
        stream.writePoint(attribute.getLocation(null));

        // Write attribute and DMS name (separated by ;) to the stream
        // if DMS name is not empty.
        // Otherwise just write attribute name.
        String dmsName = attribute.getDmsName();
        if (dmsName != null && dmsName.length() > 0) {
            // The DMS name is appended after ";" and split off again on the first ";" in
            // readAttribute. An attribute name containing ";" would therefore be split at the
            // wrong place.
            writeString(stream, attribute.getName() + ";" + dmsName);
        } else {
            writeString(stream, attribute.getName());
        }

        writeString(stream, attribute.getValue());
        int permissions = attribute.getPermissions();
        stream.writeInt(permissions);

        stream.writeInt(attribute.getTextAlignment());

        PAN_CtlPoint size = attribute.getTextSize(null);
        if (size != null) {
            stream.writeByte(1);
            stream.writePoint(size);
        } else {
            stream.writeByte(0);
        }
    }

    /**
     * Read this markup entity from a ConvertedInputStream.
     * 
     * @param stream
     *            the stream to read from
     * @throws IOException
     *             if the read fails
     */
    @Override
    public void read(ConvertedInputStream stream) throws IOException {
        // The low byte of the leading int selects the layout: version 2 adds the flags byte and
        // stamp size here and per-attribute alignment and text size in readAttribute. The full
        // int, not the masked value, is passed to readAttribute, so attribute parsing switches on
        // the raw value.
        int version = stream.readInt();
        int fmtVersion = version & 0xff;
        readFont(stream);
        super.read(stream);

        String name = readString(stream);
        String metaFile = null;
        String displayName = null;
        int length = name.length();

        // The stored name is "metafile\ndisplayName". A leading newline means no metafile name,
        // and a trailing one means no display name, so "\nStamp" gives a null metafile and the
        // display name "Stamp".
        if (name != null && length > 0) {
            int index = name.indexOf("\n");
            if (index >= 0) {
                if (index > 0) {
                    metaFile = name.substring(0, index);
                }
                if (index + 1 < length) {
                    displayName = name.substring(index + 1, length);
                }
            } else {
                metaFile = name;
            }
        }
        setMetafileName(metaFile);
        setStampName(displayName);
        int dataSize = stream.readInt();
        if (dataSize > 0) {
            // grow the buffer only as data actually arrives
            int chunkSize = Math.min(dataSize, READ_CHUNK_SIZE);
            ByteArrayOutputStream buffer = new ByteArrayOutputStream(chunkSize);
            byte[] chunk = new byte[chunkSize];
            int bytesRead = 0;
            int totalRead = 0;
            do {
                bytesRead = stream.read(chunk, 0, Math.min(chunkSize, dataSize - totalRead));
                if (bytesRead > 0) {
                    buffer.write(chunk, 0, bytesRead);
                    totalRead += bytesRead;
                }
            } while (totalRead < dataSize && bytesRead > 0);
            // A short read, where the stream ended early, is an error rather than a truncated
            // symbol, since every later field would be read from the wrong offset.
            if (totalRead != dataSize) {
                throw new MarkupIOException("Wrong metafile size. Got " + totalRead + " expecting " + dataSize);
            }
            setMetafileData(buffer.toByteArray());
        }
        setRatio(stream.readShort());
        // Version 1 streams have no flags byte, so the fixed size, resizable and stamp size values
        // keep whatever they held before the read.
        if (fmtVersion > 1) {
            byte flags = stream.readByte();
            setStampFixedSize((flags & FLAG_FIXED_SIZE) != 0);
            setEntityResizable((flags & 4) != 0);
            boolean hasSize = (flags & FLAG_SIZE_PRESENT) != 0;
            if (hasSize) {
                int unit = stream.readByte() & BYTE_MASK;
                setStampSize(stream.readPoint(), unit);
            } else {
                setStampSize(null, 65535);
            }
        }
        short attribCount = stream.readShort();
        // A count of zero or less leaves the existing attributes untouched instead of clearing
        // them.
        if (attribCount > 0) {
            DMSAttributeSpec[] attribs = new DMSAttributeSpec[attribCount];
            for (int i = 0; i < attribCount; i++) {
                attribs[i] = readAttribute(stream, version);
            }
            setAttributes(attribs);
        }
    }

    private DMSAttributeSpec readAttribute(ConvertedInputStream stream, int version) throws IOException {
        PAN_CtlPoint coord = stream.readPoint();

        // Read attribute from stream
        String name = readString(stream);

        // Get DMS name.
        // Except for fields with predefined DMS name, DMS name
        // is always additionally specified in attribute name
        // if name and DMS name differ.
        int index = name.indexOf(";");
        String dmsName = null;
        // When index is 0, the name starts with ";" and is kept whole. It is split only when a
        // non-empty attribute name precedes the separator.
        if (index > 0) {
            dmsName = name.substring(index + 1);
            name = name.substring(0, index);
        }
        String value = readString(stream);
        // remove attached, but non-unique name
        if (USER_NAME_KEY.equals(name) || USER_OS_NAME_KEY.equals(name) || CURRENT_DATE_TIME_KEY.equals(name)) {
            if (dmsName != null && !dmsName.trim().equals("")) {
                name = dmsName;
                dmsName = null;
            }
        }

        int perms = 0;
        // A raw version 0 gives default permissions, and version 1 maps its flag bits to
        // permission bits. For any other raw value, including a version int with bits above the
        // low byte set, no permission data is read and the permissions stay 0.
        switch (version) {
        case ATTR_TYPE_PLAIN:
            perms = DEFAULT_PERMISSIONS;
            break;
        case FORMAT_VERSION_1:
            int flags = stream.readShort();
            if ((flags & 0x0001) != 0) { // INVISIBLE
                perms = 4;
            } else {
                perms = DEFAULT_PERMISSIONS;
            }
            if ((flags & 0x0002) != 0) { // LOCKED
                perms |= 1;
            }
            break;
        case FORMAT_VERSION_2:
            perms = stream.readInt();
            break;
        }
        DMSAttributeSpec attr = new DMSAttributeSpec(name, DMSAttributeSpec.parseMultiValue(value), coord);
        attr.setDmsName(dmsName);
        attr.setPermissions(perms);

        // Alignment and text size exist only in streams with a version above 1, matching what
        // writeAttribute emits.
        if (version > FORMAT_VERSION_1) {
            attr.setTextAlignment(stream.readInt());
            boolean hasSize = stream.readByte() != 0;
            if (hasSize) {
                attr.setTextSize(stream.readPoint());
            }
        }
        return attr;
    }

    /**
     * Sets the stamp fixed size flag. The fixed size constrains the entity resize capability.
     * 
     * @param fixedSize
     *            true for fixed size stampd
     */
    public void setStampFixedSize(boolean fixedSize) {
        stampFixedSize = fixedSize;
    }

    /**
     * Indicates whether the stamp has a fixed size.
     * 
     * @return true if the stamp has a fixed size
     */
    public boolean isStampFixedSize() {
        // A fixed size only counts while a valid stamp size exists.
        return isStampSizeValid() && stampFixedSize;
    }

    /**
     * Sets the entity resizable flag.
     * 
     * @param resizable
     *            true to make entity resizable
     */
    public void setEntityResizable(boolean resizable) {
        entityResizable = resizable;
    }

    /**
     * Indicates whether the entity can be resized.
     * 
     * @return true if the entity can be resized.
     */
    public boolean isEntityResizable() {
        return entityResizable;
    }

    /**
     * @return true if entity can be resized.
     */
    @Override
    public boolean isResizable() {
        return isEntityResizable() && !isStampFixedSize();
    }

    /**
     * Returns if the drawn upon object is read only or not.
     * 
     * @return a boolean indicating the read only status
     */
    @Override
    public boolean isReadOnly() {
        return getFireHandler() || super.isReadOnly();
    }

    /**
     * This reports readOnlyFlag, which also makes isReadOnly() return true.
     */
    boolean getFireHandler() {
        return readOnlyFlag;
    }

    void setReadOnlyFlag(boolean flag) {
        readOnlyFlag = flag;
    }

    void findFireableChild() {
        // A state of -1 means nothing is pending. 1 or 0 is recorded by initEntity and restored
        // only once.
        if (savedReadOnlyState != -1) {
            // must come from creation cycle
            readOnlyFlag = (savedReadOnlyState == 1);
            savedReadOnlyState = -1;
        }
    }

    /**
     * @return the control points of this entity
     */
    @Override
    public PAN_CtlPolygon getEntityControlPoints() {
        if (!getMarkupBean3().getPageTransform().isIdentity()) {
            PAN_Rectangle rect = getRect();
            PAN_CtlPolygon poly = new PAN_CtlPolygon(4);
            poly.addPoint(rect.getMinX(), rect.getMinY());
            poly.addPoint(rect.getMaxX(), rect.getMinY());
            poly.addPoint(rect.getMaxX(), rect.getMaxY());
            poly.addPoint(rect.getMinX(), rect.getMaxY());
            getMarkupBean3().worldToDevice(poly);
            getMarkupBean3().getPageTransform().transformForwardPolygonInPlace(poly);
            return poly;
        }
        return null;
    }

    /**
     * Sets the position of the control point at index.
     * 
     * @param poly
     *            the points polygon
     * @param index
     *            the position of the control point or -1
     */
    @Override
    public void setEntityControlPoints(PAN_CtlPolygon poly, int index) {
        if (!isResizable()) {
            return;
        }
        // An index outside 0 to 3 moves the whole rectangle to the first point without resizing
        // it. A corner index rebuilds the box from that corner and the diagonally opposite one,
        // for example 0 pairs with 2 and 3 pairs with 1.
        if (index < 0 || index > 3) {
            PAN_Rectangle r = new PAN_Rectangle(getRect());
            PAN_CtlPoint pt = poly.points[0];
            getMarkupBean3().projectTo2D(pt);
            r.setX(pt.x);
            r.setY(pt.y);
            setBoundingRect(r);
        } else {
            PAN_CtlPolygon tmpPoly = new PAN_CtlPolygon(2);
            int oppositeIdx = index > 1 ? index - 2 : index + 2;
            tmpPoly.addPoint(poly.points[index]);
            tmpPoly.addPoint(poly.points[oppositeIdx]);
            getMarkupBean3().projectTo2D(tmpPoly);
            setBoundingRect(tmpPoly.getBounds());
        }
    }

    /**
     * @return a bounding rect, in device coord, of the entity
     */
    @Override
    public PAN_CtlRange getEntitiesDeviceBoundingRect() {
        return getEntityDeviceBoundingRect();
    }

    /**
     * @return a bounding rect, in device coord, of the entity.
     */
    public PAN_CtlRange getEntityDeviceBoundingRect() {
        PAN_CtlRange range = new PAN_CtlRange(getRect());
        getMarkupBean3().worldToDevice(range);
        return range;
    }

    /**
     * @return false;
     */
    @Override
    public boolean supportsSpecialLineStyle() {
        return false;
    }
}
