package com.zendeno.agent.java;

import java.nio.charset.StandardCharsets;

/**
 * Base64 for file names.
 */
public class Base64
{
    /**
     * The URL-safe alphabet without padding, so the result holds no '/'.
     */
    public static String encodeForFiles(String s)
    {
        // The string's UTF-8 bytes are encoded, so the name does not depend on the platform's
        // default charset.
        return java.util.Base64.getUrlEncoder().withoutPadding().encodeToString(s.getBytes(StandardCharsets.UTF_8));
    }
}
