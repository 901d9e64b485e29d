/*
 * Forwards calls for one server-side object: each execute variant passes a method name,
 * parameters, a channel id and the stored object id to the RemoteChannel and returns its result.
 * The constructor calls initialize, which asks the server on channel 1 for an id when none was
 * given. release sends "finalize" on channel 1 and clears that id. When the debug level reaches
 * TRACE_LEVEL, calls are logged and timed, with a running total kept per instance; subclasses
 * reach the channel through getChannel.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.Cancelable;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.RemoteMethod;
import com.melsanor.core.RemoteMethodConstants;
import com.melsanor.core.VueRemoteException;
import com.melsanor.util.Messages;

import java.lang.reflect.Array;
import java.util.Vector;

/**
 * Base for objects that have a server-side counterpart. Unless an object id
 * is given, the counterpart is created through an "init" call.
 */
public abstract class RemoteObjectBase implements RemoteMethodConstants
{
	private RemoteChannel channel;
	private ObjectID objectId;


	// for profiling
	private static Vector loggedMethods = new Vector();
	private final static int TRACE_LEVEL = 100;
	/**
	 * Milliseconds summed over timed calls on this instance.
	 */
	private long totalExecTime = 0l;
	/**
	 * Length of the current run of consecutive "clbGetRemoteEvents" calls, used to quiet repeated
	 * polling in the trace.
	 */
	private long eventPollCount = 0l;

	public RemoteObjectBase( RemoteChannel channel, ObjectID objectId)
			throws Exception
	{
		this.channel = channel;
		this.objectId = objectId;
		// Because initialize runs inside this constructor, an override in a subclass runs before
		// that subclass's own fields are assigned.
		initialize();
	}

	// profiling
	private void recordMethod(String method) {
		// Only the text before the first ';' is kept, so "name;x" is recorded as "name";
		// duplicates are skipped, and the static list is locked because all instances share it.
		int k = method.indexOf(";");
		if (k >= 0)
			method = method.substring(0, k);
		synchronized (loggedMethods)
		{
			if (!loggedMethods.contains(method)) loggedMethods.addElement(method);
		}
	}

	protected Object execute( String methodName, Object params[])
			throws VueRemoteException
	{
		// Shorthand for channel 0 with no canceler.
		return execute( 0, methodName, params);
	}

	protected Object execute( int channelID, String methodName, Object params[])
			throws VueRemoteException
	{
		return execute(channelID, methodName, params, null);
	}

	// profiling
	protected Object execute( int channelID, String methodName, Object params[], Cancelable canceler)
			throws VueRemoteException
	{
		long now = 0;
		int UnusedSequence = 0;
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			// Only the first three calls of a polling run are logged, and any other method resets
			// the run; for example, with four polls in a row, polls 1 to 3 are logged and the
			// fourth is silent.
			if ("clbGetRemoteEvents".equals(methodName) ) ++eventPollCount;
			else eventPollCount = 0;
			if (eventPollCount <= 3) {
				Messages.debugMsg(TRACE_LEVEL, ">> Exec("+ methodName + ")");
			}
			// The start time is taken only while tracing; otherwise the call runs untimed.
			now = System.currentTimeMillis();
		}
		Object result = channel.exec( channelID, methodName, params, objectId, canceler);
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			long delta = System.currentTimeMillis() - now;
			totalExecTime += delta;
			if (eventPollCount <= 3) {
				Messages.debugMsg(TRACE_LEVEL, "<< Exec: result = " + formatResult(methodName, result));
				Messages.debugMsg(TRACE_LEVEL, "exec time: " + delta + ", Total : " + totalExecTime);
			}
		}
		return result;
	}

	public Object[] batchExec( RemoteMethod methods[])
			throws VueRemoteException
	{
		return batchExec( 0, methods);
	}

	public Object[] batchExec( int channelID, RemoteMethod methods[])
			throws VueRemoteException
	{
		long now = 0;
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			StringBuffer cmdName = new StringBuffer(">> BatchExec:");
			if (methods != null)
			{
				for (int i = 0; i < methods.length; i++)
					cmdName.append("\n  " + methods[i].getName());
			}
			Messages.debugMsg(TRACE_LEVEL, cmdName.toString());
			eventPollCount = 0l;
			now = System.currentTimeMillis();
		}
		// All methods travel as the parameters of one "batchExec" call, and the reply is one
		// array; the logging below pairs results[i] with methods[i].
		Object[] results = (Object[])channel.exec( channelID, "batchExec", methods, objectId);
		if (Messages.getDebugLevel() > 0) {
			totalExecTime += (System.currentTimeMillis() - now);
			StringBuffer sb = new StringBuffer("<< BatchExec results:");
			if (results != null)
			{
				for (int i = 0; i < results.length; i++)
					sb.append("\n  " + formatResult(methods[i].getName(), results[i]));
			}
			Messages.debugMsg(TRACE_LEVEL, sb.toString());
			Messages.debugMsg(TRACE_LEVEL, "Total exec time: " + totalExecTime);
		}
		return results;
	}

	public ChannelResponse execAsync( int channelID, String methodName, Object params[])
			throws VueRemoteException
	{
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			Messages.debugMsg(TRACE_LEVEL, ">> ExecAsync(" + methodName + ")");
			eventPollCount = 0l;
		}
		// The call returns the channel's ChannelResponse rather than a result value; starting it
		// also resets the polling run.
		ChannelResponse response = channel.execAsync( channelID, methodName, params, objectId);
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			Messages.debugMsg(TRACE_LEVEL, "<< ExecAsync: result = " + formatResult(methodName, response));
		}
		return response;
	}

	public ChannelResponse execUnblocked( int channelID, String methodName, Object params[])
			throws VueRemoteException
	{
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			Messages.debugMsg(TRACE_LEVEL, ">> execUnblocked(" + methodName + ")");
		}
		ChannelResponse response = channel.execUnblocked( channelID, methodName, params, objectId);
		if (Messages.getDebugLevel() >= TRACE_LEVEL)
		{
			Messages.debugMsg(TRACE_LEVEL, "<< execUnblocked: result = " + formatResult(methodName, response));
		}
		return response;
	}

	protected void initialize() throws VueRemoteException
	{
		if (objectId == null)
			objectId = (ObjectID)execute( 1, "init", null);
	}

	protected RemoteChannel getChannel()
	{
		return channel;
	}

	protected void release() throws VueRemoteException
	{
		// The null check and the clearing together mean a second release sends nothing; after
		// release, calls pass a null object id to the channel.
		if (objectId != null)
		{
			execute( 1, "finalize", null);
			objectId = null;
		}
	}

	void setChannelFlag( boolean flag) { getChannel().setFlag( flag); }

	void resetChannel() { getChannel().reset(); }

	/**
	 * Replies to "getAuthorization" (in any letter case) are masked with asterisks, and arrays are
	 * shown with their length; for example, a five-element array prints its default string
	 * followed by ", size: 5".
	 */
	private String formatResult(String methodName, Object result) {
		if (methodName != null && result != null) {
			if (methodName.equalsIgnoreCase("getAuthorization")) {
				result = "**********";
			}
		}
		if (result != null && result.getClass().isArray()) {
			return ""+result+", size: " +Array.getLength(result);
		}
		return ""+result;
	}

	public void cancelPendingRequests()
	{
		channel.cancelPendingRequests();
	}
}
