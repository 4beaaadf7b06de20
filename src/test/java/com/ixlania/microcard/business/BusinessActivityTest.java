/*
 * Signs in, opens the business screen and checks that the text field starts with the stored
 * business text. It then replaces the text and submits it through the menu. Finally it checks that
 * the new text reached both the service's user record and the prefs_user_info store.
 */
package com.ixlania.microcard.business;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 20: the business text, sent to changeInfo and saved. */
public class BusinessActivityTest extends AppTestCase {

    @Test
    public void businessTextIsSentAndSaved() {
        signIn("1000000002", "123456");
        BusinessActivity activity = Robolectric.setupActivity(BusinessActivity.class);
        EditText text = (EditText) activity.findViewById(R.id.activity_business_edittext);
        assertEquals("进出口贸易", text.getText().toString());
        text.setText("进出口贸易与物流");
        shadowOf(activity).clickMenuItem(R.id.menu_submit_submit);
        // The save is answered asynchronously, so the service and prefs are read only once the
        // success toast has shown.
        waitForToast("修改成功");
        assertEquals("进出口贸易与物流", service.user("1000000002").info.get("business"));
        assertEquals("进出口贸易与物流", prefs("prefs_user_info").getString("business", null));
    }
}
