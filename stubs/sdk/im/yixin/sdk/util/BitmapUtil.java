/* Stand-in for the Yixin share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package im.yixin.sdk.util;

import android.graphics.Bitmap;

import com.ixlania.microcard.util.Util;

public class BitmapUtil {
    public static byte[] bmpToByteArray(Bitmap bmp, boolean needRecycle) {
        return Util.bmpToByteArray(bmp, needRecycle);
    }
}
