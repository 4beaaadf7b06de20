/*
 * Stand-in helper for the share SDK stand-ins (WeChat, Yixin, Weibo): the real SDKs are not served
 * by any registry. It reads the chat app's installed version from the PackageManager and hands a
 * message to that app as an ACTION_SEND Intent; nothing is sent anywhere else.
 */
package chatapp;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public final class ChatApp {

    private ChatApp() {}

    /** The installed app's version code, or -1 when the app is not installed. */
    public static int version(Context context, String packageName) {
        try {
            return context.getPackageManager().getPackageInfo(packageName, 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return -1;
        }
    }

    /** Hands a web page message to the app; false when the app is not installed. */
    public static boolean send(Context context, String packageName, String url, String title,
            String description, byte[] thumbData, int scene) {
        if (version(context, packageName) < 0) {
            return false;
        }
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setPackage(packageName);
        intent.setType("text/plain");
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(Intent.EXTRA_TEXT, url);
        intent.putExtra(Intent.EXTRA_SUBJECT, title);
        intent.putExtra("description", description);
        intent.putExtra("thumbData", thumbData);
        intent.putExtra("scene", scene);
        context.startActivity(intent);
        return true;
    }
}
