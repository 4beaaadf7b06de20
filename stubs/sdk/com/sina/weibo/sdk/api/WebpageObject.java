/* Stand-in for the Weibo share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.sina.weibo.sdk.api;

import android.graphics.Bitmap;

import com.ixlania.microcard.util.Util;

public class WebpageObject {
    public String identify;
    public String title;
    public String description;
    public String actionUrl;
    public String defaultText;
    public byte[] thumbData;

    public void setThumbImage(Bitmap bitmap) {
        thumbData = Util.bmpToByteArray(bitmap, false);
    }
}
