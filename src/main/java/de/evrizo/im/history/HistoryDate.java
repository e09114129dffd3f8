/*
 * Represents one dated entry of a history search result: a hit count, the search phrase, a char
 * code and the day it refers to. The constructor parses the incoming dd-MM-yyyy text into mDate
 * and replaces the string with the device's locale date format. getStartTime and getEndTime turn
 * that day into a one-day millisecond window.
 */
package de.evrizo.im.history;

import de.evrizo.im.base.IMplusApp;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class HistoryDate {

    private int mCount;

    private String mDateString;

    private String mPhrase;

    private char mTr;

    private Date mDate;

    public HistoryDate(int count, String date, String phrase, char tr) {
        mDateString = date;
        mCount = count;
        mPhrase = phrase;
        mTr = tr;
        // The incoming text must be day-month-year with dashes, e.g. "05-03-2012" parses to local
        // midnight of that day. If parsing fails, the exception is swallowed: mDateString keeps
        // the raw text and mDate stays null, so the time getters need a date that parsed.
        SimpleDateFormat sdf = new SimpleDateFormat("dd-MM-yyyy");
        try {
            mDate = sdf.parse(mDateString);
            DateFormat systemDateFormat = android.text.format.DateFormat.getDateFormat(IMplusApp.getInstance()
                    .getApplicationContext());
            mDateString = systemDateFormat.format(mDate);
        } catch (ParseException pe) {
        }

    }

    public String getDateString() {
        return mDateString;
    }

    public int getCount() {
        return mCount;
    }

    public String getPhrase() {
        return mPhrase;
    }

    public long getStartTime() {
        return mDate.getTime();
    }

    public long getEndTime() {
        // 24 * 60 * 60 * 1000
        final long millsInDay = 86400000;
        // The end is exactly 86,400,000 ms after the start: the midnight that opens the day plus
        // 24 hours.
        return mDate.getTime() + millsInDay;
    }
}
