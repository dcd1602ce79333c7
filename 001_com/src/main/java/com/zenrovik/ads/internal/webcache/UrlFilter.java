/*
 * Single-method predicate that decides whether a URL is accepted.
 */
package com.zenrovik.ads.internal.webcache;

public interface UrlFilter {
    boolean accept(String url);
}
