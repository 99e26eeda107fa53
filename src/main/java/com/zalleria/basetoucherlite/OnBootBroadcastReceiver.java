/*
 * After boot, runs one alert check at once and registers the daily alarm again, since AlarmManager
 * alarms do not survive a reboot.
 */
package com.zalleria.basetoucherlite;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class OnBootBroadcastReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		context.startService(new Intent(context, RaiseAlertService.class));
		RaiseAlertService.scheduleAlert(context);
	}

}
