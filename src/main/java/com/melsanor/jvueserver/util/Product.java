/*
 * Maps product codes to product type numbers and names, and answers which format classes and
 * licensed features a product type supports. Format support comes from a fixed table with one row
 * per type; feature support is fetched from the native license manager by getFeatures, which
 * isFeatureSupported and getSupportedFeatures call afresh each time, turning each flag into one
 * marker byte. Type numbers double as indexes into both the code array and the table rows, so the
 * TYPE_ constants, PRODUCT_CODES and FORMAT_SUPPORT_TABLE must stay in the same order.
 */
package com.melsanor.jvueserver.util;

import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.CJNILicenseManager;

public final class Product {
	public final static int TYPE_UNKNOWN = -1;

	public final static int TYPE_AVOFFICE = 0;
	public final static int TYPE_AV2D = 1;
	public final static int TYPE_AV2DPRO = 2;
	public final static int TYPE_AV3D = 3;
	public final static int TYPE_AV3DSME = 4;
	public final static int TYPE_AV3DPRO = 5;
	public final static int TYPE_AVEDA = 6;
	public final static int TYPE_AVEM = 7;

	private final static String UNKNOWN_PRODUCT_NAME = "UNKNOWN";

	private final static String AVO_PRODUCT_CODE = "AVO";
	private final static String AV_PRODUCT_CODE = "AV";
	private final static String AVP_PRODUCT_CODE = "AVP";
	private final static String AV3D_PRODUCT_CODE = "AV3D";
	private final static String AV3DPL_PRODUCT_CODE = "AV3DPL";
	private final static String AV3DP_PRODUCT_CODE = "AV3DP";
	private final static String AVEDA_PRODUCT_CODE = "AVEDA";
	private final static String AVEM_PRODUCT_CODE = "AVEM";

	/**
	 * Each code's position equals its TYPE_ value, which getProductType and getProductName rely
	 * on; for example AV3DPL at index 4 maps to TYPE_AV3DSME.
	 */
	private final static String[] PRODUCT_CODES = new String[] {
			AVO_PRODUCT_CODE,
			AV_PRODUCT_CODE,
			AVP_PRODUCT_CODE,
			AV3D_PRODUCT_CODE,
			AV3DPL_PRODUCT_CODE,
			AV3DP_PRODUCT_CODE,
			AVEDA_PRODUCT_CODE,
			AVEM_PRODUCT_CODE
	};

	private final static int PRODUCT_INDEX_AVO = 0;
	private final static int PRODUCT_INDEX_AV = 1;
	private final static int PRODUCT_INDEX_AVP = 2;
	private final static int PRODUCT_INDEX_AV3D = 3;
	private final static int PRODUCT_INDEX_AV3DPL = 4;
	private final static int PRODUCT_INDEX_AV3DP = 5;
	private final static int PRODUCT_INDEX_AVEDA = 6;
	private final static int PRODUCT_INDEX_AVEM = 7;

	private final static int FEATURE_INDEX_8 = 8;
	private final static int FEATURE_INDEX_9 = 9;
	private final static int FEATURE_INDEX_10 = 10;
	private final static int FEATURE_INDEX_11 = 11;

	private final static int FEATURE_INDEX_12 = 12;
	private final static int FEATURE_INDEX_13 = 13;

	/**
	 * Marker bytes written by getFeatures for a true or false native flag; isFeatureSupported
	 * tests only for the supported marker.
	 */
	private static final byte FEATURE_SUPPORTED_BYTE = (byte) '_'; // 0x5F
	private static final byte FEATURE_UNSUPPORTED_BYTE = (byte) 0xA8;

	private final static int FORMAT_INDEX_OFFICE = 0;
	private final static int FORMAT_INDEX_2D = 1;
	private final static int FORMAT_INDEX_3D = 2;
	private final static int FORMAT_INDEX_EDA = 3;
	private final static int FORMAT_INDEX_GENERIC = 4;
	private final static int FORMAT_INDEX_5 = 5;

	private final static String[] FORMAT_CLASS_NAMES = new String[] {
			"Office", "2D", "3D", "EDA", "Generic"
	};

	/**
	 * Bit flags combined by addition in the table; getPrivilegeFlagsName turns them into the
	 * letters L, H and S.
	 */
	private final static byte FORMAT_FLAG_NONE = 0;
	private final static byte FORMAT_FLAG_A = 1;
	private final static byte FORMAT_FLAG_B = 2;
	private final static byte FORMAT_FLAG_C = 4;

	// One row per product type, one column per format support slot
	private final static byte[][] FORMAT_SUPPORT_TABLE = {
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE }, // AVOFFICE
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE }, // AV2D
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE }, // AV2DPRO
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE }, // AV3D
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE, FORMAT_FLAG_C }, // AV3DSME
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE }, // AV3DPRO
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE, FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE }, // AVEDA
			{ FORMAT_FLAG_NONE, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_A + FORMAT_FLAG_B, FORMAT_FLAG_NONE } // AVEM
	};

	/**
	 * Converts the native boolean array into one marker byte per feature, keeping its length; a
	 * null array becomes a VueRemoteException instead of an empty result.
	 */
	private static byte[] getFeatures(int type) throws VueRemoteException {
		boolean[] features = CJNILicenseManager.getProductFeatures();
		if (features == null) {
			throw new VueRemoteException("Failed to get product features");
		}

		byte[] bytes = new byte[features.length];
		for (int i = 0; i < bytes.length; i++) {
			if (features[i]) {
				bytes[i] = FEATURE_SUPPORTED_BYTE;
			} else {
				bytes[i] = FEATURE_UNSUPPORTED_BYTE;
			}
		}
		return bytes;
	}

	/**
	 * The type indexes the table directly, so TYPE_UNKNOWN (-1) or any value above 7 throws
	 * ArrayIndexOutOfBoundsException.
	 */
	private static byte[] getFormats(int productType) {
		return FORMAT_SUPPORT_TABLE[productType];
	}

	// Warning: could return -1 if not in the list above.
	public static int getProductType(String name) {
		if (name != null) {
			for (int i = 0; i < PRODUCT_CODES.length; i++) {
				if (PRODUCT_CODES[i].equalsIgnoreCase(name)) {
					return i;
				}
			}
		}
		return TYPE_UNKNOWN;
	}

	/**
	 * Inverse of getProductType; -1 or any index past the array gives UNKNOWN.
	 */
	public static String getProductName(int type) {
		if (type >= 0 && type < PRODUCT_CODES.length) {
			return PRODUCT_CODES[type];
		}
		return UNKNOWN_PRODUCT_NAME;
	}

	// Return a two-dimensional byte array, where the first
	// byte array contains the feature flags of the license and
	// the second byte array contains the format support flags
	// of the product.
	public static byte[][] getSupportedFeatures(int productType, byte[] productKey) throws Exception {
		byte[] featureFlags = getFeatures(productType);
		byte[] formatFlags = getFormats(productType);
		byte[][] featureFormatFlags = new byte[][] {
				featureFlags, formatFlags
		};
		return featureFormatFlags;
	}

	/**
	 * Any nonzero flag counts as supported; an out-of-range column gives false, but an
	 * out-of-range product type still throws on the row lookup.
	 */
	private static boolean isFormatClassSupported(int productType, int formatClass) {
		byte[] formatFlags = FORMAT_SUPPORT_TABLE[productType];
		if (formatFlags != null && formatClass >= 0 && formatClass < formatFlags.length) {
			return formatFlags[formatClass] != FORMAT_FLAG_NONE;
		}
		// If not found, then assume "not supported".
		return false;
	}

	// Columns 3 and 5 of the format support table hold the 3D support
	public static boolean is3DSupported(int productType) {
		// For example AV3D has flag A in column 3 and AV3DSME has flag C in column 5, so both are
		// true, while AV2D has neither and is false.
		return isFormatClassSupported(productType, 3)
				|| isFormatClassSupported(productType, 5);
	}

	/**
	 * Reads column 4, which is nonzero only in the AVEDA and AVEM rows.
	 */
	public static boolean isEDASupported(int productType) {
		return isFormatClassSupported(productType, FORMAT_INDEX_GENERIC);
	}

	/**
	 * Any exception, including a failed native lookup, is reported as not supported.
	 */
	public static boolean isPackageFileSupported(int productType) {
		try {
			return isFeatureSupported(productType, FEATURE_INDEX_12);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Same as the package file check but for feature 13; failures again read as false.
	 */
	public static boolean isPackageFileCreationSupported(int productType) {
		try {
			return isFeatureSupported(productType, FEATURE_INDEX_13);
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * The answer depends only on the bytes getFeatures returns; an index past their length counts
	 * as unsupported.
	 */
	private static boolean isFeatureSupported(int productType, int feature) throws Exception {
		byte[] featureFlags = getFeatures(productType);
		if (featureFlags != null && feature >= 0 && feature < featureFlags.length) {
			return featureFlags[feature] == FEATURE_SUPPORTED_BYTE;
		}
		// This "feature" is not part of the privileges returned.
		return false;
	}

	/**
	 * Out-of-range classes fall back to "Generic"; for example 5, which has a table column but no
	 * name, gives "Generic".
	 */
	public static String getFormatClassName(int formatClass) {
		String formatClassName = FORMAT_CLASS_NAMES[FORMAT_INDEX_GENERIC];
		if (formatClass >= 0 && formatClass < FORMAT_CLASS_NAMES.length) {
			formatClassName = FORMAT_CLASS_NAMES[formatClass];
		}
		return formatClassName;
	}

	/**
	 * Takes a flag value such as a table cell and emits letters in a fixed L, H, S order: 3 gives
	 * "LH", 4 gives "S", 0 gives an empty string.
	 */
	public static String getPrivilegeFlagsName(int formatClass) {
		StringBuffer name = new StringBuffer("");
		if ((formatClass & FORMAT_FLAG_A) == FORMAT_FLAG_A) {
			name.append('L');
		}
		if ((formatClass & FORMAT_FLAG_B) == FORMAT_FLAG_B) {
			name.append('H');
		}
		if ((formatClass & FORMAT_FLAG_C) == FORMAT_FLAG_C) {
			name.append('S');
		}
		return name.toString();
	}
}
