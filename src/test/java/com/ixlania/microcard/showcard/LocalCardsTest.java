/*
 * Exercises cards kept on the phone: saving through LocalUserShowCardActivity, the child and group
 * tables of the app's content provider, search in LocalUserSearchActivity and group display by
 * MyCursorTreeAdapter. save opens a card page with one group name and id 1, presses submit and
 * confirms the dialog; insert writes a child row directly through the resolver. The tests expect
 * group 1 to exist under the default group name before anything is inserted.
 */
package com.ixlania.microcard.showcard;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.view.View;
import android.widget.ListView;
import android.widget.SearchView;
import android.widget.TextView;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.R;
import com.ixlania.microcard.db.ChildDbInfo;
import com.ixlania.microcard.db.GroupDbInfo;
import com.ixlania.microcard.pagers.MyCursorTreeAdapter;
import com.ixlania.microcard.search.LocalUserSearchActivity;

import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Jobs 13, 14 and 15: cards saved on the phone through the content provider. */
public class LocalCardsTest extends AppTestCase {

    private final ContentResolver resolver = RuntimeEnvironment.getApplication().getContentResolver();

    /**
     * groupNameList and groupIdList are parallel lists; with one entry each, confirming the dialog
     * without picking a row is expected to save into group 1.
     */
    private void save(String userName) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LocalUserShowCardActivity.class)
                .putExtra("visit_url", "http://www.card-service.example/mobile.entrance.php/Index/index/user_name/" + userName)
                .putStringArrayListExtra("groupNameList", new ArrayList<>(Arrays.asList("默认分组")))
                .putStringArrayListExtra("groupIdList", new ArrayList<>(Arrays.asList("1")));
        LocalUserShowCardActivity activity = Robolectric.buildActivity(LocalUserShowCardActivity.class, intent).setup().get();
        shadowOf(activity).clickMenuItem(R.id.menu_submit_submit);
        ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_new_card_add_to_group_ok).performClick();
    }

    /**
     * Fills only the columns that search and the group views read; visit_url follows the
     * card-service pattern so an opened row has a page to load.
     */
    private void insert(long groupId, String userName, String personName) {
        ContentValues values = new ContentValues();
        values.put("group_id", groupId);
        values.put("user_name", userName);
        values.put("person_name", personName);
        values.put("visit_url", "http://www.card-service.example/mobile.entrance.php/Index/index/user_name/" + userName);
        resolver.insert(ChildDbInfo.ChildItems.CONTENT_URI, values);
    }

    @Test
    public void savesACardOnceFromTheService() {
        // Person and enterprise names are not in the intent, so they must come from looking the
        // user up on the service.
        save("1000000003");
        waitForToast("添加成功");
        Cursor saved = resolver.query(ChildDbInfo.ChildItems.CONTENT_URI, null, "user_name=?", new String[]{"1000000003"}, null);
        // A cursor starts before its first row, so moveToFirst is needed before any get.
        saved.moveToFirst();
        assertEquals("王五", saved.getString(saved.getColumnIndex("person_name")));
        assertEquals("示例设计工作室", saved.getString(saved.getColumnIndex("enterprise_name")));
        assertEquals(1, saved.getInt(saved.getColumnIndex("group_id")));
        save("1000000003");
        waitForToast("已经添加过，不用再添加");
        // The duplicate save must leave exactly one row in the whole table, not just one for this
        // user.
        assertEquals(1, resolver.query(ChildDbInfo.ChildItems.CONTENT_URI, null, null, null, null).getCount());
    }

    @Test
    public void searchFiltersSavedCardsByName() {
        insert(1, "1000000002", "李四");
        insert(1, "1000000003", "王五");
        LocalUserSearchActivity search = Robolectric.setupActivity(LocalUserSearchActivity.class);
        ListView results = (ListView) search.findViewById(R.id.activity_search_listview);
        // An empty query shows both saved cards.
        assertEquals(2, results.getAdapter().getCount());
        ((SearchView) search.findViewById(R.id.activity_search_searchview)).setQuery("王", false);
        // setQuery with submit false only changes the text, so the list must filter as the text
        // changes; one character matches one of the two names.
        assertEquals(1, results.getAdapter().getCount());
        // With a null convertView the adapter builds a fresh row for position 0 of the filtered
        // list.
        View row = results.getAdapter().getView(0, null, results);
        assertEquals("王五", ((TextView) row.findViewById(R.id.listview_item_card_person_name)).getText().toString());
        results.performItemClick(row, 0, 0);
        Intent open = shadowOf(search).getNextStartedActivity();
        // Clicking a result opens the card page with that card's own visit_url.
        assertEquals(ClickChildShowCardActivity.class.getName(), open.getComponent().getClassName());
        assertEquals("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000003",
                open.getStringExtra("visit_url"));
    }

    @Test
    public void groupsShowTheirCardsAndCounts() {
        ContentValues group = new ContentValues();
        group.put("group_name", "同事");
        // The provider returns the new row's URI, whose last path segment is the id used for the
        // two colleague cards.
        long colleagues = Long.parseLong(resolver.insert(GroupDbInfo.GroupItems.CONTENT_URI, group).getLastPathSegment());
        insert(colleagues, "1000000002", "李四");
        insert(colleagues, "1000000003", "王五");
        insert(1, "1000000004", "李明");
        MyCursorTreeAdapter adapter = new MyCursorTreeAdapter(
                resolver.query(GroupDbInfo.GroupItems.CONTENT_URI, null, null, null, null), RuntimeEnvironment.getApplication());
        View first = adapter.getGroupView(0, false, null, null);
        assertEquals("默认分组", ((TextView) first.findViewById(R.id.listview_group_card_name)).getText().toString());
        // Groups come in cursor order: group 1 holds one card and the new group two, so the counts
        // read 1 and 2 as text.
        assertEquals("1", ((TextView) first.findViewById(R.id.listview_group_card_count)).getText().toString());
        View second = adapter.getGroupView(1, false, null, null);
        assertEquals("同事", ((TextView) second.findViewById(R.id.listview_group_card_name)).getText().toString());
        assertEquals("2", ((TextView) second.findViewById(R.id.listview_group_card_count)).getText().toString());
        // Child 1 of group 1 is the second card inserted into the colleague group.
        View child = adapter.getChildView(1, 1, false, null, null);
        assertEquals("王五", ((TextView) child.findViewById(R.id.listview_item_card_person_name)).getText().toString());
        // The tag must be an Integer 1 for assertEquals to pass; a Long 1 would not be equal.
        assertEquals(1, child.getTag(R.id.dialog_editgroup_cancel));
    }
}
