/* Stand-in for the Yixin share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package im.yixin.sdk.api;

public class YXWebPageMessageData {
    public String webPageUrl;
}
