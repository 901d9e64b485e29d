/*
 * Holds a logical font record: height, width, escapement, orientation, weight, eight style bytes
 * and a 32-byte zero-terminated face name. read and write move it to and from a stream as five
 * 16-bit values and then raw bytes, 50 bytes in the fixed layout. createFont turns the record into
 * a CFont, mapping the face name to an installed or aliased font, and copyFromFont fills it back
 * from a CFont. Liberation Sans availability is checked once at class load; other names are
 * checked on each call.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.graphics2d.CFont;
import com.melsanor.graphics2d.Graphics2DFactory;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.io.StringDecoder;
import com.melsanor.util.Messages;

import java.io.DataInput;
import java.io.IOException;

public class LogFont implements MarkupConstants {
	private static final int PITCH_DEFAULT = 0;
	private static final int PITCH_FIXED = 1;
	private static final int PITCH_VARIABLE = 2;

	private static final int FAMILY_DONTCARE = 0;
	private static final int FAMILY_ROMAN = 1 << 4;
	private static final int FAMILY_SWISS = 2 << 4;
	private static final int FAMILY_MODERN = 3 << 4;
	private static final int FAMILY_SCRIPT = 4 << 4;
	private static final int FAMILY_DECORATIVE = 5 << 4;

	private static final int PITCH_MASK = 0x0f;
	private static final int FAMILY_MASK = 0xf0;

	int height = 0;
	int width = 0;
	protected int escapement = 0;
	protected int orientation = 0;
	int weight = 0;
	/**
	 * Indexed as in styleNames: 0 italic, 1 underline, 3 charset, 7 pitch and family.
	 */
	byte[] styleBytes = new byte[8];

	private String[] styleNames = {"italic", "underline", "strikeout", "charset", "outprecision", "clipprecision", "quality", "pitchandfamily"};

	static final String FONT_MONOSPACED = "Monospaced";
	static final String FONT_DIALOG = "Dialog";
	static final String FONT_DIALOG_INPUT = "DialogInput";
	byte[] faceName = new byte[32];

	private static Boolean liberationSansAvailable = new Boolean(isFontInstalled("Liberation Sans"));

	/**
	 * Pairs of Java name and face name; the first match wins, so Courier New maps to Monospaced,
	 * never DialogInput.
	 */
	static String[][] fontAliases = {
		{"SansSerif", "Arial"},
		{"Serif", "Times New Roman"},
		{"Dialog", "Arial"},
		{"Monospaced", "Courier New"},
		{"Monospaced", "Courier"},
		{"DialogInput", "Courier New"},
		{"DialogInput", "Courier"}
		};

	/* READ/WRITE */
	public boolean read(DataInput input) throws IOException {
		return read(input, false);
	}

	/**
	 * Height is read signed and the other four values unsigned (0..65535). When
	 * declaredNameLengthFirst is set, name bytes stop at the first zero or after 32, and bytes
	 * past the zero keep old contents. Forcing the last byte to zero drops the final character of
	 * an unterminated 32-byte name.
	 */
	public boolean read(DataInput input, boolean declaredNameLengthFirst) throws IOException {
		height = input.readShort(); 										// 2 bytes short height
		width = input.readUnsignedShort();									// 2 bytes short width
		escapement = input.readUnsignedShort();								// 2 bytes int escapement
		orientation = input.readUnsignedShort();							// 2 bytes int orientation
		weight = input.readUnsignedShort();									// 2 bytes short weight
		input.readFully(styleBytes);										// 8 x 1 byte short styleBytes
		if(declaredNameLengthFirst) {
			for (int i = 0; i < faceName.length; i++) {
				faceName[i] = input.readByte();								// lfFaceName[LF_FACESIZE]
				if (faceName[i] == 0)
					break;
			}
			faceName[faceName.length - 1] = 0;
		} else {
			input.readFully(faceName);										// 32 x 1 byte lfFaceName[LF_FACESIZE]
		}
		return true;
	}

	public boolean write(ConvertedOutputStream output) throws IOException {
		output.writeShort(height); 											// 2 bytes int height
		output.writeShort(width); 											// 2 bytes int width
		
		// Escapement and orientation are always written as 0, whatever the fields hold; the method
		// always returns false.
		output.writeShort(0); // Hard-coded escapement and orientation info
		output.writeShort(0);
		
		output.writeShort(weight); 											// 2 bytes int weight
		output.write(styleBytes); 											// 8 x 1 bytes int tyle
		output.write(faceName);												// 32 x 1 byte lfFaceName[LF_FACESIZE]
		return false;
	}

	/* OTHER METHODS */
	public PAN_CtlPoint getSize() {
		return new PAN_CtlPoint(width, height);
	}

	protected void setHeight(int height) {
		this.height = height;
	}

	/**
	 * Replace the font face name with an alias for Java, if necessary.
	 */
	public static String resolveFontName(String fontName) {
		// The checks run in order: installed name as given, then Arial or Helv to Liberation Sans
		// when that font exists, then the alias table, else the name unchanged; e.g. an
		// uninstalled Times New Roman gives Serif.
		if (isFontInstalled(fontName))
			return fontName;
		if ((fontName.equals("Arial") || fontName.equals("Helv")) && isLiberationSansAvailable())
			return "Liberation Sans";
		for (int i = 0; i < fontAliases.length; i++) {
			if (fontAliases[i][1].equals(fontName))
				return fontAliases[i][0];
		}
		return fontName;
	}

	private static boolean isLiberationSansAvailable() {
		return liberationSansAvailable.booleanValue();
	}

	private static boolean isFontInstalled(String fontName) {
		String[] fontList = Graphics2DFactory.getFontList();
		for (int i = 0; i < fontList.length; i++) {
			if (fontList[i].equals(fontName))
				return true;
		}
		return false;
	}

	public CFont createFont() {
		// Style bits are 1 bold, 2 italic and 4 underline; weight 700 with a nonzero italic byte
		// gives 3. Underline needs the byte to equal exactly 1.
		int style = 0;
		if (weight >= 700)
			style |= 1; // bold
		if (styleBytes[0] != 0)
			style |= 2; // italic
		if (styleBytes[1] == 1)
			style |= 4; // underline
		return Graphics2DFactory.createFont(resolveFontName(StringDecoder.decodeNullTerminated(faceName)), style, width, height);
	}

	public void copyFromFont(CFont font) {
		// Math.rint rounds halves to even, so 12.5 becomes 12. The name uses the platform default
		// charset and is cut to 31 bytes before the terminator; "Arial" fills bytes 0..4 and puts
		// the zero at 5.
		height = (short)Math.rint(font.getHeight());
		width = (short)Math.rint(font.getWidth());
		styleBytes[0] = (byte)(font.isItalic()?1:0);
		styleBytes[1] = (byte)(font.isUnderline()?1:0);
		weight = font.isBold()?700:400;
		byte[] fontName = font.getName().getBytes();
		int copyLen = Math.min(fontName.length, faceName.length);
		System.arraycopy(fontName, 0, faceName, 0, copyLen );
		int index = Math.min( faceName.length-1, copyLen );
		faceName[index] = 0;
	}

	public void printFaceName() {
		Messages.debugMsg(DEBUG_LEVEL, "facename = " + StringDecoder.decodeNullTerminated(faceName));
	}

	public String describePitchAndFamily() {
		// The low nibble gives the pitch and the high nibble the family, e.g. 0x22 gives variable,
		// swiss; unlisted values fall to the defaults.
		byte pitchAndFamily = styleBytes[7];
		String pitch;
		switch (pitchAndFamily & PITCH_MASK) {
			case PITCH_FIXED:
				pitch = "fixed";
				break;
			case PITCH_VARIABLE:
				pitch = "variable";
				break;
			default:
				pitch = "default";
				break;
		}
		String family;
		switch (pitchAndFamily & FAMILY_MASK) {
			case FAMILY_ROMAN:
				family = "roman";
				break;
			case FAMILY_SWISS:
				family = "swiss";
				break;
			case FAMILY_MODERN:
				family = "modern";
				break;
			case FAMILY_SCRIPT:
				family = "script";
				break;
			case FAMILY_DECORATIVE:
				family = "decorative";
				break;
			default:
			case FAMILY_DONTCARE:
				family = "don't care";
				break;
		}
		return "pitch: " + pitch + ", family: " + family;
	}
	
	
	public int getEscapement(){
		return escapement;
	}
	
	public int getOrientation(){
		return orientation;
	}
	
	public int getCharset(){	
		// The mask turns the signed byte into 0..255.
		return styleBytes[3] & 0xFF ;
	}
}
