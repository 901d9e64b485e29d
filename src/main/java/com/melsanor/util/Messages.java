package com.melsanor.util;

/**
 * Log output of the whole program: normal messages, errors and debug messages, each kind switched
 * on or off by the verbosity. Debug messages with a level are shown only up to the debug level.
 * Normal and debug output go to the out logger, errors to the err logger; both start on the
 * console.
 * <p>
 * The verbosity is a word or a flag string. Words: "off" (nothing), "false" and "error" (errors
 * only), "info" (messages and errors), "true" and "debug" (also debug messages and stack traces,
 * at the debug level set last), "all" (everything, any debug level). A flag string has one '0' or
 * '1' for each of: messages, debug messages, graphical debugging, stack traces, errors, fatal
 * errors, optionally followed by '#' and the debug level, e.g. "100011#100" (the default).
 */
public class Messages
{
    /**
     * Each index is the position of that flag's digit in a flag string.
     */
    private static final int INFO = 0;
    private static final int DEBUG = 1;
    private static final int GRAPHICAL_DEBUG = 2;
    private static final int STACK_TRACE = 3;
    private static final int ERROR = 4;
    private static final int FATAL = 5;
    private static final int FLAG_COUNT = 6;

    /**
     * Messages, errors and fatal errors on, debug level 100.
     */
    private static final String DEFAULT_VERBOSITY = "100011#100";

    /**
     * The array is always replaced whole and never changed in place, so a reader sees either the
     * old set of flags or the new one.
     */
    private static volatile boolean[] flags = new boolean[FLAG_COUNT];
    private static volatile int debugLevel;
    private static volatile String prompt = "";
    private static volatile VueLogger outLogger = new PrintWriterLogger(System.out);
    private static volatile VueLogger errLogger = new PrintWriterLogger(System.err);

    static
    {
        // Runs before any message can be logged, so the flags are never all false by default.
        setVerbosity(DEFAULT_VERBOSITY);
    }

    private Messages()
    {
    }

    /**
     * Sets the verbosity from a word or a flag string (see the class comment). A string of digits
     * only, other than six flags, is taken as {@link #setVerbosity(int)}. Null is ignored.
     */
    public static void setVerbosity(String verbosity)
    {
        if (verbosity == null)
            return;
        String v = verbosity.trim();
        // "none" is accepted as well as "off". Every word except "all" keeps the current debug
        // level.
        if (v.equalsIgnoreCase("off") || v.equalsIgnoreCase("none"))
            setFlags("000000", debugLevel);
        else if (v.equalsIgnoreCase("error") || v.equalsIgnoreCase("false"))
            setFlags("000011", debugLevel);
        else if (v.equalsIgnoreCase("info"))
            setFlags("100011", debugLevel);
        else if (v.equalsIgnoreCase("debug") || v.equalsIgnoreCase("true"))
            setFlags("110111", debugLevel);
        else if (v.equalsIgnoreCase("all"))
            setFlags("111111", Integer.MAX_VALUE);
        else if (v.matches("[01]*#\\d+"))
        {
            int hash = v.indexOf('#');
            setFlags(v.substring(0, hash), Integer.parseInt(v.substring(hash + 1)));
        }
        else if (v.matches("[01]{" + FLAG_COUNT + "}"))
            setFlags(v, debugLevel);
        else if (v.matches("-?\\d+"))
            setVerbosity(Integer.parseInt(v));
        else
            error("Unknown verbosity \"" + verbosity + "\"");
    }

    /**
     * Sets the verbosity by number: below 0 nothing, 0 errors only, 1 messages and errors, above 1
     * also debug messages up to that debug level.
     */
    public static void setVerbosity(int verbosity)
    {
        if (verbosity < 0)
            setFlags("000000", debugLevel);
        else if (verbosity == 0)
            setFlags("000011", debugLevel);
        else if (verbosity == 1)
            setFlags("100011", debugLevel);
        else
            setFlags("110111", verbosity);
    }

    private static void setFlags(String bits, int level)
    {
        // A fresh array is filled and then published, so a logging thread never sees half-set
        // flags.
        boolean[] f = new boolean[FLAG_COUNT];
        // Digits past the sixth are ignored, and missing ones stay off.
        for (int i = 0; i < FLAG_COUNT && i < bits.length(); i++)
            f[i] = bits.charAt(i) == '1';
        debugLevel = level;
        flags = f;
    }

    /**
     * @return the debug level while debug messages are on, else 0
     */
    public static int getDebugLevel()
    {
        return flags[DEBUG] ? debugLevel : 0;
    }

    public static boolean isInfoEnabled()
    {
        return flags[INFO];
    }

    public static boolean isGraphicalDebugEnabled()
    {
        return flags[GRAPHICAL_DEBUG];
    }

    public static void setOutLogger(VueLogger logger)
    {
        outLogger = logger;
    }

    public static void setErrLogger(VueLogger logger)
    {
        errLogger = logger;
    }

    /**
     * Sets the text put in front of every message.
     */
    public static void setPrompt(String newPrompt)
    {
        // Null becomes empty, so "null" is never put in front of a message.
        prompt = newPrompt == null ? "" : newPrompt;
    }

    public static void msg(String message)
    {
        msg(message, null);
    }

    public static void msg(String message, Throwable throwable)
    {
        // When the flag is off, the message is not formatted at all.
        if (flags[INFO])
            outLogger.info(format(message, throwable), trace(throwable));
    }

    public static void error(String message)
    {
        error(message, null);
    }

    public static void error(String message, Throwable throwable)
    {
        if (flags[ERROR])
            errLogger.error(format(message, throwable), trace(throwable));
    }

    /**
     * Reports an error after which the program cannot go on.
     */
    public static void fatalError(String message)
    {
        // Neither the throwable nor the stack trace flag plays a part here.
        if (flags[FATAL])
            errLogger.error(prompt + "Fatal error: " + message, null);
    }

    public static void debugMsg(String message)
    {
        debugMsg(message, null);
    }

    public static void debugMsg(String message, Throwable throwable)
    {
        if (flags[DEBUG])
            outLogger.debug(format(message, throwable), trace(throwable));
    }

    /**
     * Shows the debug message only when the debug level is at least <code>level</code>.
     */
    public static void debugMsg(int level, String message)
    {
        debugMsg(level, message, null);
    }

    public static void debugMsg(int level, String message, Throwable throwable)
    {
        // With "all" the level is Integer.MAX_VALUE, so every level shows.
        if (flags[DEBUG] && level <= debugLevel)
            outLogger.debug(format(message, throwable), trace(throwable));
    }

    /**
     * Without stack traces the throwable is named at the end of the message instead.
     */
    private static String format(String message, Throwable throwable)
    {
        // With stack traces on, the logger gets the throwable itself. Otherwise its toString is
        // appended, e.g. "Load failed: java.io.IOException: disk full".
        if (throwable == null || flags[STACK_TRACE])
            return prompt + message;
        return prompt + message + ": " + throwable;
    }

    private static Throwable trace(Throwable throwable)
    {
        return flags[STACK_TRACE] ? throwable : null;
    }
}
