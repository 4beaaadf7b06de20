/* Stand-in for the WeChat share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.tencent.mm.sdk.openapi;

public interface IWXAPI {
    boolean registerApp(String appId);

    /** The installed WeChat's version code, or -1 when it is not installed. */
    int getWXAppSupportAPI();

    boolean sendReq(SendMessageToWX.Req req);
}
