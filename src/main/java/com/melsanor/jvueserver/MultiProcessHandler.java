package com.melsanor.jvueserver;

import com.melsanor.jvueserver.event.ServerEvent;
import com.melsanor.jvueserver.event.ServerEventBroadcaster;
import com.melsanor.jvueserver.event.ServerEventListener;
import com.melsanor.jvueserver.logger.JVueLogger;
import com.melsanor.jvueserver.util.JVueSettings;
import com.melsanor.util.JavaVendor;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.util.Vector;

import javax.swing.Timer;

/**
 * Manages document server processes
 *
 */
class MultiProcessHandler
{
		// Time a process must stay up before it is reported as ready
		private static final int stallTimeoutMillis = 10 * 1000;

        // Marker for a failed process.
        private static final Object failedProcessMarker = new Object();

        // JVueServer config properties
        private final JVueSettings  settings;

	// Each element is either :
	//   a Process object -> running
	//   null -> process is down or not started
	//   failedProcessMarker -> process failed to start
        private final Vector        processes;

	// Shutdown flag
	private boolean          shuttingDown = false;

	// Status desk lock to synchronize process startup
	private Object processLock = new Object();

	// Notified when a status event arrives; start() waits on it between process launches
	private Object statusLock = new Object();

	// The last time a process was restarted
	private long lastStartTime = 0;

	// Minimum delay between process starts; longer when collaboration is enabled
	private final long restartDelayMillis;

	/**
	 * Constructor
	 *
	 */
	MultiProcessHandler(JVueSettings configProps)
	{
	    this.settings = configProps;

            // The return value is discarded; last stays 0, so the vector holds exactly one slot.
            settings.getProcessIndex();
            int last = 0;

            // Set restartDelay to 15 seconds if we're using collaboration; 
            // otherwise, restartDelay defaults to 5 seconds.
            restartDelayMillis = settings.isCollaborationEnabled() ? 15 * 1000 : 5 * 1000;

            // setSize fills the slot with null, which getProcessState reports as down (10) until a
            // monitor stores a Process.
            processes = new Vector(last + 1);
            processes.setSize(last + 1);

	    addShutdownHook();
	}

	/**
	 * Adds a shutdown hook to the JVM to ensure all child processes are terminated.
	 */
	private void addShutdownHook()
	{
	    Runtime.getRuntime().addShutdownHook(new Thread()
	    {
		public void run()
		{
		    // Holding the process lock means no monitor can store a new Process between the flag
		    // being set and the destroy loop; monitors then see the flag and exit.
		    synchronized (getProcessLock())
		    {
			setShuttingDown(true);

			for (int i = 0; i < processes.size(); i++)
			{
				Object p = processes.elementAt(i);

				// Null and failedProcessMarker slots are skipped.
				if (p instanceof Process)
				{
					((Process) p).destroy();
				}
			}
		    }
		}
	    });
	}
	
	private static final JVueLogger logger;
	
	static {
		logger = JVueLogger.getJVueLogger("com.melsanor.jvueserver.management");
	}
	
	private static JVueLogger getLogger() {
		return logger;
	}

	/**
	 * Setup status listener
	 *
	 */
	private void setupStatusListener()
	{
		try
		{
			// Setup status listener
			ServerEventListener listener = new ServerEventListener()
			{
				public void onServerEvent(ServerEvent evt)
				{
					synchronized (statusLock)
					{
						// Wakes start() early from its wait between launches, so a process that
						// reports in lets the next one start before the delay runs out.
						statusLock.notify();
					}
					
					synchronized (getProcessLock()) 
					{
						// Clearing lastStartTime lets the next launch go ahead without waiting out
						// restartDelayMillis.
						lastStartTime = 0; 
					}
					getLogger().info("RECEIVED EVENT: "+evt.getCode());
					getEventBroadcaster().notifyListeners(evt);
				}
			};

			String listenerURL = "//" + settings.getServerName() + "/MLStatusListener";
			ServerEventBroadcaster.registerRemoteEventListener(listener, listenerURL);
		}
		catch (Exception ex)
		{
			ex.printStackTrace();
		}
	}

	/**
	 * Get the state of all document server processes.
	 *
	 * @return the state of each process
	 *
	 */
	public final int[] getProcessState()
	{
		// Make sure we have a process
		if (processes.size() > 0)
		{
			// One entry per slot: 12 running, 14 failed, 10 down or not started.
			int[] processStates = new int[processes.size()];

			for (int i = 0; i < processStates.length; i++)
			{
				// Determine the state
				Object o = processes.elementAt(i);

				if (o instanceof Process)
				{
					processStates[i] = 12;
				}
				else if (o == failedProcessMarker)
				{
					processStates[i] = 14;
				}
				else
				{
					processStates[i] = 10;
				}
			}

			return processStates;
		}

		// Only reached when the vector is empty; callers must handle null.
		return null;
	}

	/**
	 * Notify the status of the process at the given index.
	 *
	 * @param index The index of the process in the process pool
	 * @param state The current state of the process
	 * @param exception Any exception that occurred during process startup or shutdown
	 *
	 */
	private final void notifyState(int index, int state, Object exception)
	{
		// The exception argument is ignored; the event carries the slot index as its source.
		ServerEvent e = new ServerEvent(1, state, "", new Integer(index));
		getEventBroadcaster().notifyListeners(e);
	}

	/**
	 * Get the event broadcaster instance.
	 *
	 */
	private final ServerEventBroadcaster getEventBroadcaster()
	{
		return ServerEventBroadcaster.getBroadcaster();
	}

	/**
	 * Start processes
	 *
	 */
	void start()
	{
		int last = 0;

		for (int i = 0; i <= last; i++)
		{
	                try
	                {
	                        // Startup process
	                        monitorProcess((i + 1) % (last + 1));

                                // Don't wait on last process in this thread.
                                if (i < last) {
					synchronized (statusLock)
					{
						// The timeout bounds the wait if no status event arrives; an interrupt
						// lands in the catch below and is logged as a start failure.
						statusLock.wait(restartDelayMillis);
					}
                                }
	                }
			catch (Exception ex)
			{
				getLogger().error("Process " + i + " failed to start", ex);
			}
		}

        	try
	        {
	                // Gives the started monitor time to launch before start() returns.
	                Thread.sleep(3000);
	        }
	        catch (InterruptedException ex) {}
	}

	/**
	 * Start a background thread to monitor the process
	 *
	 * @param monitorIndex The index of the process in the process pool
	 *
	 */
	private void monitorProcess(final int monitorIndex)
	{
		// One thread per slot; it relaunches the process after each exit until shutdown, a startup
		// failure or too many quick failures.
		class MonitoringThread extends Thread {			
	        	// The elapsed time for a process to be marked good
        		Timer timer = new Timer(stallTimeoutMillis, new ActionListener()
		        {
		                public void actionPerformed(ActionEvent event)
		                {
		                        // Fires once stallTimeoutMillis passes while the process is still
		                        // running, reporting it ready; the timer runs on the Swing event
		                        // thread.
		                        notifyState(monitorIndex, 12, null);
		                }
		        });
		
		        public void run()
			{
				int failureCount = 0;
	
				try
				{
					while (true)
					{
						long before;
						Process p;

						synchronized (getProcessLock())
						{
							if (isShuttingDown())
							{
								break;
							}

							// Notify listeners of the new state
							notifyState(monitorIndex, 11, null);
		
							// If not starting up first process, sleep for a while to prevent all processes
							// from starting up at the same time.											
							if (monitorIndex > 0)
							{
								// Only indexes above 0 are spaced out; index 0 starts at once. A
								// status event resets lastStartTime to 0, which makes elapsedTime
								// huge and skips the wait.
								long elapsedTime = System.currentTimeMillis() - lastStartTime;
								if (elapsedTime < restartDelayMillis)
								{
									// Sleeps while holding the process lock, so the shutdown hook
									// and shutdownProcess block until the delay ends.
									Thread.sleep(restartDelayMillis - elapsedTime);
								}
								lastStartTime = System.currentTimeMillis();
							}
	
							before = System.currentTimeMillis();					
	
							getLogger().info("Starting process: " + monitorIndex);
		
			                                // Start the process and monitor it
			                                p = startProcess(monitorIndex);	
		
			                                // The process will be null if it failed to start
			                                if (p == null)
			                                {
		        	                                // A null Process means startup was refused because a
		        	                                // servlet-engine property was missing; the slot is
		        	                                // marked failed and the loop ends for good.
		        	                                timer.stop();
			
		        	                                // Notify listeners of the failure
		        	                                notifyState(monitorIndex, 14, null);
		
			                                        // Mark process as permanently failed
			                                        processes.setElementAt(failedProcessMarker, monitorIndex);
		
		        	                                break;
		                                	}

	                	                // Monitor the streams
	        	                        monitorStreams(p);
	
		        	               		// Cache process (process status based on this cached value)
		                	                processes.setElementAt(p, monitorIndex);
	
				                }
	
	       		                	// Start timer with the specified timeout
	       		         	timer.start();
		
		                        	// Wait for the process to exit
	                	        	p.waitFor();
		
		                        	// Stop timer
			                timer.stop();
		
		                        	long delta = System.currentTimeMillis() - before;
	
		                        	getLogger().warn("Process " + monitorIndex + " exit code = " + p.exitValue() +
		                                	" uptime :" + (delta) + " ms");
	
		        	               // The process is down
		                	        processes.setElementAt(null, monitorIndex);
	
				                // Notify listeners that the process is down
				                notifyState(monitorIndex, 10, null);
	
	                			// Reset the failure count on exit code 202
		                	        // or if the process ran at least 10 seconds
	       		                 if (p.exitValue() == 202 || delta >= 10 * 1000)
		                        	{
			                                // Reset counter
	       		                         	failureCount = 0;
		
		                	        }
		                        	else
		        	                {
		                			// Increment failure count
	        	        	         	failureCount++;
		
							// Too many consecutive quick successive faults,
							// stay down
							if (failureCount > 5)
							{
								getLogger().warn("Stopping process loop for " + monitorIndex +
									" due to unrecoverable error, delta = " + delta);
		
								break;
							}
	
						}
	
						// Restart the server process
						getLogger().info("Restarting process " + monitorIndex);
	
					}
			}
			catch (Exception ex)
			{
				// Exceptions from exec, the missing-property IllegalArgumentExceptions and
				// interrupts all end the monitor loop here.
				getLogger().info("Process " + monitorIndex + " failed to start", ex);
			}
	
			getLogger().info("Process " + monitorIndex + " monitoring thread exits");
		}
        };
	
		MonitoringThread m = new MonitoringThread();
                m.setName("VueServlet Monitoring");
                m.start();
	}

	/**
	 * Start an instance of the server process
	 *
	 * @param monitorIndex The index of the process in the process pool
	 *
	 */
	private Process startProcess(int monitorIndex) throws IOException
	{
                if (monitorIndex == 0) {
                        return startServletEngine();
                } else {
                        return startDocServer(monitorIndex);
                }
	}

        /**
         * Start an instance of the DocServer process
         */
        private Process startDocServer(int monitorIndex) throws IOException
        {
                // Each doc server gets its own RMI port, base plus index, e.g. base 1099 and index
                // 2 give 1101.
                int poolSize = settings.getProcessPoolSize();

                // Get JRE property
                String jre = settings.getSystemStringProperty("jvueserver.jre", null);
                if (jre == null)
                {
                        throw new IllegalArgumentException("JRE not specified in properties file");
                }

                // Get CLASSPATH property
                String classpath = settings.getSystemStringProperty("jvueserver.classpath", null);
                if (classpath == null)
                {
                        throw new IllegalArgumentException("CLASSPATH not specified in properties file");
                }

                // Get property
                String cmdline = settings.getSystemStringProperty("docserver.cmdline", null);
                if (cmdline == null)
                {
                        throw new IllegalArgumentException("Command line not specified in properties file");
                }

                String listenerURL = "//" + settings.getServerName() + "/MLStatusListener";

                // exec(String) splits on whitespace, so paths with spaces rely on protectPath
                // quoting.
                String cmd  = protectPath(jre) +
                                " -Djvueserver.processIndex=" + monitorIndex +
                                " -Djvueserver.processPoolSize=" + poolSize +
                                " -Djvueserver.inifile=" + settings.getIniFile() +
                                " -Djvueserver.status.listener=" + listenerURL +
                                " -Ddocserver.rmiport=" + (settings.getRMIPort() + monitorIndex) +                                " -classpath " + protectPath(classpath) +
                                " " + cmdline;

                getLogger().debug("Executing: " + cmd);

                return Runtime.getRuntime().exec(cmd);
        }

        /**
         * Start an instance of the servlet engine process
         *
         */
        private Process startServletEngine() throws IOException
        {
                // Get JRE property
                String jre = settings.getSystemStringProperty("servlet-engine.jre", null);
                // Unlike the doc server, missing servlet-engine settings return null instead of
                // throwing, which makes the monitor mark the slot failed.
                if (jre == null || jre.length() == 0)
                {
                        getLogger().info("Servlet engine JRE not specified in properties file");
                        return null;
                }

                // Get CLASSPATH property
                String classpath = settings.getSystemStringProperty("servlet-engine.classpath", null);
                if (classpath == null)
                {
                        getLogger().info("Servlet engine CLASSPATH not specified in properties file");
                        return null;
                }

                // Get property
                String cmdline = settings.getSystemStringProperty("servlet-engine.cmdline", null);
                if (cmdline == null)
                {
                        getLogger().info("Servlet engine command line not specified in properties file");
                        return null;
                }

                String cmd = protectPath(jre) + " -classpath " + protectPath(classpath) + " " + cmdline;

                getLogger().debug("Executing: " + cmd);

                return Runtime.getRuntime().exec(cmd);
        }

	/**
	 * Quotes a command line argument containing spaces on non-Unix platforms.
	 * Does nothing on Unix.
	 *
	 * @param cmdArg the command line argument to protect
	 */
	private static final String protectPath(String cmdArg)
	{
		// On Unix, unmodified
		if (JavaVendor.isUnix()) return cmdArg;

		// Check for a space in the command line argument that is
		// not already protected.
		if ((cmdArg.indexOf(" ") < 0) || (cmdArg.indexOf("\"") >= 0))
			return cmdArg;

		// Otherwise, protect the argument with quotes.
		return "\"" + cmdArg + "\"";
	}

	/**
	 * Redirect the input and output from the process
	 * 
	 *
	 */
	private void monitorStreams(Process p)
	{
		// Monitor the error stream
		redirectStream("Redirect Error Stream", p.getErrorStream(), System.err);

		// Monitor the input stream
		redirectStream("Redirect Input Stream", p.getInputStream(), System.out);
	}

	/**
	 * Redirect the given input stream to the output stream.
	 * 
	 *
	 */
	private void redirectStream(String name, final InputStream input, final OutputStream output)
	{
		if (name == null)
		{
			throw new IllegalArgumentException("Redirect type is null");
		}

		if (input == null)
		{
			throw new IllegalArgumentException("Input stream is null");
		}

		if (output == null)
		{
			throw new IllegalArgumentException("Output stream is null");
		}

		Thread t = new Thread(name)
		{
			public void run()
			{
				try
				{
					BufferedReader     r = new BufferedReader(new InputStreamReader(input));
					PrintWriter w = new PrintWriter(output);
					String             line = null;

					// Runs until the child closes its stream; each line is flushed so output shows
					// up at once.
					while ((line = r.readLine()) != null)
					{
						w.println(line);
						w.flush();
					}
				}
				catch (IOException ex)
				{
					ex.printStackTrace();
				}
			}
		};
		t.start();
	}

	/**
	 * Set shutdown flag
	 */					
	private void setShuttingDown(boolean flag)
	{
		// Read and written only while holding the process lock.
		shuttingDown = flag;
	}

	/**
	 * Determine if the server is shutting down
	 */
	private boolean isShuttingDown()
	{
		return shuttingDown;
	}

	/**
	 * Get the process lock - this used to synchronize access to the processes vector.
	 */
	private Object getProcessLock()
	{
		return processLock;
	}

	/**
	 * Shutdown process at the given index.
	 */
	void shutdownProcess(int i)
	{
		synchronized(getProcessLock())
		{
			// Throws ArrayIndexOutOfBoundsException for an index outside the vector; the monitor
			// thread will then restart the destroyed process unless it is shutting down.
			Object p = processes.elementAt(i);
			if (p instanceof Process)
			{				
				((Process) p).destroy();
			}	
		}
	}
}
