package com.melsanor.meta.dib;

import com.melsanor.util.Messages;

import java.awt.Image;
import java.awt.Point;
import java.awt.color.ColorSpace;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;
import java.awt.image.ComponentColorModel;
import java.awt.image.DataBuffer;
import java.awt.image.DataBufferByte;
import java.awt.image.DirectColorModel;
import java.awt.image.IndexColorModel;
import java.awt.image.MultiPixelPackedSampleModel;
import java.awt.image.Raster;
import java.awt.image.RasterFormatException;
import java.awt.image.WritableRaster;
import java.io.DataInput;
import java.io.FilterInputStream;
import java.io.IOException;

/**
 * Decodes and holds a DIB image.
 * <p>
 * The class initializes a Java ColorModel and a Java raster for
 * the DIB.  From the color model and raster you can get a java
 * image {@link #getImage}.
 * <p>
 * This class also supports a color key and a key alpha for transparency.
 */
public class DibImage 
	{
	/** The BITMAPFILEHEADER, only read for DIB files */
	private DibFileHeader fileHeader = new DibFileHeader();
	private DibHeader infoHeader = new DibHeader();
	private boolean preserveAlpha = true;

	private ColorModel colorModel = null;
	private WritableRaster raster = null;
	private Image image = null;
	private boolean transparent = false;
	private static final boolean DEBUG	= false;

	public static final byte OPAQUE = (byte) 255;

	/**
	 * Default ctor.  Call various read methods to decode different DIB types.
	 */
	public DibImage() 
		{
		super();
		}


	/**
	 * Useful for returning a new DIB which you have already decoded
	 * and no longer need access to the bytes of the original DIB.
	 */
	private DibImage(DibHeader header, ColorModel model, WritableRaster raster)
		{
		this.infoHeader = header;
		this.colorModel = model;
		this.raster = raster;
		}

	
	/**
	 * Set whether the color key is applied by the reads that take an alpha key.
	 */
	public void setPreserveAlpha(boolean value)
		{
		preserveAlpha = value;
		}

	/**
	 * Return the value set by setPreserveAlpha().
	 */
	private boolean getPreserveAlpha()
		{
		return preserveAlpha;
		}


	/**
	 * Return a Java image for this DIB.
	 * @return the java image object, or null if the image is empty.
	 */
	  
	public Image getImage()
		{
		if (image == null)
			{
			int imageSize = getImageSize();
			// A zero imageSize in the header means it was not given, so width * height is used
			// instead. With a zero size, read24Bit and read32Bit leave colorModel and raster null.
			if (imageSize == 0) imageSize = getHeight() * getWidth();
			if (imageSize == 0) return null;
			image = new BufferedImage(colorModel, raster, false, null);
			}
		return image;
		}


	/**
	 * Only called for monochrome bitmap images.
	 * This method allows the caller to pass the two colors of the palette.
	 * <p>
	 * This method produces a Java {@link #getImage()} with the new palette.
	 * @param r0 red of the color for monochrome bit 1.
	 * @param g0 green of the color for monochrome bit 1.
	 * @param b0 blue of the color for monochrome bit 1.
	 * @param r1 red of the color for monochrome bit 0.
	 * @param g1 green of the color for monochrome bit 0.
	 * @param b1 blue of the color for monochrome bit 0.
	 * @return the Java image
	 */
	public Image createPaletteImage(int r0, int g0, int b0,	int r1, int g1, int b1)
		{		
		// Only the color model is replaced; the existing 1-bit raster is reused with the new
		// palette.
		if (getBitCount() != 1) { throw new UnsupportedOperationException("bpp="+getBitCount()); }
				
		colorModel = createMonochromeModel(r0,g0,b0,r1,g1,b1);
		image = new BufferedImage(colorModel, raster, false, null);
		return image;
		}



	public int getBitCount()
		{
		return infoHeader.bitsPerPixel;
		}

	public int getColorsUsed()
		{
		return infoHeader.colorsUsed;
		}


	public int getCompression()
		{
		return infoHeader.compression;
		}

	public int getImageSize()
		{
		return infoHeader.imageSize;
		}

	public int getWidth()
		{
		return infoHeader.imageWidth;
		}

	public int getHeight()
		{
		return infoHeader.imageHeight;
		}

	public boolean isTopDown()
		{
		return infoHeader.topDown;
		}


	public boolean getTransparent()
		{
		return transparent;
		}
		
		
	public void read(DataInput in, boolean isFile) throws IOException
		{
		readBitmap(in, null, isFile, true, 0, false, true, OPAQUE, false, -1);
		}
		
	public void readOpaque(DataInput in, boolean isFile) throws IOException
		{
		readBitmap(in, null, isFile, true, 0, false, true, OPAQUE, true, -1);
		}
		
	public void readAtOffset(DataInput in, boolean isFile, int whiteColorKey, byte keyAlpha, int offset_) throws IOException
		{
		readBitmap(in, null, isFile, true, whiteColorKey, getPreserveAlpha(), true, keyAlpha, false, offset_);
		}
		
	public void readWithAlphaKey(DataInput in, boolean isFile, int whiteColorKey, boolean dwordAlignWidth, byte keyAlpha) throws IOException
		{
		readBitmap(in, null, isFile, true, whiteColorKey, getPreserveAlpha(), dwordAlignWidth, keyAlpha, false, -1);
		}

	public void readCropped(DataInput in, Point cropSize, boolean isFile) throws IOException
		{
		readBitmap(in, cropSize, isFile, true, 0, false, true, OPAQUE, false, -1);
		}

	public void readWithFlags(DataInput in, boolean isFile, boolean dwordAlignWidth) throws IOException
		{
		readBitmap(in, null, isFile, dwordAlignWidth, 0, false, true, OPAQUE, false, -1);
		}
	/**
	 * Read the bitmap and call methods depending on the values decoded.
	 */
	private void readBitmap(
		DataInput		in,
		Point			cropSize,
		boolean			isFile,
		boolean			dwordAlignWidth,
		int				whiteColorKey,
		boolean			setRgbAndPreserveAlpha,
		boolean			origin,
		byte			keyAlpha,
		boolean			bwDocument,
		int				transferOffset
		) throws IOException
			{
			int readBytes = 0;
			
			//-------------------------
			// Read in the file header
			//-------------------------
			if (isFile == true)
				{
				// read the BITMAPFILEHEADER
				fileHeader.readFrom(in);
				readBytes += 14;	// read bitmap file header size				
				}

			//--------------------
			// Read in the DIB header
			//--------------------
			infoHeader.read(in);
			readBytes += 40;	// dibheader size
			
			//---------------
			// sanity test
			//---------------
			if(isFile == true && fileHeader.dataOffset < 54)
				{
				throw new IOException("Offset and header sizes differ");
				}

			// The product is taken in long so that an int overflow cannot slip past the check
			// before raster buffers are sized from it.
			if (getWidth() < 0 || getHeight() < 0
				|| (long) getWidth() * (long) getHeight() > Integer.MAX_VALUE)
				{
				throw new IOException("Invalid DIB size " + getWidth() + "x" + getHeight());
				}
				
			if (transferOffset > 0)
				{
				// The offset counts from the start of the input. Subtracting the header bytes
				// already read leaves the gap before the pixel data: an offset of 54 with isFile
				// leaves 0, so nothing is skipped. The default -1 stays negative and skips
				// nothing.
				transferOffset -= readBytes;
				}
			
			//-----------------------------------------------
			// What kind of image do we have?
			// check the compression and the bit count
			//-----------------------------------------------
			int	compression		= getCompression();
			int bitCount		= getBitCount();

			if (isSupported(compression, bitCount) == false)
				{
				throw new IOException(infoHeader.compressionName(compression) + " ("+compression+") is not supported for "+bitCount+" bpp.");
				}

			// any old java image is trashed
			image = null;
			// transparent starts true for any key alpha below 255; the readers may also set it.
			transparent = ((keyAlpha&0xFF) < 255);
			boolean rgb = false;
			int	shiftCount = 0;
			switch(getBitCount())
			{
			case 1:
				rgb = false;
				shiftCount = 3;
				break;
			case 2:
				rgb = false;
				shiftCount = 2;
				break;
			case 4:	
				rgb = false;
				shiftCount = 1;
				break;
			case 8:
				rgb = false;
				shiftCount = 0;
				break;
			case 16:
				rgb = true;
				read16Bit(in, cropSize, keyAlpha, whiteColorKey, setRgbAndPreserveAlpha);
				break;
			case 24:
				rgb = true;
				read24Bit(in, cropSize, keyAlpha, whiteColorKey, setRgbAndPreserveAlpha, transferOffset);
				break;
			case 32:
				rgb = true;
				// origin arrives in read32Bit as ignoreAlpha; when it is true the fourth byte of
				// each pixel is dropped.
				read32Bit(in, cropSize, keyAlpha, whiteColorKey, setRgbAndPreserveAlpha, origin);
				break;
			default:
				 throw new IOException("Unsupported bpp = " + getBitCount());				
			}

			//------------------------------
			// Read the Palette if necessary
			//------------------------------
			if (rgb == false)
				{
				// origin is passed on as readIndexed's setRgbAndPreserveAlpha, and
				// setRgbAndPreserveAlpha as its preserveAlpha. With the public reads, every
				// palette entry that is read therefore starts opaque.
				readIndexed(in, getWidth(), getHeight(), getColorsUsed(), shiftCount, dwordAlignWidth, cropSize, 
					whiteColorKey, setRgbAndPreserveAlpha, origin,
					keyAlpha, bwDocument);
				}
				
			}


	
	/**
	 * Convert the image to a 32 bit ARGB image unless it already
	 * has four 8 bit components.
	 *
	 * Once we re-write the bitmap, we must build a new DibHeader
	 * object.
	 * 
	 * If we do NOT do any decoding, we pass back the same image.
	 */
	public DibImage toRgb()
		{
		DibImage img = this;

		if (! hasEightBitComponents())
			{
			// re-write the colorModel so all byte
			ColorModel rgb = ColorModel.getRGBdefault();
			
			
			// re-write the raster
			int width = getWidth();
			int height = getHeight();
			WritableRaster rast = rgb.createCompatibleWritableRaster(width, height);			
			int[] iPixel = new int[1];
			Object data = null;
			
			// The data array matches the raster's transfer type and is reused for every pixel.
			switch(raster.getTransferType())
				{
				case DataBuffer.TYPE_BYTE:
					data = new byte[raster.getNumDataElements()];
					break;
				case DataBuffer.TYPE_USHORT:
					data = new short[raster.getNumDataElements()];
					break;
				case DataBuffer.TYPE_INT:
					data = new int[raster.getNumDataElements()];
					break;
				}
			
			for (int h = 0; h < height; h++)
				{
				for (int w = 0; w < width; w++)
					{		
					data = raster.getDataElements(w, h, data);
					// getRGB converts each pixel to non-premultiplied ARGB in the default sRGB
					// space.
					iPixel[0] = colorModel.getRGB(data);
					rast.setDataElements(w, h, iPixel);
					}
				}

			DibHeader hdr = new DibHeader();
			hdr.bitsPerPixel = 32;
			hdr.imageHeight	= infoHeader.imageHeight;
			hdr.imageWidth	= infoHeader.imageWidth;
			hdr.imageSize	= infoHeader.imageSize;

			// This image is left unchanged; the new DibImage gets its own raster and a header
			// holding only the size fields.
			img = new DibImage(hdr, rgb, rast);
			}

		return img;
		}


	/**
	 * Check if the compression mode and bit depth are
	 * supported values.
	 */
	private static boolean isSupported(int compression, int bitCount)
		{
		boolean b = false;


		switch(compression)
			{
			// BI_RGB
			case 0:
				b = true;
				break;

			// BI_RLE8
			case 1:
				if (bitCount == 8) b = true;
				break;

			// BI_BITFIELDS
			case 3:
				if (bitCount == 16 || bitCount == 32) b = true;
				break;
			}

		return b;
		}


	/**
	 * Read a 16bpp image.
	 * No transparency in this format, but the alpha key color is supported.
	 * Creates the Java colorModel and raster in instance.
	 * The colorKey is compared with the masked 16 bit pixel value.
	 */
	private void read16Bit(DataInput in, Point cropSize,
		byte keyAlpha,
		int colorKey,
		boolean setRgbAndPreserveAlpha) throws IOException
		{
		int shiftLeft	= 0;
		int rmask		= 0;
		int gmask		= 0;
		int bmask		= 0;
		int rshift		= 0;
		int gshift		= 0;
		int bshift		= 0;

		//-----------------------------------
		// Get any BI_BITFIELD masks, if used
		//-----------------------------------
		if (getCompression() == 3)
			{
			rmask		= in.readInt();
			gmask		= in.readInt();
			bmask		= in.readInt();
			rshift		= maskToShift(rmask);
			gshift		= maskToShift(gmask);
			bshift		= maskToShift(bmask);
			// The "shift" values are bit counts, so shiftLeft is the total number of color bits:
			// 15 for 5-5-5 and 16 for 5-6-5. More than 16 cannot fit in a 16-bit pixel.
			shiftLeft	= rshift + gshift + bshift;
			
			// This loop runs once; it only gives the mask check a block that it leaves with break
			// or a throw.
			OP:
				while (true)	// just a control while
					{
					if (rshift < 0 || gshift < 0 || bshift < 0
					|| (shiftLeft > 16))
						{
						throw new IOException("read16: invalid masks read.  rmask=0x"+Integer.toHexString(rmask)+ " gmask=0x"+Integer.toHexString(gmask)+ " bmask=0x"+Integer.toHexString(bmask));
						}
					break;
					}
			}
		//--------------------------------------------
		// Else, use the standard 5-bits for R, G and B
		//--------------------------------------------
		else if (getCompression() == 0)
			{
			rmask		= 0x7C00;
			gmask		= 0x03E0;
			bmask		= 0x001F;
			rshift		= 5;
			gshift		= 5;
			bshift		= 5;
			shiftLeft	= rshift + gshift + bshift;
			}
		else
			{
			throw new IOException("read16: "+infoHeader.compressionName(getCompression())+" (" + getCompression()+ ") is not supported for BitCount BI_BITCOUNT_4=16");
			}

		// the key alpha goes above the color bits
		int alphaBits = (keyAlpha & 0xFF) << shiftLeft;

		// only the masked bits of the color key count
		colorKey &= (rmask | gmask | bmask);

		byte   bytebuf[] = null;
		int    sval;

		int	size = getImageSize();
		if (size == 0) size = getHeight() * getWidth();

		ColorModel sampleCM	= null;
		
		if (keyAlpha != OPAQUE || setRgbAndPreserveAlpha)
			{
			sampleCM = new DirectColorModel(8 + shiftLeft, rmask, gmask, bmask, 255 << shiftLeft);
			}
		else
			{
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int[] bits = new int[3];
			bits[0] = 8;
			bits[1] = 8;
			bits[2] = 8;
			sampleCM = new ComponentColorModel(cs, bits, false, false, 1, DataBuffer.TYPE_BYTE);
			}
		
		// dib row is padded to 32bits
		int extra = 3;
		// Rows are padded to 32 bits: width 3 gives 6 + 3 = 9, rounded down to a multiple of 4,
		// which is 8 bytes.
		int rowBytes = ((getWidth() * 2) + extra) >> 2 << 2;

		bytebuf = new byte[rowBytes];
		int width = getWidth();
		int height = getHeight();		
		int cropWidth = width;
		int cropHeight = height;
		if (cropSize != null)
			{
			cropWidth = cropSize.x;
			cropHeight = cropSize.y;
			}

		WritableRaster l_raster = null;
		if (keyAlpha == OPAQUE && setRgbAndPreserveAlpha == false)
			{
			// Band 0 (red) is at byte offset 2 of each pixel, so the raster memory keeps the DIB's
			// B, G, R byte order. The scan line is padded to 4 bytes: a width of 5 gives 15 bytes,
			// rounded to 16.
			int[] bandOffsets = {2,1,0};
			int scanLine = 4 * ((cropWidth * 3 + 3) / 4);
			l_raster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, cropWidth, cropHeight, scanLine, 3, bandOffsets, null);	
			}			
		else
			{
			l_raster = sampleCM.createCompatibleWritableRaster(cropWidth, cropHeight);
			}

		int				i = 0;
		byte[] 			rgbPixels	= new byte[3];
		int[] 			iPixel = new int[1];
		boolean transparent = this.transparent;
		
		// DIB rows run bottom-up, so the first row read is h = height - 1. Cropped rows are still
		// read to keep the stream position. The crop keeps the top-left corner.
		for (int h = height - 1; h >= 0; h--)
			{
			// dib line is padded to 32bit
			in.readFully(bytebuf, 0, rowBytes);

			if (h >= cropHeight) continue;
			
			if (sampleCM.hasAlpha())
				{
				i = 0;
				for(int w = 0; w < cropWidth; w++)
					{
					// The 16-bit pixels are little-endian: the low byte comes first.
					sval = (bytebuf[i+1]&0xFF)<<8 | bytebuf[i]&0xFF;
						
					// A pixel equal to the color key keeps alpha 0 and so becomes fully
					// transparent; every other pixel gets the key alpha.
					if (sval != colorKey)
						{
						sval = sval | alphaBits;
						}
					else
						{
						transparent = true;
						}

					iPixel[0] = sval;
					l_raster.setDataElements(w, h, iPixel);
					i+=2;
					}
				}
			else
				{
				rgbPixels = new byte[3];
				int rmax = (1 << rshift) - 1;
				int gmax = (1 << gshift) - 1;
				int bmax = (1 << bshift) - 1;
				i = 0;
				for(int w = 0; w < cropWidth; w++)
					{
					sval = (bytebuf[i+1]&0xFF)<<8 | bytebuf[i]&0xFF;
						
					// calculate RGB based on the mask values

					rgbPixels[0] = (byte)(((sval & 0xFFFF & rmask) >> (bshift + gshift)) * 255 / rmax);
					rgbPixels[1] = (byte)(((sval & 0xFFFF & gmask) >> ( bshift )) * 255 / gmax);
					rgbPixels[2] = (byte) ((sval & 0xFFFF & bmask) * 255 / bmax);

					l_raster.setDataElements(w, h, rgbPixels);
					i+=2;
					}
				}
			} // end read raster rows


		this.transparent = transparent;
		colorModel = sampleCM;
		raster = l_raster;		
		}


	/**
	 * Read a 24bpp image.
	 * No transparency in this format, but the alpha key color is supported.
	 * Creates the Java colorModel and raster in instance.
	 * The colorKey is in red, green, blue format.
	 */
	private void read24Bit(DataInput in, Point cropSize,
							byte keyAlpha, int colorKey,
							boolean setRgbAndPreserveAlpha,
							int skipCount) throws IOException
		{
		if (skipBytes(in, skipCount))
			{
			}

		// AARRGGBB
		int rgbAlpha = keyAlpha << 24;
		rgbAlpha &= 0xFF000000;
		
		// 00RRGGBB
		colorKey &= 0x00FFFFFF;

		int		size = getImageSize();
		if (size == 0) size = getHeight() * getWidth();
		
		if (size == 0)
			{
			colorModel = null;
			raster = null;
			return;
			}

		ColorModel sampleCM	= null;			
		boolean setAlpha = ((keyAlpha != OPAQUE) || setRgbAndPreserveAlpha);
		
		if (setAlpha)
			{
			sampleCM = ColorModel.getRGBdefault();
			}
		else if (setRgbAndPreserveAlpha)
			{
			sampleCM = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF,0);
			}
		else
			{
			ColorSpace cs = ColorSpace.getInstance(ColorSpace.CS_sRGB);
			int[] bits = new int[3];
			bits[0] = 8;
			bits[1] = 8;
			bits[2] = 8;
			sampleCM = new ComponentColorModel(cs, bits, false, false, 1, DataBuffer.TYPE_BYTE);
			}
		
		// dib row is padded to 32bits
		int extra = 3;
		int rowBytes = ((getWidth() * 3) + extra) >> 2 << 2;

		int width = getWidth();
		int height = getHeight();
		byte[] bytes = new byte[rowBytes];
		int[] iPixel = new int[1];
		byte[] rgbPixels	= new byte[3];
		int cropWidth = width;
		int cropHeight = height;
		
		if (cropSize != null)
			{
			// Crop values outside 0..width or 0..height are ignored and the full dimension is
			// kept.
			if (cropSize.x >= 0 && cropSize.x <= width) cropWidth = cropSize.x;
			if (cropSize.y >= 0 && cropSize.y <= height) cropHeight = cropSize.y;
			}
		
		FilterInputStream source = null;
		// Only a DataInput that is also a FilterInputStream, such as a DataInputStream, can be
		// marked and reset.
		if (in instanceof FilterInputStream) source = (FilterInputStream) in;

		WritableRaster rast	= null;
		boolean setRaster = setAlpha;
		boolean setAlphaIfPossible = true;

		if (setAlpha == false)
			{			
			try
				{
				int[] bandOffsets = new int[3];
				bandOffsets[0] = 2;
				bandOffsets[1] = 1;
				bandOffsets[2] = 0;
				int scanLine = 4 * ((cropWidth * 3 + 3) / 4);
				rast = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, cropWidth, cropHeight, scanLine, 3, bandOffsets, null);	
				}				
			catch(RasterFormatException exc)
				{
				// fall back to an int raster with a direct color model
				setRaster = true;
				setAlpha = false;
				setAlphaIfPossible = false;
				sampleCM = new DirectColorModel(24, 0x00FF0000, 0x0000FF00, 0x000000FF,0);
				}
			}
		
		if (setRaster == true)
			{
			rast = sampleCM.createCompatibleWritableRaster(cropWidth, cropHeight);
			}

		boolean transparent = this.transparent;
		
		// rows outside the crop are read and skipped
		row:
		for (int h = height - 1; h >= 0; h--)
			{
			try
				{
				// The mark lets the recovery reset the stream to the start of the row that failed
				// to read.
				if (source != null) source.mark(rowBytes);
				// dib line is padded to 32bit
				in.readFully(bytes, 0, rowBytes);

				if (h >= cropHeight) { continue; }
					
				if (setAlpha == false && setAlphaIfPossible)
					{
					for(int w = 0,i = 0; w < cropWidth; w++)
						{
						// DIB pixels are stored B, G, R; the sample array is filled R, G, B.
						rgbPixels[2] = bytes[i+0];
						rgbPixels[1] = bytes[i+1];
						rgbPixels[0] = bytes[i+2];
						rast.setDataElements(w, h, rgbPixels);
						i+=3;
						}
					}
				else
					{
					int w = 0,i = 0;
					while (w < cropWidth)
					{
					int value = (bytes[i+2]&0xFF)<<16|(bytes[i+1]&0xFF)<<8|bytes[i]&0xFF;
						
					// In the fallback int raster (setAlphaIfPossible false) the color model has no
					// alpha, so a matching key pixel does not set transparent.
					if (value != colorKey)
						{
						value = value | rgbAlpha;
						}
					else if (setAlphaIfPossible)
						{
						transparent = true;
						}

					iPixel[0] = value;
					rast.setDataElements(w, h, iPixel);
					i+=3;
					w++;
					}
					} // if alpha
				} // try
			catch (IOException e) 
				{
				// try to recover a truncated DIB by filling the remaining rows

				boolean recovered = false;
				int declaredDibSize = getImageSize(); /* declared size, not real size */

				// Recovery needs a declared size and a markable stream. It applies only when the
				// declared size holds fewer rows than the height: an imageSize of 1200 with
				// rowBytes 12 gives 100 rows, so a height of 120 can be recovered.
				if (declaredDibSize > 0 && source != null)
					{
					int markedAt = declaredDibSize / rowBytes;
					if (markedAt < height)
						{
						try
							{
							// what to fill with ?
							iPixel[0] = 0;
							// The remaining rows are filled with zero. In the ARGB case this zero
							// pixel is transparent black.
							rgbPixels[0] = rgbPixels[1] = rgbPixels[2] = 0;
							
							Object fill = rgbPixels;
							if (setAlpha == true) fill = iPixel;
							
							// finish off the remaining rows
							for ( ; h >= 0; h--)
								{
								if (h >= cropHeight) continue;
								
								for(int w = 0; w < cropWidth; w++)
									{
									rast.setDataElements(w, h, fill);
									}
								}

							// go back to the start of the failed row if the stream allows it
							if (source.markSupported()) source.reset();
							
							String msg = "Invalid DIB, recovered some, expect a truncatted image";
							Messages.msg(msg);
							recovered = true;
							}
						catch(Exception ignore) 
							{ 
							Messages.error("Failed to recover DIB values", ignore);
							}
						}
					}

				// The original read error is rethrown unless the fill succeeded; after a fill,
				// break row leaves the outer loop.
				if (recovered == false) throw e;

				break row;
			}
		} // read 24

		// sort out what was set
		this.colorModel = sampleCM;
		this.raster = rast;
		this.transparent = transparent;
		}
		
		
	/**
	 * Return true if the color model and raster have four 8 bit components.
	 */
	private boolean hasEightBitComponents()
		{
		boolean eight = true;

		if (colorModel.getNumComponents() != 4 || raster.getNumBands() != 4)
			{
			eight = false;
			}
		else
			{
			int bitsPerElement[] = colorModel.getComponentSize();
			for (int i=0; i < bitsPerElement.length; ++i)
				{
				if (bitsPerElement[i] != 8) { return false; }
				}
			}

		return eight;
		}


	/**
	 * Read a 32bpp image
	 * The alpha is the last byte of each BGRA quad.
	 * IOException will be thrown if image data is missing.
	 * Creates the Java colorModel and raster in instance.
	 * The colorKey is in red, green, blue format.
	 */
	private void read32Bit(DataInput in, Point cropSize,
		byte keyAlpha, int colorKey,
		boolean setRgbAndPreserveAlpha,
		boolean ignoreAlpha) throws IOException
		{
		int compression = getCompression();

		//---------------------------------------------------
		// If masks are used instead of simple RGBA, check 'em
		//---------------------------------------------------
		if (compression == 3)
			{
			int rmask = in.readInt();
			int gmask = in.readInt();
			int bmask = in.readInt();
			
			if (areMasksValid(rmask, gmask, bmask) == false)
				{
				throw new IOException("DIBImage.read32: invalid masks read. "+describeMasks(rmask, gmask, bmask));
				}

			// Masks other than the standard 8-8-8 layout are only logged; the data is still
			// decoded as BGRA quads.
			if (rmask != 0x00FF0000 || gmask != 0x0000FF00 || bmask != 0x000000FF)
				{
				Messages.debugMsg("DIBImage.read32:  unsupported DIB masks "+describeMasks(rmask, gmask, bmask)+".  Using defaults.");
				}
			}
		else if (compression != 0)
			{
			throw new IOException("read32: "+infoHeader.compressionName(compression)+" (" + compression + ") is not supported for BitCount BI_BITCOUNT_6=32.");
			}


		int size = getImageSize();
		if (size == 0) size = getHeight() * getWidth();
		
		if (size == 0)
			{
			colorModel = null;
			raster = null;
			return;
			}

		// build a RGBA quad
		colorKey &= 0x00FFFFFF;

		ColorModel sampleCM	= ColorModel.getRGBdefault();
		

		int width = getWidth();
		int height = getHeight();
		// At 4 bytes per pixel every row is already a multiple of 32 bits, so no padding is read.
		byte[] bytes = new byte[width*4];
		int[] iPixel = new int[1];
		
		int cropWidth = width;
		int cropHeight = height;
		
		if (cropSize != null)
			{
			cropWidth = cropSize.x;
			cropHeight = cropSize.y;
			}
			
		boolean transparent = this.transparent;
		
		WritableRaster rast	= sampleCM.createCompatibleWritableRaster(cropWidth, cropHeight);
		
		for (int h = height - 1; h >= 0; h--)
			{
			// dib line is padded to 32bit. auto for 32 bit
			in.readFully(bytes, 0, bytes.length);
				
			// rows outside the crop are read and skipped
			if (h >= cropHeight) { continue; }

			// the pixels are BGRA quads
			
			if (!ignoreAlpha)
				{
				for(int w = 0,i = 0; w < cropWidth; w++)
					{
					byte alpha = (byte)(bytes[i+3]&0xFF);
					int value = (bytes[i+2]&0xFF)<<16|(bytes[i+1]&0xFF)<<8|bytes[i]&0xFF;
            
					// a pixel matching the color key keeps a zero alpha
					if (!setRgbAndPreserveAlpha || value != colorKey)
						{
						if (keyAlpha != OPAQUE)
							{
							alpha = blendAlpha(keyAlpha, alpha);
							}
						
						// update the value now with the new alpha
						value = (value | (alpha << 24));
						}
					iPixel[0] = value;
					rast.setDataElements(w, h, iPixel);
					transparent = (transparent || ((value >>> 24) < 255));
					i+=4;
					}
				}
			// the alpha bytes of the data are ignored, the pixels start opaque
			else
				{
				for(int w = 0,i = 0; w < cropWidth; w++)
					{
					byte alpha = OPAQUE;
					int value = (bytes[i+2]&0xFF)<<16|(bytes[i+1]&0xFF)<<8|bytes[i]&0xFF;
            
					// a pixel matching the color key keeps a zero alpha
					if (!setRgbAndPreserveAlpha || value != colorKey)
						{
						if (keyAlpha != OPAQUE)
							{
							alpha = blendAlpha(keyAlpha,alpha);
							}
                  
						// update the value now with the new alpha
						value = (value | (alpha << 24));
						}
					iPixel[0] = value;
					rast.setDataElements(w, h, iPixel);
					i+=4;
					}
				}


			} // readfully

		colorModel = sampleCM;
		raster = rast;
		this.transparent = transparent;
		}

		
	/**
	 * Return the palette size for this many bits per pixel index.
	 */	
	private static final int paletteSize(int shiftCount)
		{
		// compute the length of the color map
		int paletteSize =  8 >> shiftCount;
		if (paletteSize < 1) paletteSize = 0;
		paletteSize = 1 << paletteSize;
		return paletteSize;
		}
		

	/**
	 * Call the readPalette and create an indexedColorModel from the
	 * results.
	 */
	private ColorModel readPalette(
		DataInput	in,
		int			colorsUsed,
		int			shiftCount,
		int			colorKey,
		boolean 		preserveAlpha,
		boolean 		setRgbAndPreserveAlpha,
		byte 		keyAlpha
		) throws IOException
		{
		// compute the length of the color map
		int paletteSize =  paletteSize(shiftCount);
		
		byte palette[]	= readPaletteBytes(in, colorsUsed, paletteSize, setRgbAndPreserveAlpha, keyAlpha);

		// let us make the palette locate the colorKey.  Set transparent ony if we do.
		if (preserveAlpha) applyColorKey(palette, colorKey);

		// create an indexed color model with the palette bytes
		ColorModel sampleCM = new IndexColorModel(8 >> shiftCount, paletteSize, palette, 0, true);
		
		return sampleCM;
		}


	/**
	 * The colorKey is in red, green, blue format
	 */	
	private void applyColorKey(byte palette[], int colorKey)
		{
		byte red, green, blue;
		
		red = (byte) ((colorKey & 0x00FF0000) >> 16);
		green = (byte) ((colorKey & 0x0000FF00) >> 8);
		blue = (byte) (colorKey & 0x000000FF);
	
		boolean removedColorKey = this.transparent;
		
		// Every entry matching the key gets alpha 0, not just the first. transparent stays true if
		// it was already set.
		for (int i=0; i<palette.length; i+=4)
			{
			// every palette entry matching the color key becomes fully transparent
			if ((red == palette[i]) && (green == palette[i + 1]) && (blue == palette[i + 2]))
				{
				palette[i + 3] = (byte) 0x00;
				removedColorKey = true;
				}
			}

		this.transparent = removedColorKey;
		}

		
	/**
	 * Create the 1-bit color model for two colors.
	 */
	private ColorModel createMonochromeModel(int r0, int g0, int b0, int r1, int g1, int b1)
		{
		// index 0 takes the second color, index 1 the first
		byte palette[] = {(byte) r1, (byte) g1, (byte) b1, OPAQUE,
		                  (byte) r0, (byte) g0, (byte) b0, OPAQUE };

		ColorModel sampleCM = new IndexColorModel(1, 2, palette, 0, true);
		return sampleCM;
		}

	
	/**
	 * Search the palette for this color and return an index into the palette.
	 */
	private static int findPaletteIndex(int colorKey, byte palette[])
		{
		// Returns the index of the first palette entry matching the key, or -1 if none matches.
		int alphaIndex = -1;
			
		byte red, green, blue;
			
		red = (byte) ((colorKey & 0x00FF0000) >> 16);
		green = (byte) ((colorKey & 0x0000FF00) >> 8);
		blue = (byte) (colorKey & 0x000000FF);
			
		for (int i=0; i<palette.length; i+=4)
			{
			if ((red == palette[i]) && (green == palette[i + 1]) && (blue == palette[i + 2]))
				{
				alphaIndex = i/4;
				break;
				}
			}

		return alphaIndex;
		}
		
		
	/**
	 * Read an indexed image with 1, 2, 4 or 8 bits per pixel and
	 * create the palette color model and raster.
	 */
	private void readIndexed(DataInput in, int width, int height, int colorsUsed, int shiftCount, 
		boolean dwordAlignWidth, Point cropSize, int colorKey, boolean preserveAlpha,
		boolean setRgbAndPreserveAlpha, byte keyAlpha, boolean bwDocument) throws IOException
		{
		if (shiftCount >= 4 || shiftCount < 0)
			{
			throw new IOException("Invalid shift " + shiftCount);
			}
			
		ColorModel sampleCM;

		if (bwDocument)
			{
			// black and white palette instead of the palette of the DIB
			readPaletteBytes(in, colorsUsed, paletteSize(shiftCount), setRgbAndPreserveAlpha, keyAlpha);
			int horMonochromeBlack = 0;
			int horMonochromeWhite = 255;
			sampleCM = createMonochromeModel(horMonochromeBlack, horMonochromeBlack, horMonochromeBlack, 
				horMonochromeWhite, horMonochromeWhite, horMonochromeWhite);
			}
		else
			{
			sampleCM = readPalette(in, colorsUsed, shiftCount, colorKey, 
				preserveAlpha, setRgbAndPreserveAlpha, keyAlpha);
			}
			
		// compression of the index data
		int compression = infoHeader.compression;	
			
		// pixel_per_word is the number of bits per index (8 >> shiftCount), and mask + 1 is the
		// number of indexes per byte. paddedRow is the byte length of a row: width 5 at 4 bpp
		// gives (5 + 1) >> 1 = 3 bytes, rounded up to 4 when dword aligned.
		int pixel_per_word		= (8 >> shiftCount);
		int mask				= (1 << shiftCount) - 1;		
		int paddedRow			= ((width + mask) >> shiftCount);
		if (dwordAlignWidth) { paddedRow = (((paddedRow + 3) >> 2) << 2); }
		
		byte paletteIndexes[] = new byte[paddedRow * height];
		if (compression == 0)
			{
			readUncompressed(in, paletteIndexes, paddedRow, height);
			}
		else if (compression == 1)
			{
			boolean rleOK = readRle8(in, paletteIndexes, paddedRow);
			if (rleOK == false) { throw new IOException("failed to decompress RLE8 encoded bitmap"); }
			}
		
		// unpack the packed indexes to one byte per pixel
		if (shiftCount != 0)
			{
			// shift the bits
			byte linearPalettePixels[] = new byte[width*height];
			int bitMask = (1 << pixel_per_word) - 1;
			int shiftPixels = 0;
			int startShiftPixels = 0;
			int indexShift[] = new int[mask+1];

			for (int c = 0; c <= mask; c++)
				{
				// The leftmost pixel sits in the most significant bits of its byte. At 4 bpp,
				// pixel 0 of a byte uses shift 4 (high nibble) and pixel 1 uses shift 0; at 1 bpp
				// the shifts run 7 down to 0.
				indexShift[c] = (mask - c) * pixel_per_word;
				}

			int i = 0;
			for (int h = 0; h < height; h++)
				{
				startShiftPixels = h * paddedRow;
				for (int w = 0; w < width; w++)
					{
					shiftPixels = startShiftPixels + (w >> shiftCount);
					// Casting the packed byte to int sign-extends it, but the shift and bitMask
					// keep only the index bits, so the extended high bits never reach the result.
					int b = ((((int)paletteIndexes[shiftPixels]) >> indexShift[w & mask]) & bitMask);
					linearPalettePixels[i] = (byte)b;
					i++;
					}
				}

			paletteIndexes = linearPalettePixels;
			paddedRow = width;
			}

		// Cropping happens after unpacking. paddedRow keeps the source stride, so the rows are
		// copied one at a time below.
		if (cropSize != null)
			{
			height = cropSize.y;
			width = cropSize.x;
			}
		// de-scale the size to bytes
		byte[] bytes = null;
		
		WritableRaster sampleRaster = null;
		int bitsPerPixel = sampleCM.getPixelSize();
		// The packed scan line is rounded up to 32 bits: width 10 at 1 bpp gives 41 bits, rounded
		// down to 32 bits, which is 4 bytes.
		int widthInBits = (width * bitsPerPixel + 31);
		widthInBits >>= 5;
		widthInBits <<= 5;

		int scanLineBytes = widthInBits / 8;
		
		// rows of the byte raster are padded to a multiple of 4
		int paddedWidth = 4 * ((width + 3) / 4);
		if (bitsPerPixel == 8)
			{
			int[] bandOffsets = {0};
			sampleRaster = Raster.createInterleavedRaster(DataBuffer.TYPE_BYTE, width, height, paddedWidth, 1, bandOffsets, null);
			}
		else
			{
			sampleRaster = Raster.createWritableRaster(
					new MultiPixelPackedSampleModel(
					DataBuffer.TYPE_BYTE, width, height, bitsPerPixel, scanLineBytes, 0), 
					new DataBufferByte(scanLineBytes * height), null);
			}
		
		// put it back in the raster
		if (width == paddedRow)
			{
			sampleRaster.setDataElements(0, 0, width, height, paletteIndexes);
			}
		else
			{
			bytes = new byte[width];

			for (int h = 0; h < height; h++)
				{
				System.arraycopy(paletteIndexes, h * paddedRow, bytes, 0, width);
				sampleRaster.setDataElements(0, h, width, 1, bytes);
				}
			}

		// sort out what was set
		this.colorModel = sampleCM;
		this.raster = sampleRaster;
		}


	/**
	 * Read the palette for a indexed color model image.
	 * setRgbAndPreserveAlpha makes the read entries opaque, keyAlpha is blended in.
	 */
	private static final byte[] readPaletteBytes(DataInput in, int colorsUsed, int paletteSize,
												boolean setRgbAndPreserveAlpha, byte keyAlpha) throws IOException
		{
		// Read the palette (may be padded with zeroes, stored as a BGRA quad)
		// Depending on the BITMAPINFOHEADER.biClrUsed value read that many bytes
		if (colorsUsed == 0 || colorsUsed > paletteSize) colorsUsed = paletteSize;
		
		// 4 bytes per color used
		int bytes = colorsUsed * 4;
		
		// The array always holds the full palette; entries past colorsUsed are left zero,
		// including their alpha bytes.
		byte palette[] = new byte[paletteSize * 4];
			
		// read raw RGBA in BGRA form
		in.readFully(palette, 0, bytes);
					
		// alpha channel
		// red and blue channel
		int i = 0;
		while (i < bytes)
			{
			// The alpha is set opaque before blending, so blendAlpha takes the key alpha exactly
			// for those entries.
			if (setRgbAndPreserveAlpha) palette[i + 3] = OPAQUE;
			if (keyAlpha != OPAQUE) palette[i + 3] = blendAlpha(keyAlpha, palette[i + 3]);

			// Each BGRA quad is swapped in place to RGBA, the order IndexColorModel reads with
			// hasAlpha true.
			byte b = palette[i];
			palette[i] = palette[i + 2];
			palette[i + 2] = b;

			i += 4;
			}

		return palette;
		}
		

	/**
	 * Read the uncompressed palette indexes.
	 * The DIB rows are stored bottom up, they are stored top down in bytes.
	 */
	private static final void readUncompressed(DataInput in, byte bytes[], int width, int height) throws IOException
		{
		// read rows backwards
		int offset = (height - 1) * width;
	
		// Rows are stored bottom-up in the stream. With height 3 and width 4, the rows land at
		// offsets 8, 4 and then 0, so the buffer ends up top-down.
		for (int yOrigin = height - 1; yOrigin >= 0; yOrigin--)
			{
			in.readFully(bytes, offset, width);
			offset -= width;
			}
		}


	/**
	 * Use the key alpha to blend the alpha value of the pixel
	 */
	private static byte blendAlpha(byte keyAlpha, byte alpha)
		{
		if (alpha == OPAQUE)
			{
			alpha = keyAlpha;
			}
		else
			{
			// A partial alpha is scaled by the key alpha: 128 with key 128 gives 128 * 128 / 255 =
			// 64.
			alpha = (byte)(((int)alpha & 0xff) * ((int)keyAlpha & 0xff) / 255);
			}
		
		return alpha;
		}	


	/**
	 * Decode a RLE8 compressed bitmap.
	 * Return false for a bad DIB whose runs do not fit in the rows.
	 */
	private static boolean readRle8(DataInput in, byte bytes[], int width) throws IOException
		{
		if (bytes == null) return false;
		
		int x = 0;		
		// Decoding starts at the last row of the buffer because the first encoded row is the
		// bottom one. Each end-of-line moves offset one row earlier, and offset - (-x) is just
		// offset + x.
		int offset = bytes.length - width;
		boolean eof = false;
		
		int[] v = null;
		
		do
			{
			int count = in.readUnsignedByte();
			v = new int[1];
			v[0]= in.readUnsignedByte();
			
			// command
			if(count==0)
				{
				switch(v[0])
					{
					default:		
						// absolute
						if (x + v[0] > width)
							{
							Messages.debugMsg("aborted absolute: ("+(x+v[0])+")="+x+"/"+1+"+"+v[0]+") > "+width);
							return false;
							}
						if (offset < 0)
							{
							Messages.debugMsg("aborted absolute: row outside of the bitmap");
							return false;
							}

						// In absolute mode v[0] (3 to 255) literal bytes follow. An odd count is
						// followed by one pad byte so the next command starts on a 16-bit
						// boundary.
						int end = offset - (-x) + v[0];		// length
						boolean complete2 = ((v[0] & 1) != 0);
						for (int j = offset - (-x); j < end; j++)
							{
							bytes[j] = in.readByte();
							}
						x += v[0];
							if (complete2)
								{
								// it's padded to word boundary. Skip over the pad byte.
								in.skipBytes(1);
								}
						break;
					case 1:
						// end of bitmap
						eof = true;
						break;
					case 0:
						// end of line
						offset -= width;
						x = 0;
						break;
					case 2:	
						// delta
						x += (in.readUnsignedByte());
						// A delta moves right by the first byte and down by the second; downward
						// means earlier rows in this bottom-up buffer. If x runs past the row, it
						// wraps to the start of the next row up.
						offset -= (in.readUnsignedByte()) * width;
						if (x >= width)
							{
							offset -= width;
							x = 0;
							}
						break;
					}
				}
			// encoded mode
			else
				{
				// count is at least 1 here, so the do-while below writes at least one byte. Runs
				// that cross the row end or rows above the top return false, which readIndexed
				// turns into an IOException.
				if (x + count > width)
					{
					Messages.debugMsg("aborted coded: ("+(x+v[0])+")="+x+"/"+1+"+"+v[0]+") > "+width);
					return false;
					}
				if (offset < 0)
					{
					Messages.debugMsg("aborted coded: row outside of the bitmap");
					return false;
					}
				byte v2 = (byte)v[0];
				// repeat the value count times
				int i = offset - (-x);
				x += count;
				
				do
					{
					bytes[i++] = v2;
					count--;
					} 
				while(count > 0);
				}
			}
			while(eof == false);
			
		return true;
		}

		
		/**
		* Return the number of bits of a contiguous mask of at most 16 bits,
		* or -1 if the mask is not valid.
		*/
		private int maskToShift(int maskBits)
			{

			int shiftBits;

			// check > 16bits?
			if ((maskBits & 0xFFFF0000) != 0 || maskBits == 0) return -1;

			// maskBits is non-zero here, so this loop ends. Stripping the trailing zeros leaves a
			// run of ones only if the mask is contiguous, which makes maskBits + 1 a power of two.
			// For example 0x03E0 becomes 0x1F, 0x1F + 1 = 0x20, giving 5.
			while ((maskBits & 1) == 0)
				{
				maskBits >>= 1;
				}

			// check contiguous masks
			switch (maskBits + 1)
				{
				case 0x2: shiftBits = 1; break;
				case 0x4: shiftBits = 2; break;
				case 0x8: shiftBits = 3; break;
				case 0x10: shiftBits = 4; break;
				case 0x20: shiftBits = 5; break;
				case 0x40: shiftBits = 6; break;
				case 0x80: shiftBits = 7; break;
				case 0x100: shiftBits = 8; break;
				case 0x200: shiftBits = 9; break;
				case 0x400: shiftBits = 10; break;
				case 0x800: shiftBits = 11; break;
				case 0x1000: shiftBits = 12; break;
				case 0x2000: shiftBits = 12; break;
				case 0x4000: shiftBits = 14; break;
				case 0x8000: shiftBits = 15; break;
				case 0x10000: shiftBits = 16; break;
				default:
					shiftBits = -1;
					break;
				}

			return shiftBits;
			}

	/**
	 * Check that the masks do not overlap and together cover 24 bits
	 */
	private boolean areMasksValid(int Rmask, int Gmask, int Bmask)
		{
		if ((Rmask & Gmask) != 0) return false;
		if ((Rmask & Bmask) != 0) return false;
		if ((Gmask & Bmask) != 0) return false;
		// The masks must be disjoint and together cover exactly the low 24 bits.
		if ((Rmask | Gmask | Bmask) != 0xFFFFFF) return false;
		return true;
		}

		
	/**
	 * Describe the masks for messages
	 */
	private String describeMasks(int Rmask, int Gmask, int Bmask)
		{
		String s = " rmask=0x"+Integer.toHexString(Rmask);;
		s += " gmask=0x"+Integer.toHexString(Gmask);
		s += " bmask=0x"+Integer.toHexString(Bmask);
		return s;
		}

	/**
	 * Skip count bytes if count is positive, return whether bytes were skipped.
	 */
	boolean skipBytes(DataInput in, int count) throws IOException
		{
		if (count > 0)
			{
			in.skipBytes(count);
			return true;
			}
		return false;
		}
	}
