package com.melsanor.vueframe;

import com.melsanor.core.AttributeData;
import com.melsanor.core.BandData;
import com.melsanor.core.BandListData;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.DocID;
import com.melsanor.core.DocumentInfo;
import com.melsanor.core.ModelDataRequest;
import com.melsanor.core.ModelDataResponse;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlEntityHeader;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlFileOptions;
import com.melsanor.core.PAN_CtlMinimumDistance;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PageInfo;
import com.melsanor.core.Property;
import com.melsanor.core.RasterData;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.ServerFontMetrics;
import com.melsanor.core.TaskResults;
import com.melsanor.core.Vec3DCollision;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.util.NativeLibraryLoader2;
import com.melsanor.vueconnection.ServerControl;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;
import java.util.zip.DeflaterOutputStream;
import java.util.jar.Attributes;
import java.util.jar.JarOutputStream;
import java.util.jar.Manifest;

import javax.imageio.ImageIO;

/**
 * The server as the viewer's document classes see it, answered in this process with no session:
 * every document is a drawing of one page ({@link #pages} when set), {@link #page}, whose
 * coordinates are its pixels, y counting its rows down as the engine stand-in has it. It has no
 * metafile, so the viewer shows it in PNG images that "fileRender" draws the way the engine
 * stand-in does. Saved markups are kept in {@link #markups} and listed, checked and opened as the
 * server does; other methods are answered from {@link #answers}, else with null.
 */
public class LocalServer extends ServerControl {

	/** The page every document shows: white with a black square (100,100)-(200,200). */
	public final BufferedImage page = new BufferedImage(400, 300, BufferedImage.TYPE_INT_RGB);

	/** The hints of the page (PAN_CtlFileInfo): 0x100000 makes it an ECAD board, for example. */
	public volatile int hints;

	/** The document type: 2 a drawing, 1 a picture, sent as one band of raster data. */
	public volatile int type = 2;

	/** The number of pages of every document, each showing {@link #page}. */
	public volatile int pages = 1;

	/** A CMF band: when set, the drawing is sent as a metafile of this one band. */
	public volatile byte[] band;

	/** Pages that "fileRender" draws in place of {@link #page}, by the name the document is opened with. */
	public final Map<String, BufferedImage> pageOf = new ConcurrentHashMap<>();

	/** Pages that "fileRender" draws in place of {@link #page}, by the number of the page the options name. */
	public final Map<Integer, BufferedImage> pageNumbered = new ConcurrentHashMap<>();

	/** 3D trees that "fileGet3DTree" answers in place of {@link #serve3D}'s, by the name the document is opened with. */
	public final Map<String, byte[]> treeOf = new ConcurrentHashMap<>();

	/** Answers by method name; each gets the method's arguments. */
	public final Map<String, Function<Object[], Object>> answers = new ConcurrentHashMap<>();

	/** The methods called, in order, with their first argument when they have one. */
	public final List<String> calls = Collections.synchronizedList(new ArrayList<>());

	/** The saved markups (as sent, gzipped) by document and markup name, in the order saved. */
	public final Map<String, Map<String, byte[]>> markups = new ConcurrentHashMap<>();

	/** The image settings (contrast, anti-aliasing, invert ...) by index. */
	private final Map<Integer, Long> imageEx = new ConcurrentHashMap<>();

	public LocalServer() {
		Graphics2D g = page.createGraphics();
		g.setColor(Color.WHITE);
		g.fillRect(0, 0, page.getWidth(), page.getHeight());
		g.setColor(Color.BLACK);
		g.fillRect(100, 100, 100, 100);
		g.dispose();
	}

	/**
	 * Serves every document as a streamed 3D page of the tree, with no entity definitions. The GL
	 * natives archive lists no library, JOGL's own are on the class path; the viewer's copy of it
	 * is deleted at exit.
	 */
	public void serve3D(byte[] tree) throws IOException {
		hints = 0x400;
		byte[] definitions = new Stream().i(0, 0).deflated();
		ByteArrayOutputStream natives = new ByteArrayOutputStream();
		Manifest manifest = new Manifest();
		manifest.getMainAttributes().put(Attributes.Name.MANIFEST_VERSION, "1.0");
		new JarOutputStream(natives, manifest).close();
		answers.put("fileGet3DEntityDefinitions", a -> definitions);
		answers.put("fileGet3DTree", a -> tree);
		answers.put("fileGetOpenGLLibrary", a -> natives.toByteArray());
		new File(NativeLibraryLoader2.getLibraryPath("jogl_natives", ".jar")).deleteOnExit();
	}

	/**
	 * Answers the 3D page's data requests as the server does: each requested geometry group with
	 * its mesh (a group that has none is left out of the answer), and each attribute request with
	 * every set delivered, sets that hold no attributes. The engine fills the attribute answer's
	 * fields itself, having no setters for them.
	 */
	@SuppressWarnings("unchecked")
	public void serveMeshes(Map<Integer, Stream> meshes) {
		answers.put("fileGet3DModelData", a -> {
			ModelDataRequest[] requests = (ModelDataRequest[]) a[1];
			ModelDataResponse response = new ModelDataResponse();
			try {
				Stream data = new Stream();
				for (ModelDataRequest r : requests)
					if (meshes.containsKey(r.getNativeGroupID()))
						data.mesh(r.getNativeGroupID(), meshes.get(r.getNativeGroupID()));
				response.setModelData(data.i(-1).deflated());
			} catch (IOException e) {
				throw new UncheckedIOException(e);
			}
			response.setNumProcessedRequests(requests.length);
			return response;
		});
		answers.put("fileGet3DAttributeData", a -> {
			AttributeData answer = (AttributeData) a[0];
			try {
				Stream sets = new Stream().i(64); // 64 sets, each with no definition and no values
				for (int i = 0; i < 64; i++)
					sets.i(-1, -1);
				set(answer, "loadedAttributeSets", answer.getRequestedAttributeSets());
				set(answer, "pageDataSize", 4096);
				((int[]) get(answer, "numPages"))[1] = 1;
				((int[][]) get(answer, "pageIndices"))[1] = new int[] { 0 };
				((Map<Long, byte[]>) get(answer, "data")).put(1L << 32, sets.deflated()); // set page 0
			} catch (IOException | ReflectiveOperationException e) {
				throw new AssertionError(e);
			}
			return answer;
		});
	}

	/**
	 * Answers collision queries as the engine does for parts that are boxes, given by part ID in
	 * world coordinates: each pair of the parts asked (all with all when one set is asked) whose
	 * boxes meet, at distance 0 in their common box, whose diagonal stands for the line where their
	 * surfaces cross.
	 */
	public void serveCollisions(Map<Integer, PAN_CtlRange> boxes) {
		answers.put("fileGet3DCollisions", a -> {
			PAN_CtlEntityHeader[] first = (PAN_CtlEntityHeader[]) a[1];
			PAN_CtlEntityHeader[] second = a[2] != null ? (PAN_CtlEntityHeader[]) a[2] : first;
			List<Vec3DCollision> found = new ArrayList<>();
			for (PAN_CtlEntityHeader h1 : first)
				for (PAN_CtlEntityHeader h2 : second) {
					PAN_CtlRange common = boxes.get(h1.getID()).intersection(boxes.get(h2.getID()));
					if (common != null && (second != first ? h1.getID() != h2.getID() : h1.getID() < h2.getID())) {
						Vec3DCollision collision = new Vec3DCollision();
						collision.setMinimumDistance(new PAN_CtlMinimumDistance(h1, common.center(), h2, common.center()));
						try {
							set(collision, "intersectionLines", new PAN_CtlPoint[] { common.min, common.max });
						} catch (ReflectiveOperationException e) {
							throw new AssertionError(e);
						}
						found.add(collision);
					}
				}
			return new TaskResults(1, found.toArray(new Vec3DCollision[0]));
		});
	}

	private static void set(Object target, String field, Object value) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		f.set(target, value);
	}

	private static Object get(Object target, String field) throws ReflectiveOperationException {
		Field f = target.getClass().getDeclaredField(field);
		f.setAccessible(true);
		return f.get(target);
	}

	/** Document calls run here directly, as on a direct connection: no polling. */
	@Override
	public boolean isDirectConnection() {
		return true;
	}

	@Override
	public Object exec(String method, DocID docId, Object[] args) throws VueRemoteException {
		calls.add(method + (args != null && args.length > 0 ? " " + args[0] : ""));
		switch (method) {
			case "fileCreate":
				return docId;
			case "fileOpen":
				docId.setDocName(docId.getOriginalUrl());
				return docId;
			case "documentInfo":
				return new DocumentInfo(fileInfo(docId));
			case "pageInfo":
				return new PageInfo(fileInfo(docId));
			case "fileCanCreateMetafile":
				return band != null;
			case "fileGetMetafileBandListData":
				return bandList();
			case "fileGetImageEx":
				return imageEx.getOrDefault(args[0], 0L);
			case "fileSetImageEx":
				imageEx.put((Integer) args[0], (Long) args[1]);
				return null;
			case "fileRender":
				BufferedImage numbered = pageNumbered.getOrDefault(((RenderOptions) args[0]).getPage(), page);
				return render((RenderOptions) args[0], docId != null ? pageOf.getOrDefault(docId.getOriginalUrl(), numbered) : numbered);
			case "fileGetRasterData":
				return raster();
			case "fileGetBlock":
				return 0;
			case "fileMarkupSave":
				markups(docId).put(((Property) args[0]).getSinglePropertyValue("CSI_DocName"), (byte[]) args[1]);
				return args[0];
			case "fileMarkupGetList":
				return markupList(docId);
			case "fileMarkupExists":
				return markups(docId).containsKey(((Property) args[0]).getSinglePropertyValue("CSI_DocName"));
			case "fileMarkupOpen":
				byte[] markup = markups(docId).get(((Property) args[0]).getSinglePropertyValue("CSI_DocName"));
				if (markup == null)
					throw new VueRemoteException("Markup " + args[0] + " is not in the list");
				return markup;
			case "fileGetFontMetrics":
				return new ServerFontMetrics[0];
			case "fileGet3DTree":
				if (docId != null && treeOf.containsKey(docId.getOriginalUrl()))
					return treeOf.get(docId.getOriginalUrl());
				break;
		}
		Function<Object[], Object> answer = answers.get(method);
		return answer != null ? answer.apply(args) : null;
	}

	@Override
	public Object exec(int channelID, String method, Object[] args) throws VueRemoteException {
		return exec(method, null, args);
	}

	/** Asynchronous calls (document calls with the document first) are answered at once. */
	@Override
	public ChannelResponse execAsync(int channelID, String method, Object[] args) throws VueRemoteException {
		ChannelResponse response = new ChannelResponse(channelID, 0);
		boolean doc = args.length > 0 && args[0] instanceof DocID;
		response.setResult(doc ? exec(method, (DocID) args[0], Arrays.copyOfRange(args, 1, args.length)) : exec(method, null, args), true);
		return response;
	}

	@Override
	public Object[] batchExec(DocID docId, RemoteMethod[] methods) throws VueRemoteException {
		Object[] results = new Object[methods.length];
		for (int i = 0; i < methods.length; i++) {
			results[i] = exec(methods[i].getName(), docId, methods[i].getArguments());
		}
		return results;
	}

	private Map<String, byte[]> markups(DocID docId) {
		return markups.computeIfAbsent(docId.getOriginalUrl(), d -> Collections.synchronizedMap(new LinkedHashMap<>()));
	}

	/**
	 * The markups of a document as the server's markup manager lists them: one "Markup" each with
	 * its name and author (the session user), then the fields of the open and save dialogs.
	 */
	private Property markupList(DocID docId) {
		List<Property> list = new ArrayList<>();
		for (String name : markups(docId).keySet()) {
			list.add(new Property("Markup", new Property[] { new Property("CSI_DocName", name), new Property("CSI_DocAuthor", getUser()) }));
		}
		list.add(new Property("GUI", new Property[] { new Property("Display", new Property[] { new Property("CSI_DocName", "12") }),
				new Property("Edit", (Property[]) null) }));
		return new Property("CSI_Markups", list.toArray(new Property[0]));
	}

	/**
	 * One page of the image's size, named as the document was asked for and described, as the
	 * engine stand-in describes its files, by its format: the suffix of its name.
	 */
	private PAN_CtlFileInfo fileInfo(DocID docId) {
		PAN_CtlRange extents = new PAN_CtlRange(0, 0, page.getWidth(), page.getHeight());
		PAN_CtlFileInfo info = new PAN_CtlFileInfo();
		String name = docId.getOriginalUrl();
		info.setFileName(name);
		info.setDocName(name);
		info.setDescription(name.substring(name.lastIndexOf('.') + 1).toUpperCase());
		info.setType(type);
		info.setPagesNumber(pages);
		info.setPageSize(extents);
		info.setDefaultExtents(extents);
		info.setTightExtents(extents);
		info.setCoordinates(extents);
		info.setDimensions(new PAN_CtlDimensions(page.getWidth(), page.getHeight()));
		info.setColorDepth((short) 24);
		info.setHints(hints);
		PAN_CtlFileInfo.Ins ins = new PAN_CtlFileInfo.Ins();
		ins.offset = new PAN_CtlPoint(0, 0);
		ins.scale = new PAN_CtlPoint(1, 1);
		ins.dpi = new PAN_CtlPoint(100, 100);
		ins.page = 1;
		info.setInsertion(ins);
		info.setFileOptions(new PAN_CtlFileOptions());
		return info;
	}

	/**
	 * The band as band list 0, followed by the answer that the list is complete; the engine fills
	 * these fields itself, having no setters for them.
	 */
	private BandListData[] bandList() {
		BandListData sent = new BandListData(0, 0, 0), done = new BandListData(0, 0, 0);
		try {
			Field bands = BandListData.class.getDeclaredField("bands"), full = BandListData.class.getDeclaredField("fullyLoaded");
			bands.setAccessible(true);
			full.setAccessible(true);
			bands.set(sent, new BandData[] { new BandData(band) });
			full.set(done, true);
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return new BandListData[] { sent, done };
	}

	/**
	 * The page as one band: 8 bytes, then a zlib stream of a bottom-up 24-bit DIB (a
	 * little-endian BITMAPINFOHEADER, rows padded to 4 bytes).
	 */
	private RasterData raster() {
		int w = page.getWidth(), h = page.getHeight(), row = (w * 3 + 3) & ~3;
		ByteBuffer dib = ByteBuffer.allocate(40 + row * h).order(ByteOrder.LITTLE_ENDIAN);
		dib.putInt(40).putInt(w).putInt(h).putShort((short) 1).putShort((short) 24).putInt(0).putInt(row * h).put(new byte[16]);
		for (int y = h - 1; y >= 0; y--, dib.position(dib.position() + row - w * 3))
			for (int x = 0; x < w; x++) {
				int rgb = page.getRGB(x, y);
				dib.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
			}
		ByteArrayOutputStream band = new ByteArrayOutputStream();
		band.write(new byte[8], 0, 8);
		try (DeflaterOutputStream z = new DeflaterOutputStream(band)) {
			z.write(dib.array());
		} catch (IOException e) {
			throw new UncheckedIOException(e);
		}
		RasterData data = new RasterData();
		data.setNumBands(1);
		data.setBandData(0, band.toByteArray());
		return data;
	}

	/**
	 * The source area of the page (all of it when not set) drawn onto the destination's size, on
	 * the background colour when the options fill it.
	 */
	private byte[] render(RenderOptions options, BufferedImage page) throws VueRemoteException {
		PAN_CtlRange src = options.getSource() != null ? new PAN_CtlRange(options.getSource())
				: new PAN_CtlRange(0, 0, page.getWidth(), page.getHeight());
		src.sortpoints();
		PAN_CtlRange dst = options.getDestination() != null ? new PAN_CtlRange(options.getDestination()) : src;
		dst.sortpoints();
		int width = Math.max(1, (int) Math.round(dst.width()));
		int height = Math.max(1, (int) Math.round(dst.height()));
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		if (options.fillBackground()) {
			g.setColor(options.getBackgroundColor());
			g.fillRect(0, 0, width, height);
		}
		g.drawImage(page, 0, 0, width, height, (int) src.min.x, (int) src.min.y, (int) src.max.x, (int) src.max.y, null);
		g.dispose();
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(out, "png", png);
		} catch (IOException e) {
			throw new VueRemoteException("Failed to encode the page", e);
		}
		return png.toByteArray();
	}
}
