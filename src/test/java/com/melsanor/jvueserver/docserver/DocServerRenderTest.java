/*
 * Starts one document server control for the whole class: the native VueServer library is loaded,
 * a properties file whose base directory is the temporary directory is written, the library is
 * initialized from the settings' ini file, and a DocServerProxy hands out the JVcetControl. Each
 * test creates its own handle with createControl for a file it writes in that directory, passes
 * the handle to every control call, and destroys it in a finally block even when an assertion
 * fails. The control is unexported after all tests. The last test builds a separate proxy from
 * settings with which no document server process can start.
 */
package com.melsanor.jvueserver.docserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.PAN_Format;
import com.melsanor.core.RasterConvertOptions;
import com.melsanor.core.RasterData;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.TaskResults;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.StorageCache;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.UserProfile;
import com.melsanor.model.DocumentPage;
import com.melsanor.model.RasterImageCache;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.reflect.Constructor;
import java.net.ServerSocket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;
import java.time.Duration;
import java.util.Arrays;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The document server's control, reached through DocServerProxy, opens, measures and renders a
 * document on the rendering engine. This is the layer below the session and its licence check.
 */
class DocServerRenderTest {

	/**
	 * Static because the static setup method needs it; every test shares this directory, so each
	 * writes its files under a different name.
	 */
	@TempDir
	static Path dir;

	/**
	 * Set once in startDocumentServer and used by all tests; if setup throws, every test fails
	 * before reaching it.
	 */
	private static JVcetControl control;

	@BeforeAll
	static void startDocumentServer() throws Exception {
		// An UnsatisfiedLinkError here, when the library is not on java.library.path, fails the
		// whole class.
		System.loadLibrary("VueServer");
		// The bin directory is created under the base directory before the settings are read from
		// it.
		Files.createDirectories(dir.resolve("bin"));
		// The properties file gives only the base directory; everything else, including the ini
		// file returned by getIniFile, comes from what JVueSettings derives or defaults.
		Path properties = Files.write(dir.resolve("jvueserver.properties"), ("jvueserver.basedir=" + dir + "\n").getBytes());
		JVueSettings settings = new JVueSettings(properties.toString());
		VcetControlBridge.initializeLibrary(settings.getIniFile());
		// Only the control is kept; the proxy object itself is not held after this.
		control = new DocServerProxy("127.0.0.1", 0, settings, false).getVcetControl();
	}

	@AfterAll
	static void stopDocumentServer() throws Exception {
		// The true argument unexports the control even if a call is still in progress.
		UnicastRemoteObject.unexportObject(control, true);
	}

	@Test
	void pngOpensAsOnePageOfItsSizeAndRendersAsPng() throws Exception {
		// A 40 by 30 picture filled entirely red, so any pixel of a scaled rendering should still
		// be pure red.
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		File png = dir.resolve("drawing.png").toFile();
		ImageIO.write(image, "png", png);

		// createControl returns the handle every later call names; the finally block below
		// releases it whatever the outcome.
		long handle = control.createControl(new DocID(png.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			control.fileOpen(handle, png.getPath(), png.getName(), 1, null, null, null, null);
			// The picture opens as one page whose size is its pixel size, 40 by 30.
			PAN_CtlFileInfo info = control.fileInfoEx(handle, false, false, null);
			assertEquals(1, info.getPagesNumber());
			assertEquals(40, info.getPageSize().width());
			assertEquals(30, info.getPageSize().height());

			RenderOptions options = new RenderOptions();
			options.setFormat("PNG");
			// The 20 by 15 destination is exactly half of 40 by 30 in both directions; the pixel
			// sampled at 10,7 lies inside the scaled page and must stay red.
			options.setDestination(new Dimension(20, 15));
			// The page list { 1 } asks for the first page only; the result is the encoded PNG
			// bytes, decoded below with ImageIO.
			byte[] rendered = (byte[]) control.fileRender(handle, options, new int[] { 1 }, dir.toString());
			BufferedImage page = ImageIO.read(new ByteArrayInputStream(rendered));
			assertEquals(20, page.getWidth());
			assertEquals(15, page.getHeight());
			assertEquals(Color.RED.getRGB(), page.getRGB(10, 7));
		} finally {
			control.destroyControl(handle);
		}
	}

	/**
	 * The viewer's open of a picture (fileCreate, fileOpen, documentInfo, pageInfo, fileGetImageEx,
	 * fileSetImageEx, fileGetLinks, fileEnableModes, fileSetPage, fileGetBookmarks,
	 * fileGetRasterData; fileMarkupGetList asks the data source, not the control) as it reaches the
	 * control; the raster band is read back by the viewer's own band reader.
	 */
	@Test
	void pngOpensInTheViewersOrderAndItsRasterBandReadsBackAsItsPixels() throws Exception {
		// Every pixel gets its own colour, so a shifted or swapped pixel is caught: for x=1, y=2
		// the value is 0x624020 + 0xA0 = 0x6240C0. The largest, x=4, y=2, is 0xF5A0F0, so no byte
		// carries into the next.
		BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 5; x++) {
				image.setRGB(x, y, 0x312010 * (x + 1) + 0x000050 * y);
			}
		}
		File png = dir.resolve("picture.png").toFile();
		ImageIO.write(image, "png", png);

		long handle = control.createControl(new DocID(png.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			control.fileOpen(handle, png.getPath(), png.getName(), 1, null, null, null, null);
			// The calls follow the viewer's order listed above, fileInfoEx being asked twice as
			// the viewer asks it.
			control.fileInfoEx(handle, false, false, null);
			control.fileSetPage(handle, 1, true);
			assertEquals(1, control.fileGetPage(handle));
			control.fileInfoEx(handle, false, false, null);
			// Image 1 of the page reports 0 until fileSetImageEx sets it to 1, which then reads
			// back.
			assertEquals(0, control.fileGetImageEx(handle, 1));
			control.fileSetImageEx(handle, 1, 1);
			assertEquals(1, control.fileGetImageEx(handle, 1));
			control.fileGetLinks(handle);
			control.fileEnableModes(handle, 16777216, false);
			control.fileSetPage(handle, 1, false);
			control.fileGetBookmarks(handle);
			// The control fills the fresh RasterData it is given; the picture comes back as a
			// single band.
			RasterData raster = control.fileGetRasterData(handle, new RasterData());
			assertEquals(1, raster.getNumBands());

			// The RasterImageCache constructor is reached by reflection, as it is not accessible
			// here. CachedBandImage is an inner class and needs an enclosing instance, which is
			// why one is built at all; null page and loader are passed to it.
			Constructor<RasterImageCache> reader = RasterImageCache.class.getDeclaredConstructor(DocumentPage.class,
				Class.forName("com.melsanor.model.ImagePageLoader"));
			reader.setAccessible(true);
			// CachedBandImage decodes the band's bytes, and getImageWithBackground with default
			// options turns them into an image of the picture's size.
			BufferedImage band = reader.newInstance(null, null).new CachedBandImage(raster.getBandData(0),
				new StorageCache("raster")).getImageWithBackground(new RenderOptions());
			assertEquals(5, band.getWidth());
			assertEquals(3, band.getHeight());
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 5; x++) {
					// Pixel-exact check: all 15 colours must survive the trip through the band
					// unchanged.
					assertEquals(image.getRGB(x, y), band.getRGB(x, y), x + "," + y);
				}
			}
		} finally {
			control.destroyControl(handle);
		}
	}

	/**
	 * File > Convert as it reaches the control: the formats offered are those the JDK's image
	 * writers write, TIFF among them (found by name as the mobile pack dialog finds it); a picture
	 * converts to TIFF at its size and reads back with its pixels, a second one to BMP at half its
	 * size (the dialog's scale).
	 */
	@Test
	void picturesConvertToTheOfferedRasterFormats() throws Exception {
		BufferedImage image = new BufferedImage(5, 3, BufferedImage.TYPE_INT_RGB);
		for (int y = 0; y < 3; y++) {
			for (int x = 0; x < 5; x++) {
				image.setRGB(x, y, 0x402000 * (x + 1) + 0x000070 * y);
			}
		}
		File picture = dir.resolve("plan-a.png").toFile();
		ImageIO.write(image, "png", picture);
		File second = dir.resolve("plan-b.png").toFile();
		// The second picture stays black and is only there for its 40 by 30 size, halved below.
		ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", second);

		long handle = control.createControl(new DocID(picture.toURI().toString()), "guest", "localhost", new UserProfile());
		// Two handles are open at the same time, each with its own file; both are destroyed in the
		// finally block.
		long other = control.createControl(new DocID(second.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			control.fileOpen(handle, picture.getPath(), picture.getName(), 1, null, null, null, null);
			PAN_Format[] formats = control.fileGetConvertFormats(handle);
			// Tiff is looked up by name ignoring case; if it is absent, get() throws
			// NoSuchElementException and fails the test.
			PAN_Format tiff = Arrays.stream(formats).filter(f -> f.getName().equalsIgnoreCase("Tiff")).findFirst().get();
			assertEquals("PCRS_TIF", tiff.getModule());
			assertEquals(1, tiff.getType());
			RasterConvertOptions options = new RasterConvertOptions();
			options.setFormat(tiff.getModule());
			options.setWidth(5);
			options.setHeight(3);
			// The last of the colour depths the TIFF format offers is selected.
			options.setColorDepth(tiff.getColorDepth(), tiff.getColorDepth().length - 1);
			// fileConvert returns the path of the file it wrote; ImageIO reads TIFF with the
			// reader the JDK has included since Java 9.
			BufferedImage converted = ImageIO.read(new File(control.fileConvert(handle, options, null, null, null)));
			for (int y = 0; y < 3; y++) {
				for (int x = 0; x < 5; x++) {
					assertEquals(image.getRGB(x, y), converted.getRGB(x, y), x + "," + y);
				}
			}

			// The second file is opened only now; the format list already fetched through the
			// first handle is reused for the BMP check.
			control.fileOpen(other, second.getPath(), second.getName(), 1, null, null, null, null);
			assertTrue(Arrays.stream(formats).anyMatch(f -> f.getModule().equals("PCRS_BMP")));
			options.setFormat("PCRS_BMP");
			// With scale type 1 and factor 50 the 40 by 30 picture converts to 40*50/100 = 20 by
			// 30*50/100 = 15, as asserted below; the width and height 5 and 3 set earlier are
			// still in the options.
			options.setScaleType(1);
			options.setScaleFactor(50);
			File bmp = new File(control.fileConvert(other, options, null, null, null));
			assertTrue(bmp.getName().endsWith(".bmp"), bmp.getName());
			converted = ImageIO.read(bmp);
			assertEquals(20, converted.getWidth());
			assertEquals(15, converted.getHeight());
		} finally {
			control.destroyControl(handle);
			control.destroyControl(other);
		}
	}

	/**
	 * A lengthy task hands out the results it has made so far and, once cancelled, ends long
	 * before its time-out.
	 */
	@Test
	void aLengthyTaskHandsOutPartialResultsAndEndsWhenCancelled() throws Exception {
		File png = dir.resolve("lengthy.png").toFile();
		ImageIO.write(new BufferedImage(4, 3, BufferedImage.TYPE_INT_RGB), "png", png);
		long handle = control.createControl(new DocID(png.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			// execLengthyTask blocks until it ends, so it runs on its own thread while this one
			// polls. shutdown lets that thread finish once the task returns.
			ExecutorService runner = Executors.newSingleThreadExecutor();
			Future<Object> task = runner.submit(() -> control.execLengthyTask(handle, 20000, 100));
			runner.shutdown();
			TaskResults partial = null;
			// Polls every 100 ms, at most 30 times (about 3 seconds), until the control reports
			// results; if none come, partial stays null and the assertion below fails with a
			// NullPointerException.
			for (int i = 0; i < 30 && (partial == null || partial.getResults() == null); i++) {
				Thread.sleep(100);
				partial = control.getPartialResults(handle, null);
			}
			assertEquals(1L, partial.getResults()[0]);
			// After the cancel, the task must return within 5 seconds, well inside the 20000
			// passed to it; otherwise get throws TimeoutException.
			control.cancelCurrentTask(handle);
			task.get(5, TimeUnit.SECONDS);
		} finally {
			control.destroyControl(handle);
		}
	}

	@Test
	void textFileIsAnUnsupportedFormat() throws Exception {
		// A plain text file, which the control cannot open as a drawing.
		File text = Files.write(dir.resolve("notes.txt"), "not a drawing\n".getBytes()).toFile();

		long handle = control.createControl(new DocID(text.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			// The refusal is thrown by fileOpen itself instead of being returned as a value.
			VueRemoteException e = assertThrows(VueRemoteException.class,
				() -> control.fileOpen(handle, text.getPath(), text.getName(), 1, null, null, null, null));
			assertTrue(e.getMessage().contains("not supported"), e.getMessage());
		} finally {
			control.destroyControl(handle);
		}
	}

	/**
	 * A document server process that cannot start (no JRE in the properties) fails the server's
	 * start with InstantiationException instead of keeping it waiting for the process.
	 */
	@Test
	void aDocumentServerThatCannotStartFailsTheServerStart() throws Exception {
		// A broadcaster is installed only when none exists, so one set by an earlier test is kept.
		if (ServerEventBroadcaster.getBroadcaster() == null) {
			ServerEventBroadcaster.setBroadcaster(new ServerEventBroadcaster());
		}
		int port;
		// Binding port 0 yields a free port; the socket is closed at once so the number can go
		// into the RMI port setting.
		try (ServerSocket free = new ServerSocket(0)) {
			port = free.getLocalPort();
		}
		// The settings name no JRE, so the document server process cannot be started.
		Path properties = Files.write(dir.resolve("nojre.properties"), ("jvueserver.basedir=" + dir
			+ "\njvueserver.hostname=127.0.0.1\njvueserver.rmi.port=" + port + "\n").getBytes());
		JVueSettings settings = new JVueSettings(properties.toString());
		// assertTimeoutPreemptively runs the constructor on another thread and abandons it after
		// 30 seconds, so a proxy that waits for the process fails the test instead of hanging the
		// build.
		assertTimeoutPreemptively(Duration.ofSeconds(30), () -> assertThrows(InstantiationException.class,
			() -> new DocServerProxy("127.0.0.1:" + (port + 1), 1, settings, true)));
	}
}
