/*
 * Shows a filterable, alphabetical list of phone contacts to pick a new friend from, and closes at
 * once with a message when the repository already holds FRIEND_RESTRICTION friends. Contacts are
 * read once in onCreate into a set of name and id pairs that treats pairs with the same person id
 * as equal, so each person appears once. Picking an entry stores it through findOrCreate, hands
 * the Friend to EditFriendActivity and closes the picker.
 */
package com.zalleria.basetoucherlite;

import android.app.ListActivity;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.Contacts;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

import java.text.MessageFormat;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;

public class InsertFriendActivity extends ListActivity  {

    static final int PICK_CONTACT_REQUEST = 0;

	/**
	 * Largest number of friends; onCreate refuses to open at this count and fills the value into
	 * the limit message.
	 */
	static final Integer FRIEND_RESTRICTION = 5;
	
	/**
	 * toString returns the name because ArrayAdapter displays and text-filters items by their
	 * toString.
	 */
	private static class NameIdPair {
		
		final long id; 
		final String name;
		
		public NameIdPair(long id, String name) {
			this.id = id;
			this.name = name;
		}
		
		@Override
		public String toString() {
			return this.name;
		}
		
		/**
		 * Hashes the id alone so that it agrees with equals.
		 */
		@Override
		public int hashCode() {
			final int prime = 31;
			int result = 1;
			result = prime * result + (int) (id ^ (id >>> 32));
			return result;
		}

		/**
		 * Equality ignores the name, so a second phone row of the same person is not added and the
		 * first name seen is kept.
		 */
		@Override
		public boolean equals(Object obj) {
			boolean equals;
			if (this == obj)
				equals = true;
			else if (obj == null)
				equals = false;
			else if (!(obj instanceof NameIdPair))
				equals = false;
			else {
				NameIdPair other = (NameIdPair) obj;
				equals = id == other.id;
			}
			return equals;
		}
	}

	private Set<NameIdPair> nameIdPairs = new HashSet<NameIdPair>();

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Checks the limit before reading any contacts.
        if (!this.verifyFriendLimit()) {
        	String msg = getText(R.string.addFriend_NumberOfFriendsRestrictionReached).toString();
        	msg = MessageFormat.format(msg, FRIEND_RESTRICTION);
        	Toast.makeText(getApplicationContext(), msg, Toast.LENGTH_LONG).show();
        	finish();
        	return;
        }
        // collect the name and person id of every named contact with a phone
        Cursor c = getContentResolver().query(Contacts.Phones.CONTENT_URI, new String[]{"_id", Contacts.Phones.DISPLAY_NAME, Contacts.Phones.PERSON_ID}, Contacts.Phones.DISPLAY_NAME + " IS NOT NULL", null, "display_name asc");
        startManagingCursor(c);
        if (c.moveToFirst()) {
        	int nameColumn = c.getColumnIndex(Contacts.Phones.DISPLAY_NAME);
        	int personIdColumn = c.getColumnIndex(Contacts.Phones.PERSON_ID);
        	do {
        		NameIdPair nameIdPair = new NameIdPair(c.getLong(personIdColumn), c.getString(nameColumn));
        		this.nameIdPairs.add(nameIdPair); // a person with several phones appears several times; the set keeps one per person id
        	} while (c.moveToNext());
        }
        // The rows are copied, so the activity must not requery the closed cursor on restart.
        stopManagingCursor(c);
        c.close();
        
        ArrayAdapter<NameIdPair> aa = new ArrayAdapter<NameIdPair>(this, android.R.layout.simple_list_item_1, this.nameIdPairs.toArray(new NameIdPair[this.nameIdPairs.size()]));
        // Sorting is needed because the HashSet has no order; compareTo is case-sensitive, so Zoe
        // sorts before adam.
        aa.sort(new AlphabeticalNameIdPairComparator());
        this.setListAdapter(aa);
        
        // Lets typing on the keyboard narrow the list by name.
        this.getListView().setTextFilterEnabled(true);
    }

    private boolean verifyFriendLimit() {
		FriendRepository repository = ((BaseToucher)this.getApplication()).getFriendRepository();
		int numberOfFriends = repository.findNrOfFriends();
		return numberOfFriends < FRIEND_RESTRICTION;
	}

	@Override
    protected void onListItemClick(ListView l, View v, int position, long id) {
		NameIdPair nameIdPair = (NameIdPair)l.getItemAtPosition(position);
		long personId = nameIdPair.id;
		FriendRepository repository = ((BaseToucher)this.getApplication()).getFriendRepository();
		// Inserts the friend if it is not stored yet and returns its data for the edit screen.
		Friend friend = repository.findOrCreate(personId);
		Intent viewEditFriendIntent = new Intent(this, EditFriendActivity.class);
		viewEditFriendIntent.putExtra(EditFriendActivity.INTENT_DATA_ID, friend);
		startActivity(viewEditFriendIntent);
		// Closes the picker so it is not left on the activity stack behind the edit screen.
		this.finish();
    }

    class AlphabeticalNameIdPairComparator implements Comparator<NameIdPair> {

        /**
         * Orders by String.compareTo on the names, which compares character codes.
         */
        public int compare(NameIdPair object1, NameIdPair object2) {
        	return object1.name.compareTo(object2.name);
        }

    }
}
