package com.melsanor.vuebean;

import static org.junit.jupiter.api.Assertions.*;

import java.util.Arrays;
import java.util.Vector;

import javax.swing.JPanel;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import com.melsanor.core.DocID;
import com.melsanor.core.PAN_CtlImportFile;
import com.melsanor.core.PAN_LAYER;
import com.melsanor.core.PAN_VIEWPORT;
import com.melsanor.jvue3d.ServerModel.Stream;
import com.melsanor.jvue3d.VueEntity;
import com.melsanor.jvue3d.VueEntityAttributes;
import com.melsanor.jvue3d.common.VueModelBase;
import com.melsanor.vueframe.LocalServer;

/**
 * A mockup in the 3D view of a bean: its model goes under the page's and its layers join the
 * page's, named after the model; deleting the model takes the mockup and its layers away. Mockups
 * are a licence feature, so behind the licence the import refuses at its check and the test takes
 * the import's steps past it.
 */
class MockupTest {

	private final VueBean bean = new VueBean();

	@AfterEach
	void close() {
		bean.destroy();
	}

	@Test
	void aDeletedMockupTakesItsLayersAlong() throws Exception {
		// The model tree served for the 3D view; its root loads below with ID 101.
		byte[] tree = Stream.tree(1).part(1, "Block", 5, 0, 0).body(2, 100).end().deflated();
		LocalServer server = new LocalServer();
		server.serve3D(tree);
		// the layer state: the page's layer and the mockup's, named after its model 101
		PAN_LAYER[][] layers = { { new PAN_LAYER(0, "0"), new PAN_LAYER(1, "0 (Model 102)") } };
		server.answers.put("fileGetViewportsState", a -> new PAN_VIEWPORT[] { new PAN_VIEWPORT(layers[0]) });
		server.answers.put("fileSetLayersState", a -> layers[0] = (PAN_LAYER[]) a[0]);
		bean.setServerControl(server);
		new JPanel().add(bean); // the bean's jobs need a parent
		bean.setFile(new DocID("model.stp"));
		Vue3DController controller = bean.getController().get3DController();
		PAN_CtlImportFile mockup = new PAN_CtlImportFile(new DocID("part.stp"));
		// The refusal comes at the licence check; the import's later steps follow by hand.
		assertThrows(UnsupportedFeatureException.class, () -> controller.import3DFile(mockup));

		ImportedFile file = bean.importMockup(mockup.getDocID(), null, mockup.getPage(), 0);
		VueModelBase page = (VueModelBase) controller.getVueEntity();
		// The root must load with ID 101, the ID the file and the mockup take next.
		VueEntity root = page.loadEntity(page, tree, 1);
		assertEquals(101, root.getID());
		// The file and the mockup take the root's ID, so deleting the root finds the mockup by it.
		file.setID(101);
		mockup.setID(101);
		// Registered among the page's imported models, so the delete removes the mockup and its
		// layers with the model.
		page.getEntityAttributes().setUserAttribute(VueEntityAttributes.ATTRIB_IMPORTED_MODELS,
				new Vector<>(Arrays.asList(mockup)));

		controller.delete(new VueEntity[] { root });
		assertNull(bean.getMockup(101));
		// Only the page's own layer remains.
		assertEquals(1, bean.getLayersState().length);
		assertEquals("0", bean.getLayersState()[0].getName());
	}
}
