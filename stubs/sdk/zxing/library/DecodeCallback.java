/* Stand-in for the zxing.library camera scanner (not served by any registry); see ZXingFragment. */
package zxing.library;

import android.graphics.Bitmap;

import com.google.zxing.Result;

public interface DecodeCallback {
    void handleBarcode(Result rawResult, Bitmap barcode, float scaleFactor);
}
