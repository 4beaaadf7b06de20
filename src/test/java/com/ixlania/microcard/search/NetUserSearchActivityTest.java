/*
 * Opens the search screen from the intent that the card list's doSearch starts, then checks its
 * results. An empty query lists the kept cards, while a query fetches matching cards from the
 * service. A result opens its card with the group names, no match toasts and empties the list, and
 * clearing the query restores the kept cards. Without a network the query is refused with a toast.
 */
package com.ixlania.microcard.search;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.widget.ListAdapter;
import android.widget.SearchView;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.pagers.ListChildBean;
import com.ixlania.microcard.pagers.NetCardListFragment;
import com.ixlania.microcard.showcard.NetUserShowCardActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Job 10: searching the card service from the card list's menu. */
public class NetUserSearchActivityTest extends AppTestCase {

    /**
     * Joins the person name of every adapter row, each followed by ';', so two rows give two names
     * and two semicolons.
     */
    private static String names(ListAdapter adapter) {
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++) {
            names.append(((ListChildBean) adapter.getItem(i)).getPersonName()).append(';');
        }
        return names.toString();
    }

    @Test
    public void searchesTheServiceAndOpensAResult() {
        MainActivity main = cardMode("1000000001", "123456");
        ((NetCardListFragment) page(main, 2)).doSearch();
        NetUserSearchActivity search = Robolectric.buildActivity(NetUserSearchActivity.class,
                shadowOf(main).getNextStartedActivity()).setup().get();
        SearchView field = (SearchView) search.findViewById(R.id.activity_search_searchview);
        // Before any query the list shows the cards already kept.
        assertEquals("李四;王五;", names(search.lv_card.getAdapter()));

        field.setQuery("李", false);
        waitFor(() -> names(search.lv_card.getAdapter()).equals("李四;李明;"));
        // Position 1 picks the second match, whose card is expected to be user 1000000004.
        search.lv_card.performItemClick(null, 1, 1);
        Intent open = shadowOf(search).getNextStartedActivity();
        assertEquals(NetUserShowCardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000004",
                open.getStringExtra("visit_url"));
        // The card intent carries the group names, and the second one is checked.
        assertEquals("同事", open.getStringArrayListExtra("groupNameList").get(1));

        field.setQuery("赵", false);
        waitForToast("没有匹配结果");
        assertEquals(0, search.lv_card.getAdapter().getCount());
        field.setQuery("", false);
        assertEquals("李四;王五;", names(search.lv_card.getAdapter()));
        // a search cleared before its answer arrives keeps the kept cards
        String tag = "NetUserSearchActivity doListHttpPost";
        // Counts the lines already logged for search requests, so the wait below ends only after
        // both queries have been answered.
        int logged = ShadowLog.getLogsForTag(tag).size();
        field.setQuery("王", false);
        field.setQuery("", false);
        waitFor(() -> ShadowLog.getLogsForTag(tag).size() == logged + 2);
        assertEquals("李四;王五;", names(search.lv_card.getAdapter()));
        // No log line may contain the session id.
        String sid = prefs("prefs_user_info").getString("session_id", null);
        for (ShadowLog.LogItem item : ShadowLog.getLogs()) {
            assertFalse(item.msg.contains(sid));
        }

        // With no network the query is refused at once with a toast.
        shadowOf((ConnectivityManager) search.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        field.setQuery("王", false);
        assertEquals("当前网络不可用，请检查", ShadowToast.getTextOfLatestToast());
    }
}
