/*
 * Runs two threads that each call copyFrom 20000 times, in opposite directions, between two
 * ViewTransforms. The test fails if either thread is still running after its wait.
 */
package com.melsanor.graphics;

import static org.junit.jupiter.api.Assertions.*;

import com.melsanor.core.PAN_CtlRange;

import org.junit.jupiter.api.Test;

/** Two views that copy their transforms into each other at the same time both go on. */
class ViewTransformTest {

	@Test
	void transformsCopiedIntoEachOtherAtOnceDoNotDeadlock() throws Exception {
		ViewTransform a = new ViewTransform(new PAN_CtlRange(0, 0, 100, 100), new PAN_CtlRange(0, 0, 50, 50), null, 0, 0);
		ViewTransform b = new ViewTransform(new PAN_CtlRange(0, 0, 200, 200), new PAN_CtlRange(0, 0, 80, 80), null, 90, 1);
		Thread aIntoB = copier(b, a);
		Thread bIntoA = copier(a, b);

		// Each join waits at most ten seconds, so a deadlock fails the test instead of hanging it.
		aIntoB.join(10000);
		bIntoA.join(10000);

		assertFalse(aIntoB.isAlive() || bIntoA.isAlive(), "the copies deadlocked");
	}

	private static Thread copier(ViewTransform to, ViewTransform from) {
		Thread thread = new Thread(() -> {
			for (int i = 0; i < 20000; i++) {
				to.copyFrom(from);
			}
		});
		// Daemon threads keep a stuck copier from holding the JVM open after a failure.
		thread.setDaemon(true);
		thread.start();
		return thread;
	}
}
