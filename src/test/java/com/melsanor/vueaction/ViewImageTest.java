package com.melsanor.vueaction;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.vuebean.VueBean;
import com.melsanor.vueframe.FrameFixture;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/**
 * The image settings of the View menu stay as chosen, though setting one reloads the page and the
 * actions apply the profile's value when a page loads: contrast (image setting 0) and
 * anti-aliasing (image setting 1), on a picture, whose page the double reloads at once.
 */
class ViewImageTest {

	private FrameFixture fixture;

	@AfterEach
	void close() throws Exception {
		fixture.close();
	}

	@Test
	void theSecondContrastChosenIsInForce() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		VueBean bean = fixture.open("page.png");
		fixture.invoke("VueActionViewContrast", "Darkest");
		fixture.invoke("VueActionViewContrast", "Light");
		assertEquals(-50, bean.getImageEx(0));
	}

	@Test
	void antiAliasingTurnsOff() throws Exception {
		fixture = new FrameFixture();
		fixture.server.type = 1;
		VueBean bean = fixture.open("page.png");
		assertEquals(1, bean.getImageEx(1));
		fixture.invoke("VueActionViewAntiAlias", null);
		assertEquals(0, bean.getImageEx(1));
	}
}
