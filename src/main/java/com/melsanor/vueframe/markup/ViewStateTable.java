/*
 * Keeps a reference-counted, deduplicated table of 2D and 3D view states, a page-to-state index,
 * per-page imported files and per-page ID maps, and stores them in one binary block. Callers add
 * or replace states through retainState, which shares an entry whenever an equal state is already
 * stored, and rememberState ties the resulting reference to a page. load and toBytes read and
 * write the same layout: counts, page index, current page, entries (each with its full state and,
 * for 3D, its node modifiers), then imported files. Node modifiers carry both native and
 * persistent IDs. Registering a page's ID map with setIdMap fills whichever of the two is missing,
 * and toBytes refreshes persistent IDs before writing.
 */
package com.melsanor.vueframe.markup;

import com.melsanor.core.DocID;
import com.melsanor.core.HMatrix;
import com.melsanor.core.NodeModifier;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.ViewState;
import com.melsanor.core.ViewState2D;
import com.melsanor.core.ViewState3D;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue3d.MapNativeAndPersistentIDs;
import com.melsanor.markupbean.MarkupEntityReader;
import com.melsanor.util.Messages;
import com.melsanor.util.PathUtil;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Entries are kept in insertion order and looked up by linear scan, so every lookup costs time
 * proportional to the number of distinct states.
 */
public class ViewStateTable {

  /**
   * Holds TableEntry objects; a state is removed from here once its reference count drops to zero
   * in retainState.
   */
  private Vector entries;
  /**
   * Next reference id to hand out; load sets it one past the largest stored id so new ids never
   * collide with loaded ones.
   */
  private int nextRefId;
  // not used right now
  private int reserved;

  /**
   * Maps an Integer page to a Vector of PAN_CtlImportFile objects for that page.
   */
  private Hashtable importedFiles;
  /**
   * Maps an Integer page to the MapNativeAndPersistentIDs registered for it through setIdMap.
   */
  private Hashtable idMaps;

  // --- viewstate types

  private static final int VIEW_2D_FLAG = 0x1;
  /**
   * Stored in the flags word of each state; WALKTHROUGH_FLAG is only combined with this bit, never
   * with the 2D bit.
   */
  private static final int VIEW_3D_FLAG = 0x2;

  // ---walkthrough stuff

  private static final int WALKTHROUGH_FLAG = 0x4;

  // --- section opts for NodeModifiers

  private static final int SECTION_SHOW_FRONT = 0x1;
  /**
   * Used as the visibility bit inside a visibility record and as the type passed to NodeModifier;
   * it shares the value 0x1 with SECTION_SHOW_FRONT, which lives in a separate section-options
   * word.
   */
  private static final int MODIFIER_VISIBILITY = 0x1;
  private static final int SECTION_SHOW_BACK = 0x2;
  private static final int SECTION_SHOW_EDGES = 0x4;
  private static final int SECTION_ENABLED = 0x8;
  private static final int SECTION_SHADED = 0x10;

  // ---
  Hashtable pageIndex;
  /**
   * Page the table is currently recording for; -1 until a page is set, remembered or loaded.
   */
  int currentPage;

  // ---

  /**
	 * Constructor
	 *  
	 */

  public ViewStateTable() {

		// Same empty starting state as the byte-array constructor, which then fills it through
		// load.
		entries = new Vector();
		nextRefId = 0;
		reserved = 0;
		importedFiles = new Hashtable();
		idMaps = new Hashtable();
		pageIndex = new Hashtable();
		currentPage = -1;
  }

  /**
	 * Constructor
	 *  
	 */
  public ViewStateTable(byte b[]) {

		// Fields must be created before load runs because load adds to these containers rather
		// than replacing them.
		entries = new Vector();
		nextRefId = 0;
		reserved = 0;
		importedFiles = new Hashtable();
		idMaps = new Hashtable();
		pageIndex = new Hashtable();
		currentPage = -1;
		load(b);
  }

  /**
	 * Finds the state that matches the <refId> value.
	 * 
	 * @return Returns view state with this <refId>, or null if there is no such
	 *         object.
	 */
  public ViewState getState(int refId) {

		// Returns null both for an unknown refId and for an entry whose state could not be read.
		TableEntry te = findEntry(refId);
		if (te != null)
			return te.getState();
		return null;
  }

  /**
   * Linear scan returning the first entry with the id, or null when none matches.
   */
  private TableEntry findEntry(int refId) {

		for (int i = 0; i < entries.size(); i++) {

			TableEntry te = (TableEntry) entries.elementAt(i);
			if (te.getId() == refId)
				return te;
		}
		return null;
  }

  /**
	 * Removes a reference to the state referenced by refId, removing the state if
	 * necessary.
	 */
  public void release(int refId) {

		// Passing a null state drops one reference from refId's entry without adding any, and the
		// call returns -1.
		retainState(refId, null);
  }

  /**
	 * Adds a reference to the state.
	 * 
	 * @return Returns refId for the referenced state.
	 */
  public int addState(ViewState state) {

		// The -1 refId matches no entry handed out by this class, since ids start at 0, so only
		// the add half of retainState takes effect.
		return retainState(-1, state);
  }

  /**
	 * Retains a reference to the new state, and deletes the reference to the old
	 * state if necessary.
	 * 
	 * @return Returns refId for the state.
	 */
  public int retainState(int refId, ViewState state) {

		// oldEntry is the entry currently referenced by refId; newEntry is an existing entry whose
		// state equals the incoming state, if any.
		TableEntry oldEntry = null;
		TableEntry newEntry = null;

		// ---find current state fo old reference, and duplicate state if
		// already present

		for (int i = 0; i < entries.size(); i++) {

			TableEntry te = (TableEntry) entries.elementAt(i);

			if (te.getId() == refId)
				oldEntry = te;

			// Deduplication relies on ViewState.equals, so two equal states always share one entry
			// and one refId.
			if (te.getState() != null && te.getState().equals(state))
				newEntry = te;
		}

		// ---remove old reference count

		if (oldEntry != null && newEntry != oldEntry) {
			// Skipped when old and new are the same entry, so re-retaining the state already held
			// leaves its count unchanged. Example: entry 0 with count 2 retained as an unequal
			// state drops to count 1 and a new entry 1 with count 1 is added.
			oldEntry.setRefCount(oldEntry.getRefCount() - 1);
			if (oldEntry.getRefCount() == 0)
				entries.removeElement(oldEntry);
		}

		// Reached after the old reference is released, which is what makes release work.
		if (state == null)
			return -1;

		// ---add new reference count

		if (newEntry != null) {
			// Only a different caller taking a share bumps the count; the reference it gave up was
			// released above.
			if (oldEntry != newEntry) {
				newEntry.setRefCount(newEntry.getRefCount() + 1);
			}
			return newEntry.getId();
		} else {
			// A new entry starts with one reference; the id returned is the value before the
			// post-increment.
			entries.addElement(new TableEntry(nextRefId, state));
			return nextRefId++;
		}
  }

  /**
	 * Sets the page for which state recording applies.
	 */
  public void setCurrentPage(int page) {

		currentPage = page;
  }

  /**
	 * Gets page number for which state recording applies.
	 * 
	 * @return Returns page number or index.
	 */
  public int getCurrentPage() {

		return currentPage;
  }

  /**
	 * Remembers state for a particular page id.
	 */
  public void rememberState(ViewState state) {

		// Null states and pages of zero or below are ignored, so such pages never appear in
		// pageIndex.
		if (state == null)
			return;
		int page = state.getPage();
		if (page <= 0)
			return;

		// If the page already has a reference, retainState releases it in favour of the new state
		// instead of leaking a count.
		Integer ref = (Integer) pageIndex.get(new Integer(page));

		int index = -1;

		if (ref != null)
			index = retainState(ref.intValue(), state);
		else
			index = addState(state);

		// Stores whichever refId retainState returned, which may be a shared entry if an equal
		// state already exists.
		pageIndex.put(new Integer(page), new Integer(index));
		currentPage = page;
  }

  /**
	 * Gets current page's state.
	 */
  public ViewState getCurrentState() {

		// Returns null when currentPage is -1 or has no remembered state.
		return getStateForPage(currentPage);
  }

  /**
	 * Gets page's state.
	 */
  public ViewState getStateForPage(int page) {

		// Goes through pageIndex, so a page with states added by addState alone but never
		// remembered returns null.
		Integer ref = (Integer) pageIndex.get(new Integer(page));

		if (ref == null)
			return null;
		else
			return getState(ref.intValue());
  }

  /**
	 * Initialize table from byte array
	 * 
	 * @param b
	 *          the byte array
	 */
  public void load(byte b[]) {

		// The read order must match toBytes exactly: entry count, page count, page/ref pairs,
		// current page, entries, imports.
		ConvertedInputStream s = new ConvertedInputStream(new ByteArrayInputStream(b));
		try {
			// Local shadow of the field; it tracks the largest loaded id so that this.nextRefId
			// can be set once all entries are read.
			int nextRefId = 0;
			// Number of TableEntry records, read here but used only after the page index and
			// current page.
			int size = s.readInt();
			int numPages = s.readInt();
			for (int i = 0; i < numPages; i++) {
				int page = s.readInt();
				int ref = s.readInt();
				pageIndex.put(new Integer(page), new Integer(ref));
			}
			currentPage = s.readInt();

			for (int i = 0; i < size; i++) {
				TableEntry te = new TableEntry(s);
				// Example: loaded ids 0, 3 and 5 give a nextRefId of 6.
				if (te.getId() >= nextRefId)
					nextRefId = te.getId() + 1;
				entries.addElement(te);
			}
			this.nextRefId = nextRefId;
			// Imported files follow the last entry directly in the stream.
			readImports(s);
		}
		catch (IOException ioe) {
			// A read failure is only logged; whatever was read before it stays in the table.
			Messages.debugMsg("Error reading modifiers table from Markup", ioe);
		}
  }

  /**
	 * Return a byte array representation of this table
	 * 
	 * @return byte array
	 */
  public byte[] toBytes() {

		// make sure that our current map are written out
		refreshIdMaps();

		// The leading map refresh gives modifiers that only have native IDs their persistent IDs
		// before they are written.
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		ConvertedOutputStream s = new ConvertedOutputStream(baos, false);
		try {
			// The entry count is written first because load reads it before the page index but
			// uses it afterwards.
			s.writeInt(entries.size());
			s.writeInt(pageIndex.size());
			// Hashtable enumeration order is unspecified, which is harmless because load rebuilds
			// a map from the pairs.
			for (Enumeration e = pageIndex.keys(); e.hasMoreElements();) {
				Integer page = (Integer) e.nextElement();
				int ref = ((Integer) pageIndex.get(page)).intValue();
				s.writeInt(page);
				s.writeInt(ref);
			}
			s.writeInt(currentPage);
			for (int i = 0; i < entries.size(); i++)
				((TableEntry) entries.elementAt(i)).writeEntry(s);
			writeImports(s);
		}
		catch (IOException ioe) {
			Messages.debugMsg("Error while writing out node data to generic attributes", ioe);
		}
		return baos.toByteArray();
  }

  /**
	 * For debugging......
	 */
  public String toString() {

		// Lists one line per entry via TableEntry.toString.
		String s = "---------------------------------\n";
		s += "ViewStateTable\n";
		for (int i = 0; i < entries.size(); i++)
			s += entries.elementAt(i) + "\n";
		s += "---------------------------------\n";
		return s;
  }

  // ---class TableEntry

  private class TableEntry {

		/**
		 * Reference id returned to callers and written to the stream.
		 */
		private int id;
		/**
		 * May be null after a failed readState.
		 */
		private ViewState state;
		/**
		 * Number of callers holding this id; written as a short.
		 */
		private int refCount;

		/**
		 * TableEntry constructor
		 */
		public TableEntry(int id, ViewState state) {

			// Every new entry starts with one reference, the one owned by the caller that created
			// it.
			refCount = 0;
			this.id = id;
			this.state = state;
			refCount = 1;
		}

		/**
		 * TableEntry constructor
		 */
		public TableEntry(ConvertedInputStream s) {

			// The stream must be positioned at an entry written by writeEntry.
			readEntry(s);
		}

		/**
		 * Gets the id attribute of the TableEntry object
		 * 
		 * @return The id value
		 */
		public int getId() {

			return id;
		}

		/**
		 * Gets the state attribute of the TableEntry object
		 * 
		 * @return The state value
		 */
		public ViewState getState() {

			return state;
		}

		/**
		 * Gets the refCount attribute of the TableEntry object
		 * 
		 * @return The refCount value
		 */
		public int getRefCount() {

			return refCount;
		}

		/**
		 * Sets the refCount attribute of the TableEntry object
		 * 
		 * @param rc
		 *          The new refCount value
		 */
		public void setRefCount(int rc) {

			refCount = rc;
		}

		/**
		 * Read the entry from the byte stream
		 * 
		 * @param s
		 *          byte stream from Markup
		 */
		public void readEntry(ConvertedInputStream s) {

			try {
				// Field order id, refCount, state mirrors writeEntry.
				id = s.readInt();
				// Read as a short to match writeShort in writeEntry.
				refCount = s.readShort();
				state = readState(s);
			}
			catch (IOException ioe) {
				Messages.debugMsg("Error reading in TableEntry", ioe);
			}
		}

		/**
		 * Write out the entry into the byte stream
		 * 
		 * @param s
		 *          byte stream to Markup
		 */
		public void writeEntry(ConvertedOutputStream s) throws IOException {

			// ---store ID

			s.writeInt(id);

			// ---write reference count

			s.writeShort(refCount);

			// ---write started here

			writeState(s, state);
		}

		/**
		 * toString for this class
		 */
		public String toString() {

			// Shows the modifier count only for 3D states, since 2D states carry none.
			if (state instanceof ViewState3D) {

				NodeModifier mods[] = ((ViewState3D) state).getModifiers();
				return getId() + " ref#: " + getRefCount() + " #mods: " + (mods == null ? "null" : ("" + mods.length));
			} else
				return getId() + " ref#: " + getRefCount();
		}

		/**
		 * Only 3D states are scaled; 2D extents are left unchanged.
		 */
		public void scaleExtents(PAN_CtlPoint base) {

			ViewState st = state;

			if (st instanceof ViewState3D) {
				st.getViewExtents().scale(base);
			}
		}
  }

  // ---state load/save

  private static ViewState readState(ConvertedInputStream s) {

		// Layout after the flags and page: both kinds start with min and max extent points; 2D
		// then has rotation, flip, markup rotation and markup flip, and 3D has a 16-double
		// transform, three camera points and the modifier groups.
		try {
			int flags = s.readInt();
			int page = s.readInt();
			// The 2D bit is tested first, so a flags word with both bits set is read as 2D.
			if ((flags & VIEW_2D_FLAG) != 0) {
				PAN_CtlPoint min = s.readPoint();
				PAN_CtlPoint max = s.readPoint();
				PAN_CtlRange bounds = new PAN_CtlRange(min, max);
				ViewState2D st = new ViewState2D(bounds);
				st.setPage(page);
				st.setRotationAngle(s.readDouble());
				st.setFlip(s.readInt());
				st.setMarkupRotationAngle(s.readDouble());
				st.setMarkupFlip(s.readInt());
				return st;
			} else if ((flags & VIEW_3D_FLAG) != 0) {
				PAN_CtlPoint min = s.readPoint();
				PAN_CtlPoint max = s.readPoint();
				PAN_CtlRange bounds = new PAN_CtlRange(min, max);
				ViewState3D st = new ViewState3D(bounds);
				// The walkthrough bit rides in the same flags word as the 3D bit.
				st.setWalkthrough((flags & WALKTHROUGH_FLAG) != 0);
				st.setPage(page);
				// Sixteen doubles in the order writeState emits them, row by row.
				double h[] = new double[16];
				for (int i = 0; i < 16; i++)
					h[i] = s.readDouble();
				HMatrix matrix = new HMatrix(h);
				st.setModelTransform(matrix);
				st.setCameraPosition(s.readPoint());
				st.setCameraTargetPosition(s.readPoint());
				st.setCameraUpDirection(s.readPoint());
				// A null result from readModifiers leaves the state's modifiers unset rather than
				// failing the whole state.
				NodeModifier mods[] = readModifiers(s);
				if (mods != null)
					st.setModifiers(mods);
				return st;
			} else
				return null;
		}
		catch (IOException ioe) {
			// Returning null here leaves the entry with no state; getState then returns null for
			// its id.
			Messages.debugMsg("Error reading in TableEntry", ioe);
			return null;
		}
  }

  /**
   * Writes the layout readState expects; flags default to the 2D bit for anything that is not a
   * ViewState3D.
   */
  private static void writeState(ConvertedOutputStream s, ViewState st) throws IOException {

		int flags = VIEW_2D_FLAG;
		if (st instanceof ViewState3D) {
			flags = VIEW_3D_FLAG;
			if (((ViewState3D) st).isWalkthrough())
				flags |= WALKTHROUGH_FLAG;
		}

		// Page is written for both kinds so readState can call setPage before knowing the body
		// layout.
		s.writeInt(flags);
		s.writeInt(st.getPage());

		// A state that is neither 2D nor 3D gets only flags and page written, with no body.
		if (st instanceof ViewState2D) {

			ViewState2D st2 = (ViewState2D) st;

			s.writePoint(st2.getViewExtents().min);
			s.writePoint(st2.getViewExtents().max);

			double rotAngle = st2.getRotationAngle();
			s.writeDouble(rotAngle);

			s.writeInt(st2.getFlip());

			rotAngle = st2.getMarkupRotationAngle();
			s.writeDouble(rotAngle);
			s.writeInt(st2.getMarkupFlip());
		} else if (st instanceof ViewState3D) {

			ViewState3D st3 = (ViewState3D) st;

			s.writePoint(st3.getViewExtents().min);
			s.writePoint(st3.getViewExtents().max);

			// Outer loop over rows and inner over columns, giving the 16 doubles readState
			// collects into one array.
			for (int i = 0; i < 4; i++) {
				for (int j = 0; j < 4; j++) {
					s.writeDouble(st3.getModelTransform().getElement(i, j));
				}
			}
			s.writePoint(st3.getCameraPosition());
			s.writePoint(st3.getCameraTargetPosition());
			s.writePoint(st3.getCameraUpDirection());
			writeModifiers(st3.getModifiers(), s);
		}
  }

  // --Stores all NodeModifiers as six attribute groups, each group holding
  // the count and the entries keyed by persistent ID string

  private static void writeModifiers(NodeModifier modifiers[], ConvertedOutputStream s)
		  throws IOException {

		// Group count written up front; readModifiers rejects fewer than six groups.
		final int NUM_ATTS = 6;

		// only the respective boolean within every NodeModifier will
		// signify whether this attribute is valid

		s.writeShort(NUM_ATTS);

		// will write data into this memory buffer first
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		// use the marvelous Markup encoding
		ConvertedOutputStream os = new ConvertedOutputStream(baos, s.getConversion());

		// Each group is buffered first because its record count must precede the records and is
		// known only after the loop.
		int count = 0;

		// visibility
		for (int i = 0; modifiers != null && i < modifiers.length; i++) {
			// A modifier can appear in several groups, one per type bit it carries; readModifiers
			// merges them back by persistent ID string.
			if ((modifiers[i].getType() & 1) != 0) {
				writeString(modifiers[i].getPersistentIDString(), os);
				int vis = 0;
				if (modifiers[i].getVisibility())
					vis = MODIFIER_VISIBILITY;
				os.writeInt(vis);
				count++;
			}
		}
		Messages.debugMsg("Wrote " + count + " visibility attributes");
		// Group layout is count, then count records of ID string followed by the group's value.
		s.writeInt(count);
		// The buffer used the outer stream's conversion, so its bytes can be appended unchanged.
		s.write(baos.toByteArray());
		// Reset so the next group's records do not include this group's.
		baos.reset();

		// transformation
		count = 0;
		for (int i = 0; modifiers != null && i < modifiers.length; i++) {
			// Transform group, type bit 0x80, matching the 128 readModifiers uses.
			if ((modifiers[i].getType() & 0x80) != 0) {
				writeString(modifiers[i].getPersistentIDString(), os);
				HMatrix myxform = modifiers[i].getTransform();
				// Writing an identity matrix keeps the record length fixed at sixteen doubles.
				if (myxform == null) {
					Messages.error("Null transform but MODIFIER_USERTRANSFORM flag is set! Using identity.");
					myxform = new HMatrix();
				}
				for (int j = 0; j < 4; j++) { // row
					for (int k = 0; k < 4; k++) { // column
						os.writeDouble(myxform.getElement(j, k));
					}
				}
				count++;
			}
		}
		Messages.debugMsg("Wrote " + count + " transform attributes");
		s.writeInt(count);
		s.write(baos.toByteArray());
		baos.reset();

		// translucency
		count = 0;
		for (int i = 0; modifiers != null && i < modifiers.length; i++) {
			// Translucency group, type bit 4; one double per record.
			if ((modifiers[i].getType() & 4) != 0) {
				writeString(modifiers[i].getPersistentIDString(), os);
				os.writeDouble(modifiers[i].getTranslucency());
				count++;
			}
		}
		Messages.debugMsg("Wrote " + count + " translucency attributes");
		s.writeInt(count);
		s.write(baos.toByteArray());
		baos.reset();

		// color
		count = 0;
		for (int i = 0; modifiers != null && i < modifiers.length; i++) {
			// Colour group, type bit 2; one int per record.
			if ((modifiers[i].getType() & 2) != 0) {
				writeString(modifiers[i].getPersistentIDString(), os);
				os.writeInt(modifiers[i].getColor());
				count++;
			}
		}
		Messages.debugMsg("Wrote " + count + " colour attributes");
		s.writeInt(count);
		s.write(baos.toByteArray());
		baos.reset();

		// rendering mode
		count = 0;
		for (int i = 0; modifiers != null && i < modifiers.length; i++) {
			// Render-mode group, type bit 8; one int per record.
			if ((modifiers[i].getType() & 8) != 0) {
				writeString(modifiers[i].getPersistentIDString(), os);
				os.writeInt(modifiers[i].getRenderMode());
				count++;
			}
		}
		Messages.debugMsg("Wrote " + count + " rendermode attributes");
		s.writeInt(count);
		s.write(baos.toByteArray());
		baos.reset();

		// sections

		count = 0;
		for (int i = 0; modifiers != null && i < modifiers.length; i++) {
			NodeModifier nm = modifiers[i];

			// Section group, type bit 0x20; each record is an options word and two points.
			if ((nm.getType() & 0x20) != 0) {

				writeString(nm.getPersistentIDString(), os);

				// options
				int f = 0;
				// Example: show front and enabled give 0x1 | 0x8 = 9.
				if (nm.getOptionShowFront())
					f |= SECTION_SHOW_FRONT;
				if (nm.getOptionShowBack())
					f |= SECTION_SHOW_BACK;
				if (nm.getOptionShowEdges())
					f |= SECTION_SHOW_EDGES;
				if (nm.isEnabled())
					f |= SECTION_ENABLED;
				if (nm.isSectionShaded())
					f |= SECTION_SHADED;
				Messages.debugMsg("section flags " + f);
				os.writeInt(f);

				PAN_CtlPoint p = nm.getSectionPoint();
				Messages.debugMsg("section point " + p);
				// A missing point is stored as the origin; readModifiers turns an origin back into
				// null.
				if (p == null)
					p = new PAN_CtlPoint(0.0, 0.0, 0.0);
				os.writePoint(p);

				p = nm.getSectionNormal();
				Messages.debugMsg("section normal " + p);
				if (p == null)
					p = new PAN_CtlPoint(0.0, 0.0, 0.0);
				// The normal follows the same null-to-origin rule as the point.
				os.writePoint(p);
				count++;
			}
		}
		Messages.debugMsg("Wrote " + count + " section attributes");
		s.writeInt(count);
		// The last group needs no reset since the buffer is not used again.
		s.write(baos.toByteArray());
	} // writeModifiers()

  /**
	 * Resolves the persistent IDs of the modifiers on the given page from their
	 * persistent ID strings, using the ID map registered for that page.
	 */
  public void resolvePersistentIds(int page) {

		// Fills persistent IDs from ID strings for 3D states on this page, using the map
		// registered by setIdMap.
		MapNativeAndPersistentIDs idMap = (MapNativeAndPersistentIDs) idMaps.get(page);

		for (int i = 0; i < entries.size(); i++) {
			ViewState st = ((TableEntry) entries.elementAt(i)).getState();
			if (st.getPage() == page && st instanceof ViewState3D) {
				NodeModifier mods[] = ((ViewState3D) st).getModifiers();
				if (mods != null) {
					for (int m = 0; m < mods.length; m++) { // for each modifier
						// do we need to resolve
						// persistent IDs?
						if (mods[m].getPersistentID() == -1) {
							// Only modifiers still at -1 are looked up, so IDs already resolved
							// are left alone.
							mods[m].setPersistentID(idMap.retrievePersistentIdFromModel(mods[m].getPersistentIDString()));
						}
					}
				}
			}
		}
  }

  /**
	 * This is the second step in resolving IDs. Now we reconcile native to
	 * persistent. This is valid because by now the persistent IDs will already be
	 * registered, so converting from persistent to native won't be a problem.
	 */
  public void resolveNativeIds(int page) {

		// Works in the other direction from resolvePersistentIds: it fills missing ID strings from
		// native IDs.
		MapNativeAndPersistentIDs idMap = (MapNativeAndPersistentIDs) idMaps.get(page);

		for (int i = 0; i < entries.size(); i++) {
			ViewState st = ((TableEntry) entries.elementAt(i)).getState();
			if (st.getPage() == page && st instanceof ViewState3D) {
				NodeModifier mods[] = ((ViewState3D) st).getModifiers();
				if (mods != null) {
					for (int m = 0; m < mods.length; m++) { // for each modifier
						// do we need to resolve native IDs?
						if (mods[m].getPersistentIDString() == null && mods[m].getID() >= 0) {
							// Applies only when the string is missing and the native ID is 0 or
							// more.
							mods[m].setPersistentIDString(idMap.getPersistentStringFromNativeId(mods[m].getID()));
						}
					}
				}
			}
		}
  }

  /**
   * Reads the six groups in the order writeModifiers writes them and merges records that share an
   * ID string into a single NodeModifier.
   */
  private static NodeModifier[] readModifiers(ConvertedInputStream s) throws IOException {

		// Read as a short to match writeModifiers.
		short numAtts = s.readShort();

		// More than six groups is only logged; still only the six known groups are read.
		if (numAtts != 6) {
			Messages.debugMsg("Expecting 6 attribute groups, read in " + numAtts);
			if (numAtts < 6) {
				Messages.error("Need at least 6 attribute groups");
				return null;
			}
		}

		// Temporarily storing all NodeModifiers for the view
		// State nodes in a vector for easy re-size (instead of allocating an
		// array first)
		Vector modifierVector = new Vector();

		// will keep track of unique nodes by persistent ID string
		HashMap mapper = new HashMap();

		// ---------------------------------
		// visibility

		int count = s.readInt();
		Messages.debugMsg("Reading in " + count + " visiblity attributes");

		for (int i = 0; i < count; i++) {
			String id = readString(s);
			// mapper makes a later group's record extend the modifier created by an earlier group
			// instead of making a duplicate.
			NodeModifier mod = (NodeModifier) mapper.get(id);
			// A first sighting creates the modifier with this group's type; later groups add their
			// bit with addType.
			if (mod == null) {
				mod = new NodeModifier(-1, MODIFIER_VISIBILITY);
				mod.setPersistentIDString(id);
				mapper.put(id, mod);
				modifierVector.addElement(mod);
			}
			else
				mod.addType(MODIFIER_VISIBILITY);
			// Only the visibility bit of the stored int is used.
			mod.setVisibility((s.readInt() & MODIFIER_VISIBILITY) != 0);
		}

		// ---------------------------------
		// transformation

		count = s.readInt();
		Messages.debugMsg("Reading in " + count + " user transform attributes");

		for (int i = 0; i < count; i++) {

			String id = readString(s);
			NodeModifier mod = (NodeModifier) mapper.get(id);
			if (mod == null) {
				mod = new NodeModifier(-1, 128);
				mod.setPersistentIDString(id);
				mapper.put(id, mod);
				modifierVector.addElement(mod);
			}
			else
				mod.addType(128);
			// Same sixteen-double order as writeModifiers emits.
			double h[] = new double[16];
			for (int j = 0; j < 16; j++)
				h[j] = s.readDouble();
			mod.setTransform(new HMatrix(h));
		}

		// ---------------------------------
		// translucency

		count = s.readInt();
		Messages.debugMsg("Reading in " + count + " translucency attributes");

		for (int i = 0; i < count; i++) {
			String id = readString(s);
			NodeModifier mod = (NodeModifier) mapper.get(id);
			if (mod == null) {
				mod = new NodeModifier(-1, 4);
				mod.setPersistentIDString(id);
				mapper.put(id, mod);
				modifierVector.addElement(mod);
			}
			else
				mod.addType(4);
			mod.setTranslucency(s.readDouble());
		}

		// ---------------------------------
		// color

		count = s.readInt();
		Messages.debugMsg("Reading in " + count + " color attributes");

		for (int i = 0; i < count; i++) {
			String id = readString(s);
			NodeModifier mod = (NodeModifier) mapper.get(id);
			if (mod == null) {
				mod = new NodeModifier(-1, 2);
				mod.setPersistentIDString(id);
				mapper.put(id, mod);
				modifierVector.addElement(mod);
			}
			else
				mod.addType(2);
			mod.setColor(s.readInt());
		}
		// ---------------------------------
		// render mode

		count = s.readInt();
		Messages.debugMsg("Reading in " + count + " render mode attributes");

		for (int i = 0; i < count; i++) {
			String id = readString(s);
			NodeModifier mod = (NodeModifier) mapper.get(id);
			if (mod == null) {
				mod = new NodeModifier(-1, 8);
				mod.setPersistentIDString(id);
				mapper.put(id, mod);
				modifierVector.addElement(mod);
			}
			else
				mod.addType(8);
			mod.setRenderMode(s.readInt());
		}
		// ---------------------------------
		// sections

		count = s.readInt();
		Messages.debugMsg("Reading in " + count + " section plane attributes");

		for (int i = 0; i < count; i++) {
			String id = readString(s);
			NodeModifier m = (NodeModifier) mapper.get(id);
			if (m == null) {
				m = new NodeModifier(-1, 32);
				m.setPersistentIDString(id);
				mapper.put(id, m);
				modifierVector.addElement(m);
			}
			else
				m.addType(32);
			int f = s.readInt();
			// Loaded sections are marked as existing rather than to be created.
			m.setOptionCreateSection(false);
			m.setOptionShowFront((f & SECTION_SHOW_FRONT) != 0);
			m.setOptionShowBack((f & SECTION_SHOW_BACK) != 0);
			m.setOptionShowEdges((f & SECTION_SHOW_EDGES) != 0);
			m.enable((f & SECTION_ENABLED) != 0);
			m.setSectionShaded((f & SECTION_SHADED) != 0);
			// An origin point or normal means none was stored, matching the null-to-origin rule in
			// writeModifiers.
			PAN_CtlPoint zero = new PAN_CtlPoint(0.0, 0.0, 0.0);
			PAN_CtlPoint point = s.readPoint();
			PAN_CtlPoint normal = s.readPoint();
			m.setSectionPoint(point.equals(zero) ? null : point);
			m.setSectionNormal(normal.equals(zero) ? null : normal);
		}
		Messages.debugMsg("Read in " + modifierVector.size() + " NodeModifiers");
		// Array order is the order in which each ID string first appeared across the groups.
		NodeModifier modArray[] = new NodeModifier[modifierVector.size()];
		modifierVector.copyInto(modArray);
		return modArray;
  }

  /**
	 * Remove all imported files associated with the given page.
	 */
  public void removeImportedFiles(int page) {

		// Drops the page's whole list at once.
		importedFiles.remove(new Integer(page));
  }

  /**
   * Null files are ignored; the same file can be added twice and then appears twice.
   */
  public void addImportedFile(int page, PAN_CtlImportFile file) {

		if (file == null)
			return;
		Integer pageID = new Integer(page);

		// The list for a page is created on first use.
		Vector files = (Vector) importedFiles.get(pageID);
		if (files == null) {
			files = new Vector();
			importedFiles.put(pageID, files);
		}
		files.addElement(file);
  }

  /**
   * Returns each distinct page used by the stored states, in the order first seen among entries,
   * regardless of pageIndex.
   */
  public int[] getPages() {

		Vector pages = new Vector();
		for (int i = 0; i < entries.size(); i++) {
			ViewState st = ((TableEntry) entries.elementAt(i)).getState();
			// Integer.equals compares values, so contains finds an earlier page with the same
			// number.
			if (!pages.contains(new Integer(st.getPage())))
				pages.addElement(new Integer(st.getPage()));
		}
		int list[] = new int[pages.size()];
		for (int i = 0; i < pages.size(); i++)
			list[i] = ((Integer) pages.elementAt(i)).intValue();
		return list;
  }

  /**
   * Returns a new array, so changing it does not change the stored list.
   */
  public PAN_CtlImportFile[] getImportedFiles(int page) {

		Integer pageID = new Integer(page);
		Vector v = (Vector) importedFiles.get(pageID);
		// Null, not an empty array, when the page has no files.
		if (v == null || v.size() == 0)
			return null;
		PAN_CtlImportFile[] result = new PAN_CtlImportFile[v.size()];
		v.copyInto(result);

		return result;
  }

  /**
   * Format is a total count, then for each file its page as a short followed by the file record.
   */
  private void readImports(ConvertedInputStream s) throws IOException {

		int count = s.readInt();

		for (int i = 0; i < count; i++) {
			// A short, matching writeShort in writeImports.
			int page = s.readShort();
			PAN_CtlImportFile file = readImportFile(s);
			addImportedFile(page, file);
		}
  }

  /**
   * Record is a doc ID string, an extent int and a native ID int.
   */
  private PAN_CtlImportFile readImportFile(ConvertedInputStream s) throws IOException {

		String docID = MarkupEntityReader.readString(s, true);
		// Read only to advance the stream; writeImportFile always writes 0 here.
		int fileExtent = s.readInt();
		int nativeID = s.readInt();

		PAN_CtlImportFile importedFile;
		// The original URL is rewritten only when it names an existing local file that is not
		// already a URL.
		DocID id = DocID.parseDocID(docID);
		String doc1 = id.getOriginalUrl();
		if (doc1 != null) {
			File tmpFile = new File(doc1);
			boolean doesFileExist = tmpFile.exists();
			if (doesFileExist && !PathUtil.isUrl(doc1)) {
				doc1 = PathUtil.toUrl(doc1);
			}
			id.setOriginalUrl(doc1);
		}
		importedFile = new PAN_CtlImportFile(id);
		importedFile.setID(nativeID);
		return importedFile;
  }

  /**
   * Writes the layout readImports expects.
   */
  private void writeImports(ConvertedOutputStream s) throws IOException {

		// First pass totals files over all pages because the count precedes the records.
		int count = 0;

		for (Enumeration e = importedFiles.keys(); e.hasMoreElements();) {
			Integer i = (Integer) e.nextElement();
			Vector v = (Vector) importedFiles.get(i);
			count += v.size();
		}

		Messages.debugMsg("Saving " + count + " imported files");
		s.writeInt(count);

		// Second pass writes every file with its page, flattening the per-page lists.
		for (Enumeration e = importedFiles.keys(); e.hasMoreElements();) {
			Integer pageID = (Integer) e.nextElement();
			Vector v = (Vector) importedFiles.get(pageID);

			for (int i = 0; i < v.size(); i++) {
				// The page is written as a short, so readImports reads the same width.
				s.writeShort(pageID.intValue());
				PAN_CtlImportFile file = (PAN_CtlImportFile) v.elementAt(i);
				Messages.debugMsg("Saving " + file.getDocID().getOriginalUrl() + " for page " + pageID.intValue());
				writeImportFile(file, s);
			}
		}
  }

  /**
   * Counterpart to readImportFile.
   */
  private void writeImportFile(PAN_CtlImportFile file, ConvertedOutputStream s) throws IOException {

		String docID = DocID.toDocIDString(file.getDocID());
		MarkupEntityReader.writeString(s, docID, true);
		// Extent is always written as 0 and is ignored on read.
		s.writeInt(0); // fileExtent
		s.writeInt(file.getID()); // nativeID
  }

  /**
   * Shifts persistent IDs within [minIndex, maxIndex] by offset on this page's 3D states and then
   * looks up their native IDs. Example: minIndex 10, maxIndex 20, offset 5 moves 12 to 17.
   */
  public void reindexModifiers(int page, int minIndex, int maxIndex, int offset) {

		for (int i = 0; i < entries.size(); i++) { // for each state in this
			// page
			ViewState st = ((TableEntry) entries.elementAt(i)).getState();
			if (st.getPage() == page && st instanceof ViewState3D) {
				NodeModifier mods[] = ((ViewState3D) st).getModifiers();
				for (int j = 0; mods != null && j < mods.length; j++) { // for each
					// modifier
					NodeModifier mod = mods[j];
					// The re-indexed flag keeps a modifier from being shifted a second time.
					if (mod.getPersistentID() >= minIndex && mod.getPersistentID() <= maxIndex && !mod.isReIndexed()) {
						// re-index
						mod.setPersistentID(mod.getPersistentID() + offset);
						int id = getNativeIdFromPersistent(page, mod.getPersistentID());
						// The modifier is marked re-indexed only when a native ID is found for the
						// shifted persistent ID.
						if (id >= 0) {
							mod.setID(id);
							mod.setReIndexed(true);
						}
					}
				} // for each modifier loop
			} // if viewState3D
		} // for each state loop
  }

  // new persistent IDs registering

  public void setIdMap(int page, MapNativeAndPersistentIDs idMap) {

		// The map must be stored first because both assign steps look it up by page.
		idMaps.put(new Integer(page), idMap);
		// Persistent IDs are filled from native IDs first, then native IDs from persistent ones.
		assignPersistentIds(page);
		assignNativeIds(page);
  }

  /**
   * Called by toBytes so modifiers created since setIdMap get persistent IDs before saving.
   */
  private void refreshIdMaps() {

		for (Enumeration e = idMaps.keys(); e.hasMoreElements();) {
			Integer key = (Integer) e.nextElement();
			if ((MapNativeAndPersistentIDs) idMaps.get(key) != null)
				assignPersistentIds(key.intValue());
		}
  }

  /**
   * Gives each modifier with a negative persistent ID on this page the persistent ID mapped from
   * its native ID.
   */
  private void assignPersistentIds(int page) {

		for (int i = 0; i < entries.size(); i++) { // for each state in this
			// page
			ViewState st = ((TableEntry) entries.elementAt(i)).getState();
			if (st.getPage() == page && st instanceof ViewState3D) {
				NodeModifier mods[] = ((ViewState3D) st).getModifiers();
				for (int j = 0; mods != null && j < mods.length; j++) { // for each modifier
					NodeModifier mod = mods[j];
					if (mod.getPersistentID() < 0) {
						// The int result is boxed, and -1 (no map or no mapping) is filtered out
						// below.
						Integer id = getPersistentIdFromNative(page, mod.getID());
						if (id != null && id.intValue() >= 0)
							mod.setPersistentID(id.intValue());
					}
				} // for each modifier loop
			} // if viewState3D
		} // for each state loop
  }

	/**
	 * Gives each modifier with a negative native ID on this page the native ID mapped from its
	 * persistent ID.
	 */
	private void assignNativeIds(int page) {

		for (int i = 0; i < entries.size(); i++) { // for each state in this page
			ViewState st = ((TableEntry) entries.elementAt(i)).getState();
			if (st.getPage() == page && st instanceof ViewState3D) {
				NodeModifier mods[] = ((ViewState3D) st).getModifiers();
				for (int j = 0; mods != null && j < mods.length; j++) { // for each modifier
					NodeModifier mod = mods[j];
					if (mod.getID() < 0) {
						int id = getNativeIdFromPersistent(page, mod.getPersistentID());
						if (id >= 0)
							mod.setID(id);
					}
				} // for each modifier loop
			} // if viewState3D
		} // for each state loop
	}

  /**
   * Returns -1 when the page has no map or the map has no entry for nativeId.
   */
  public int getPersistentIdFromNative(int page, int nativeId) {

		// The int page is boxed to an Integer, matching the keys stored by setIdMap.
		MapNativeAndPersistentIDs map = (MapNativeAndPersistentIDs) idMaps.get(page);
		if (map != null) {
			Integer result = (Integer) map.getPersistentFromNativeId(new Integer(nativeId));
			if (result != null)
				return result.intValue();
		}
		return -1;
  }

  /**
   * Returns -1 when the page has no map or the persistent ID is unmapped.
   */
  public int getNativeIdFromPersistent(int page, int persistentId) {

		Integer result = null;
		MapNativeAndPersistentIDs map = (MapNativeAndPersistentIDs) idMaps.get(page);
		if (map != null) {
			result = (Integer) map.getNativeFromPersistentId(persistentId);
			if (result != null)
				return result.intValue();
		}
		return -1;
  }

  /**
   * Applies scaleExtents to every entry, which changes only 3D states.
   */
  void scaleStates(PAN_CtlPoint base) {

		for (int i = 0; i < entries.size(); i++) {
			((TableEntry) entries.elementAt(i)).scaleExtents(base);
		}
  }

  // ---utility

  static void writeString(String s, ConvertedOutputStream os) throws IOException {

		// Layout is an int length followed by one char per character; null is written as length 0.
		if (s != null) {

			int len = s.length();
			os.writeInt(len);
			for (int j = 0; j < len; j++)
				os.writeChar(s.charAt(j));
		} else
			os.writeInt(0);
  }

  static String readString(ConvertedInputStream is) throws IOException {

		// Counterpart to writeString.
		int len = is.readInt();
		// A length of 0 reads back as null, so an empty string and null both come back as null.
		if (len == 0)
			return null;
		// A negative length cannot come from writeString and is reported as an IOException.
		if (len < 0)
			throw new IOException("Invalid string length: " + len);

		StringBuilder chars = new StringBuilder();
		for (int i = 0; i < len; i++)
			chars.append(is.readChar());

		return chars.toString();
  }

} // endclass ViewStateTable
