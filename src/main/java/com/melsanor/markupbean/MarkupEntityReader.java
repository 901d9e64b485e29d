/*
 * Reads one markup entity record from a converted binary stream and builds the matching entity
 * object. It then reads the record's attribute tail, its child entities and any unread bytes,
 * recursing through a new reader for each child. Each call first decodes a header that gives the
 * type, size, flags and colour, and picks an entity class from the type code. For type 25 it uses
 * the UDE name that follows the header, and names with no built-in class fall back to a designer
 * class registered with the markup bean. Header and tail values stay in two reused reader objects,
 * which the getters and buildGraphicSpec read after readEntity returns. The class also holds
 * static helpers that read and write length-prefixed strings.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.ColorTable;
import com.melsanor.markupbean.convert.EntityAttributes;
import com.melsanor.markupbean.convert.EntityRecord;
import com.melsanor.markupbean.convert.FileConstants;
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.util.Hashtable;

/**
 * Reads a markup entity, its attributes and its child entities from a binary stream.
 */
public class MarkupEntityReader implements FileConstants {

    /**
     * Each of these names is compared case-insensitively with the UDE name read for a type 25
     * entity to pick a built-in entity class; the dm and dmv2 names both produce a
     * MarkupIntelliStamp.
     */
    public static final String cloudDllName           = "ude_clud.dll";
    public static final String leaderDllName          = "ude_lder.dll";
    public static final String distDllName            = "ude_dist.dll";
    public static final String cdistDllName           = "ude_cdis.dll";
    public static final String areaDllName            = "ude_area.dll";
    public static final String groupDllName           = "ude_grop.dll";
    public static final String symbolDllName          = "ude_sym.dll";
    public static final String leader3DDllName        = "ude_3dlder.dll";
    public static final String angle3DDllName         = "ude_angd.dll";
    public static final String arc3DDllName           = "ude_arcd.dll";
    public static final String linearDim3DDllName     = "ude_ldim.dll";
    public static final String dmDllName              = "ude_dm.dll";
    public static final String dmv2DllName            = "ude_dmv2.dll";
    public static final String signoffDllName         = "ude_signoff.dll";


    public static final boolean DEFAULT_FLAG = true;
    

    
    /**
     * Reused on every readEntity call; it holds the type, size, flags, layer, page and colour of
     * the last header read.
     */
    private EntityRecord headerReader = new EntityRecord();
    /**
     * Reset at the start of each readEntity; holds the tail values that the getters and
     * buildGraphicSpec read.
     */
    private EntityAttributes attributeReader = new EntityAttributes();
    /**
     * Null until readEntity builds an entity, and it stays null when the record's type is skipped.
     */
    private MarkupEntityImpl entity = null;
    /**
     * Number of valid children kept, after invalid ones are trimmed; 0 when the entity was
     * skipped.
     */
    private int childCount = 0;
    /**
     * Null until readEntity runs, so getChild fails before the first read.
     */
    private MarkupEntityReader children[] = null;

    /**
     * Returns the count after trimming, which can be lower than the count stored in the stream.
     */
    public int getChildCount() {
		return childCount;
	}

	/**
	 * The index must be below getChildCount; the array holds only children whose entity was valid.
	 */
	public MarkupEntityReader getChild(int index) {
    	return children[index];
    }

    /**
     * Reads a string from a binary data stream.
     */
    public static String readString(ConvertedInputStream stream) throws IOException {
        // Defaults to no forced code page.
        return readString(stream, false);
    }

    /**
     * Defaults to the short length prefix.
     */
    public static String readString(ConvertedInputStream stream, boolean forceCodePage) throws IOException {
        return readString(stream, forceCodePage, true);
    }

    /**
     * All string reads go through EntityAttributes, so the reader and writer layouts must match
     * there.
     */
    public static String readString(ConvertedInputStream stream, boolean forceCodePage, boolean readLengthShort) throws IOException {
        return EntityAttributes.readString(stream, forceCodePage, readLengthShort);
    }

    /**
     * Writes a string to a binary data stream.
     */
    public static void writeString(ConvertedOutputStream stream, String str) throws IOException {
        // Defaults to writing the length prefix.
        writeString(stream, str, true);
    }


    /**
     * Writes a string to a binary data stream.
     */
    public static void writeString(ConvertedOutputStream stream, String str, boolean readLengthShort) throws IOException {
        // Defaults terminate to true, so a short length prefix is written.
        writeString(stream, str, readLengthShort, true);
    }


    /**
     * With terminate set, the layout is a short length, then the bytes, then a zero byte; for 3
     * data bytes the prefix is 4, because the count includes the trailing zero.
     */
    public static void writeString(ConvertedOutputStream stream, String str, boolean readLengthShort, boolean terminate)
                throws IOException {
        byte[] data = Util.stringToBytes(str, readLengthShort);
        // A null byte array is written as a short 0 when terminated, or as a single zero byte
        // otherwise, and no trailing zero follows.
        if (data == null) {
            if (terminate) {
                stream.writeShort(0);
            } else {
                stream.writeByte(0);
            }
            return;
        }

        // Without terminate no length is written, so the reader must find the end by the trailing
        // zero byte.
        if (terminate) {
            stream.writeShort(data.length + 1);
        }
        stream.write(data);
        stream.writeByte(0);
    }

    /**
     * A null array is written with count 0, the same as an empty array; forceCodePage is passed on
     * as the readLengthShort argument of writeString.
     */
    public static void writeStringArray(ConvertedOutputStream stream, String[] array, boolean forceCodePage) throws IOException {
        if (array == null) {
            stream.writeShort(0);
            return;
        }
        stream.writeShort(array.length);
        for (int i = 0; i < array.length; i++) {
            writeString(stream, array[i], forceCodePage);
        }
    }


    /**
     * Reads an ACAD entity.
     */
    public boolean readEntity(ConvertedInputStream stream, int markupVersion, MarkupEntitySpec spec) throws IOException {

        // Start of the record; it is added to the header size to find the end of the record for
        // the final skip and for error recovery.
        long savPos = stream.getFilePointer();
        // Stays -1 unless a type 25 record with a UDE name is read, where it becomes the UDE data
        // length used to find the end of the UDE data.
        long udeDataSizeDebug = -1;

        // Clears the previous record's tail so values from an earlier entity are not carried over.
        attributeReader.reset();

        Messages.debugMsg(50, "reading entity at  = " + Long.toHexString(savPos));

        try {
            // A false return marks the end of the markup data; an exception also ends reading with
            // false, and the stream position is then left where the failure happened.
            if (!headerReader.read(stream, markupVersion)) {
                Messages.debugMsg(10, "Markup : markup end of file");
                return false;
            }
        } catch (Exception e) {
            Messages.debugMsg("error reading header of entity", e);
            return false;
        }


        // Markup version 3 and later store points with a third coordinate; earlier versions do
        // not.
        if (markupVersion >= 3 ) {
            stream.setRead3DPoints(true);
        } else {
            stream.setRead3DPoints(false);
        }

        
        
        // Cleared so that a failed or skipped read never exposes the entity from a previous call.
        entity = null;
        switch(headerReader.type) {

            // Type 0 ends reading with false, without consuming the rest of the record.
            case 0:
                return false;

            case 2:
                Messages.debugMsg(50, "LINE");
                entity = new MarkupLine();
                break;

            case 4:
                Messages.debugMsg(50, "SOLID");
                entity = new MarkupPolygon();
                break;

            case 5:
                entity = new MarkupCircle();
                Messages.debugMsg(50, "CIRCLE");
                break;

            case 6:
                Messages.debugMsg(50, "ARC");
                entity = new MarkupArc();
                break;

            case 3:
                Messages.debugMsg(50, "TEXT");
                entity = new MarkupTextBox(spec, markupVersion);
                break;


            case 7:
                Messages.debugMsg(50, "RECTANGLE");
                entity = new MarkupRectangle();
                break;

            // Header flag bit 0x80 marks the free-style entity as multi-segment.
            case 8:
                Messages.debugMsg(50, "FREE STYLE");
                entity = new MarkupFreeStyle();
                ((MarkupFreeStyle)entity).setMultiSegment((headerReader.flags & 0x80) != 0);
                break;

            case 9:
                Messages.debugMsg(50, "NOTE");
                entity = new MarkupNote(spec);
                break;

            case 10:
                Messages.debugMsg(50, "LINK");
                entity = new MarkupHyperlink(spec);
                break;

            case 11:
                Messages.debugMsg(50, "POLY");
                entity = new MarkupPolyline();
                break;

            // A UDE record carries a name string and an int data length after the header, and both
            // are read before the entity itself.
            case 25: {
                String dllName = MarkupEntityReader.readString(stream);
                int udeDataSize = stream.readInt();
                Messages.debugMsg(50, "entity size = " +headerReader.size);
                Messages.debugMsg(50, "|" + dllName + "|");
                Messages.debugMsg(50, "ude data size = " + udeDataSize);

                udeDataSizeDebug = udeDataSize;
                
                // A null name skips the if block and its break, so control reaches the default
                // branch and the record is skipped.
                if (dllName != null) {
                    if (dllName.equalsIgnoreCase(cloudDllName)) {
                        entity = new MarkupCloud();
                    } else if (dllName.equalsIgnoreCase(leaderDllName)) {
                        Messages.debugMsg(100, "new leader");
                        entity = new MarkupLeader(spec, markupVersion);
                    } else if (dllName.equalsIgnoreCase(distDllName)) {
                        entity = new MarkupDistance(spec);
                    } else if (dllName.equalsIgnoreCase(cdistDllName)) {
                        entity = new MarkupCDistance(spec);
                    } else if (dllName.equalsIgnoreCase(areaDllName)) {
                        entity = new MarkupArea(spec);
                    } else if (dllName.equalsIgnoreCase(groupDllName)) {
                        entity = new MarkupGroup();
                    } else if (dllName.equalsIgnoreCase(dmDllName)) {
                        // Header flag bit 0x10 sets read-only, and bit 0x40 being clear makes the
                        // stamp isotropic; the dmv2 branch sets the same two flags.
                        entity = new MarkupIntelliStamp(spec);
                        ((MarkupIntelliStamp)entity).setReadOnlyFlag((headerReader.flags & 0x10) != 0);
                        ((MarkupIntelliStamp)entity).setIsotropic((headerReader.flags & 0x40) == 0);
                    } else if (dllName.equalsIgnoreCase(dmv2DllName)) {
                        entity = new MarkupIntelliStamp(spec);
                        ((MarkupIntelliStamp)entity).setReadOnlyFlag((headerReader.flags & 0x10) != 0);
                        ((MarkupIntelliStamp)entity).setIsotropic((headerReader.flags & 0x40) == 0);
                    } else if (dllName.equalsIgnoreCase(signoffDllName)) {
                        entity = new MarkupSignOff(spec);
                    } else if (dllName.equalsIgnoreCase(symbolDllName)) {
                        // Same isotropic rule as the stamp: bit 0x40 clear means isotropic.
                        entity = new MarkupSymbol();
                        ((MarkupSymbol)entity).setIsotropic((headerReader.flags & 0x40) == 0);
                        
                    } else if (dllName.equalsIgnoreCase(angle3DDllName)) {
                        entity = new Markup3DAngle(spec);

                    } else if (dllName.equalsIgnoreCase(arc3DDllName)) {
                        entity = new Markup3DArc(spec);

                    } else if (dllName.equalsIgnoreCase(linearDim3DDllName)) {
                        entity = new Markup3DDistance(spec);

                    } else if (dllName.equalsIgnoreCase(leader3DDllName)) {
                        entity = new Markup3DLeader(spec, markupVersion);

                    } else {
                        // look up a designer registered for this UDE
                        String designerClassName = spec.getMarkupBean().getUdeDesignerClassName(dllName);
                        // Stays null if no class name is registered or if loading or creating the
                        // class fails, and the UnknownUdeDesigner fallback is then used.
                        UDEDesigner currentDesigner = null;
                        if ( designerClassName != null ) {
                            Class designerClass = null;
                            try {
                                // A class that cannot be loaded is logged, not thrown, so the
                                // record is still read through the fallback.
                                designerClass = Class.forName(designerClassName);
                            } catch (Exception ex) {
                                Messages.error("Class not found:" + designerClassName, ex);
                            }
                            
                            if ( designerClass != null ) {
                                // create the designer instance
                                Object designerInstance = null;
                                try {
                                    // Needs a public no-argument constructor; a failure is logged
                                    // and leaves the instance null.
                                    designerInstance = designerClass.newInstance();
                                } catch (Exception ex) {
                                    Messages.error("Unable to instanciate:" + designerClassName, ex);
                                }
                                if ( designerInstance != null ) {
                                    // An object that does not implement UDEDesigner is ignored,
                                    // which leads to the fallback.
                                    if (designerInstance instanceof UDEDesigner) {
                                        currentDesigner = (UDEDesigner) designerInstance;
                                    }
                                }
                            }
                        }

                        // Every unrecognised UDE name becomes a generic entity whose data is
                        // handled by the attached designer.
                        entity = new MarkupEntityImpl();

                        if ( currentDesigner != null ) {
                            Messages.msg("UDE " + dllName +
                                               " found UDEDesigner " + currentDesigner + 
                                               ". size = " + udeDataSize);
                            // attach the found designer to the entity
                            entity.setUDEDesigner(currentDesigner);
                        } else {
                            Messages.msg("Unknown UDE " + dllName +
                                               " with ude data size = " + udeDataSize);
                            // The fallback designer gets the name and data length.
                            entity.setUDEDesigner(new UnknownUdeDesigner(dllName, udeDataSize));
                        }
                        
                    }
                    // Sits inside the null check, so only named UDE records leave the switch here.
                    break;
                }
                Messages.debugMsg("Entity not supported skipping it");
                // a UDE without a dll name falls through to the default handling
            }
            default:
                Messages.msg("skipping " + headerReader.size
                        + " bytes for entity type " + headerReader.type);
                // A null entity makes the code below skip the whole record by its header size,
                // children included.
                entity = null;
        }

        if (entity != null) {


            Messages.debugMsg(50, "reading entity");
            // For a UDE this is the first byte after the name and length fields, and the UDE data
            // ends at this position plus udeDataSizeDebug.
            long dataStartPos = stream.getFilePointer();
            // Header flag bit 0x20 selects the legacy layout for the entity's own read.
            entity.setLegacyFormat(((headerReader.flags & 0x20) != 0));

            // a 3D leader returns the entity it has read
            if ( entity instanceof Markup3DLeader) {
                // The 3D leader returns the entity object to keep, and that object replaces the
                // one built in the switch.
                entity = ((Markup3DLeader)entity).readLeader(stream);
            } else {
                try {
                    entity.read(stream);
                } catch (MarkupIOException mioe) {
                    // For a non-fatal error the stream is first moved to savPos plus the header
                    // size, which is the byte after this record, so a caller that catches the
                    // exception can go on with the next record.
                    if (! mioe.isFatal()) {
                        // move to the end of the entity before rethrowing
                        stream.skip((savPos + headerReader.size) - stream.getFilePointer());
                    }
                    throw mioe;
                }
            }


            // make sure the stream is at the end of the UDE data, whatever the designer has read
            if ( entity.getEntityType() == 25 ) {
                // Example: with data starting at 0x200 and a UDE length of 0x30, the data should
                // end at 0x230. A pointer at 0x220 skips 0x10 bytes, and a pointer at 0x238 throws
                // because the designer overran its data.
                long before = dataStartPos + udeDataSizeDebug;

                long after = stream.getFilePointer();
                if ( before != after ) {
                    Messages.debugMsg("UDE did not read all the assigned data, end = 0x" + Long.toHexString(after));
                    long skipBlock = (dataStartPos + udeDataSizeDebug) - stream.getFilePointer();
                    Messages.debugMsg(10,"skiping " + skipBlock);
                    if ( skipBlock > 0 ) {
                        try {
                            stream.skip(skipBlock);
                        } catch (IOException ioe) {
                            Messages.msg("Markup : Error going to end of UDE space");
                            throw new MarkupIOException("Error in skip to UDE end");
                        }
                    } else {
                        // the designer read more than the UDE data
                        Messages.msg("Markup : UDE read more than the specified data");
                        throw new MarkupIOException("Error in UDE read");
                    }
                }
            }



            // the entity body has been read, now read the tail
            Messages.debugMsg(50, "tail pos = " + Long.toHexString(stream.getFilePointer()));

            try {
                // When the tail read reports false, the call returns false at once, before the
                // child count is read and without skipping to the record end.
                if (! attributeReader.readAttributes(stream)) {
                    return false;
                }
            } catch (IOException e) {
                // Errors while reading the tail are rethrown as MarkupIOException, so the caller
                // sees one exception type.
                Messages.debugMsg("Error while reading entity attributes", e);
                // the stream position is unknown, so reading stops here
                throw new MarkupIOException("Error in UDE read");
            }

            // The child count is a signed short, so values from 32768 to 65535 come back negative
            // and are rejected below.
            childCount = stream.readShort();
            if (childCount < 0) {
                Messages.msg("Markup : invalid child count " + childCount);
                childCount = 0;
                // childCount is reset before throwing so that getChildCount never reports a
                // negative value.
                throw new MarkupIOException("Invalid child count");
            }

        } else {
            // A skipped record gets no children; any nested child records lie within its size and
            // are passed over by the final skip.
            Messages.error("Unrecognized entity type = " + headerReader.type);
            childCount = 0;
        }

        int childOffset = 0;
        // Sized for the stored count and trimmed further down if some children are invalid.
        children = new MarkupEntityReader[childCount];

        for (int i = 0; i < childCount; i++) {
            MarkupEntityReader reader = new MarkupEntityReader();
            // The return value is ignored, and hasValidEntity decides whether the child is kept;
            // each child reader moves the stream to the end of its own record.
            reader.readEntity(stream, markupVersion, spec);

            if (reader.hasValidEntity()) {
                children[childOffset++] = reader;
            } else {
                Messages.error("Reading invalid Markup entity = " + reader.getEntity());
            }
        }

        // Example: 3 children are stored and the second is invalid, so childOffset is 2 and the
        // array is copied into a new array of length 2.
        if (childOffset < childCount) {
            // couldn't read some entities, so trim the array
            MarkupEntityReader[] readers = new MarkupEntityReader[childOffset];
            System.arraycopy(children, 0, readers, 0, childOffset);
            children = readers;
            childCount = readers.length;
        }

        // skip any unread data up to the end of the entity
        Messages.debugMsg(50,"pos = 0x" + Long.toHexString(stream.getFilePointer()));
        // Example: with the record at 0x100, a size of 0x40 and the pointer at 0x130, 0x10 unread
        // bytes are skipped; a result of 0 skips nothing.
        long blockSize = (savPos + headerReader.size) - stream.getFilePointer();

        Messages.debugMsg(50,"skipping " + blockSize + " bytes");

        // A negative size means the entity and its children read past the record end, and this is
        // treated as an error.
        if (blockSize < 0) {
            Messages.msg("read entity bytes greater than size for " + entity);
            throw new MarkupIOException("Entity read too much data");
        } else {
            stream.skip(blockSize);
        }

        // pass the extra attributes to UDE designers that accept them
        if ( (null != entity) && (entity.getUDEDesigner() instanceof UDEExtraAttributes) ) {
            // Done after the whole record is read, because the metafile bytes and bounding box
            // come from the attribute tail.
            Messages.debugMsg(50,"Setting extra attributes in UDE");
            UDEExtraAttributes udeAttributes = (UDEExtraAttributes)entity.getUDEDesigner();
            udeAttributes.setUdeMetafileData(getUdeMetafileData());
            udeAttributes.setUdeBBox(getUdeBBox());
        }

        // Returns true even when the record was skipped and entity is null, so callers check
        // hasValidEntity.
        return true;
    }


    public MarkupEntityImpl getEntity() {
		return entity;
	}

    /**
     * False for a skipped record and for an entity that reports itself invalid.
     */
    boolean hasValidEntity() {
    	MarkupEntityImpl impl = getEntity();
        return (impl != null) && impl.isValid();
    }

    /**
     * The getters below return fields of the last header or tail read; the values change with each
     * readEntity call.
     */
    public double getScale() {
        return attributeReader.worldFontScaleValue;
    }

    public String getLabel() {
        return attributeReader.text;
    }

    public long getSequence() {
        return attributeReader.lengthMillis;
    }

    public String getCaption() {
        return attributeReader.label;
    }

    public int getPrecision() {
        // Reads arrowStart, the same field that buildGraphicSpec passes to setArrowStart.
        return attributeReader.arrowStart;
    }

    public int getUnits() {
        // Reads arrowEnd, the same field that buildGraphicSpec passes to setArrowEnd.
        return attributeReader.arrowEnd;
    }

    public double getArrowSize() {
        return attributeReader.dimensionOffset;
    }

    public PAN_CtlPoint getTextSize() {
        // The anchor point also serves buildGraphicSpec as the font width (x) and height (y).
        return attributeReader.anchor;
    }

    public double getTextWidth() {
        return attributeReader.textOffsetX;
    }

    public double getTextHeight() {
        return attributeReader.textOffsetY;
    }

    public int getAlignment() {
        // Reads the tail's entityIndex field.
        return attributeReader.entityIndex;
    }

    public double getWorldToClientScale() {
        return attributeReader.scaleFactor;
    }

    public ViewState getViewState() {
        return attributeReader.viewState;
    }

    public GenericAttribute[] getAttributeRecords() {
        return attributeReader.getGenericAttributes();
    }

    public Hashtable getAttributeTable() {
        return attributeReader.userData;
    }

    public int getLayer() {
        return headerReader.layer;
    }

    public int getFlags() {
        // Returns the header's page field, not its flag bits.
        return headerReader.page;
    }


    public byte[] getUdeMetafileData() {
        return attributeReader.metafile;
    }

    public PAN_CtlRange getUdeBBox() {
        return attributeReader.boundingBox;
    }
    
    /**
     * Clears both readers but keeps entity, childCount and children from the last read.
     */
    public void reset() {
        headerReader.dump();
        attributeReader.dump();
    }

    /**
     * Requires a successful readEntity that produced an entity, because the spec is taken from
     * that entity.
     */
    public MarkupGraphicSpec buildGraphicSpec(ColorTable colorTable) {
        MarkupGraphicSpec entitySpec = entity.getEntitySpec();
        if(entitySpec == null)
            entitySpec = new MarkupGraphicSpec();

        // An explicit header colour wins; otherwise index -1 means by layer, -2 means hidden, and
        // any other index is looked up in the colour table.
        if (headerReader.color == null) {
            if (headerReader.colorIndex == -1) {
                entitySpec.setColor(AutoCadColor.BYLAYER);
            } else if (headerReader.colorIndex == -2) {
                entitySpec.setColor(AutoCadColor.HIDDEN);
            } else {
                entitySpec.setColor(colorTable.getColor(headerReader.colorIndex));
            }
        } else {
            entitySpec.setColor(headerReader.color);
        }

        entitySpec.setLineType(attributeReader.penStyle);

        // Example: a pen width of 2.5 stays 2.5 and is marked not absolute; -1 or -0.5 becomes 0
        // and absolute; -3 becomes 3 and absolute.
        boolean lineWidthAbsolute = true;
        double lineWidth = attributeReader.penWidth;

        if (lineWidth > 0) {
            // AutoCAD unit
            lineWidthAbsolute = false;
        } else if (lineWidth >= -1) {
            // default.
            lineWidth = 0;
        } else {
            // world unit
            lineWidth = -lineWidth;
        }

        entitySpec.setLineWidth(lineWidth);
        entitySpec.setLineWidthAbsolute(lineWidthAbsolute);



        //Decoded font size is the same as current font size,
        //so just reuse current font.
        if(attributeReader.anchor != null) {
            // The font is replaced only when its height is within 1 of anchor.y and its width is 0
            // or within 1 of anchor.x; the replacement keeps the name and style but takes the
            // exact anchor sizes, and otherwise the current font is left as it is.
            CFont currFont = entitySpec.getFont();
            if(currFont != null &&
               Math.abs(currFont.getHeight() - attributeReader.anchor.y) < 1 &&
               (currFont.getWidth() == 0 || Math.abs(currFont.getWidth() - attributeReader.anchor.x) < 1)) {

                entitySpec.setFont(
                    Graphics2DFactory.createFont(currFont.getName(),
                                                 currFont.getExtendedStyle(),
                                                 attributeReader.anchor.x,
                                                 attributeReader.anchor.y));
            }
        }

        entitySpec.setArrowSize(attributeReader.dimensionOffset);
        entitySpec.setTextWidth(attributeReader.textOffsetX);
        entitySpec.setTextHeight(attributeReader.textOffsetY);
        entitySpec.setWorldToClientScale(attributeReader.scaleFactor);

        // Header flag bits 0x200 and 0x400 make the line width and the line style zoomable.
        entitySpec.setLineWidthZoomable((headerReader.flags & 0x200) != 0);
        entitySpec.setLineStyleZoomable((headerReader.flags & 0x400) != 0);

        entitySpec.setFillType(attributeReader.fillType);
        if(attributeReader.fillType >= 0)
            entitySpec.setFillType(attributeReader.fillType);
        entitySpec.setArrowStart(attributeReader.arrowStart);
        entitySpec.setArrowEnd(attributeReader.arrowEnd);

        // Values -3, -2 and -1 are fixed markers; any other value is a Windows-order colour
        // converted with Util.winToJRGB.
        switch(attributeReader.fillColor) {
            case -3:
                entitySpec.setFillColor(AutoCadColor.BYLINE);
                break;
            case -2:
                entitySpec.setFillColor(AutoCadColor.HIDDEN);
                break;
            case -1:
                entitySpec.setFillColor(AutoCadColor.BYLAYER);
                break;
            default:
                entitySpec.setFillColor(new Color(Util.winToJRGB(attributeReader.fillColor)));
        }
        
        entitySpec.setBoundingBoxVisible(attributeReader.textBoxVisible);
        
        // -1 keeps the spec's current leader alignment.
        if(attributeReader.leaderAlignment != -1)
            entitySpec.setLeaderAlignment(attributeReader.leaderAlignment);
        
        entitySpec.setFlip(attributeReader.entityFlip);
        
        // 0.0 keeps the spec's current world font scale.
        if (attributeReader.worldFontScale != 0.0)
            entitySpec.setWorldFontScale(attributeReader.worldFontScale);

        return entitySpec;
    }
}
