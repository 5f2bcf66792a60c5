package com.dornemex.bos.qing.monitor.util;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * Loads property files from the classpath into the system properties.
 */
public class EnvUtil {

    /**
     * A property given on the command line with -D keeps its value. A file that is not on the
     * classpath, or cannot be read, throws IllegalStateException.
     */
    public static void loadProperty(String fileName) {
        Properties properties = new Properties();
        // The leading slash makes the name resolve from the classpath root.
        try (InputStream inStream = EnvUtil.class.getResourceAsStream("/" + fileName)) {
            if (null == inStream) {
                throw new IllegalStateException("property file not found on classpath: " + fileName);
            }
            properties.load(inStream);
        } catch (IOException e) {
            throw new IllegalStateException("read property file failed: " + fileName, e);
        }
        for (String name : properties.stringPropertyNames()) {
            // Of several files loaded this way, the first to set a name keeps it.
            if (null == System.getProperty(name)) {
                // Values from the file are trimmed, but a value given with -D is kept exactly as
                // given.
                System.setProperty(name, properties.getProperty(name).trim());
            }
        }
    }
}
