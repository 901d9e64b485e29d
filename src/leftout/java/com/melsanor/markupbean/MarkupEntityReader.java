/*
 * Reads one markup entity record from a ConvertedInputStream, and its child records recursively.
 * readEntity reads the header, chooses an entity class from the header type, or for type 25 from a
 * name read next, and then lets the entity read its own data. It then reads an attribute block and
 * a child count, reads each child with a new reader, and skips to the record end given by the
 * header size. The header and attributes stay in this reader, so buildGraphicSpec and the
 * accessors describe only the last record read. Static helpers read and write zero-terminated
 * strings, in big-endian mode preceded by a 2-byte length.
 */
package com.melsanor.markupbean;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.markupbean.convert.EntityAttributes;
import com.melsanor.markupbean.convert.EntityRecord;
import com.melsanor.markupbean.convert.GenericAttribute;
import com.melsanor.markupbean.convert.MarkupConstants;
import com.melsanor.markupbean.convert.MarkupDocument;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.IOException;
import java.util.Hashtable;

///////////////////////////////////////////////////////////////////////////////
//MarkupEntityReader - container for one entity read in by the markup
//			 loader
///////////////////////////////////////////////////////////////////////////////
public class MarkupEntityReader implements MarkupConstants
{
	///////////////////////////////////////////////////////////////////////////////
	//	Consts
	///////////////////////////////////////////////////////////////////////////////
	//	UDE support
	public static final String CLOUD_UDE_DLL = "ude_clud.dll";
	/**
	 * These names are compared case-insensitively with the name read after a type-25 header; any
	 * name not listed is looked up through the markup bean.
	 */
	public static final String LEADER_UDE_DLL = "ude_lder.dll";
	public static final String DIST_UDE_DLL = "ude_dist.dll";
	public static final String CDIST_UDE_DLL = "ude_cdis.dll";
	public static final String AREA_UDE_DLL = "ude_area.dll";
	public static final String GROUP_UDE_DLL = "ude_grop.dll";
	public static final String SYMBOL_UDE_DLL = "ude_sym.dll";
	public static final String LEADER3D_UDE_DLL = "ude_3dlder.dll";
	public static final String ANGLE3D_UDE_DLL = "ude_angd.dll";
	public static final String ARC3D_UDE_DLL = "ude_arcd.dll";
	public static final String LDIM_UDE_DLL = "ude_ldim.dll";
	public static final String DM_UDE_DLL = "ude_dm.dll";
	public static final String DMV2_UDE_DLL = "ude_dmv2.dll";
	public static final String SIGNOFF_UDE_DLL = "ude_signoff.dll";
	
	public static final boolean TRACE_ENABLED = true;


	///////////////////////////////////////////////////////////////////////////////
	//	Member vars
	///////////////////////////////////////////////////////////////////////////////
	// i/o parms for the entity
	private EntityRecord header = new EntityRecord();
	/**
	 * Reset at the start of every readEntity and filled after the entity body; most accessors read
	 * from it.
	 */
	private EntityAttributes attributes = new EntityAttributes();

	// the instance of the entity and it's child reader elements
	private MarkupEntityImpl entity = null;
	/**
	 * Holds the number of valid children once the child loop has run, which can be lower than the
	 * count read from the stream.
	 */
	private int entityCount = 0;
	/**
	 * Sized to the count read, then replaced by a shorter array when invalid children are dropped.
	 */
	private MarkupEntityReader children[] = null;


	///////////////////////////////////////////////////////////////////////////////
	//	Public methods
	///////////////////////////////////////////////////////////////////////////////
	public int getEntityCount()
	{
		return entityCount;
	}

	public MarkupEntityReader getChild(int ix)
	{
		// ix must be below getEntityCount(); children is null until a read reaches the child loop.
		return children[ix];
	}


	/**
	 * Defaults to the uncompressed, big-endian layout.
	 */
	public static String readString(ConvertedInputStream i) throws IOException
	{
		return readString(i, false);
	}


	public static String readString(ConvertedInputStream i, boolean compressed) throws IOException
	{
		return readString(i, compressed, true);
	}


	public static String readString(ConvertedInputStream i, boolean compressed, boolean bigendian) throws IOException
	{
        return EntityAttributes.readString(i,compressed,bigendian);
	}


	/**
	 * Defaults to the compressed, big-endian layout.
	 */
	public static void writeString(ConvertedOutputStream o, String str) throws IOException
	{
		writeString(o, str, true);
	}


	public static void writeString(ConvertedOutputStream o, String str, boolean compressed) throws IOException
	{
		writeString(o, str, compressed, true);
	}


	/**
	 * In big-endian mode the layout is a 2-byte length, the encoded bytes, then a zero byte;
	 * otherwise it is the bytes and the zero byte with no length. For example, a 2-byte encoding
	 * is written as length 3, the two bytes, then 0.
	 */
	public static void writeString(ConvertedOutputStream o, String str, boolean compressed, boolean bigendian) throws IOException
	{
		byte nulltriber[] = Util.stringToBytes(str, compressed);
		// When the conversion yields null, an empty string is written: a zero length in big-endian
		// mode, otherwise a lone zero byte.
		if (nulltriber == null)
		{
			// write empty string if null
			if (bigendian)
				o.writeShort((short) 0);
			else
				o.writeByte((byte) 0);
			return;
		}
		else
		{
			if (bigendian)
			{
				// The length counts the terminator; the short cast wraps for encodings longer than
				// 32766 bytes.
				short len = (short) (nulltriber.length + 1);
				o.writeShort(len);
			}
			o.write(nulltriber);
			o.writeByte((byte) 0);
		}
	}


	/**
	 * Writes a 2-byte element count, 0 for a null array, then each element in the big-endian
	 * layout.
	 */
	public static void writeString(ConvertedOutputStream o, String strArray[], boolean compressed) throws IOException
	{
		if (strArray == null)
		{
			o.writeShort((short) 0);
		}
		else
		{
			o.writeShort((short) strArray.length);
			for (int i = 0; i < strArray.length; i++)
			{
				writeString(o, strArray[i], compressed);
			}
		}
	}


	///////////////////////////////////////////////////////////////////////////////
	//	readEntity
	///////////////////////////////////////////////////////////////////////////////
	public boolean readEntity(ConvertedInputStream in, int fileListVersion, MarkupEntitySpec entitySpec) throws IOException
	{
		// Returns false at end of file, on a header error, for type 0, or when no attribute block
		// is read, and throws MarkupIOException when the body, UDE data or record size do not
		// match. headerStart is kept so the record end can be computed as headerStart +
		// header.size.
		long headerStart = in.getFilePointer();
		attributes.reset();

		int ude_data_size = -1;
		Messages.debugMsg(50, "reading entity at  = " + Long.toHexString(headerStart));
		try
		{
			// A false header read means end of file; any exception here also ends the read with
			// false instead of propagating.
			if (!header.read(in, fileListVersion))
			{
				Messages.debugMsg(10, "Markup : markup end of file");
				return false;
			}
		}
		catch (Exception ex)
		{
			Messages.debugMsg("error reading header of entity", ex);
			return false;
		}
		
		// The stream's 3D point mode is set on every call, on for version 3 and above, so children
		// read with the same version get the same mode.
		if (fileListVersion >= 3)
		{
			in.setRead3DPoints(true);
		}
		else
		{
			in.setRead3DPoints(false);
		}
		
		// Cleared so that an unlisted type keeps no entity from an earlier read on this reader.
		entity = null;
		// Type 0 ends reading, type 25 reads a name and a data size to choose the class, and any
		// unlisted type leaves entity null so the record is only skipped.
		switch (header.type)
		{
			case 0:
			{
				return false;
			}

			case 4:
			{
				Messages.debugMsg(50, "SOLID");
				entity = new MarkupPolygon();
				break;
			}

			case 5:
			{
				entity = new MarkupCircle();
				Messages.debugMsg(50, "CIRCLE");
				break;
			}

			case 6:
			{
				Messages.debugMsg(50, "ARC");
				entity = new MarkupArc();
				break;
			}

			case 7:
			{
				Messages.debugMsg(50, "RECTANGLE");
				entity = new MarkupRectangle();
				break;
			}

			case 8:
			{
				Messages.debugMsg(50, "FREE STYLE");
				// Bit 0x0080 of the flags turns on multi-segment mode; for example, flags 0x00A0
				// turn it on and 0x0020 do not.
				entity = new MarkupFreeStyle();
				((MarkupFreeStyle) entity).setMultiSegment((header.flags & 0x0080) != 0);
				break;
			}

			case 9:
			{
				Messages.debugMsg(50, "NOTE");
				entity = new MarkupNote(entitySpec);
				break;
			}

			case 3:
			{
				Messages.debugMsg(50, "TEXT");
				entity = new MarkupTextBox(entitySpec,fileListVersion);
				break;
			}

			case 2:
			{
				Messages.debugMsg(50, "LINE");
				entity = new MarkupLine();
				break;
			}

			case 10:
			{
				Messages.debugMsg(50, "LINK");
                entity = new MarkupHyperlink(entitySpec);                
				break;
			}

			case 11:
			{
				Messages.debugMsg(50, "POLY");
				entity = new MarkupPolyline();
				break;
			}

			case 25:
			{
				// The name and a 4-byte size follow the header; the size is counted from the
				// position after both, where the entity's own read starts.
				String strDLLName = readString(in, false);
				ude_data_size = in.readInt();

				Messages.debugMsg(50, "entity size = " + header.size);
				Messages.debugMsg(50, "|" + strDLLName + "|");
				Messages.debugMsg(50, "ude data size = " + ude_data_size);

				// With no name the entity stays null, so the record is skipped by its header size
				// and no children are read.
				if(strDLLName == null)
				{
                    // Didn't read DLL Name properly
					Messages.debugMsg("Entity not supported skipping it");
					Messages.msg("skipping " + header.size + " bytes for entity type " + header.type);
					break;
				}

				if (strDLLName.equalsIgnoreCase(CLOUD_UDE_DLL))
				{
					// cloud
					entity = new MarkupCloud();

				}
				else if (strDLLName.equalsIgnoreCase(LEADER_UDE_DLL))
				{
					// 2d leader
					Messages.debugMsg(100, "new leader");
					entity = new MarkupLeader(entitySpec,fileListVersion);
				}
				else if (strDLLName.equalsIgnoreCase(DIST_UDE_DLL))
				{
					entity = new MarkupDistance(entitySpec);

				}
				else if (strDLLName.equalsIgnoreCase(CDIST_UDE_DLL))
				{
					entity = new MarkupCDistance(entitySpec);

				}
				else if (strDLLName.equalsIgnoreCase(AREA_UDE_DLL))
				{
					entity = new MarkupArea(entitySpec);
				}
				else if (strDLLName.equalsIgnoreCase(GROUP_UDE_DLL))
				{
					entity = new MarkupGroup();

				}
				else if (strDLLName.equalsIgnoreCase(DM_UDE_DLL) || strDLLName.equalsIgnoreCase(DMV2_UDE_DLL))
				{

					// Bit 0x0010 sets the stamp flag, and a clear bit 0x0040 makes the stamp
					// isotropic; for example, flags 0x0050 give stamp on and isotropic off.
					entity = new MarkupIntelliStamp(entitySpec);
					((MarkupIntelliStamp) entity).setStampFlag(
									(header.flags & 0x0010) != 0);

					((MarkupIntelliStamp) entity).setIsotropic(
								(header.flags & 0x0040) == 0);
				}

				else if (strDLLName.equalsIgnoreCase(SIGNOFF_UDE_DLL))
				{
					entity = new MarkupSignOff(entitySpec);

				}

				else if (strDLLName.equalsIgnoreCase(SYMBOL_UDE_DLL))
				{

					// As with the stamp, the symbol is isotropic only while bit 0x0040 is clear.
					entity = new MarkupSymbol();
					((MarkupSymbol) entity).setIsotropic(
						(header.flags & 0x0040) == 0);
				}
				else if (strDLLName.equalsIgnoreCase(ANGLE3D_UDE_DLL))
				{
					// 3d angle dimension
					entity = new Markup3DAngle(entitySpec);
				}

				else if (strDLLName.equalsIgnoreCase(ARC3D_UDE_DLL))
				{
					// 3d arc dimension
					entity = new Markup3DArc(entitySpec);
				}
				else if (strDLLName.equalsIgnoreCase(LDIM_UDE_DLL))
				{
					// 3d linear dimension
					entity = new Markup3DDistance(entitySpec);
				}
				else if (strDLLName.equalsIgnoreCase(LEADER3D_UDE_DLL))
				{
					// 3d leader
					entity = new Markup3DLeader(entitySpec,fileListVersion);
				}
				else
				{
					//
					// Asks the markup bean for a ude designer class name
					//
					String udeDesignerName =
					    entitySpec.getMarkupBean().getUdeDesignerClassName(strDLLName);
					// Stays null if the lookup, the class load or the instantiation fails, or if
					// the object is not a UDEDesigner, and the fallback designer is then used
					// instead of an exception.
					UDEDesigner newUDEDesigner = null;

					if (udeDesignerName != null)
					{
						//
						//	Create a new UDE Designer here
						//
						Class udeDesignerClass = null;

						try
						{
							udeDesignerClass = Class.forName(udeDesignerName);
						}
						catch (Exception e)
						{
							Messages.error("Class not found:" + udeDesignerName, e);
						}

						if (udeDesignerClass != null)
						{
							Object udeDesignerObject = null;
							try
							{
								// newInstance needs an accessible no-argument constructor; its
								// exceptions are logged and swallowed.
								udeDesignerObject = udeDesignerClass.newInstance();
							}
							catch (Exception e)
							{
								Messages.error("Unable to instanciate:" + udeDesignerName, e);
							}

							if (udeDesignerObject != null && udeDesignerObject instanceof UDEDesigner)
							{
								newUDEDesigner = (UDEDesigner) udeDesignerObject;
							}
						}
					}

					// Instanciate markup entity
					entity = new MarkupEntityImpl();

					// Set UDEDesigner into entity	
					if(newUDEDesigner != null)
					{
						Messages.msg("UDE " + strDLLName + " found UDEDesigner " + newUDEDesigner + ". size = " + ude_data_size );
						entity.setUDEDesigner(newUDEDesigner);
					}
					else
					{
						// Fall back to a designer that only keeps the DLL name and data size
						Messages.msg("Unknown UDE " + strDLLName + " with ude data size = " + ude_data_size);
						entity.setUDEDesigner(new UnsupportedUDEDesigner(strDLLName, ude_data_size)); 
					}
				}
				break;
			}

			default:
			{
				// The record's bytes are still skipped by header.size below, and no children are
				// read for it.
				Messages.msg("skipping " + header.size + " bytes for entity type " + header.type);
				entity = null;
                break;
			}
		}

		//
		// read the entity data from the file
		//
		int numPoints = 0;
		if (entity != null)
		{
			Messages.debugMsg(50, "reading entity");
			// Marks the start of the UDE data so the declared size can be checked after the entity
			// has read.
			long udeDataStart = in.getFilePointer();
			// Bit 0x0020 of the flags sets pen text on every recognised entity.
			entity.setPenText((header.flags & 0x0020) != 0);
			if(entity instanceof Markup3DLeader)
			{
				Markup3DLeader x = (Markup3DLeader)entity;
				// The 3D leader returns the entity to keep, which replaces the reader's entity;
				// its read is outside the MarkupIOException handling below.
				entity = x.readLeader(in);
			}
			else
			{
				try
				{
					entity.read(in);
				}
				catch (MarkupIOException e)
				{
					// forge on if error is not fatal
					long curPos = headerStart + header.size;
	
					// On a non-fatal error the stream is moved to the record end before
					// rethrowing, so a caller that catches it can continue with the next record; a
					// fatal error leaves the position where reading stopped.
					if (!e.isFatal())
					{
						in.skip(curPos-in.getFilePointer());
					}
					throw(e);
				}
			}
			
			// A type-25 entity must consume exactly ude_data_size bytes; for example, start 0x100,
			// size 0x40 and end 0x130 skip 0x10 bytes, while an end past 0x140 throws.
			if (entity.getEntityType() == 25)
			{
				// if this has a UDE chew up any UDE data that there may still be
				long udeDataEnd = in.getFilePointer();
				
                // If the read position does not match the data file position then skip bytes
				if (udeDataStart + ude_data_size != udeDataEnd)
				{
					Messages.debugMsg("UDE did not read all the assigned data, end = 0x" + Long.toHexString(udeDataEnd));
					
                    long skipsize = (udeDataStart + ude_data_size) - in.getFilePointer(); // skip past UDE data

					Messages.debugMsg(10, "skiping " + skipsize);
					
					// skipsize cannot be 0 here because the positions differ, so this test
					// separates short reads from over-reads.
					if (skipsize > 0)
					{
						try
						{
							in.skip(skipsize);
						}
						catch (IOException e)
						{
							Messages.msg("Markup : Error going to end of UDE space");
							throw new com.melsanor.markupbean.MarkupIOException("Error in skip to UDE end");
						}
					}
					else
					{
                        Messages.msg("Markup : UDE read more than the specified data");
                        throw new com.melsanor.markupbean.MarkupIOException("Error in UDE read");
					}
				}
			}

			Messages.debugMsg(50, "tail pos = " + Long.toHexString(in.getFilePointer()));

			boolean attributesRead = false;
			try
			{
				// IO errors become MarkupIOException; a false result ends the record with false,
				// without reading a child count or skipping to the record end.
				attributesRead = attributes.readAttributes(in);
			}
			catch (IOException ex)
			{
				Messages.debugMsg("Error while reading entity attributes", ex);
				throw new com.melsanor.markupbean.MarkupIOException("Error in UDE read");
			}

			if (!attributesRead)
			{
				return false;
			}

			// A 2-byte child count follows the attributes; a negative count zeroes entityCount and
			// then throws.
			entityCount = in.readShort();
			if (entityCount < 0)
			{
				Messages.msg("Markup : invalid child entity count " + entityCount);
				entityCount = 0;
				throw new com.melsanor.markupbean.MarkupIOException("Invalid child entity count");
			}
		}

		else
		{
			// unknown entry...
			Messages.error("Unrecognized entity type = " + header.type);
			entityCount = 0;
		}

		// now read any child entities
		int validChildCount = 0;
		// When the entity is null, entityCount is not read but set to 0, so a reused reader reads
		// no children for it.
		children = new MarkupEntityReader[entityCount];
		// Each child is read by a new reader with the same version and spec from the current
		// position. A child that is invalid or returns false is logged and dropped, but a child's
		// exceptions still propagate to the parent.
		for (int i = 0; i < entityCount; i++)
		{
			// read a child in
			MarkupEntityReader reader = new MarkupEntityReader();
			reader.readEntity(in, fileListVersion, entitySpec);
			if (reader.isValid())
			{
				// Valid children are packed at the front, so the array has no gaps.
				children[validChildCount++] = reader;
			}
			else
			{
				Messages.error("Reading invalid Markup entity = " + reader.getEntity());
			}
		}
		// For example, 3 children with the second invalid leave an array of 2 and an entityCount
		// of 2.
		if(validChildCount < entityCount)
		{
			// truncate array to remove invalid entities
			MarkupEntityReader[] cnew = new MarkupEntityReader[validChildCount];
			System.arraycopy(children,0,cnew,0,validChildCount);
			children = cnew;
			entityCount = validChildCount;
		}
		

        //
        // skip any remaining bytes of this entity
        //
		long pos_;
		pos_ = in.getFilePointer();
		Messages.debugMsg(50, "pos = 0x" + Long.toHexString(pos_));
		// The record end includes all children; for example, start 0x200, size 0x80 and position
		// 0x260 skip 0x20 bytes, while any position past 0x280 throws.
		long skipped = headerStart + header.size - in.getFilePointer();
		Messages.debugMsg(50, "skipping " + skipped + " bytes");
		if (skipped < 0)
		{
			Messages.msg("read entity bytes greater than size for " + entity);
			throw new com.melsanor.markupbean.MarkupIOException("Entity read too much data");
		}
		in.skip(skipped);

		if( entity != null)
		{
			UDEDesigner uded = entity.getUDEDesigner();
			// Designers that take extra attributes receive the metafile bytes and bounding box
			// only after the whole record, children included, has been read.
			if(uded instanceof UDEExtraAttributes)
			{
				Messages.debugMsg(50,"Setting extra attributes in UDE");
				UDEExtraAttributes udeEA = (UDEExtraAttributes)uded;

				udeEA.setUdeMetafileData(getMetafileData());
				udeEA.setUdeBBox(getBoundingBox());
			}
		}

		return true;
	} // end of readEntity()


	///////////////////////////////////////////////////////////////////////////////
	//	Entity record
	///////////////////////////////////////////////////////////////////////////////
	public MarkupEntityImpl getEntity()
	{
		return entity;
	}


	boolean isValid()
	{
		// readEntity relies on this to drop children: a reader is valid only when it built an
		// entity and that entity reports itself valid.
		MarkupEntityImpl entity = getEntity();

		return (entity != null && entity.isValid());
	}



	///////////////////////////////////////////////////////////////////////////////
	//	Attribute access
	///////////////////////////////////////////////////////////////////////////////
	public double getOffset()
	{
		// Each accessor below returns a field of the attribute block read most recently; the block
		// is reset at the start of the next readEntity.
		return attributes.scale;
	}


	public String getLabel()
	{
		return attributes.primaryText;
	}


	public long getSequenceNumber()
	{
		return attributes.timestampMillis;
	}


	public String getText()
	{
		return attributes.secondaryText;
	}


	public int getArrowStart()
	{
		return attributes.arrowStart;
	}


	public int getArrowEnd()
	{
		return attributes.arrowEnd;
	}


	public double getArrowSize()
	{
		// buildGraphicSpec passes this same value to setArrowSize.
		return attributes.textRotation;
	}


	public PAN_CtlPoint getFontSize()
	{
		// buildGraphicSpec uses this point's x as the font width and its y as the font height.
		return attributes.anchorPoint;
	}


	/**
	 * buildGraphicSpec passes offsetX and offsetY as the text width and height.
	 */
	public double getTextWidth()
	{
		return attributes.offsetX;
	}


	public double getTextHeight()
	{
		return attributes.offsetY;
	}


	public int getStyle()
	{
		return attributes.entityIndex;
	}


	public double getWorldToClientScale()
	{
		return attributes.scaleFactor;
	}


	public ViewState getViewState()
	{
		return attributes.viewState;
	}


	public GenericAttribute[] getCustomAttributes()
	{
		return attributes.getGenericAttributes();
	}


	public Hashtable getProperties()
	{
		return attributes.userData;
	}


	/**
	 * Sets the actual graphic factors for an entity, given a markup.
	 * A color reference is translated to a RGB value.
	 *
	 * @param markup the markup this entity is part of
	 */
	public MarkupGraphicSpec buildGraphicSpec(MarkupDocument markup)
	{
		// An existing spec on the entity is reused, so the setters below change the entity's own
		// spec in place. An entity must already have been read.
		MarkupGraphicSpec gfx = entity.getEntitySpec();
		if (gfx == null)
		{
			gfx = new MarkupGraphicSpec();
		}

		// An explicit header color wins; otherwise colorIndex -1 and -2 select the null and
		// inverse codes, and any other index is resolved through markup.getColor.
		if (header.color == null)
		{
			if (header.colorIndex == -1)
			{
				// set a null color
				gfx.setColor(ColorCodes.NULL_COLOR);
			}

			else if (header.colorIndex == -2)
			{
				// set inverse gfx
				gfx.setColor(ColorCodes.INVERSE_COLOR);
			}

			else
			{
				gfx.setColor(markup.getColor(header.colorIndex));
			}
		}
		else
		{
			gfx.setColor(header.color);
		}

		gfx.setLineType(attributes.penStyle);

		// Positive widths are kept and marked not absolute; widths from -1 to 0 become 0 and are
		// marked absolute; widths below -1 become their absolute value and are marked absolute.
		// For example, 2.5 stays 2.5 not absolute, -0.5 becomes 0 absolute, and -3 becomes 3
		// absolute.
		double penwidth = attributes.penWidth;
		boolean size = true;
		if (penwidth > 0.0)
		{
			size = false;
		}
		else
		{
			if (penwidth >= -1.0)
			{
				// no size
				penwidth = 0.0;
			}
			else
			{
				// abs size
				penwidth = -penwidth;
			}
		}
		gfx.setLineWidth(penwidth);
		gfx.setLineWidthAbsolute(size);

		if(attributes.anchorPoint != null) // Make sure there is an anchorPoint
		{
			CFont font = gfx.getFont();
			
			if(font != null)
			{
				// The font is rebuilt only when its height is within 1 of anchorPoint.y and its
				// width is 0 or within 1 of anchorPoint.x. For example, a 12 by 0 font with anchor
				// (11.6, 12.4) becomes 11.6 wide by 12.4 high, while a height of 10 keeps the
				// font.
				if (
					Math.abs(font.getHeight() - attributes.anchorPoint.y) < 1 // font is same as anchorPoint?
					&&
					(font.getWidth() == 0 || Math.abs(font.getWidth() - attributes.anchorPoint.x) < 1 )// font is same as anchorPoint
					)									
				{
					gfx.setFont(Graphics2DFactory.createFont(font.getName(),font.getExtendedStyle(),attributes.anchorPoint.x,attributes.anchorPoint.y));
				}
			}							
		}				

        gfx.setArrowSize(attributes.textRotation);
        gfx.setTextWidth(attributes.offsetX);
        gfx.setTextHeight(attributes.offsetY);

        gfx.setWorldToClientScale(attributes.scaleFactor);

        //found from header flags
		gfx.setLineWidthZoomable((header.flags & 0x0200) != 0);

        // Bit 0x0400 sets line style zoomable independently of bit 0x0200, so flags 0x0600 set
        // both.
        gfx.setLineStyleZoomable((header.flags & 0x0400) != 0);

		gfx.setFillType(attributes.fillType);

		if (attributes.fillType >= 0)
		{
			gfx.setFillType(attributes.fillType);
		}

		gfx.setArrowStart(attributes.arrowStart);
		gfx.setArrowEnd(attributes.arrowEnd);

		// the rest of the ones
		switch (attributes.fillColor)
		{
			case -1:
				gfx.setFillColor(ColorCodes.NULL_COLOR);
				break; // null

			case -2:
				gfx.setFillColor(ColorCodes.INVERSE_COLOR);
				break;

            case -3: 
                gfx.setFillColor(ColorCodes.TRANSPARENT_COLOR);
                break; // transparent

			default:
				gfx.setFillColor(new Color(Util.winToJRGB((attributes.fillColor))));
				break;

		}

		gfx.setBoundingBoxVisible(attributes.textBoxVisible);

		// if a leader alignment was set then override the default
		if (attributes.leaderAlignment != -1)
		{
			gfx.setLeaderAlignment(attributes.leaderAlignment);
		}
		
		gfx.setFlip(attributes.entityFlip);

		// A world font scale of 0 leaves the spec's current value unchanged.
		if (attributes.worldFontScale != 0)
		{
			gfx.setWorldFontScale(attributes.worldFontScale);
		}

		return gfx;
	}


	///////////////////////////////////////////////////////////////////////////////
	//	Item access
	///////////////////////////////////////////////////////////////////////////////
	public int getEntityKind()
	{
		return header.layer;
	}


	public int getHeaderFlags()
	{
		return header.page;
	}


	/**
	 * The same bytes and bounding box are also given to designers that take extra attributes at
	 * the end of readEntity.
	 */
	public byte[] getMetafileData()
	{
		return attributes.metafile;
	}


	public PAN_CtlRange getBoundingBox()
	{
		return attributes.bbox;
	}


	///////////////////////////////////////////////////////////////////////////////
	//	Cleanup
	///////////////////////////////////////////////////////////////////////////////
	public void reset()
	{
		// Calls only the debug print methods of the header and attributes; the attributes
		// themselves are reset by the next readEntity.
		header.printDebug();
		attributes.printDebug();
	}

}// end of class
