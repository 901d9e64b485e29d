package com.melsanor.vueconnection;

import com.melsanor.core.Cancelable;
import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.job.Job;
import com.melsanor.job.JobGroup;

import java.util.ArrayList;
import java.util.List;

/**
 * The client end of a connection to the server. A subclass moves arrays of channel requests to
 * the server and brings back the responses ({@link #execute(ChannelRequest[])}); this class
 * builds the requests, sends one array at a time, and completes asynchronous requests by
 * polling the server with "channelGetResponse" on a background job.
 */
public abstract class RemoteChannel
{
    /** Shortest and longest pause between two polls for asynchronous results, in ms. */
    private static final long MIN_POLL_INTERVAL = 50L;
    /**
     * Polling starts at 50 ms and doubles after each unanswered round: 50, 100, 200, 400, then at
     * most 500 ms.
     */
    private static final long MAX_POLL_INTERVAL = 500L;

    private JobGroup jobGroup = null;
    private long lastRequestID = 0L;
    private boolean synchronous = true;

    /** Asynchronous requests whose result has not arrived yet. */
    private final List pending = new ArrayList();
    /**
     * True while a poller runs. It is read and changed only under the pending lock.
     */
    private boolean polling = false;

    /**
     * Sends the requests to the server and returns one response per request.
     */
    protected abstract ChannelResponse[] execute(ChannelRequest[] chReq) throws VueRemoteException;

    /**
     * Opens the connection to the given server address.
     */
    public abstract void connect(String host) throws VueRemoteException;

    public abstract void close() throws VueRemoteException;

    /**
     * @return the port used when an address gives none (0 when ports do not apply)
     */
    public abstract int getDefaultPort();

    /**
     * Sets the job group that runs the polling job of asynchronous requests.
     */
    protected void setJobGroup(JobGroup jobGroup)
    {
        this.jobGroup = jobGroup;
    }

    /**
     * Sets the flag sent with blocking requests. When it is false the server runs them like
     * asynchronous requests, and the call waits for the result by polling.
     */
    void setFlag(boolean synchronous)
    {
        this.synchronous = synchronous;
    }

    /**
     * Forgets the asynchronous requests still waiting; their callers get a failure.
     */
    void reset()
    {
        failPending(new VueRemoteException("Channel reset"));
    }

    /**
     * Runs a method on the server and waits for its result.
     *
     * @param channelID server channel (0 or 1)
     * @param method name of the method
     * @param params its arguments
     * @param objectId the remote object, or null for the server's connection object
     * @return the result
     * @throws VueRemoteException the server's exception or a transport failure
     */
    public Object exec(int channelID, String method, Object[] params, ObjectID objectId)
            throws VueRemoteException
    {
        return exec(channelID, method, params, objectId, null);
    }

    /**
     * Like {@link #exec(int, String, Object[], ObjectID)}. With a Cancelable the request runs
     * asynchronously and is cancelled on the server once the Cancelable reports it.
     */
    public Object exec(int channelID, String method, Object[] params, ObjectID objectId,
            Cancelable canceler) throws VueRemoteException
    {
        // A Cancelable forces an asynchronous request, so the call can poll and cancel it.
        // Otherwise the channel flag decides.
        final boolean sync = synchronous && canceler == null;
        final ChannelResponse response = send(new ChannelRequest(channelID, nextRequestID(),
                objectId, method, params, sync));
        if (!response.isResultSet()) {
            // the server queued the request: its result holds the server request ID
            return waitForResult(channelID, (Long) response.getResult(), canceler);
        }
        // A server exception arrives as the result and is thrown here.
        return result(response);
    }

    /**
     * Starts a method on the server without waiting. The returned response is completed when the
     * result arrives; its monitor is notified then.
     */
    public ChannelResponse execAsync(int channelID, String method, Object[] params,
            ObjectID objectId) throws VueRemoteException
    {
        final long requestID = nextRequestID();
        final ChannelResponse response = send(new ChannelRequest(channelID, requestID, objectId,
                method, params, false));
        if (response.isResultSet())
            return response;
        // The caller gets a new response under the local request ID. The server's answer is set
        // into it once polling receives it.
        final ChannelResponse local = new ChannelResponse(channelID, requestID);
        synchronized (pending) {
            // The entry is added and the poller started under one lock, so a poller that has just
            // found the list empty cannot miss this entry.
            pending.add(new PendingRequest(channelID, (Long) response.getResult(), local));
            startPoller();
        }
        return local;
    }

    /**
     * Starts a method on the server without waiting and without following it: the response holds
     * the server's request ID as long as the result is not set.
     */
    public ChannelResponse execUnblocked(int channelID, String method, Object[] params,
            ObjectID objectId) throws VueRemoteException
    {
        return send(new ChannelRequest(channelID, nextRequestID(), objectId, method, params,
                false));
    }

    /**
     * Cancels the asynchronous requests still running on the server. Their callers get a
     * failure.
     */
    public void cancelPendingRequests()
    {
        final Object[] requests;
        synchronized (pending) {
            // The list is copied so no lock is held while the cancel requests travel.
            requests = pending.toArray();
        }
        if (requests.length == 0)
            return;
        final ChannelRequest[] cancels = new ChannelRequest[requests.length];
        for (int i = 0; i < requests.length; i++) {
            final PendingRequest p = (PendingRequest) requests[i];
            cancels[i] = new ChannelRequest(p.channelID, p.serverID.longValue(), null,
                    "channelCancelRequest", null, true);
        }
        try {
            // All cancels go to the server in one array.
            executeLocked(cancels);
        }
        catch (VueRemoteException ignore) {
            // the requests are given up locally in any case
        }
        // Requests answered in the meantime are no longer pending and keep their result.
        failPending(new VueRemoteException("Request canceled"));
    }

    private synchronized long nextRequestID()
    {
        // IDs start at 1. This shares the channel's monitor with executeLocked, so a new ID waits
        // while an array is in transit.
        return ++lastRequestID;
    }

    /**
     * One request array at a time goes over the connection.
     */
    private ChannelResponse[] executeLocked(ChannelRequest[] requests) throws VueRemoteException
    {
        // This is the same monitor that subclass methods such as connect and close hold, so no
        // array runs during them.
        synchronized (this) {
            return execute(requests);
        }
    }

    private ChannelResponse send(ChannelRequest request) throws VueRemoteException
    {
        final ChannelResponse[] responses = executeLocked(new ChannelRequest[] { request });
        // A missing array, an empty array or a null first entry all count as no answer.
        if (responses == null || responses.length == 0 || responses[0] == null)
            throw new VueRemoteException("No response for " + request.getMethod());
        return responses[0];
    }

    private static Object result(ChannelResponse response) throws VueRemoteException
    {
        final Object result = response.getResult();
        // Other results, null included, are returned as they are.
        if (result instanceof VueRemoteException)
            throw (VueRemoteException) result;
        return result;
    }

    /**
     * Polls for the result of a queued request on the calling thread.
     */
    private Object waitForResult(int channelID, Long serverID, Cancelable canceler)
            throws VueRemoteException
    {
        long interval = MIN_POLL_INTERVAL;
        while (true) {
            if (canceler != null && canceler.isCanceled()) {
                // This is checked before each poll, so a cancel takes effect within one interval.
                // A failure of the cancel request itself is thrown instead.
                executeLocked(new ChannelRequest[] { new ChannelRequest(channelID,
                        serverID.longValue(), null, "channelCancelRequest", null, true) });
                throw new VueRemoteException("Request canceled");
            }
            final ChannelResponse response = send(new ChannelRequest(channelID,
                    serverID.longValue(), null, "channelGetResponse", null, true));
            if (response.isResultSet())
                return result(response);
            try {
                Thread.sleep(interval);
            }
            catch (InterruptedException ex) {
                // Restores the interrupt flag for the caller before giving up.
                Thread.currentThread().interrupt();
                throw new VueRemoteException("Interrupted while waiting for the result", ex);
            }
            interval = Math.min(interval * 2, MAX_POLL_INTERVAL);
        }
    }

    /**
     * Starts the polling job unless it runs already. Called with the pending lock held.
     */
    private void startPoller()
    {
        if (polling)
            return;
        polling = true;
        final Runnable poll = new Runnable() {
            public void run()
            {
                pollPending();
            }
        };
        // Without a job group a daemon thread polls, so it does not keep the JVM alive.
        if (jobGroup != null) {
            jobGroup.add(new Job("Channel response poller") {
                @Override
                public void doWork()
                {
                    poll.run();
                }
            });
        }
        else {
            final Thread thread = new Thread(poll, "Channel response poller");
            thread.setDaemon(true);
            thread.start();
        }
    }

    /**
     * Asks the server for the results of all pending requests in one array, completes the
     * answered ones and waits a little between rounds, until nothing is pending.
     */
    private void pollPending()
    {
        long interval = MIN_POLL_INTERVAL;
        while (true) {
            final Object[] requests;
            synchronized (pending) {
                if (pending.isEmpty()) {
                    // Cleared under the same lock as additions, so the next execAsync starts a new
                    // poller.
                    polling = false;
                    return;
                }
                requests = pending.toArray();
            }
            final ChannelRequest[] polls = new ChannelRequest[requests.length];
            for (int i = 0; i < requests.length; i++) {
                final PendingRequest p = (PendingRequest) requests[i];
                polls[i] = new ChannelRequest(p.channelID, p.serverID.longValue(), null,
                        "channelGetResponse", null, true);
            }
            boolean answered = false;
            try {
                final ChannelResponse[] responses = executeLocked(polls);
                // Responses are matched to requests by position; extra or missing entries are
                // ignored.
                for (int i = 0; responses != null && i < requests.length && i < responses.length; i++) {
                    if (responses[i] != null && responses[i].isResultSet()) {
                        complete((PendingRequest) requests[i], responses[i].getResult());
                        answered = true;
                    }
                }
            }
            catch (VueRemoteException ex) {
                // A transport failure fails every request pending at that moment, not only those
                // in this round.
                failPending(ex);
            }
            // Any answer resets the pause to 50 ms, and quiet rounds back off toward 500 ms.
            interval = answered ? MIN_POLL_INTERVAL : Math.min(interval * 2, MAX_POLL_INTERVAL);
            try {
                Thread.sleep(interval);
            }
            catch (InterruptedException ex) {
                // The loop goes on, finds the list empty and ends, unless new requests arrived
                // meanwhile.
                failPending(new VueRemoteException("Polling interrupted", ex));
            }
        }
    }

    private void complete(PendingRequest request, Object result)
    {
        synchronized (pending) {
            // Only the first completion counts, so a late result after a failure or cancel is
            // dropped.
            if (!pending.remove(request))
                return;
        }
        synchronized (request.response) {
            // Waiters must wait on this response's own monitor to be woken here.
            request.response.setResult(result, true);
            request.response.notifyAll();
        }
    }

    private void failPending(VueRemoteException ex)
    {
        final Object[] requests;
        synchronized (pending) {
            // Copied so that complete can take the pending lock for each request itself.
            requests = pending.toArray();
        }
        for (int i = 0; i < requests.length; i++)
            complete((PendingRequest) requests[i], ex);
    }

    /**
     * An asynchronous request the server has queued.
     */
    private static final class PendingRequest
    {
        final int channelID;
        /**
         * The server's request ID, taken from the result of the queued response.
         */
        final Long serverID;
        final ChannelResponse response;

        PendingRequest(int channelID, Long serverID, ChannelResponse response)
        {
            this.channelID = channelID;
            this.serverID = serverID;
            this.response = response;
        }
    }
}
