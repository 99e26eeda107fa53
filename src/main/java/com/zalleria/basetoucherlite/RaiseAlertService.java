/*
 * Counts the friends who are due and, when at least one is, posts a status bar notification with
 * sound and lights that opens ViewFriends; the service then stops itself. scheduleAlert sets a
 * daily repeating RTC alarm that starts this service at the hour and minute kept in the default
 * shared preferences. The second overload saves new values first and then reschedules.
 * FLAG_CANCEL_CURRENT cancels the pending intent of any earlier schedule.
 */
package com.zalleria.basetoucherlite;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.IBinder;
import android.preference.PreferenceManager;

import java.util.Calendar;
import java.util.List;

/**
 * A service which raises an alert in the user's status bar and plays
 * a sound.
 */
public class RaiseAlertService extends Service {

	/**
	 * 24 * 60 * 60 * 1000 milliseconds, the repeat interval of the alarm.
	 */
	private static final long DAY_IN_MS = 86400000;

	@Override
	public IBinder onBind(Intent intent) {
		// The service is only started by the alarm or at boot and offers no binding.
		throw new RuntimeException("Binding to the RaiseAlert Service is forbidden.");
	}
	
	@Override
	public void onStart(Intent intent, int startId) {
		super.onStart(intent, startId);
		
		FriendRepository repository = ((BaseToucher)this.getApplication()).getFriendRepository();
		// findAll also writes newer call dates back and deletes friends whose contacts are gone,
		// so the count uses current data.
		List<Friend> friendsToTouchBaseWith = repository.findAll();
		int numberOfFriendsToTouchBaseWith = 0;
		for (Friend friend : friendsToTouchBaseWith) {
			if (friend.isDue()) {
				numberOfFriendsToTouchBaseWith++;
			}
		}
		
		//only raise alert if some friends are due
		if (numberOfFriendsToTouchBaseWith > 0)
			this.raiseAlert(numberOfFriendsToTouchBaseWith);
		// Each start does one pass and ends; the next run comes from the alarm.
		this.stopSelf();
	}

	private void raiseAlert(int numberOfFriendsToTouchBaseWith) {
		NotificationManager nm = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		
		Intent viewFriends = new Intent(this, ViewFriends.class);
		// NEW_TASK is required to start an activity from a service context.
		viewFriends.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

		PendingIntent contentIntent = PendingIntent.getActivity(this, 0, viewFriends, 0);

		String tickerText = getString(R.string.raiseAlertService_Notification_Ticker);
		Notification notif = new Notification(R.drawable.base_toucher_notification, tickerText, System.currentTimeMillis());
		// Shows the number of due friends on the notification.
		notif.number = numberOfFriendsToTouchBaseWith;
		// AUTO_CANCEL removes the notification when it is tapped.
		notif.flags = Notification.FLAG_SHOW_LIGHTS | Notification.FLAG_AUTO_CANCEL;
		notif.defaults = Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS;
		notif.setLatestEventInfo(this, getText(R.string.raiseAlertService_Notification_From), 
				getText(R.string.raiseAlertService_Notification_Msg), contentIntent);
		
		// Trigger the notification
		nm.notify(R.string.raiseAlertService_Notification_Ticker, notif);
	}

	public final static void scheduleAlert(Context context) {
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
		int hours = prefs.getInt(BaseToucher.PREF_ALERT_TIME_HOURS, BaseToucher.PREF_DEFAULT_ALERT_TIME_HOURS);
		int minutes = prefs.getInt(BaseToucher.PREF_ALERT_TIME_MINUTES, BaseToucher.PREF_DEFAULT_ALERT_TIME_MINUTES);
		
		// Today's date at the chosen time; if that time has already passed, the first alarm fires
		// at once, e.g. at 20:00 with 18:30 set, then repeats every 24 hours from 18:30.
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, hours);
		cal.set(Calendar.MINUTE, minutes);
		cal.set(Calendar.SECOND, 0);
		cal.set(Calendar.MILLISECOND, 0);
		
		long triggerAtTime = cal.getTimeInMillis();

		//args are context, request code, intent, flags
		PendingIntent operation = PendingIntent.getService(context, 0, new Intent(context, RaiseAlertService.class), PendingIntent.FLAG_CANCEL_CURRENT);
		AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
		// RTC does not wake a sleeping device; an alarm that comes due is delivered when the
		// device wakes.
		alarmManager.setRepeating(
				AlarmManager.RTC, 
				triggerAtTime,
				DAY_IN_MS, 
				operation);
	}
	
	public final static void scheduleAlert(Context context, int hours, int minutes) {
		SharedPreferences.Editor prefsEditor = PreferenceManager.getDefaultSharedPreferences(context).edit();
		prefsEditor.putInt(BaseToucher.PREF_ALERT_TIME_HOURS, hours);
		prefsEditor.putInt(BaseToucher.PREF_ALERT_TIME_MINUTES, minutes);
		// Committed before scheduleAlert reads the preferences back.
		prefsEditor.commit();
		RaiseAlertService.scheduleAlert(context);
	}
}
