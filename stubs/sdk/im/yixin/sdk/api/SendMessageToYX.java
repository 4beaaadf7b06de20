/* Stand-in for the Yixin share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package im.yixin.sdk.api;

public class SendMessageToYX {
    public static class Req {
        public String transaction;
        public YXMessage message;
        public int scene;
    }
}
