/*
 * Immutable pair of chart values, fixed at construction.
 */
package com.torrotro.xlrelease.views;

/** A point of a report's chart: x is the start of its period (epoch milliseconds), y the value. */
public class Point {
    /**
     * Exposed only through getters, so a point cannot change after it is made.
     */
    private final long x;
    private final double y;

    public Point(long x, double y) {
        this.x = x;
        this.y = y;
    }

    public long getX() {
        return x;
    }

    public double getY() {
        return y;
    }
}
