package com.melsanor.jvue3d;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.List;
import java.util.Vector;
import java.util.zip.DeflaterOutputStream;

import javax.swing.JPanel;

import com.melsanor.core.DocID;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.io.ConvertedOutputStream;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.util.Messages;
import com.melsanor.util.PrintWriterLogger;
import com.melsanor.util.VueLogger;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.LocalServer;

/**
 * The 3D page of a bean, loaded as the viewer loads it: the page's loader downloads the entity
 * definitions and the tree from a {@link LocalServer} that lays them out as the document server
 * sends them (little-endian, deflated after 8 bytes); mesh answers go to the page as the loader's
 * answers do.
 */
public class ServerModel {

	public final LocalServer server = new LocalServer();
	public final VueBean bean = new VueBean();
	/** The loaded page, with a 400 x 300 pixel client area. */
	public VueModelBase page;
	/** The errors the viewer reports while the page is open. */
	public final List<String> errors = collectErrors();

	public ServerModel() {
		new JPanel().add(bean); // the bean's jobs need a parent
		bean.setServerControl(server);
	}

	/** The errors the viewer reports from now on, which it logs no longer. */
	public static List<String> collectErrors() {
		List<String> errors = new Vector<>();
		// Verbosity and logger are static: the latest call wins, and close() restores System.err
		// for all models.
		Messages.setVerbosity("error");
		Messages.setErrLogger(new VueLogger() {
			public void debug(String message, Throwable throwable) {}
			public void info(String message, Throwable throwable) {}
			public void error(String message, Throwable throwable) {
				errors.add(message);
			}
		});
		return errors;
	}

	/** A loaded page model of the tree. */
	public static ServerModel load(byte[] tree) throws Exception {
		ServerModel model = new ServerModel();
		model.read(null, tree);
		return model;
	}

	public void read(byte[] tree) throws Exception {
		read(null, tree);
	}

	/** Opens a document whose entity definitions (the server's empty ones when null) and tree are given. */
	public void read(byte[] definitions, byte[] tree) throws Exception {
		// The tree and the definitions answer must be in place before setFile(), which loads the
		// document.
		server.serve3D(tree);
		if (definitions != null)
			server.answers.put("fileGet3DEntityDefinitions", a -> definitions);
		bean.setFile(new DocID("model.stp"));
		page = (VueModelBase) bean.getController().get3DController().getVueEntity();
		// Picking, topView and rendering need a client area, which the page only gets from the
		// bean's layout.
		size(400, 300);
	}

	/** Lays the bean out at the size, which passes its client area to the page. */
	public void size(int width, int height) {
		bean.setSize(width, height);
		bean.doLayout();
	}

	/** Hands the server's mesh answer for the groups of the main document to the page. */
	public void meshes(byte[] data, int... groups) {
		meshes(0, data, groups);
	}

	/** The same for a document whose groups are known to the page at the offset. */
	void meshes(int offset, byte[] data, int... groups) {
		ModelDataRequest[] requests = new ModelDataRequest[groups.length];
		for (int i = 0; i < groups.length; i++)
			requests[i] = new ModelDataRequest(ModelDataRequest.MESH_DATA, offset + groups[i], groups[i]);
		page.addRequest(new Object[] { requests, data }, false);
	}

	/** Looks straight down the z axis and shows the view range [x0,x1] x [y0,y1] in the client area. */
	public void topView(double x0, double y0, double x1, double y1) {
		// The eye at z 100 looks at the origin with y up, straight down the z axis.
		page.getCamera().setCamera(new PAN_CtlPoint(0, 0, 100), new PAN_CtlPoint(0, 0, 0), new PAN_CtlPoint(0, 1, 0), false);
		page.setViewExtents(new PAN_CtlRange(x0, y0, -200, x1, y1, 0));
	}

	public void close() {
		bean.destroy();
		// close() resets the static logger for every model, not just this one.
		Messages.setErrLogger(new PrintWriterLogger(System.err));
	}

	/** Little-endian writer of a server stream. */
	public static class Stream {
		final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		final ConvertedOutputStream out = new ConvertedOutputStream(bytes, false);

		/** A tree: its page, assembly and part bases, then its root page node with that many children. */
		public static Stream tree(int children) throws IOException {
			Stream t = new Stream().i(0, 0, 0).node(0, 0, 0, -1, 1, 0, 0, -1).move(0, 0, 0).move(0, 0, 0).i(-1);
			// The byte 1 announces a name and a description to follow; the root sends 0 and
			// neither, then no modifiers and its children count.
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
			// The row-major 4 x 4 matrix holds the move in the last column, and the type word 0
			// follows it.
			return d(1, 0, 0, x, 0, 1, 0, y, 0, 0, 1, z, 0, 0, 0, 1).i(0);
		}

		/** The beginning of a tree node, from its flags to its layer. */
		public Stream node(int flags, int id, int group, int index, int type, int subType, int nmFlag, int layer)
				throws IOException {
			out.writeShort(flags);
			// The layout is a zero byte, five ints, then the bytes nmFlag, subType and 0; subType
			// is written twice.
			return b(0).i(id, group, index, type, subType).b(nmFlag, subType, 0).i(layer);
		}

		/** A part node (type 3), red, with a name and one child to follow. */
		public Stream part(int id, String name, double x, double y, double z) throws IOException {
			return part(id, name, 0x0000FF, x, y, z);
		}

		/** A part node of the colour (0xBBGGRR), with a name and one child to follow. */
		public Stream part(int id, String name, int colour, double x, double y, double z) throws IOException {
			// The index equals the id, and the part's matrix and the user matrix come before the
			// colour.
			node(0, id, 0, id, 3, 0, 0, -1).move(x, y, z).move(0, 0, 0).i(colour);
			return str(null).str(null).b(0, 0).b(1).str(name).str(null).i(0).i(1);
		}

		/** A mesh body node (type 4) of the geometry group, without children. */
		public Stream body(int id, int group) throws IOException {
			return node(0, id, group, id, 4, 5, 5, -1).move(0, 0, 0).i(-1).str(null).b(0).b(0).i(0);
		}

		/** The same with its bounding box [0,x] x [0,y] x [0,z] (flag 32). */
		public Stream body(int id, int group, double x, double y, double z) throws IOException {
			// The box announced by flag 32 comes right after the node's head and before the
			// matrix, as in ModelStreamTest.flaggedPart().
			return node(32, id, group, id, 4, 5, 5, -1).d(0, 0, 0, x, y, z).move(0, 0, 0).i(-1).str(null).b(0).b(0).i(0);
		}

		/** A PMI node (type 5), without geometry or children. */
		public Stream pmi(int id) throws IOException {
			return node(0, id, 0, id, 5, 0, 5, -1).move(0, 0, 0).i(-1).str(null).b(0).b(0).i(0);
		}

		/** The model attributes after the tree: sheet and mesh logic. */
		public Stream end() throws IOException {
			return b(0, 0);
		}

		/**
		 * The box [x0,x1] x [y0,y1] x [z0,z1] as a mesh: 8 vertices, 6 face normals, 6 faces of two
		 * triangles each (triangle entries are normal and vertex offsets into the coordinate arrays),
		 * each face with its four edges as wires of two points, as the server sends a box's edges.
		 */
		public Stream box(double x0, double y0, double z0, double x1, double y1, double z1) throws IOException {
			// Face n pairs with normal n below (-z, +z, -y, +y, -x, +x); each face's corners run
			// counterclockwise seen from outside.
			int[][] faces = { { 0, 3, 2, 1 }, { 4, 5, 6, 7 }, { 0, 1, 5, 4 }, { 3, 7, 6, 2 }, { 0, 4, 7, 3 },
					{ 1, 2, 6, 5 } };
			out.writeShort(1);
			// 24 coordinates, 3 for each of the 8 vertices.
			b(0).i(24);
			for (int v = 0; v < 8; v++)
				d((v & 1) == ((v >> 1) & 1) ? x0 : x1, (v & 2) == 0 ? y0 : y1, (v & 4) == 0 ? z0 : z1);
			i(18).d(0, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 0, -1, 0, 0, 1, 0, 0);
			// 48 entries: 6 faces x 4 edges x 2 points.
			i(48);
			for (int[] f : faces)
				for (int k = 0; k < 4; k++)
					i(3 * f[k], 3 * f[(k + 1) % 4]);
			// 72 entries: 6 faces x 2 triangles x 3 corners x (normal, vertex).
			i(72);
			for (int n = 0; n < 6; n++)
				for (int k : new int[] { 0, 1, 2, 0, 2, 3 })
					i(3 * n, 3 * faces[n][k]);
			i(6);
			// Face n starts at triangle entry 12n (2 triangles of 6 entries) and at wire entry 8n
			// (4 wires of 2 points).
			for (int n = 0; n < 6; n++) // size, flags (triangles), colour, 0, first triangle entry, 1,
				i(48, 2, 0x808080, 0, 12 * n, 1, 8 * n, 4, 2, 2, 2, 2, 2); // first wire entry, 4 wires; 2 triangles; 2 points each
			return this;
		}

		/** A mesh answer record for the group: its data between the record's header and end mark. */
		public Stream mesh(int group, Stream data) throws IOException {
			// The record holds the group, data type 1, and the data length in bytes.
			i(0, group).b(1).i(data.bytes.size());
			out.write(data.bytes.toByteArray());
			return i(-1);
		}

		/** The stream deflated after 8 bytes, as the server sends trees and mesh data. */
		public byte[] deflated() throws IOException {
			ByteArrayOutputStream packed = new ByteArrayOutputStream();
			// The first 8 bytes stay uncompressed and are all zero here.
			packed.write(new byte[8]);
			// Closing the deflater finishes the compressed data before it is read out.
			try (DeflaterOutputStream zip = new DeflaterOutputStream(packed)) {
				zip.write(bytes.toByteArray());
			}
			return packed.toByteArray();
		}
	}
}
