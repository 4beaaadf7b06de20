/*
 * Signs in and registers the test on EventBus to record name-change events, then edits the
 * profile. It changes the name, clears the phone and sets an email. The changed values must reach
 * the service and prefs, and the cleared phone must keep its old value on the service. The first
 * recorded event must carry the new name.
 */
package com.ixlania.microcard.profile;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.widget.EditText;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;

/** Job 19: the basic profile fields, sent to changeInfo and saved. */
public class ProfileActivityTest extends AppTestCase {

    /**
     * Person names from received name-change events, in arrival order.
     */
    private final List<String> names = new ArrayList<>();

    /**
     * EventBus finds this handler by its onEvent name and parameter type once the test is
     * registered.
     */
    public void onEvent(ProfileActivity.ChangePersonNameEvent event) {
        names.add(event.getPersonName());
    }

    @Test
    public void filledFieldsAreSentAndSaved() {
        signIn("1000000001", "123456");
        EventBus.getDefault().register(this);
        ProfileActivity activity = Robolectric.setupActivity(ProfileActivity.class);
        EditText name = (EditText) activity.findViewById(R.id.activity_profile_person_name);
        assertEquals("张三", name.getText().toString());
        name.setText("张小三");
        ((EditText) activity.findViewById(R.id.activity_profile_phone)).setText("");
        ((EditText) activity.findViewById(R.id.activity_profile_email)).setText("zxs@example.com");
        shadowOf(activity).clickMenuItem(R.id.menu_submit_submit);
        // Waits on both the saved email and a received event, since the two may arrive in either
        // order.
        waitFor(() -> "zxs@example.com".equals(prefs("prefs_user_info").getString("email", null)) && !names.isEmpty());
        assertEquals("张小三", service.user("1000000001").info.get("person_name"));
        assertEquals("zxs@example.com", service.user("1000000001").info.get("email"));
        // The phone cleared in the form is not sent as empty; the service keeps the old number.
        assertEquals("13800000001", service.user("1000000001").info.get("phone"));
        assertEquals("张小三", prefs("prefs_user_info").getString("person_name", null));
        assertEquals("张小三", names.get(0));
    }
}
