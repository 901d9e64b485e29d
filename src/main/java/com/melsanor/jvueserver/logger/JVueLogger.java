/*
 * Wraps Log4j loggers in this class and keeps one wrapper per logger name, so later lookups reuse
 * it. Class loading reads the optional log4j.configurationFile property and records that file's
 * modification time. configureAndWatch schedules a one-shot Reconfigurator on the current logger
 * context's scheduler. Each run reloads the configuration when the file is newer than the recorded
 * time, then schedules the next run, which makes the check repeat.
 */
package com.melsanor.jvueserver.logger;

import java.io.File;
import java.util.HashMap;
import java.util.concurrent.TimeUnit;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.apache.logging.log4j.ThreadContext;
import org.apache.logging.log4j.core.LoggerContext;
import org.apache.logging.log4j.core.config.ConfigurationScheduler;
import org.apache.logging.log4j.core.config.Configurator;
import org.apache.logging.log4j.spi.AbstractLogger;
import org.apache.logging.log4j.spi.ExtendedLoggerWrapper;

/**
 * Adapter class to make use of Log4J standards-based logging framework.
 * 
 */
public final class JVueLogger extends ExtendedLoggerWrapper {
	private static final long serialVersionUID = 6890818713854135L;

	/**
	 * Long.MIN_VALUE makes any real file time count as newer, so the first check reloads unless
	 * class loading recorded a time.
	 */
	private static long lastConfigModified = Long.MIN_VALUE;

	private static JVueLogger rootLogger = null;
	
	private static final HashMap loggers;

	static {
		String file = System.getProperty("log4j.configurationFile", null);
		if (file != null) {
			if (file.startsWith("file:///"))
				file = file.substring(8);
			else if (file.startsWith("file:/"))
				file = file.substring(6);
			File configFile = new File(file);
			if (configFile.exists() && !configFile.isDirectory())
				lastConfigModified = configFile.lastModified();
		}
		rootLogger = new JVueLogger(LogManager.getRootLogger());
		loggers = new HashMap();
	}

	private JVueLogger(Logger logger) {
		super((AbstractLogger) logger, logger.getName(), logger
				.getMessageFactory());
	}

	public static void configureAndWatch(String configPath, long intervalSeconds) {
		Reconfigurator reconfig = new Reconfigurator(configPath, intervalSeconds);
		ConfigurationScheduler scheduler = LoggerContext.getContext()
				.getConfiguration().getScheduler();
		if (!scheduler.isExecutorServiceSet())
			scheduler.incrementScheduledItems();
		// This schedules a single run; the Reconfigurator calls configureAndWatch again at the end
		// of each run, which keeps the checks going every intervalSeconds.
		scheduler.schedule(reconfig, intervalSeconds, TimeUnit.SECONDS);
	}

	public static JVueLogger getRootLogger() {
		return rootLogger;
	}

	public static JVueLogger getJVueLogger(String name) {
		// A name that is already cached returns its wrapper, so each name is wrapped at most once.
		if (loggers.containsKey(name)) {
			return (JVueLogger) loggers.get(name);
		}
		JVueLogger logger = create(name);
		loggers.put(name, logger);
		return logger;
	}

	public static void putMDC(String key, String value) {
		ThreadContext.put(key, value);
	}
	
	public static void removeMDC(String key) {
		ThreadContext.remove(key);
	}
	
	private static JVueLogger create(String name) {
		return new JVueLogger(LogManager.getLogger(name));
	}

	private static class Reconfigurator implements Runnable {
		private final String configPath;
		private long intervalSeconds;

		public Reconfigurator(String configPath, long intervalSeconds) {
			super();
			this.configPath = configPath;
			this.intervalSeconds = intervalSeconds;
		}

		public void run() {
			File file = new File(configPath);
			if (file.exists() && !file.isDirectory()) {
				// A reload happens only when the file's modification time is greater than the
				// stored one; an unchanged file skips the reload but is still rescheduled.
				if (file.lastModified() > lastConfigModified) {
					LoggerContext ctx = Configurator.initialize("com.melsanor", configPath);
					if (ctx != null)
						ctx.setConfigLocation(file.toURI());
					// The new time is stored so the next check does not reload the same file
					// again.
					lastConfigModified = file.lastModified();
				}
			}
			configureAndWatch(configPath, intervalSeconds);
		}
	}
}
