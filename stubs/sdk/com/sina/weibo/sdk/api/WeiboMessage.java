/* Stand-in for the Weibo share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.sina.weibo.sdk.api;

public class WeiboMessage {
    public WebpageObject mediaObject;
}
