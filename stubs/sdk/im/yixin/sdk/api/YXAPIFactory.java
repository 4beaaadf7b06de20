/* Stand-in for the Yixin share SDK (not served by any registry); see stubs/sdk/chatapp/ChatApp. */
package im.yixin.sdk.api;

import android.content.Context;

import chatapp.ChatApp;

public class YXAPIFactory {
    public static IYXAPI createYXAPI(final Context context, String appId) {
        return new IYXAPI() {
            @Override
            public boolean registerApp() {
                return true;
            }

            @Override
            public boolean sendRequest(SendMessageToYX.Req req) {
                YXMessage msg = req.message;
                return ChatApp.send(context, "im.yixin", msg.messageData.webPageUrl, msg.title,
                        msg.description, msg.thumbData, req.scene);
            }
        };
    }
}
