/* Stand-in for the Yixin share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package im.yixin.sdk.api;

public class YXMessage {
    public YXWebPageMessageData messageData;
    public String title;
    public String description;
    public byte[] thumbData;

    public YXMessage(YXWebPageMessageData messageData) {
        this.messageData = messageData;
    }
}
