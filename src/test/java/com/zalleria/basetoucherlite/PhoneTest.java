package com.zalleria.basetoucherlite;

import android.content.ContentValues;
import android.provider.CallLog;
import android.provider.Contacts;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts each test on a phone with the stand-in registered and no contacts, calls or friends.
 * The repository is shared across tests, so findAll on the empty phone removes any friend left.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PhoneTest {

    static final long DAY = 86400000L;
    final long now = System.currentTimeMillis();
    FriendRepository repository;

    @Before
    public void emptyPhone() {
        PhoneStub.register();
        repository = ((BaseToucher) RuntimeEnvironment.getApplication()).getFriendRepository();
        repository.findAll();
    }

    static void contact(long person, String name) {
        ContentValues cv = new ContentValues();
        cv.put(Contacts.Phones.PERSON_ID, person);
        cv.put(Contacts.Phones.NAME, name);
        cv.put(Contacts.Phones.DISPLAY_NAME, name);
        cv.put(Contacts.Phones.NUMBER, "555 0100");
        RuntimeEnvironment.getApplication().getContentResolver().insert(Contacts.Phones.CONTENT_URI, cv);
    }

    static void removeContact(long person) {
        RuntimeEnvironment.getApplication().getContentResolver().delete(Contacts.Phones.CONTENT_URI, "person = ?", new String[] { String.valueOf(person) });
    }

    static void call(String name, long date, int seconds) {
        ContentValues cv = new ContentValues();
        cv.put(CallLog.Calls.CACHED_NAME, name);
        cv.put(CallLog.Calls.DATE, date);
        cv.put(CallLog.Calls.DURATION, seconds);
        RuntimeEnvironment.getApplication().getContentResolver().insert(CallLog.Calls.CONTENT_URI, cv);
    }

    /** A friend with a contact, the given frequency and, unless daysAgo is negative, a long call then. */
    Friend friend(long person, String name, int frequency, int daysAgo) {
        contact(person, name);
        if (daysAgo >= 0) {
            call(name, now - daysAgo * DAY, 300);
        }
        repository.findOrCreate(person);
        repository.setDesiredContactFreq(person, frequency);
        return repository.findOrCreate(person);
    }
}
