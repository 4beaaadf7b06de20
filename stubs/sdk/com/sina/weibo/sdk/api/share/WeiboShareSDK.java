/* Stand-in for the Weibo share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.sina.weibo.sdk.api.share;

import android.content.Context;

import com.sina.weibo.sdk.api.WebpageObject;

import chatapp.ChatApp;

public class WeiboShareSDK {
    /**
     * This stub ignores appKey, while the real SDK ties the returned API to that registered app
     * key.
     */
    public static IWeiboShareAPI createWeiboAPI(final Context context, String appKey) {
        return new IWeiboShareAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean isWeiboAppInstalled() {
                return getWeiboAppSupportAPI() >= 0;
            }

            @Override
            public void registerWeiboDownloadListener(IWeiboDownloadListener listener) {
                // No app store here: nothing is offered for download.
            }

            @Override
            public boolean isWeiboAppSupportAPI() {
                return getWeiboAppSupportAPI() > 0;
            }

            @Override
            public int getWeiboAppSupportAPI() {
                return ChatApp.version(context, "com.sina.weibo");
            }

            @Override
            public boolean sendRequest(SendMessageToWeiboRequest request) {
                WebpageObject page = request.message.mediaObject;
                return ChatApp.send(context, "com.sina.weibo", page.actionUrl, page.title,
                        page.description, page.thumbData, 0);
            }
        };
    }
}
