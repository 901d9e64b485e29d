package com.melsanor.jvue.jsonsrv;

import com.googlecode.jsonrpc4j.JsonRpcBasicServer;
import com.melsanor.jvue.JVueApp;
import com.melsanor.util.Messages;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The JSON-RPC control server of {@link JVueApp}: an HTTP server on localhost that takes
 * JSON-RPC requests by POST and calls the {@link AvService} methods of an {@link AvServiceImpl}.
 * The script client runs in a browser page served from this machine, so the answers allow a
 * local origin only; a request from a page of any other origin is refused.
 * Calls run on a pool of threads: getNextEvents waits for events while other calls go on.
 */
public class JsonSrv
{
    private final AvServiceImpl service;
    private final HttpServer httpServer;
    private final ExecutorService executor;

    /**
     * Starts the server.
     *
     * @param app the application the calls go to
     * @param port the local port to listen on
     * @throws IOException when the port cannot be used
     */
    public JsonSrv(JVueApp app, int port) throws IOException
    {
        service = new AvServiceImpl();
        service.setJVue(app);
        final JsonRpcBasicServer rpcServer = new JsonRpcBasicServer(service, AvService.class);

        httpServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        httpServer.createContext("/", new RpcHandler(rpcServer));
        executor = Executors.newCachedThreadPool();
        httpServer.setExecutor(executor);
        httpServer.start();
        Messages.msg("JSON-RPC Server listening on port " + port);
    }

    /**
     * Waits until the server has stopped.
     */
    public void join() throws InterruptedException
    {
        executor.awaitTermination(Long.MAX_VALUE, TimeUnit.DAYS);
    }

    /**
     * Queues a script callback; the client fetches it with getNextEvents.
     *
     * @param callbackName name of the script function
     * @param arguments its arguments
     * @param frameID the frame that fires it, null for the main frame
     */
    public void notifyCallback(String callbackName, Object[] arguments, String frameID)
    {
        service.notifyCallback(callbackName, arguments, frameID);
    }

    /**
     * Hands each POSTed request to the JSON-RPC server; answers the preflight of browsers.
     */
    private static final class RpcHandler implements HttpHandler
    {
        private final JsonRpcBasicServer rpcServer;

        RpcHandler(JsonRpcBasicServer rpcServer)
        {
            this.rpcServer = rpcServer;
        }

        public void handle(HttpExchange exchange) throws IOException
        {
            try {
                // A browser page may call only when it was served from this machine; a page of
                // another origin is refused. A client that sends no Origin is answered as before.
                final String origin = exchange.getRequestHeaders().getFirst("Origin");
                if (origin != null) {
                    if (!origin.matches("https?://(localhost|127\\.0\\.0\\.1|\\[::1\\])(:\\d+)?")) {
                        exchange.sendResponseHeaders(403, -1);
                        return;
                    }
                    exchange.getResponseHeaders().add("Access-Control-Allow-Origin", origin);
                }
                final String method = exchange.getRequestMethod();
                if ("OPTIONS".equalsIgnoreCase(method)) {
                    exchange.getResponseHeaders().add("Access-Control-Allow-Methods", "POST, OPTIONS");
                    exchange.getResponseHeaders().add("Access-Control-Allow-Headers", "Content-Type");
                    exchange.sendResponseHeaders(204, -1);
                    return;
                }
                if (!"POST".equalsIgnoreCase(method)) {
                    exchange.sendResponseHeaders(405, -1);
                    return;
                }
                final ByteArrayOutputStream answer = new ByteArrayOutputStream();
                final InputStream in = exchange.getRequestBody();
                try {
                    rpcServer.handleRequest(in, answer);
                }
                finally {
                    in.close();
                }
                exchange.getResponseHeaders().add("Content-Type", "application/json-rpc");
                exchange.sendResponseHeaders(200, answer.size());
                final OutputStream out = exchange.getResponseBody();
                answer.writeTo(out);
                out.close();
            }
            finally {
                exchange.close();
            }
        }
    }
}
