package net.dorrilin.common.util;

import java.nio.charset.Charset;

/**
 * Charsets the request bodies are written in.
 */
public final class Charsets {
    /**
     * Every Java platform must support UTF-8, so this lookup does not throw.
     */
    public static final Charset UTF_8 = Charset.forName("UTF-8");

    private Charsets() {
    }
}
