/* Stand-in for the Weibo share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.sina.weibo.sdk.api.share;

public interface IWeiboShareAPI {
    boolean registerApp();

    boolean isWeiboAppInstalled();

    void registerWeiboDownloadListener(IWeiboDownloadListener listener);

    boolean isWeiboAppSupportAPI();

    /** The installed Weibo's version code, or -1 when it is not installed. */
    int getWeiboAppSupportAPI();

    boolean sendRequest(SendMessageToWeiboRequest request);
}
