/*
 * Keeps a small SQLite table of contact person ids, each with a desired contact frequency and a
 * last-contacted time in epoch milliseconds, and merges it with the phone contacts and the call
 * log. One shared instance, created from the application, owns the open helper that creates or
 * rebuilds the table. findAll and findOrCreate look up each friend's name by person id. They then
 * take the newest call longer than MIN_DURATION seconds made under that name and write its date
 * back when it is later than the stored one. A stored 0 means never contacted and is returned as a
 * null Date; rows whose contact has no named phone entry are deleted by findAll and by the public
 * updateLastContacted.
 */
package com.zalleria.basetoucherlite;

import android.content.ContentQueryMap;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.provider.CallLog;
import android.provider.Contacts;
import android.util.Log;

import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * A repository of friends we stay in contact with.  Provides a central point of
 * contact / synchronization for data related to friends.
 */
public class FriendRepository {
    
    /**
     * Wraps each name when findAll builds a quoted SQL literal list for the call log IN clause.
     */
    private static final char SINGLE_QUOTE = '\'';
    
    /**
     * Separator used by createCommaSepList, e.g. ids 3 and 7 become 3,7.
     */
    private static final char COMMA = ',';
	private static final int DATABASE_VERSION = 2;
    private static final String FRIENDS_TABLE_NAME = "FRIENDS";
	private static final String DATABASE_NAME = "friendslite.db";
    private static final String COL_ID = "ID";
    private static final String COL_FREQUENCY = "FREQUENCY";
    /**
     * Holds epoch milliseconds; 0 is written for a friend who has never been contacted.
     */
    private static final String COL_LAST_CONTACTED = "LAST_MET";
    /**
     * Compared with CallLog.Calls.DURATION, which is in seconds, so only calls of more than two
     * minutes count as contact.
     */
    private static final Integer MIN_DURATION = 120;
	private Context context;
    private DatabaseHelper dbh;
    /**
     * Created by the first getInstance call and returned by every later one.
     */
    private static FriendRepository _instance;

    public static FriendRepository getInstance(
    		BaseToucher application)
	{
		if (_instance == null) {
			_instance = new FriendRepository(application);
		}
		return _instance;
	}

    private FriendRepository(BaseToucher application) {
        this.context = application;
        this.dbh = new DatabaseHelper(application);
    }

    /**
     * Returns one Friend per stored row whose contact still has a named phone entry. Rows whose
     * contact is gone or has no name are deleted, and newer call log dates are written back.
     */
    public List<Friend> findAll() {
    	
        SQLiteDatabase db = this.dbh.getReadableDatabase();
        
        List<Friend> friends = new ArrayList<Friend>();
        
        //read all friends, fetch their names from contacts and their calls from the call log,
    	//then bring the Last Contacted of each one up to date
        
        ContentQueryMap idNameQM;
        ContentQueryMap idFreqLastContactedQM;
        
        db.beginTransaction();
        try {
        	Cursor c = db.query(FRIENDS_TABLE_NAME, new String[]{COL_ID, COL_FREQUENCY, COL_LAST_CONTACTED}, null, null, null, null, null);
        	try {
        		// Snapshots the rows keyed by the ID column as a string; false means the map does
        		// not follow later table changes.
        		idFreqLastContactedQM = new ContentQueryMap(c, COL_ID, false, null);
        		c.close();
        	} finally {
        		if (c != null && !c.isClosed()) {
        			c.close();
        		}
        	}

        	try {
        		Set<String> idSet = idFreqLastContactedQM.getRows().keySet();
        		String idString = createCommaSepList(idSet);
        	
        		// The stored ids are written directly into the IN clause, so the query returns
        		// only the phone rows of stored friends that have a name.
        		c = this.context.getContentResolver().query(
        				Contacts.Phones.CONTENT_URI,  
        				new String[] {Contacts.Phones.PERSON_ID, Contacts.Phones.NAME}, 
        				MessageFormat.format("{0} IN ({1}) and {2} IS NOT NULL", Contacts.Phones.PERSON_ID, idString, Contacts.Phones.NAME), 
        				null, 
        				null);

        		// A person with several phones has several rows, but the map holds one entry per
        		// person id.
        		idNameQM = new ContentQueryMap(c, Contacts.Phones.PERSON_ID, false, null);
        		c.close();

        		Set<String> nameSet = new HashSet<String>();
    			for (String id : idNameQM.getRows().keySet()) {
    				// Single quotes are doubled so the name stays one SQL literal, e.g. O'Neil
    				// becomes 'O''Neil'.
    				String name = idNameQM.getValues(id).getAsString(Contacts.Phones.NAME).replace("'", "''");
    				nameSet.add(SINGLE_QUOTE + name + SINGLE_QUOTE);
    			}
    			String nameString = createCommaSepList(nameSet);

    			// Calls are matched by cached name rather than by id, so two contacts with the
    			// same name share each other's calls.
    			c = this.context.getContentResolver().query(
            			CallLog.Calls.CONTENT_URI,
        				new String[]{CallLog.Calls.CACHED_NAME, CallLog.Calls.DATE},
        				MessageFormat.format("{0} IN ({1}) and {2} > {3}", CallLog.Calls.CACHED_NAME, nameString, CallLog.Calls.DURATION, MIN_DURATION),
                        null,
                        CallLog.Calls.DATE+" asc"); //order by, so later calls override earlier ones in content query map

    			ContentQueryMap nameCallDateQM = new ContentQueryMap(c, CallLog.Calls.CACHED_NAME, false, null);
    			// Friend id to newer call date; the writes happen after the loop.
    			Map<Long, Long> toUpdate = new HashMap<Long, Long>();
    			for (String id : idFreqLastContactedQM.getRows().keySet()) {
    				ContentValues idFreqLastContactedCV = idFreqLastContactedQM.getValues(id);
    				long friendId = Long.valueOf(id);
    				// Frequency is the number of days set through setDesiredContactFreq.
    				int frequency = idFreqLastContactedCV.getAsLong(COL_FREQUENCY).intValue();
    				Long lastContactedMsDb = idFreqLastContactedCV.getAsLong(COL_LAST_CONTACTED);
    				
					// Null means no phone entry with a name has this person id.
					ContentValues idNameCV = idNameQM.getValues(id);
					if (idNameCV == null) {
						//then the name can't be found
						delete(friendId);
					} else {
						String name = idNameCV.getAsString(Contacts.Phones.NAME);
						ContentValues nameCallDateCV = nameCallDateQM.getValues(name);
						if (nameCallDateCV != null) {
							Long lastContactedMsLog = nameCallDateCV.getAsLong(CallLog.Calls.DATE).longValue();
							// Only a strictly later log date is kept, e.g. stored 1000 and log
							// 5000 queue 5000 and the Friend is built with 5000.
							if (lastContactedMsLog != null && lastContactedMsLog.compareTo(lastContactedMsDb) > 0) {
								toUpdate.put(friendId, lastContactedMsLog);
								lastContactedMsDb = lastContactedMsLog;
							}
						}
						
						Friend friend = new Friend(friendId, name, frequency, (lastContactedMsDb == 0) ? null : new Date(lastContactedMsDb));
						friends.add(friend);
					}
				
    			}

    			//store the newer call log dates
    			ContentValues cv = new ContentValues();
    			// The same ContentValues is reused because each put replaces the single LAST_MET
    			// value.
    			for (Long friendId : toUpdate.keySet()) {
    				cv.put(COL_LAST_CONTACTED, toUpdate.get(friendId));
    				db.update(FRIENDS_TABLE_NAME, cv, "ID = ?", new String[] { String.valueOf(friendId) });
    			}
    		
    		} finally {
        		if (c != null && !c.isClosed()) {
        			c.close();
        		}
        	}
        
        	// Reached only when no step threw; otherwise endTransaction rolls back the queued date
        	// updates.
        	db.setTransactionSuccessful();
        
        } finally {
        	db.endTransaction();
        }
        
		return friends;
	}
    
    /**
     * Joins the elements with commas in iteration order without quoting them, so callers quote
     * string values themselves, as findAll does for names.
     */
    private String createCommaSepList(Collection<String> idSet) {
    	if (idSet.size() == 0) {
    		return "";
    	}
    	
    	Iterator<String> it = idSet.iterator();
    	StringBuilder strbldr = new StringBuilder(it.next());
    	while(it.hasNext()) {
    		strbldr.append(COMMA);
    		strbldr.append(it.next());
    	}
    	return strbldr.toString();
    }
    
    /**
     * Returns the stored friend or inserts a row with frequency 0 and last contacted 0, then
     * resolves the name and refreshes the date from the call log in one transaction. When the
     * contact has no phone entry it returns null without marking success, so the new row is rolled
     * back.
     */
    public Friend findOrCreate(long friendId) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.beginTransaction();
        Cursor c = null;
        int frequency = 0;
        Date lastContacted = null;
        try {
            c = db.query(FRIENDS_TABLE_NAME, 
            		new String[]{ COL_ID, COL_FREQUENCY, COL_LAST_CONTACTED }, 
            		COL_ID+" = ?", 
            		new String[] { String.valueOf(friendId) }, 
            		null, null, null);
            if (c.moveToFirst()) { 
            	frequency = c.getInt(c.getColumnIndex(COL_FREQUENCY));
            	long lastContactedLong = c.getLong(c.getColumnIndex(COL_LAST_CONTACTED));
            	if (lastContactedLong > 0) {
            		lastContacted = new Date(lastContactedLong);
            	}
            } else {
            	ContentValues cv = new ContentValues();
                cv.put(COL_ID, friendId);
                cv.put(COL_FREQUENCY, frequency);
                cv.put(COL_LAST_CONTACTED, 0);
                // COL_ID is passed as the null column hack required by insert.
                db.insert(FRIENDS_TABLE_NAME, COL_ID, cv);
            }

        	String name = getName(friendId);
        	if (name == null) {
        		return null;
        	}
        	
        	// Runs inside the open transaction, so the refreshed date commits together with any
        	// insert.
        	lastContacted = updateLastContacted(db, friendId, name, lastContacted);
        	
            Friend friend = new Friend(friendId, name, frequency, lastContacted);
            db.setTransactionSuccessful();
            return friend;
        } finally {
            if (c != null) {
            	c.close();
            }
            db.endTransaction();
        }
    }

	/**
	 * Returns the name of the first phone row for the person id, or null when the person has no
	 * phone row.
	 */
	private String getName(long friendId) {
		String name;
		Cursor lookup=null;
		try {
			lookup = this.context.getContentResolver().query(
					Contacts.Phones.CONTENT_URI, 
					new String[]{Contacts.Phones.NAME}, 
					MessageFormat.format("{0} = ?", Contacts.Phones.PERSON_ID), 
					new String[]{String.valueOf(friendId)}, null);
			if (!lookup.moveToFirst()) {
				return null;
			}
			name = lookup.getString(lookup.getColumnIndex(Contacts.Phones.NAME));
		} finally {
			if (lookup != null) {
				lookup.close();
			}
		}
		return name;
	}
    
    /**
     * Updates only an existing row; an unknown id changes nothing.
     */
    public void setDesiredContactFreq(long friendId, int numDays) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.beginTransaction();
        try {
            ContentValues newFrequency = new ContentValues();
            newFrequency.put(COL_FREQUENCY, numDays);
            db.update(FRIENDS_TABLE_NAME, newFrequency, "ID = ?", new String[] { String.valueOf(friendId) });
            db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }

    public void delete(long friendId) {
        SQLiteDatabase db = this.dbh.getWritableDatabase();
        db.beginTransaction();
        try {
            db.delete(FRIENDS_TABLE_NAME, "ID = ?", new String[] { String.valueOf(friendId) });
        	db.setTransactionSuccessful();
        } finally {
            db.endTransaction();
        }
    }
    
    /**
     * Treats contactedDate as a candidate date and returns the later of it and the newest
     * qualifying call, or null after deleting a friend whose contact no longer exists.
     */
    public Date updateLastContacted(long friendId, Date contactedDate) {
    	SQLiteDatabase db = this.dbh.getWritableDatabase();
    	db.beginTransaction();
    	try {
    		String name = getName(friendId);
    		if (name == null) {
    			//the contact has been deleted, so the friend is deleted too
    			this.delete(friendId);
    			return null;
    		}
    		
    		Date lastContacted = updateLastContacted(db, friendId,name,  contactedDate);
    		db.setTransactionSuccessful();
    		return lastContacted;
    	} finally {
    		db.endTransaction();
    	}
    }

    /**
     * Sorting calls by date descending makes the first row the newest qualifying call. The stored
     * value becomes the larger of that date and lastContacted, e.g. 10 and 20 store 20 and return
     * Date(20); when both are 0 it writes 0 and returns null. The row is written even when the
     * value is unchanged.
     */
    private Date updateLastContacted(SQLiteDatabase db, long friendId, String name, Date lastContacted) {
		long lastContactedFromDb = 0;
		if (lastContacted != null) {
			lastContactedFromDb = lastContacted.getTime();
		}

		long lastContactedFromLog = 0;
		Cursor c = null;
		try {
			c = this.context.getContentResolver().query(
	    			CallLog.Calls.CONTENT_URI,
					new String[]{CallLog.Calls.DATE},
					MessageFormat.format("{0} = ? and {1} > {2}", CallLog.Calls.CACHED_NAME, CallLog.Calls.DURATION, MIN_DURATION),
                    new String[]{ name },
                    CallLog.Calls.DATE+" desc");
	    	
	        if (c.moveToFirst()) {
	        	lastContactedFromLog = c.getLong(c.getColumnIndex(CallLog.Calls.DATE));
	        }
		} finally {
			if (c != null) {
				c.close();
			}
		}
    	
    	lastContactedFromDb = Math.max(lastContactedFromLog, lastContactedFromDb);
    	
    	ContentValues cv = new ContentValues();
        cv.put(COL_LAST_CONTACTED, lastContactedFromDb);
        db.update(FRIENDS_TABLE_NAME, cv, "ID = ?", new String[] { String.valueOf(friendId) });
        
		return lastContactedFromDb > 0 ? new Date(lastContactedFromDb) : null;
	}

    /**
     * Creates the FRIENDS table and handles schema version changes for DATABASE_VERSION.
     */
    private static class DatabaseHelper extends SQLiteOpenHelper {

        DatabaseHelper(Context context) {
            super(context, DATABASE_NAME, null, DATABASE_VERSION);
        }

        @Override
        public void onCreate(SQLiteDatabase db) {
            // The DATE column stores the long millisecond value written by the update methods.
            String sql = MessageFormat.format(
            		"CREATE TABLE {0} ( {1} INTEGER PRIMARY KEY, {2} INTEGER, {3} DATE );", 
            		FRIENDS_TABLE_NAME, COL_ID, COL_FREQUENCY, COL_LAST_CONTACTED);
            db.execSQL(sql);
        }

        @Override
        public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
            Log.w(
            		FriendRepository.class.getSimpleName(),
                    "Upgrading database from version " + oldVersion + " to "
                            + newVersion + ", which will destroy all old data");
            // Any version change drops all friends and recreates an empty table.
            db.execSQL("DROP TABLE IF EXISTS "+FRIENDS_TABLE_NAME);
            onCreate(db);
        }
    }

	/**
	 * Counts rows by reading only their ids; InsertFriendActivity compares this count with its
	 * friend limit.
	 */
	public int findNrOfFriends() {
		SQLiteDatabase db = this.dbh.getReadableDatabase();
		db.beginTransaction();
		try {
            String[] columns = new String[]{ COL_ID };
			Cursor c = db.query(FRIENDS_TABLE_NAME, columns, null, null, null, null, null);
			int count = c.getCount();
			c.close();
			return count;
		} finally {
			db.endTransaction();
			if (db != null) {
				db.close();
			}
		}
	}
}
