/*
 * Drives the change-password form through four submissions in a fixed order: an empty new
 * password, a mismatched confirmation, a wrong old password and finally the right one. Only the
 * last submission may change the password on the service. It must also remove the saved login
 * password and set the all-info-ready flag to false, which signs the user out.
 */
package com.ixlania.microcard.changepassword;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Job 21: changing the password, which signs the user out. */
public class ChangePasswordActivityTest extends AppTestCase {

    /**
     * Set by the test before submit is called; submit looks up every field through it.
     */
    private ChangePasswordActivity activity;

    /**
     * Sets all three fields on each call, because the fields keep whatever the previous submission
     * typed.
     */
    private void submit(String old, String password, String confirm) {
        ((EditText) activity.findViewById(R.id.activity_changepassword_old_password)).setText(old);
        ((EditText) activity.findViewById(R.id.activity_changepassword_new_password)).setText(password);
        ((EditText) activity.findViewById(R.id.activity_changepassword_confirm_new_password)).setText(confirm);
        shadowOf(activity).clickMenuItem(R.id.menu_submit_submit);
    }

    @Test
    public void passwordChangesOnlyWithTheRightOldOne() {
        signIn("1000000002", "123456");
        activity = Robolectric.setupActivity(ChangePasswordActivity.class);
        submit("123456", "", "");
        // Local checks toast synchronously, so the latest toast can be read without waiting.
        assertEquals("未填写完", ShadowToast.getTextOfLatestToast());
        submit("123456", "abcdef", "abcdeg");
        assertEquals("新密码不一致", ShadowToast.getTextOfLatestToast());
        submit("000000", "abcdef", "abcdef");
        // A wrong old password is refused only after a service round trip, and the stored password
        // must stay as it was.
        waitForToast("请求失败，请重试");
        assertEquals("123456", service.user("1000000002").password);

        submit("123456", "abcdef", "abcdef");
        waitForToast("修改成功");
        assertEquals("abcdef", service.user("1000000002").password);
        // Both defaults are the opposite of the expected value, so a missing key fails these
        // checks rather than passing them.
        assertNull(prefs("prefs_login").getString("userPass", null));
        assertFalse(prefs("prefs_all_info_ready").getBoolean("is_ready", true));
    }
}
