/*
 * Tests the card list page of card-mode MainActivity for the first account: its own row, the
 * groups with their card counts, opening cards, and refreshing with and without a network. Group
 * changes go through the menu popup, the group long-press dialog and the edit dialog. Card moves
 * and deletes go through the child long-press dialog and a group picker. The service answers
 * asynchronously, so each change is checked by polling groups() until the rendered rows match.
 */
package com.ixlania.microcard.pagers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.test.platform.app.InstrumentationRegistry;

import com.ixlania.microcard.AppTestCase;
import com.ixlania.microcard.MainActivity;
import com.ixlania.microcard.R;
import com.ixlania.microcard.showcard.ClickChildShowCardActivity;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 7, 8 and 9: the card list, its groups and the cards in them, kept on the card service. */
public class NetCardListFragmentTest extends AppTestCase {

    private MainActivity main;
    private NetCardListFragment list;

    /**
     * Runs before each test, so every test starts from a fresh card-mode activity with the list on
     * page 2.
     */
    @Before
    public void openCardList() {
        main = cardMode("1000000001", "123456");
        list = (NetCardListFragment) page(main, 2);
    }

    /**
     * Renders every group row through the adapter and joins name and count as "name count;". For
     * example, two groups of one card each give "默认分组 1;同事 1;". A single string comparison then
     * checks names, counts and order together.
     */
    private String groups() {
        StringBuilder shown = new StringBuilder();
        for (int i = 0; i < list.mAdapter.getGroupCount(); i++) {
            View row = list.mAdapter.getGroupView(i, false, null, list.mExpandableListView);
            shown.append(((TextView) row.findViewById(R.id.listview_group_card_name)).getText()).append(' ')
                    .append(((TextView) row.findViewById(R.id.listview_group_card_count)).getText()).append(';');
        }
        return shown.toString();
    }

    /**
     * A negative child index selects the group row, any other the child row. The long-click
     * listener is called directly with that row and with position and id 0.
     */
    private void longPress(int group, int child) {
        View row = child < 0 ? list.mAdapter.getGroupView(group, false, null, list.mExpandableListView)
                : list.mAdapter.getChildView(group, child, false, null, list.mExpandableListView);
        list.mExpandableListView.getOnItemLongClickListener().onItemLongClick(list.mExpandableListView, row, 0, 0);
    }

    /**
     * Clicks a view in the most recently shown dialog, so each step assumes the dialog it needs is
     * the latest one.
     */
    private static void click(int id) {
        ShadowAlertDialog.getLatestAlertDialog().findViewById(id).performClick();
    }

    /**
     * Types into the edit-group dialog's text field and presses the given button.
     */
    private static void enter(String text, int ok) {
        ((EditText) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_editgroup_edittext)).setText(text);
        click(ok);
    }

    /**
     * Consumes the next started intent, asserts that it opens ClickChildShowCardActivity and
     * returns its visit_url extra.
     */
    private String startedUrl() {
        Intent intent = shadowOf(main).getNextStartedActivity();
        assertEquals(ClickChildShowCardActivity.class.getName(), intent.getComponent().getClassName());
        return intent.getStringExtra("visit_url");
    }

    @Test
    public void showsOwnRowAndGroupsAndOpensCards() {
        assertEquals("张三", ((TextView) main.findViewById(R.id.fragment_cardlist_person_name)).getText().toString());
        assertEquals("默认分组 1;同事 1;", groups());
        list.mExpandableListView.expandGroup(0);
        View child = list.mAdapter.getChildView(0, 0, false, null, list.mExpandableListView);
        assertEquals("李四", ((TextView) child.findViewById(R.id.listview_item_card_person_name)).getText().toString());
        // With group 0 expanded, flat position 0 is its header and position 1 its first card.
        list.mExpandableListView.performItemClick(child, 1, 0);
        assertEquals("http://www.card-service.example/mobile.entrance.php/Index/index/user_name/1000000002", startedUrl());
        // The own row opens the same screen, using the visit_url saved in prefs_user_info.
        main.findViewById(R.id.fragment_cardlist_self).performClick();
        assertEquals(prefs("prefs_user_info").getString("visit_url", null), startedUrl());

        // Renames the group only on the service, so the new name can reach the screen only through
        // a refresh.
        service.user("1000000001").groups.get(1).name = "朋友";
        list.doRefreshList();
        waitFor(() -> groups().equals("默认分组 1;朋友 1;"));
        ConnectivityManager network = (ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Kept so the network can be restored below.
        NetworkInfo on = network.getActiveNetworkInfo();
        shadowOf(network).setActiveNetworkInfo(null);
        list.doRefreshList();
        assertEquals("无法连接网络", ShadowToast.getTextOfLatestToast());

        // the list's answer arrives after the user left the screen
        shadowOf(network).setActiveNetworkInfo(on);
        String tag = "NetCardListFragment doListHttpPost";
        // Counts the log lines already under the list request's tag, so the wait below ends only
        // when the late answer adds a new one.
        int answered = ShadowLog.getLogsForTag(tag).size();
        list.doRefreshList();
        InstrumentationRegistry.getInstrumentation().callActivityOnDestroy(main);
        waitFor(() -> ShadowLog.getLogsForTag(tag).size() > answered);
    }

    @Test
    public void groupsAreAddedRenamedAndDeleted() {
        ((ViewPager) main.findViewById(R.id.activity_main_viewpager)).setCurrentItem(2);
        shadowOf(main).clickMenuItem(R.id.menu_cardlist_more);
        // The menu item opens the popup, and the add-group entry is then fired by its id.
        list.mPopupMenu.getMenu().performIdentifierAction(R.id.popup_menu_cardlist_add_group, 0);
        enter("", R.id.dialog_editgroup_ok);
        assertEquals("分组名不能为空", ShadowToast.getTextOfLatestToast());
        // After the empty name is refused, the dialog is opened again by a direct call.
        list.showAddGroupDialog();
        enter("客户", R.id.dialog_editgroup_ok);
        // A new group is appended last with zero cards.
        waitFor(() -> groups().equals("默认分组 1;同事 1;客户 0;"));

        // Group 0 is the default group: renaming it is refused at once, and deleting it is refused
        // only after the confirm dialog.
        longPress(0, -1);
        click(R.id.dialog_longclick_group_rename);
        assertEquals("默认分组不能重命名", ShadowToast.getTextOfLatestToast());
        longPress(0, -1);
        click(R.id.dialog_longclick_group_delete);
        click(R.id.dialog_is_delete_ok);
        assertEquals("默认分组不能删除", ShadowToast.getTextOfLatestToast());

        longPress(2, -1);
        click(R.id.dialog_longclick_group_rename);
        enter("朋友", R.id.dialog_editgroup_ok);
        waitFor(() -> groups().equals("默认分组 1;同事 1;朋友 0;"));
        // Deleting the group at index 1 moves its one card into the default group, so the counts
        // go from 1 and 1 to 2.
        longPress(1, -1);
        click(R.id.dialog_longclick_group_delete);
        click(R.id.dialog_is_delete_ok);
        waitFor(() -> groups().equals("默认分组 2;朋友 0;"));
        assertEquals("删除成功", ShadowToast.getTextOfLatestToast());
    }

    /**
     * Returns the group picker list in the latest move dialog.
     */
    private static ListView groupList() {
        return (ListView) ShadowAlertDialog.getLatestAlertDialog().findViewById(R.id.dialog_new_card_add_to_group_listview);
    }

    @Test
    public void cardsAreMovedAndDeleted() {
        longPress(1, 0);
        click(R.id.dialog_longclick_child_move);
        // One entry per group, so two here.
        assertEquals(2, groupList().getAdapter().getCount());
        groupList().performItemClick(null, 1, 1);
        click(R.id.dialog_new_card_add_to_group_cancel);
        // a cancelled choice is dropped: OK takes the first group, which the dialog shows checked
        longPress(1, 0);
        click(R.id.dialog_longclick_child_move);
        click(R.id.dialog_new_card_add_to_group_ok);
        // The card moved from group 1 to group 0, giving counts of 2 and 0, and the service's
        // default group now keeps two cards.
        waitFor(() -> groups().equals("默认分组 2;同事 0;"));
        assertEquals("移动成功", ShadowToast.getTextOfLatestToast());
        assertEquals(2, service.user("1000000001").groups.get(0).keeps.size());

        // Moves the default group's second card back to the second group by picking picker row 1.
        longPress(0, 1);
        click(R.id.dialog_longclick_child_move);
        groupList().performItemClick(null, 1, 1);
        click(R.id.dialog_new_card_add_to_group_ok);
        waitFor(() -> groups().equals("默认分组 1;同事 1;"));

        longPress(0, 0);
        click(R.id.dialog_longclick_child_delete);
        click(R.id.dialog_is_delete_ok);
        waitFor(() -> groups().equals("默认分组 0;同事 1;"));
        // After its only card is deleted, the group's child list is null rather than empty.
        assertNull(list.mAdapter.getGroup(0).getChildListInGroup());
    }
}
