package com.melsanor.designer;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.Property;
import com.melsanor.markupbean.DMSAttributeSpec;
import com.melsanor.markupbean.IntelliStampProfile;
import com.melsanor.markupbean.IntelliStampSpec;
import com.melsanor.markupbean.MarkupBean;
import com.melsanor.markupbean.MarkupEntity;
import com.melsanor.markupbean.MarkupEntityImpl;
import com.melsanor.markupbean.MarkupFixture;
import com.melsanor.markupbean.MarkupPropertyHolder;

import java.awt.Color;
import java.awt.Component;
import java.awt.Container;
import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.Callable;
import java.util.concurrent.FutureTask;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * A stamp is designed in the stamp designer (added with its add button, given an attribute
 * with a position, a text box and a default value, and a default size), previewed and saved as a
 * stamp profile; the viewer reads the profile, places the stamp with one click and draws it.
 */
class StampDesignerTest {

	/**
	 * Runs the task on the event thread and waits. A failure inside it comes out of get() wrapped
	 * in an ExecutionException.
	 */
	static <T> T onEdt(Callable<T> task) throws Exception {
		FutureTask<T> future = new FutureTask<>(task);
		SwingUtilities.invokeAndWait(future);
		return future.get();
	}

	/**
	 * Searches depth-first in component order; the first component with the name wins, and null
	 * means none. A match is returned without looking inside it.
	 */
	static Component find(Container c, String name) {
		for (Component k : c.getComponents()) {
			Component found = name.equals(k.getName()) ? k : (k instanceof Container) ? find((Container) k, name) : null;
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Clicks a button that asks for a name, and types the answer into the question. */
	static void clickAndAnswer(Component button, String answer) throws Exception {
		// invokeLater, since the click opens a modal question that holds the event thread's call
		// until it is answered.
		SwingUtilities.invokeLater(((AbstractButton) button)::doClick);
		// Polls every 50 ms, for about 10 seconds in all.
		for (int i = 0; i < 200; i++) {
			for (Window w : Window.getWindows()) {
				if (w instanceof JDialog && w.isShowing() && ((JDialog) w).getContentPane().getComponent(0) instanceof JOptionPane) {
					JOptionPane question = (JOptionPane) ((JDialog) w).getContentPane().getComponent(0);
					onEdt(() -> {
						// The input value goes in before the value, because setting the value ends
						// the question.
						question.setInputValue(answer);
						question.setValue(JOptionPane.OK_OPTION);
						return null;
					});
					// Lets the event thread work through what is queued, so the button's work is
					// done before the test goes on.
					onEdt(() -> null);
					return;
				}
			}
			Thread.sleep(50);
		}
		fail("no question asked");
	}

	/**
	 * @return the number of pixels of the red ink of markups inside, or else outside, a box
	 *         grown by 3 pixels for glyphs that reach over their origin
	 */
	static int ink(BufferedImage image, Rectangle box, boolean inside) {
		// The box grows on every side, so its width and height each grow by 6.
		box = new Rectangle(box.x - 3, box.y - 3, box.width + 6, box.height + 6);
		int n = 0;
		for (int x = 0; x < image.getWidth(); x++) {
			for (int y = 0; y < image.getHeight(); y++) {
				Color c = new Color(image.getRGB(x, y));
				// Counts strong red only; white, black and grey pixels never count.
				if (c.getRed() > 100 && c.getGreen() < 80 && c.getBlue() < 80 && box.contains(x, y) == inside) {
					n++;
				}
			}
		}
		return n;
	}

	/** The DMS properties of the viewed document, as the viewer bean hands them to its markup bean. */
	static MarkupPropertyHolder userIs(String user) {
		// Only $user is answered; every other property is absent.
		return new MarkupPropertyHolder() {
			public boolean isValid() { return true; }
			public Property getProperty(String name) { return "$user".equals(name) ? new Property(name, user) : null; }
			public Property putProperty(Property p) { return null; }
			public Property lookupProperty(String name) { return null; }
			public Property[] getProperties(String[] names) { return new Property[0]; }
			public void setProperties(Property[] props) { }
			public boolean isDirty() { return false; }
			public byte[] getBytes(String key) { return null; }
		};
	}

	@Test
	void designedStampIsPreviewedSavedAndPlacedByTheViewer(@TempDir Path dir) throws Exception {
		IntellistampDesignerView view = onEdt(IntellistampDesignerView::new);
		clickAndAnswer(find(view, StampPanel.ACTION_STAMP_ADD), "Approval");
		clickAndAnswer(find(view, "m_attrAddBtn"), "Approver");
		onEdt(() -> {
			((JTextField) find(view, "m_attrPosX")).setText("0.1");
			((JTextField) find(view, "m_attrPosY")).setText("0.2");
			((JCheckBox) find(view, "m_attrTextConstrained")).setSelected(true);
			((JTextField) find(view, "m_attrWidth")).setText("0.5");
			((JTextField) find(view, "m_attrHeight")).setText("0.2");
			((JComboBox) find(view, "m_defaultValue")).setSelectedItem("$user");
			((JTextField) find(view, "m_sampleText")).setText("J. Doe");
			((JCheckBox) find(view, "m_permRead")).setSelected(true);
			((JCheckBox) find(view, "m_stampSize")).doClick();
			((JTextField) find(view, "m_stampWidth")).setText("2");
			((JTextField) find(view, "m_stampHeight")).setText("1");
			return null;
		});

		// the preview draws the sample text in the attribute's box: 0.1 and 0.2 of the stamp
		// from its corner, 0.5 by 0.2 of it in size
		BufferedImage preview = new BufferedImage(400, 200, BufferedImage.TYPE_INT_RGB);
		JComponent display = (JComponent) ((JScrollPane) find(view, "m_previewPanel")).getViewport().getView();
		onEdt(() -> {
			display.setBounds(0, 0, 400, 200);
			Graphics g = preview.getGraphics();
			display.paint(g);
			g.dispose();
			return null;
		});
		// In the 400 x 200 preview: 0.1 x 400 = 40, 0.2 x 200 = 40, 0.5 x 400 = 200 wide, 0.2 x
		// 200 = 40 high.
		Rectangle box = new Rectangle(40, 40, 200, 40);
		assertTrue(ink(preview, box, true) > 50);
		assertEquals(0, ink(preview, box, false));

		File file = dir.resolve("dmstamps.ini").toFile();
		assertTrue(onEdt(() -> view.writeProfile(file)));
		onEdt(() -> {
			view.dispose();
			return null;
		});

		MarkupFixture f = new MarkupFixture();
		IntelliStampProfile profile = new IntelliStampProfile();
		try (InputStreamReader reader = new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8)) {
			assertEquals(1, profile.parseDefinition(reader, f.bean));
		}
		IntelliStampSpec stamp = profile.getStamps().get(0);
		assertEquals("Approval", stamp.getName());

		// one click places the stamp at its default size, 2 x 1 in on a 100 dpi page, and fills
		// the attribute with the user of the session
		f.bean.setProperty("PropertyLoader", userIs("J. Doe"));
		f.bean.setMarkupEntityClass(stamp.getEntityClassName());
		f.bean.setMarkupEntitySpec(stamp);
		f.bean.setActionMode(MarkupBean.ACTION_MODE_ADD);
		f.click(new PAN_CtlPoint(300, 300, 0));
		MarkupEntity[] placed = f.bean.getActiveMarkupLayer().getEntities();
		assertEquals(1, placed.length);
		assertEquals(200, placed[0].getBoundingRect().width(), 1e-9);
		assertEquals(100, placed[0].getBoundingRect().height(), 1e-9);
		DMSAttributeSpec approver = ((IntelliStampSpec) ((MarkupEntityImpl) placed[0]).getFullEntitySpec()).getAttributes()[0];
		assertEquals("Approver", approver.getName());
		assertEquals("J. Doe", approver.getValue());
		assertTrue(approver.canRead());

		Graphics g = f.screen.getGraphics();
		// The page is painted white first so only the stamp's ink counts as red.
		g.setColor(Color.white);
		g.fillRect(0, 0, 1000, 1000);
		f.bean.paint(g);
		g.dispose();
		// The click is at (300,300) and the stamp is 200 x 100. 0.1 x 200 and 0.2 x 100 give
		// (320,320), and 0.5 x 200 by 0.2 x 100 give 100 by 20.
		Rectangle onPage = new Rectangle(320, 320, 100, 20);
		assertTrue(ink(f.screen, onPage, true) > 50);
		assertEquals(0, ink(f.screen, onPage, false));
	}
}
