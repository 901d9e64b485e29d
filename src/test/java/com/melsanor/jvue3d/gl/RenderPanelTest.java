package com.melsanor.jvue3d.gl;

import static org.junit.jupiter.api.Assertions.*;
import static org.junit.jupiter.api.Assumptions.assumeTrue;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Graphics;
import java.awt.GraphicsEnvironment;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;

import javax.media.opengl.GLProfile;
import javax.swing.JFrame;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.RenderOptions;
import com.melsanor.jvue3d.ServerModel;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.util.Renderable;
import com.melsanor.view.ComponentFactory;

/**
 * The 3D view opens as the viewer opens it: the GL panel of the client area with the model's
 * renderer on it, showing the model.page. It needs the JOGL natives (linux x86_64) and a display.
 */
class RenderPanelTest {

	private ServerModel model;
	private JFrame frame;

	@AfterEach
	void close() throws Exception {
		// frame stays null when the test is skipped for want of GL.
		if (frame != null)
			SwingUtilities.invokeAndWait(frame::dispose);
		if (model != null)
			model.close();
	}

	private static boolean glLoads() {
		try {
			// The catch takes errors as well as exceptions, so a failed native load skips the test
			// instead of failing it.
			return !GraphicsEnvironment.isHeadless() && GLProfile.get(GLProfile.GL2) != null;
		} catch (Throwable e) {
			return false;
		}
	}

	/** The bean's painter: nothing of its own to draw, the view's render options. */
	private static final Renderable PAINTER = new Renderable() {
		public void render(Graphics g) {}
		public void renderOverlay(Graphics g) {}
		public void renderForeground(Graphics g) {}
		public RenderOptions getRenderOptions2() {
			return new RenderOptions();
		}
	};

	private static int rgb(BufferedImage image, int x, int y) {
		// The mask drops the alpha byte, so only the colour is compared.
		return image.getRGB(x, y) & 0xFFFFFF;
	}

	@Test
	void viewPanelOpensAndShowsTheModel() throws Exception {
		assumeTrue(glLoads(), "no JOGL natives or no display");
		// the red part "Block" moved by (5,0,0), its box [0,10] x [0,20] x [0,30], seen from above
		model = ServerModel.load(Stream.tree(1).part(1, "Block", 5, 0, 0).body(2, 100).end().deflated());
		model.meshes(new Stream().mesh(100, new Stream().box(0, 0, 0, 10, 20, 30)).i(-1).deflated(), 100);
		model.topView(0, 0, 40, 30); // 10 pixels a unit: the box covers x 50..150, y 100..300

		ModelGLRenderer[] renderer = new ModelGLRenderer[1];
		// The components are built on the event thread; invokeAndWait sets frame before the
		// asserts run.
		SwingUtilities.invokeAndWait(() -> {
			Component panel = ComponentFactory.createComponent(null, PAINTER, false);
			renderer[0] = new ModelGLRenderer(model.page, panel);
			frame = new JFrame("3D");
			// Undecorated and placed at (0,0), the panel is exactly the captured rectangle 0,0 400
			// x 300.
			frame.setUndecorated(true);
			panel.setPreferredSize(new Dimension(400, 300));
			frame.getContentPane().add(panel);
			frame.pack();
			frame.setLocation(0, 0);
			frame.setVisible(true);
		});
		assertInstanceOf(RenderPanel.class, frame.getContentPane().getComponent(0));

		Robot robot = new Robot();
		BufferedImage screen = null;
		// The loop polls every 100 ms for at most about 10 s.
		for (int i = 0; i < 100; i++) { // the first frames come once the GL context is up
			robot.waitForIdle();
			screen = robot.createScreenCapture(new Rectangle(0, 0, 400, 300));
			// Pixel (100,200) lies inside the box and (300,200) lies outside it.
			if (renderer[0].isInitialized() && rgb(screen, 100, 200) != rgb(screen, 300, 200))
				break;
			Thread.sleep(100);
		}
		assertTrue(renderer[0].isInitialized());
		Color box = new Color(rgb(screen, 100, 200));
		assertTrue(box.getRed() > 150 && box.getGreen() < 80 && box.getBlue() < 80, box.toString()); // lit red
		assertEquals(Color.lightGray.getRGB() & 0xFFFFFF, rgb(screen, 300, 200)); // the background
		// Pixel y 50 is world y 25, past the box's y range 0..20.
		assertEquals(Color.lightGray.getRGB() & 0xFFFFFF, rgb(screen, 100, 50));
	}
}
