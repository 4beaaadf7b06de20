/*
 * Tests ShareEntryActivity, which lists share targets for a page and, on submit, starts the chosen
 * app with the page URL, title, description, scene and a thumbnail. An app counts as installed
 * only after install has put a PackageInfo into Robolectric's package manager. The tests read the
 * activity's private dataDone and photo_bitmap fields by reflection to wait for the page data or
 * picture, because a submit before that must start nothing and show a loading toast. shareTo picks
 * a row and submits, returning the started Intent or null.
 */
package com.ixlania.microcard.share;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.webkit.WebView;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;
import com.ixlania.microcard.showcard.ClickChildShowCardActivity;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.lang.reflect.Field;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 17: handing a card page to a chat app. */
public class ShareEntryActivityTest extends AppTestCase {

    private ShareEntryActivity activity;

    /**
     * The version code given here is what the package manager reports for that package when the
     * activity asks for it.
     */
    private static void install(String packageName, int versionCode) {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.versionCode = versionCode;
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /**
     * Builds the activity straight from an intent with visit_url and a fixed title, skipping the
     * card page, and keeps it in activity for shareTo and field.
     */
    private ShareEntryActivity open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ShareEntryActivity.class)
                .putExtra("visit_url", url).putExtra("title", "王五的名片");
        activity = Robolectric.buildActivity(ShareEntryActivity.class, intent).setup().get();
        return activity;
    }

    private Intent shareTo(int row) {
        ListView targets = (ListView) activity.findViewById(R.id.activity_shareentry_listview);
        // Position and id are both the row index; the view is null because only the click on that
        // position is needed.
        targets.performItemClick(null, row, row);
        shadowOf(activity).clickMenuItem(R.id.menu_submit_submit);
        // getNextStartedActivity removes the intent it returns, so when nothing was started it
        // gives null, which the tests use to prove a refused submit.
        return shadowOf(activity).getNextStartedActivity();
    }

    private Object field(String name) {
        try {
            Field field = ShareEntryActivity.class.getDeclaredField(name);
            field.setAccessible(true);
            return field.get(activity);
        } catch (ReflectiveOperationException e) {
            // Reflection failures become AssertionError so the helper can run inside waitFor
            // lambdas without checked exceptions.
            throw new AssertionError(e);
        }
    }

    @Test
    public void cardPageGoesToTheChosenAppWithBusinessAndPhoto() {
        install("com.tencent.mm", 0x21020001);
        String url = "http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000002";
        // Uses the real path: the card page reports a title and full progress, and its share menu
        // starts ShareEntryActivity with the intent used below.
        Intent show = new Intent(RuntimeEnvironment.getApplication(), ClickChildShowCardActivity.class).putExtra("visit_url", url);
        ClickChildShowCardActivity card = Robolectric.buildActivity(ClickChildShowCardActivity.class, show).setup().get();
        WebView page = ((PullToRefreshWebView) card.findViewById(R.id.activity_showcard_webview)).getRefreshableView();
        shadowOf(page).getWebChromeClient().onReceivedTitle(page, "李四的名片");
        shadowOf(page).getWebChromeClient().onProgressChanged(page, 100);
        shadowOf(card).clickMenuItem(R.id.menu_share_share);
        activity = Robolectric.buildActivity(ShareEntryActivity.class, shadowOf(card).getNextStartedActivity()).setup().get();
        ListView targets = (ListView) activity.findViewById(R.id.activity_shareentry_listview);
        // Five targets for a card page here, against four for a non-card page in the last test.
        assertEquals(5, targets.getAdapter().getCount());
        assertEquals("微信朋友圈", ((ShareBean) targets.getAdapter().getItem(1)).getName());
        // Only once dataDone is true does a submit start the app, and the description and
        // thumbnail checked below come from that loaded data.
        waitFor(() -> (Boolean) field("dataDone"));

        Intent sent = shareTo(1);
        assertEquals("com.tencent.mm", sent.getPackage());
        assertEquals(url, sent.getStringExtra(Intent.EXTRA_TEXT));
        assertEquals("李四的名片", sent.getStringExtra(Intent.EXTRA_SUBJECT));
        assertEquals("进出口贸易", sent.getStringExtra("description"));
        // Row 1 is expected to send scene 1, the value SendMessageToWX.Req names WXSceneTimeline.
        assertEquals(1, sent.getIntExtra("scene", -1));
        byte[] thumb = sent.getByteArrayExtra("thumbData");
        // The relative path is resolved from the working directory of the test run; sameAs
        // compares size and pixels, so the thumbnail must decode to exactly the stored photo.
        Bitmap photo = BitmapFactory.decodeFile("stubs/data/photos/1000000002.png");
        assertTrue(photo.sameAs(BitmapFactory.decodeByteArray(thumb, 0, thumb.length)));
    }

    @Test
    public void cardPageWithoutNetworkSaysSoAndLoadsOnceItIsBack() {
        install("com.tencent.mm", 1);
        ConnectivityManager network = (ConnectivityManager) RuntimeEnvironment.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
        // Robolectric's default active network is kept so it can be put back after the activity
        // has started without one.
        NetworkInfo on = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        open("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000003");
        assertEquals("当前网络不可用，请检查", ShadowToast.getTextOfLatestToast());
        shadowOf(network).setActiveNetworkInfo(on);
        // The network is back but the data has not loaded, so this submit must start nothing and
        // show the loading toast instead.
        assertNull(shareTo(0));
        assertEquals("正在加载数据", ShadowToast.getTextOfLatestToast());
        waitFor(() -> (Boolean) field("dataDone"));
        assertEquals("com.tencent.mm", shareTo(0).getPackage());
    }

    @Test
    public void otherPagesGoWithTheLogoAndOnlyToInstalledApps() {
        install("im.yixin", 1);
        // Pausing the loader keeps the picture from arriving before the first submit, so the
        // not-ready path is tested reliably; resume later lets photo_bitmap be set.
        ImageLoader.getInstance().pause();
        open("http://www.example.com/news.html");
        ListView targets = (ListView) activity.findViewById(R.id.activity_shareentry_listview);
        // Four rows for a page that is not a card, and only the row 2 app is installed, so row 3
        // is expected to start nothing.
        assertEquals(4, targets.getAdapter().getCount());
        // submitted before the snapshot is loaded
        assertNull(shareTo(2));
        assertEquals("正在加载数据", ShadowToast.getTextOfLatestToast());
        ImageLoader.getInstance().resume();
        waitFor(() -> field("photo_bitmap") != null);
        Intent sent = shareTo(2);
        assertEquals("im.yixin", sent.getPackage());
        // A page that is not a card sends an empty description rather than a business line.
        assertEquals("", sent.getStringExtra("description"));
        assertEquals(1, sent.getIntExtra("scene", -1));
        assertTrue(sent.getByteArrayExtra("thumbData").length > 0);
        assertNull(shareTo(3));
    }
}
