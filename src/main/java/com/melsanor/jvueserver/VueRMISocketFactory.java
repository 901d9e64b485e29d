package com.melsanor.jvueserver;

import com.melsanor.jvueserver.logger.JVueLogger;

import java.io.IOException;
import java.net.ServerSocket;
import java.net.Socket;
import java.rmi.server.RMISocketFactory;

/**
 * <p/>
 * Handles the Creation of server socket. We need this factory because 'passive'-mode users will need to know which
 * port is open to them from the DMS server.
 *
 * So we cycle through the range of open ports.
 */
public class VueRMISocketFactory extends RMISocketFactory
    {

    private static final JVueLogger logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");

    private int minPort = 0;

    private int maxPort = 0;

    private int nextPort = 0;


    /**
     * Constructor
     *
     * @param minPort the minimum port number that can be assigned to this RMI socket factory.
     * @param maxPort the maximum port number that can be assigned to this RMI socket factory.
     */
    public VueRMISocketFactory(int minPort, int maxPort)
        {
        this.minPort = minPort;
        this.maxPort = maxPort;
        nextPort = minPort;
        }

    /**
     * Return the stored logger.
     *
     * @return the stored logger.
     */
    private static JVueLogger getLogger()
        {
        return logger;
        }

    private static RMISocketFactory getFactory()
        {
        return RMISocketFactory.getDefaultSocketFactory();
        }

    /**
     * Generate a port number.
     * Each time this function is called, it is possible that the return value is different.
     * (e.i. value is operated, then returned), the next time this function is called, it returns the
     * next value.
     *
     * @return an available port number.
     */
    private synchronized int getDefaultPort()
        {
        // if we have no range
        if (this.minPort == this.maxPort)
            {
            return 0;
            }

        // Hands out ports in round robin over [minPort, maxPort] inclusive; e.g. with 5000..5002
        // successive calls return 5000, 5001, 5002, 5000. Synchronized so concurrent callers never
        // get the same port from one step.
        int lastport = this.nextPort++;
        if (this.nextPort > this.maxPort)
            {
            this.nextPort = this.minPort;
            }

        return lastport;
        }

    /**
     *
     * @param port the port to use.
     * @return the ServerSocket that this factory will create.
     * @throws IOException in case of errors.
     *
     * @see java.rmi.server.RMISocketFactory
     */
    @Override
    public ServerSocket createServerSocket(int port) throws IOException
        {
        getLogger().debug("VueRMISocketFactory: createServerSocket(" + port + ")");

        ServerSocket socket = null;

        // RMI passes 0 for an anonymous port; only then is the configured range used, and an
        // explicit port is tried first as given.
        if (port == 0)
            {
            port = getDefaultPort();
            }

        if (port != 0)
            {
            // if the port is not available, keep trying the next ports of the range
            // but give up when it starts again from the initial port
            int initialPort = port;
            int attempts = 0;
            // Tries each port of the range at most once; the loop ends when the cycle returns to
            // the first port tried or every range port has been tried, so a fully busy range
            // yields null rather than an exception.
            do
                {
                try
                    {
                    // A bind failure is swallowed on purpose so the next port in the range can be
                    // tried; socket stays null on failure.
                    socket = getFactory().createServerSocket(port);
                    }
                catch (IOException ex)
                    {
                    }

                if (socket != null)
                    {
                    break;
                    }

                // get a new one
                port = getDefaultPort();

                // stop if we started again at the first one or if we get a 0
                }
            while (port != initialPort && port != 0 && ++attempts <= this.maxPort - this.minPort + 1);
            }
        else
            {
            // create a socket with default values
            socket = getFactory().createServerSocket(port);
            }

        getLogger().debug("VueRMISocketFactory: createServerSocket(" + port + ") returns " + socket);

        return socket;
        }

    /**
     * Create a new socket.
     *
     * @param host host host
     * @param port port port
     * @return Socket
     * @throws IOException IOException
     *
     * @see java.rmi.server.RMISocketFactory
     */
    @Override
    public Socket createSocket(String host, int port) throws IOException
        {
        // Client sockets need no port range, so they go straight to the default factory.
        return getFactory().createSocket(host, port);
        }
    }
