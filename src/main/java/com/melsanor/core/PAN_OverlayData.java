package com.melsanor.core;

import java.io.Serializable;

/**
 * The data of an overlay sent with a page: the overlay and, by data type, its raster data (0)
 * or its band lists (1).
 */
public class PAN_OverlayData implements Serializable {

	/**
	 * Changing this value breaks deserialization of instances written with the old one
	 * (InvalidClassException).
	 */
	static final long serialVersionUID = -6031553089327160528L;

	private PAN_Overlay overlay;
	private byte dataType;
	private RasterData rasterData;
	private BandListData[] bandListData;

	public PAN_Overlay getOverlay() {
		return overlay;
	}

	/** Returns 0 for raster data, 1 for band lists. */
	public byte getDataType() {
		return dataType;
	}

	public RasterData getRasterData() {
		return rasterData;
	}

	public BandListData[] getBandListData() {
		return bandListData;
	}
}
