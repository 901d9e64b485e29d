package com.melsanor.stub.engine;

import com.melsanor.core.ConvertOptions2D;
import com.melsanor.core.PAN_BOOKMARK;
import com.melsanor.core.PAN_CtlDimensions;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_LINK;
import com.melsanor.core.PAN_RESOURCEINFO;
import com.melsanor.core.PAN_VIEW;
import com.melsanor.core.PAN_XREF;
import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.TaskResults;
import com.melsanor.core.VueRemoteException;
import com.melsanor.core.WIN_INIENTRY;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.lang.management.ManagementFactory;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.zip.Adler32;
import java.util.zip.DeflaterOutputStream;

import javax.imageio.ImageIO;
import javax.imageio.ImageReader;
import javax.imageio.ImageTypeSpecifier;
import javax.imageio.ImageWriter;
import javax.imageio.metadata.IIOMetadata;
import javax.imageio.metadata.IIOMetadataFormatImpl;
import javax.imageio.spi.IIORegistry;
import javax.imageio.spi.ImageWriterSpi;
import javax.imageio.stream.ImageInputStream;
import javax.imageio.stream.ImageOutputStream;

import org.w3c.dom.Node;

/**
 * Stand-in for the native rendering engine (libVueServer), which can't be had here.
 * <p>
 * The JNI library built from stubs/native forwards every native method of
 * {@code com.melsanor.jvueserver.docserver.VcetControlBridge} and
 * {@code com.melsanor.jvueserver.CJNILicenseManager} to the static method of this class that has
 * the same name and JNI signature (the receiver of an instance native is not passed on). A native
 * that has no method here answers {@link #notSupported(String)}.
 * <p>
 * It has no licence to give. Its documents are the image files the JDK's ImageIO reads, each shown
 * as one raster page whose extents are the image size in pixels; the page is rendered to PNG, or
 * sent as raster data in one band holding a 24-bit DIB of the page, or converted to the raster
 * formats the JDK's image writers write.
 */
public final class VueServerEngine {

	/**
	 * The product version the engine reports. The client sends the value of "__VERSION" from its
	 * VueDialog bundle and the server refuses a client whose version differs.
	 */
	static final String VERSION = "21.0.1";

	/** Number of slots in the product feature array (see CJNILicenseManager). */
	private static final int FEATURE_COUNT = 15;

	/** File type of a raster document in PAN_CtlFileInfo. */
	private static final int TYPE_RASTER = 1;

	/** The open controls by handle. */
	private static final Map<Long, Control> controls = new HashMap<Long, Control>();

	/** File type of a raster output format in PAN_Format. */
	private static final int FORMAT_RASTER = 1;

	/** The colour depths a raster format is offered with, where its writer writes them. */
	private static final int[] DEPTHS = { 1, 8, 24 };

	/** The last handle given out; handles start at 1, since 0 means failure to the callers. */
	private static long lastHandle = 0;

	/** Monitor the worker thread waits on. */
	private static final Object workerLock = new Object();

	/** One document control: the open file, its page and how it is shown. */
	private static final class Control implements Cloneable {
		File file;
		/** Format name as ImageIO reports it, for example "png". */
		String format;
		BufferedImage image;
		/** Resolution of the image in dots per inch, 0 where the file does not say. */
		double dpiX;
		double dpiY;
		int page = 1;
		/** Rotation in degrees (clockwise) and flip (1 horizontal, 2 vertical) of the page. */
		int rotate;
		int flip;
		boolean excessScroll;
		boolean resourceResolving = true;
		/** The image settings by key (the viewer's 0 contrast, 1 anti-aliasing, 2 invert); unset ones are 0. */
		Map<Integer, Long> imageSettings = new HashMap<Integer, Long>();
		/** The mode bits enabled with fileEnableModes. */
		int modes;

		/** A control showing the same document in the same way. */
		Control copy() {
			try {
				Control c = (Control) clone();
				c.imageSettings = new HashMap<Integer, Long>(imageSettings);
				return c;
			} catch (CloneNotSupportedException e) {
				throw new AssertionError(e);
			}
		}

		/** The page as it is shown, with the control's rotation and flip applied. */
		BufferedImage orientedPage() {
			if (rotate % 360 == 0 && flip == 0) {
				return image;
			}
			Rectangle2D all = new Rectangle2D.Double(0, 0, image.getWidth(), image.getHeight());
			Rectangle2D turned = orientation(rotate, flip).createTransformedShape(all).getBounds2D();
			return draw(image, all, rotate, flip, (int) Math.round(turned.getWidth()),
					(int) Math.round(turned.getHeight()), null, true);
		}
	}

	private VueServerEngine() {
	}

	/**
	 * The engine's answer for a native it does not implement.
	 */
	static void notSupported(String name) throws VueRemoteException {
		throw new VueRemoteException(name + ": not supported");
	}

	// ------------------------------------------------------------------ CJNILicenseManager

	/**
	 * No licence, whatever the setting, date or caller: the stand-in has none to give.
	 */
	static String NATIVE_getLicense() {
		return null;
	}

	static String NATIVE_getJVueVersion() {
		return VERSION;
	}

	/** The processor architecture and the date of the engine library. */
	static String NATIVE_getBuildInfo() {
		File lib = engineLibrary();
		String date = lib == null ? "" : " " + new SimpleDateFormat("yyyy/MM/dd").format(new Date(lib.lastModified()));
		return System.getProperty("os.arch") + date;
	}

	/**
	 * Path, file version and an empty entry for the engine library and for each library named in
	 * the list (names separated by commas, semicolons or spaces). Libraries on this system carry
	 * no version resource, so theirs is empty.
	 */
	static String[] NATIVE_getDllFileVersionInfo(String dllNames) {
		List<String> info = new ArrayList<String>();
		File lib = engineLibrary();
		if (lib != null) {
			info.add(lib.getPath());
			info.add(VERSION);
			info.add("");
		}
		String[] names = dllNames == null ? new String[0] : dllNames.trim().split("[,; ]+");
		for (int i = 0; i < names.length; i++) {
			if (names[i].length() > 0) {
				String path = loadedLibrary(names[i]);
				info.add(path != null ? path : names[i]);
				info.add("");
				info.add("");
			}
		}
		return info.toArray(new String[info.size()]);
	}

	static int NATIVE_getNumProcessors() {
		return Runtime.getRuntime().availableProcessors();
	}

	/** Physical memory of this machine in bytes, the unit JVueServer computes its threshold in. */
	static long NATIVE_getSystemTotalMemory() {
		return ((com.sun.management.OperatingSystemMXBean) ManagementFactory.getOperatingSystemMXBean()).getTotalMemorySize();
	}

	/**
	 * The address space limit of this process in bytes (Long.MAX_VALUE when unlimited), or 0 when
	 * it can't be read, which the caller takes as unknown.
	 */
	static long NATIVE_getProcessMaxMemSize() {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/self/limits"))) {
				if (line.startsWith("Max address space")) {
					String soft = line.substring("Max address space".length()).trim().split("\\s+")[0];
					return "unlimited".equals(soft) ? Long.MAX_VALUE : Long.parseLong(soft);
				}
			}
		} catch (IOException | NumberFormatException e) {
			// unknown
		}
		return 0;
	}

	/** No product features. */
	static boolean[] NATIVE_getProductFeatures() {
		return new boolean[FEATURE_COUNT];
	}

	// ------------------------------------------------------------------ VcetControlBridge

	/** The stand-in has nothing to set up for the engine. */
	static void initializeLibrary(String iniPath) {
	}

	/**
	 * The engine's worker loop: blocks the calling thread for the life of the process (the
	 * control's shutdown ends the process). An interrupt returns normally, and the caller enters
	 * the loop again.
	 */
	static void runVcetThread() {
		synchronized (workerLock) {
			try {
				for (;;) {
					workerLock.wait();
				}
			} catch (InterruptedException e) {
				// back to the caller's loop
			}
		}
	}

	static synchronized long createVcetControl(String profilePath) {
		controls.put(++lastHandle, new Control());
		return lastHandle;
	}

	static synchronized long cloneVcetControl(long handle) throws VueRemoteException {
		Control c = control(handle).copy();
		controls.put(++lastHandle, c);
		return lastHandle;
	}

	static synchronized void destroyVcetControl(long handle) throws VueRemoteException {
		control(handle);
		controls.remove(handle);
	}

	/** Profile entries set nothing a raster page is rendered with. */
	static synchronized void updateProfile(long handle, WIN_INIENTRY[] entries) throws VueRemoteException {
		control(handle);
	}

	/** An image refers to no other files, so there is nothing to resolve. */
	static synchronized void updateResolvedResources(long handle, PAN_RESOURCEINFO[] resources, String path)
			throws VueRemoteException {
		control(handle);
	}

	static synchronized void fileSetResourceResolvingEnabled(long handle, boolean enabled) throws VueRemoteException {
		control(handle).resourceResolving = enabled;
	}

	static synchronized boolean isResourceResolvingEnabled(long handle) throws VueRemoteException {
		return control(handle).resourceResolving;
	}

	/**
	 * Opens an image file that ImageIO reads as the control's one page. A missing file fails with a
	 * FileNotFoundException as detail, any other format with "file not supported".
	 */
	static synchronized String fileOpen(long handle, String fileName, String displayName, int flags, char[] password,
			Map properties, String cachePath, TaskProgressListener listener) throws VueRemoteException {
		Control c = control(handle);
		File file = new File(fileName);
		if (!file.isFile()) {
			throw new VueRemoteException("Unable to open file", new FileNotFoundException(fileName));
		}
		try (ImageInputStream in = ImageIO.createImageInputStream(file)) {
			Iterator<ImageReader> readers = in == null ? null : ImageIO.getImageReaders(in);
			if (readers == null || !readers.hasNext()) {
				throw new VueRemoteException(file.getName() + ": file not supported");
			}
			ImageReader reader = readers.next();
			try {
				reader.setInput(in, true, false);
				BufferedImage image = reader.read(0);
				IIOMetadata metadata = reader.getImageMetadata(0);
				c.file = file;
				c.format = reader.getFormatName();
				c.image = image;
				c.dpiX = dpi(metadata, "HorizontalPixelSize");
				c.dpiY = dpi(metadata, "VerticalPixelSize");
				c.page = 1;
			} finally {
				reader.dispose();
			}
		} catch (VueRemoteException e) {
			throw e;
		} catch (IOException e) {
			throw new VueRemoteException("Unable to read file " + file.getName(), e);
		}
		return null;
	}

	/** Every task runs to its end within its call, so none is left to cancel. */
	static synchronized void fileCancelCurrentTask(long handle) throws VueRemoteException {
		control(handle);
	}

	/** No task runs in the background, so there are no partial results. */
	static synchronized TaskResults fileGetPartialResults(long handle, Object taskKey) throws VueRemoteException {
		control(handle);
		return null;
	}

	/** The stand-in makes no metafiles. */
	static synchronized boolean fileIsMetafileAllowed(long handle) throws VueRemoteException {
		control(handle);
		return false;
	}

	static synchronized void enableExcessScroll(long handle, boolean enable) throws VueRemoteException {
		control(handle).excessScroll = enable;
	}

	static synchronized void fileSetRotate(long handle, int rotation) throws VueRemoteException {
		control(handle).rotate = rotation;
	}

	static synchronized void fileSetFlip(long handle, int flip) throws VueRemoteException {
		control(handle).flip = flip;
	}

	static synchronized long fileGetImageEx(long handle, int type) throws VueRemoteException {
		Long value = control(handle).imageSettings.get(type);
		return value == null ? 0 : value;
	}

	static synchronized void fileSetImageEx(long handle, int type, long image) throws VueRemoteException {
		control(handle).imageSettings.put(type, image);
	}

	static synchronized void fileEnableModes(long handle, int modes, boolean enable) throws VueRemoteException {
		Control c = control(handle);
		c.modes = enable ? c.modes | modes : c.modes & ~modes;
	}

	static synchronized void fileSetPage(long handle, int page, boolean notify) throws VueRemoteException {
		Control c = openControl(handle);
		if (page != 1) {
			throw new VueRemoteException("Invalid page " + page + ", the document has 1 page");
		}
		c.page = page;
	}

	static synchronized int fileGetPage(long handle) throws VueRemoteException {
		return openControl(handle).page;
	}

	/** A document has one block, block 0. */
	static synchronized int fileGetBlock(long handle) throws VueRemoteException {
		openControl(handle);
		return 0;
	}

	static synchronized void fileSetBlock(long handle, int block, TaskProgressListener listener) throws VueRemoteException {
		openControl(handle);
		if (block != 0) {
			throw new VueRemoteException("Invalid block " + block + ", the document has 1 block");
		}
	}

	/** One raster page of the image's size in pixels, as rotated and flipped on the control. */
	static synchronized PAN_CtlFileInfo fileInfoEx(long handle, boolean extendedInfo, boolean refresh,
			TaskProgressListener listener) throws VueRemoteException {
		Control c = openControl(handle);
		BufferedImage page = c.orientedPage();
		PAN_CtlRange extents = new PAN_CtlRange(0, 0, page.getWidth(), page.getHeight());
		PAN_CtlFileInfo info = new PAN_CtlFileInfo();
		info.setFileName(c.file.getPath());
		info.setDocName(c.file.getName());
		info.setDescription(c.format.toUpperCase());
		info.setType(TYPE_RASTER);
		info.setDate(c.file.lastModified());
		info.setFileSize((int) Math.min(c.file.length(), Integer.MAX_VALUE));
		info.setPagesNumber(1);
		info.setPageSize(extents);
		info.setDefaultExtents(extents);
		info.setTightExtents(extents);
		info.setCoordinates(extents);
		info.setDimensions(new PAN_CtlDimensions(page.getWidth(), page.getHeight()));
		info.setColorDepth((short) c.image.getColorModel().getPixelSize());
		PAN_CtlFileInfo.Ins ins = new PAN_CtlFileInfo.Ins();
		ins.offset = new PAN_CtlPoint(0, 0);
		ins.scale = new PAN_CtlPoint(1, 1);
		ins.dpi = new PAN_CtlPoint(c.dpiX, c.dpiY);
		ins.page = (short) c.page;
		info.setInsertion(ins);
		return info;
	}

	/**
	 * Renders the source area of the page (page coordinates; the whole page when not set), turned
	 * by the options' rotation and flip, into an image of the destination's size, as PNG bytes.
	 * Without excess scroll the area is first moved inside the page.
	 */
	static synchronized Object fileRender(long handle, RenderOptions options, int[] pages, String outputPath)
			throws VueRemoteException {
		Control c = openControl(handle);
		String format = options.getFormat();
		if (format != null && !"PNG".equalsIgnoreCase(format)) {
			notSupported("fileRender to " + format);
		}
		BufferedImage page = c.orientedPage();
		PAN_CtlRange src = options.getSource() != null ? new PAN_CtlRange(options.getSource())
				: new PAN_CtlRange(0, 0, page.getWidth(), page.getHeight());
		src.sortpoints();
		if (src.width() <= 0 || src.height() <= 0) {
			throw new VueRemoteException("Empty render area " + src);
		}
		if (!c.excessScroll) {
			double dx = inside(src.min.x, src.max.x, page.getWidth());
			double dy = inside(src.min.y, src.max.y, page.getHeight());
			src.translate(dx, dy);
		}
		PAN_CtlRange dst = options.getDestination() != null ? new PAN_CtlRange(options.getDestination())
				: new PAN_CtlRange(0, 0, src.width(), src.height());
		dst.sortpoints();
		int width = Math.max(1, (int) Math.round(dst.width()));
		int height = Math.max(1, (int) Math.round(dst.height()));
		BufferedImage out = draw(page, new Rectangle2D.Double(src.min.x, src.min.y, src.width(), src.height()),
				options.getRotate(), options.getFlip(), width, height,
				options.fillBackground() ? options.getBackgroundColor() : null, options.isAntiAliasing());
		ByteArrayOutputStream png = new ByteArrayOutputStream();
		try {
			ImageIO.write(out, "png", png);
		} catch (IOException e) {
			throw new VueRemoteException("Failed to encode the page", e);
		}
		return png.toByteArray();
	}

	/**
	 * The raster formats the page converts to, one for each image writer of the JDK (by name): its
	 * longest format name, the module "PCRS_" and the extension of its first file suffix, and the
	 * colour depths of {@link #DEPTHS} it writes.
	 */
	static synchronized PAN_Format[] fileGetConvertFormats(long handle) throws VueRemoteException {
		control(handle);
		Map<String, PAN_Format> formats = new TreeMap<String, PAN_Format>();
		Iterator<ImageWriterSpi> writers = IIORegistry.getDefaultInstance().getServiceProviders(ImageWriterSpi.class, true);
		while (writers.hasNext()) {
			ImageWriterSpi writer = writers.next();
			String[] suffixes = writer.getFileSuffixes();
			String name = "";
			for (String n : writer.getFormatNames()) {
				name = n.length() > name.length() ? n.toUpperCase() : name;
			}
			List<Integer> depths = new ArrayList<Integer>();
			for (int depth : DEPTHS) {
				if (writer.canEncodeImage(ImageTypeSpecifier.createFromBufferedImageType(imageType(depth)))) {
					depths.add(depth);
				}
			}
			if (suffixes != null && suffixes.length > 0 && !depths.isEmpty()) {
				formats.put(name, format(name, "PCRS_" + suffixes[0].toUpperCase(), suffixes[0],
						depths.stream().mapToInt(Integer::intValue).toArray()));
			}
		}
		return formats.values().toArray(new PAN_Format[formats.size()]);
	}

	/**
	 * Converts the page to the raster format of the options' module (see fileGetConvertFormats):
	 * the options' area of the page (the whole page for area 0, extents), as rotated and flipped
	 * on the control, drawn at the output size (width x height in pixels, or in inches or
	 * millimetres at the options' steps per inch; the area's size at the scale factor when scaled
	 * or when no size is given) and colour depth (24 bits when -1, auto). The file goes to the
	 * output path, else to a temporary file; its path is returned, and the server streams that
	 * file to the client.
	 */
	static synchronized String fileConvert(long handle, ConvertOptions2D options, int[] pages, String outputPath,
			TaskProgressListener listener) throws VueRemoteException {
		Control c = openControl(handle);
		String module = options.getFormat();
		String suffix = module != null && module.startsWith("PCRS_") ? module.substring(5).toLowerCase() : "";
		Iterator<ImageWriter> writers = ImageIO.getImageWritersBySuffix(suffix);
		if (!writers.hasNext()) {
			notSupported("fileConvert to " + module);
		}
		Rectangle2D area = new Rectangle2D.Double(0, 0, c.image.getWidth(), c.image.getHeight());
		if (options.getArea() != 0 && options.getInputRange() != null) {
			PAN_CtlRange range = new PAN_CtlRange(options.getInputRange());
			range.sortpoints();
			area.setRect(range.min.x, range.min.y, range.width(), range.height());
		}
		Rectangle2D turned = orientation(c.rotate, c.flip).createTransformedShape(area).getBounds2D();
		double perUnit = options.getUnits() == 1 ? options.getStepsPerInch()
				: options.getUnits() == 2 ? options.getStepsPerInch() / 25.4 : 1;
		double width = options.getWidth() * perUnit, height = options.getHeight() * perUnit;
		if (options.getScaleType() == 1 || width <= 0 || height <= 0) {
			double scale = options.getScaleType() == 1 ? options.getScaleFactor() / 100.0 : 1;
			width = turned.getWidth() * scale;
			height = turned.getHeight() * scale;
		}
		BufferedImage drawn = draw(c.image, area, c.rotate, c.flip, Math.max(1, (int) Math.round(width)),
				Math.max(1, (int) Math.round(height)), Color.WHITE, true);
		BufferedImage out = new BufferedImage(drawn.getWidth(), drawn.getHeight(), imageType(options.getColorDepth()));
		Graphics2D g = out.createGraphics();
		g.drawImage(drawn, 0, 0, null);
		g.dispose();
		ImageWriter writer = writers.next();
		try {
			File file = outputPath != null ? new File(outputPath) : File.createTempFile("convert", "." + suffix);
			file.delete();
			try (ImageOutputStream stream = ImageIO.createImageOutputStream(file)) {
				writer.setOutput(stream);
				writer.write(out);
			}
			return file.getPath();
		} catch (IOException e) {
			throw new VueRemoteException("Failed to convert the page", e);
		} finally {
			writer.dispose();
		}
	}

	/**
	 * Fills in the request with the bands from its start band on: the page, as rotated and flipped
	 * on the control, is band 0, the only one. A band is the length and Adler-32 of the DIB
	 * (little-endian ints), then the DIB zlib-compressed: a 40-byte BITMAPINFOHEADER and 24-bit
	 * bottom-up rows padded to 4 bytes, all little-endian.
	 */
	static synchronized RasterData fileGetRasterData(long handle, RasterData request) throws VueRemoteException {
		Control c = openControl(handle);
		request.setNumBands(1);
		request.setMonochrome(false);
		if (request.getStartBandIndex() != 0) {
			return request;
		}
		BufferedImage page = c.orientedPage();
		int width = page.getWidth();
		int height = page.getHeight();
		int rowBytes = (width * 3 + 3) & ~3;
		ByteBuffer dib = ByteBuffer.allocate(40 + rowBytes * height).order(ByteOrder.LITTLE_ENDIAN);
		dib.putInt(40).putInt(width).putInt(height).putShort((short) 1).putShort((short) 24).putInt(0)
				.putInt(rowBytes * height).putInt((int) Math.round(c.dpiX / 0.0254))
				.putInt((int) Math.round(c.dpiY / 0.0254)).putInt(0).putInt(0);
		for (int y = height - 1; y >= 0; y--) {
			for (int x = 0; x < width; x++) {
				int rgb = page.getRGB(x, y);
				dib.put((byte) rgb).put((byte) (rgb >> 8)).put((byte) (rgb >> 16));
			}
			dib.position(dib.position() + rowBytes - width * 3);
		}
		Adler32 sum = new Adler32();
		sum.update(dib.array());
		ByteArrayOutputStream band = new ByteArrayOutputStream();
		band.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putInt(dib.capacity())
				.putInt((int) sum.getValue()).array(), 0, 8);
		try (DeflaterOutputStream zlib = new DeflaterOutputStream(band)) {
			zlib.write(dib.array());
		} catch (IOException e) {
			throw new VueRemoteException("Failed to compress the page", e);
		}
		request.setBandData(0, band.toByteArray());
		return request;
	}

	static synchronized PAN_RESOURCEINFO[] fileGetResourceInfoState(long handle) throws VueRemoteException {
		control(handle);
		return new PAN_RESOURCEINFO[0];
	}

	static synchronized PAN_BOOKMARK[] fileGetBookmarks(long handle) throws VueRemoteException {
		control(handle);
		return new PAN_BOOKMARK[0];
	}

	static synchronized PAN_LINK[] fileGetLinks(long handle) throws VueRemoteException {
		control(handle);
		return new PAN_LINK[0];
	}

	static synchronized PAN_VIEW[] fileGetViewsNames(long handle) throws VueRemoteException {
		control(handle);
		return new PAN_VIEW[0];
	}

	static synchronized PAN_LAYER[] fileGetLayersState(long handle) throws VueRemoteException {
		control(handle);
		return new PAN_LAYER[0];
	}

	static synchronized PAN_XREF[] fileGetXRefsState(long handle) throws VueRemoteException {
		control(handle);
		return new PAN_XREF[0];
	}

	static synchronized String[] fileGetStrings(long handle) throws VueRemoteException {
		control(handle);
		return new String[0];
	}

	static synchronized int[] fileGetFormatClassesAccessed(long handle) throws VueRemoteException {
		control(handle);
		return new int[0];
	}

	/** Private memory of this process in bytes (VmData in /proc/self/status). */
	static long getMemoryPrivateBytes() throws VueRemoteException {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/self/status"))) {
				if (line.startsWith("VmData:")) {
					return 1024L * Long.parseLong(line.substring(7).trim().split("\\s+")[0]);
				}
			}
		} catch (IOException | NumberFormatException e) {
			throw new VueRemoteException("Unable to read the process memory", e);
		}
		throw new VueRemoteException("Unable to read the process memory");
	}

	// ------------------------------------------------------------------ helpers

	private static Control control(long handle) throws VueRemoteException {
		Control c = controls.get(handle);
		if (c == null) {
			throw new VueRemoteException("Unknown control " + handle);
		}
		return c;
	}

	private static Control openControl(long handle) throws VueRemoteException {
		Control c = control(handle);
		if (c.image == null) {
			throw new VueRemoteException("No file open on control " + handle);
		}
		return c;
	}

	/** The image type of a colour depth: 1 black and white, 8 a 256-colour palette, else 24-bit RGB. */
	private static int imageType(int depth) {
		return depth == 1 ? BufferedImage.TYPE_BYTE_BINARY
				: depth == 8 ? BufferedImage.TYPE_BYTE_INDEXED : BufferedImage.TYPE_INT_RGB;
	}

	/** A raster output format; the engine fills these fields itself, PAN_Format having no setters. */
	private static PAN_Format format(String name, String module, String extension, int[] depths) {
		PAN_Format format = new PAN_Format();
		try {
			for (Object[] value : new Object[][] { { "name", name }, { "module", module }, { "extension", extension },
					{ "type", FORMAT_RASTER }, { "colorDepth", depths } }) {
				Field field = PAN_Format.class.getDeclaredField((String) value[0]);
				field.setAccessible(true);
				field.set(format, value[1]);
			}
		} catch (ReflectiveOperationException e) {
			throw new AssertionError(e);
		}
		return format;
	}

	/** Rotation by the given degrees (clockwise on screen), then flip (1 horizontal, 2 vertical). */
	private static AffineTransform orientation(double degrees, int flip) {
		AffineTransform t = AffineTransform.getScaleInstance((flip & 1) != 0 ? -1 : 1, (flip & 2) != 0 ? -1 : 1);
		t.rotate(Math.toRadians(degrees));
		return t;
	}

	/**
	 * Draws the area of the image, turned by the rotation and flip, onto a width x height image so
	 * that it fills it. The background, when given, fills what the image leaves uncovered.
	 */
	private static BufferedImage draw(BufferedImage image, Rectangle2D area, double degrees, int flip, int width,
			int height, Color background, boolean smooth) {
		AffineTransform turn = orientation(degrees, flip);
		Rectangle2D turned = turn.createTransformedShape(area).getBounds2D();
		AffineTransform t = AffineTransform.getScaleInstance(width / turned.getWidth(), height / turned.getHeight());
		t.translate(-turned.getX(), -turned.getY());
		t.concatenate(turn);
		BufferedImage out = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = out.createGraphics();
		if (background != null) {
			g.setColor(background);
			g.fillRect(0, 0, width, height);
		}
		g.setRenderingHint(RenderingHints.KEY_INTERPOLATION, smooth ? RenderingHints.VALUE_INTERPOLATION_BILINEAR
				: RenderingHints.VALUE_INTERPOLATION_NEAREST_NEIGHBOR);
		g.drawImage(image, t, null);
		g.dispose();
		return out;
	}

	/**
	 * The shift that brings [min, max] inside [0, size], or centres it there when it is larger.
	 */
	private static double inside(double min, double max, double size) {
		if (max - min >= size) {
			return (size - min - max) / 2;
		}
		if (min < 0) {
			return -min;
		}
		return max > size ? size - max : 0;
	}

	/**
	 * Dots per inch from the standard metadata's pixel size (millimetres per pixel), 0 when the
	 * file does not give it.
	 */
	private static double dpi(IIOMetadata metadata, String pixelSize) {
		if (metadata == null || !metadata.isStandardMetadataFormatSupported()) {
			return 0;
		}
		Node node = child(metadata.getAsTree(IIOMetadataFormatImpl.standardMetadataFormatName), "Dimension");
		node = child(node, pixelSize);
		Node value = node == null ? null : node.getAttributes().getNamedItem("value");
		if (value == null) {
			return 0;
		}
		double mm = Double.parseDouble(value.getNodeValue());
		return mm > 0 ? 25.4 / mm : 0;
	}

	private static Node child(Node node, String name) {
		for (Node n = node == null ? null : node.getFirstChild(); n != null; n = n.getNextSibling()) {
			if (name.equals(n.getNodeName())) {
				return n;
			}
		}
		return null;
	}

	/** The engine library as this process loaded it, or null. */
	private static File engineLibrary() {
		String path = loadedLibrary(System.mapLibraryName("VueServer"));
		if (path == null) {
			path = loadedLibrary(System.mapLibraryName("vueserver"));
		}
		return path == null ? null : new File(path);
	}

	/** The path of the mapped file of that name in this process (/proc/self/maps), or null. */
	private static String loadedLibrary(String name) {
		try {
			for (String line : Files.readAllLines(Paths.get("/proc/self/maps"))) {
				int slash = line.indexOf('/');
				if (slash >= 0 && line.endsWith("/" + name)) {
					return line.substring(slash);
				}
			}
		} catch (IOException e) {
			// not known
		}
		return null;
	}
}
