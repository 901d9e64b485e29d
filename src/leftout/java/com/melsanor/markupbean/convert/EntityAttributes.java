/*
 * Decodes the attribute block that follows an entity record. The block is a run of items, each a
 * short key, a short length and that many payload bytes, ending with a zero key. readAttributes
 * sends each known key to a public field, joins repeated metafile chunks, stores user data by key
 * and keeps unknown keys as raw GenericAttribute entries. After every item it checks that exactly
 * the declared length was consumed, which keeps the stream aligned. Reading only assigns fields
 * whose key appears, so call reset between entities when reusing one instance.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.StringCodec;
import com.melsanor.util.Messages;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

public class EntityAttributes implements MarkupConstants {
	/**
	 * -1, null or 0 mark an attribute that was not read; readAttributes never clears these itself.
	 */
	public int penStyle = -1;
	public double penWidth = -1;
	public int fillType = -1;
	public int fillColor = -1;
	public int arrowStart = -1;
	public int arrowEnd = -1;
	public PAN_CtlRange bbox = null;
	public byte[] metafile = null;
	public double scale = 0;
	public String primaryText = null;
	public String secondaryText = null;
	public long timestampMillis = 0;
	public ViewState viewState = null;
	public PAN_CtlPoint anchorPoint = null;
	public double textRotation = -7.2;
	public double scaleFactor = 1.0;
	public double offsetX = 0, offsetY = 0;
	public int entityIndex = -1;
	public boolean textBoxVisible = true;
	public int leaderAlignment = -1;
	public int entityFlip = 0;
	public double worldFontScale = 0;
	public final Vector genericAttributes = new Vector();
	/**
	 * Maps each user-data key string to its raw bytes; a repeated key replaces the earlier bytes.
	 */
	public final Hashtable userData = new Hashtable();

	/**
	 * Every value goes back to its initial one, so nothing carries over from the previous entity.
	 */
	public void reset() {
		penStyle = -1;
		penWidth = -1;
		fillType = -1;
		fillColor = -1;
		arrowStart = -1;
		arrowEnd = -1;
		bbox = null;
		metafile = null;
		scale = 0;
		primaryText = null;
		secondaryText = null;
		timestampMillis = 0;
		viewState = null;
		anchorPoint = null;
		textRotation = -7.2;
		scaleFactor = 1.0;
		offsetX = 0;
		offsetY = 0;
		entityIndex = -1;
		textBoxVisible = true;
		leaderAlignment = -1;
		entityFlip = 0;
		worldFontScale = 0;
		genericAttributes.removeAllElements();
		userData.clear();
	}

	/**
	 * Returns true whenever it returns at all; every format problem is thrown as an IOException.
	 * The length is a signed short, so one item carries at most 32767 payload bytes.
	 */
	public boolean readAttributes(ConvertedInputStream input) throws IOException {
		short key;
		int len;
		long fillOrigPos;
		byte[] b;
		ViewState2D viewState2D;
		ViewState3D viewState3D;

reading:
		while (true) {
			key = input.readShort();
			Messages.debugMsg(DEBUG_LEVEL, "reading key :" + key);
			// A zero key ends the block and has no length field after it.
			if (key == ATTR_TERMINATOR){
				break reading;
			}
			len = input.readShort();
			if (len < 0) {
				Messages.error("Problem with attributes, corrupted file ?");
				throw new IOException("invalid attribute length: " + len);
			}
			// Payload start, used by the user-data bound check and by the length check after the
			// switch.
			fillOrigPos = input.getFilePointer();
			Messages.debugMsg(DEBUG_LEVEL, "len = " + len + " pos = 0x" + Long.toHexString(fillOrigPos));
			switch (key) {
				case ATTR_PEN_WIDTH:
					penWidth = input.readDouble();
					break;
				case ATTR_FILL_TYPE:
					fillType = input.readShort();
					// Values outside 0..2 become 0, e.g. a stored 5 reads as 0.
					if (fillType < 0 || fillType > 2){
						fillType = 0;
					}
					break;
				case ATTR_FILL_COLOR:
					fillColor = input.readInt();
					break;
				case ATTR_ARROW_START:
					arrowStart = input.readShort();
					break;
				case ATTR_ARROW_END:
					arrowEnd = input.readShort();
					break;
				case ATTR_BBOX:
					bbox = new PAN_CtlRange(input.readPoint(), input.readPoint());
					break;
				case ATTR_METAFILE:
					// Repeated metafile items are joined: a 100-byte item then a 50-byte one give
					// a 150-byte array, with the second chunk read at index 100.
					int index = 0;
					if (metafile == null) {
						metafile = new byte[len];
					} else {
						b = new byte[len + metafile.length];
						index = metafile.length;
						System.arraycopy(metafile, 0, b, 0, index);
						metafile = b;
					}
					input.readFully(metafile, index, len);
					break;
				case ATTR_SCALE:
					scale = input.readDouble();
					break;
				case ATTR_TEXT:
					primaryText = null;
					b = new byte[len];
					input.readFully(b);
					primaryText = StringCodec.decode(b, true);
					break;
				case ATTR_TIMESTAMP:
					// Seconds are widened to long before multiplying, so 2,000,000,000 s becomes
					// 2,000,000,000,000 ms instead of wrapping in int arithmetic.
					timestampMillis = (1000 * (long)input.readInt());
					break;
				case ATTR_DESCRIPTION:
					secondaryText = null;
					b = new byte[len];
					input.readFully(b);
					secondaryText = StringCodec.decode(b, true);
					break;
				case ATTR_VIEW_2D:
					viewState2D = new ViewState2D(
							new PAN_CtlRange(input.readPoint(), input.readPoint()));
					viewState2D.setRotationAngle(input.readDouble());
					viewState2D.setFlip(input.readInt());
					viewState2D.setMarkupRotationAngle(input.readDouble());
					viewState2D.setMarkupFlip(input.readInt());
					viewState = viewState2D;
					break;
				case ATTR_VIEW_3D:
					viewState3D = new ViewState3D(new PAN_CtlRange(input.readPoint(), input.readPoint()));
					double[] matrix = new double[16];
					for (int i = 0; i < 16; i++) {
						matrix[i] = input.readDouble();
					}
					viewState3D.setModelTransform(new HMatrix(matrix));
					viewState3D.setCameraPosition(input.readPoint());
					viewState3D.setCameraTargetPosition(input.readPoint());
					viewState3D.setCameraUpDirection(input.readPoint());
					viewState = viewState3D;
					break;
				case ATTR_USER_DATA:{
					// The application id is read only to advance the stream. A key whose length
					// prefix is below 1 comes back null, and Hashtable.put throws
					// NullPointerException for a null key.
					String appid = readString(input, /*decodeFlag*/ true, /*lengthPrefixed*/ true);
					String key1 = readString(input, /*decodeFlag*/ true, /*lengthPrefixed*/ true);
					int dataLen = input.readInt();
					Messages.debugMsg("Reading Entity User Data key = " + key1 + ", appid = " + appid + ", len = " + dataLen);
					// The data must fit in the rest of the item: with len 40 and 17 bytes already
					// taken by the strings and the count, at most 23 are allowed.
					if (dataLen < 0 || dataLen > len - (input.getFilePointer() - fillOrigPos)) {
						Messages.error("Problem with attributes, corrupted file ?");
						throw new IOException("user data length does not fit in attribute length");
					}
					byte[] data = new byte[dataLen];
					input.readFully(data);
					userData.put(key1, data);
					break;
				}
				case ATTR_SCALE_FACTOR:
					// The stored value is inverted, e.g. 4.0 gives 0.25; a stored 0 gives Infinity
					// under double division.
					scaleFactor = 1 / input.readDouble();
					break;
				case ATTR_POINT:
					// An 8-byte item is a single double taken as text rotation; any other length
					// reads two doubles as the anchor, so only a 16-byte item then passes the
					// length check.
					if(len==8) {
						textRotation = input.readDouble();
						break;
					}
					anchorPoint = new PAN_CtlPoint(12.0, 0.0);
					anchorPoint.x = input.readDouble();
					anchorPoint.y = input.readDouble();
					break;
				case ATTR_TEXT_ANGLE:
					textRotation = input.readDouble();
					break;
				case ATTR_ENTITY_INDEX:
					entityIndex = input.readShort();
					break;
				case ATTR_PEN_STYLE:
					penStyle = input.readShort();
					break;
				case ATTR_OFFSET:
					offsetX = input.readDouble();
					offsetY = input.readDouble();
					break;
				case ATTR_TEXTBOX_VISIBLE:
					textBoxVisible = input.readShort() != 0;
					break;
				case ATTR_LEADER_ALIGNMENT:
					leaderAlignment = input.readShort();
					break;
				case ATTR_ENTITY_FLIP:
					entityFlip = input.readShort();
					break;
				case ATTR_WORLD_FONT_SCALE:
					worldFontScale = input.readDouble();
					break;
				default:
					// Keys without a case keep their key and payload bytes in genericAttributes,
					// in stream order.
					Messages.debugMsg("skip key = " + Integer.toHexString(key));
					b = new byte[len];
					input.readFully(b);

					GenericAttribute genericAttr = new GenericAttribute(key, b);
					genericAttributes.addElement(genericAttr);
					Messages.debugMsg("<<<<< Read generic attribute >>>>" + genericAttr);
					break;
			}

			// Each item must consume exactly len bytes, e.g. a pen-width item declared with length
			// 4 fails here because readDouble took 8.
			if (len != input.getFilePointer() - fillOrigPos) {
				Messages.error("Problem with attributes, corrupted file ?");
				throw new IOException("attribute length does not correspond to read length");
			}
		}
		return true;
	}

	/**
	 * With a length prefix, a count below 1 returns null after reading only the short. Otherwise
	 * bytes are read up to and including a zero byte, and that zero is passed to decode too.
	 */
	public static String readString(ConvertedInputStream input, boolean decode, boolean lengthPrefixed) throws IOException {
		int len;
		if (lengthPrefixed) {
			len = input.readShort();
			if( len < 1 ) {
				return null;
			}
			byte[] bb = new byte[len];
			input.readFully(bb);
			return StringCodec.decode(bb, decode);
		}
		// The buffer grows by 0x200 when it fills: after 512 non-zero bytes it becomes 1024 long
		// with the old bytes copied.
		int growLen = 0x200;
		int endIndex = -1;
		byte[] b = new byte[growLen];
		byte sb;
		do {
			sb = input.readByte();
			b[++endIndex] = sb;
			if( sb == 0 ) {
				break;
			}
			if( endIndex == b.length-1 ) {
				byte[] bb = new byte[endIndex + 1 + growLen];
				for (int i = 0; i <= endIndex; i++) {
					bb[i] = b[i];
				}
				b = bb;
			}
		} while( true );
		// A zero as the first byte returns null; bytes A, B, 0 give endIndex 2 and a three-byte
		// array.
		if (endIndex == 0) {
			return null;
		}
		byte[] bb = new byte[endIndex+1];
		for (int i = 0; i < bb.length; i++) {
			bb[i] = b[i];
		}
		return StringCodec.decode(bb, decode);
	}

	/**
	 * Returns null rather than an empty array when none were read; the array is new but shares its
	 * elements with the vector.
	 */
	public GenericAttribute[] getGenericAttributes(){
		if(genericAttributes.size() > 0){
			GenericAttribute[] arr = new GenericAttribute[genericAttributes.size()];
			genericAttributes.copyInto(arr);
			return arr;
		} else {
			return null;
		}
	}

	public void printDebug() {
		Messages.debugMsg("pen_style   = " + penStyle);
		Messages.debugMsg("pen_width   = " + penWidth);
		Messages.debugMsg("fill_type   = " + fillType);
		Messages.debugMsg("fill_color  = " + fillColor);
		Messages.debugMsg("arrow_start = " + arrowStart);
		Messages.debugMsg("arrow_end   = " + arrowEnd);
		Messages.debugMsg("entity_index= " + entityIndex);
		Messages.debugMsg("bbox        = " + bbox);
		Messages.debugMsg("metafile    = " + metafile);
		Messages.debugMsg("isTextBoxVisible = " + textBoxVisible);
		Messages.debugMsg("leaderAlignment = " + leaderAlignment);
		Messages.debugMsg("entityFlip   = " + entityFlip);
		Messages.debugMsg("worldFontScale   = " + worldFontScale);
		if (metafile != null) {
			Messages.debugMsg("metafile len = " + metafile.length);
		}
	}
}
