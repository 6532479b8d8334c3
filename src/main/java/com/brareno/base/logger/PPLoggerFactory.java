package com.brareno.base.logger;

/**
 * Each call builds a new logger; nothing is cached.
 */
public class PPLoggerFactory {
    public static PPLogger getLogger(final String tag) {
        return new PPLoggerImpl(tag);
    }

    /**
     * The tag becomes "[BrareNo]" followed by the class's simple name.
     */
    public static PPLogger getLogger(final Class<?> parmaClass) {
        return new PPLoggerImpl(parmaClass);
    }
}
