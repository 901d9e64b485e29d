/*
 * Routes batches of channel requests, and single remote method calls, to one of two Channel
 * objects it owns, and keeps the master remote object and a list of remote objects for subclasses
 * and package code. Batch requests pick a channel through getChannel by their channel ID, while
 * single calls always go to the first channel. Thread limits, thread creation and thread teardown
 * are passed to both channels in turn. Subclasses can override onChannelResponse to react to
 * finished requests.
 */
package com.melsanor.jvueserver;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.ObjectID;
import com.melsanor.core.VueRemoteException;
import com.melsanor.jvueserver.logger.JVueLogger;

public abstract class ServerProxy {
    /**
     * One logger shared by every proxy instance; package code reaches it through getLogger.
     */
    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");

    private RemoteObject masterObject_ = null;
    private RemoteObjectList remoteObjects_ = null;
    private Channel[] channels_ = null;

    static JVueLogger getLogger(){
        return logger;
    }

    public ServerProxy(RemoteObject masterObject) {
        masterObject_ = masterObject;
        remoteObjects_ = new RemoteObjectList();

        // There are exactly two channels, and getChannel picks by array index, so a request with
        // channel ID 1 goes to the channel built with 2, and ID 2 falls back to index 0.
        channels_ = new Channel[2];
        channels_[0] = new Channel(this, 1);
        channels_[1] = new Channel(this, 2);
    }
    
    private Channel getChannel(int id) {
        // Out-of-range IDs are not rejected but routed to the first channel, e.g. -1 or 5 both
        // select index 0.
        if (id < 0 || id >= channels_.length) 
            id = 0; // fall back to the first channel
        return channels_[id];
    }

    protected ChannelResponse[] exec(ChannelRequest[] chRequests) {
        return exec(chRequests, false);
    }

    protected ChannelResponse[] exec(ChannelRequest[] chRequests, boolean localOnly) {
        // A null batch gives a null result rather than an empty array.
        if (chRequests== null) return null;
        ChannelResponse[] chResponse = new ChannelResponse[chRequests.length];
        // Each response keeps the position of its request, and a null request yields a null
        // response in the same slot.
        for (int i = 0; i < chRequests.length; i++) {
            if (chRequests[i] == null) 
                chResponse[i] = null;
            else 
                chResponse[i] = getChannel(chRequests[i].getChannelID()).execRequest(chRequests[i], localOnly);
        }
        return chResponse;
    }
    
    
    public Object exec(String methodName, Object[] args, ObjectID rObjID) throws VueRemoteException {
        ChannelRequest chReq = new ChannelRequest(0, 0,rObjID, methodName, args, true);
        // Sent with the single-argument execRequest, so the localOnly flag is never passed, and
        // only the result object reaches the caller.
        ChannelResponse chResponse = getChannel(0).execRequest(chReq);//always use the first channel
        return chResponse.getResult();
    }
    
    RemoteObjectList getRemoteObjectList() {
        return remoteObjects_;
    }
    
    RemoteObject getMasterRemoteObject(){
        return masterObject_;
    }

    protected void setMaxNumExtraThreads(int maxNum) {
        for (int i = 0; i < channels_.length; i++) {
            channels_[i].setMaxNumExtraThreads(maxNum);
        }
    }
    
    protected void createChannelThreads(int numThreads) {
        for (int i = 0; i < channels_.length; i++) {
            channels_[i].createChannelThread(numThreads);
        }
    }
    
    protected void destroyChannelThreads() {
        for (int i = 0; i < channels_.length; i++) {
            channels_[i].destroyChannelThread();
        }
    }

    /**
     * Empty hook that subclasses override to handle a finished response.
     */
    protected void onChannelResponse(Long requestId, ChannelResponse response) {
    }
    
    protected void removeChannelResponse(int channelId, Long requestId) {
        getChannel(channelId).removeResponse(requestId);
    }

}
