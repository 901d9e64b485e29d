package com.melsanor.cmf.model;

import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.StringTokenizer;

/**
 * A transparency mask record, with an optional mask function.
 */
public class TransparencyMask extends ModelRecord {
  
	private int sourceId;
	private MaskFunction function;
	private int trailer;

  /**
   * Constructs an empty TransparencyMask.
   */
	public TransparencyMask() {
		super();
		sourceId = -1;
		function = null;
		trailer = -1;
	}

	/**
	 * Returns the sourceId.
	 * 
	 * @return the sourceId.
	 */
	public int getSourceId() {
		return sourceId;
	}

	/**
	 * Returns the function.
	 * 
	 * @return the function.
	 */
	public MaskFunction getFunction() {
		return function;
	}

	/**
	 * Returns the trailer.
	 * 
	 * @return the trailer.
	 */
	public int getTrailer() {
		return trailer;
	}

	@Override
	public void readBody(DataInput in) throws IOException {
		sourceId = in.readInt();

		// Only bit 0 of this byte tells whether a mask function follows; the other bits are
		// ignored.
		byte check = in.readByte();
		if ((check & 1) != 0) {
			readFunction(in);
		}

		trailer = in.readInt();
	}

	/**
	 * The function byte holds the kind in its low 7 bits and the colour mode in bit 7. An unknown
	 * kind leaves function null and reads nothing further, so any data belonging to that function
	 * is left in the stream to be taken as the trailer.
	 */
	public void readFunction(DataInput in) throws IOException {
		int check = in.readUnsignedByte();

		function = null;

		switch (check & 127) {
			case 0:
				// check is unsigned here, so check >> 7 is 0 or 1.
				function = new IdentityMask(check >> 7);
				break;
			case 2:
				function = new PowerCurveMask(check >> 7);
				break;
			case 4:
				function = new PostScriptMask(check >> 7);
				break;
			default:
				break;
		}

		if ( function == null ) {
			return;
		}

		function.readFrom(in);
	}

	@Override
	public void writeTo(DataOutput out) throws IOException {
		out.writeInt(sourceId);

		// A null function is written as a 0 presence byte with nothing after it.
		boolean present = function != null;
		byte check = (byte)(present ? 1 : 0);
		out.writeByte(check);

		if (present) {
			function.writeTo(out);
		}

		out.writeInt(trailer);
	}

	@Override
	public void readFrom(DataInput in) throws IOException {
		readBody(in);
	}

	/**
	 * Returns the type code for this record.
	 * 
	 * @return the type code (-1).
	 */
	public static int getTypeCode() {
		return -1;
	}

	@Override
	public String toString() {
		return "Transparency Mask";
	}

	/**
	 * A mask given by a formula of the form "c exch sub".
	 */
	private static class PostScriptMask extends MaskFunction {
		private String source;
		private final static String DELIMITERS = " {}";

		private double constant;

		private boolean validFormula = false;

		private PostScriptMask(int colorMode) {
			super(colorMode);
		}

		@Override
		public double evaluate(int[] rgba) {
			// An unparsed formula falls back to the plain sample value.
			return validFormula ? constant - sampleValue(rgba) : sampleValue(rgba);	
		}

		@Override
		public int getKind() {
			return MaskFunction.KIND_POSTSCRIPT;
		}

		@Override
		protected void writeTo(DataOutput out) throws IOException {
			super.writeTo(out);
			// Each character is written as one byte, and source is null if readFrom read a count
			// of 0 or less, so that mask is written with a count of 0.
			String text = (source == null) ? "" : source;
			out.writeInt(text.length());
			for (int i = 0; i < text.length(); i++) {
				out.writeByte((byte)text.charAt(i));
			}
		}

		@Override
		protected void readFrom(DataInput in) throws IOException {
			// A count of zero or less leaves source null and validFormula false.
			int count = in.readInt();
			if (count > 0) {
				ByteArrayOutputStream bytes = new ByteArrayOutputStream();
				for (int i = 0; i < count; i++) {
					bytes.write(in.readUnsignedByte());
				}
				// The bytes are decoded with the platform default charset.
				source = new String(bytes.toByteArray());
				validFormula = parseFormula();
			}
		}
		
		/**
		 * Accepts only a number followed by "exch" and "sub", in any letter case, ignoring spaces
		 * and braces, so "{1 exch sub}" gives constant 1. Tokens after the third are ignored.
		 */
		private boolean parseFormula( ) {
			if (source != null) {
				StringTokenizer tokens = new StringTokenizer(source, DELIMITERS);
				
				String[] strings = new String[3];
				int i = 0;
				while ((i < 3) && (tokens.hasMoreTokens())) {
					strings[i++] = tokens.nextToken();	
				}
				
				if ((strings[0] != null) && (strings[1] != null) && strings[1].equalsIgnoreCase("exch") && (strings[2] != null) && strings[2].equalsIgnoreCase("sub")) {
					try {
						constant = Double.parseDouble(strings[0]);
						return true;
					}
					catch (NumberFormatException ex) {
						return false;
					}
				}
			}
			
			return false;
		}
	}

	/**
	 * A mask using a power curve.
	 */
	private static class PowerCurveMask extends MaskFunction {
		private double minValue = 0.0;
		private double maxValue = 0.0;

		private double gamma = 0.0;

		private PowerCurveMask(int colorMode) {
			super(colorMode);
		}

		@Override
		public double evaluate(int[] rgba) {
			double sampleValue = sampleValue(rgba);
			// With minValue 0.2, maxValue 1.0, gamma 2 and a sample of 0.5, the result is 0.2 +
			// 0.25 * 0.8 = 0.4.
			return minValue + Math.pow(sampleValue, gamma) * (maxValue - minValue);
		}

		@Override
		public int getKind() {
			return MaskFunction.KIND_POWER;
		}

		@Override
		protected void writeTo(DataOutput out) throws IOException {
			super.writeTo(out);
			out.writeDouble(minValue);
			out.writeDouble(maxValue);
			out.writeDouble(gamma);
		}

		@Override
		protected void readFrom(DataInput in) throws IOException {
			minValue = in.readDouble();
			maxValue = in.readDouble();
			gamma = in.readDouble();
		}
	}

	/**
	 * An identity mask.
	 */
	private static class IdentityMask extends MaskFunction {
		private IdentityMask(int colorMode) {
			super(colorMode);
		}

		@Override
		public double evaluate(int[] rgba) {
			return sampleValue(rgba);
		}

		@Override
		public int getKind() {
			return MaskFunction.KIND_IDENTITY;
		}

		@Override
		protected void writeTo(DataOutput out) throws IOException {
			super.writeTo(out);
		}

		/**
		 * An identity mask carries no data beyond the kind byte.
		 */
		@Override
		protected void readFrom(DataInput in) throws IOException {
		}
	}
  
	/**
	 * This represents a mask value function.
	 */
	public static abstract class MaskFunction {
		/** Samples are taken from the alpha channel. */
		public static final int MODE_ALPHA = 0;			

		/** Samples are taken as luminance of the RGB values. */
		public static final int MODE_GRAY = 1;

		/**
		 * The kind codes match the values readFunction accepts: 0, 2 and 4.
		 */
		public static final int KIND_IDENTITY = 0;
		public static final int KIND_B = 1;
		public static final int KIND_POWER = 2;
		public static final int KIND_D = 3;
		public static final int KIND_POSTSCRIPT = 4;

		private byte colorMode = 0;

		/**
		 * Constructs a MaskFunction. MaskFunction is an abstract class, so the constructor is only subcalled by derived
		 * classes.
		 * 
		 * @param colorMode the mode to use; values of 2 or more are ignored.
		 */
		private MaskFunction(int colorMode) {
			super();

			// A mode of 2 or more leaves colorMode at 0 (alpha); this keeps bit 7 of the byte
			// written by writeTo to a single bit.
			if (colorMode < 2) {
				this.colorMode = (byte)colorMode;
			}
		}
		
		/**
		 * Evaluates the alpha mask.
		 * 
		 * @return the mask value.
		 */
		public abstract double evaluate(int[] rgba);

		/**
		 * Returns the mask-function type code.
		 * 
		 * @return the mask-function type code.
		 */
		public abstract int getKind();

		/**
		 * Returns the colorMode.
		 * 
		 * @return the colorMode.
		 */
		public byte getColorMode() {
			return colorMode;
		}

		/**
		 * Reads the fields.
		 * 
		 * @param in the stream to read.
		 * @throws IOException if reading fails.
		 */
		protected abstract void readFrom(DataInput in) throws IOException;

		/**
		 * Writes the fields.
		 * 
		 * @param out the stream to write.
		 * @throws IOException if writing fails.
		 */
		protected void writeTo(DataOutput out) throws IOException {
			// Packs the kind into the low 7 bits and the mode into bit 7, the layout readFunction
			// decodes.
			out.writeByte(getKind() | colorMode << 7); 
		}
		
		/**
		 * Returns a luminance value.
		 * 
		 * @param rgba the input values, each in the range 0 to 255.
		 * @return a value from 0.0 to 1.0.
		 */
		protected static double luminance(int[] rgba) {			
			// Weights 0.3, 0.59 and 0.11 add to 1.0, so white (255, 255, 255) gives 1.0.
			return (rgba[0] * 0.3 + rgba[1] * 0.59 + rgba[2] * 0.11) / 255;
		}

		/**
		 * Returns a sample value.
		 * 
		 * @param rgba the input values.
		 * @return a value from 0.0 to 1.0.
		 */
		protected double sampleValue(int[] rgba) {
			double sampleValue;

			if (getColorMode() == MODE_ALPHA) {
				sampleValue = rgba[3] / 255.0;
			}
			else {
				sampleValue = MaskFunction.luminance(rgba);
			}

			return sampleValue;
		}
	}
}
