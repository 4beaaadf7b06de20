/*
 * Drives NetService under Robolectric and checks what it leaves behind: saved preferences, toasts,
 * the next started activity and events on the default EventBus. The test object subscribes to that
 * bus itself, and its handlers append each NotifyUpdateListEvent and CheckVersionEvent to one
 * list, so a test must register before the service acts. Each test first sets the state the
 * service reads (saved login, ready flag, network) and only then starts the service.
 */
package com.ixlania.microcard.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** Job 5: signing in again in the background and keeping the card list in step. */
public class NetServiceTest extends AppTestCase {

    /**
     * Filled by the bus handlers in arrival order; it starts empty in every test because JUnit
     * builds a new instance for each test method.
     */
    private final List<Object> events = new ArrayList<>();

    /**
     * EventBus finds this method by its onEvent name once register(this) has run, and routes
     * NotifyUpdateListEvent posts here.
     */
    public void onEvent(NetService.NotifyUpdateListEvent event) {
        events.add(event);
    }

    /**
     * Records version-check events; networkChangesAreReported expects one of these, not a list
     * update, to arrive first.
     */
    public void onEvent(NetService.CheckVersionEvent event) {
        events.add(event);
    }

    @Test
    public void savedSignInFetchesUserInfoAndList() {
        // Registering before signIn matters because EventBus drops a non-sticky post that has no
        // subscriber, so an update posted during sign-in would be lost.
        EventBus.getDefault().register(this);
        signIn("1000000003", "123456");
        assertEquals("王五", prefs("prefs_user_info").getString("person_name", null));
        assertEquals("示例设计工作室", prefs("prefs_user_info").getString("enterprise_name", null));
        // The email is expected as an empty string rather than the null default, so the key must
        // be written even when it has no value.
        assertEquals("", prefs("prefs_user_info").getString("email", null));
        assertEquals("http://www.cardhost.example/Public/upload/1000000003.png", prefs("prefs_user_info").getString("photo", null));
        assertTrue(prefs("prefs_list_json").getString("list_json", "").contains("张三"));
        // The event may come after the preferences are written, so it is only checked after
        // waiting, and only the type of the first one is asserted.
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0) instanceof NetService.NotifyUpdateListEvent);
    }

    @Test
    public void wrongPasswordClearsItAndGoesBackToLogin() {
        // Built first to get a shadow through which the activity started by the service after the
        // failed login can be read.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // A saved user with a wrong password, plus the ready flag set to true, is the state the
        // service reads when it starts.
        prefs("prefs_login").edit().putString("userName", "1000000003").putString("userPass", "654321").commit();
        prefs("prefs_all_info_ready").edit().putBoolean("is_ready", true).commit();
        Robolectric.buildService(NetService.class).create().startCommand(0, 1);
        waitForToast("账号或密码错误，请重新输入");
        assertNull(prefs("prefs_login").getString("userPass", null));
        Intent restart = shadowOf(main).getNextStartedActivity();
        // The default of true makes this fail when the extra is missing, so the restart must send
        // false explicitly.
        assertFalse(restart.getBooleanExtra("isAllInfoReady", true));
    }

    @Test
    public void networkChangesAreReported() {
        Robolectric.buildActivity(MainActivity.class).setup();
        EventBus.getDefault().register(this);
        ConnectivityManager manager = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // No active network before the service starts, so the toast is already expected right
        // after startCommand, with no wait.
        shadowOf(manager).setActiveNetworkInfo(null);
        Robolectric.buildService(NetService.class).create().startCommand(0, 1);
        assertEquals("当前网络不可用，请检查", ShadowToast.getTextOfLatestToast());

        // Arguments are detailed state, network type Wi-Fi, subtype 0, available true and state
        // CONNECTED.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(manager).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(manager).setActiveNetworkInfo(wifi);
        // Changing shadow state sends no broadcast by itself, so the connectivity change is
        // broadcast by hand for the service to react to.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        waitFor(() -> !events.isEmpty());
        assertTrue(events.get(0) instanceof NetService.CheckVersionEvent);
    }
}
