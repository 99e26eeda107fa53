/*
 * Shows every friend from the application's repository as a list ordered by due date, and lets the
 * user open a friend for editing, add a friend, choose a daily alert time or read help. onStart
 * loads and sorts the friends with DueDateFriendComparator and binds them through
 * FriendArrayAdapter, which colours each row by contact state and writes a due-date phrase. The
 * options menu drives two managed dialogs: a time picker whose confirmed time goes to
 * RaiseAlertService, and a help alert. When the list is empty, the menu is opened automatically
 * once per resume.
 */
package com.zalleria.basetoucherlite;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.TimePickerDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TimePicker;

import java.text.MessageFormat;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class ViewFriends extends ListActivity implements MenuItem.OnMenuItemClickListener, TimePickerDialog.OnTimeSetListener {
	
	/**
	 * Ids passed to showDialog. The time menu item uses Menu.NONE (0), which equals
	 * SET_ALERT_TIME_DIALOG_ID, while the help item uses HELP_DIALOG_ID as its own item id.
	 */
	private static final int SET_ALERT_TIME_DIALOG_ID = 0;
	private static final int HELP_DIALOG_ID = 1;
	/**
	 * Cleared in onResume and set when the menu is auto-opened, so focus changes within one resume
	 * open the menu at most once.
	 */
	private boolean hasDisplayedOptionsMenuAtLeastOnce = false;
	private DueDateFriendComparator dueDateComparator = new DueDateFriendComparator();
	
    @Override
    protected void onStart() {
        super.onStart();
    	// This runs on every onStart, so returning from the edit or insert activity reloads the
    	// list. The returned list is sorted in place and then backs the adapter.
    	List<Friend> friends = ((BaseToucher)getApplication()).getFriendRepository().findAll();
    	setTitle(R.string.viewFriends_Title);
    	Collections.sort(friends, dueDateComparator);

    	ListAdapter friendsListAdapter =  new FriendArrayAdapter(this, friends);
        setListAdapter(friendsListAdapter);
        // ArrayAdapter's filter matches typed text against each item's toString value.
        getListView().setTextFilterEnabled(true);
        
    }

    @Override
    public void onResume() {
    	super.onResume();
    	hasDisplayedOptionsMenuAtLeastOnce = false;
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    	super.onWindowFocusChanged(hasFocus);

    	// The menu can only be opened once the window has focus, so the check sits here rather
    	// than in onResume. A count of zero means the repository returned no friends.
    	if (hasFocus && !hasDisplayedOptionsMenuAtLeastOnce && getListAdapter().getCount() == 0) {
    		hasDisplayedOptionsMenuAtLeastOnce = true;
    		openOptionsMenu();
    	}
    }
    
    @Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
    	super.onListItemClick(l, v, position, id);
    	Friend friend = (Friend)l.getItemAtPosition(position);
    	Intent editFriendIntent = new Intent(this, EditFriendActivity.class);
    	// The whole Friend object travels as an extra, so Friend must be Serializable or
    	// Parcelable for this overload to apply.
    	editFriendIntent.putExtra(EditFriendActivity.INTENT_DATA_ID, friend);
    	startActivity(editFriendIntent);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
    	// This item carries an intent and no listener, so selecting it starts InsertFriendActivity
    	// without reaching onMenuItemClick, even though its id is also Menu.NONE.
    	menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.viewFriends_AddFriend_MenuText)
    		.setIcon(android.R.drawable.ic_menu_add)
    		.setIntent(new Intent(this, InsertFriendActivity.class));
    	
    	menu.add(Menu.NONE, Menu.NONE, Menu.NONE, R.string.viewFriends_PickAlertTime_MenuText)
    	.setIcon(android.R.drawable.ic_menu_agenda)
    	.setOnMenuItemClickListener(this);

    	menu.add(Menu.NONE, HELP_DIALOG_ID, Menu.NONE, R.string.viewFriends_Help_MenuText)
    	.setIcon(android.R.drawable.ic_menu_help)
    	.setOnMenuItemClickListener(this);
    	
    	return true;
    }
    
	public boolean onMenuItemClick(MenuItem item) {
		// Only the time and help items have this listener, and the time item's id is Menu.NONE.
		if (item.getItemId() == Menu.NONE)
		{
				showDialog(SET_ALERT_TIME_DIALOG_ID);
		}
		else if (item.getItemId() == HELP_DIALOG_ID)
		{
			showDialog(HELP_DIALOG_ID);
		}
		
		return true;
	}
    
    
	@Override
	protected Dialog onCreateDialog(int id) {
		// The base implementation returns null for ids it does not know. Managed dialogs are built
		// here once and cached, so per-show state belongs in onPrepareDialog.
		Dialog result = super.onCreateDialog(id);
		
		if (id == SET_ALERT_TIME_DIALOG_ID)
		{
			// The 0:00 start time is replaced by onPrepareDialog before each display. The false
			// argument selects 12-hour display.
			result =  new TimePickerDialog(this, this, 0, 0, false);
			result.setTitle(R.string.viewFriends_PickAlertTime_DialogTitle);
		}
		else if (id == HELP_DIALOG_ID)
		{
			DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
				
				public void onClick(DialogInterface dialog, int which) {
					//Do nothing. Dialog is immediately hidden on click.
				}
			};
			result =  new AlertDialog.Builder(this)
						.setCancelable(true)
						.setMessage(R.string.viewFriends_Help_Text)
						.setTitle(R.string.viewFriends_Help_Title)
						.setPositiveButton(android.R.string.ok, onClickListener)
						.create();
		}
		
		return result;
	}

	/**
	 * Called only when the user confirms the picker. Scheduling is left to RaiseAlertService.
	 */
	public void onTimeSet(TimePicker view, int hourOfDay, int minute) {
		RaiseAlertService.scheduleAlert(this, hourOfDay, minute);
	}
    
	@Override
	protected void onPrepareDialog(int id, Dialog dialog) {
		super.onPrepareDialog(id, dialog);
		if (id == SET_ALERT_TIME_DIALOG_ID)
		{
			// Reads the saved alert time, falling back to the defaults in BaseToucher, so the
			// picker opens at the current setting rather than the cached dialog's last value.
			SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
			int hourOfDay = prefs.getInt(BaseToucher.PREF_ALERT_TIME_HOURS, BaseToucher.PREF_DEFAULT_ALERT_TIME_HOURS);
			int minuteOfHour = prefs.getInt(BaseToucher.PREF_ALERT_TIME_MINUTES, BaseToucher.PREF_DEFAULT_ALERT_TIME_MINUTES);
			TimePickerDialog alertTimePicker = (TimePickerDialog)dialog;
			alertTimePicker.updateTime(hourOfDay, minuteOfHour);
		}
	}

	/**
	 * Each row uses the platform two-line layout: text1 holds the name and text2 holds the status
	 * line.
	 */
	private class FriendArrayAdapter extends ArrayAdapter<Friend>
	{
	       final LayoutInflater mInflater;

	        
	        /**
	         * Constructor
	         * 
	         * @param context The current context.
	         * @param objects The objects to represent in the ListView.
	         */
	        FriendArrayAdapter(Context context, List<Friend> objects) {
	            super(context, android.R.layout.simple_list_item_2, android.R.id.text1, objects);
	            mInflater = LayoutInflater.from(context);
	        }

	        /**
	         * @see android.widget.ListAdapter#getView(int, View, ViewGroup)
	         */
	        public View getView(int position, View convertView, ViewGroup parent) {
	            
	        	// A ViewHolder keeps references to children views to avoid unneccessary calls
	            // to findViewById() on each row.
	        	ViewHolder holder;

	            // When convertView is not null, we can reuse it directly, there is no need
	            // to reinflate it. We only inflate a new View when the convertView supplied
	            // by ListView is null.
	            if (convertView == null) {
	                convertView = mInflater.inflate(android.R.layout.simple_list_item_2, null);

	                // Creates a ViewHolder and store references to the two children views
	                // we want to bind data to.
	                holder = new ViewHolder();
	                holder.nameTextView = (TextView) convertView.findViewById(android.R.id.text1);
	                holder.infoTextView = (TextView) convertView.findViewById(android.R.id.text2);

	                convertView.setTag(holder);
	            } else {
	                // Get the ViewHolder back to get fast access to the TextViews.
	                holder = (ViewHolder) convertView.getTag();
	            }
	        	
	            // Every branch below sets both colours and the info text, because a recycled row
	            // still carries the previous friend's values. Yellow means no contact frequency,
	            // red means never contacted or due, and white means not yet due.
	            Friend friend =  this.getItem(position);
		        holder.nameTextView.setText(friend.getName());

		        if (!friend.isContactFrequencySet())
		        {
		        	//The friend hasn't had a ContactFrequency set.
		        	holder.nameTextView.setTextColor(Color.YELLOW);
		        	holder.infoTextView.setTextColor(Color.YELLOW);
		        	holder.infoTextView.setText(R.string.editFriend_ShouldSpeak_NotSet);
		        }
		        else if (!friend.isContacted())
		        {
		        	//The friend hasn't been contacted
			        holder.nameTextView.setTextColor(Color.RED);
		        	holder.infoTextView.setTextColor(Color.RED);
		        	holder.infoTextView.setText(R.string.editFriend_LastSpoke_NeverSpoken);	        	
		        }
		        else
		        {
		        	// isDue chooses only the colour. The text always comes from the day count in
		        	// setDueDateText.
		        	if (friend.isDue())
		        	{
		        		holder.nameTextView.setTextColor(Color.RED);
		        		holder.infoTextView.setTextColor(Color.RED);
		        	}
		        	else
		        	{
		        		holder.nameTextView.setTextColor(Color.WHITE);
		        		holder.infoTextView.setTextColor(Color.WHITE);
		        	}
		        	setDueDateText(holder.infoTextView, friend);
		        }
	            return convertView;
	        }

			/**
			 * Maps the signed day count to a phrase. For example, -3 uses the overdue pattern with
			 * 3, -1 gives yesterday, 0 gives today, 1 gives tomorrow, and 5 uses the default
			 * pattern with 5.
			 */
			private void setDueDateText(TextView infoTextView, Friend friend) {
				long daysUntilDue = friend.getDaysUntilDue();
				if (daysUntilDue < -1)
				{
					CharSequence formatString = infoTextView.getResources().getText(R.string.viewFriends_DueText_Overdue);
					// The count is negated so the overdue pattern receives a positive number.
					// MessageFormat applies locale number formatting, so 1234 appears as 1,234 in
					// an English locale.
					String message = MessageFormat.format(formatString.toString(), daysUntilDue * -1);
					infoTextView.setText(message);
				}
				else if (daysUntilDue == -1)
				{
					infoTextView.setText(R.string.viewFriends_DueText_Yesterday);
				}
				else if (daysUntilDue == 0)
				{
					infoTextView.setText(R.string.viewFriends_DueText_Today);
				}
				else if (daysUntilDue == 1)
				{
					infoTextView.setText(R.string.viewFriends_DueText_Tomorrow);
				}
				else
				{
					CharSequence formatString = infoTextView.getResources().getText(R.string.viewFriends_DueText_Default);
					String message = MessageFormat.format(formatString.toString(), daysUntilDue);
					infoTextView.setText(message);
				}
				
			}

	        /**
	         * Stored as the row view's tag so a recycled row skips the findViewById lookups.
	         */
	        class ViewHolder {
	            TextView nameTextView;
	            TextView infoTextView;
	        }
		
	}

	/**
	 * Orders null entries first, then friends without a contact frequency sorted by name, then the
	 * rest by ascending days until due with ties broken by name. For example, counts of -2, 0 and
	 * 3 sort in that order, so the most overdue friends come first.
	 */
	private class DueDateFriendComparator implements Comparator<Friend>
	{
		//Compare friends by due date. If due dates are equal, compare by name 		
		public int compare(Friend object1, Friend object2) {
			// The conditions are tested top to bottom, so each later test may assume both objects
			// are non-null. Once the frequency checks are passed, both friends have a frequency
			// set. Names are compared with String.compareTo, which is case-sensitive.
			int compareValue = 
											object1 == null && object2 == null 	? 0 	
										: 	object1 == null && object2 != null 	? -1
										:	object1 != null && object2 == null 	? 1
										:	!object1.isContactFrequencySet() && !object2.isContactFrequencySet()
																			? object1.getName().compareTo(object2.getName()) 
										:	object1.isContactFrequencySet() && !object2.isContactFrequencySet()
																			? 1
										:	!object1.isContactFrequencySet() && object2.isContactFrequencySet()
																			? -1
										:	object1.getDaysUntilDue() == object2.getDaysUntilDue()
																			? object1.getName().compareTo(object2.getName())
										:	object1.getDaysUntilDue() > object2.getDaysUntilDue() 	
																			? 1 
										:	-1; 
			return compareValue;
		}
	}
}
