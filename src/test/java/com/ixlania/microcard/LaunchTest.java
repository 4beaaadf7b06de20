/*
 * Checks where a launch through WelcomeActivity leads. Without a saved sign-in, MainActivity shows
 * three tabs, opens on the middle one with LoginFragment first, and starts NetService. After
 * signIn, its pages are SettingFragment, HomeFragment and NetCardListFragment. Two quick back
 * presses finish the activity.
 */
package com.ixlania.microcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.KeyEvent;

import com.ixlania.microcard.pagers.HomeFragment;
import com.ixlania.microcard.pagers.LoginFragment;
import com.ixlania.microcard.pagers.NetCardListFragment;
import com.ixlania.microcard.pagers.SettingFragment;
import com.ixlania.microcard.service.NetService;
import com.ixlania.microcard.welcome.WelcomeActivity;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Jobs 1 and 2: the launcher opens MainActivity, whose tabs depend on the saved sign-in. */
public class LaunchTest extends AppTestCase {

    private MainActivity launch() {
        WelcomeActivity welcome = Robolectric.setupActivity(WelcomeActivity.class);
        // 2.5 seconds of looper time gives WelcomeActivity time to start MainActivity and finish
        // itself before the checks below.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2500));
        Intent next = shadowOf(welcome).getNextStartedActivity();
        assertTrue(welcome.isFinishing());
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        // MainActivity is built from the captured intent, so it receives the extras
        // WelcomeActivity chose.
        return Robolectric.buildActivity(MainActivity.class, next).setup().get();
    }

    @Test
    public void launchOpensLoginTabsWhenNotSignedIn() {
        MainActivity main = launch();
        ViewPager pager = (ViewPager) main.findViewById(R.id.activity_main_viewpager);
        // Three tabs with position 1 current, so the pager opens on the middle tab, titled 首页.
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals("首页", pager.getAdapter().getPageTitle(1));
        assertEquals(1, pager.getCurrentItem());
        assertTrue(page(main, 0) instanceof LoginFragment);
        // NetService is started even when nobody is signed in.
        assertEquals(NetService.class.getName(), shadowOf(main).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void launchOpensCardTabsWhenSignedIn() {
        signIn("1000000001", "123456");
        MainActivity main = launch();
        assertTrue(page(main, 0) instanceof SettingFragment);
        assertTrue(page(main, 1) instanceof HomeFragment);
        assertTrue(page(main, 2) instanceof NetCardListFragment);
    }

    @Test
    public void backPressedTwiceWithinTwoSecondsFinishes() {
        MainActivity main = launch();
        // A key other than back is left unhandled, so onKeyDown returns false.
        assertFalse(main.onKeyDown(KeyEvent.KEYCODE_VOLUME_UP, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_VOLUME_UP)));
        // The first back press only leaves the activity running. The second follows at once, well
        // inside two seconds, and finishes it.
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(!main.isFinishing());
        main.onKeyDown(android.view.KeyEvent.KEYCODE_BACK, null);
        assertTrue(main.isFinishing());
    }
}
