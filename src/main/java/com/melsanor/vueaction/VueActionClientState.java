package com.melsanor.vueaction;

import com.melsanor.gui.CProgressBar;
import com.melsanor.gui.CStatusBar;
import com.melsanor.gui.CTextField;
import com.melsanor.gui.CTimer;
import com.melsanor.gui.GUIFactory;
import com.melsanor.util.Resources;
import com.melsanor.vueframe.CompareFrame;
import com.melsanor.vuebean.VueErrorState;
import com.melsanor.vuebean.event.VueEvent;
import com.melsanor.vuebean.event.VueFileListener;
import com.melsanor.vuebean.event.VueStateListener;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Locale;

/**
 * VueActionClientState is the action of Client State
 * 
 */
public class VueActionClientState extends AbstractVueAction implements VueFileListener, VueStateListener, ActionListener {
	/**
	 * Progress bar and status field are created lazily in addViewToContext; until then they are
	 * null and the state handler returns early.
	 */
	private CProgressBar progressBar = null;
	
	private CTextField statusField = null;
	
	/**
	 * Static, so the background captured first is shared by every instance and used to restore the
	 * colour after a server-down state.
	 */
	private static Color defaultBackground = null;
	
	private CTimer progressTimer;
	
	private boolean loading = false;
	
	private int lastProgress = Integer.MIN_VALUE;
	
	private String idleText;
	
	private Object stateSource = null;
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.AbstractVueAction#register()
	 */
	@Override
	public void register() {
		getFrame().getVueEventBroadcaster().addFileListener(this);
		getFrame().getVueEventBroadcaster().addStateListener(this);
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.AbstractVueAction#unregister()
	 */
	@Override
	public void unregister() {
		getFrame().getVueEventBroadcaster().removeFileListener(this);
		getFrame().getVueEventBroadcaster().removeStateListener(this);
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.AbstractVueAction#addViewToContext(java.lang.Object, java.lang.String)
	 */
	@Override
	public void addViewToContext(Object context, String position) {
		
		if (context instanceof CStatusBar) {
			
			if (statusField == null) {
				registerContext(context);
				
				statusField = GUIFactory.createTextField("");
				Font font = statusField.getFont();
				if (font != null) {
					Locale locale = Resources.getLocale();
					// Bold is skipped for the Chinese, Japanese and Korean locales listed.
					if (!locale.equals(new Locale("zh", "")) && !locale.equals(Locale.JAPANESE) && !locale.equals(Locale.KOREAN) && !locale.equals(new Locale("tw", ""))) {
						statusField.setFont(new Font(font.getName(), Font.BOLD, font.getSize()));
					} 
				}				
				setupPane(statusField, 13);
				
				progressBar = GUIFactory.createProgressBar();
				progressBar.setBorder(GUIFactory.createBevelBorder(1, Color.lightGray, Color.gray));
				progressBar.setMinimum(0);
				progressBar.setMaximum(100);
				progressBar.setPreferredSize(new Dimension(100, 20));
				
				// this timer is to turn the progress indicator off, if
				// received no new progress updates within a certain time
				progressTimer = GUIFactory.createTimer(1500, this);
				// The 1500 ms given at creation is replaced at once by a 1000 ms delay.
				progressTimer.setDelay(1000);
			}
			
			((CStatusBar) context).add(progressBar);
			((CStatusBar) context).add(statusField);
			
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.AbstractVueAction#removeViewFromContext(java.lang.Object)
	 */
	@Override
	public void removeViewFromContext(Object context) {
		// Only the progress bar is removed; the status field stays in the context.
		removeComponentFromContext(context, progressBar);
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vueaction.AbstractVueAction#invoke(java.lang.String)
	 */
	@Override
	public void invoke(String subActionstr) {
		throw new UnsupportedOperationException("invoke(String subActionstr) is not implemented for action " + getClass().getName());
	}
	
	/**
	 * The function to display the text to reflect the state of the task
	 * performing in the VueBean
	 * 
	 * @param event
	 *            <b><code>VueEvent</code></b> the event propagated from the
	 *            view
	 */
	@Override
	public void onStateEvent(VueEvent event) {
		
		int id = event.getEvent();
		Object source = event.getSource();
		Object param = event.getParameter();
		
		// Events before the status bar view exists are dropped, including a server state change.
		if (statusField == null) {
			return;
		}
		
		if (defaultBackground == null) {
			defaultBackground = statusField.getBackground();
		}
		
		// Assumes a 9001 event always carries a String; another type throws ClassCastException.
		if (id == 9001 && ((String) param).equals("SERVER_DOWN")) {
			statusField.setBackground(Color.red);
			idleText = loadResourceString((String) param);
		}
		
		if (id == 9000) {
			
			if ((((String) param).equals("SERVER_UP"))) {
				statusField.setBackground(defaultBackground);
				idleText = loadResourceString("CLIENT_IDLE");
			}
			
			// A 9000 event clears the owner of the status, so the next event from any source may
			// take it over.
			source = null;
			stateSource = null;
		}
		
		// Once a source has posted a non-idle state, events from other sources are ignored until
		// it posts CLIENT_IDLE or a 9000 or file 18 event resets it.
		if (stateSource != null && stateSource != source) {
			return;
		} else {
			stateSource = source;
		}
		
		if ("CLIENT_IDLE".equals(param)) {
			statusField.setText(idleText);
			stateSource = null;
		} else {
			
			String message = null;
			if (param instanceof String) {
				message = (String) param;
			} else if (param instanceof String[]) {
				if (((String[]) param).length > 0) {
					message = ((String[]) param)[0];
				}
			} else if (param instanceof VueErrorState) {
				message = ((VueErrorState) param).getError(0);
			} else if (param != null) {
				message = param.toString();
			}
			
			if (message != null) {
				String resourceString = loadResourceString(message);
				// An unresolved message leaves the previous text shown.
				if (resourceString == null) {
					String unresolvedMessage = message;
				} else {
					statusField.setText(resourceString);
					// Shows the start of long messages instead of their end.
					statusField.setCaretPosition(0);
				}
			}
			
		}
		
		if ("STATE_LOADING".equals(param)) {
			loading = true;
		} else if ("PAGE_NOTLOADED".equals(param)) {
			loading = false;
			setProgress(0, false);
		} else {
			loading = false;
		}
		
	}
	
	/**
	 * Determines whether the active view is a compare view in mixed mode.
	 * This method is used to determine whether the VueActionClientState timer
	 * should stay on or not.
	 * 
	 * @return <b><code>boolean</code></b> true if the active view is a
	 *         compare view in mixed mode.
	 */
	private boolean isButtonTextDisplayed() {
		if (getFrame().getActiveView() instanceof CompareFrame) {
			return ((CompareFrame) getFrame().getActiveView()).getCompareBean().isMixedMode();
		}
		return false;
	}
	
	/*
	 * (non-Javadoc)
	 * @see java.awt.event.ActionListener#actionPerformed(java.awt.event.ActionEvent)
	 */
	@Override
	public void actionPerformed(ActionEvent e) {
		if (e.getSource() == progressTimer) {
			
			boolean hide;
			try {
				// Any exception, such as a missing performer, also hides the bar rather than
				// keeping the timer running.
				if (progressBar.getValue() == 100) {
					hide = true;
				} else if (getPerformer().is3dPage()) {
					checkProgressDone();
					hide = false;
				} else if (isButtonTextDisplayed()) { // CompareFrame
														// in
														// mixed
														// mode
					hide = false;
				} else {
					hide = true;
				}
			} catch (Exception ex) {
				hide = true;
			}
			
			if (hide) {
				progressTimer.stop();
				setProgress(0, false);
			}
		}
	}
	
	/**
	 * Returns true if the current page is 3D and the "GlobalProgress" option
	 * is set in the profile.
	 * 
	 * @return true if the current page is 3D and the option is set.
	 */
	private boolean waitForActionLock() {
        return getPerformer().is3dPage() && getPerformer().getProfile().getBoolean("Options", "GlobalProgress", false);
	}
	
	/**
	 * Check if progressBar has finished. The progress bar is hidden when the
	 * value is 100 and the timer stops when it is 100 or 0.
	 * 
	 */
	private void checkProgressDone() {
		
		if (waitForActionLock()) {
			if (!loading) {
				progressBar.repaint();
				if (progressBar.getValue() == 100) {
					setProgress(0, false);
				}
				progressTimer.stop();
			}
		} else {
			if (progressBar.getValue() == 100) {
				setProgress(0, false);
				progressTimer.stop();
			} else if (progressBar.getValue() == 0) {
				progressTimer.stop();
			}
		}
		
	}
	
	/*
	 * (non-Javadoc)
	 * @see com.melsanor.vuebean.event.VueFileListener#onFileEvent(com.melsanor.vuebean.event.VueEvent)
	 */
	@Override
	public void onFileEvent(VueEvent event) {
		switch (event.getEvent()) {
		case 9:
			Integer progress = (Integer) event.getParameter();
			// Repeated identical values are skipped so the timer is not restarted without real
			// progress.
			if (!progress.equals(lastProgress)) {
				lastProgress = progress.intValue();
				loading = true;
				setProgress(progress.intValue(), waitForActionLock());
				progressTimer.restart();
			}
			break;
		case 6:
		case 19:
			setProgress(0, false);
			// Integer.MIN_VALUE is never a real progress value, so the next progress event always
			// counts as a change.
			lastProgress = Integer.MIN_VALUE;
			break;
		case 18:
			setProgress(0, false);
			lastProgress = Integer.MIN_VALUE;
			stateSource = null;

		}
	}
	
	/**
	 * Performs the actual updating of the state in client state status bar data
	 * pane.
	 * <p>
	 * 
	 * @param progress
	 *            the progress
	 * @param displayPercentageText
	 *            true if the percentage should be displayed.
	 */
	private void setProgress(int progress, boolean displayPercentageText) {
		if (!GUIFactory.getUtilities().isEventDispatchThread()) { // the loading jobs tell their progress
			GUIFactory.getUtilities().invokeLater(() -> setProgress(progress, displayPercentageText));
			return;
		}
		// A negative value shows an indeterminate bar without text; its absolute value is still
		// set, e.g. -40 sets 40.
		progressBar.setStringPainted(progress > 0 && displayPercentageText);
		progressBar.setValue(Math.abs(progress));
		
		if (progress >= 0) {
			progressBar.setIndeterminate(false);
		} else {
			progressBar.setIndeterminate(true);
		}
		
	}
}
