/*
 * Tests the trial-account screen, which fetches a suggested user name and checks the two password
 * fields. It then creates the account and, on success, finishes and hands the name and password to
 * MainActivity's login form. The second test swaps in a name the service refuses. It then checks
 * that the screen toasts, waits and falls back to MainActivity.
 */
package com.ixlania.microcard.freeaccount;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;

import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 4: a trial account from api.example, handed to the login form. */
public class GetFreeAccountActivityTest extends AppTestCase {

    /**
     * Assigned at the start of each test; field and submit read their views from it.
     */
    private GetFreeAccountActivity activity;

    private EditText field(int id) {
        return (EditText) activity.findViewById(id);
    }

    private void submit(String password, String confirm) {
        field(R.id.set_login_password).setText(password);
        field(R.id.confirm_login_password).setText(confirm);
        activity.findViewById(R.id.free_account_submit_btn).performClick();
    }

    @Test
    public void createsTheSuggestedAccountAndFillsTheLoginForm() {
        activity = Robolectric.setupActivity(GetFreeAccountActivity.class);
        // The suggested name arrives asynchronously, so the test waits until the name field holds
        // text.
        waitFor(() -> field(R.id.free_account_username).length() > 0);
        String name = field(R.id.free_account_username).getText().toString();
        assertEquals("2000000001", name);

        // A password of a single space is refused like an empty one, so the check counts blank
        // input as missing.
        submit(" ", "");
        assertEquals("请输入登录密码！", ShadowToast.getTextOfLatestToast());
        submit("abc", "abd");
        assertEquals("您两次输入的密码不一致！", ShadowToast.getTextOfLatestToast());
        submit("abc", "abc");
        waitFor(activity::isFinishing);
        assertEquals("abc", service.user(name).password);

        // The intent the finished screen started is replayed into a fresh MainActivity to prove
        // the login fields arrive filled in.
        Intent next = shadowOf(activity).getNextStartedActivity();
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        assertEquals(name, ((EditText) main.findViewById(R.id.fragment_login_username)).getText().toString());
        assertEquals("abc", ((EditText) main.findViewById(R.id.fragment_login_password)).getText().toString());
    }

    @Test
    public void refusedAccountGoesBackToMain() {
        activity = Robolectric.setupActivity(GetFreeAccountActivity.class);
        waitFor(() -> field(R.id.free_account_username).length() > 0);
        // Overwrites the suggested name with one the service refuses, so account creation fails.
        field(R.id.free_account_username).setText("1000000001");
        submit("abc", "abc");
        // reTry waits 1500 ms of the main looper's clock before it leaves
        waitFor(() -> {
            // Each poll advances the main looper's clock by 100 ms, so about fifteen polls cover
            // the 1500 ms delay.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            return activity.isFinishing();
        });
        assertEquals("体验账号获取失败，请重试！", ShadowToast.getTextOfLatestToast());
        assertEquals(MainActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
