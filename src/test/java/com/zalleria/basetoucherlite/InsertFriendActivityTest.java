/*
 * Checks the contact picker. It lists each contact person once in name order and leaves out
 * nameless contacts. The list can be filtered by typed text. Picking a contact creates a friend
 * whose last contact comes from the call log, then opens the editor. When five friends are already
 * stored, the picker refuses to open.
 */
package com.zalleria.basetoucherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.widget.ListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

public class InsertFriendActivityTest extends PhoneTest {

    @Test
    public void picksEachContactOnceByNameAndCreatesTheFriend() {
        // Cy is inserted twice and person 4 has no name, yet only three rows are expected.
        contact(2, "Cy");
        contact(1, "Al");
        contact(2, "Cy");
        contact(3, "Bo");
        contact(4, null);
        // Bo's call from two days ago is expected to become the new friend's last contact, while
        // the frequency starts at 0.
        call("Bo", now - 2 * DAY, 200);

        InsertFriendActivity picker = Robolectric.buildActivity(InsertFriendActivity.class).setup().get();
        ListAdapter list = picker.getListAdapter();
        assertEquals(3, list.getCount());
        assertEquals("Al", list.getItem(0).toString());
        assertEquals("Bo", list.getItem(1).toString());
        assertEquals("Cy", list.getItem(2).toString());

        // The lower-case filter "b" is expected to leave only Bo.
        picker.getListView().setFilterText("b");
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(1, list.getCount());
        shadowOf(picker.getListView()).performItemClick(0);
        Intent edit = shadowOf(picker).getNextStartedActivity();
        assertEquals(EditFriendActivity.class.getName(), edit.getComponent().getClassName());
        Friend friend = edit.getParcelableExtra(EditFriendActivity.INTENT_DATA_ID);
        assertEquals(3, friend.getId());
        assertEquals(0, friend.getContactFrequency());
        assertEquals(now - 2 * DAY, friend.getLastContacted().getTime());
        assertEquals(1, repository.findNrOfFriends());
        assertTrue(picker.isFinishing());
    }

    @Test
    public void refusesASixthFriend() {
        // Fills the repository to five friends before the picker opens.
        for (int person = 1; person <= 5; person++) {
            friend(person, "Friend " + person, 0, -1);
        }
        InsertFriendActivity picker = Robolectric.buildActivity(InsertFriendActivity.class).setup().get();
        assertEquals("The Lite version keeps at most 5 friends. Delete one to add another.", ShadowToast.getTextOfLatestToast());
        assertTrue(picker.isFinishing());
    }
}
