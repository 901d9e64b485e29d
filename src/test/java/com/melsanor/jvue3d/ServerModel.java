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
import com.melsanor.core.PAN_LAYER;
import com.melsanor.geom3d.GeometryEntity;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.io.StorageCache;
import com.melsanor.job.JobGroup;
import com.melsanor.job.RequestHandlerJob;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.util.Profile;

/**
 * The 3D model of a viewer page, fed as the page's loader feeds it: the entity tree and the mesh
 * data are laid out as the document server sends them (little-endian, deflated after 8 bytes).
 * What the page would pass on to its loader (geometry requests, finished requests) is kept here.
 */
class ServerModel extends VueModelBase {

	final Profile profile = new Profile();
	final Map properties = new HashMap();
	final StorageCache cache = new StorageCache("h26model");
	final List<Vector> failed = new ArrayList<>();
	private JobGroup jobs;

	/** Loads the tree as the model of a page and gives it a 400 x 300 pixel client area. */
	static ServerModel load(byte[] tree) throws Exception {
		ServerModel model = new ServerModel();
		model.loadModelWithProperties(tree, model.properties);
		model.setClientRect(new Rectangle(0, 0, 400, 300));
		return model;
	}

	/** Hands the server's mesh answer for the groups to the model, as the page does with a load result. */
	void meshes(byte[] data, int... groups) {
		ModelDataRequest[] requests = new ModelDataRequest[groups.length];
		for (int i = 0; i < groups.length; i++)
			requests[i] = new ModelDataRequest(ModelDataRequest.MESH_DATA, groups[i], groups[i]);
		addRequest(new Object[] { requests, data }, false);
	}

	void close() {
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
	public InputStream openStream(String id) {
		return null;
	}

	@Override
	protected void postEvent(int priority, int id, Object message) {
	}

	@Override
	protected void postEventDetail(int eventID, Object object, Object detail, boolean blocking) {
	}

	@Override
	protected void putProperty(String name, String value) {
	}

	@Override
	protected PAN_LAYER[] loadLayers() {
		return null;
	}

	@Override
	protected synchronized JobGroup getJobGroup() {
		if (jobs == null)
			jobs = new JobGroup(null, "3D test", Thread.NORM_PRIORITY, 2);
		return jobs;
	}

	@Override
	protected RequestHandlerJob getRequestHandlerJob() {
		return null;
	}

	@Override
	protected void applyGeometryTransform(GeometryEntity geom, int level, double priority) {
	}

	@Override
	protected void applyGeometryFlags(GeometryEntity geom, byte mask) {
	}

	@Override
	protected void prepareEntities(VueEntity[] entities) {
	}

	@Override
	protected byte[] getEntityAttributeBytes(int[] entityID) {
		return null;
	}

	@Override
	protected void setEntityVisibility(int visibility, int[] entityID) {
	}

	@Override
	protected StorageCache createReader() {
		return cache;
	}

	@Override
	public void updateModel() {
	}

	@Override
	protected byte[] getModelBytes() {
		return null;
	}

	@Override
	protected Map getModelProperties() {
		return properties;
	}

	/** Little-endian writer of a server stream. */
	static class Stream {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ConvertedOutputStream out = new ConvertedOutputStream(bytes, true);

		Stream i(int... values) throws IOException {
			for (int v : values)
				out.writeInt(v);
			return this;
		}

		Stream d(double... values) throws IOException {
			for (double v : values)
				out.writeDouble(v);
			return this;
		}

		Stream b(int... values) throws IOException {
			for (int v : values)
				out.writeByte(v);
			return this;
		}

		Stream s(int value) throws IOException {
			out.writeShort(value);
			return this;
		}

		/** A string as its length and UTF-16 characters; null as length 0. */
		Stream str(String text) throws IOException {
			out.writeInt(text == null ? 0 : text.length());
			if (text != null)
				out.writeChars(text);
			return this;
		}

		/** A matrix moving by (x, y, z), row by row, followed by its type word. */
		Stream move(double x, double y, double z) throws IOException {
			return d(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1).i(0);
		}

		/** The beginning of a tree node, from its flags to its layer. */
		Stream node(int flags, int id, int group, int index, int type, int subType, int nmFlag, int layer)
				throws IOException {
			s(flags).b(0).i(id, group, index, type, subType).b(nmFlag, subType, 0).i(layer);
			return this;
		}

		/** A part node (type 3) with a name and one child to follow. */
		Stream part(int id, String name, double x, double y, double z) throws IOException {
			node(0, id, 0, id, 3, 0, 0, -1).move(x, y, z).move(0, 0, 0).i(0x0000FF);
			return str(null).str(null).b(0, 0).b(1).str(name).str(null).i(0).i(1);
		}

		/** A mesh body node (type 4) of the geometry group, without children. */
		Stream body(int id, int group) throws IOException {
			node(0, id, group, id, 4, 5, 5, -1).move(0, 0, 0).i(-1).str(null).b(0).b(0).i(0);
			return this;
		}

		/**
		 * The box [x0,x1] x [y0,y1] x [z0,z1] as a mesh: 8 vertices, 6 face normals, 6 faces of two
		 * triangles each (triangle entries are normal and vertex offsets into the coordinate arrays),
		 * each face with its outline as one closed wire.
		 */
		Stream box(double x0, double y0, double z0, double x1, double y1, double z1) throws IOException {
			int[][] faces = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 3, 7, 6, 2 }, { 0, 4, 7, 3 }, { 1, 2, 6, 5 } };
			s(1).b(0).i(24);
			for (int v = 0; v < 8; v++)
				d((v & 1) == ((v >> 1) & 1) ? x0 : x1, (v & 2) == 0 ? y0 : y1, (v & 4) == 0 ? z0 : z1);
			i(18).d(0, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 0, 0);
			i(30);
			for (int[] f : faces)
				i(3 * f[0], 3 * f[1], 3 * f[2], 3 * f[3], 3 * f[0]);
			i(72);
			for (int n = 0; n < 6; n++) {
				int[] f = faces[n];
				for (int k : new int[] { 0, 1, 2, 0, 2, 3 })
					i(3 * n, 3 * f[k]);
			}
			i(6);
			for (int n = 0; n < 6; n++) // size, flags (triangles), colour, 0, first triangle entry, 1,
				i(36, 2, 0x808080, 0, 12 * n, 1, 5 * n, 1, 2, 5); // first wire entry, 1 wire; 2 triangles; 5 points
			return this;
		}

		/** A mesh answer record for the group: its data between the record's header and end mark. */
		Stream mesh(int group, Stream data) throws IOException {
			i(0, group).b(1).i(data.bytes.size());
			out.write(data.bytes.toByteArray());
			return i(-1);
		}

		/** The stream deflated after 8 bytes, as the server sends trees and mesh data. */
		byte[] deflated() throws IOException {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			packed.write(new byte[8]);
			try (DeflaterOutputStream zip = new DeflaterOutputStream(packed)) {
				zip.write(bytes.toByteArray());
			}
			return packed.toByteArray();
		}
	}
}
