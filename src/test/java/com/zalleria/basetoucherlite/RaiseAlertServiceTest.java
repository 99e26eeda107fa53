/*
 * Runs RaiseAlertService through runAlert, which creates the service and delivers one start
 * command. The tests then inspect the notifications it posts and whether it stops itself. The boot
 * test sends the boot broadcast and checks that the service starts and that an alarm is scheduled
 * at the time read from the AlertTimeHours and AlertTimeMinutes preferences.
 */
package com.zalleria.basetoucherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public class RaiseAlertServiceTest extends PhoneTest {

    private static RaiseAlertService runAlert() {
        return Robolectric.buildService(RaiseAlertService.class).create().startCommand(0, 1).get();
    }

    @Test
    public void notifiesTheNumberOfDueFriendsOnlyWhenSomeAreDue() {
        // Ann has a frequency of 1 and last spoke 3 days ago, so she is due. Ben has 30 and spoke
        // 1 day ago, so he is not. The single notification therefore carries the number 1 and
        // opens ViewFriends.
        friend(1, "Ann", 1, 3);
        friend(2, "Ben", 30, 1);
        NotificationManager notifications = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);

        RaiseAlertService service = runAlert();
        List<Notification> posted = shadowOf(notifications).getAllNotifications();
        assertEquals(1, posted.size());
        assertEquals(1, posted.get(0).number);
        assertEquals(ViewFriends.class.getName(), shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
        assertTrue(shadowOf(service).isStoppedBySelf());

        // This clears the first notification. With Ann raised to 30 nobody is due, so nothing is
        // posted, but the service still stops itself.
        notifications.cancelAll();
        repository.setDesiredContactFreq(1, 30);
        service = runAlert();
        assertEquals(0, shadowOf(notifications).getAllNotifications().size());
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void bootStartsTheServiceAndSetsTheStoredAlarm() {
        Application app = RuntimeEnvironment.getApplication();
        // commit writes the preferences synchronously, so the boot receiver reads 6:30.
        PreferenceManager.getDefaultSharedPreferences(app).edit().putInt("AlertTimeHours", 6).putInt("AlertTimeMinutes", 30).commit();

        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(RaiseAlertService.class.getName(), shadowOf(app).getNextStartedService().getComponent().getClassName());
        Calendar trigger = Calendar.getInstance();
        // The trigger time is read back through the local calendar, so the hour and minute compare
        // as local time.
        trigger.setTimeInMillis(shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getNextScheduledAlarm().triggerAtTime);
        assertEquals(6, trigger.get(Calendar.HOUR_OF_DAY));
        assertEquals(30, trigger.get(Calendar.MINUTE));
    }
}
