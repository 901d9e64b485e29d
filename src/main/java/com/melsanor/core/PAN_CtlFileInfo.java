package com.melsanor.core;

import java.io.Serializable;
import java.util.Hashtable;

/**
 * PAN_CtlFileInfo is an object that is used to store file and page information.
 */
public class PAN_CtlFileInfo implements PAN_InfoConstants, Serializable
{
	// uid to support class serialization
	static final long serialVersionUID = -2956372543153750777L;
	
	/**
	 * @uml.property name="m_fileName"
	 */
	private String m_fileName;
	
	/**
	 * @uml.property name="m_docName"
	 */
	private String m_docName;

	/**
	 * @uml.property name="m_description"
	 */
	private String m_description;

	/**
	 * @uml.property name="m_type"
	 */
	private int m_type;

	/**
	 * @uml.property name="m_date"
	 */
	private long m_date;

	/**
	 * @uml.property name="m_fileSize"
	 */
	private int m_fileSize;

	/**
	 * @uml.property name="m_pagesNumber"
	 */
	private int m_pagesNumber;

	/**
	 * @uml.property name="m_pageSizes"
	 */
	private PAN_CtlRange[] m_pageSizes;

	/**
	 * @uml.property name="m_defaultExtents"
	 */
	private PAN_CtlRange m_defaultExtents;

	/**
	 * @uml.property name="m_coordinates"
	 */
	private PAN_CtlRange m_coordinates;

	/**
	 * @uml.property name="m_dimensions"
	 */
	private PAN_CtlDimensions m_dimensions;

	/**
	 * @uml.property name="m_colorDepth"
	 */
	private short m_colorDepth;

	/**
	 * @uml.property name="m_hints"
	 */
	private int m_hints;

	/**
	 * @uml.property name="m_numOverlays"
	 */
	private int m_numOverlays;

	/**
	 * @uml.property name="m_numClips"
	 */
	private int m_numClips;

	/**
	 * @uml.property name="m_numDisplayLists"
	 */
	private int m_numDisplayLists;

	/**
	 * @uml.property name="m_tiles"
	 */
	private double[] m_tiles;

	/**
	 * @uml.property name="m_palette"
	 */
	private int[] m_palette;

	/**
	 * @uml.property name="m_pageEmpty"
	 */
	private boolean m_pageEmpty;

	/**
	 * @uml.property name="m_ins"
	 */
	private Ins m_ins;
	
	/**
	 * @uml.property name="m_customProperties"
	 */
	private Property[] m_customProperties;
	
	/**
	 * @uml.property name="m_printSettings"
	 */
	private Hashtable m_printSettings;
	
	private boolean m_fromMetafile;
	
	private boolean m_hasRendition = false;

	/**
	 * @uml.property name="m_tightExtents"
	 */
	private PAN_CtlRange m_tightExtents;
	
	/**
	 * @uml.property name="m_fileOptions"
	 */
	private PAN_CtlFileOptions m_fileOptions;
	
	/**
	 * @uml.property name="m_blockLoading"
	 */
	private boolean m_blockLoading = true;

	/**
	 * @uml.property name="m_userData"
	 */
	private Object m_userData = null;

	/**
	 * Class used to store the insvar information.
	 */
	public static class Ins extends DocumentInsertionInfo
	{
		// uid to support class serialization
		static final long serialVersionUID = 9121954681966738932L;
		
		/** 
		 * Create a new insertion set object.
		 */
		public Ins()
		{
		}
		
		/** 
		 * Create a new insertion set object.
		 */
		public Ins(Ins s)
		{
			// Each point is copied through the PAN_CtlPoint copy constructor, so later edits to
			// the source set's points do not show up in this one.
			offset = new PAN_CtlPoint(s.offset);
			scale = new PAN_CtlPoint(s.scale);
			dpi = new PAN_CtlPoint(s.dpi);
			rot = s.rot;
			flip = s.flip;
			units = s.units;
			page = s.page;
		}

		/** 
		 * Create a new insertion set object.
		 */
		public Ins(DocumentInsertionInfo docInsInfo)
		{
			setInsertionInfo(docInsInfo);
		}
		
		/**
		 * A null argument leaves every field as it was, so a set built from null keeps null
		 * points, rotation 0, flip 0, units 0 and page 1.
		 */
		public void setInsertionInfo(DocumentInsertionInfo docInsInfo)
		{
			if (docInsInfo == null)
				return;

			// The three points are copied rather than shared with the DocumentInsertionInfo
			// object.
			offset = new PAN_CtlPoint(docInsInfo.offset);
			scale = new PAN_CtlPoint(docInsInfo.scale);
			dpi = new PAN_CtlPoint(docInsInfo.dpi);
			rot = docInsInfo.rot;
			flip = docInsInfo.flip;
			units = docInsInfo.units;
			page = docInsInfo.page;
		}
		
		/**
		 * Set rotation
		 * 
		 * @param rot
		 */
		public void setRot(double rot)
		{
			this.rot = rot;
		}
	};

	/**
	 * Create a new control draw file info object.
	 */
	public PAN_CtlFileInfo() 
	{
		// The array always starts with one slot so the single-page accessors can index slot 0
		// without a null or length check; it holds null until a page size is set.
		m_pageSizes = new PAN_CtlRange[1];
	}

	/**
	 * Create a new control draw file info object.
	 * 
	 * @param fileInfo - the file info to copy object values
	 */
	public PAN_CtlFileInfo(PAN_CtlFileInfo fileInfo)
	{
		// Runs the default constructor first so m_pageSizes has its one-slot array even when the
		// source's array is null.
		this();

		m_fileName = fileInfo.getFileName();
		m_docName = fileInfo.getDocName();
		m_description = fileInfo.getDescription();
		m_type = fileInfo.getType();
		m_date = fileInfo.getDate();
		m_fileSize = fileInfo.getFileSize();
		m_pagesNumber = fileInfo.getPagesNumber();
		// Page sizes are copied element by element into an array of the source's length; null
		// entries stay null.
		if (fileInfo.m_pageSizes != null)
		{
			m_pageSizes = new PAN_CtlRange[fileInfo.m_pageSizes.length];
			for (int i = 0; i < m_pageSizes.length; i++)
				if (fileInfo.m_pageSizes[i] != null)
					m_pageSizes[i] = new PAN_CtlRange(fileInfo.m_pageSizes[i]);
		}
		// The extents, coordinates, dimensions and tight extents go through the copying getters,
		// so this object gets its own range objects; null default or tight extents and null
		// dimensions stay null.
		m_defaultExtents = fileInfo.getDefaultExtents(null);
		m_coordinates = fileInfo.getCoordinates(null);
		m_dimensions = fileInfo.getDimensions(null);
		m_tightExtents = fileInfo.getTightExtents(null);
		m_colorDepth = fileInfo.getColorDepth();
		m_hints = fileInfo.getHints();
		m_numOverlays = fileInfo.getNumOverlays();
		m_numClips = fileInfo.getNumClips();
		m_numDisplayLists = fileInfo.getNumDisplayLists();
		// Tiles, palette, custom properties, print settings, file options and user data are taken
		// by reference and stay shared with the source.
		m_tiles = fileInfo.getTiles();
		m_palette = fileInfo.getPalette();
		m_pageEmpty = fileInfo.isPageEmpty();
		// The insertion set is copied when present; the copy constructor of Ins reads every point of
		// the source set.
		if (fileInfo.getInsertion() != null)
			m_ins = new Ins(fileInfo.getInsertion()); 
		m_customProperties = fileInfo.getCustomProperties();
		m_printSettings = fileInfo.getFilePrintSettings();
		m_fromMetafile = fileInfo.isFromMetafile();
		m_hasRendition = fileInfo.containsRendition();
		m_fileOptions = fileInfo.getFileOptions();
		m_blockLoading = fileInfo.isBlockLoading();
		m_userData = fileInfo.getUserData();
	}
	
	/**
	 * Create a new control draw file info object.
	 */
	public PAN_CtlFileInfo(DocumentInfo docInfo)
	{
		// Only file-level fields are filled here; extents, page sizes and color depth are left for
		// setPageInfo.
		this();
		
		m_fileName = docInfo.getFileName();
		m_docName = docInfo.getDocName();
		m_description = docInfo.getDescription();
		m_type = docInfo.getType();
		m_date = docInfo.getDate();
		m_fileSize = docInfo.getFileSize();
		m_pagesNumber = docInfo.getPagesNumber();
		m_hints = docInfo.getHints();
		m_coordinates = docInfo.getCoordinates();
		m_dimensions = docInfo.getDimensions();
		m_ins = new Ins(docInfo.getInsertion());
		m_fromMetafile = docInfo.isFromMetafile();
		m_hasRendition = docInfo.containsRendition();
	}
	
	/**
	 * Overwrites the page-level fields from pageInfo and does nothing when pageInfo is null. Only
	 * page size slot 0 is updated.
	 */
	public void setPageInfo(PageInfo pageInfo)
	{
		if (pageInfo == null)
			return;
		
		m_description = pageInfo.getDescription();
		// The current range objects are passed in so pageInfo can fill them in place instead of
		// allocating new ones.
		m_pageSizes[0] = pageInfo.getPageSize(m_pageSizes[0]);
		m_defaultExtents = pageInfo.getDefaultExtents(m_defaultExtents);
		m_tightExtents = pageInfo.getTightExtents(m_tightExtents);
		m_dimensions = pageInfo.getDimensions(m_dimensions);
		m_coordinates = pageInfo.getCoordinates(m_coordinates);
		m_numOverlays = pageInfo.getNumOverlays();
		m_numClips = pageInfo.getNumClips();
		m_numDisplayLists = pageInfo.getNumDisplayLists();
		m_hints = pageInfo.getHints();
		m_colorDepth = pageInfo.getColorDepth();
		m_pageEmpty = pageInfo.isEmpty();
		// An existing insertion set is updated in place, so callers holding it through
		// getInsertion see the new values.
		if (m_ins == null)
			m_ins = new Ins(pageInfo.getInsertion());
		else
			m_ins.setInsertionInfo(pageInfo.getInsertion());
		m_printSettings = pageInfo.getFilePrintSettings();
		m_customProperties = pageInfo.getCustomProperties();
		m_fromMetafile = pageInfo.isFromMetafile();
		m_fileOptions = pageInfo.getFileOptions();
		m_blockLoading = pageInfo.isBlockLoading();
	}
	
	/**
	 * Set the file name of this file.
	 *
	 * @param fileName - String the file name to set
	 * @uml.property name="m_fileName"
	 */
	public void setFileName(String fileName)
	{
		m_fileName = fileName;
	}

	/**
	 * Return the file name associated with this file.
	 *
	 * @return String - the file name
	 * @uml.property name="m_fileName"
	 */
	public String getFileName()
	{
		return m_fileName;
	}

	/**
	 * Set the document instance name.
	 *
	 * @param docName - String the document name to set
	 * @uml.property name="m_docName"
	 */
	public void setDocName(String docName)
	{
		m_docName = docName;
	}

	/**
	 * Return the document instance name.
	 *
	 * @return String - the document name
	 * @uml.property name="m_docName"
	 */
	public String getDocName()
	{
		return m_docName;
	}

	/**
	 * Set the file description.
	 *
	 * @param description - String the description to set
	 * @uml.property name="m_description"
	 */
	public void setDescription(String description) 
	{
		m_description = description;
	}

	/**
	 * Return the file description.
	 *
	 * @return String - the description
	 * @uml.property name="m_description"
	 */
	public String getDescription() 
	{
		return m_description;
	}

	/**
	 * Set the file type.
	 *
	 * @param type - int the type to set
	 * @uml.property name="m_type"
	 */
	public void setType(int type) 
	{
		m_type = type;
	}

	/**
	 * Return the file type.
	 *
	 * @return int - the type
	 * @uml.property name="m_type"
	 */
	public int getType() 
	{
		return m_type;
	}

	/**
	 * Return the string type of the file.
	 *
	 * @return String - the type
	 */
	public String getTypeString() 
	{
		// Codes outside 0 to 6 also map to "Unknown".
		switch(m_type) 
		{
		case 0:
			return "Unknown";
		case 1:
			return "Raster";
		case 2:
			return "Vector";
		case 3:
			return "DataBase";
		case 4:
			return "Spreadsheet";
		case 5:
			return "Document";
		case 6:
			return "Archive";
		}	
		return "Unknown";
	}

	/**
	 * Indicate whether the file is a scrollable vector file.
	 *
	 * @return boolean - true if the document is a scrollable vector file
	 */
	public boolean isScrollableVector() 
	{
		// type 2 is vector, hint 0x800 marks scrolling support
		return (getType() == 2 && 
			(getHints() & 0x800) != 0); 
	}

	/**
	 * Set the last modification date.
	 *
	 * @param date - long the date to set
	 * @uml.property name="m_date"
	 */
	public void setDate(long date)
	{
		m_date = date;
	}

	/**
	 * Return the last modification date.
	 *
	 * @return long - the date
	 * @uml.property name="m_date"
	 */
	public long getDate()
	{
		return m_date;
	}

	/**
	 * Set the file size.
	 *
	 * @param fileSize - int the file size to set
	 * @uml.property name="m_fileSize"
	 */
	public void setFileSize(int fileSize)
	{
		m_fileSize = fileSize;
	}

	/**
	 * Return the file size.
	 *
	 * @return int - the file size
	 * @uml.property name="m_fileSize"
	 */
	public int getFileSize()
	{
		return m_fileSize;
	}

	/**
	 * Set the number of pages contained in this file.
	 *
	 * @param pagesNumber - int the number of page to set
	 * @uml.property name="m_pagesNumber"
	 */
	public void setPagesNumber(int pagesNumber)
	{
		m_pagesNumber = pagesNumber;
	}

	/**
	 * Return the number of pages contained in this file.
	 *
	 * @return int - the number of pages
	 * @uml.property name="m_pagesNumber"
	 */
	public int getPagesNumber()
	{
		return m_pagesNumber;
	}
	
	/** 
	 * Set the value of the page size range array.
	 *
	 * @param pageSizes - PAN_CtlRange[] the range array to set
	 * @uml.property name="m_pageSizes"
	 */
	public void setPageSizes(PAN_CtlRange[] pageSizes)
	{
		m_pageSizes = pageSizes;
	}

	/** 
	 * Set the value of the page size object at the specified index.
	 *
	 * @param pageSize - PAN_CtlRange the range to set
	 * @param index - int the index where to insert the range
	 * @uml.property name="m_pageSizes"
	 */
	public void setPageSize(PAN_CtlRange pageSize, int index)
	{
		// A null range or an out-of-range index is ignored without error; the stored range is a
		// copy of the argument.
		if(pageSize != null)
			if(m_pageSizes != null && index >= 0 && index < m_pageSizes.length)
				m_pageSizes[index] = new PAN_CtlRange(pageSize);
	}

	/**
	 * Set the page size.
	 *
	 * @param pageSize - PAN_CtlRange the page size to set
	 * @uml.property name="m_pageSizes"
	 */
	public void setPageSize(PAN_CtlRange pageSize)
	{
		// Works only on slot 0; a null argument clears that slot, otherwise the existing range is
		// reused or created and then filled.
		if (pageSize == null)
			m_pageSizes[0] = null;
		else
		{
			if (m_pageSizes[0] == null)
				m_pageSizes[0] = new PAN_CtlRange();
			m_pageSizes[0].setRange(pageSize);
		}
	}

	/**
	 * Return the page size.
	 *
	 * @return PAN_CtlRange - the page size
	 */
	public PAN_CtlRange getPageSize()
	{
		return getPageSize(null);
	}

	/**
	 * Return the page size.
	 *
	 * @param pageSize - PAN_CtlRange an optional parameter.  If not null, pageSize
	 * is overwritten with page size values.  If null, the method allocates a new 
	 * PAN_CtlRange object.
	 * @return PAN_CtlRange - the page size
	 */
	public PAN_CtlRange getPageSize(PAN_CtlRange pageSize)
	{
		// Reads slot 0 without checking it for null, unlike the indexed getter.
		if(pageSize == null)
			pageSize = new PAN_CtlRange();

		pageSize.setRange(m_pageSizes[0]);
		return pageSize;
	}

	/**
	 * Return the page size at the specified index.
	 *
	 * @param index - int the index
	 * @return PAN_CtlRange - the page size
	 */
	public PAN_CtlRange getPageSize(int index)
	{
		// Returns null both for an index outside the array and for an empty slot; otherwise
		// returns a new copy.
		PAN_CtlRange result = null;
		if(m_pageSizes != null &&
				index >= 0 && index < m_pageSizes.length)
		{
			if(m_pageSizes[index] != null)
				result = new PAN_CtlRange(m_pageSizes[index]);
		}		
		return result;
	}
	
	/**
	 * Set the default extents range.
	 *
	 * @param defaultExtents - PAN_CtlRange the default extents range to set
	 * @uml.property name="m_defaultExtents"
	 */
	public void setDefaultExtents(PAN_CtlRange defaultExtents) 
	{
		// The first call stores a copy; later calls overwrite the existing range in place, so
		// ranges handed out earlier are not affected.
		if(m_defaultExtents == null)
			m_defaultExtents = new PAN_CtlRange(defaultExtents);
		else
			m_defaultExtents.setRange(defaultExtents);
	}

	/**
	 * Return the default extents range.  
	 *
	 * @return PAN_CtlRange - the default extents range or null
	 */
	public PAN_CtlRange getDefaultExtents() 
	{
		return getDefaultExtents(null);
	}

	/**
	 * Return the default extents range.  
	 *
	 * @param defaultExtents - PAN_CtlRange an optional parameter.  If not null,
	 * defaultExtents is overwritten with default extents values.  If null, the
	 * method allocates a new PAN_CtlRange object.
	 * @return PAN_CtlRange - the default extents range or null
	 */
	public PAN_CtlRange getDefaultExtents(PAN_CtlRange defaultExtents) 
	{
		// Returns null when no default extents have been set, even when the caller passed a range
		// to fill.
		if (m_defaultExtents == null)
			return null;
		
		if (defaultExtents == null)
			defaultExtents = new PAN_CtlRange();

		defaultExtents.setRange(m_defaultExtents);
		return defaultExtents;
	}
	
	/**
	 * Set the coordinate range.
	 *
	 * @param coordinates - PAN_CtlRange the coordinate range to set
	 * @uml.property name="m_coordinates"
	 */
	public void setCoordinates(PAN_CtlRange coordinates) 
	{
		if(m_coordinates == null)
			m_coordinates = new PAN_CtlRange(coordinates);
		else
			m_coordinates.setRange(coordinates);
	}

	/**
	 * Return the coordinate range.  
	 *
	 * @return PAN_CtlRange - the coordinate range
	 * @uml.property name="m_coordinates"
	 */
	public PAN_CtlRange getCoordinates() 
	{
		return getCoordinates(null);
	}

	/**
	 * Return the coordinate range.  
	 *
	 * @param coordinates - PAN_CtlRange an optional parameter.  If not null,
	 * coordinates is overwritten with coordinate values.  If null, the method 
	 * allocates a new PAN_CtlRange object.
	 * @return PAN_CtlRange - the coordinate range
	 */
	public PAN_CtlRange getCoordinates(PAN_CtlRange coordinates) 
	{
		// Unlike the extents getters, this has no null check on the stored coordinates.
		if (coordinates == null)
			coordinates = new PAN_CtlRange();

		coordinates.setRange(m_coordinates);
		return coordinates;
	}

	/**
	 * Set the coordinate dimensions.
	 *
	 * @param dimensions - PAN_CtlDimensions the coordinate dimensions to set
	 * @uml.property name="m_dimensions"
	 */
	public void setDimensions(PAN_CtlDimensions dimensions) 
	{
		// Always stores a new copy, so the caller can keep changing its own argument afterwards.
		m_dimensions = new PAN_CtlDimensions(dimensions);
	}

	/**
	 * Return a copy of the dimensions.
	 *
	 * @return PAN_CtlDimensions - the coordinate dimensions
	 * @uml.property name="m_dimensions"
	 */
	public PAN_CtlDimensions getDimensions() 
	{
		// Returns a new copy on every call; callers must not expect changes to it to reach this
		// object.
		return new PAN_CtlDimensions(m_dimensions);
	}

	/**
	 * Return the dimensions.
	 *
	 * @param dimensions - PAN_CtlDimensions an optional parameter.  If not null,
	 * dimensions is overwritten with dimensions values.  If null, the method 
	 * allocates a new PAN_CtlDimensions object.
	 * @return PAN_CtlDimensions - the coordinate dimensions or null
	 */
	public PAN_CtlDimensions getDimensions(PAN_CtlDimensions dimensions) 
	{
		// Returns null when no dimensions are stored, even when the caller passed an object to
		// fill.
		if (m_dimensions == null) 
			return null;
		
		if (dimensions == null) 
			dimensions = new PAN_CtlDimensions();

		dimensions.setDimensions(m_dimensions);
		return dimensions;
	}
	
	/**
	 * Set the tight extents range.
	 *
	 * @param tightExtents - PAN_CtlRange the tight extents range to set
	 * @uml.property name="m_tightExtents"
	 */
	public void setTightExtents(PAN_CtlRange tightExtents) 
	{
		if(m_tightExtents == null)
			m_tightExtents = new PAN_CtlRange(tightExtents);
		else
			m_tightExtents.setRange(tightExtents);
	}

	/**
	 * Return the tight extents range.  
	 *
	 * @return PAN_CtlRange - the tight extents range or null
	 * @uml.property name="m_tightExtents"
	 */
	public PAN_CtlRange getTightExtents() 
	{
		return getTightExtents(null);
	}

	/**
	 * Return the tight extents range.  
	 *
	 * @param tightExtents - PAN_CtlRange an optional parameter.  If not null,
	 * tightExtents is overwritten with tight extents values.  If null, the method 
	 * allocates a new PAN_CtlRange object.
	 * @return PAN_CtlRange - the tight extents range or null
	 */
	public PAN_CtlRange getTightExtents(PAN_CtlRange tightExtents) 
	{
		// Returns null when no tight extents have been set.
		if (m_tightExtents == null)
			return null;
		
		if (tightExtents == null)
			tightExtents = new PAN_CtlRange();

		tightExtents.setRange(m_tightExtents);
		return tightExtents;
	}

	/**
	 * Set the file object color depth.
	 *
	 * @uml.property name="m_colorDepth"
	 */
	public void setColorDepth(short colorDepth) 
	{
		m_colorDepth = colorDepth;
	}

	/**
	 * Return the file object color depth.
	 * @return the color depth.
	 *
	 * @uml.property name="m_colorDepth"
	 */

	public short getColorDepth() 
	{
		return m_colorDepth;
	}
  
	/**
	 * Set the file object hints.
	 *
	 * @uml.property name="m_hints"
	 */
	public void setHints(int hints) 
	{
		m_hints = hints;
	}

	/**
	 * Return the file object hints.
	 * @return the hints.
	 *
	 * @uml.property name="m_hints"
	 */
	public int getHints() 
	{
		return m_hints;
	}

	/**
	 * Return the logical extents range.
	 * @return the logical extents range.
	 */
	public PAN_CtlRange getLogicalExtents() 
	{
		return getLogicalExtents(null);
	}

	/**
	 * Return the logical extents range.
	 * @return the logical extents range.
	 */
	public PAN_CtlRange getLogicalExtents(PAN_CtlRange logicalExtents) 
	{
		// The logical extents are the slot 0 page size; there is no separate field for them.
		return getPageSize(logicalExtents);
	}

	/**
	 * Set the logical extents range. Does nothing.
	 */
	public void setLogicalExtents(PAN_CtlRange logExtents) {}

	/**
	 * Set the file object number of overlays.
	 *
	 * @uml.property name="m_numOverlays"
	 */
	public void setNumOverlays(int numOverlays) 
	{
		m_numOverlays = numOverlays;
	}

	/**
	 * Return the file object number of overlays.
	 * @return the number of overlays
	 *
	 * @uml.property name="m_numOverlays"
	 */
	public int getNumOverlays() 
	{
		return m_numOverlays;
	}
  
	/**
	 * Set the file object number of clipping paths.
	 *
	 * @uml.property name="m_numClips"
	 */
	public void setNumClips(int numClips) 
	{
		m_numClips = numClips;
	}

	/**
	 * Return the file object number of clipping paths.
	 * @return the number of clipping paths
	 *
	 * @uml.property name="m_numClips"
	 */
	public int getNumClips() 
	{
		return m_numClips;
	}

	/**
	 * Set the file object number of display lists.
	 *
	 * @uml.property name="m_numDisplayLists"
	 */
	public void setNumDisplayLists(int numDisplayLists) 
	{
		m_numDisplayLists = numDisplayLists;
	}

	/**
	 * Return the file object number of display lists.
	 * @return the number of display lists
	 *
	 * @uml.property name="m_numDisplayLists"
	 */
	public int getNumDisplayLists() 
	{
		return m_numDisplayLists;
	}

	/**
	 * Set the file object tiles.
	 *
	 * @uml.property name="m_tiles"
	 */
	public void setTiles(double[] tiles) 
	{
		m_tiles = tiles;
	}

	/**
	 * Return the file object tiles.
	 * @return the tiles
	 *
	 * @uml.property name="m_tiles"
	 */
	public double[] getTiles() 
	{
		return m_tiles;
	}

	/**
	 * Set the file object palette.
	 *
	 * @uml.property name="m_palette"
	 */
	public void setPalette(int[] palette) 
	{
		m_palette = palette;
	}

	/**
	 * Return the file object palette.
	 * @return the palette
	 *
	 * @uml.property name="m_palette"
	 */
	public int[] getPalette() 
	{
		return m_palette;
	}

	/**
	 * Set whether the file object is empty.
	 *
	 * @uml.property name="m_pageEmpty"
	 */
	public void setPageEmpty(boolean pageEmpty)
	{
		m_pageEmpty = pageEmpty;
	}

	/**
	 * Return whether the file object is empty.
	 *
	 * @return returns whether the file object is empty.
	 * @uml.property name="m_pageEmpty"
	 */
	public boolean isPageEmpty()
	{
		return m_pageEmpty;
	}

	/**
	 * Set the file object insertion info.
	 *
	 * @uml.property name="m_ins"
	 * @uml.associationEnd 
	 */
	public void setInsertion(Ins ins)
	{
		// The set is stored by reference, not copied.
		m_ins = ins;
	}

	/**
	 * Return the file object insertion info.
	 *
	 * @return returns an object containing insertion data
	 * @uml.property name="m_ins"
	 * @uml.associationEnd 
	 */
	public Ins getInsertion()
	{
		return m_ins;
	}
	
	/**
	 * Return the file custom properties.
	 *
	 * @return the file custom properties.
	 * @uml.property name="m_customProperties"
	 */
	public Property[] getCustomProperties()
	{
		return m_customProperties;
	}

	/**
	 * Set the custom properties. 
	 *
	 * @param customProperties - the customProperties to set
	 * @uml.property name="m_customProperties"
	 */
	public void setCustomProperties(Property[] customProperties)
	{
		this.m_customProperties = customProperties;
	}	
	
	/**
	 * Get the file printSettings
	 *
	 * @return the file printSettings
	 * @uml.property name="m_printSettings"
	 */
	public Hashtable getFilePrintSettings()
	{
		return m_printSettings;
	}

	/**
	 * Set the file printSettings. 
	 *
	 * @param fileSettings - the fileSettings to set
	 * @uml.property name="m_printSettings"
	 */
	public void setFilePrintSettings(Hashtable fileSettings)
	{
		m_printSettings = fileSettings;
	}
	
	/**
	 * Test whether the file comes from a metafile
	 *
	 * @return whether the file comes from a metafile
	 * @uml.property name="m_fromMetafile"
	 */
	public boolean isFromMetafile()
	{
		return m_fromMetafile;
	}

	/**
	 * Set the file fromMetafile flag. 
	 *
	 * @param fromMetafile - the fromMetafile to set
	 * @uml.property name="m_fromMetafile"
	 */
	public void setFromMetafile(boolean fromMetafile)
	{
		m_fromMetafile = fromMetafile;
	}

	/**
	 * Test whether the file contains a rendition
	 *
	 * @return whether the file contains a rendition
	 * @uml.property name="m_hasRendition"
	 */
	public boolean containsRendition()
	{
		return m_hasRendition;
	}

	/**
	 * Set the file rendition flag. 
	 *
	 * @param hasRendition - the hasRendition to set
	 * @uml.property name="m_hasRendition"
	 */
	public void setRendition(boolean hasRendition)
	{
		m_hasRendition = hasRendition;
	}
	
	/**
	 * Get the document file settings
	 * 
	 * @return the document file settings
	 */
	public PAN_CtlFileOptions getFileOptions()
	{
		return this.m_fileOptions;
	}
	
	/**
	 * Set the document file settings
	 * 
	 * @param fileOptions - the document file settings
	 */
	public void setFileOptions(PAN_CtlFileOptions fileOptions)
	{
		this.m_fileOptions = fileOptions;
	}

	/**
	 * Return the block loading flag
	 *
	 * @return the block loading flag
	 * @uml.property name="m_blockLoading"
	 */
	public boolean isBlockLoading()
	{
		return m_blockLoading;
	}

	/**
	 * Set the block loading flag
	 *
	 * @param blockLoading - the blockLoading to set
	 * @uml.property name="m_blockLoading"
	 */
	public void setBlockLoading(boolean blockLoading)
	{
		m_blockLoading = blockLoading;
	}
	
	/**
	 * Return the information userData
	 *
	 * @return the information userData
	 */
	public Object getUserData()
	{
		return m_userData;
	}

	/**
	 * Set the information userData
	 *
	 * @param userData - the new userData
	 */
	public void setUserData(Object userData)
	{
		m_userData = userData;
	}	
}
