/*
 * Reads binary streams into a 3D model: the entity tree, mesh, style and markup data for geometry
 * already in the tree, entity definitions and model-level attributes. Each entry point passes its
 * bytes through wrapStream, which skips an 8-byte header and inflates the rest unless UNCOMPRESSED
 * is set. loadTree recurses through readEntity, which builds each node's attributes, transform and
 * children and then attaches geometry via createGeometry. Geometry is shared through the tracker's
 * stack map: "CURRENT" and "OLD" maps keyed by type code, plus "GID_REF" reference counts that
 * releaseGeometry decrements. readMeshData looks geometry up by id, so the tree must already hold
 * it.
 */
package com.melsanor.jvue3d.common;

import com.melsanor.core.HMatrix;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.geom3d.AttributeReader;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.geom3d.GeometryFactory;
import com.melsanor.io.ConvertedInputStream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.VueEntityTransform;
import com.melsanor.jvue3d.VueModel;
import com.melsanor.jvue3d.VueModelAttributes;
import com.melsanor.jvue3d.strategy.StrategyManager;
import com.melsanor.util.IntHashtable;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.awt.Color;
import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Vector;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;

public class ModelStreamReader {

	/**
	 * Bits of the unsigned 16-bit flags word at the start of each node record in readEntity. They
	 * are tested with & and may be combined; a set bit often means extra fields follow in the
	 * stream.
	 */
	public static final int FLAG_NONE = 0;

	/**
	 * When set, readEntity reads a density double and then two ints for the density unit and name.
	 */
	public static final int FLAG_DENSITY = 1;

	/**
	 * When set, a transparency double follows the density fields.
	 */
	public static final int FLAG_TRANSPARENCY = 2;

	/**
	 * When set, a render-mode int follows; only its low 16 bits are stored.
	 */
	public static final int FLAG_RENDER_MODE = 4;

	/**
	 * Starts the node hidden unless the tracker's initial visibility forces a state.
	 */
	public static final int FLAG_HIDDEN = 8;

	/**
	 * For body nodes that are neither mesh (SM type 5) nor composite (SM type 2), selects shape
	 * geometry instead of plain geometry.
	 */
	public static final int FLAG_COLOR = 16;

	/**
	 * When set, six doubles (min x, y, z, then max x, y, z) follow the header fields.
	 */
	public static final int FLAG_BOUNDING_BOX = 32;

	/**
	 * When set, a double is read immediately after the flags word, before the mutable boolean.
	 */
	public static final int FLAG_EXTRA_DOUBLE = 256;
	
	public static final int FLAG_EXTENDED = 512;

	/** PMI rendered above the model. */
	public static final int FLAG_PMI_ABOVE_MODEL = 4096;
	
	/**
	 * Makes toColor wrap the node color in StartOverrideColor.
	 */
	public static final int FLAG_SHADED_COLOR = 8192;

	/**
	 * Only has an effect together with FLAG_SHADED_COLOR; the pair gives StartStopOverrideColor.
	 */
	public static final int FLAG_HIGHLIGHT_COLOR = 16384;

	private static final boolean ENABLE_CHECKS = true;

	private static final boolean ENABLE_LOGGING = true;

	private static final int DEFAULT_INDEX = 0;

	/**
	 * Marks an absent index or layer. It is also the trailer after each mesh record and the value
	 * that must end a mesh stream.
	 */
	private static final int NO_ID = -1;

	/**
	 * Number of mesh records read between updateModel calls for models that are not section
	 * models.
	 */
	private static final int MAX_ENTITIES_PER_BATCH = 100;

	/**
	 * Number of nodes readEntity creates across one load before updateModel runs and the counter
	 * restarts.
	 */
	private static final int MAX_DEPTH_BEFORE_RESET = 1000;

	/**
	 * The result always has its sheet-stream flag set to true.
	 */
	private static final ConvertedInputStream wrapStream(InputStream in)
			throws IOException {
            // Wrap the input stream using inflater streams if it is not uncompressed
		boolean sheetStream = true;
		// Compressed input carries an 8-byte prefix, then a deflate stream read through a 1 KB
		// inflater buffer and a 64 KB buffer.
		if(!UNCOMPRESSED) {
			// skip 8 bytes before the deflated data
			in.skip(8);
			InflaterInputStream wis = new InflaterInputStream(in, new Inflater(), 1024);
			in = new BufferedInputStream(wis, 65536);
		}
		return new ConvertedInputStream(in, sheetStream, true);
	}

	/**
	 * Public mutable switch that wrapStream reads on every call, so it must be set before a read
	 * starts and applies to every stream type.
	 */
	public static boolean UNCOMPRESSED = false;

	/**
	 * Each record is an int 0, an int id, a data-type byte, an int payload length, the payload and
	 * an int -1. Ids are shifted by idOffset before lookup. Returns true only when every record's
	 * readFrom reported success; any structural error throws after the input is closed.
	 */
	public static final boolean readMeshData(VueModel model,
			Vector modifiedEntities, InputStream stream, int idOffset,
			Vector exceptions) throws IOException, InterruptedException {
		final ConvertedInputStream in = wrapStream(stream);
		int geoCount = 0;
		int meshCount = 0;
		final VueModelBase base = (VueModelBase) model;
		GeometryEntity geometry = null;
		try {
			int terminatorFlag = NO_ID;
			int lastId;
			int currentGroup = 0;
			// every mesh record starts with 0; any other value ends the stream
			while ((terminatorFlag = in.readInt()) == 0) {
				if (base.isSectionModel()) {
					base.updateModel();
				}
				lastId = in.readInt();
				lastId = idOffset + lastId;
				byte dataFlag = in.readByte();
				int dataLength = in.readInt();
				// Position before the payload, used afterwards to check that the reader consumed
				// exactly dataLength bytes.
				long filePointer = in.getFilePointer();
				try {
					geoCount++;
					// Every entity found for the id goes into modifiedEntities, but only the first
					// one's geometry receives the data.
					VueEntity[] entities = base.faceArea(lastId);
					if (entities != null && entities.length > 0) {
						geometry = entities[0].getGeometry();
						if (modifiedEntities != null) {
							for (int i = 0; i < entities.length; i++) {
								modifiedEntities.addElement(entities[i]);
							}
						}
					}

					// The geometry's type code must equal the shifted id, so an id that does not
					// resolve to matching geometry ends the read.
					if (geometry == null
							|| geometry.getTypeCode() != (lastId)) {
						String err = "Gemometry and stream have different group IDs or no geometry found. id = 0x"
								+ Integer.toHexString((lastId))
								+ ", geo = "
								+ geometry;
						throw new IOException(err);
					}
					boolean readSuccess = false;
					// The payload is read while holding the geometry's monitor, so other code that
					// synchronizes on it waits until the rewrite is done.
					synchronized (geometry) {
						// Types 1 and 8 replace the geometry data, 2 its style and 4 its markup;
						// any other value is rejected.
						switch (dataFlag) {
						case 1:
						case 8:
							readSuccess = geometry.readFrom(in);
							break;
						case 2:
							readSuccess = geometry.getStyle().readFrom(in);
							break;
						case 4:
							readSuccess = geometry.getMarkup().readFrom(in);
							break;
						default:
							String errorMessage = "Unknown mesh data type "
									+ dataFlag;
							throw new IOException(errorMessage);
						}
					}
					if (readSuccess) {
						++meshCount;
					}
				} catch (IOException e) {
					// The failing geometry is recorded in exceptions before a generic IOException
					// is thrown.
					if (geometry != null) {
						exceptions.addElement(geometry);
					}
					throw new IOException("Error while reading mesh stream!");
				}
				// Example: with dataLength 100, a reader that consumed 80 bytes gives delta -20,
				// so 20 bytes are skipped. One that consumed 120 gives delta 20, which means the
				// formats differ and the read fails.
				long delta = in.getFilePointer() - (filePointer + dataLength);
				if (delta < 0) {
					in.skip(-delta);
				} else if (delta > 0) {
					String errorMessage = "Mesh stream formats on server and client differ!!";
					if (geometry != null) {
						exceptions.addElement(geometry);
					}
					throw new IOException(errorMessage);
				}
				// Every record must end with NO_ID. Any other value means the length field or
				// payload was off.
				if (in.readInt() != NO_ID) {
					if (geometry != null) {
						exceptions.addElement(geometry);
					}
					throw new IOException("Corrupted stream.");
				}
				currentGroup++;
				if (!base.isSectionModel()) // defer model update
				{
					// Example: 250 records on a non-section model update after records 100 and
					// 200; the remaining 50 are flushed after the loop.
					if (currentGroup >= MAX_ENTITIES_PER_BATCH) {
						base.updateModel();
						currentGroup = 0;
					}

				}
			}
			// The loop stops at the first value other than 0, and that value must be -1. Any entry
			// in exceptions, including ones the caller passed in, also fails the read.
			if (terminatorFlag != NO_ID || exceptions.size() > 0) {
				throw new IOException("Corrupted stream");
			}
			if (currentGroup > 0) {
				base.updateModel();
			}

		} finally {
			in.close();
		}
		return geoCount == meshCount;
	}

	/**
	 * Static synchronized, so only one tree load runs at a time across the class. A null root
	 * means a top-level load that also reads model attributes; otherwise the tree is read as a
	 * subtree shifted by the tracker's offsets. An OutOfMemoryError disposes the model instead of
	 * propagating.
	 */
	public static final synchronized VueEntity loadTree(VueEntity root,
			byte[] treeStream, HierarchyTracker topology) throws IOException,
			InterruptedException {
		VueEntity entity = null;
		final ConvertedInputStream in = wrapStream(new ByteArrayInputStream(
				treeStream));
		topology.beginLoad();
		try {
			// Java evaluates arguments left to right, so the three header ints reach offsetFromTop
			// in stream order.
			int[] topOffstes = topology.offsetFromTop(in.readInt(), in
					.readInt(), in.readInt());
			final int[] curVal = new int[topOffstes.length];
			// Example: offsets {10, 5, 3} push {11, 6, 4} onto the tracker.
			for (int i = 0; i < topOffstes.length; ++i) {
				curVal[i] = topOffstes[i] + 1;
			}
			topology.push(curVal);
			final VueModelBase base = topology.getOwner();
			topology.setCounter(0);
			// The top node is read with currentPage set when the first offset exceeds 1, which
			// forces its stream id to 0.
			entity = readEntity(root, in, topology, topOffstes,
					topOffstes[0] > 1);

			// A root of type 0 gets its page attached here, because readEntity returns the page
			// rather than a new node under the root.
			if (root != null && root != entity) {
				((VueEntityNode) root).addChild(entity);

			}
			// The entity table is rebuilt once after the whole tree exists, not per node.
			base.rebuildEntityTable();
			if (root == null) {
				readModelAttributes(base, in, topology);
			}
			((EntityTransformImpl) entity.getEntityTransform())
					.updateTransforms(false, true);
		} catch (IOException ioe) {
			Messages.error("Unable to build tree. Inconsistence in tree stream...",
					ioe);
			throw ioe;
		} catch (OutOfMemoryError ome) {
			handleOutOfMemory(topology.getOwner(), ome);
		} finally {
			in.close();
		}

		Map currentGeoMap = (Map) topology.getStackMap().get(
				"CURRENT");
		GeometryEntity[] geos = new GeometryEntity[currentGeoMap.size()];
		int i = 0;

		Iterator it = currentGeoMap.values().iterator();
		while (it.hasNext()) {
			GeometryEntity g = (GeometryEntity) it.next();
			geos[i++] = g;
		}

		// Runs after an out-of-memory failure too, but not when an IOException is rethrown.
		topology.getOwner().endLoad();
		return entity;
	}

	/**
	 * Compaction is attempted only when the model has a strategy manager; the model is disposed in
	 * every case.
	 */
	private static void handleOutOfMemory(VueModel model, OutOfMemoryError ome) {
		VueModelBase base = (VueModelBase) model;
		StrategyManager manager = base.getStrategies();
		if (manager != null) {
			Messages.error("Out of memory for reading model data: ", ome);
			manager.compact();
		}
		base.dispose();
	}

	/**
	 * Reads one node record, creates or reuses the node, fills in its bounds, transform and
	 * attributes, then reads its children depth-first and finally attaches geometry. Field order
	 * is fixed by the stream, and many fields exist only when a flag bit is set or when the SM
	 * type is not 5. A node of type 0 reads exactly one page and returns that page instead of
	 * itself.
	 */
	private static VueEntity readEntity(VueEntity root,
			ConvertedInputStream in, HierarchyTracker topology,
			int[] topOffstes, boolean currentPage) throws IOException,
			InterruptedException {
		double minStrokeSize = 0;
		// create current entity
		topology.incrementCounter();
		if (topology.getCounter() >= MAX_DEPTH_BEFORE_RESET) {
			topology.getOwner().updateModel();
			topology.setCounter(0);
		}

		// Masks the signed short to its unsigned value, so a read of -32768 becomes flags 32768.
		int flags = 0xFFFF & in.readShort();
		if ((flags & FLAG_EXTRA_DOUBLE) > 0) {
			minStrokeSize = in.readDouble();
		}

		boolean isMutable = in.readBoolean();
		int entityID = in.readInt();
		// Only the top call can pass currentPage as true; child calls always pass false.
		if (currentPage && entityID != 0) {
			entityID = 0;
		}

		int groupID = in.readInt();
		// Keeps the unshifted group id, which is passed to createGeometry as its data index.
		final int dataStoreID = groupID;
		int index = in.readInt();
		final int mergedEntityID = index;
		int nodeType = in.readInt();// get the node type
		int smType = in.readInt();
		byte nmFlag = in.readByte();
		byte bomFlag = in.readByte();
		// For body nodes the BOM flag byte replaces the streamed subtype.
		if (nodeType == 4) { // body node
			smType = bomFlag;
		}
		boolean isLeaf = in.readBoolean();// get the isBOMLeaf
		int lid = in.readInt();
		final int userDefinedLayer = lid;
		// Example: with offsets {10, 5, 3}, entity id 7 becomes 17 and layer 2 becomes 5. A group
		// id of 0 and an index or layer of -1 stay unshifted.
		if (root != null) {/* not a top level , add top level offset */
			entityID += topOffstes[0];
			if (groupID > 0) {
				groupID += topOffstes[0];
			}
			if (index != NO_ID) {
				index += topOffstes[1];
			}
			if (lid != NO_ID) {
				lid += topOffstes[2];
			}

			topology.extendTop(entityID, groupID, index, lid);
		}
		VueEntityNode entity;
		// a top level node of type 1 is the model itself; nested ones become type 2
		if ((nodeType != 1 || root != null)) {
			if (root == null || nodeType != 1) {
				entity = new VueEntityNode(entityID, nodeType, root);
			} else {
				entity = new VueEntityNode(entityID, 2,
						root);
			}
		} else {
			entity = topology.getOwner();
		}

		entity.setSubType(smType);
		entity.setSMType(nmFlag);
		entity.setBOMLeaf(isLeaf);
		entity.setGroupID(groupID);
		entity.setIndex(index);
		entity.setFlags(flags);
		if ((flags & FLAG_BOUNDING_BOX) > 0) {
			PAN_CtlRange bbox = readBoundingBox(in);
			// The box is kept only when its radius is finite; otherwise the node falls back to
			// invalidating parent bounds, as it does with no box at all.
			if (!Double.isNaN(bbox.getRadius())
					&& !Double.isInfinite(bbox.getRadius())) {
				((EntityBoundingInfo) entity.getEntityInfo())
						.setInitialBoundingBox(bbox);
			} else {
				Messages.error(
						"!!!!!!!!! Unusable BBOX streamed from server NaN or Infinite "
								+ entity);
				entity.invalidateParentBounds();
			}
		} else {
			entity.invalidateParentBounds();
		}
		// Must follow setSMType, because readTransform reads one or two matrices depending on the
		// SM type.
		entity.setTransform(readTransform(in, entity));
		EntityAttributeStore partAttStore = new EntityAttributeStore(entity);
		HashMap userAttributes = new HashMap(4);
		// A layer of -1 gives no layer index; other values are stored after any offset shift.
		partAttStore.setLayerIndex(lid == -1 ? null : Util.getInteger(lid));

		{
			// The color int is always present; toColor turns -1 and -2 into no color.
			int colorCode = in.readInt();
			partAttStore.setColor(toColor(colorCode, topology
					.getReverseLookupTable(), flags));
		}

		// Visibility
		{

			boolean isVisible = (flags & FLAG_HIDDEN) == 0;
			// The tracker's setting overrides the hidden flag: 1 shows the node, 2 hides it, and
			// any other value keeps the flag's choice.
			switch (topology.getInitialVisibility()) {
			case 1: // always visible
				isVisible = true;
				break;

			case 2: // always hidden
				isVisible = false;
				break;

			default:
				break;
			}

			// Only hidden nodes get a visibility attribute, set to false; visible nodes carry
			// none.
			if (!isVisible) {
				putIfNotNull(userAttributes, VueEntityAttributes.ATTRIB_VISIBILITY,
						Boolean.FALSE);
				entity.invalidateParentBounds();
			}
		}

		if ((flags & FLAG_DENSITY) > 0) {
			// density
			putIfNotNull(userAttributes,
					VueEntityAttributes.ATTRIB_DENSITY_VALUE, Util
							.getDouble(in.readDouble()));
			// Both ints are narrowed to short before the unit lookup.
			short densityUnit = (short) in.readInt();
			short densityName = (short) in.readInt();
			putIfNotNull(userAttributes,
					VueEntityAttributes.ATTRIB_DENSITY_UNITS, Util
							.getUnits(densityUnit, densityName));
		}

		if ((flags & FLAG_TRANSPARENCY) > 0) {
			// transparency
			double transparency = in.readDouble();
			putIfNotNull(userAttributes,
					VueEntityAttributes.ATTRIB_TRANSPARENCY, Util
							.getDouble(transparency));
		}

		int renderMode = 0;
		if ((flags & FLAG_RENDER_MODE) > 0) {
			// render mode
			int renderModeValue = in.readInt();
			// Example: a streamed 0x10002 is stored as render mode 2.
			putIfNotNull(userAttributes,
					VueEntityAttributes.ATTRIB_RENDERMODE, Util
							.getInteger(0xFFFF & renderModeValue));
		}
		if ((flags & FLAG_PMI_ABOVE_MODEL) > 0) {
			putIfNotNull(userAttributes,
					VueEntityAttributes.ATTRIB_PMI_RENDERABOVEMODEL, Boolean.TRUE);
		}

		// Records with SM type 5 omit this string, the two bytes below, the part flag, the page
		// section and the user matrix, and carry an identifier instead.
		if (nmFlag != 5) {
			readString(in);
		}
		// A non-empty alias is stored as the missing-reference attribute; length 0 reads as null
		// and stores nothing.
		String partAlias = readString(in);

		if (partAlias != null) {
			putIfNotNull(userAttributes, VueEntityAttributes.ATTRIB_MISSING_XREF,
					partAlias);
		}

		if (nmFlag != 5) {
			// The first byte is skipped; the second reports a restore-material problem when it
			// equals 1.
			in.readByte();
			int isTextureModified = in.readByte();

			if (isTextureModified == 1) {
				Messages.error("!!!!!!!!! Unusable restore material ");
			}

		}

		// node name + node description
		String nodeName = null;
		// A boolean gates both name and description, so either both strings are present or neither
		// is.
		if (in.readBoolean()) {
			nodeName = readString(in);
			String savedDescription = readString(in);
			if (savedDescription != null) {
				putIfNotNull(userAttributes, VueEntityAttributes.ATTRIB_DESCRIPTION,
						savedDescription);
			}
		}

		// If the name is null, generate one from the type
		if (nodeName == null) {
			// Unnamed nodes get a name from the tracker based on the node's type.
			nodeName = topology.nextName(entity.getType());
		}

		// Unique ID
		if (nmFlag == 5) {
			// Identifier type 1 is an int stored as its decimal string, 2 is a string, and any
			// other value has no payload.
			byte identifierType = in.readByte();
			if (identifierType == 1) {
				putIfNotNull(userAttributes, VueEntityAttributes.ATTRIB_IDENTIFIER,
						"" + in.readInt());
			} else if (identifierType == 2) {
				putIfNotNull(userAttributes, VueEntityAttributes.ATTRIB_IDENTIFIER,
						readString(in));
			}
		}
		partAttStore.setName(nodeName);
		// Runs after the name is set, so the store is initialised with the name and all collected
		// attributes together.
		partAttStore.initPartAttributes(userAttributes);
		if (renderMode != 0) {
			partAttStore
					.removeUserAttribute(VueEntityAttributes.ATTRIB_RENDERMODE);
		}

		entity.setAttributes(partAttStore);

		int partFlag = 0;
		if (nmFlag != 5) {

			// A positive part flag is passed to the modifier reader and also hides the node's
			// geometry further down.
			partFlag = in.readInt();// get part flag
			if (partFlag > 0) {
				AttributeModifierMap propertyStore = new AttributeModifierMap();
				propertyStore.readModifiers(in, partFlag);
				entity.setModifiers2(propertyStore);
			}

			// A type-0 node must carry exactly one page; zero or several pages fail the whole
			// load.
			if (nodeType == 0) {
				final int pageLength = in.readInt();/* read page length */
				if (pageLength == 0) {
					throw new IOException("Server don't send any page!");
				} else if (pageLength == 1) {
					return readEntity(entity, in, topology, topOffstes, false);
				} else {
					throw new IOException(
							"Server send more than current page! " + pageLength);
				}
			}
		}

		// Children are read in stream order, each with its complete subtree before the next
		// sibling.
		final int childCount = in.readInt();

		if (childCount > 0) {
			Vector children = new Vector();
			for (int i = 0; i < childCount; ++i) {
				children.addElement(readEntity(entity, in, topology, topOffstes, false));
			}
			VueEntity[] entities = new VueEntity[children.size()];
			children.copyInto(entities);
			entity.setChildren(entities);
		}
		
		int curPageNumber = topOffstes[0];
		GeometryEntity geometry = null;
		// The shifted group id is the type code and the flags word is the plane flag. isMutable
		// fills the currentPage parameter, which decides whether PMI nodes receive geometry.
		geometry = createGeometry(entity, groupID, dataStoreID, topology, flags,
				isMutable);

		if (geometry != null) {
			entity.setGeometry(geometry);
			// Geometry is visible only when no part flag was set; SM type 5 nodes keep partFlag 0
			// and stay visible.
			geometry.setVisible(partFlag <= 0);
			topology.getOwner().registerGeometry(entity);
		}
		return entity;
	}

	/**
	 * Looks first in "CURRENT" and then moves a match out of "OLD" into "CURRENT", so leftover
	 * geometry is taken over at most once. The "CURRENT" map is created when missing, which
	 * createGeometry relies on when it stores new geometry. A found geometry has its reference
	 * count raised.
	 */
	private static GeometryEntity reuseGeometry(Map stackMap,
			final Integer typeCode) {
		GeometryEntity geometry = null;
		Map map = (Map) stackMap.get("CURRENT");
		if (map == null) {
			map = new HashMap();
			stackMap.put("CURRENT", map);
		} else {
			geometry = (GeometryEntity) map.get(typeCode);
		}

		if (geometry == null) {
			Map oldMap = (Map) stackMap.get("OLD");
			if (oldMap != null) {
				// Support geometry reuse. Otherwise, always default to new
				// geometry.
				geometry = (GeometryEntity) oldMap.remove(typeCode);
				if (geometry != null) {
					map.put(typeCode, geometry);
				}
			}
		}

		if (geometry != null) {
			incrementGidRef(stackMap, typeCode.intValue());
		}
		return geometry;
	}

	/**
	 * The "GID_REF" table is created on first use. Example: an absent code goes to 1, and a code
	 * at 2 goes to 3.
	 */
	private static void incrementGidRef(Map rent, final int typeCode) {
		IntHashtable gidRef = (IntHashtable) rent.get("GID_REF");
		if (gidRef == null) {
			gidRef = new IntHashtable();
			rent.put("GID_REF", gidRef);
		}
		Integer count = (Integer) gidRef.get(typeCode);
		int refCount = count != null ? count.intValue() : 0;

		gidRef.put(typeCode, new Integer(++refCount));

	}

	/**
	 * Returns the count left after one release. Example: 2 becomes 1 and stays in the table, 1
	 * becomes 0 and is removed, and an unknown code returns 0.
	 */
	private static int decrementGidRef(Map rent, final int typeCode) {
		IntHashtable gidRef = (IntHashtable) rent.get("GID_REF");

		int refCount = 0;
		if (gidRef != null) {
			Integer count = (Integer) gidRef.remove(typeCode);
			if (count != null) {
				refCount = count.intValue();
				if (--refCount > 0) {
					gidRef.put(typeCode, new Integer(refCount));
				}
			}
		}
		return refCount;
	}

	/**
	 * Only the last release removes the geometry from "CURRENT" and resets it. With two nodes
	 * sharing a type code, the first call just lowers the count to 1.
	 */
	public static void releaseGeometry(Map rent, GeometryEntity geo) {
		final int typeCode = geo.getTypeCode();
		int refCount = decrementGidRef(rent, typeCode);
		if (refCount > 0) {
			return;
		}
		Map map = (Map) rent.get("CURRENT");
		if (map != null) {
			map.remove(new Integer(typeCode));
		}

		geo.reset();
	}

	/**
	 * Uses plane flag 0 and sets currentPage to true, so bodies never take the shape branch and
	 * PMI nodes always get geometry.
	 */
	public static GeometryEntity obtainGeometry(VueEntityNode entity,
			int typeCode, int dataIndex, HierarchyTracker topology) {
		return createGeometry(entity, typeCode, dataIndex, topology, 0, true);
	}

	/**
	 * Reuses geometry when possible, otherwise builds it by node type. Bodies with type code 0 get
	 * none and log an error. Bodies become a mesh for SM type 5, a composite for SM type 2, a
	 * shape when the color bit is set, and plain geometry otherwise. Types 5 and 6 get PMI or, for
	 * SM type 5, PMI markup, but only on the current page. Other types get none.
	 */
	private static GeometryEntity createGeometry(VueEntityNode entity,
			int typeCode, int dataIndex, HierarchyTracker topology,
			int planeflag, boolean currentPage) {
		GeometryEntity geometry = null;
		final Integer typeObj = new Integer(typeCode);
		geometry = reuseGeometry(topology.getStackMap(), typeObj);
		if (geometry == null) {
			// Create new geometry.

			switch (entity.getType()) {
			case 4: // body
				if (typeCode != 0) {
					if (entity.getSMType() == 5) {
						geometry = GeometryFactory.createMesh(typeCode,
								topology.getOwner().createReader());
					} else if (entity.getSMType() == 2) {
						geometry = GeometryFactory.createComposite(typeCode);
					} else if ((planeflag & FLAG_COLOR) > 0) {
						geometry = GeometryFactory.createShape(typeCode);
					} else {
						geometry = GeometryFactory.createGeometry(typeCode);
					}
				} else {
					Messages.error("Unable to create a body without attached graphical data");
				}
				break;
			case 5:
			case 6:
				if (currentPage) {
					if (entity.getSMType() == 5) {
						geometry = GeometryFactory.createPmiMarkup(typeCode,
								topology.getLookupTable());
					} else {
						geometry = GeometryFactory.createPmi(typeCode,
								topology.getLookupTable());
					}
				}
				break;
			default:
				break;
			}

			// New geometry is registered in "CURRENT" with a count of one, so a later node with
			// the same type code reuses it.
			if (geometry != null) {
				((Map) topology.getStackMap().get("CURRENT"))
						.put(typeObj, geometry);
				incrementGidRef(topology.getStackMap(), typeObj.intValue());

			}
		}
		return geometry;
	}

	private static PAN_CtlRange readBoundingBox(ConvertedInputStream in)
			throws IOException, InterruptedException {
		// bounding box
		final double minX = in.readDouble();
		final double minY = in.readDouble();
		final double minZ = in.readDouble();

		final double maxX = in.readDouble();
		final double maxY = in.readDouble();
		final double maxZ = in.readDouble();
		return new PAN_CtlRange(minX, minY, minZ, maxX, maxY, maxZ);
	}

	/**
	 * Reads 16 doubles and then skips an int for the part matrix. Nodes of SM type 5 get a
	 * no-argument HMatrix as the user matrix; others read a second 16 doubles plus an int.
	 */
	private static final VueEntityTransform readTransform(
			ConvertedInputStream in, VueEntityNode entity) throws IOException,
			InterruptedException {
		/* build the part transform */
		final double[] matrix = new double[16];
		for (int i = 0; i < matrix.length; ++i) {
			matrix[i] = in.readDouble();
		}
		in.readInt();

		final HMatrix partMatrix = new HMatrix(matrix);

		final HMatrix userMatrix;
		/* build the user occurrence matrix */
		if (entity.getSMType() == 5) {
			userMatrix = new HMatrix();
		} else {
			for (int i = 0; i < matrix.length; ++i) {
				matrix[i] = in.readDouble();
			}
			in.readInt();
			userMatrix = new HMatrix(matrix);
		}
		return new EntityTransformImpl(entity, partMatrix, userMatrix);
	}

	/**
	 * Bytes are decoded with the platform default charset. Length 0 gives null and a negative
	 * length throws.
	 */
	private static String readByteString(ConvertedInputStream in)
			throws IOException, InterruptedException {
		String string = null;
		int length = in.readInt();
		if (length == 0) {
			return null;
		}
		if (length < 0) {
			throw new IOException("Invalid string length " + length);
		}
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		for (int i = 0; i < length; i++) {
			bytes.write(in.readByte());
		}
		string = new String(bytes.toByteArray());
		return string;
	}

	/**
	 * Reads an int count followed by that many chars. An empty string cannot be told apart from an
	 * absent one, because both give length 0 and return null.
	 */
	static String readString(ConvertedInputStream in) throws IOException,
			InterruptedException {
		String string = null;
		int length = in.readInt();
		if (length == 0) {
			return null;
		}
		if (length < 0) {
			throw new IOException("Invalid string length " + length);
		}
		final StringBuffer chars = new StringBuffer();
		for (int i = 0; i < length; i++) {
			chars.append(in.readChar());
		}
		string = chars.toString();

		return string;
	}

	/**
	 * Silently skips the entry when the map, the key or the value is null.
	 */
	private static void putIfNotNull(Map map, Object name, Object value) {
		if (map != null && name != null && value != null) {
			map.put(name, value);
		}
	}

	/**
	 * -4 and -3 map to black and white, and -1 and -2 return null before the flags are checked, so
	 * no color is never wrapped. Other values go through the lookup table. The shaded bit wraps
	 * the result, and adding the highlight bit selects the start-stop wrapper.
	 */
	private static Color toColor(int colorValue, IntHashtable lookupTable, int planeflag) {
		Color convertedColor = null;
		switch (colorValue) {
		case -4:
			convertedColor = Color.black;
			break;
		case -3:
			convertedColor = Color.white;
			break;
		case -2:
		case -1:
			// no color
			return null;
		default:
			convertedColor = Util.getRGBColor(colorValue, lookupTable);
			break;
		}

		if ((planeflag & FLAG_SHADED_COLOR) != 0) {
			if ((planeflag & FLAG_HIGHLIGHT_COLOR) != 0) {
				return new StartStopOverrideColor(convertedColor);
			}

			return new StartOverrideColor(convertedColor);
		}

		return convertedColor;
	}
	
	
	/**
	 * The whole byte array is wrapped with the same decompression rule as the other streams.
	 */
	public static final void loadEntityDefinitions(VueModelBase model, byte[] readEntityDefinitions, int fileid)
			throws IOException, InterruptedException {
		final ConvertedInputStream in = wrapStream(new ByteArrayInputStream(readEntityDefinitions));
		applyEntityDefinitions(model, in, fileid);
	}

	/**
	 * Definitions with a type the model already knows are merged under fileid; new ones are marked
	 * with fileid and registered. A read failure is logged, not thrown, so earlier definitions may
	 * already be applied.
	 */
	private static void applyEntityDefinitions(VueModelBase model, final ConvertedInputStream in, int fileid) {
		try {
			DefinitionLoader loader = new DefinitionLoader();
			loader.load(in);
			EntityDefinitionImpl[] definitions = loader.toPropertyArray();
			for(int i = 0; i< definitions.length; i++) {
				EntityDefinitionImpl existing = (EntityDefinitionImpl) model.getEntityDefinition(definitions[i].getType());
				if(existing != null) {
					existing.mergeDefinition(definitions[i], fileid);
				} else {
					definitions[i].markAttributes(fileid);
					model.registerDefinition(definitions[i]);
				}
			}
		} catch (IOException ioe) {
			Messages.error("Unexpected error while loading entity definition table", ioe);
		}
	}
	
	/**
	 * Reads two bytes, sheet logic then mesh logic. Section models then read a color count and
	 * that many color ints, converted with plane flag 0, so entries may be null. Errors are logged
	 * and not rethrown.
	 */
	private static void readModelAttributes(VueModelBase model, ConvertedInputStream in,
			HierarchyTracker topology) {
		try {
			EntityAttributeStore store = (EntityAttributeStore) model.getEntityAttributes();
			store.putPartAttribute(VueModelAttributes.ATTRIB_SHEET_LOGIC,
					new Integer(in.readByte()));
			store.putPartAttribute(VueModelAttributes.ATTRIB_MESH_LOGIC,
					new Integer(in.readByte()));
			if (model.isSectionModel()) {
				int sectionColors = in.readInt();
				if (sectionColors > 0) {
					Vector colorList = new Vector();
					for (int i = 0; i < sectionColors; ++i) {
						colorList.addElement(toColor(in.readInt(),
								topology.getReverseLookupTable(), 0));
					}
					Color[] colors = new Color[colorList.size()];
					colorList.copyInto(colors);
					store.putPartAttribute(VueModelAttributes.ATTRIB_GLOBAL_COLORS, colors);
				}
			}
		} catch (IOException e) {
			Messages.error("Failed to get page mesh sheet logic...", e);
		}

	}

	/**
	 * For each of modCount entries, reads a type code and a short map. When the map is present,
	 * its entries are copied into that entity's store and the store is locked afterwards.
	 */
	private static void readEntityAttributes(VueModelBase model, ConvertedInputStream in)
			throws IOException {

		final int modCount = in.readInt();
		for (int index = 0; index < modCount; ++index) {
			final int typeCode = in.readInt();
			Map props = AttributeReader.readShortMap(in);
			if (props != null) {
				VueEntity entity = model.getEntity(typeCode);
				EntityAttributeStore store = (EntityAttributeStore) entity.getEntityAttributes();
				for (Iterator it = props.entrySet().iterator(); it.hasNext();) {
					Map.Entry prop = (Map.Entry) it.next();
					store.putPartAttribute(prop.getKey(), prop.getValue());
				}
				store.lock();
			}
		}
	}


}
