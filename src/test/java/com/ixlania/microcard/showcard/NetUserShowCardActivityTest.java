/*
 * Checks keeping a scanned card in a chosen group: keep starts a QR scan from the third page of
 * MainActivity, reuses the intent it started but aims it at NetUserShowCardActivity with a card
 * URL, then submits and confirms the group picked in the dialog. Results are read from toasts,
 * from the user record held by service and from the card list adapter in MainActivity.
 */
package com.ixlania.microcard.showcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.widget.ExpandableListAdapter;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshExpandableListView;
import com.handmark.pulltorefresh.library.PullToRefreshWebView;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.pagers.ListGroupBean;
import com.ixlania.microcard.pagers.NetCardListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import cardservice.CardService;

/** Job 12: keeping a scanned card in a chosen group on the card service. */
public class NetUserShowCardActivityTest extends AppTestCase {

    private NetUserShowCardActivity keep(MainActivity main, String userName, int group) {
        ((NetCardListFragment) page(main, 2)).doScanQRCode();
        // The scan intent's extras are kept; only its target class and visit_url are replaced.
        Intent intent = new Intent(shadowOf(main).getNextStartedActivity())
                .setClass(main, NetUserShowCardActivity.class)
                .putExtra("visit_url", "http://www.card-service.example/mobile.entrance.php/Index/index/user_name/" + userName);
        NetUserShowCardActivity activity = Robolectric.buildActivity(NetUserShowCardActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_submit_submit);
        ListView groups = (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_new_card_add_to_group_listview);
        // group is the dialog row position, so 1 picks the second group.
        groups.performItemClick(null, group, group);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_new_card_add_to_group_ok).performClick();
        return activity;
    }

    @Test
    public void keepsTheCardAndTheListReloads() {
        MainActivity main = cardMode("1000000001", "123456");
        NetUserShowCardActivity activity = keep(main, "1000000004", 1);
        WebView page = ((PullToRefreshWebView) activity.findViewById(R.id.activity_showcard_webview)).getRefreshableView();
        assertEquals("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000004",
                shadowOf(page).getLastLoadedUrl());
        waitForToast("添加成功");
        // Group index 1 matches the row chosen in keep, and the kept card is expected as its
        // second entry.
        CardService.Group colleagues = service.user("1000000001").groups.get(1);
        assertEquals("1000000004", colleagues.keeps.get(1).userName);
        ExpandableListAdapter list = ((PullToRefreshExpandableListView) main.findViewById(
                R.id.fragment_cardlist_pull_refresh_expandable_list)).getRefreshableView().getExpandableListAdapter();
        // The card list is expected to reload to two groups, the second showing the string count
        // 2.
        waitFor(() -> list.getGroupCount() == 2 && "2".equals(((ListGroupBean) list.getGroup(1)).getCount()));

        // A card already kept and an unknown user name each end in their own toast.
        keep(main, "1000000002", 0);
        waitForToast("已经添加过，不用再添加");
        keep(main, "1999999999", 0);
        waitForToast("添加失败，请重试");
    }
}
