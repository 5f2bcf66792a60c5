/*
 * Converts objects to and from JSON text.
 */
package com.dornemex.bos.qing.monitor.util;

import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

/**
 * JSON through one shared Jackson mapper.
 */
public class JsonUtil {
    /**
     * One unconfigured mapper shared by all callers, which Jackson allows once configuration is
     * done; default settings apply, so unknown properties make fromJson fail.
     */
    private static final ObjectMapper objectMapper = new ObjectMapper();

    public static <T> T fromJson(String json, Class<T> targetClass) throws IOException {
        return objectMapper.readValue(json, targetClass);
    }

    public static String toJson(Object value) throws IOException {
        return objectMapper.writeValueAsString(value);
    }
}
