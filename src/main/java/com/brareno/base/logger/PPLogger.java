/*
 * Logging contract with debug, info, warning and error levels. Messages are format patterns, and
 * the warning and error levels also take a Throwable, alone or with a message.
 */
package com.brareno.base.logger;

/**
 * SDK logger; messages are String.format patterns filled with args.
 */
public interface PPLogger {
    void d(String message, Object... args);

    void i(String message, Object... args);

    void w(Throwable t);

    void w(String message);

    void w(String message, Object... args);

    void w(String message, Throwable t);

    void w(String message, Throwable t, Object... args);

    void e(Throwable t);

    void e(String message);

    void e(String message, Object... args);

    void e(String message, Throwable t);

    void e(String message, Throwable t, Object... args);
}
