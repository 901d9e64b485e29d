/*
 * Tests File > Convert on a 3D model: the fixture server serves a one-part tree and answers the
 * format request with three formats, the action opens the dialog, and each test picks formats in
 * its combo boxes on the event thread, then reads back the output field or the shown radio
 * buttons. The feature table is loaded before each test and emptied after it, so every test runs
 * under the same licence.
 */
package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_Format;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.util.FeatureTable;
import com.melsanor.vueaction.dialogs.ConvertDialog;
import com.melsanor.vueframe.FrameFixture;

import java.awt.Component;
import java.lang.reflect.Field;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.JComboBox;
import javax.swing.JRadioButton;
import javax.swing.JTextField;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * File > Convert on a 3D model: the dialog offers the server's formats, TIFF pictures, STL models
 * and a plug-in's PDF, and follows the format the user picks with the output name and controls.
 * Conversion and plug-in formats are allowed as a licensed session allows them, by the feature
 * table the server sends.
 */
class FileConvertTest {

	private FrameFixture fixture;

	@BeforeEach
	void licenceWithConversion() {
		byte[] marks = new byte[14];
		marks[2] = marks[3] = '_'; // conversion, plug-in formats
		FeatureTable.getInstance().load(new byte[][] { marks, new byte[8] });
	}

	@AfterEach
	void close() throws Exception {
		// FeatureTable is reached through getInstance, so without this reset the loaded marks
		// would stay for later tests in the same JVM.
		FeatureTable.getInstance().load(new byte[][] { new byte[0], new byte[0] });
		fixture.close();
	}

	/** A format as the server describes it; it has no setters. */
	private static PAN_Format format(String name, String extension, int type) throws Exception {
		PAN_Format format = new PAN_Format();
		// Each pair is a declared field name and its value; the module becomes, for example,
		// "PCRS_PDF", and a renamed field throws NoSuchFieldException.
		Object[][] values = { { "name", name }, { "module", "PCRS_" + name }, { "extension", extension }, { "type", type } };
		for (Object[] value : values) {
			Field f = PAN_Format.class.getDeclaredField((String) value[0]);
			f.setAccessible(true);
			f.set(format, value[1]);
		}
		return format;
	}

	private ConvertDialog openConvert() throws Exception {
		fixture = new FrameFixture();
		fixture.server.serve3D(Stream.tree(1).part(1, "Block", 0, 0, 0).body(2, 100).end().deflated());
		PAN_Format[] formats = { format("TIFF", "tif", 1), format("STL", "stl", 3), format("PDF", "pdf", 4) };
		fixture.server.answers.put("fileGetConvertFormats", a -> formats);
		fixture.open("model.stp");
		// Run later so this thread stays free to wait for the dialog in shown.
		fixture.invokeLater("SMActionFileConvert", null);
		return FrameFixture.shown(ConvertDialog.class);
	}

	private static void pick(ConvertDialog dialog, String format) throws Exception {
		FrameFixture.onEdt(() -> {
			// Every combo box of the dialog is searched and each item equal to the name is
			// selected; with no match nothing changes.
			for (JComboBox<?> combo : FrameFixture.find(dialog, JComboBox.class))
				for (int i = 0; i < combo.getItemCount(); i++)
					if (format.equals(combo.getItemAt(i)))
						combo.setSelectedIndex(i);
			return null;
		});
	}

	@Test
	void anOutputNameWithoutExtensionInAFolderWithADotTakesTheFormatsExtension() throws Exception {
		ConvertDialog dialog = openConvert();
		// The first editable text field is taken as the output name.
		JTextField output = FrameFixture.onEdt(() -> FrameFixture.find(dialog, JTextField.class).stream()
				.filter(JTextField::isEditable).findFirst().get());
		FrameFixture.onEdt(() -> {
			// The only dot is in the folder plans.v2, not in the name block, so the extension is
			// still added.
			output.setText("/home/me/plans.v2/block");
			return null;
		});
		pick(dialog, "PDF");
		assertEquals("/home/me/plans.v2/block.pdf", FrameFixture.onEdt(output::getText));
	}

	@Test
	void aPlugInFormatPickedAfterA3DFormatOffersThePages() throws Exception {
		ConvertDialog dialog = openConvert();
		pick(dialog, "STL");
		pick(dialog, "PDF");
		List<String> radios = FrameFixture.onEdt(() -> FrameFixture.find(dialog, JRadioButton.class).stream()
				.filter(Component::isShowing).map(JRadioButton::getText).collect(Collectors.toList()));
		assertTrue(radios.containsAll(List.of("Extents", "Current")), radios.toString());
	}
}
