/*
 * Reads a document's front sections in file order: header, base info, optional settings, palette
 * and layer table, leaving the stream at the first entity record. Each section is found through an
 * offset kept by the header, and the stream is skipped forward to it. A negative distance to base
 * info, settings or palette aborts with an IOException. The getters delegate to the section
 * objects, so their data is meaningful only after read.
 */
package com.melsanor.markupbean.convert;

import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.markupbean.BaseFileInfo;
import com.melsanor.util.Messages;

import java.awt.Color;
import java.io.IOException;
import java.util.Vector;

public class MarkupDocument implements MarkupConstants {

	private Vector pendingEntities = new Vector();
	private MarkupHeader header = new MarkupHeader();
	private ExtentsInfo extents = new ExtentsInfo();
	private MarkupSettingsRecord settings = new MarkupSettingsRecord();
	private ColorPalette palette = new ColorPalette();
	private LayerTable layerTable = new LayerTable();

	/**
	 * Returns the format version for this document.
	 */
	public int getVersion() { return header == null ? 0 : header.getVersion(); }

	public Color getColor(int colorIndex) {
		return palette.getColor(colorIndex);
	}

	/**
	 * Returns the extents range for this document.
	 */
	public PAN_CtlRange getExtentsRange() {
		return extents.getBounds();
	}

	public String[] getTitles() {
		return extents.getTitleLines();
	}

	public String[] getDescriptions() {
		return extents.getDescriptionLines();
	}

	public BaseFileInfo getExtents() {
		return extents;
	}

	public int[] getPageOffsets() {
		return header.getPageOffsets();
	}

	public int getLayerCount() {
		return layerTable.getLayerCount();
	}

	public PAN_LAYER getLayer(int layerIndex) {
		return layerTable.getLayer(layerIndex);
	}
	
	public MarkupSettingsRecord getSettings() {
		return settings;
	}
	
	/**
	 * Reads the document header, base info, settings, palette and layers
	 * from a Markup file.
	 */
	public void read(ConvertedInputStream input) throws IOException {
		// A null stream is ignored with no exception, and every section keeps its earlier
		// contents.
		if (input != null) {
			pendingEntities.removeAllElements();
			readSections(input);
		}
	}

	/** Invoked by read(). */
	public void readSections(ConvertedInputStream input) throws IOException {
		Messages.debugMsg(DEBUG_LEVEL, "reading headers");
		header.read(input);

		Messages.debugMsg(DEBUG_LEVEL, "base pos = " + Long.toHexString(input.getFilePointer()));
		// The skip is the target offset minus the current position, e.g. offset 0x200 at position
		// 0x1C0 skips 0x40; a header ending past the offset throws.
		long skip = header.getBaseInfoOffset() - input.getFilePointer();
		if( skip < 0 ) {
			throw new IOException("Markup : Error in base info offset");
		}
		input.skip(skip);

		extents.read(input, header);
		Messages.debugMsg(DEBUG_LEVEL, "base end pos = " + Long.toHexString(input.getFilePointer()));

		// An offset of 0 or less means the file has no settings section, and settings keeps its
		// earlier state.
		if (header.getSettingsOffset() > 0) {
			long settingsSkip = header.getSettingsOffset() - input.getFilePointer();
			if( settingsSkip < 0 ) {
				throw new IOException("Markup : Error in markup settings offset");
			}
			input.skip(settingsSkip);
			Messages.debugMsg(DEBUG_LEVEL, "settings pos = " + Long.toHexString(input.getFilePointer()));
			settings.read(input);
			Messages.debugMsg(DEBUG_LEVEL, "settings end pos = " + Long.toHexString(input.getFilePointer()));
		}

		long paletteSkip = header.getPaletteOffset() - input.getFilePointer();
		if( paletteSkip < 0 ) {
			throw new IOException("Markup : Error in palette offset");
		}
		input.skip(paletteSkip);
		Messages.debugMsg(DEBUG_LEVEL, "palette pos = " + Long.toHexString(input.getFilePointer()));
		palette.read(input);
		Messages.debugMsg(DEBUG_LEVEL, "palette end pos = " + Long.toHexString(input.getFilePointer()));

		// The palette must be read before the layer table, since layerTable.read receives it along
		// with the header version.
		input.skip(header.getLayerOffset() - input.getFilePointer());
		layerTable.read(input, palette, getVersion());
		// Afterwards the stream sits at the entities offset, ready for entity records.
		input.skip(header.getEntitiesOffset() - input.getFilePointer());
		Messages.debugMsg(DEBUG_LEVEL, "entities pos = " + Long.toHexString(input.getFilePointer()));
	}

	public void printDebug() {
		Messages.debugMsg("HEADER");
		header.printDebug();
		Messages.debugMsg("BASE INFO");
		extents.printDebug();
	}
}
