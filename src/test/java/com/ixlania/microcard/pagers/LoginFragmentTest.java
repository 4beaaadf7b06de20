/*
 * Tests the login tab of MainActivity. login builds a fresh activity, fills the form on page 1 and
 * presses the login button. The first test checks a successful sign-in: saved prefs, three
 * card-mode pages and a fetched group list. The second checks refusals for a wrong password, an
 * empty field and no network, and the third checks the contact button.
 */
package com.ixlania.microcard.pagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.freeaccount.GetFreeAccountActivity;
import com.ixlania.microcard.service.NetService;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 3: signing in from the login tab. */
public class LoginFragmentTest extends AppTestCase {

    /**
     * Both are set by login and reused by the later steps of the same test.
     */
    private MainActivity main;
    private View form;

    private void login(String userName, String password) {
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        form = page(main, 1).getView();
        ((EditText) form.findViewById(R.id.fragment_login_username)).setText(userName);
        ((EditText) form.findViewById(R.id.fragment_login_password)).setText(password);
        form.findViewById(R.id.fragment_login_btn_login).performClick();
    }

    @Test
    public void rightPasswordSwapsToCardModeAndFetchesTheList() {
        Robolectric.buildService(NetService.class).create();
        login("1000000001", "123456");
        // The saved list JSON is the last effect of the sign-in chain, so once it exists the login
        // prefs below are expected to be written.
        waitFor(() -> prefs("prefs_list_json").contains("list_json"));
        assertEquals("123456", prefs("prefs_login").getString("userPass", null));
        assertTrue(prefs("prefs_all_info_ready").getBoolean("is_ready", false));
        assertEquals("张三", prefs("prefs_user_info").getString("person_name", null));
        assertEquals("http://www.card-service.example/Public/qrcode/1000000001.png",
                prefs("prefs_user_info").getString("visit_dimensions_code", null));
        assertEquals("示例科技有限公司", prefs("prefs_user_info").getString("enterprise_name", null));
        // Page 0 now holds the settings fragment instead of the login fragment, which shows the
        // pager swapped its pages.
        assertTrue(page(main, 0) instanceof SettingFragment);
        // Each of the three pages must be attached to the activity's fragment manager and have a
        // view after the swap.
        for (int i = 0; i < 3; i++) {
            assertTrue(main.getSupportFragmentManager().getFragments().contains(page(main, i)));
            assertNotNull(page(main, i).getView());
        }
        assertEquals("张三", ((TextView) main.findViewById(R.id.fragment_home_person_name)).getText().toString());
        NetCardListFragment list = (NetCardListFragment) page(main, 2);
        // The adapter fills asynchronously; two groups are expected, and the second one's name is
        // checked.
        waitFor(() -> list.mAdapter.getGroupCount() == 2);
        assertEquals("同事", list.mAdapter.getGroup(1).getGroupName());
        assertEquals("示例科技有限公司", ((TextView) main.findViewById(R.id.fragment_cardlist_enterprise_name)).getText().toString());
    }

    @Test
    public void wrongOrMissingInputIsRefused() {
        login("1000000001", "wrong");
        waitForToast("账号或者密码错误");
        assertTrue(page(main, 0) instanceof LoginFragment);

        ((EditText) form.findViewById(R.id.fragment_login_password)).setText("");
        form.findViewById(R.id.fragment_login_btn_login).performClick();
        assertEquals("请填写用户名和密码", ShadowToast.getTextOfLatestToast());

        // With no active network the login is refused before any request, and the ready flag stays
        // false.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        form.findViewById(R.id.fragment_login_btn_login).performClick();
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());
        assertTrue(!prefs("prefs_all_info_ready").getBoolean("is_ready", false));
    }

    @Test
    public void contactButtonOpensTrialAccount() {
        // Empty credentials only make login build the form; the resulting toast is not checked,
        // since only the contact button matters here.
        login("", "");
        form.findViewById(R.id.fragment_login_btn_contact).performClick();
        assertEquals(GetFreeAccountActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }
}
