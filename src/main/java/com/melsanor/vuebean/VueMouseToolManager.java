package com.melsanor.vuebean;

import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.job.Job;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.awt.event.MouseMotionListener;
import java.util.Stack;

/**
 * Handles mouse input dispatching to mouse listeners
 * for finer grained control over mouse input.
 */
public class VueMouseToolManager {
	/**
	 * Layers are dispatched in ascending index order, so TOP_LAYER (0) sees every event first and
	 * BOTTOM_LAYER last; a listener that consumes an event still lets lower layers receive it and
	 * check isConsumed().
	 */
	public static final int TOP_LAYER = 0;
	public static final int MARKUP_LAYER = 1;
	public static final int SNAPPING_LAYER = 2;
	public static final int HOTSPOT_LAYER = 3;
	public static final int DEFAULT_LAYER = 4;
	public static final int SELECTION_LAYER = 5;
	public static final int PAN_LAYER = 6;
	public static final int RMB_LAYER = 7;
	public static final int KEYBOARD_FOCUS_LAYER = 8;
	public static final int BOTTOM_LAYER = 9;
	/**
	 * Sizes every per-layer array; adding a layer after BOTTOM_LAYER means moving this bound too,
	 * or isValidLayer will reject it.
	 */
	public static final int NUM_LAYERS = BOTTOM_LAYER + 1;

	/**
	 * The following value determines the delay after the last mouse motion event before
	 * posted jobs are executed.
	 */
	private static final int TIMER_DELAY_MS = 100;

	private MouseEventDispatcher mouseDispatcher;
	/**
	 * Only the top listener of each stack gets events; pushing a listener hides the ones beneath
	 * it until it is removed.
	 */
	private Stack[] mouseListenerStacks;
	private Stack[] mouseMotionListenerStacks;

	private PostedJobWorker jobWorker = null;
	private CTimer postTimer;
	/**
	 * Holds at most one pending job per layer; a newer post to the same layer replaces the older
	 * one before it runs.
	 */
	private Runnable[] postedJobs;
	private Object lock = new Object();
	private boolean timerTicked = false;

	private VueBean vueBean;


	/**
	 * @param vueBean attach mouse dispatcher here
	 */
	public VueMouseToolManager(VueBean vueBean) {
		this.vueBean = vueBean;

		mouseDispatcher = new MouseEventDispatcher();
		mouseListenerStacks = new Stack[NUM_LAYERS];
		mouseMotionListenerStacks = new Stack[NUM_LAYERS];
		for (int i = 0; i < NUM_LAYERS; i++) {
			mouseListenerStacks[i] = new Stack();
			mouseMotionListenerStacks[i] = new Stack();
		}

		postedJobs  = new Runnable[NUM_LAYERS];
		// Non-repeating and restarted on every post, so it fires only after 100 ms pass with no
		// new post, which batches rapid mouse moves into one wake-up of the worker.
		postTimer = GUIFactory.createTimer(TIMER_DELAY_MS, new TimerTickListener());
		postTimer.setRepeats(false);
	}


	MouseListener getMouseListenerDispatcher() {
		return mouseDispatcher;
	}


	MouseMotionListener getMouseMotionDispatcher() {
		return mouseDispatcher;
	}


	/**
	 * Pushes a MouseListener onto the given layer.
	 * @param layer the layer (stack) to insert onto. See layer constants
	 * @param listener the MouseListener whose events to intercept
	 */
	public void setMouseListener(int layer, MouseListener listener) {
		// Re-setting the listener already on top is a no-op and sends no change notification.
		if (!isValidLayer(layer) || listener == null || listener == peekMouseListener(layer))
			return;

		// Removing first keeps each listener at most once per stack, so re-setting a buried
		// listener moves it to the top rather than stacking a second copy.
		mouseListenerStacks[layer].removeElement(listener);  // remove duplicates if any
		mouseListenerStacks[layer].push(listener);
		notifyListenersChanged();
	}

	
	/**
	 * Pushes a MouseMotionListener onto the given layer.
	 * @param layer the layer (stack) to insert onto. See layer constants
	 * @param listener the MouseMotionListener whose events to intercept
	 */
	public void setMouseMotionListener(int layer, MouseMotionListener listener) {
		if (!isValidLayer(layer) || listener == null || listener == peekMouseMotionListener(layer))
			return;

		mouseMotionListenerStacks[layer].removeElement(listener);  // remove duplicates if any
		mouseMotionListenerStacks[layer].push(listener);
		notifyListenersChanged();
	}


	/**
	 * Allows querying of the top-most MouseListener.
	 * @param layer the layer*/
	public MouseListener getMouseListener(int layer) {
		return peekMouseListener(layer);
	}


	/**
	 * Allows querying of the top-most MouseMotionListener.
	 * @param layer the layer*/
	public MouseMotionListener getMouseMotionListener(int layer) {
		return peekMouseMotionListener(layer);
	}


	/**
	 * Removes a MouseListener from the given layer.
	 * @param layer the layer (stack) to remove from. See layer constants
	 * @param listener the MouseListener to remove
	 */
	public void removeMouseListener(int layer, MouseListener listener) {
		if (!isValidLayer(layer) || listener == null)
			return;

		// Notification is sent only when the active (top) listener changes; removing a buried
		// listener is silent.
		boolean sendEvent = (listener == peekMouseListener(layer));
		mouseListenerStacks[layer].removeElement(listener);
		if (sendEvent) {
			notifyListenersChanged();
		}
	}

	
	/**
	 * Removes a MouseMotionListener from the given layer.
	 * @param layer the layer (stack) to remove from. See layer constants
	 * @param listener the MouseMotionListener to remove
	 */
	public void removeMouseMotionListener(int layer, MouseMotionListener listener) {
		if (!isValidLayer(layer) || listener == null)
			return;

		boolean sendEvent = (listener == peekMouseMotionListener(layer));
		mouseMotionListenerStacks[layer].removeElement(listener);
		if (sendEvent) {
			notifyListenersChanged();
		}
	}


	private MouseListener peekMouseListener(int layer) {
		return (isValidLayer(layer) && !mouseListenerStacks[layer].empty())
			? (MouseListener)mouseListenerStacks[layer].peek() : null;
	}


	private MouseMotionListener peekMouseMotionListener(int layer) {
		return (isValidLayer(layer) && !mouseMotionListenerStacks[layer].empty())
			? (MouseMotionListener)mouseMotionListenerStacks[layer].peek() : null;
	}


	/**
	 * Lists only the mouse listener stacks, top of each stack first, numbered from 1.
	 */
	private String describeStacks() {
		StringBuffer sB = new StringBuffer("<<VueMouseToolManager>>");
		for (int i = 0; i < NUM_LAYERS; i++) {
			sB.append("\n  ").append(layerName(i));

			Stack stack = mouseListenerStacks[i];
			for (int j = stack.size() - 1; j >= 0; j--) {
				sB.append("\n     ").append(stack.size() - j).append(" - ");
				sB.append(describeListener(stack.elementAt(j)));
			}
		}
		sB.append('\n');
		return sB.toString();
	}


	private String describeListener(Object listener) {
		return (listener == null) ? null : listener.getClass().getName();
	}


	/**
	 * Clears the stacks without sending a change notification.
	 */
	public void reset() {
		for (int i = 0; i < NUM_LAYERS; i++) {
			mouseListenerStacks[i].removeAllElements();
			mouseMotionListenerStacks[i].removeAllElements();
		}
	}


	// Broadcasts mouse events to all registered listeners.
	private class MouseEventDispatcher implements MouseListener, MouseMotionListener {
		/**
		 * Tracks the press so a click can inherit its consumed state; a click with no recorded
		 * press is dropped.
		 */
		private MouseEvent pressEvent = null;
		private boolean pressConsumed = false;

		public void mousePressed(MouseEvent e) {
			pressEvent = e;
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseListener listener = peekMouseListener(i);
				if (listener != null)
					listener.mousePressed(e);
			}
			// Records whether any layer consumed the press; mouseReleased ORs in the release, and
			// mouseClicked consumes the click when either was consumed.
			pressConsumed = e.isConsumed();
		}


		public void mouseReleased(MouseEvent e) {
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseListener listener = peekMouseListener(i);
				if (listener != null)
					listener.mouseReleased(e);
			}
			pressConsumed |= e.isConsumed();
		}


		public void mouseClicked(MouseEvent e) {
			if (pressEvent==null)
				return;
			// Cleared so a second click event for the same press is ignored.
			pressEvent = null;

			if (pressConsumed)
				e.consume();
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseListener listener = peekMouseListener(i);
				if (listener != null)
					listener.mouseClicked(e);
			}
		}


		public void mouseEntered(MouseEvent e) {
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseListener listener = peekMouseListener(i);
				if (listener != null)
					listener.mouseEntered(e);
			}
		}


		public void mouseExited(MouseEvent e) {
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseListener listener = peekMouseListener(i);
				if (listener != null)
					listener.mouseExited(e);
			}
		}


		public void mouseMoved(MouseEvent e) {
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseMotionListener listener = peekMouseMotionListener(i);
				if (listener != null)
					listener.mouseMoved(e);
			}
		}


		public void mouseDragged(MouseEvent e) {
			for (int i = 0; i < NUM_LAYERS; i++) {
				MouseMotionListener listener = peekMouseMotionListener(i);
				if (listener != null)
					listener.mouseDragged(e);
			}
		}
	}


	private boolean isValidLayer(int layer) {
		return (layer >= TOP_LAYER) && (layer < NUM_LAYERS);
	}


	private void notifyListenersChanged() {
		vueBean.notifyVueEvent(2, 3030, this);
	}


	private String layerName(int layer) {
		String name;
		switch (layer) {
			// RMB_LAYER and KEYBOARD_FOCUS_LAYER have no case here and print as "<UNKNOWN>".
			case TOP_LAYER:      name = "<TOP>";       break;
			case MARKUP_LAYER:   name = "<MARKUP>";    break;
			case SNAPPING_LAYER: name = "<SNAPPING>";  break;
			case HOTSPOT_LAYER:  name = "<HOTSPOT>";   break;
			case DEFAULT_LAYER:  name = "<DEFAULT>";   break;
			case SELECTION_LAYER: name = "<SELECTION>"; break;
			case PAN_LAYER:      name = "<PAN>";       break;
			case BOTTOM_LAYER:   name = "<BOTTOM>";    break;
			default:             name = "<UNKNOWN>";   break;
		}
		return name;
	}


	/**
	 * Posts a runnable job to run on the root job group of the VueBean.
	 * The posted jobs are run in the order of layer number after a time has elapsed
	 * since the posted job was received. Duplicate jobs at the same layer get overwritten.
	 * The jobs are not run on the EDT.
	 * <h3>Thread Model</h3>
	 * This method may be called from any thread. On success, it
	 * immediately returns without waiting for the job to run.
	 * @param layer the layer at which to run the job. See layer constants.
	 * @param job a runnable object to run at the given layer
	 */
	public void setPostedJob(int layer, Runnable job) {
		// The array write and timer restart are under the same lock the worker waits on.
		synchronized(lock) {
			if (!isValidLayer(layer))
				return;

			// The worker is created lazily on the first post and added to the root job group once;
			// later posts reuse it.
			ensureJobWorker();
			postedJobs[layer] = job;
			postTimer.restart();
		}
	}


	private void ensureJobWorker() {
		if (jobWorker == null) {
			jobWorker = new PostedJobWorker();
			vueBean.getRootJobGroup().add(jobWorker);
		}
	}


	/**
	 * Wakes the worker when the quiet period ends; the worker then runs all pending jobs in layer
	 * order.
	 */
	class TimerTickListener implements ActionListener {
		public void actionPerformed(ActionEvent e) {
			synchronized (lock) {
				timerTicked = true;
				lock.notifyAll();
			}
		}
	}


	/**
	 * Runs pending jobs once at start, then repeats after each wake-up until canceled or
	 * interrupted; one failing job is printed and does not stop the rest.
	 */
	private class PostedJobWorker extends Job {

		public void doWork() {
			try {
				while (!isCanceled()) {
					for (int i = 0; i < NUM_LAYERS; i++) {
						// Reads and clears the slot while holding the lock.
						Runnable runnable;
						synchronized (lock) {
							runnable = postedJobs[i];
							postedJobs[i] = null;
						}
						if (runnable != null) {
							try {
								runnable.run();
							}
							catch (Throwable ex) {
								ex.printStackTrace();
							}
						}
					}

					synchronized (lock) {
						// Waits with no timeout, so jobs posted while jobs are running wait for
						// the next timer tick.
						while (!timerTicked)
							lock.wait();
						timerTicked = false;
					}
				}
			}
			catch (InterruptedException ix) {
				// The worker was interrupted; fall through and exit.
			}
		}
	}
}
