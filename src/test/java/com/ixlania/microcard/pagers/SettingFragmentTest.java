/*
 * Tests the settings page, page 0 of card-mode MainActivity. Its rows start their screens, and a
 * picked photo is uploaded and then shown on the home page. The update row asks first and then
 * starts the download service. Logout clears the ready flag, restarts MainActivity and leaves none
 * of the three pages registered on EventBus.
 */
package com.ixlania.microcard.pagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Looper;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.business.BusinessActivity;
import com.ixlania.microcard.changepassword.ChangePasswordActivity;
import com.ixlania.microcard.profile.ProfileActivity;
import com.ixlania.microcard.service.NetService;
import com.ixlania.microcard.service.NotificationDownloadService;

import de.greenrobot.event.EventBus;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 18: the settings tab. */
public class SettingFragmentTest extends AppTestCase {

    private MainActivity main;

    @Before
    public void openSettings() {
        main = cardMode("1000000001", "123456");
    }

    /**
     * Clicks a row in the settings fragment's view.
     */
    private void tap(int row) {
        page(main, 0).getView().findViewById(row).performClick();
    }

    /**
     * Consumes the next started activity intent and returns its class name, so calls must follow
     * the order of the taps.
     */
    private String started() {
        return shadowOf(main).getNextStartedActivity().getComponent().getClassName();
    }

    @Test
    public void rowsOpenTheirScreens() {
        tap(R.id.fragment_setting_profile);
        assertEquals(ProfileActivity.class.getName(), started());
        tap(R.id.fragment_setting_business);
        assertEquals(BusinessActivity.class.getName(), started());
        tap(R.id.fragment_setting_password);
        assertEquals(ChangePasswordActivity.class.getName(), started());
    }

    @Test
    public void pickedPhotoIsUploadedAndShown() throws Exception {
        // A 30 by 20 PNG is written into the cache directory so the picker result can point at it
        // with a file Uri.
        Bitmap picked = Bitmap.createBitmap(30, 20, Bitmap.Config.ARGB_8888);
        picked.eraseColor(Color.BLUE);
        File file = new File(main.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(file)) {
            picked.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        tap(R.id.fragment_setting_photo);
        // The photo row starts a content picker for a result, and the test answers it with the
        // file's Uri.
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file)));
        waitForToast("修改成功");
        // The service stores the upload under a .jpg name even though the picked file was a PNG.
        assertTrue(service.user("1000000001").info.get("photo").endsWith(".jpg"));
        Bitmap shown = ((BitmapDrawable) ((HomeFragment) page(main, 1)).iv_photo.getDrawable()).getBitmap();
        // The home page's photo keeps the picked width of 30.
        assertEquals(30, shown.getWidth());
    }

    /**
     * Skips NetService starts and returns the first other queued service intent, or null when none
     * is left.
     */
    private Intent startedService() {
        Intent intent;
        do {
            intent = shadowOf(main).getNextStartedService();
        } while (intent != null && intent.getComponent().getClassName().equals(NetService.class.getName()));
        return intent;
    }

    @Test
    public void newerVersionIsDownloadedAfterAsking() {
        tap(R.id.fragment_setting_update);
        // The version check answers asynchronously, so the test waits for the dialog before
        // pressing its positive button.
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Runs the main looper's pending work so that the download service start gets recorded.
        shadowOf(Looper.getMainLooper()).idle();
        Intent download = startedService();
        assertEquals(NotificationDownloadService.class.getName(), download.getComponent().getClassName());
        assertEquals("http://cardservice.example/download/MicroCard_1.1.apk", download.getStringExtra("android_url"));
        assertEquals("1.1", download.getStringExtra("versionName"));

        // With the service reporting version 1.0, a check posted through EventBus ends in the
        // up-to-date toast.
        service.versionName = "1.0";
        EventBus.getDefault().post(new NetService().new CheckVersionEvent());
        waitForToast("已是最新版本");
    }

    @Test
    public void logoutGoesBackToLogin() {
        tap(R.id.fragment_setting_logout);
        // The default is true, so the flag must be both present and false.
        assertFalse(prefs("prefs_all_info_ready").getBoolean("is_ready", true));
        Intent restart = shadowOf(main).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), restart.getComponent().getClassName());
        assertFalse(restart.getBooleanExtra("isAllInfoReady", true));
        assertTrue(main.isFinishing());
        // Destroying the activity must stop no service and must leave all three pages
        // unregistered.
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        assertNull(shadowOf(main).getNextStoppedService());
        for (int i = 0; i < 3; i++) {
            assertFalse(EventBus.getDefault().isRegistered(page(main, i)));
        }
    }
}
