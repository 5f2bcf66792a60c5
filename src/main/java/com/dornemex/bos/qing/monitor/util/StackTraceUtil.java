package com.dornemex.bos.qing.monitor.util;

import java.io.PrintWriter;
import java.io.StringWriter;

public class StackTraceUtil {

    /**
     * The stack trace as printStackTrace would print it, causes included.
     */
    public static String getStackTrace(Throwable throwable) {
        StringWriter writer = new StringWriter();
        // A null throwable throws NullPointerException here.
        throwable.printStackTrace(new PrintWriter(writer));
        return writer.toString();
    }
}
