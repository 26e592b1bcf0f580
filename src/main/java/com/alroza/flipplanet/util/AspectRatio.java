package com.alroza.flipplanet.util;

/**
 * The shape of a width x height rectangle.
 */
public class AspectRatio {
    public int width, height;

    public AspectRatio(int width, int height) {
        this.width = width;
        this.height = height;
    }

    /**
     * True when one is the other scaled, give or take the rounding of halved sizes: 200x100 and
     * 100x50 are equal, and so are 1081x1921 and 540x960; 100x50 and 100x60 are not.
     */
    public static boolean equalsEachOtherWithScale(AspectRatio one, AspectRatio other) {
        double a = (double) one.width / one.height, b = (double) other.width / other.height;
        return Math.abs(a - b) <= 0.01 * Math.max(a, b);
    }
}
