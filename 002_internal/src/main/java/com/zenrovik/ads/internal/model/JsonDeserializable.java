package com.zenrovik.ads.internal.model;

import java.lang.reflect.Type;

/**
 * A type the ad server's JSON is read into; it needs a public no-argument constructor.
 */
public interface JsonDeserializable {

    /**
     * @param tClass the full type read, with its type arguments
     */
    void deserialize(String rawJson, Type tClass) throws Exception;
}
