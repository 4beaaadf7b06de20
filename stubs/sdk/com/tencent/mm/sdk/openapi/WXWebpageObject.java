/* Stand-in for the WeChat share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject {
    public String webpageUrl;
}
