package com.zenrovik.ads.internal.core;

/**
 * An ad that bids with its ecpm.
 */
public interface Biddable<T> {

    /**
     * Whether this bids at least as much as the other; true against null.
     */
    boolean bidding(T other);

    /**
     * Whether this bids at least the given ecpm.
     */
    boolean bidding(double ecpm);
}
