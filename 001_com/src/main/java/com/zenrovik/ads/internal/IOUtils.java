/*
 * Static helpers for cleanup and error text: a close that swallows any failure, and a stack trace
 * rendered into a String.
 */
package com.zenrovik.ads.internal;

import java.io.Closeable;
import java.io.PrintWriter;
import java.io.StringWriter;

public final class IOUtils {

    private IOUtils() {
    }

    /**
     * Closes quietly; a null stream is ignored.
     */
    public static void closeStream(Closeable closeable) {
        if (closeable != null) {
            try {
                // Any Throwable from close is dropped, so cleanup never throws.
                closeable.close();
            } catch (Throwable ignored) {
            }
        }
    }

    /**
     * The throwable's stack trace as text.
     */
    public static String getStackTraceString(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // Written into memory; a null throwable throws NullPointerException here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
