/* Stand-in for the Yixin share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package im.yixin.sdk.api;

public interface IYXAPI {
    boolean registerApp();

    boolean sendRequest(SendMessageToYX.Req req);
}
