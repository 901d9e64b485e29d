package com.melsanor.jvueserver.docserver;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlFileInfo;
import com.melsanor.core.RenderOptions;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.jvueserver.util.UserProfile;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.rmi.server.UnicastRemoteObject;

import javax.imageio.ImageIO;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * J21: the document server's control, reached through DocServerProxy, opens, measures and renders a
 * document on the rendering engine. This is the layer below the session and its licence check.
 */
class DocServerRenderTest {

	@TempDir
	static Path dir;

	private static JVcetControl control;

	@BeforeAll
	static void startDocumentServer() throws Exception {
		System.loadLibrary("VueServer");
		Files.createDirectories(dir.resolve("bin"));
		Path properties = Files.write(dir.resolve("jvueserver.properties"), ("jvueserver.basedir=" + dir + "\n").getBytes());
		JVueSettings settings = new JVueSettings(properties.toString());
		VcetControlBridge.initializeLibrary(settings.getIniFile());
		control = new DocServerProxy("127.0.0.1", 0, settings, false).getVcetControl();
	}

	@AfterAll
	static void stopDocumentServer() throws Exception {
		UnicastRemoteObject.unexportObject(control, true);
	}

	@Test
	void pngOpensAsOnePageOfItsSizeAndRendersAsPng() throws Exception {
		BufferedImage image = new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB);
		Graphics2D g = image.createGraphics();
		g.setColor(Color.RED);
		g.fillRect(0, 0, 40, 30);
		g.dispose();
		File png = dir.resolve("drawing.png").toFile();
		ImageIO.write(image, "png", png);

		long handle = control.createControl(new DocID(png.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			control.fileOpen(handle, png.getPath(), png.getName(), 1, null, null, null, null);
			PAN_CtlFileInfo info = control.fileInfoEx(handle, false, false, null);
			assertEquals(1, info.getPagesNumber());
			assertEquals(40, info.getPageSize().width());
			assertEquals(30, info.getPageSize().height());

			RenderOptions options = new RenderOptions();
			options.setFormat("PNG");
			options.setDestination(new Dimension(20, 15));
			byte[] rendered = (byte[]) control.fileRender(handle, options, new int[] { 1 }, dir.toString());
			BufferedImage page = ImageIO.read(new ByteArrayInputStream(rendered));
			assertEquals(20, page.getWidth());
			assertEquals(15, page.getHeight());
			assertEquals(Color.RED.getRGB(), page.getRGB(10, 7));
		} finally {
			control.destroyControl(handle);
		}
	}

	@Test
	void textFileIsAnUnsupportedFormat() throws Exception {
		File text = Files.write(dir.resolve("notes.txt"), "not a drawing\n".getBytes()).toFile();

		long handle = control.createControl(new DocID(text.toURI().toString()), "guest", "localhost", new UserProfile());
		try {
			VueRemoteException e = assertThrows(VueRemoteException.class,
				() -> control.fileOpen(handle, text.getPath(), text.getName(), 1, null, null, null, null));
			assertTrue(e.getMessage().contains("not supported"), e.getMessage());
		} finally {
			control.destroyControl(handle);
		}
	}
}
