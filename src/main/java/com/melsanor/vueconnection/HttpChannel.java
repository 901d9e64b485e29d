/*
 * Sends batches of channel requests to a server over HTTP, opening a new URLConnection for each
 * batch. execute serializes the request array behind a four-byte length header, posts it, and
 * reads back one serialized object: either the response array or an exception to throw. Until
 * connect runs, and again after close, every batch goes to the base URL; after connect, each batch
 * goes to one of two host-specific URLs, chosen by the highest channel id in the batch. A single
 * CookieManager carries cookies across calls: it puts them on each outgoing connection and merges
 * in those from each reply.
 */
package com.melsanor.vueconnection;

import com.melsanor.core.ChannelRequest;
import com.melsanor.core.ChannelRequestInputStream;
import com.melsanor.core.ChannelResponse;
import com.melsanor.core.VueRemoteException;
import com.melsanor.io.VueBaOutputStream;
import com.melsanor.job.JobGroup;
import com.melsanor.util.CookieManager;
import com.melsanor.util.Messages;
import com.melsanor.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.net.URL;
import java.net.URLConnection;

class HttpChannel extends RemoteChannel
{
	private final static boolean enabled = true;

	private URL baseUrl = null;
	private final CookieManager cookies = new CookieManager();
	private URL[] hostUrls = null;
	private String lastConnectionInfo = "";

	HttpChannel(JobGroup jobGroup, String url)
			throws Exception
	{
		baseUrl = new URL(url);
        setJobGroup(jobGroup);
	}

	@Override
	public synchronized void connect(String newHost) throws VueRemoteException
	{
		try
		{
			// Two URLs are built, for channel 0 and channel 1, each made by appending
			// "?host=<newHost>&channel=<i>" to the base URL.
			hostUrls = new URL[2];
			for (int i = 0; i < hostUrls.length; i++)
				hostUrls[i] = new URL(baseUrl + "?host=" + newHost + "&channel=" + i);
		}
		catch (Exception e)
		{
			// Resetting the array on failure makes execute fall back to the base URL instead of
			// using a partly filled array.
			hostUrls = null;
			throw new VueRemoteException("Bad URL", e);
		}
	}

	@Override
	public synchronized void close() throws VueRemoteException
	{
		// Nothing is held open here, since each batch opens its own connection; clearing the host
		// URLs sends later batches to the base URL.
		hostUrls = null;
	}

	void configureCookies(String domain, String[] cookieNames)
	{
		cookies.merge(domain);
		cookies.setCookieFilter(cookieNames);
	}

	@Override
	protected ChannelResponse[] execute( ChannelRequest[] chReq )
			throws VueRemoteException
	{
		Object returnObject = null;

		try
		{
			URL url = baseUrl;
			if (hostUrls != null)
				url = selectUrl(hostUrls, chReq);
			URLConnection conn = url.openConnection();
			{
				// The connection description is logged only when it differs from the last one, so
				// repeated batches to the same URL log it once.
				if (Messages.getDebugLevel() >= 100)
				{
					String connString = "" + conn;
					if (!connString.equals(lastConnectionInfo))
					{
						Messages.debugMsg(100, ">> URL connection: "+connString);
						lastConnectionInfo = connString;
					}
				}
			}
			conn.setDoOutput(true);
			conn.setDoInput(true);
			conn.setUseCaches(false);
			conn.setAllowUserInteraction(true);
			synchronized (cookies)
			{
				cookies.setConnectionCookies(conn);
			}

			// add the channel requests
			VueBaOutputStream bas = new VueBaOutputStream();
			// Four placeholder bytes reserve room for the length header, which is written over
			// them once the serialized size is known.
			bas.write( Util.bytesFromInt( 0 ));	// dummy data to fill in with the length later
			ObjectOutputStream oos = new ObjectOutputStream( bas);
			oos.writeObject( chReq );
			oos.flush();
			oos.close();

			// put the data length in front
			int len = bas.size() - 4;		// # of bytes not including the length
			bas.setCount(0);
			bas.write( Util.bytesFromInt( len));
			bas.setCount( len + 4);

			conn.setRequestProperty("Content-type", "application/octet-stream");
			// The declared length includes the four header bytes, i.e. len + 4.
			conn.setRequestProperty("Content-length", "" + bas.size());

			final OutputStream out = conn.getOutputStream();
			OutputStream fout = new BufferedOutputStream( out, 64 * 1024);
			bas.writeTo( fout);

			OutputStream tmp = null;
			try
			{
				fout.flush();
				fout.close();
				fout = tmp;
			}
			catch (IOException ignore) {}

			final InputStream in = conn.getInputStream();
			final InputStream fin = new BufferedInputStream( in, 64 * 1024);
			ChannelRequestInputStream ois = new ChannelRequestInputStream( fin);
			// Cookies set by the server in this reply are merged into the shared manager, so later
			// batches send them.
			cookies.mergeConnectionCookies(conn);
			returnObject = ois.readObject();
			try {ois.close();} catch (IOException ignore) {}
			ois = null;
		}
		catch (Exception ex)
		{
			Messages.debugMsg(50, "Exception on url connect", ex);
			throw new VueRemoteException( "Exception when trying to execute channel requests", ex);
		}
		// The server may answer with an exception object instead of responses: a
		// VueRemoteException is rethrown unchanged, any other Throwable is wrapped, and anything
		// else is cast to ChannelResponse[].
		if (returnObject instanceof VueRemoteException)
			throw (VueRemoteException)returnObject;
		else if (returnObject instanceof Throwable)
			throw new VueRemoteException("Exception received from server when executing requests: " + chReq, (Exception)returnObject);
		else
			return (ChannelResponse[])returnObject;
	}

	protected String getUrlText()
	{
		return baseUrl.toString();
	}

	@Override
	public int getDefaultPort()
	{
		// ServerConnection.sameServer uses this as the port for URLs that name none, so with this
		// channel such URLs compare as port 0.
		return 0;
	}

	/**
	 * Takes the largest channel id in the batch, starting from 0 so negative ids never win, and
	 * falls back to index 0 when that id has no URL. For example, ids {0,1} pick hostUrls[1], ids
	 * {3} pick hostUrls[0], and a null or empty batch picks hostUrls[0].
	 */
	private URL selectUrl(URL[] hostUrls, ChannelRequest[] chReq)
	{
		int id = 0;
		for (int i = 0; chReq != null && i < chReq.length; i++)
		{
			int rid = chReq[i].getChannelID();
			if (rid > id)
				id = rid;
		}
		if (id >= 0 && id < hostUrls.length)
			return hostUrls[id];
		else
			return hostUrls[0];
	}
}
