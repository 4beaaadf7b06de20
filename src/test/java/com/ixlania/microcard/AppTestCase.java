/*
 * Base class for the app tests. Before each test it starts CardService and clears
 * ProgressBarUtil's dialog. After each test it drops EventBus's default instance, so the next
 * getDefault call starts with no subscribers. Helpers sign a user in through NetService using
 * saved preferences, open MainActivity with the isAllInfoReady extra, and fetch a pager's
 * fragment. Replies from other threads are awaited by idling the main looper.
 */
package com.ixlania.microcard;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;


import cardservice.CardService;

import com.ixlania.microcard.service.NetService;
import com.ixlania.microcard.util.ProgressBarUtil;

import de.greenrobot.event.EventBus;

import java.lang.reflect.Field;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowToast;

/** Runs each test against the card service stand-in in stubs/, freshly seeded. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {
    protected CardService service;

    @Before
    public void startCardService() throws Exception {
        // Handle returned by CardService.start for the current test.
        service = CardService.start();
        // ProgressBarUtil keeps its dialog in a static field, which would otherwise carry over
        // from one test to the next.
        ProgressBarUtil.progressDialog = null;
    }

    @After
    public void clearEventBus() throws Exception {
        // Reflection sets EventBus's private static defaultInstance to null, so the next
        // EventBus.getDefault builds a fresh bus.
        Field instance = EventBus.class.getDeclaredField("defaultInstance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    /** Runs the main looper until the condition holds: network answers arrive from other threads. */
    protected static void waitFor(BooleanSupplier condition) {
        // The 15-second limit is wall-clock time rather than looper time, because the replies come
        // from real threads.
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) fail("timed out");
            // Idling runs the callbacks that network threads have posted to the main looper, which
            // is how the condition can become true.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs any tasks queued by the callback that made the condition true.
        shadowOf(Looper.getMainLooper()).idle();
    }

    protected static void waitForToast(String text) {
        // Only the latest toast is compared, so a matching toast followed by a different one does
        // not count.
        waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()));
    }

    protected static SharedPreferences prefs(String name) {
        return RuntimeEnvironment.getApplication().getSharedPreferences(name, Context.MODE_PRIVATE);
    }

    /** MainActivity in card mode for a signed-in user, as WelcomeActivity opens it. */
    protected static MainActivity cardMode(String userName, String password) {
        signIn(userName, password);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).putExtra("isAllInfoReady", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    protected static Fragment page(MainActivity main, int position) {
        ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_viewpager);
        return ((FragmentPagerAdapter) pager.getAdapter()).getItem(position);
    }

    /** Signs in the way a returning user is signed in: NetService with the saved name and password. */
    protected static void signIn(String userName, String password) {
        // The saved name, password and is_ready flag are written before NetService starts, so its
        // first command finds them.
        prefs("prefs_login").edit().putString("userName", userName).putString("userPass", password).commit();
        prefs("prefs_all_info_ready").edit().putBoolean("is_ready", true).commit();
        // startCommand(0, 1) passes no flags and start id 1.
        ServiceController<NetService> controller = Robolectric.buildService(NetService.class).create().startCommand(0, 1);
        // Sign-in counts as done once list_json appears in prefs_list_json. The service is then
        // destroyed so it does not outlive this helper.
        waitFor(() -> prefs("prefs_list_json").contains("list_json"));
        controller.destroy();
    }
}
