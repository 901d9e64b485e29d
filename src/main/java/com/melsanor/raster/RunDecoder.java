/*
 * Decodes one encoded row from data[offset] up to limit into a list of run starts and run ends
 * that ends with 0. A little-endian header word picks the form: a ready list of 32-bit values, or
 * a width word followed by a bitmap scanned from the most significant bit. The same internal array
 * is returned and overwritten on each call; it grows by 100 slots as needed.
 */
package com.melsanor.raster;

class RunDecoder {

	public byte[] data           = null;
	public int    size           = 0;
	public int    offset         = 0;
	public int    limit          = 0;
	private int[] transitions    = new int[100];

	int[] decodeTransitions() {
		int k = offset;
		int headword = ((data[k + 3] << 24) | ((data[k + 2] & 0xff) << 16)) | ((data[k + 1] & 0xff) << 8) | (data[k] & 0xff);
		int count;

		if ((headword & 0x7FFFFFC) != 0x7FFFFFC) {
			int value;
			count = 0;
			while (k < limit) {
				value = ((data[k + 3] << 24) | ((data[k + 2] & 0xff) << 16)) | ((data[k + 1] & 0xff) << 8) | (data[k] & 0xff);
				k += 4;
				if ((count + 2) >= transitions.length) {
					/* grow dynamic array size */
					int[] backArray = new int[transitions.length + 100];
					System.arraycopy(transitions, 0, backArray, 0, transitions.length);
					transitions = backArray;
				}
				transitions[count] = value;
				count++;
			}
			transitions[count] = 0;
		} else {
			boolean state;
			int count1, count2;
			int runCount = 0;
			int startColor;
			int width;

			k += 4;
			width = ((data[k + 3] << 24) | ((data[k + 2] & 0xff) << 16)) | ((data[k + 1] & 0xff) << 8) | (data[k] & 0xff);
			k += 4;

			// When header bit 0 is set, a leading 0 is recorded, because a change at the very
			// first bit is not.
			startColor = headword & 0x00000001;
			count2 = 0;
			count1 = 0;

			state = false;
			if (startColor != 0) {
				transitions[count1] = 0;
				count1++;
			}

			runCount = 0;

			while (k < limit) {
				if ((count1 + 10) >= transitions.length) {
					/* grow dynamic array size */
					int[] backArray = new int[transitions.length + 100];
					System.arraycopy(transitions, 0, backArray, 0, transitions.length);
					transitions = backArray;
				}
				for (count2 = 7; count2 >= 0; count2--) {
					byte mask = (byte) (1 << count2);
					// Example: byte 0x3C with width 8 records changes at 2 and 6, then 8 and 0.
					if ((((data[k] & mask) != 0) && (state == false)) || (((data[k] & mask) == 0) && (state != false))) {
						// bit sequence changes here.
						state = (state == false);
						if ((runCount > 0) || (count2 != 7))
							transitions[count1++] = runCount + 7 - count2;
					}
				}
				runCount += 8;
				k++;
			}
			// remove trailing transitions exceeding line width.
			int rp;
			// Trailing values at or past width are zeroed; index 0 is never removed.
			for (rp = count1 - 1; rp > 0; rp--) {
				if (transitions[rp] >= width) {
					transitions[rp] = 0;
				} else
					break;
			}
			// insert line width and then zero as transition points
			transitions[++rp] = width;
			// Header bit 1 appends width a second time.
			if ((headword & 0x00000002) != 0)
				transitions[++rp] = width;
			transitions[++rp] = 0;
		}
		return transitions;
	}
}
