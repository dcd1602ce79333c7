/*
 * A random UUID without its four hyphens, giving 32 lowercase hex characters per call.
 */
package com.zenrovik.attribution;

import java.util.UUID;

/**
 * A fresh random string for the "nonce" field of each signed request.
 */
public final class NonceGenerator {

    private NonceGenerator() {
    }

    public static String generate() {
        return UUID.randomUUID().toString().replace("-", "");
    }
}
