/*
 * Opens card-mode MainActivity for the first account and checks the home page's name, the QR image
 * and the photo. The QR image should be 200 pixels wide and the photo 96, once their asynchronous
 * loads finish. It then posts a name event and a photo event through EventBus and checks that the
 * page applies both at once, without waiting.
 */
package com.ixlania.microcard.pagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.profile.ProfileActivity;

import de.greenrobot.event.EventBus;

import org.junit.Test;

/** Job 6: the own name, photo and QR image, and their updates. */
public class HomeFragmentTest extends AppTestCase {

    /**
     * Returns the bitmap behind an ImageView, or null while it holds no drawable or a drawable
     * that isn't a bitmap, so polls can wait on it safely.
     */
    private static Bitmap shown(ImageView view) {
        return view.getDrawable() instanceof BitmapDrawable ? ((BitmapDrawable) view.getDrawable()).getBitmap() : null;
    }

    @Test
    public void showsOwnCardAndFollowsChanges() {
        MainActivity main = cardMode("1000000001", "123456");
        HomeFragment home = (HomeFragment) page(main, 1);
        TextView name = (TextView) main.findViewById(R.id.fragment_home_person_name);
        ImageView qr = (ImageView) main.findViewById(R.id.fragment_home_visit_dimensions_code);
        assertEquals("张三", name.getText().toString());
        waitFor(() -> shown(qr) != null && shown(qr).getWidth() == 200);
        waitFor(() -> shown(home.iv_photo) != null && shown(home.iv_photo).getWidth() == 96);

        // Both events are inner classes, so an outer instance is needed only to construct them;
        // that activity is never started.
        ProfileActivity profile = new ProfileActivity();
        EventBus.getDefault().post(profile.new ChangePersonNameEvent("张小三"));
        assertEquals("张小三", name.getText().toString());
        Bitmap photo = Bitmap.createBitmap(7, 7, Bitmap.Config.ARGB_8888);
        EventBus.getDefault().post(new SettingFragment().new ChangePhotoEvent(photo));
        // Identity, not equality: the page must show the very bitmap carried by the event.
        assertTrue(shown(home.iv_photo) == photo);
    }
}
