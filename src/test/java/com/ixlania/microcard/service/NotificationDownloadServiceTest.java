/*
 * Starts NotificationDownloadService with a download URL and a version name, then checks the
 * outcome through toasts, a file on external storage and the notification manager's shadow.
 * download builds, creates and starts the service with that same intent, and the two tests differ
 * only in the URL and the storage state.
 */
package com.ixlania.microcard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.ixlania.microcard.AppTestCase;

import java.io.File;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** Job 22: downloading an update in the background. */
public class NotificationDownloadServiceTest extends AppTestCase {

    /**
     * Its shadow lists the notifications the service posts, each read back by its id.
     */
    private final NotificationManager notifications = (NotificationManager)
            RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

    private void download(String url) {
        Intent intent = new Intent().putExtra("android_url", url).putExtra("versionName", "1.1");
        NotificationDownloadService downloader = Robolectric.buildService(NotificationDownloadService.class, intent).create().get();
        // a download that the system ends is started again with its intent, never with none
        assertEquals(Service.START_REDELIVER_INTENT, downloader.onStartCommand(intent, 0, 1));
    }

    @Test
    public void packageOfAnotherSignerIsRemoved() {
        // Storage is mounted so the package can be written; after the invalid-package toast the
        // file must be gone and no notification left.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        download("http://cardservice.example/download/MicroCard_1.1.apk");
        waitForToast("安装包无效，安装不成功");
        assertFalse(new File(Environment.getExternalStorageDirectory(), "ManCard_1.1.apk").exists());
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void failedDownloadIsNotified() {
        download("http://cardservice.example/download/missing.apk");
        // Waits until exactly one notification, id 100, carries the failure text, since it may
        // first show progress text.
        waitFor(() -> shadowOf(notifications).size() == 1 && "下载失败，请重试".equals(
                shadowOf(notifications).getNotification(100).extras.getString(Notification.EXTRA_TEXT)));
        // The title is expected to end with the versionName 1.1 that download put into the intent.
        assertEquals("蛮名片1.1", shadowOf(notifications).getNotification(100).extras.getString(Notification.EXTRA_TITLE));
    }
}
