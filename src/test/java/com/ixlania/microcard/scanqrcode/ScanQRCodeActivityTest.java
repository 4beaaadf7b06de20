/*
 * Opens ScanQRCodeActivity with a card list type and one group, and takes the ZXingFragment it
 * places in the container. It then feeds that fragment preview frames. A blank frame starts
 * nothing, while a frame holding a user's QR image opens that user's card with the groups passed
 * on and finishes the scanner. The list type decides the card screen: net opens the net user card
 * and local opens the local one.
 */
package com.ixlania.microcard.scanqrcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;
import com.ixlania.microcard.showcard.LocalUserShowCardActivity;
import com.ixlania.microcard.showcard.NetUserShowCardActivity;

import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import zxing.library.ZXingFragment;

/** Job 11: a scanned QR code opens the card it encodes. */
public class ScanQRCodeActivityTest extends AppTestCase {

    private ScanQRCodeActivity activity;

    /**
     * The group name and id lists go into the intent; the fragment is added asynchronously, so the
     * method waits until the container holds it.
     */
    private ZXingFragment open(String cardListType) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ScanQRCodeActivity.class)
                .putExtra("cardListType", cardListType)
                .putStringArrayListExtra("groupNameList", new ArrayList<>(Arrays.asList("默认分组")))
                .putStringArrayListExtra("groupIdList", new ArrayList<>(Arrays.asList("2")));
        activity = Robolectric.buildActivity(ScanQRCodeActivity.class, intent).setup().get();
        waitFor(() -> activity.getSupportFragmentManager().findFragmentById(R.id.activity_scanqrcode_container) != null);
        return (ZXingFragment) activity.getSupportFragmentManager().findFragmentById(R.id.activity_scanqrcode_container);
    }

    /**
     * Downloads the named user's QR image from the card service's qrcode path and decodes it into
     * a bitmap.
     */
    private static Bitmap qrImageOf(String userName) throws Exception {
        try (InputStream in = new URL("http://www.card-service.example/Public/qrcode/" + userName + ".png").openStream()) {
            return BitmapFactory.decodeStream(in);
        }
    }

    @Test
    public void scannedCardOpensWithTheGroups() throws Exception {
        ZXingFragment scanner = open("net");
        // A blank 50 by 50 bitmap holds no code, so nothing starts and the activity stays open.
        scanner.onPreviewFrame(Bitmap.createBitmap(50, 50, Bitmap.Config.ARGB_8888));
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(activity.isFinishing());

        scanner.onPreviewFrame(qrImageOf("1000000002"));
        Intent card = shadowOf(activity).getNextStartedActivity();
        assertEquals(NetUserShowCardActivity.class.getName(), card.getComponent().getClassName());
        assertEquals("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000002",
                card.getStringExtra("visit_url"));
        // The group ids given to the scanner are passed through unchanged to the card screen.
        assertEquals(Arrays.asList("2"), card.getStringArrayListExtra("groupIdList"));
        assertTrue(activity.isFinishing());

        // Replaces activity with a new scanner in local mode, so the started intent is read from
        // the new one.
        open("local").onPreviewFrame(qrImageOf("1000000003"));
        assertEquals(LocalUserShowCardActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
