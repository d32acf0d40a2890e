// Stand-in for Mobile Vision's BarcodeDetector: Mobile Vision runs in Google Play services, which
// can't run here. zxing decodes every barcode it finds in the frame, in every format it reads.
package com.google.android.gms.vision.barcode;

import android.content.Context;
import android.util.SparseArray;

import com.google.android.gms.vision.Detector;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.DecodeHintType;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.multi.GenericMultipleBarcodeReader;

import java.util.Collections;

public final class BarcodeDetector extends Detector<Barcode> {
    private BarcodeDetector() {
    }

    public static class Builder {
        public Builder(Context context) {
        }

        /** Only ALL_FORMATS is asked for; the stand-in reads them all. */
        public Builder setBarcodeFormats(int formats) {
            return this;
        }

        public BarcodeDetector build() {
            return new BarcodeDetector();
        }
    }

    @Override
    protected SparseArray<Barcode> detect(int[] argb, int width, int height) {
        SparseArray<Barcode> found = new SparseArray<>();
        try {
            Result[] results = new GenericMultipleBarcodeReader(new MultiFormatReader()).decodeMultiple(
                    new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, argb))),
                    Collections.singletonMap(DecodeHintType.TRY_HARDER, Boolean.TRUE));
            for (int i = 0; i < results.length; i++)
                found.append(i, new Barcode(results[i].getText()));
        } catch (NotFoundException e) {
            // no barcode in this frame
        }
        return found;
    }
}
