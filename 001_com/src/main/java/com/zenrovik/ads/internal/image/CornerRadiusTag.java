/*
 * Immutable holder of one int, set once in the constructor.
 */
package com.zenrovik.ads.internal.image;

/**
 * A view tag: the corner radius, in px, of the image loaded into that view.
 */
public class CornerRadiusTag {
    public final int radius;

    public CornerRadiusTag(int radius) {
        this.radius = radius;
    }
}
