/*
 * Checks Friend's getDaysUntilDue and isDue for friends whose last contact is a whole number of
 * days back. A zero frequency gives Long.MAX_VALUE and is never due. A null last contact gives
 * Long.MIN_VALUE and is always due.
 */
package com.zalleria.basetoucherlite;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Date;

import org.junit.Test;

public class FriendTest {

    private static Friend spokenDaysAgo(int frequency, int days) {
        return new Friend(1, "Ann", frequency, new Date(System.currentTimeMillis() - days * PhoneTest.DAY));
    }

    @Test
    public void daysUntilDueAndDueState() {
        Friend noFrequency = spokenDaysAgo(0, 100);
        assertEquals(Long.MAX_VALUE, noFrequency.getDaysUntilDue());
        assertFalse(noFrequency.isDue());

        Friend neverSpoken = new Friend(1, "Ann", 7, null);
        assertEquals(Long.MIN_VALUE, neverSpoken.getDaysUntilDue());
        assertTrue(neverSpoken.isDue());

        // 14-day frequency, spoken 16 days ago: 14 - 16 = -2. isDue holds at zero or below, as the
        // 14-of-14 case shows, but not at 13 days.
        assertEquals(-2, spokenDaysAgo(14, 16).getDaysUntilDue());
        assertTrue(spokenDaysAgo(14, 16).isDue());
        assertTrue(spokenDaysAgo(14, 14).isDue());
        assertFalse(spokenDaysAgo(14, 13).isDue());
    }
}
