/*
 * Log4j2 converter plugin that writes one process index into log lines wherever a layout pattern
 * uses its keys "s" or "ProcessIndex". The index is a single static value, 0 until setSettings
 * changes it. It is shared by every converter instance, so one call changes the output of all
 * later log lines.
 */
package com.melsanor.jvueserver.logger;

import org.apache.logging.log4j.core.LogEvent;
import org.apache.logging.log4j.core.config.plugins.Plugin;
import org.apache.logging.log4j.core.pattern.ConverterKeys;
import org.apache.logging.log4j.core.pattern.LogEventPatternConverter;

/**
 * Log4j2 pattern converter for process index to be added in JVue logger
 * 
 */
@Plugin(name = "ServerProcessIndexFormatter", category = "Converter")
@ConverterKeys({"s", "ProcessIndex"})
public class JVuePatternConverter extends LogEventPatternConverter {
    private static int processIndex = 0;

    protected JVuePatternConverter(String name, String style) {
        super(name, style);
    }

    public static JVuePatternConverter newInstance(String[] options) {
        // The options are ignored, and the calling thread's name is passed as the style.
        return new JVuePatternConverter("ProcessIndex",
                Thread.currentThread().getName());
    }

    public void format(LogEvent event, StringBuilder toAppendTo) {
        toAppendTo.append(getProcessIndex());
    }

    public static void setSettings(int processIndex) {
        JVuePatternConverter.processIndex = processIndex;
    }

    private static int getProcessIndex() {
        return processIndex;
    }
}
