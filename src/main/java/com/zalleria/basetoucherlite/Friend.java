/*
 * Holds one friend's id, name, wanted contact interval in days and last-contact date, and derives
 * from them how many days have passed and how many remain before contact is due. It implements
 * Parcelable so it can travel in intent extras; writeToParcel and the private Parcel constructor
 * must write and read the fields in the same order.
 */
package com.zalleria.basetoucherlite;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Friend implements Parcelable {
    /**
     * 86,400,000 ms; the product fits in int arithmetic before it is widened to long.
     */
    private static final long DAY_IN_MS = 1000 * 60 * 60 * 24;

    private final long id;
    private final String name;
    private int contactFrequency = -1;
    private Date lastContacted = null;

    public Friend(long id, String name, int contactFrequency, Date lastContacted) {
        this.id = id;
        this.name = name;
        this.contactFrequency = contactFrequency;
        this.lastContacted = lastContacted;
    }

    private Friend(Parcel in) {
        id = in.readLong();
        name = in.readString();
        this.contactFrequency = in.readInt();
        this.lastContacted = null;
        
        // A null date is written as 0, so any value of 0 or less reads back as never contacted.
        long lastContactedMs = in.readLong();
        if (lastContactedMs > 0) {
            this.lastContacted = new Date(lastContactedMs);
        }
    }
    
    @Override
    public String toString() {
        return this.name;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public int getContactFrequency() {
        return contactFrequency;
    }

    public void setContactFrequency(int contactFrequency) {
        this.contactFrequency = contactFrequency;
    }

    public Date getLastContacted() {
        return lastContacted;
    }

    public void setLastContacted(Date lastContacted) {
        this.lastContacted = lastContacted;
    }

    public boolean isContactFrequencySet() {
        return contactFrequency > 0;
    }

    public boolean isContacted() {
        return lastContacted != null;
    }

    public boolean isDue() {
        return getDaysUntilDue() <= 0;
    }

    /**
     * Never due when no positive frequency is set (MAX_VALUE), overdue when never contacted
     * (MIN_VALUE); otherwise a 7-day frequency with the last contact 9 days ago gives -2, which
     * isDue treats as due.
     */
    public long getDaysUntilDue() {
        if (!isContactFrequencySet()) {
            return Long.MAX_VALUE;
        }

        if (!isContacted()) {
            return Long.MIN_VALUE;
        }

        long daysSinceLastContact = getDaysSinceLastContacted();

        return contactFrequency - daysSinceLastContact;
    }

    /**
     * Counts UTC midnights crossed since the last contact, because both times become whole epoch
     * days by integer division; a contact at 23:00 UTC checked at 01:00 UTC the next day gives 1.
     */
    public long getDaysSinceLastContacted() {
        if (lastContacted == null) {
            return Long.MAX_VALUE;
        }

        Date today = new Date();

        // This is sufficiently high level for my purposes
        long todayInDays = today.getTime() / DAY_IN_MS;
        long lastContactedInDays = lastContacted.getTime() / DAY_IN_MS;

        return todayInDays - lastContactedInDays;
    }

    public static final Parcelable.Creator<Friend> CREATOR = new Parcelable.Creator<Friend>() {
        public Friend createFromParcel(Parcel in) {
            return new Friend(in);
        }

        public Friend[] newArray(int size) {
            return new Friend[size];
        }
    };

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel out, int flags) {
        out.writeLong(id);
        out.writeString(name);
        out.writeInt(contactFrequency);
        
        if (lastContacted == null) {
            out.writeLong(0);
        } else {
            out.writeLong(lastContacted.getTime());
        }
    }

}
