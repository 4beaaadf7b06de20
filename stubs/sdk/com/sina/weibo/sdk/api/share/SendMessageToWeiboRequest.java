/* Stand-in for the Weibo share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.sina.weibo.sdk.api.share;

import com.sina.weibo.sdk.api.WeiboMessage;

public class SendMessageToWeiboRequest {
    public String transaction;
    public WeiboMessage message;
}
