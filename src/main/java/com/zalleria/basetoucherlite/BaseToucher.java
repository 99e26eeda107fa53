/*
 * Application class that obtains the FriendRepository in onCreate and hands it to activities
 * through getFriendRepository, alongside alert-time preference keys and a default alert time of
 * 19:00.
 */
package com.zalleria.basetoucherlite;

import android.app.Application;

public class BaseToucher extends Application {

	final static String PREF_ALERT_TIME_HOURS = "AlertTimeHours";
	final static String PREF_ALERT_TIME_MINUTES = "AlertTimeMinutes";
	
	final static int PREF_DEFAULT_ALERT_TIME_HOURS = 19;
	final static int PREF_DEFAULT_ALERT_TIME_MINUTES = 0;
	
	private FriendRepository friendRepository;
	
	@Override
	public void onCreate() {
		super.onCreate();
		
		friendRepository = FriendRepository.getInstance(this);
	}
	
	public FriendRepository getFriendRepository() {
		return friendRepository;
	}
}
