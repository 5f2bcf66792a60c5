package com.dornemex.bos.qing.monitor.util;

import java.text.SimpleDateFormat;
import java.util.Date;

public class DateUtil {

    /**
     * Formats epoch milliseconds as yyyy-MM-dd HH:mm:ss in the local time zone.
     */
    public static String formatTime(long timeMillis) {
        // A new SimpleDateFormat is made on each call, since that class is not thread-safe.
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").format(new Date(timeMillis));
    }
}
