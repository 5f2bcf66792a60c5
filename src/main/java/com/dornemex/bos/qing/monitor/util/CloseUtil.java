package com.dornemex.bos.qing.monitor.util;

import java.io.Closeable;
import java.io.IOException;

public class CloseUtil {

    /**
     * Closes quietly: a null argument or a failing close is ignored.
     */
    public static void close(Closeable closeable) {
        if (null == closeable) {
            return;
        }
        try {
            // Only IOException is swallowed; a runtime exception from close still propagates.
            closeable.close();
        } catch (IOException e) {
            // nothing more can be done with a stream that failed to close
        }
    }
}
