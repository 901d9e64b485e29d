package com.melsanor.jvueserver;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.DocID;
import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteObjectContainer;
import com.melsanor.core.SessionID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

class Channel {
	/**
	 * Channel
	 * 
	 * @param serverProxy ServerProxy
	 * @param channelID int
	 */
	Channel(ServerProxy serverProxy, int channelID) {
		this.serverProxy = serverProxy;
		this.channelId = channelID;
	}
	private static JVueLogger getLogger() {
		return ServerProxy.getLogger();
	}
	/**
	 * Return the Remote Object List
	 * @return RemoteObjectList
	 */
	private RemoteObjectList getRemoteObjectList() {
		return serverProxy.getRemoteObjectList();
	}
	/**
	 * Return the Remote Master Object
	 * @return RemoteObject
	 */
	private RemoteObject getMasterRemoteObject() {
		return serverProxy.getMasterRemoteObject();
	}
	/**
	 * Queue lock object
	 * @return Object
	 */
	private Object getQueueLock() {
		return queueLock;
	}
	/**
	 * Sets maximum number of extra threads for this channel
	 * @param num int
	 */
	void setMaxNumExtraThreads(int num) {
		// With the default of 0, no extra worker is ever started.
		this.maxExtraThreads = num;
	}
	/**
	 * Invoke a method having the provided name and arguments on a provided remote object
	 * @param objectId ObjectID unique object identifier
	 * @param methodName String The method's name
	 * @param params Object[] List of parameters for the method
	 * @return Object The method invocation result
	 * @throws NoSuchMethodException thrown if the method cannot be found
	 * @throws IllegalAccessException thrown in case of a restricted access to the method
	 * @throws InvocationTargetException thrown if the method associated with target
	 * object throws an exception
	 */
	private Object invokeMethod(ObjectID objectId,
							 String methodName,
							 Object[] params) throws NoSuchMethodException,
													 IllegalAccessException,
													 InvocationTargetException {
		Object ret = null;
		// "batchExec" and "finalize" are handled by name before any reflective lookup, so a remote
		// object's own methods with these names are never reached through this path.
		if ("batchExec".equals(methodName)) {
			ret = batchExec(objectId, params);
		} else if ("finalize".equals(methodName)) {
			if (getLogger().isTraceEnabled()) getLogger().trace("-->Invoking finalize");
			// finalize unregisters the object and returns its ID rather than a value.
			getRemoteObjectList().destroyRemoteObject(objectId);
			ret = objectId;
			if (getLogger().isTraceEnabled()) getLogger().trace("<--Return from finalize: " + ret);
		} else {
			Object ro = getRemoteObjectList().getRemoteObject(objectId);
			boolean verbose = false;
			// With silent false, the MDC attributes are only set when info logging is on; the
			// caller's finally clears them by the same rule.
			putMDC(params, verbose);
			if (getLogger().isTraceEnabled()) getLogger().trace("-->Invoking: " + getShortName(ro.getClass()) + "." + methodName);
			// An exception thrown by the invoked method arrives wrapped in
			// InvocationTargetException; callers unwrap it.
			ret = getMethod(ro.getClass(), methodName, params).invoke(ro, params);
			if (getLogger().isTraceEnabled()) getLogger().trace("<--Return from " + getShortName(ro.getClass()) + "." + methodName + ": " + obscureSensitiveInfo(methodName, ret));
		}
		return ret;
	}
	/**
	 * Retrieve the current user name when available from the request parameters
	 * @param params Object[]
	 * @return the user name, null if none found
	 */
	private String getUserName(Object[] params) {
		if (params != null && params.length > 0) {
			// check if we can retrieve some user details from the session
			Object sessionId = params[0];
			// The session ID is expected as the first parameter; the user name is looked up on the
			// master object cast to VCETConnection.
			if (sessionId instanceof SessionID) {
				return ((VCETConnection)serverProxy.getMasterRemoteObject()).getUserName((SessionID)sessionId);
			}
		}
		return null;
	}
	/**
	 * Retrieve the current document name when available from the request parameters
	 * @param params Object[]
	 * @return the document name; null if none found
	 */
	private String getDocName(Object[] params) {
		if (params != null && params.length > 1) {
			// check if we can retrieve some document details from the docID
			Object docID = params[1];
			// The document ID is expected as the second parameter, and an ID of 0 is treated as no
			// document.
			if (docID instanceof DocID && ((DocID)docID).getDocID() != 0) {
				return ((DocID)docID).getShortDocName();
			}
		}
		return null;
	}
	/**
	 * Checks whether the logger is in info mode, and if so, logs the current
	 * user name onto the Mapped Diagnostic Context for it to be included in any
	 * subsequent trace (logs)
	 * @param params Object[] optional parameters for the current request
	 * being executed (typically contains the calling user's Session ID)
	 * @param silent boolean if true, the attributes are registered
	 * regardless of the logger level
	 */
	private void putMDC(Object[] params, boolean silent) {
		if (silent || JVueLogger.getRootLogger().isInfoEnabled()) {
			String userName = getUserName(params);
			// register the new 'User' attribute
			if (userName != null) JVueLogger.putMDC("User", userName);
			// register the new 'Document' attribute (if applicable)
			String documentName = getDocName(params);
			if (documentName != null) JVueLogger.putMDC("Document", documentName);
		}
	}
	/**
	 * Checks whether the logger is in info mode, and if so, removes the current
	 * user name from the Mapped Diagnostic Context
	 * @param silent boolean if true, the attributes are removed
	 * regardless of the logger level
	 */
	private void removeMDC(boolean silent) {
		if (silent || JVueLogger.getRootLogger().isInfoEnabled()) {
			// remove the attributes from the MDC
			JVueLogger.removeMDC("User");
			JVueLogger.removeMDC("Document");
		}
	}
	/**
	 * Remove any sensitive info from method calls, so that
	 * user credentials cannot be revealed by 'trace' information.
	 * @param method String the invoked method's name
	 * @param info Object
	 * @return the obscured info
	 */
	private String obscureSensitiveInfo(String method, Object info) {
		// suppress 'authorization' details from the traced results
		if (method != null && info != null) {
			// Only the result of getAuthorization, matched without regard to case, is masked;
			// arguments are not traced here.
			if (method.equalsIgnoreCase("getAuthorization")) {
				info = "**********";
			}
		}
		// The concatenation turns a null result into "null" instead of failing.
		return info + "";
	}
	/**
	 * Executes a list of methods with specified parameters on the object
	 * whose identifier is provided. Invocation is sequential and returns
	 * an <code>Object</code> array containing the result of each method
	 * execution. If the execution of some method fails, the error is
	 * logged and stored in the results array in place of the result,
	 * wrapped into a <code>VueRemoteException</code> if it is not one
	 * already; the remaining methods are still executed.
	 * @param objectId ObjectID the unique identifier of the object whose
	 * methods are being invoked
	 * @param methods Object[] the methods to be invoked, encapsulated into
	 * an array of utility objects
	 * @return Object[] the results array, with an exception in place of
	 * each failed method's result
	 * @throws NoSuchMethodException thrown if the intended method could
	 * not be found
	 * @throws IllegalAccessException thrown if we are not allowed to invoke
	 * the method via reflection
	 * @throws InvocationTargetException thrown when an exception is thrown
	 * by the method being invoked and access is authorized.
	 */
	private Object[] batchExec(ObjectID objectId, Object[] methods) throws NoSuchMethodException,
																		   IllegalAccessException,
																		   InvocationTargetException {
		// execute the sequence of methods, returning the list of
		// execution results (or exceptions)
		Object[] ret = new Object[methods.length];
		for (int i = 0; i < methods.length; ++i) {
			// retrieve the method encapsulated into the utility object
			RemoteMethod method = (RemoteMethod)methods[i];
			// create the corresponding method in the remote object
			boolean verbose = false;
			try {
				// Each entry goes back through invokeMethod, so an entry named batchExec or
				// finalize is handled as described there.
				ret[i] = invokeMethod(objectId, method.getName(), method.getArguments());
			} catch (Throwable t) {
				// if an exception was thrown by the Method.invoke call,
				// there will be an InvocationTargetException wrapping the
				// real exception
				Throwable error;
				if (t instanceof InvocationTargetException) {
					InvocationTargetException ite = ((InvocationTargetException)t);
					error = ite.getTargetException();
				} else {
					// transport only the actual exception returned by the server
					error = t;
				}
				// A failure forces the user and document onto the MDC whatever the log level, so
				// the error line carries them; the finally clears them using the same flag.
				verbose = true;
				putMDC(method.getArguments(), verbose);
				getLogger().error("ServerProxy: Exception in exec(" + method.getName() + ")", error);
				// wrap any other error into a VueRemoteException
				// to be passed on to the caller
				if (!(error instanceof VueRemoteException)) {
					// Failures are stored in the result slot instead of being thrown, so later
					// entries still run; the caller must check each element for an exception.
					error = new VueRemoteException("Unable to execute remote method: "
														+ method.getName(), error);
				}
				// set the result to be subsequently send to the client
				ret[i] = error;
			} finally {
				// make sure that we've removed the MDC attributes
				removeMDC(verbose);
			}
		}
		return ret;
	}
	/**
	 * This method retrieves a public <code>Method</code> object from the
	 * provided class, whose name and parameters match those provided. It
	 * first looks for the method using the exact types of the parameters;
	 * if not found, it looks through the methods having the specified name
	 * for one whose parameter types are equal or primitive equivalents of
	 * the parameters' types (null parameters match any type), and failing
	 * this, for one whose parameter types accept the parameters as
	 * instances.
	 * @param clazz Class the class from which we would like to retrieve
	 * the <code>Method</code> object.
	 * @param methodName String the name of the method we are looking for
	 * @param params Object[] the parameters for the method. Any value may
	 * be null, in which case it matches any parameter type
	 * @return Method the actual method object for the specified method
	 * name and parameters
	 * @throws NoSuchMethodException thrown in case the specified method
	 * was not found in the class
	 */
	private Method getMethod(Class clazz, String methodName, Object[] params)
			throws NoSuchMethodException {
		// strict types from actual parameters
		Class[] types = getTypes(params);
		// Class.getMethod compares parameter types exactly, so an Integer argument never finds an
		// int parameter, and a subclass argument never finds a superclass parameter; the fallbacks
		// below handle both cases.
		try {
			// first look for the method using the exact parameter types
			return clazz.getMethod(methodName, types);
		} catch (NoSuchMethodException nsme) {
			// look at the list of methods in the class to find out which one matches the
			// provided name and the provided parameters (if any)
			Method[] methods = clazz.getMethods();
			// a list of all methods that match the name
			List sameTypeMatches = null;
			// getMethods returns methods in no fixed order, so when two overloads both match,
			// which one is chosen is not fixed.
			for (int i = 0; i < methods.length; i++) {
				if (methodName.equals(methods[i].getName())) {
					// if the two methods are of exactly the same type
					if (areSameTypes(methods[i].getParameterTypes(), types)) {
						return methods[i];
					}
					// otherwise keep this method as a candidate
					if (sameTypeMatches == null) sameTypeMatches = new ArrayList();
					sameTypeMatches.add(methods[i]);
				}
			}
			// if any methods with the same name are found, try and find an instance match
			if (sameTypeMatches != null) {
				Iterator matches = sameTypeMatches.iterator();
				while (matches.hasNext()) {
					Method method = (Method)matches.next();
					// isInstance is false for every primitive type, so in this pass a primitive
					// parameter matches only a null argument.
					if (areInstances(method.getParameterTypes(), params)) {
						return method;
					}
				}
			}
			// specified method was not found
			StringBuffer methodSignature = new StringBuffer(methodName);
			methodSignature.append("(");
			for (int i = 0; types != null && i < types.length; i++) {
				Class type = types[i];
				// Null arguments have no type and are shown as "<null>".
				methodSignature.append((type != null ? type.getName() : "<null>"));
				if (i < types.length - 1) methodSignature.append(", ");
			}
			methodSignature.append(")");
			throw new NoSuchMethodException("Method " + methodSignature + " not found in class " + clazz.getName());
		}
	}
	/**
	 * Knowing that a given parameter type has been determined from an
	 * actual argument parameter, we want to know whether these types
	 * match the ones for the method being searched, allowing primitive
	 * equivalents of the object types
	 * @param methodsParamTypes Class[] the method's parameter types
	 * @param instanceTypes Class[] the candidate parameter types
	 * @return boolean true if the types match
	 */
	private boolean areSameTypes(Class[] methodsParamTypes, Class[] instanceTypes) {
		// Null entries, which come from null arguments, match any parameter type.
		if (methodsParamTypes.length != instanceTypes.length) {
			return false;
		}
		for (int i = 0; i < methodsParamTypes.length; i++) {
			// may be null (in which case it matches)
			// types may be primitives and objects in opposite order
			if (methodsParamTypes[i] != null && instanceTypes[i] != null &&
				 !methodsParamTypes[i].equals(instanceTypes[i]) &&
				 
				 // we cannot rely on equals for primitive types and objects,
				 // so let's try to handle these exceptions
				 !isPrimitiveEquvalent(methodsParamTypes[i], instanceTypes[i]) &&
				 !isPrimitiveEquvalent(instanceTypes[i], methodsParamTypes[i])) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Determines whether the provided arguments are instances of the
	 * respective parameter types of the method being searched.
	 * @param methodsParamTypes Class[] the method's parameter types
	 * @param arguments Object[] the actual parameters 
	 * @return boolean true if the types match
	 */
	private boolean areInstances(Class[] methodsParamTypes, Object[] arguments) {
		if (methodsParamTypes == null && arguments == null) {
			return true;
		}
		if ((methodsParamTypes == null && arguments != null) ||
			 (arguments == null && methodsParamTypes != null)) {
			return false;
		}
		if (methodsParamTypes.length != arguments.length) {
			return false;
		}
		for (int i = 0; i < methodsParamTypes.length; i++) {
			// may be null (in which case it should work)
			if (methodsParamTypes[i] != null && arguments[i] != null &&
				 !methodsParamTypes[i].isInstance(arguments[i])) {
				return false;
			}
		}
		return true;
	}
	/**
	 * Determines whether a method's parameter type may also be a primitive
	 * equivalent to an object type
	 * @param methodsParamType Class the method's parameter type
	 * @param instanceType Class the instance's entity type
	 * @return boolean true if the two types may be equivalent
	 */
	private boolean isPrimitiveEquvalent(Class methodsParamType, Class instanceType) {
		// method's parameter is primitive int or boolean, instance is Integer or Boolean
		if ((methodsParamType.isPrimitive() &&
			  methodsParamType.getName().equals(getPrimitiveTypeName(instanceType)))) {
			return true;
		}
		return false;
	}
	/**
	 * Retrieves the primitive equivalent to the specified type
	 * @param type Class the object
	 * @return String the corresponding primitive equivalent
	 */
	private String getPrimitiveTypeName(Class type) {
		// some primitive types have an object equivalent
		String name = type.getName();
		// For example, "java.lang.Long" becomes "Long" and then "long". Integer and Character are
		// the wrappers whose names do not lowercase to the primitive name.
		name = name.substring(name.lastIndexOf(".") + 1);
		// these are the only primitive types having a confusing name
		if (name.equals("Integer")) {
			name = "int";
		} else if (name.equals("Character")) {
			name = "char";
		} else {
			name = name.toLowerCase();
		}
		return name;
	}
	/**
	 * Creates a list of the strict types of the provided incoming parameters
	 * @param args Object[] the list of incoming parameters for a request
	 * @return Class[] the list of strict types for this list
	 */
	private Class[] getTypes(Object[] args) {
		// A null argument array gives no types, so it matches only methods without parameters.
		int length = args == null ? 0 : args.length;
		Class[] types = new Class[length];
		for (int i = 0; i < length; i++) {
			types[i] = args[i] == null ? null : args[i].getClass();
		}
		return types;
	}
	/**
	 * Execute the specified method with the specified parameters on
	 * the object identified by the specified ID
	 * @param methodName String
	 * @param params Object[]
	 * @param objectId ObjectID
	 * @return Object
	 */
	public Object exec(String methodName, Object[] params, ObjectID objectId) throws VueRemoteException {
		boolean verbose = false;
		try {
			Object ret = null;
			// no remote server reference means call made on the master connection (VCET)
			if (objectId == null) {
				// With no object ID, the master remote object is returned; it is then registered
				// like any other RemoteObject result.
				ret = getMasterRemoteObject();
			} else {
				ret = invokeMethod(objectId, methodName, params);
			}
			// RemoteObject results are never returned directly; the caller gets the ObjectID under
			// which they were registered.
			if (ret instanceof RemoteObject) {
				// register the object, and return the wrapping ID
				ret = getRemoteObjectList().putRemoteObject(ret);
			} else if (ret instanceof RemoteObjectContainer) {
				// register the returned RemoteObject handle
				RemoteObjectContainer container = (RemoteObjectContainer)ret;
				RemoteObject remoteObject = (RemoteObject)container.getRemoteObject();
				if (remoteObject != null) {
					ObjectID objectID = getRemoteObjectList().putRemoteObject(remoteObject);
					// The object is taken out of the container and replaced by its ID, so only the
					// ID goes back to the caller.
					container.setRemoteObject(null);
					container.setRemoteObjectID(objectID);
				}
			}
			return ret;
		} catch (Throwable t) {
			// save the last exception
			Throwable error = t;
			// If an exception was thrown by the Method.invoke call,
			// there will be an InvocationTargetException wrapping the
			// real exception.
			if (t instanceof InvocationTargetException) {
				InvocationTargetException ite = ((InvocationTargetException)t);
				error = ite.getTargetException();
			}
			verbose = true;
			putMDC(params, verbose);
			getLogger().error("ServerProxy: Exception in exec(" + methodName + ")", error);
			// Callers only ever see VueRemoteException; any other error is wrapped, with the
			// original as the cause.
			if (!(error instanceof VueRemoteException)) {
				error = new VueRemoteException("Unable to execute remote method: "
													+ methodName, error);
			}
			throw (VueRemoteException)error;
		} finally {
			// make sure that we've removed the MDC attributes
			removeMDC(verbose);
		}
	}
	/**
	 * Execute a list of requests.
	 * @param requests ChannelRequest[] List of requests to process
	 * @return List of Channel Response objects.
	 */
	ChannelResponse[] execRequests(ChannelRequest[] requests) {
		// execute all requests targeted to this channel
		ChannelResponse[] ret = new ChannelResponse[requests.length];
		for (int i = 0; i < requests.length; i++) {
			ret[i] = execRequest(requests[i]);
		}
		return ret;
	}
	/**
	 * Execute a single request.
	 * @param request ChannelRequest
	 * @return ChannelResponse for request.
	 */
	ChannelResponse execRequest(ChannelRequest request) {
		return execRequest(request, false);
	}
	/**
	 * Execute a single request.
	 *
	 * @param request ChannelRequest
	 * @return ChannelResponse for request.
	 * @param async boolean executes this request asynchronously if set
	 */
	ChannelResponse execRequest(ChannelRequest request, boolean async) {
		// A null request yields a null response, so execRequests may return null elements.
		if (request == null) {
			return null;
		}
		ChannelResponse ret = null;
		try {
			// asynchronous requests check for the response
			if ("channelGetResponse".equals(request.getMethod()))
			{
				// Polling and cancelling are answered on the calling thread, before the
				// synchronous check, so they never queue behind other requests.
				ret = getResponse(request);
			} else if ("channelCancelRequest".equals(request.getMethod()))
			{
				ret = cancelRequest(request);
			} else if (request.isSynchronous() && !async) {
				// async set to true forces queueing even for a request marked synchronous.
				ret = exec(request);
			} else {
				ret = execAsync(request);
			}
		} catch (Throwable t) {
			// Any failure, including an unknown object or a failed method lookup, is returned as a
			// response carrying the exception instead of being thrown.
			ret = new ChannelResponse(request.getChannelID(),
				request.getRequestID(), new VueRemoteException(
				"Failed to execute request: " + request.getMethod(), t));
		}
		return ret;
	}
	/**
	 * Retrieve the response for the provided request
	 * @param request ChannelRequest
	 * @return ChannelResponse
	 */
	private ChannelResponse getResponse(ChannelRequest request) {
		ChannelResponse ret = null;
		Long serverRequestID = new Long(request.getRequestID());
		synchronized (responses) {
			ret = (ChannelResponse)responses.get(serverRequestID);
		}
		if (ret == null) {
			// return a default response
			ret = new ChannelResponse(request.getChannelID(),
				request.getRequestID(),
													 new VueRemoteException("Response not found"));
		} else {
			// if the result was set, return the result, and remove it
			// from the retained list of responses
			if (!ret.isResultSet()) {
				// Not finished yet: the result is reset to the server request ID so the caller can
				// poll again with it, and the entry stays in the map.
				ret.setResult(serverRequestID, false);
			} else {
				synchronized (responses) {
					// A completed response is handed out once; a later poll for the same ID gets
					// "Response not found".
					responses.remove(serverRequestID);
				}
			}
		}
		return ret;
	}
	/**
	 * Cancel the response for the provided request
	 * @param request ChannelRequest
	 * @return ChannelResponse
	 */
	private ChannelResponse cancelRequest(ChannelRequest request) {
		ChannelResponse ret = null;
		Long serverRequestID = new Long(request.getRequestID());
		synchronized (responses) {
			ret = (ChannelResponse)responses.get(serverRequestID);
		}
		if (ret == null) {
			// return a default response
			ret = new ChannelResponse(request.getChannelID(),
				request.getRequestID(),
													 new VueRemoteException("Response not found"));
		} else {
			// if the result was set, leave the result, and keep it 
			// in the retained list of responses
			if (!ret.isResultSet()) {
				// Cancelling only marks elements still in the queue. A request already taken by a
				// worker still runs, and its response still replaces this entry. The entry is not
				// removed here; it stays until it is polled after completion or removeResponse is
				// called.
				ret.setResult(serverRequestID, false);
				// flag the request if it is still waiting in the queue
				synchronized (requestQueue) {
					for (int i = 0; i < requestQueue.size(); i++) {
						RequestElement element = (RequestElement)requestQueue.get(i);
						if (serverRequestID.equals(element.getServerRequestID())) {
							element.cancel();
						}
					}
				}
			}
		}
		return ret;
	}
	/**
	 * Immediately execute the request
	 * @param request ChannelRequest
	 * @return ChannelResponse
	 */
	private ChannelResponse exec(ChannelRequest request) {
		// synchronous - execute request on current thread
		Object ret = null;
		try {
			ret = exec(request.getMethod(), request.getParameters(),
					   request.getObjectID());
		} catch (VueRemoteException e) {
			// A failure becomes the result itself; the flag true marks the response as complete
			// either way.
			ret = e;
		}
		ChannelResponse response = new ChannelResponse(request.getChannelID(),
			request.getRequestID());
		response.setResult(ret, true);
		return response;
	}
	/**
	 * Execute asynchronously
	 * @param request ChannelRequest
	 * @return ChannelResponse holding the server request ID as its result
	 */
	private ChannelResponse execAsync(ChannelRequest request) {
		ChannelResponse response = new ChannelResponse(request.getChannelID(),
			request.getRequestID());
		// asynchronous - create request, enqueue it in the channel worker thread
		Long serverRequestID = null;
		synchronized (responses) {
			// The counter is only advanced here, inside the responses lock, so IDs within this
			// channel are distinct and start at 0.
			serverRequestID = generateRequestID();
			// The placeholder carries the server request ID with the flag false. It is stored
			// before the element is queued because the worker later puts its finished response
			// under the same key, and that response must not be overwritten by this placeholder.
			response.setResult(serverRequestID, false);
			responses.put(serverRequestID, response);
		}
		// Enqueue the request in the channel worker thread
		addRequest(new RequestElement(serverRequestID, request, response));
		// Return the ChannelResponse
		return response;
	}
	/**
	 * Guarded by its own monitor; every access synchronizes on it.
	 */
	private final Map responses = new HashMap();
	private final Map threads = new HashMap();
	private final List extraThreads = new ArrayList();
	private ServerProxy serverProxy;
	private int extraThreadCount = 0;
	private int maxExtraThreads = 0;
	/**
	 * Creates a new channel thread. Channel threads are used
	 * to process requests objects in a queue.
	 * @param index int the index used in the thread name
	 */
	void createChannelThread(int index) {
		ChannelThread thread = new ChannelThread();
		thread.setName("Channel-" + channelId + " Worker #" + index);
		thread.start();
		// Keyed by the thread calling this method, not by the worker, so destroyChannelThread must
		// be called from that same thread. A second call from the same thread replaces the entry.
		threads.put(Thread.currentThread(), thread);
	}
	/**
	 * Destroys the channel thread associated with
	 * the current thread executing this method.
	 */
	void destroyChannelThread() {
		ChannelThread thread = (ChannelThread)threads.remove(Thread.currentThread());
		if (thread != null) {
			// The worker is not interrupted: it finishes the requests already queued first.
			thread.stopSafely();
		}
	}
	/**
	 * Creates an extra channel thread, used when the
	 * number of pending requests reaches the number
	 * of serving threads.
	 */
	private void createExtraChannelThread() {
		// The counter only grows, so extra worker names stay unique after earlier extras have
		// exited.
		extraThreadCount++;
		ChannelThread thread = new ChannelThread();
		thread.setName("Channel-" + channelId + " Extra Worker #" + extraThreadCount);
		thread.setExtra();
		thread.start();
		extraThreads.add(thread);
	}
	/**
	 * This method checks whether we currently
	 * have a sufficient number of channel threads
	 * for processing the corresponding channel's
	 * queued requests, and creates an extra thread
	 * if the number of pending requests reaches the
	 * number of serving threads and the maximum
	 * number of extra threads is not reached yet.
	 * This method must be used before a request is
	 * actually enqueued, and so, within a
	 * synchronized(queue) block to avoid concurrent
	 * issues regarding the expected total counts!
	 */
	private void checkChannelThreads() {
		// if we have as many pending requests as
		// current live channel threads, we will have
		// to start an extra thread to handle this
		// flow of incoming request, without messing
		// with the number of 'normal' channel threads
		if (pendingRequests >= threads.size() + extraThreads.size()) {
			if (extraThreads.size() < maxExtraThreads) {
				// increases the number of channel threads
				// due to a temporary large workload
				getLogger().warn("Number of pending requests (" + pendingRequests
					+ ") on channel " + channelId + " is more than number " +
					"of serving threads, creating extra thread");
				createExtraChannelThread();
			} else {
				// can not create any additional thread
				getLogger().warn("Number of pending requests (" + pendingRequests
					+ ") on channel " + channelId + " is more than number " +
					"of serving threads, maximum number of extra threads (" +
					maxExtraThreads + ") is reached");
			}
		}
	}
	/**
	 * This channel's queue.
	 */
	private final Object queueLock = new Object();
	/**
	 * Counter for this channel's request identifiers,
	 * starting at 0.
	 */
	private long requestIdCounter = 0;
	/**
	 * This channel's queue of requests.
	 */
	private final List requestQueue = new ArrayList();
	/**
	 * This channel's number of pending requests, which
	 * is the number of currently executing requests.
	 */
	private int pendingRequests = 0;
	/**
	 * This class implements a channel worker thread,
	 * taking requests from the channel's queue and
	 * executing them.
	 */
	private class ChannelThread extends Thread {
		public void run() {
			try {
				// process requests from the queue as long as they are there
				while (true) {
					// wait() releases the requestQueue lock. After waking, the loop rechecks the
					// queue and the stop and exit conditions, since another worker may already
					// have taken the element.
					RequestElement requestElement = null;
					// The stopped flag is checked only when the queue is empty, so requests
					// already queued are still executed before a stopping worker ends.
					synchronized (requestQueue) {
						// Even though we notify the queue's lock when
						// new requests have been added, we could very well
						// not be listening to it (thus, we recheck the queue)
						if (!requestQueue.isEmpty()) {
							requestElement = (RequestElement)requestQueue.get(0);
							requestQueue.remove(0);
							// Cancelled elements are dropped without being counted as pending and
							// without any response being stored for them.
							if (requestElement.isCanceled()) {
								requestElement = null;
							} else {
								// Counted while the lock is still held, so checkChannelThreads
								// sees the new count at once.
								pendingRequests++;
							}
						} else {
							// overpass the wait() if the thread has been
							// notified for shutdown
							if (stopped) {
								// returns from the entire thread, since there
								// is no pending request available in the queue
								break;
							}
							// an extra thread ends when the pending requests
							// are well below the number of serving threads
							else if (extra && pendingRequests < threads.size() + extraThreads.size() - 5) {
								// remove this thread from the list of extra threads
								extraThreads.remove(this);
								break;
							}
							// block until there actually is some pending request
							requestQueue.wait();
						}
					}
					// if we obtained a request element, execute it
					if (requestElement != null) {
						try {
							// execute the request
							ChannelResponse response = exec(requestElement.getRequest());
							// store the results
							synchronized (responses) {
								// Replaces the placeholder stored by execAsync with the completed
								// response, whose result flag is true, so the next
								// channelGetResponse returns it and drops it from the map.
								responses.put(requestElement.getServerRequestID(), response);
							}
							// notify the server proxy of the response for the
							// current server request
							serverProxy.onChannelResponse(requestElement.getServerRequestID(), response);
						} finally {
							// Decremented under the same lock that guards the increment and
							// checkChannelThreads, and in finally, so the count stays right even
							// when exec or onChannelResponse throws.
							synchronized (requestQueue) {
								pendingRequests--;
							}
						}
					}
				}
			} catch (InterruptedException e) {
				// An interrupt while waiting ends this worker.
				getLogger().warn("Channel request dispatcher has been " +
					"interrupted", e);
			}
		}
		/**
		 * Use this thread as an extra thread created to
		 * fill up the lack of channel threads when many
		 * requests are pending. An extra channel thread
		 * ends when it finds the queue empty and the number
		 * of pending requests is more than 5 below the
		 * overall number of serving threads.
		 */
		private void setExtra() {
			this.extra = true;
		}
		/**
		 * This method shutdowns the channel thread
		 * once the queue has no more requests.
		 */
		private void stopSafely() {
			// notifyAll wakes every waiting worker, not only this one; the others find the queue
			// empty and their own stopped flag unset, and wait again.
			synchronized (requestQueue) {
				stopped = true;
				// wake up the waiting threads so that they
				// can finish once the queue is empty
				requestQueue.notifyAll();
			}
		}
		/**
		 * Flag indicating whether the channel thread
		 * was asked for a shutdown, in which case we
		 * must stop when there is no more request...
		 * Otherwise, we would stay there waiting on
		 * the queue forever!
		 */
		private boolean stopped = false;
		/**
		 * Flag indicating whether the current thread
		 * is an extra channel thread for this channel
		 */
		private boolean extra = false;
	}
	/**
	 * Creates a new request ID, specific to this channel
	 * instance. This request ID may be duplicated across
	 * channels, but it will always be unique for each
	 * channel.
	 * @return Long the unique request ID for this channel instance
	 */
	private Long generateRequestID() {
		// return the next request ID
		return new Long(requestIdCounter++);
	}
	/**
	 * Enqueues the specified server request objects
	 * to the channel's queue, and notifies the channel
	 * worker thread that a request is available.
	 * @param request RequestElement the requests
	 * object made by the server client thread and
	 * to be processed by the asynchronous channel
	 * dispatcher.
	 */
	private void addRequest(RequestElement request) {
		// checkChannelThreads must run before the add and within this lock. One element is added
		// per call, so waking a single waiting worker with notify is enough.
		synchronized (requestQueue) {
			// make sure enough threads serve the queue
			checkChannelThreads();
			// Add the request to this channel's queue
			requestQueue.add(request);
			// Notify the queue that a request is available
			requestQueue.notify();
		}
	}
	/**
	 * Utility class helping to identify which response
	 * should be made for the corresponding request.
	 */
	private class RequestElement {
		RequestElement(Long requestID,
					   ChannelRequest request,
					   ChannelResponse response) {
			this.serverRequestID = requestID;
			this.request = request;
			this.response = response;
			this.canceled = false;
		}
		private Long getServerRequestID() {
			return serverRequestID;
		}
		private ChannelRequest getRequest() {
			return request;
		}
		private ChannelResponse getResponse() {
			return response;
		}
		/**
		 * Indicates whether this request has been canceled.
		 * @return boolean true if the request has been canceled
		 */
		private boolean isCanceled() {
			return canceled;
		}
		/**
		 * Cancels this request, by setting a flag declaring its
		 * corresponding request as canceled.
		 */
		private void cancel() {
			this.canceled = true;
		}
		private boolean canceled;
		private Long serverRequestID;
		private ChannelRequest request;
		private ChannelResponse response;
	}
	private int channelId;
	/**
	 * Obtains the short version of the class' name
	 * by returning the name after the last '.'.
	 * For instance, the long name
	 * - com.melsanor.jvueserver.ServerProxy
	 * will be returned with the short version
	 * - ServerProxy
	 * @param clazz the class whose name we need
	 * @return the short version of the class' name
	 */
	private String getShortName(Class clazz) {
		String name = clazz.getName();
		int lastKeywordIndex = name.lastIndexOf('.');
		if (lastKeywordIndex >= 0) {
			name = name.substring(lastKeywordIndex + 1);
		}
		return name;
	}
	/**
	 * Removes the response for the provided request ID
	 *
	 * @param requestID Long the corresponding request ID
	 */
	public void removeResponse(Long requestID) {
		synchronized (responses) {
			responses.remove(requestID);
		}
	}
}
