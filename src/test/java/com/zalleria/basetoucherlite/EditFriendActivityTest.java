/*
 * Drives EditFriendActivity through its buttons and dialogs, and checks what it shows, what it
 * stores in the repository and what it starts. Each test builds the activity with start, taps a
 * button through open, which returns the dialog shown last, and confirms with press. The inherited
 * friend helper adds a contact, an optional call and repository settings. Later assertions read
 * back the repository state that those steps and the dialog clicks left.
 */
package com.zalleria.basetoucherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.Calendar;
import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

public class EditFriendActivityTest extends PhoneTest {

    /**
     * Builds the activity and runs it through setup, with the friend passed as the INTENT_DATA_ID
     * parcelable extra. A null friend leaves the extra out, which is how the first test reaches
     * the path where no friend is found.
     */
    private static EditFriendActivity start(Friend friend) {
        Intent intent = new Intent();
        if (friend != null) {
            intent.putExtra(EditFriendActivity.INTENT_DATA_ID, friend);
        }
        return Robolectric.buildActivity(EditFriendActivity.class, intent).setup().get();
    }

    private static String text(EditFriendActivity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps the button and returns the dialog it opens. */
    private static AlertDialog open(EditFriendActivity activity, int button) {
        // The click must come first, because the dialog is read back as the one most recently
        // shown.
        activity.findViewById(button).performClick();
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private static void press(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs any work the click posted to the main thread before the
        // caller asserts, so the toasts and refreshed text are in place.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Sets the date picker to today plus daysFromToday and confirms it, so -4 is four days ago and
     * 1 is tomorrow. Calendar.add carries over into the month and year, so offsets across a month
     * end still give the right day.
     */
    private static void pickDay(EditFriendActivity activity, int daysFromToday) {
        DatePickerDialog picker = (DatePickerDialog) open(activity, R.id.editFriend_SetDateContacted_Btn);
        Calendar day = Calendar.getInstance();
        day.add(Calendar.DAY_OF_MONTH, daysFromToday);
        // Calendar.MONTH is zero-based, which is the form updateDate takes, so the month passes
        // through unchanged.
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        press(picker, AlertDialog.BUTTON_POSITIVE);
    }

    @Test
    public void showsTheFriendOrClosesWithoutOne() {
        // A frequency of 14 is expected to read as two weeks, and a last contact of now as today.
        EditFriendActivity activity = start(new Friend(3, "Ann", 14, new Date()));
        assertEquals("Ann", text(activity, R.id.editFriend_Name_Text));
        assertEquals("Last spoke today", text(activity, R.id.editFriend_LastSpoke_Text));
        assertEquals("Should speak every two weeks", text(activity, R.id.editFriend_ShouldSpeak_Text));

        // Without the extra, the activity shows a toast and finishes instead of showing a friend.
        activity = start(null);
        assertEquals("No friend was found to edit.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void wordsLastSpokenAndShouldSpeak() {
        // A zero frequency and a null last-contact date each have their own not-set wording.
        EditFriendActivity activity = start(new Friend(3, "Ann", 0, null));
        assertEquals("Never spoken", text(activity, R.id.editFriend_LastSpoke_Text));
        assertEquals("No contact frequency set", text(activity, R.id.editFriend_ShouldSpeak_Text));

        // 45 gets a plain day count, while 14 and 7 get week wordings.
        activity = start(new Friend(3, "Ann", 45, new Date(System.currentTimeMillis() - DAY)));
        assertEquals("Last spoke yesterday", text(activity, R.id.editFriend_LastSpoke_Text));
        assertEquals("Should speak every 45 days", text(activity, R.id.editFriend_ShouldSpeak_Text));

        activity = start(new Friend(3, "Ann", 7, new Date(System.currentTimeMillis() - 12 * DAY)));
        assertEquals("Last spoke 12 days ago", text(activity, R.id.editFriend_LastSpoke_Text));
        assertEquals("Should speak every week", text(activity, R.id.editFriend_ShouldSpeak_Text));
    }

    @Test
    public void setsTheFrequencyFromSpinnerOrBox() {
        // No call is added and the frequency is 0, so the dialog opens with the box at "0" and the
        // spinner on "Not set".
        EditFriendActivity activity = start(friend(4, "Dee", 0, -1));
        AlertDialog dialog = open(activity, R.id.editFriend_SetContactFrequency_Btn);
        Spinner spinner = dialog.findViewById(R.id.editFriend_SetContactFrequency_Spinner);
        EditText box = dialog.findViewById(R.id.editFriend_SetContactFrequency_SetFreqText);
        assertEquals("0", box.getText().toString());
        assertEquals("Not set", spinner.getSelectedItem().toString());

        // Choosing spinner entry 5 fills the box with 30. The looper idle lets the selection
        // listener run before the box is read.
        spinner.setSelection(5);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("30", box.getText().toString());
        // Typing a value that is not one of the spinner's presets moves the spinner to Custom.
        box.setText("45");
        assertEquals("Custom", spinner.getSelectedItem().toString());
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals(45, repository.findOrCreate(4).getContactFrequency());
        assertEquals("Should speak every 45 days", text(activity, R.id.editFriend_ShouldSpeak_Text));

        dialog = open(activity, R.id.editFriend_SetContactFrequency_Btn);
        // box still points to the first dialog's field. The toast below shows that the reopened
        // dialog reads that same field.
        box.setText("x");
        press(dialog, AlertDialog.BUTTON_POSITIVE);
        assertEquals("'x' is not a valid number of days. Try again!", ShadowToast.getTextOfLatestToast());
        // An unparsable entry only shows a toast and leaves the stored 45 untouched.
        assertEquals(45, repository.findOrCreate(4).getContactFrequency());
    }

    @Test
    public void setsThePastDateContactedUnlessACallIsLater() {
        // Eli has a 300-second call from one day ago in the call log.
        EditFriendActivity activity = start(friend(5, "Eli", 7, 1));
        // Four days ago is earlier than the logged call, so the pick is refused and the date stays
        // at yesterday.
        pickDay(activity, -4);
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("A later contact is already known"));
        assertEquals("Last spoke yesterday", text(activity, R.id.editFriend_LastSpoke_Text));
        assertEquals(now - DAY, repository.findOrCreate(5).getLastContacted().getTime());

        // A future day is refused with its own toast, and the stored date does not change.
        pickDay(activity, 1);
        assertEquals("You can not have spoken on a day still to come.", ShadowToast.getTextOfLatestToast());
        assertEquals(now - DAY, repository.findOrCreate(5).getLastContacted().getTime());

        pickDay(activity, 0);
        assertEquals("Last spoke today", text(activity, R.id.editFriend_LastSpoke_Text));
        assertEquals(0, repository.findOrCreate(5).getDaysSinceLastContacted());

        // Once the contact is gone, setting a date finds no friend, so the activity shows a toast
        // and closes.
        removeContact(5);
        pickDay(activity, 0);
        assertEquals("No friend was found to edit.", ShadowToast.getTextOfLatestToast());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void deletesOnlyOnOk() {
        EditFriendActivity activity = start(friend(6, "Flo", 0, -1));
        // Cancelling the confirmation keeps the friend and the screen. Only the positive button
        // below deletes the friend and finishes.
        press(open(activity, R.id.editFriend_DeleteFriend_Btn), AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, repository.findNrOfFriends());
        assertFalse(activity.isFinishing());

        press(open(activity, R.id.editFriend_DeleteFriend_Btn), AlertDialog.BUTTON_POSITIVE);
        assertEquals(0, repository.findNrOfFriends());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callsTheContact() {
        // The call intent targets the contacts URI ending in the friend's id, 9, and the activity
        // finishes after starting it.
        EditFriendActivity activity = start(new Friend(9, "Gus", 0, null));
        activity.findViewById(R.id.editFriend_CallFriend_Btn).performClick();
        Intent call = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("content://contacts/people/9", call.getDataString());
        assertTrue(activity.isFinishing());
    }
}
