/*
 * Holds the context of a view operation, made up of the bean, a delegate handler, progress, a
 * listener and an optional conflict resolver, and answers authorization requests with fixed
 * values.
 */
package com.melsanor.vueaction;

import com.melsanor.core.Authorization;
import com.melsanor.core.CancelableProgress;
import com.melsanor.core.GUIElement;
import com.melsanor.core.TaskProgressListener;
import com.melsanor.core.VueRemoteException;
import com.melsanor.vuebean.VueBean;
import com.melsanor.vueconnection.AuthorizationHandler;

public class ViewAuthorizationHandler implements AuthorizationHandler {

	private VueBean bean;
	private CancelableProgress progress;
	private TaskProgressListener listener;
	private ConflictResolver taskOptions;
	private AuthorizationHandler handler;
	private Authorization authorization;
	
	/**
	 * Leaves taskOptions null.
	 */
	public ViewAuthorizationHandler(VueBean b, AuthorizationHandler handler, Authorization authorization, CancelableProgress progress, TaskProgressListener listener) {
		this(b, handler, authorization, progress, listener, null);
	}
	
	public ViewAuthorizationHandler(VueBean b, 
			AuthorizationHandler handler, 
			Authorization authorization,
			CancelableProgress progress, 
			TaskProgressListener listener, 
			ConflictResolver taskOptions) {
		this.bean = b;
		this.handler = handler;
		this.authorization = authorization;
		this.progress = progress;
		this.listener = listener;
		this.taskOptions = taskOptions;
	}
	
	public VueBean getBean() {
		return bean;
	}
	
	public AuthorizationHandler getHandler() {
		return handler;
	}
	
	public CancelableProgress getProgress() {
		return progress;
	}
	
	public TaskProgressListener getListener() {
		return listener;
	}
	
	public ConflictResolver getTaskOptions() {
		return taskOptions;
	}
	
	/**
	 * Returns the Authorization given at construction whatever the requirements are; the stored
	 * handler is not consulted.
	 */
	public Authorization authorize(GUIElement[] requirements) {
		return authorization;
	}

	/**
	 * Requests based on a remote exception get null, and so do password requests.
	 */
	public Authorization authorize(VueRemoteException requirement) {
		return null;
	}

	public byte[] getPasswordFromUser() {
		return null;
	}

}
