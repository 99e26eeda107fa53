/*
 * Checks the main friends list. Rows are built from the call log, each with wording and a text
 * colour for its due state, and the tests check their order and that clicking a row opens the
 * editor. They also cover the options menu items for adding a friend, showing help and picking the
 * daily alert time. pickFromMenu relies on an empty list, where gaining window focus opens the
 * options menu. It then finds the item by its text among the window manager's views and clicks it.
 */
package com.zalleria.basetoucherlite;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

public class ViewFriendsTest extends PhoneTest {

    /**
     * Renders one adapter row fresh and sums it up as "name: info (colour)", so a single string
     * checks the text and the colour together.
     */
    private static String row(ViewFriends activity, int position) {
        ListView list = activity.getListView();
        View view = list.getAdapter().getView(position, null, list);
        TextView name = view.findViewById(android.R.id.text1);
        TextView info = view.findViewById(android.R.id.text2);
        // Any text colour other than red or yellow is reported as white.
        String colour = info.getCurrentTextColor() == Color.RED ? "red"
                : info.getCurrentTextColor() == Color.YELLOW ? "yellow" : "white";
        return name.getText() + ": " + info.getText() + " (" + colour + ")";
    }

    private static List<View> windows(Context context) {
        // The window manager's views include the options menu's own window, which is where the
        // menu item text is searched.
        return ((ShadowWindowManagerImpl) Shadow.extract(context.getSystemService(Context.WINDOW_SERVICE))).getViews();
    }

    /** Starts the list with no friends, so that gaining focus opens the options menu, and picks an item. */
    private static ViewFriends pickFromMenu(String item) {
        ActivityController<ViewFriends> controller = Robolectric.buildActivity(ViewFriends.class).setup();
        controller.windowFocusChanged(true);
        ArrayList<View> found = new ArrayList<View>();
        for (View window : windows(controller.get())) {
            window.findViewsWithText(found, item, View.FIND_VIEWS_WITH_TEXT);
        }
        // Clicks the first view whose text matches, so each item text must be unique across the
        // open windows.
        found.get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        return controller.get();
    }

    @Test
    public void listsFriendsUpToDateFromTheCallLog() {
        // Bob has a frequency of 2 and a 300-second call 5 days ago. The calls below add another
        // 300-second call 3 days ago and a 60-second call 1 day ago.
        friend(7, "Bob", 2, 5);
        call("Bob", now - 3 * DAY, 300);
        call("Bob", now - DAY, 60);

        ViewFriends activity = Robolectric.buildActivity(ViewFriends.class).setup().get();
        assertEquals("Friends to touch base with", activity.getTitle().toString());
        assertEquals(1, activity.getListAdapter().getCount());
        assertEquals("Bob: Was due yesterday (red)", row(activity, 0));
        // Last contact is expected to be 3 days ago, so the short call yesterday does not count. 3
        // days since minus a frequency of 2 makes Bob overdue by 1, worded "Was due yesterday" in
        // red.
        assertEquals(now - 3 * DAY, repository.findOrCreate(7).getLastContacted().getTime());

        shadowOf(activity.getListView()).performItemClick(0);
        Intent edit = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditFriendActivity.class.getName(), edit.getComponent().getClassName());
        assertEquals("Bob", ((Friend) edit.getParcelableExtra(EditFriendActivity.INTENT_DATA_ID)).getName());

        removeContact(7);
        // After the contact is removed, the friend no longer shows and is also gone from the
        // repository.
        activity = Robolectric.buildActivity(ViewFriends.class).setup().get();
        assertEquals(0, activity.getListAdapter().getCount());
        assertEquals(0, repository.findNrOfFriends());

        friend(8, "Cy", 7, 1);
        removeContact(8);
        // Replacing the contact with a nameless one also leaves the list with no row.
        contact(8, null);
        assertEquals(0, Robolectric.buildActivity(ViewFriends.class).setup().get().getListAdapter().getCount());
    }

    @Test
    public void sortsAndColoursRowsByDueState() {
        // Abe: 10 - 5 = due in 5. Dan: 7 - 11 = overdue by 4. Eve: 7 - 6 = due tomorrow. Cat was
        // never spoken to, and Zed has no frequency.
        friend(1, "Abe", 10, 5);
        friend(2, "Cat", 7, -1);
        friend(3, "Dan", 7, 11);
        friend(4, "Eve", 7, 6);
        friend(5, "Zed", 0, 1);

        ViewFriends activity = Robolectric.buildActivity(ViewFriends.class).setup().get();
        // The expected order puts the unset frequency first, then never spoken, then the rest by
        // days until due, ascending.
        assertEquals("Zed: No contact frequency set (yellow)", row(activity, 0));
        assertEquals("Cat: Never spoken (red)", row(activity, 1));
        assertEquals("Dan: Overdue by 4 days (red)", row(activity, 2));
        assertEquals("Eve: Due tomorrow (white)", row(activity, 3));
        assertEquals("Abe: Due in 5 days (white)", row(activity, 4));
    }

    @Test
    public void optionsMenuAddsFriendsAndShowsHelp() {
        // Each pickFromMenu call builds a fresh activity, so the two items are checked
        // independently.
        ViewFriends activity = pickFromMenu("Add friend");
        assertEquals(InsertFriendActivity.class.getName(), shadowOf(activity).getNextStartedActivity().getComponent().getClassName());

        pickFromMenu("Help");
        assertEquals("Help", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
    }

    @Test
    public void pickedAlertTimeIsStoredAndScheduledDaily() {
        // With nothing stored, the picker opens at 19:00.
        pickFromMenu("Pick alert time");
        TimePickerDialog picker = (TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(19, shadowOf(picker).getHourOfDay());
        assertEquals(0, shadowOf(picker).getMinute());

        // Confirming 7:45 stores both values and schedules a repeating RTC alarm every DAY that
        // starts RaiseAlertService.
        picker.updateTime(7, 45);
        picker.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();

        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
        assertEquals(7, prefs.getInt("AlertTimeHours", -1));
        assertEquals(45, prefs.getInt("AlertTimeMinutes", -1));
        AlarmManager alarms = (AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        assertEquals(AlarmManager.RTC, alarm.type);
        assertEquals(DAY, alarm.interval);
        assertEquals(RaiseAlertService.class.getName(), shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        // A new activity opens the picker at the stored hour rather than the default 19.
        pickFromMenu("Pick alert time");
        assertEquals(7, shadowOf((TimePickerDialog) ShadowAlertDialog.getLatestAlertDialog()).getHourOfDay());
    }
}
