/*
 * Decodes typed attribute values and key/value maps from a binary DataInput stream. Each value is
 * preceded by a type byte. readValue strips the high array flag, reads an int element count when
 * the flag was set, and then dispatches on the remaining code to primitive, string, color, point,
 * nested map or measurement readers. The map readers read an entry count, then a key and a type
 * byte for each entry, and call back into readValue, so maps can nest. Failures in readValue and
 * readAttributeMap are logged through Messages and give null or a partly filled map, while an
 * unknown type code throws IllegalArgumentException.
 */
package com.melsanor.geom3d;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.util.Measurement;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.ByteArrayOutputStream;
import java.io.DataInput;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Utility methods for working with attribute data.
 */
public class AttributeReader {
	
	/**
	 * Type codes as they appear in the stream; the letter codes from 0x44 to 0x55 mark measurement
	 * values, whose byte layout readNumericSpec picks through typeFromCode.
	 */
	private static final byte TYPE_NULL = 0x00;
	private static final byte TYPE_INT = 0x01;
	private static final byte TYPE_INT_ALT = 0x02;
	private static final byte TYPE_SHORT = 0x03;
	private static final byte TYPE_CODE_E = 0x04;
	private static final byte TYPE_INT_ALT2 = 0x05;
	private static final byte TYPE_INT_ALT3 = 0x06;
	private static final byte TYPE_SHORT_ALT = 0x07;
	private static final byte TYPE_BYTE = 0x08;
	private static final byte TYPE_DOUBLE = 0x09;
	private static final byte TYPE_FLOAT = 0x0A;
	private static final byte TYPE_BOOLEAN = 0x0B;
	private static final byte TYPE_BYTES_STRING = 0x0C;
	private static final byte TYPE_CHAR_ALT = 0x0D;
	private static final byte TYPE_STRING = 0x0E;
	private static final byte TYPE_POINT = 0x10;
	private static final byte TYPE_MAP = 0x11;
	private static final byte TYPE_OBJECT = 0x13;
	private static final byte TYPE_SIZED_MAP = 0x16;
	private static final byte TYPE_CODE_P = 0x50; // 'P' code
	private static final byte TYPE_CODE_D = 0x44; // 'D' code
	private static final byte TYPE_CODE_K = 0x4B; // 'K' code
	private static final byte TYPE_CODE_U = 0x55; // 'U' code
	private static final byte TYPE_CODE_S = 0x53; // 'S' code
	private static final byte TYPE_CODE_E2 = 0x45; // 'E' code
	private static final byte TYPE_CODE_F = 0x46; // 'F' code
	/**
	 * High bit of a type byte: when it is set, an int element count follows and the value is read
	 * as an array.
	 */
	private static final byte ARRAY_FLAG = (byte) 0x80; 

	
	private static boolean isArrayFlag( byte b ) {
		return ( b & ARRAY_FLAG ) != 0;
	}
	
	private static int readCount( DataInput in ) throws IOException {
		final int count = in.readInt();
		// Negative counts are rejected so the array and map loops never start from a corrupt size;
		// readValue turns this exception into a logged error and a null result.
		if ( count < 0 ) {
			throw new IOException( "Invalid count " + count );
		}
		return count;
	}
	
	private static byte[] readBytes( DataInput in, int len ) throws IOException {
		final ByteArrayOutputStream out = new ByteArrayOutputStream();
		final byte[] buf = new byte[8192];
		int remaining = len;
		// Copies in chunks of at most 8192 bytes, so the buffer stays the same size whatever the
		// length. Example: len 10000 reads 8192 bytes, then 1808. readFully throws EOFException if
		// the stream ends early.
		while ( remaining > 0 ) {
			final int n = Math.min( remaining, buf.length );
			in.readFully( buf, 0, n );
			out.write( buf, 0, n );
			remaining -= n;
		}
		return out.toByteArray();
	}
	
	private static Color readColor( DataInput in ) throws IOException {
		// The single int is an RGB value for java.awt.Color: bits 16-23 are red, 8-15 green and
		// 0-7 blue, with alpha fixed at 255.
		int red = in.readInt();
		return new Color( red );
	}
	
	public static String readString( DataInput in ) throws IOException {
		// The length counts chars, not bytes: each readChar consumes two bytes, so a 3-char string
		// takes 4 + 6 bytes.
		int nChars = readCount( in );
		StringBuffer sb = new StringBuffer();
		for ( int k = 0; k < nChars; k++ ) {
			char nextCh = in.readChar();
			sb.append( nextCh );
		}	
		return sb.toString();
	}
	
	private static byte typeFromCode( int code ) {
		// Maps a letter code to the internal type that decides which trailing bytes
		// readNumericSpec reads; any other code throws IllegalArgumentException.
		byte type;
		switch ( code ) {
			case TYPE_CODE_U:
				type = TYPE_SHORT_ALT;
				break;
			case TYPE_CODE_S:
				type = TYPE_INT_ALT2;
				break;
			case TYPE_CODE_P:
				type = TYPE_CODE_E;
				break;
			case TYPE_CODE_E2:
				type = TYPE_INT_ALT;
				break;
			case TYPE_CODE_K:
				type = TYPE_INT_ALT3;
				break;
			case TYPE_CODE_D:
				type = TYPE_SHORT;
				break;
			case TYPE_CODE_F:
				type = TYPE_INT;
				break;
			default:
				throw new IllegalArgumentException( "Type is not recognized " + code );
		}
		return type;
	}
	
	/**
	 * Reads a value of the given type.
	 * 
	 * @param bType byte representing a data type
	 * @param in The data input stream
	 * @return The value object
	 */
	public static Object readValue( byte bType, DataInput in ) {
		Object value = null;
		int count = 1; // not an array
		try {
			final boolean array = isArrayFlag( bType );
			if ( array ) {
				count = readCount( in );
			}
			// The compound assignment keeps bType a byte. Example: 0x89 becomes TYPE_DOUBLE here,
			// after an int count was read above, so the value is read as an array of doubles.
			bType &= ~ARRAY_FLAG;
			switch ( bType ) {
				case TYPE_DOUBLE:
					if ( array ) {
						final List daValues = new ArrayList();
						for(int i=0; i< count; i++) {							
							daValues.add( new Double(in.readDouble()) );
						}
						// Array results are boxed arrays such as Double[], not primitive arrays.
						value = daValues.toArray( new Double[daValues.size()] );
					} else {
						double dValue = in.readDouble();
						value = new Double( dValue );
					}
					break;
				case TYPE_INT:
				case TYPE_INT_ALT:
				case TYPE_INT_ALT2:
				case TYPE_INT_ALT3:
					if ( array ) {
						final List iaValues = new ArrayList();
						for(int i=0; i< count; i++) {							
							iaValues.add( new Integer(in.readInt()) );
						}
						value = iaValues.toArray( new Integer[iaValues.size()] );
					} else {
						int iValue = in.readInt();
						value = new Integer( iValue );
					}					
					break;
				case TYPE_SHORT:
				case TYPE_SHORT_ALT:
					if ( array ) {
						final List sarValues = new ArrayList();
						for(int i=0; i< count; i++) {							
							sarValues.add( new Short(in.readShort()) );
						}
						value = sarValues.toArray( new Short[sarValues.size()] );
					} else {
						short sValue = in.readShort();
						value = new Short( sValue );
					}				
					break;
				case TYPE_CHAR_ALT:
				case TYPE_CODE_E:
					if ( array ) {
						final List aCharacter = new ArrayList();
						for(int i=0; i< count; i++) {							
							aCharacter.add( new Character(in.readChar()) );
						}
						value = aCharacter.toArray( new Character[aCharacter.size()] );
					} else {
						char cValue = in.readChar();
						value = new Character( cValue );
					}					
					break;
				case TYPE_BYTE:
					if ( array ) {
						final List aByte = new ArrayList();
						for(int i=0; i< count; i++) {							
							aByte.add( new Byte((byte) in.readUnsignedByte()) );
						}
						value = aByte.toArray( new Byte[aByte.size()] );
					} else {
						byte bValue = (byte) in.readUnsignedByte();
						value = new Byte( bValue );
					}					
					break;
				case TYPE_STRING:
					if ( array ) {
						final List aString = new ArrayList();
						for(int i=0; i< count; i++) {							
							aString.add( readString( in ) );
						}
						value = aString.toArray( new String[aString.size()] );
					} else {
						value = readString( in );
					}	
					break;
				case TYPE_FLOAT:
					if ( array ) {
						final List aFloat = new ArrayList();
						for(int i=0; i< count; i++) {							
							aFloat.add( new Float( in.readFloat()) );
						}
						value = aFloat.toArray( new Float[aFloat.size()] );
					} else {
						float fValue = in.readFloat();
						value = new Float( fValue );
					}					
					break;
				case TYPE_MAP:
					value = readShortMap( in );
					break;
				// For a sized map the array count is used as the entry count; without the flag the
				// map holds exactly one entry.
				case TYPE_SIZED_MAP:
					if ( array ) {
						value = readCountedMap( in, count );
					} else {
						value = readCountedMap( in, 1 );
					}
					break;
				// Values of this type are read as Color values, one int each; arrays come back as
				// Object[].
				case TYPE_OBJECT:
					if ( array ) {
						final List aColor = new ArrayList();
						for(int i=0; i< count; i++) {							
							aColor.add( readColor( in ) );
						}
						value = aColor.toArray( new Object[aColor.size()] );
					} else {
						value = readColor( in );
					}
					break;					
				case TYPE_CODE_S:
				case TYPE_CODE_E2:
				case TYPE_CODE_F:
				case TYPE_CODE_K:
				case TYPE_CODE_P:
				case TYPE_CODE_U:
				case TYPE_CODE_D:				
					// Each element is a Measurement built by readNumericSpec, which reads a double
					// and then zero to two unsigned bytes, depending on the code.
					if ( array ) {
						final List aValues = new ArrayList();
						for(int i=0; i< count; i++) {							
							aValues.add( readNumericSpec( in, bType) );
						}
						value = aValues.toArray( new Object[aValues.size()] );
					} else {
						value = readNumericSpec( in, bType );
					}
					break;
				case TYPE_POINT:
					if ( array ) {
						final List p = new ArrayList();
						for(int i=0; i< count; i++) {							
							// Points are rounded as they are read; see roundToSevenDigits.
							p.add( roundPoint( readPoint( in )) );
						}
						value = p.toArray( new PAN_CtlPoint[p.size()] );
					} else {
						value = roundPoint( readPoint( in ) );
					}
					break;
				// TYPE_NULL consumes no bytes.
				case TYPE_NULL:
					// already set to null
					break;
				case TYPE_BYTES_STRING:
					if ( array ) {
						final List bsString = new ArrayList();
						for(int i=0; i< count; i++) {							
							bsString.add( readByteString( in ) );
						}
						value = bsString.toArray( new String[bsString.size()] );
					} else {
						// Same layout as readByteString: an int byte count, then that many bytes.
						final int len = readCount( in );
						final byte[] data = readBytes( in, len );
						value = new String( data ); // uses default encoding
					}
					break;
				case TYPE_BOOLEAN:
					if ( array ) {
						final List bField = new ArrayList();
						for(int i=0; i< count; i++) {							
							bField.add( new Boolean(in.readBoolean()) );
						}
						value = bField.toArray( new Boolean[bField.size()] );
					} else {
						boolean booleanValue = in.readBoolean();
						value = new Boolean( booleanValue );
					}
					break;
				default:
					throw new IllegalArgumentException( "Type is not recognized " + bType );
			}
		} catch ( IOException e ) {
			Messages.error( "Error when reading value from stream", e );
		}
		return value;
	}
	
	private static PAN_CtlPoint readPoint( DataInput in ) throws IOException {
		PAN_CtlPoint point = new PAN_CtlPoint();
		point.x = in.readDouble();
		point.y = in.readDouble();
		point.z = in.readDouble();		
		return point;
	}
	
	private static PAN_CtlPoint roundPoint( PAN_CtlPoint point ) {
		// Rounds x and y to seven decimal places; z is kept as read.
		point.x = roundToSevenDigits( point.x );
		point.y = roundToSevenDigits( point.y );
		return point;
	}
	
	private static double roundToSevenDigits( double d ) {
		// Example: d = 1.23456789 gives 12345678.9, rint gives 12345679, and dividing back gives
		// 1.2345679. The long cast limits this to values of |d| below about 9.2E11.
		return ( (  (long) Math.rint( 1E+7 * d ) ) / 1E+7 );
	}
	
	public static Map readAttributeMap( ConvertedInputStream in ) {
		Map map = null;
		try {
			// An int entry count comes first; zero or a negative count returns null rather than an
			// empty map.
			final int size = in.readInt();
			if ( size > 0 ) {
				map = new HashMap();
				for ( int k = 0; k < size; k++ ) {
					// Keys use the byte-string layout and values a type byte plus the value; an
					// entry is dropped if its key or value is null, which includes a value whose
					// read failed.
					String key = (String) readValue( TYPE_BYTES_STRING, in );					
					Object value = readValue( in.readByte(), in );
					if ( key != null && value != null ) {
						map.put( key, value );
					}
				}
			}
		} catch ( IOException e ) {
			Messages.error( "Failed to parse attribute data", e );
		}
		return map;
	}

	public static String readByteString( DataInput in ) throws IOException {
		final int len = readCount( in );
		final byte[] data = readBytes( in, len );
		return new String( data ); // uses default encoding
	}
	
	public static Map readShortMap( DataInput in ) throws IOException {
		Map map = null;
		// The count is a signed short, so there are at most 32767 entries; zero or a negative
		// count gives null.
		short nEntries = in.readShort();
		if ( nEntries > 0 ) {
			// A capacity of nEntries+1 with load factor 1.0 holds every entry without rehashing.
			map = new HashMap( nEntries + 1, 1.0f );
			for ( int k = 0; k < nEntries; k++ ) {
				String key = readByteString( in );				
				Object value = readValue( in.readByte(), in );
				// Null values are dropped; a repeated key keeps the later value.
				if ( value != null ) {
					map.put( key, value );
				}
			}
		}
		return map;
	}
	
	public static Map readCountedMap( DataInput in, int size ) throws IOException {
		Map map = null;
		if ( size > 0 ) {
			map = new HashMap();
			for ( int k = 0; k < size; k++ ) {
				// Unlike readShortMap, the keys here are char strings read by readString, and the
				// entry count comes from the caller.
				final String key = readString( in );				
				final Object value = readValue( in.readByte(), in );
				if ( value != null ) {
					map.put( key, value );
				}
			}
		}
		return map;
	}
	
	private static Measurement readNumericSpec( DataInput in, byte bType ) throws IOException {
		// Every spec starts with a double. After it, 'K' adds one sig byte; 'F', 'E' and 'D' add
		// one den byte; 'P' and 'U' add den and then exp; 'S' adds one exp byte. Fields that are
		// not read stay 0, and Measurement receives the mapped type, not the letter code.
		byte type = typeFromCode( bType );
		double value = in.readDouble();
		int sig = 0, exp = 0, den = 0;
		switch ( type ) {
			case TYPE_INT_ALT3:
				sig = in.readUnsignedByte();
				break;
			case TYPE_INT:
			case TYPE_INT_ALT:
			case TYPE_SHORT:
				den = in.readUnsignedByte();
				break;
			case TYPE_CODE_E:
			case TYPE_SHORT_ALT:
				den = in.readUnsignedByte();
				exp = in.readUnsignedByte();
				break;
			case TYPE_INT_ALT2:
				exp = in.readUnsignedByte();
				break;
		}
		return new Measurement( type, value, den, exp, sig );
	}
}
