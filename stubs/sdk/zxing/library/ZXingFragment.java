/*
 * Stand-in for the zxing.library camera scanner fragment (not served by any registry). There is no
 * camera here: a camera frame is handed in as a Bitmap, decoded with the served zxing core, and a
 * QR code found in it goes to the DecodeCallback with the real Result. Its view is a placeholder.
 */
package zxing.library;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.google.zxing.BinaryBitmap;
import com.google.zxing.ReaderException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

public class ZXingFragment extends Fragment {
    private DecodeCallback callback;

    public void setDecodeCallback(DecodeCallback callback) {
        this.callback = callback;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View preview = new View(getActivity());
        preview.setBackgroundColor(Color.BLACK);
        return preview;
    }

    /** Decodes one camera frame; a frame without a QR code is passed over, as a camera's would be. */
    public void onPreviewFrame(Bitmap frame) {
        int width = frame.getWidth();
        int height = frame.getHeight();
        int[] pixels = new int[width * height];
        frame.getPixels(pixels, 0, width, 0, 0, width, height);
        try {
            BinaryBitmap bitmap = new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)));
            callback.handleBarcode(new QRCodeReader().decode(bitmap), frame, 1f);
        } catch (ReaderException e) {
            // no QR code in this frame
        }
    }
}
