/*
 * Holds an immutable pair of float width and height, set once by the constructor.
 */
package com.beldaro.battery;

/**
 * A widget size in pixels.
 */
public class Size {
    public final float width;
    public final float height;

    public Size(float width, float height) {
        this.width = width;
        this.height = height;
    }
}
