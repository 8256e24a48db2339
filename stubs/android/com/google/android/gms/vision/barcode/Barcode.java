// Stand-in for Play services vision: Barcode, the values and box the app reads.
package com.google.android.gms.vision.barcode;

import android.graphics.Rect;

public class Barcode {
    public int format;
    public String rawValue;
    public String displayValue;
    private final Rect boundingBox;

    public Barcode(int format, String rawValue, String displayValue, Rect boundingBox) {
        this.format = format;
        this.rawValue = rawValue;
        this.displayValue = displayValue;
        this.boundingBox = boundingBox;
    }

    public Rect getBoundingBox() {
        return boundingBox;
    }
}
