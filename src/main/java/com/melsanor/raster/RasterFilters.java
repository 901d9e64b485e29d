/*
 * Renders one row of run-length transitions into output pixels. Some routines clear bits in a
 * white 1-bit buffer; others build up one-byte gray levels by error diffusion. buildScaleMap fills
 * state.startMap and state.endMap, which turn source pixel positions into output offsets relative
 * to the window start. The dither routines need initDitherTables, reached by passing init as true,
 * to set the level tables, the fixed-point weight and the state.errorSums accumulator that carries
 * over from row to row. Each renderer skips runs before start, temporarily clips a run that
 * straddles it, stops at the first transition at or past end, and mirrors or reorders positions by
 * state.orientation.
 */
package com.melsanor.raster;

/**
 * All per-image state lives in the RenderState passed in, so rows that should continue one
 * diffusion must share the same RenderState.
 */
class RasterFilters {
	// These are not helper functions. These functions implement the actual
	// image processing functionality.
	private static final int fixedOne  = 1000;
	/**
	 * headMasks[n] keeps the first n bits of a byte (pixel 0 is the most significant bit), so a
	 * run that starts mid-byte clears only from its first pixel on.
	 */
	private static final byte[] headMasks = { 0x00, (byte)0x80, (byte)0xc0, (byte)0xe0, (byte)0xf0, (byte)0xf8, (byte)0xfc, (byte)0xfe };
	/**
	 * tailMasks[n] clears the top n bits, used for the pixels of a run left over after whole
	 * bytes.
	 */
	private static final byte[] tailMasks = { (byte)0xff, (byte)0x7f, (byte)0x3f, (byte)0x1f, (byte)0x0f, (byte)0x07, (byte)0x03, (byte)0x01 };
	/**
	 * lowBitMasks[n] keeps the last n bits; OR-ed with a head mask it clears only a span inside
	 * one byte.
	 */
	private static final byte[] lowBitMasks = { (byte)0x00, (byte)0x01, (byte)0x03, (byte)0x07, (byte)0x0f, (byte)0x1f, (byte)0x3f, (byte)0x7f };

	/**
	 * Splits the gray added per hit into a whole part, baseError, and a fraction stored as
	 * ditherWeight in thousandths, since fixedOne is 1000. Example at scale 0.5: iticker 2, factor
	 * 31 / 4 = 7.75, baseError 7, ditherWeight 750. Returns false only for a null state; callers
	 * ignore the result and test errorSums for null instead.
	 */
	private static boolean initDitherTables(RenderState state, int outputWidth) {

		int N2pow15Minus1;
		int iticker;
		double diffusionFactor;
		byte baseError;
		double fractionWeights;

		if (state == null)  return false;

		diffusionFactor = 0.0;
		N2pow15Minus1 = 0;

		// A scale above 1 truncates to 0 here, which takes the first branch below.
		iticker = (int) (1.0 / state.scale);

		if (iticker >= 31 || iticker == 0) {
			diffusionFactor = 0.03225806451612903;
		} else {
			diffusionFactor = 31.0 / ((double) (iticker * iticker));
		}

		// Example at scale 0.25: iticker 4, factor 31 / 16 = 1.9375, baseError 1, fraction 0.9375,
		// ditherWeight 937.
		baseError = (byte) (diffusionFactor);
		fractionWeights = diffusionFactor - baseError;
		// move fractionWeights to left for greater precision.
		state.ditherWeight = (int) (fractionWeights * fixedOne);

		// baseLevels[k] raises level k by baseError but leaves it unchanged where that would pass
		// 31, so stored levels stay within 0..31 and can index these tables.
		for (int k = 0; k < 32; k++) {
			if ((k + baseError) < 32)
				state.baseLevels[k] = (byte) (k + baseError);
			else
				state.baseLevels[k] = (byte) k;
		}

		// carryLevels adds one level more, for pixels whose sum has reached fixedOne, falling back
		// to +baseError and then to no change near the top.
		for (int k = 0; k < 32; k++) {
			if ((k + baseError + 1) < 32)
				state.carryLevels[k] = (byte) (k + baseError + 1);
			else if (((k + baseError)) < 32)
				state.carryLevels[k] = (byte) (k + baseError);
			else
				state.carryLevels[k] = (byte) k;
		}

		// A new accumulator on every init, so init drops the error carried from earlier rows; its
		// size covers every output index up to outputWidth - 1.
		state.errorSums = new int[outputWidth + 10];

		return true;
	}

	/**
	 * Fills width + 1 entries of startMap and endMap, so both arrays must hold at least that many.
	 * Returns -1 for a null state and 0 otherwise. Renderers take startMap[j] as the output offset
	 * of source pixel j, and endMap[e] - startMap[s] as the mapped length of a run.
	 */
	static int buildScaleMap(RenderState state) {
		double offset;
		int width;
		int q;

		if (state == null) {
			return -1;
		}

		width = state.width;
		q = state.threshold;

		// Enlarging: both maps get the same rounded position.
		if (state.scale > 1.0) {

			for (int k = 0; k < (width + 1); k++) {
				int value = (int) Math.round(k * state.scale);
				state.startMap[k] = value;
				state.endMap[k] = value;
			}
		} else {
			// Reducing: the fractional part of k * scale must exceed offset, a threshold out of
			// 512 that is reversed by invertThreshold, before the end moves to the next output
			// pixel. Example at scale 0.3 with threshold 256, so offset 0.5: k 5 gives 1.5, so end
			// stays 1; k 6 gives 1.8, so end becomes 2.
			if (state.invertThreshold)
				offset = ((double) (512 - q - 1)) / ((double) (512));
			else
				offset = ((double) q) / ((double) (512));

			for (int k = 0; k < (width + 1); k++) {
				double value1 = k * state.scale;
				int value = (int) value1;
				state.startMap[k] = value;

				if ((value1 - value) > offset)
					state.endMap[k] = value + 1;
				else
					state.endMap[k] = value;
			}
		}
		return 0;
	}

	/**
	 * Sets every byte of imageBytes to 0xff, all white, then clears the bits of each black run
	 * between start and end. Pixel 0 is the most significant bit of byte 0. imageBytes must hold
	 * sourceWidth pixels; runs are clipped so none goes past sourceWidth.
	 */
	static void clearBits(RenderState state, int[] transitions, int start, int end, int sourceWidth, byte[] imageBytes) {
		int k, penColor, expandingBackground;
		int startIndex;
		int transitionBack = -1;
		int transitionsIndex = -1;
		int byteIndex, bitOffset;
		int length;
		for (int index = 0; index < imageBytes.length; index++) {
			imageBytes[index] = (byte) 0xff;
		}

		if (transitions[0] == state.width)
			// only white pixels
			return;

		if (transitions[0] >= start)
			startIndex = 0;
		else {
			// Transitions alternate run start and run end, so stepping by two finds the first run
			// start at or past start; the end before it, transitions[k - 1], tells whether the
			// previous run still crosses start.
			k = 0;
			while (transitions[k] < start)
				k += 2;
			if (transitions[k - 1] >= start) {
				// Last transition was black; otherwise it is white.
				startIndex = k - 2;
				transitionsIndex = startIndex;
				transitionBack = transitions[transitionsIndex];
				// Clips the straddling run to begin at start; the saved value is written back
				// after the loop, so the caller's array is unchanged on return.
				transitions[transitionsIndex] = start;
			} else
				startIndex = k;
		}

		k = startIndex;
		while ((transitions[k]) < end) {
			penColor = transitions[k++];
			expandingBackground = transitions[k++];
			// startIndex is reused here as the run's mapped length, and penColor as its output
			// offset from the window start.
			startIndex = state.endMap[expandingBackground] - state.startMap[penColor];
			penColor = state.startMap[penColor] - state.startMap[start];

			// Clips the run so it ends at sourceWidth.
			if ((startIndex + penColor) > (sourceWidth))
				length = (sourceWidth) - penColor;
			else
				length = startIndex;

			// Orientations 1 and 3 mirror the row. Example with sourceWidth 100, offset 10 and
			// length 5: the new offset is 99 - 14 = 85, so pixels 10..14 land on 89..85.
			if (state.orientation == 1 || state.orientation == 3) {
				penColor = (sourceWidth) - 1 - (penColor + length - 1);
			}

			byteIndex = penColor / 8;
			bitOffset = penColor - (byteIndex * 8);

			// For a run starting mid-byte, length becomes what remains after this byte is filled
			// to its end.
			if (bitOffset != 0) {
				length -= (8 - bitOffset);

				// The run ends inside this byte, and -length bits after it are kept. Example with
				// offset 10 and length 3: bitOffset 2, length -3, mask 0xc0 | 0x07 = 0xc7,
				// clearing pixels 10 to 12.
				if (length < 0) {
					length = -length;
					imageBytes[byteIndex] &= (headMasks[bitOffset] | lowBitMasks[length]);
					continue;
				}

				imageBytes[byteIndex] &= headMasks[bitOffset];
				byteIndex++;
			}

			// Whole bytes inside the run are cleared at once.
			if (length > 7) {
				bitOffset = length / 8;
				for (int index = 0; index < bitOffset; index++)
					imageBytes[byteIndex + index] = (byte) 0x00;
				length -= bitOffset * 8;
				byteIndex += bitOffset;
			}
			// The remaining 1 to 7 pixels start at the top of a fresh byte.
			if (length > 0) {
				imageBytes[byteIndex] &= tailMasks[length];
			}
		}
		// Undoes the temporary clip made before the loop.
		if (transitionsIndex != -1)
			transitions[transitionsIndex] = transitionBack;

		return;
	}

	/**
	 * Raises one-byte gray levels in imageBytes. Each source pixel in a black run adds
	 * ditherWeight to the errorSums slot of its output pixel, then raises that pixel's level by
	 * baseLevels, or by carryLevels once the sum reaches fixedOne. Levels must stay within 0..31
	 * because they index those tables. clearRow finishes the row by nudging levels whose sums
	 * stayed above 500.
	 */
	static void diffuseRow(RenderState state, int[] transitions, int start, int end, boolean init, boolean screenDiffuseMethod, boolean startNewRow, boolean clearRow, int sourceWidth, byte[] imageBytes) {

		int k, penColor, expandingBackground;
		int startIndex;
		int maxColor = 31;
		int maxLines = 500;
		int weightFactor;
		int index, length;
		int transitionBack = -1;
		int transitionsIndex = -1;
		int ditherFactor = (int) (1.0 / state.scale);

		if (init)
			initDitherTables(state, sourceWidth);

		// Nothing is drawn until the tables exist, whether they come from this call or an earlier
		// init.
		if (state.errorSums == null)
			return;

		// rowCount is the divisor of the screen method; it restarts on startNewRow and counts
		// every call that gets this far.
		if (startNewRow)
			state.rowCount = 0;
		state.rowCount++;

		if (transitions[0] == state.width)
			// all white
			return;

		if (start == 0)
			startIndex = 0;
		else {
			if (transitions[0] >= start)
				startIndex = 0;
			else {
				k = 0;
				while (transitions[k] < start)
					k += 2;
				if (transitions[k - 1] >= start) {
					// Last transition was black; otherwise it is white.
					startIndex = k - 2;
					transitionsIndex = startIndex;
					transitionBack = transitions[transitionsIndex];
					transitions[transitionsIndex] = start;
				} else
					startIndex = k;
			}
		}

		length = sourceWidth - 1;
		k = startIndex;

		while ((transitions[k]) < end) {
			// With threshold 511 the run end is exclusive; otherwise the end pixel is included
			// too.
			if (state.threshold == 511) {
				penColor = transitions[k++];
				expandingBackground = transitions[k++] - 1;
			} else {
				penColor = transitions[k++];
				expandingBackground = transitions[k++];
			}

			// When reducing, several source pixels map to one output pixel, so one slot can be hit
			// several times per row.
			for (int j = penColor; j <= (expandingBackground); j++) {
				// check if we hit the right edge of the image window
				index = state.startMap[j] - state.startMap[start];
				// Only this run stops at the right edge; the outer loop goes on to the next run.
				if (index > length)
					break;
				else {
					// Mirroring happens after the edge check, so index stays within 0..length.
					if (j <= (expandingBackground) && ((state.orientation == 1) || (state.orientation == 3))) {
						index = length - index;
					}
					// mark and diffuse; draw filled rectangle of weightFactor
					state.errorSums[index] += state.ditherWeight;
				}

				// The screen method scales the sum by ditherFactor and averages it over rowCount;
				// when it carries, the excess above fixedOne is converted back to unscaled units
				// and stored.
				if (screenDiffuseMethod) {
					if ((state.errorSums[index] * ditherFactor) / (state.rowCount) < fixedOne) {
						imageBytes[index] = state.baseLevels[imageBytes[index]];
					} else {
						weightFactor = (state.errorSums[index] * ditherFactor) / (state.rowCount);
						imageBytes[index] = state.carryLevels[imageBytes[index]];
						state.errorSums[index] = ((weightFactor - fixedOne) * (state.rowCount)) / ditherFactor;
					}

				} else {
					// Example with ditherWeight 750: the first hit sums to 750 and gets the base
					// level; the second sums to 1500, gets the carry level and keeps 500, so
					// levels rise 7.75 per hit on average.
					if (state.errorSums[index] < fixedOne) {
						imageBytes[index] = state.baseLevels[imageBytes[index]];
					} else {
						imageBytes[index] = state.carryLevels[imageBytes[index]];
						state.errorSums[index] -= fixedOne;
					}
				}
			}
		}

		// Only slots whose sum is above 500 and whose level is below 31 get one more level, and
		// only their sums are reset.
		if (clearRow) {
			for (int i = 0; i <= length; i++) {
				// increase gray value of those that didn't receive water.
				if (state.errorSums[i] > maxLines && imageBytes[i] < maxColor) {
					imageBytes[i] += 1;
					state.errorSums[i] = 0;
				}

			}
		}

		// Restores the run start clipped before the loop.
		if (transitionsIndex != -1)
			transitions[transitionsIndex] = transitionBack;

		return;
	}

	/**
	 * Draws one transition row as one bit column of a 1-bit matrix whose rows are output pixels,
	 * so the image comes out rotated. The matrix is set white only when outputIndex is 0, so later
	 * calls keep earlier columns. The bit is counted from the least significant end of byte
	 * (lineBytes - position - 1) / 8, and runs are cut at yOffset rows.
	 */
	static void clearBitMatrix(RenderState state, int[] transitions, int start, int end, int lineBytes, int yOffset, int outputIndex, byte[][] imageMatrix) {
		int k;
		int startIndex;
		int maxColor;
		int index;
		int byteIndex;
		int xPixelPos;
		byte bitMask;
		int transitionBack = -1;
		int transitionsIndex = -1;
		boolean swapVertical, reverseMap;
		swapVertical = (state.orientation == 1 || state.orientation == 3);
		reverseMap = (state.orientation == 2 || state.orientation == 3);

		maxColor = yOffset * ColorMath.lineByteCount(lineBytes);

		if (outputIndex == 0) {
			for (index = 0; index < imageMatrix.length; index++) {
				for (byteIndex = 0; byteIndex < imageMatrix[index].length; byteIndex++) {
					imageMatrix[index][byteIndex] = (byte) 0xff;
				}
			}
		}

		if (transitions[0] == state.width)
			// only white pixels
			return;

		/* first transition */
		if (transitions[0] >= start)
			startIndex = 0;
		else {
			k = 0;
			while (transitions[k] < start)
				k += 2;
			if (transitions[k - 1] >= start) {
				// Last transition was black; otherwise it is white.
				startIndex = k - 2;
				transitionsIndex = startIndex;
				transitionBack = transitions[transitionsIndex];
				transitions[transitionsIndex] = start;
			} else
				startIndex = k;
		}

		// Mirrors the column position for orientations 1 and 3 before the byte and bit are chosen.
		xPixelPos = outputIndex;
		if (swapVertical)
			xPixelPos = ((lineBytes) - 1) - xPixelPos;
		byteIndex = ((lineBytes - xPixelPos) - 1) / 8;

		// Example with lineBytes 16 and position 3: byte (16 - 3 - 1) / 8 = 1, and the mask clears
		// bit 3.
		bitMask = (byte) ~(1 << (xPixelPos % 8));
		k = startIndex;

		while ((transitions[k]) < end) {
			index = transitions[k++];
			xPixelPos = transitions[k++];
			// Maps the run as clearBits does, with the end clamped to yOffset so every row index
			// stays inside the matrix.
			startIndex = state.endMap[xPixelPos] - state.startMap[index];
			index = state.startMap[index] - state.startMap[start];
			xPixelPos = index + startIndex;
			if (xPixelPos > yOffset)
				xPixelPos = yOffset;

			while (index < xPixelPos) {
				// Orientations 2 and 3 keep rows in order; the others count from row yOffset - 1
				// downward.
				if (reverseMap) {
					imageMatrix[index][byteIndex] &= bitMask;
				} else {
					imageMatrix[(yOffset - index) - 1][byteIndex] &= bitMask;
				}
				index++;
			}
		}

		if (transitionsIndex != -1)
			transitions[transitionsIndex] = transitionBack;

		return;
	}

	/**
	 * Gray counterpart of clearBitMatrix: one transition row feeds one byte column of imageMatrix,
	 * with errorSums indexed by output offset (init sizes it by lineBytes) and the plain fixedOne
	 * carry rule. The row is lineBytes - index - 1 unless orientation is 2 or 3. The column is
	 * destColumn for orientation 1 or 3 and yOffset - 1 - destColumn otherwise.
	 */
	static void ditherMatrix(RenderState state, int[] transitions, int start, int end, boolean init, boolean screenDiffuseMethod, boolean startNewRow, boolean clearRow,
			int yOffset, int lineBytes, int destColumn, byte[][] imageMatrix) {
		int k, penColor, expandingBackground;
		int startIndex;
		int column;
		int maxColor = 31;
		int maxLines = 500;
		int index, length;
		int transitionBack = -1;
		int transitionsIndex = -1;
		boolean swapVertical, reverseMap;
		swapVertical = (state.orientation == 1 || state.orientation == 3);
		reverseMap = (state.orientation == 2 || state.orientation == 3);

		if (init)
			initDitherTables(state, lineBytes);

		if (state.errorSums == null)
			return;

		if (transitions[0] == state.width)
			// only white
			return;

		// first transition
		if (transitions[0] >= start)
			startIndex = 0;
		else {
			k = 0;
			while (transitions[k] < start)
				k += 2;
			if (transitions[k - 1] >= start) {
				// Last transition was black; otherwise it is white.
				startIndex = k - 2;
				transitionsIndex = startIndex;
				transitionBack = transitions[transitionsIndex];
				transitions[transitionsIndex] = start;
			} else
				startIndex = k;
		}

		// Example with yOffset 10 and destColumn 2: orientation 0 gives 10 - 2 - 1 = 7;
		// orientation 1 gives 7 first, then back to 2.
		column = destColumn;
		if (swapVertical)
			column = (yOffset - 1) - column;
		column = (yOffset - column) - 1;

		length = lineBytes - 1;

		k = startIndex;
		while ((transitions[k]) < end) {
			if (state.threshold == 511) {
				penColor = transitions[k++];
				expandingBackground = transitions[k++] - 1;
			} else {
				penColor = transitions[k++];
				expandingBackground = transitions[k++];
			}

			int j = penColor;
			while (j <= (expandingBackground)) {
				// check if we hit the right edge of the image window
				index = state.startMap[j] - state.startMap[start];
				// Past the last row only this run stops; later runs are still read.
				if (index > length)
					break;
				else {
					// mark and diffuse; draw filled rectangle of weightFactor
					state.errorSums[index] += state.ditherWeight;
				}

				// Same base or carry choice as the plain method of diffuseRow.
				if (state.errorSums[index] < fixedOne) {
					if (reverseMap) {
						imageMatrix[index][column] = state.baseLevels[imageMatrix[index][column]];
					} else {
						imageMatrix[(lineBytes - index) - 1][column] = state.baseLevels[imageMatrix[(lineBytes - index) - 1][column]];
					}
				} else {
					if (reverseMap) {
						imageMatrix[index][column] = state.carryLevels[imageMatrix[index][column]];
					} else {
						imageMatrix[(lineBytes - index) - 1][column] = state.carryLevels[imageMatrix[(lineBytes - index) - 1][column]];
					}

					state.errorSums[index] -= fixedOne;
				}
				j++;
			}
		}

		// yOffset is reused below as the target row, so it no longer holds its passed value after
		// this block.
		if (clearRow) {
			for (int i = 0; i <= length; i++) {
				// increase gray value of those that didn't receive water.
				if (state.errorSums[i] > maxLines) {
					if (reverseMap)
						yOffset = i;
					else
						yOffset = (lineBytes - i) - 1;
					if (imageMatrix[yOffset][column] < maxColor) {
						imageMatrix[yOffset][column]++;
						state.errorSums[i] = 0;
					}
				}
			}
		}

		if (transitionsIndex != -1)
			transitions[transitionsIndex] = transitionBack;

		return;
	}

	/**
	 * Same as clearBitMatrix with bit and row order swapped. The bit is counted from the most
	 * significant end of byte position / 8. Rows count from yOffset - 1 downward only for
	 * orientation 2 or 3.
	 */
	static void clearBitMatrixReversed(RenderState state, int[] transitions, int start, int end, int lineBytes, int yOffset, int outputIndex, byte[][] imageMatrix) {
		int k;
		int startIndex;
		int maxColor;
		int index;
		int byteIndex;
		int xPixelPos;
		byte bitMask;
		int transitionBack = -1;
		int transitionsIndex = -1;
		boolean swapVertical, reverseMap;
		swapVertical = (state.orientation == 1 || state.orientation == 3);
		reverseMap = (state.orientation == 2 || state.orientation == 3);

		maxColor = yOffset * ColorMath.lineByteCount(lineBytes);

		if (outputIndex == 0) {
			for (index = 0; index < imageMatrix.length; index++) {
				for (byteIndex = 0; byteIndex < imageMatrix[index].length; byteIndex++) {
					imageMatrix[index][byteIndex] = (byte) 0xff;
				}
			}
		}

		if (transitions[0] == state.width)
			// all white
			return;

		// first transition
		if (transitions[0] >= start)
			startIndex = 0;
		else {
			k = 0;
			while (transitions[k] < start)
				k += 2;
			if (transitions[k - 1] >= start) {
				// Last transition was black; otherwise it is white.
				startIndex = k - 2;
				transitionsIndex = startIndex;
				transitionBack = transitions[transitionsIndex];
				transitions[transitionsIndex] = start;
			} else
				startIndex = k;
		}

		xPixelPos = outputIndex;
		if (swapVertical)
			xPixelPos = ((lineBytes) - 1) - xPixelPos;
		byteIndex = xPixelPos / 8;

		// Example with position 3: byte 0, and the mask clears 0x10.
		bitMask = (byte) ~(1 << (7 - (xPixelPos % 8)));
		k = startIndex;

		while ((transitions[k]) < end) {
			index = transitions[k++];
			xPixelPos = transitions[k++];
			startIndex = state.endMap[xPixelPos] - state.startMap[index];
			index = state.startMap[index] - state.startMap[start];
			xPixelPos = index + startIndex;
			if (xPixelPos > yOffset)
				xPixelPos = yOffset;

			while (index < xPixelPos) {
				if (reverseMap) {
					imageMatrix[(yOffset - index) - 1][byteIndex] &= bitMask;
				} else {
					imageMatrix[index][byteIndex] &= bitMask;
				}
				index++;
			}
		}

		if (transitionsIndex != -1)
			transitions[transitionsIndex] = transitionBack;

		return;
	}

	/**
	 * Like ditherMatrix, but rows run in order unless orientation is 2 or 3, and the column stays
	 * destColumn unless orientation 1 or 3 mirrors it to yOffset - 1 - destColumn.
	 */
	static void ditherMatrixReversed(RenderState state, int[] transitions, int start, int end, boolean init, boolean screenDiffuseMethod, boolean startNewRow, boolean clearRow,
			int yOffset, int lineBytes, int destColumn, byte[][] imageMatrix) {
		int k, penColor, expandingBackground;
		int startIndex;
		int column;
		int maxColor = 31;
		int maxLines = 500;
		int index, length;
		int transitionBack = -1;
		int transitionsIndex = -1;
		boolean swapVertical, reverseMap;
		swapVertical = (state.orientation == 1 || state.orientation == 3);
		reverseMap = (state.orientation == 2 || state.orientation == 3);

		if (init)
			initDitherTables(state, lineBytes);

		if (state.errorSums == null)
			return;

		if (transitions[0] == state.width)
			// only white
			return;

		// first transition
		if (transitions[0] >= start)
			startIndex = 0;
		else {
			k = 0;
			while (transitions[k] < start)
				k += 2;
			if (transitions[k - 1] >= start) {
				// Last transition was black; otherwise it is white.
				startIndex = k - 2;
				transitionsIndex = startIndex;
				transitionBack = transitions[transitionsIndex];
				transitions[transitionsIndex] = start;
			} else
				startIndex = k;
		}

		// Unlike ditherMatrix, no second flip follows, so orientation 0 writes straight into
		// destColumn.
		column = destColumn;
		if (swapVertical)
			column = (yOffset - 1) - column;

		length = lineBytes - 1;

		k = startIndex;
		while ((transitions[k]) < end) {
			if (state.threshold == 511) {
				penColor = transitions[k++];
				expandingBackground = transitions[k++] - 1;
			} else {
				penColor = transitions[k++];
				expandingBackground = transitions[k++];
			}

			int j = penColor;
			while (j <= (expandingBackground)) {
				// check if we hit the right edge of the image window
				index = state.startMap[j] - state.startMap[start];
				if (index > length)
					break;
				else {
					// mark and diffuse; draw filled rectangle of weightFactor
					state.errorSums[index] += state.ditherWeight;
				}

				if (state.errorSums[index] < fixedOne) {
					if (reverseMap) {
						imageMatrix[(lineBytes - index) - 1][column] = state.baseLevels[imageMatrix[(lineBytes - index) - 1][column]];
					} else {
						imageMatrix[index][column] = state.baseLevels[imageMatrix[index][column]];
					}
				} else {
					if (reverseMap) {
						imageMatrix[(lineBytes - index) - 1][column] = state.carryLevels[imageMatrix[(lineBytes - index) - 1][column]];
					} else {
						imageMatrix[index][column] = state.carryLevels[imageMatrix[index][column]];
					}

					state.errorSums[index] -= fixedOne;
				}
				j++;
			}
		}

		// The target row is again held in yOffset, reversed only for orientation 2 or 3.
		if (clearRow) {
			for (int i = 0; i <= length; i++) {
				// increase gray value of those that didn't receive water.
				if (state.errorSums[i] > maxLines) {
					if (reverseMap)
						yOffset = (lineBytes - i) - 1;
					else
						yOffset = i;
					if (imageMatrix[yOffset][column] < maxColor) {
						imageMatrix[yOffset][column]++;
						state.errorSums[i] = 0;
					}
				}
			}
		}

		if (transitionsIndex != -1)
			transitions[transitionsIndex] = transitionBack;

		return;
	}
}
