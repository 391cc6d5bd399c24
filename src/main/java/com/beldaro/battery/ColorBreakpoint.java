/*
 * Stores one color tied to a percentage on the ring. It can be converted to and from a text form
 * like "color:percentage", and it sorts by percentage.
 */
package com.beldaro.battery;

import android.util.Log;

import androidx.annotation.NonNull;

/**
 * A color at a percentage point along the ring. ColorBreakpoint objects are ordered
 * by percentage and have a "DELIMITER"-delimited String representation.
 */
public class ColorBreakpoint implements Comparable<ColorBreakpoint> {

    private static final String TAG = ColorBreakpoint.class.getName();
    private static final String DELIMITER = ":";

    int color;
    int percentage;

    public ColorBreakpoint(int color, int percentage)
    {
        this.color = color;
        this.percentage = percentage;
    }

    @NonNull
    @Override
    public String toString() {
        // Example: color 255 at percentage 40 becomes "255:40".
        return color + DELIMITER + percentage;
    }

    /**
     * Returns null for a null input, for anything other than exactly two tokens, or when a token
     * isn't an integer; parse errors are logged. A leading minus sign still parses, because only
     * the colon splits tokens.
     */
    public static ColorBreakpoint fromString(String csv)
    {
        ColorBreakpoint ret = null;
        if(csv == null)
            return ret;
        try {
            String[] tokens = csv.split(DELIMITER);
            if(tokens.length != 2)
                return ret;

            int color = Integer.parseInt(tokens[0]);
            int percentage = Integer.parseInt(tokens[1]);

            ret = new ColorBreakpoint(color, percentage);
        }
        catch(Exception ex)
        {
            Log.e(TAG, ex.getMessage());
        }

        return ret;
    }

    @Override
    public int compareTo(ColorBreakpoint other) {
        // Sorts in ascending order of percentage. Two breakpoints with the same percentage compare
        // as equal, whatever their colors.
        return percentage - other.percentage;
    }
}
