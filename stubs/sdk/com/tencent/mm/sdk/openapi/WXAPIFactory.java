/* Stand-in for the WeChat share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.tencent.mm.sdk.openapi;

import android.content.Context;

import chatapp.ChatApp;

public class WXAPIFactory {
    /**
     * Unlike the real SDK, ignores appId and checkSignature, its app identity and WeChat signature
     * check.
     */
    public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
        return new IWXAPI() {
            @Override
            public boolean registerApp(String appId) {
                return true;
            }

            @Override
            public int getWXAppSupportAPI() {
                return ChatApp.version(context, "com.tencent.mm");
            }

            @Override
            public boolean sendReq(SendMessageToWX.Req req) {
                WXMediaMessage msg = req.message;
                return ChatApp.send(context, "com.tencent.mm", msg.mediaObject.webpageUrl, msg.title,
                        msg.description, msg.thumbData, req.scene);
            }
        };
    }
}
