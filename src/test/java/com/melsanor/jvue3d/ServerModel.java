package com.melsanor.jvue3d;

import java.awt.Rectangle;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.io.StorageCache;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.util.Profile;

/**
 * The 3D model of a viewer page, fed as the page and its loader feed it: the entity tree and the
 * mesh data are laid out as the document server sends them (little-endian, deflated after 8
 * bytes). The page's ties to its loader are kept here: the error lists of the finished mesh
 * requests and the profile.
 */
public class ServerModel extends VueModelBase {

	public final Profile profile = new Profile();
	final Map properties = new HashMap();
	final StorageCache cache = new StorageCache("model3d");
	final List<Vector> failed = new ArrayList<>();
	private JobGroup jobs;

	/** A started page model of the tree, with a 400 x 300 pixel client area. */
	public static ServerModel load(byte[] tree) throws Exception {
		ServerModel model = new ServerModel();
		model.read(tree);
		return model;
	}

	/** Reads the tree as the page's model and starts it as the page does. */
	public void read(byte[] tree) throws Exception {
		loadModelWithProperties(tree, properties);
		setClientRect(new Rectangle(0, 0, 400, 300));
		getLighting().restoreDefaults();
	}

	/** Hands the server's mesh answer for the groups of the main document to the model. */
	public void meshes(byte[] data, int... groups) {
		meshes(0, data, groups);
	}

	/** The same for a document whose groups are known to the model at the offset. */
	void meshes(int offset, byte[] data, int... groups) {
		ModelDataRequest[] requests = new ModelDataRequest[groups.length];
		for (int i = 0; i < groups.length; i++)
			requests[i] = new ModelDataRequest(ModelDataRequest.MESH_DATA, offset + groups[i], groups[i]);
		addRequest(new Object[] { requests, data }, false);
	}

	/** Looks straight down the z axis and shows the view range [x0,x1] x [y0,y1] in the client area. */
	public void topView(double x0, double y0, double x1, double y1) {
		getCamera().setCamera(new PAN_CtlPoint(0, 0, 100), new PAN_CtlPoint(0, 0, 0), new PAN_CtlPoint(0, 1, 0), false);
		setViewExtents(new PAN_CtlRange(x0, y0, -200, x1, y1, 0));
	}

	public void close() {
		getStrategies().stop();
	}

	@Override
	protected void finishRequests(ModelDataRequest[] requests, Vector errors) {
		failed.add(errors);
	}

	@Override
	public Profile getProfile2() {
		return profile;
	}

	@Override
	protected synchronized JobGroup getJobGroup() {
		if (jobs == null)
			jobs = new JobGroup(null, "3D test", Thread.NORM_PRIORITY, 2);
		return jobs;
	}

	@Override
	protected StorageCache createReader() {
		return cache;
	}

	@Override
	protected Map getModelProperties() {
		return properties;
	}

	// What the page passes on to its bean and loader: events, geometry and attribute requests.
	public InputStream openStream(String id) { return null; }
	protected void postEvent(int priority, int id, Object message) {}
	protected void postEventDetail(int eventID, Object object, Object detail, boolean blocking) {}
	protected void putProperty(String name, String value) {}
	protected PAN_LAYER[] loadLayers() { return null; }
	protected RequestHandlerJob getRequestHandlerJob() { return null; }
	protected void applyGeometryTransform(GeometryEntity geom, int level, double priority) {}
	protected void applyGeometryFlags(GeometryEntity geom, byte mask) {}
	protected void prepareEntities(VueEntity[] entities) {}
	protected byte[] getEntityAttributeBytes(int[] entityID) { return null; }
	protected void setEntityVisibility(int visibility, int[] entityID) {}
	public void updateModel() {}
	protected byte[] getModelBytes() { return null; }

	/** Little-endian writer of a server stream. */
	public static class Stream {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ConvertedOutputStream out = new ConvertedOutputStream(bytes, false);

		/** A tree: its page, assembly and part bases, then its root page node with that many children. */
		public static Stream tree(int children) throws IOException {
			Stream t = new Stream().i(0, 0, 0).node(0, 0, 0, -1, 1, 0, 0, -1).move(0, 0, 0).move(0, 0, 0).i(-1);
			return t.str(null).str(null).b(0, 0).b(0).i(0).i(children);
		}

		public Stream i(int... values) throws IOException {
			for (int v : values)
				out.writeInt(v);
			return this;
		}

		public Stream d(double... values) throws IOException {
			for (double v : values)
				out.writeDouble(v);
			return this;
		}

		public Stream b(int... values) throws IOException {
			for (int v : values)
				out.writeByte(v);
			return this;
		}

		/** A string as its length and UTF-16 characters; null as length 0. */
		public Stream str(String text) throws IOException {
			out.writeInt(text == null ? 0 : text.length());
			if (text != null)
				out.writeChars(text);
			return this;
		}

		/** A matrix moving by (x, y, z), row by row, followed by its type word. */
		public Stream move(double x, double y, double z) throws IOException {
			return d(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1).i(0);
		}

		/** The beginning of a tree node, from its flags to its layer. */
		public Stream node(int flags, int id, int group, int index, int type, int subType, int nmFlag, int layer)
				throws IOException {
			out.writeShort(flags);
			return b(0).i(id, group, index, type, subType).b(nmFlag, subType, 0).i(layer);
		}

		/** A part node (type 3), red, with a name and one child to follow. */
		public Stream part(int id, String name, double x, double y, double z) throws IOException {
			node(0, id, 0, id, 3, 0, 0, -1).move(x, y, z).move(0, 0, 0).i(0x0000FF);
			return str(null).str(null).b(0, 0).b(1).str(name).str(null).i(0).i(1);
		}

		/** A mesh body node (type 4) of the geometry group, without children. */
		public Stream body(int id, int group) throws IOException {
			return node(0, id, group, id, 4, 5, 5, -1).move(0, 0, 0).i(-1).str(null).b(0).b(0).i(0);
		}

		/** The model attributes after the tree: sheet and mesh logic. */
		public Stream end() throws IOException {
			return b(0, 0);
		}

		/**
		 * The box [x0,x1] x [y0,y1] x [z0,z1] as a mesh: 8 vertices, 6 face normals, 6 faces of two
		 * triangles each (triangle entries are normal and vertex offsets into the coordinate arrays),
		 * each face with its outline as one closed wire.
		 */
		public Stream box(double x0, double y0, double z0, double x1, double y1, double z1) throws IOException {
			int[][] faces = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 3, 7, 6, 2 }, { 0, 4, 7, 3 },
					{ 1, 2, 6, 5 } };
			out.writeShort(1);
			b(0).i(24);
			for (int v = 0; v < 8; v++)
				d((v & 1) == ((v >> 1) & 1) ? x0 : x1, (v & 2) == 0 ? y0 : y1, (v & 4) == 0 ? z0 : z1);
			i(18).d(0, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 0, 0);
			i(30);
			for (int[] f : faces)
				i(3 * f[0], 3 * f[1], 3 * f[2], 3 * f[3], 3 * f[0]);
			i(72);
			for (int n = 0; n < 6; n++)
				for (int k : new int[] { 0, 1, 2, 0, 2, 3 })
					i(3 * n, 3 * faces[n][k]);
			i(6);
			for (int n = 0; n < 6; n++) // size, flags (triangles), colour, 0, first triangle entry, 1,
				i(36, 2, 0x808080, 0, 12 * n, 1, 5 * n, 1, 2, 5); // first wire entry, 1 wire; 2 triangles; 5 points
			return this;
		}

		/** A mesh answer record for the group: its data between the record's header and end mark. */
		public Stream mesh(int group, Stream data) throws IOException {
			i(0, group).b(1).i(data.bytes.size());
			out.write(data.bytes.toByteArray());
			return i(-1);
		}

		/** The stream deflated after 8 bytes, as the server sends trees and mesh data. */
		public byte[] deflated() throws IOException {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			packed.write(new byte[8]);
			try (DeflaterOutputStream zip = new DeflaterOutputStream(packed)) {
				zip.write(bytes.toByteArray());
			}
			return packed.toByteArray();
		}
	}
}
