package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * The page-level half of a PAN_CtlFileInfo: the size and extents of the current page, its
 * overlays, clipping paths and display lists, hints, colours, insertion, print settings, custom
 * properties and file options. DocumentInfo holds the file-level half.
 * <p>
 * The range and dimension getters that take an argument fill it when it is not null, or else
 * allocate a new object; they return null when the value is not known.
 */
public class PageInfo implements Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = 9077926645179537627L;

	private final String m_description;

	/**
	 * The only range that is not final, because setPageSize replaces it.
	 */
	private PAN_CtlRange m_pageSize;

	private final PAN_CtlRange m_defaultExtents;

	private final PAN_CtlRange m_tightExtents;

	private final PAN_CtlRange m_coordinates;

	private final PAN_CtlDimensions m_dimensions;

	private final int m_numOverlays;

	private final int m_numClips;

	private final int m_numDisplayLists;

	private final int m_hints;

	private final short m_colorDepth;

	private final int[] m_palette;

	private final boolean m_empty;

	private final DocumentInsertionInfo m_insertion;

	private final Hashtable m_printSettings;

	private final Property[] m_customProperties;

	private final boolean m_fromMetafile;

	private final PAN_CtlFileOptions m_fileOptions;

	private final boolean m_blockLoading;

	/**
	 * Data attached by the server, such as the results of the task that loaded the page.
	 */
	private Object m_userData;

	/**
	 * Create the page information of a file information object. Ranges, dimensions and insertion
	 * are copied; palette, print settings, custom properties, file options and user data are
	 * shared.
	 *
	 * @param fileInfo - PAN_CtlFileInfo the file information
	 */
	public PageInfo(PAN_CtlFileInfo fileInfo)
	{
		m_description = fileInfo.getDescription();
		m_pageSize = fileInfo.getPageSize(0);
		m_defaultExtents = fileInfo.getDefaultExtents(null);
		m_tightExtents = fileInfo.getTightExtents(null);
		m_coordinates = fileInfo.getCoordinates(null);
		m_dimensions = fileInfo.getDimensions(null);
		m_numOverlays = fileInfo.getNumOverlays();
		m_numClips = fileInfo.getNumClips();
		m_numDisplayLists = fileInfo.getNumDisplayLists();
		m_hints = fileInfo.getHints();
		m_colorDepth = fileInfo.getColorDepth();
		m_palette = fileInfo.getPalette();
		m_empty = fileInfo.isPageEmpty();
		// The insertion is copied, so later changes to the file info's insertion do not reach this
		// page.
		m_insertion = (fileInfo.getInsertion() == null) ? null
			: new DocumentInsertionInfo(fileInfo.getInsertion());
		// Print settings, custom properties, file options and palette are shared with the file
		// info, not copied.
		m_printSettings = fileInfo.getFilePrintSettings();
		m_customProperties = fileInfo.getCustomProperties();
		m_fromMetafile = fileInfo.isFromMetafile();
		m_fileOptions = fileInfo.getFileOptions();
		m_blockLoading = fileInfo.isBlockLoading();
		// User data is shared. setUserData replaces it later.
		m_userData = fileInfo.getUserData();
	}

	public String getDescription()
	{
		return m_description;
	}

	public PAN_CtlRange getPageSize(PAN_CtlRange pageSize)
	{
		return fill(m_pageSize, pageSize);
	}

	/**
	 * Set the page size; a copy is stored.
	 *
	 * @param pageSize - PAN_CtlRange the page size, or null
	 */
	public void setPageSize(PAN_CtlRange pageSize)
	{
		// A copy is stored, so the caller may go on changing its range. Null clears the page size,
		// after which getPageSize returns null.
		m_pageSize = (pageSize == null) ? null : new PAN_CtlRange(pageSize);
	}

	public PAN_CtlRange getDefaultExtents(PAN_CtlRange defaultExtents)
	{
		return fill(m_defaultExtents, defaultExtents);
	}

	public PAN_CtlRange getTightExtents(PAN_CtlRange tightExtents)
	{
		return fill(m_tightExtents, tightExtents);
	}

	public PAN_CtlRange getCoordinates(PAN_CtlRange coordinates)
	{
		return fill(m_coordinates, coordinates);
	}

	/**
	 * Same rule as fill: null if unknown, a new copy if the argument is null, or else the argument
	 * filled and returned.
	 */
	public PAN_CtlDimensions getDimensions(PAN_CtlDimensions dimensions)
	{
		if (m_dimensions == null)
			return null;
		if (dimensions == null)
			return new PAN_CtlDimensions(m_dimensions);
		dimensions.setDimensions(m_dimensions);
		return dimensions;
	}

	public int getNumOverlays()
	{
		return m_numOverlays;
	}

	public int getNumClips()
	{
		return m_numClips;
	}

	public int getNumDisplayLists()
	{
		return m_numDisplayLists;
	}

	public int getHints()
	{
		return m_hints;
	}

	public short getColorDepth()
	{
		return m_colorDepth;
	}

	public int[] getPalette()
	{
		// Returns the palette array held, not a copy.
		return m_palette;
	}

	/**
	 * Test whether the page is empty.
	 *
	 * @return boolean - true if the page has no content
	 */
	public boolean isEmpty()
	{
		return m_empty;
	}

	public DocumentInsertionInfo getInsertion()
	{
		return m_insertion;
	}

	public Hashtable getFilePrintSettings()
	{
		return m_printSettings;
	}

	public Property[] getCustomProperties()
	{
		return m_customProperties;
	}

	public boolean isFromMetafile()
	{
		return m_fromMetafile;
	}

	public PAN_CtlFileOptions getFileOptions()
	{
		return m_fileOptions;
	}

	public boolean isBlockLoading()
	{
		return m_blockLoading;
	}

	public Object getUserData()
	{
		return m_userData;
	}

	public void setUserData(Object userData)
	{
		m_userData = userData;
	}

	/**
	 * Returns null when src is null whatever dst is, so a caller passing its own range must check
	 * the result rather than reuse dst. With dst null, a new copy of src is returned.
	 */
	private static PAN_CtlRange fill(PAN_CtlRange src, PAN_CtlRange dst)
	{
		if (src == null)
			return null;
		if (dst == null)
			return new PAN_CtlRange(src);
		dst.setRange(src);
		return dst;
	}
}
