/*
 * Drives ClickChildShowCardActivity by calling its WebView client callbacks by hand, because
 * Robolectric's WebView loads nothing, and checks the share menu and tel: link handling. open
 * asserts the start URL was loaded; load replays one page load, optionally with an error, ending
 * at full progress. Sharing is expected to be refused before a load finishes and after a failed
 * load, then to start ShareEntryActivity; for a page on another host a snapshot is first written
 * to external storage.
 */
package com.ixlania.microcard.showcard;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;

import com.handmark.pulltorefresh.library.PullToRefreshWebView;
import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;
import com.ixlania.microcard.share.ShareEntryActivity;

import java.io.File;
import java.lang.reflect.Field;
import java.time.Duration;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/** Job 16: a card page in the web view, its phone links and its share menu. */
public class ClickChildShowCardActivityTest extends AppTestCase {

    private ClickChildShowCardActivity activity;
    private WebView page;

    private void open(String url) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ClickChildShowCardActivity.class).putExtra("visit_url", url);
        activity = Robolectric.buildActivity(ClickChildShowCardActivity.class, intent).setup().get();
        page = ((PullToRefreshWebView) activity.findViewById(R.id.activity_showcard_webview)).getRefreshableView();
        assertEquals(url, shadowOf(page).getLastLoadedUrl());
    }

    /** What the WebView reports while it loads a page. */
    private void load(boolean error) {
        ShadowWebView web = shadowOf(page);
        // onPageStarted comes first, and the test expects a later clean load to clear the error of
        // an earlier failed one.
        web.getWebViewClient().onPageStarted(page, web.getLastLoadedUrl(), null);
        // -2 is WebViewClient.ERROR_HOST_LOOKUP.
        if (error) web.getWebViewClient().onReceivedError(page, -2, "unreachable", web.getLastLoadedUrl());
        web.getWebChromeClient().onReceivedTitle(page, "王五的名片");
        web.getWebChromeClient().onProgressChanged(page, 100);
    }

    @Test
    public void cardPageIsSharedAfterItLoaded() {
        open("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000003");
        shadowOf(activity).clickMenuItem(R.id.menu_share_share);
        // No load callbacks have run yet, so the menu only shows the not-finished toast.
        assertEquals("网页未加载完成", ShadowToast.getTextOfLatestToast());
        load(true);
        shadowOf(activity).clickMenuItem(R.id.menu_share_share);
        assertEquals("无法访问网页", ShadowToast.getTextOfLatestToast());
        load(false);
        shadowOf(activity).clickMenuItem(R.id.menu_share_share);
        Intent share = shadowOf(activity).getNextStartedActivity();
        assertEquals(ShareEntryActivity.class.getName(), share.getComponent().getClassName());
        assertEquals("王五的名片", share.getStringExtra("title"));

        // A tel: URL passed through shouldOverrideUrlLoading is expected to open the dialer with
        // the same URI instead of loading in the page.
        shadowOf(page).getWebViewClient().shouldOverrideUrlLoading(page, "tel:13800000003");
        Intent dial = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:13800000003", dial.getDataString());
    }

    @Test
    public void otherPagesAreSharedWithASnapshot() throws Exception {
        // A host other than the first test's card-service host, which sends the share through the
        // snapshot path.
        open("http://www.cardhost.example/mobile.entrance.php/Index/index/user_name/1000000003");
        // Robolectric's WebView takes no size, where a phone's fills the screen: it is given one here
        Field right = View.class.getDeclaredField("mRight");
        // With mLeft and mTop left at 0, setting mRight to 320 and mBottom to 400 gives a 320 by
        // 400 pixel view.
        right.setAccessible(true);
        right.setInt(page, 320);
        Field bottom = View.class.getDeclaredField("mBottom");
        bottom.setAccessible(true);
        bottom.setInt(page, 400);
        load(false);
        shadowOf(activity).clickMenuItem(R.id.menu_share_share);
        assertEquals("正在截图，请稍等", ShadowToast.getTextOfLatestToast());
        // The snapshot runs after a delay on the main looper, so 100 ms of its clock is idled
        // before checking the file.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertTrue(new File(Environment.getExternalStorageDirectory(), "webview_snapshot.png").length() > 0);
        assertEquals(ShareEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        // storage that can't be written: shared without a snapshot
        ShadowEnvironment.setExternalStorageDirectory(new File(Environment.getExternalStorageDirectory(), "missing").toPath());
        // The same page shared again now fails to write its snapshot but must still start
        // ShareEntryActivity.
        shadowOf(activity).clickMenuItem(R.id.menu_share_share);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        assertEquals(ShareEntryActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }
}
