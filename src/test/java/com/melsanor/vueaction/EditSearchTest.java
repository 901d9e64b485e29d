package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlCaretPos;
import com.melsanor.core.PAN_CtlPoint;
import com.melsanor.core.PAN_CtlRange;
import com.melsanor.core.PAN_CtlSearchInfo;
import com.melsanor.vueaction.dialogs.FindDialog;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The search of the Edit menu finds text in a drawing. The find dialog lists the drawing's
 * strings; searching one of them asks the server for its next occurrence and brings the view to
 * the box the server found it in.
 */
class EditSearchTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void searchShowsWhereTheTextIs() throws Exception {
		fixture = new FrameFixture();
		List<String> searched = new CopyOnWriteArrayList<>();
		// Server calls are answered by their name. The dialog lists these two strings.
		fixture.server.answers.put("fileGetStrings", args -> new String[] { "VALVE", "PUMP" });
		// Each search string the server is asked for is recorded here.
		fixture.server.answers.put("fileSearch", args -> {
			PAN_CtlSearchInfo info = (PAN_CtlSearchInfo) args[0];
			searched.add(info.getSearchString());
			// the text lies in the box (300,40)-(340,50) of page 1
			info.setFound(true);
			info.setNumFoundShapes(1);
			info.setFoundPos(new PAN_CtlCaretPos(1, 1, 0));
			info.setFoundBPoints(new PAN_CtlPoint[] { new PAN_CtlPoint(300, 40, 0), new PAN_CtlPoint(340, 40, 0),
					new PAN_CtlPoint(340, 50, 0), new PAN_CtlPoint(300, 50, 0) });
			return info;
		});
		VueBean bean = fixture.open("page.png");
		// The extents before the search, so a change of view can be noticed.
		PAN_CtlRange whole = bean.getViewExtents();

		fixture.invoke("VueActionEditSearch", "Search");
		FindDialog dialog = FrameFixture.shown(FindDialog.class);
		FrameFixture.onEdt(() -> {
			dialog.search("PUMP");
			return null;
		});
		FrameFixture.await(() -> !bean.getViewExtents().equals(whole));

		assertEquals(List.of("PUMP"), searched);
		PAN_CtlRange view = bean.getViewExtents();
		// Puts the corners in order so that min is never above max before they are compared.
		view.sortpoints();
		// The view must have zoomed in to less than half the width and still hold the whole found
		// box.
		assertTrue(view.width() < whole.width() / 2, view.toString());
		assertTrue(view.min.x <= 300 && view.max.x >= 340 && view.min.y <= 40 && view.max.y >= 50, view.toString());
	}
}
