package com.melsanor.vuebean.event;

import static org.junit.jupiter.api.Assertions.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.Test;

/**
 * The frame's events reach the listeners of their type in the order they were added, a
 * listener may leave while it is called, and nothing is delivered while broadcasting is off.
 */
class VueEventBroadcasterTest {

	@Test
	void eventsGoToTheListenersOfTheirType() {
		VueEventBroadcaster broadcaster = new VueEventBroadcaster();
		List<String> calls = new ArrayList<>();
		VueFileListener first = new VueFileListener() {
			public void onFileEvent(VueEvent event) {
				calls.add("first " + event.getEvent());
				// Leaves during its own call; the second listener must still get event 3.
				broadcaster.removeFileListener(this);
			}
		};
		broadcaster.addFileListener(first);
		// Added twice, yet called only once in all.
		broadcaster.addFileListener(first);
		broadcaster.addFileListener(event -> calls.add("second " + event.getEvent()));
		broadcaster.addViewListener(event -> calls.add("view " + event.getEvent()));
		broadcaster.addModelListener(event -> calls.add("model " + event.getType()));

		// From the expected calls: type 1 reaches the file listeners, type 2 the view listener,
		// type 4 none of them.
		broadcaster.notifyListeners(new VueEvent(1, 3, this));
		broadcaster.notifyListeners(new VueEvent(1, 4, this));
		broadcaster.notifyListeners(new VueEvent(2, 5, this));
		broadcaster.notifyListeners(new VueEvent(4, 6, this));
		broadcaster.notifyListeners(new VueModelEvent(7, this, null));
		broadcaster.setBroadcast(false);
		// Dropped, not held: event 8 is not delivered once broadcasting is back on.
		broadcaster.notifyListeners(new VueEvent(2, 8, this));
		broadcaster.setBroadcast(true);
		broadcaster.destroy();
		// After destroy, no listener gets event 9.
		broadcaster.notifyListeners(new VueEvent(2, 9, this));

		assertEquals(List.of("first 3", "second 3", "second 4", "view 5", "model 7"), calls);
	}
}
