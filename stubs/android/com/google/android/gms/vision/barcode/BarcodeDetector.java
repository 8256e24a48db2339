// Stand-in for Play services vision: BarcodeDetector, keeping the requested formats; a frame's code
// of one of them is detected as a barcode (id 0, the frame's code as raw and display value).
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.graphics.Rect;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;

public class BarcodeDetector extends Detector<Barcode> {
    private final int formats;

    private BarcodeDetector(int formats) {
        this.formats = formats;
    }

    @Override
    protected SparseArray<Barcode> detect(int format, String value) {
        SparseArray<Barcode> barcodes = new SparseArray<>();
        if ((formats & format) != 0) {
            barcodes.put(0, new Barcode(format, value, value, new Rect()));
        }
        return barcodes;
    }

    public static class Builder {
        private int formats = 0;

        public Builder(Context context) {
        }

        public Builder setBarcodeFormats(int formats) {
            this.formats = formats;
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector(formats);
        }
    }
}
