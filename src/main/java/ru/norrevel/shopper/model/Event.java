/*
 * Stores an event whose creation time arrives as raw text and parses it into a Date on demand.
 * getTimeText turns that Date into a relative label through getCreatedAt, which reruns
 * parseDateTime on each call. A null or unparsable time gives null there and an empty label.
 */
package ru.norrevel.shopper.model;

import android.util.Log;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;

public class Event {

    public String id;
    public String text;
    public String created_at;
    public boolean readed;

    public Date getCreatedAt() {
        return parseDateTime(created_at);
    }

    public static Date parseDateTime(String s) {
        if(s == null) return null;
        //04-25 07:03:47.320
        //2016-04-11T08:05:00.000Z
        //2016-04-27
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ssZ");
        // Rewrites the text toward yyyy-MM-dd HH:mm:ssZ: a T becomes a space, a Z becomes +0000,
        // and otherwise the last colon is dropped, so an offset like +03:00 becomes +0300.
        if(s.contains("T"))
            s = s.replace('T',' ');
        if(s.contains("Z"))
            s = s.replace("Z", "+0000");
        else if(s.lastIndexOf(':') >= 0) s = s.substring(0, s.lastIndexOf(':')) + s.substring(s.lastIndexOf(':') + 1);
        try {
            return format.parse(s);
        } catch (ParseException e) {
            Log.e("TAG", "Could not parse datetime: " + s);
            return null;
        }
    }

    public String getTimeText() {
        // TODO: устранить хардкод
        Date dateNow = new Date();
        Date createdAt = getCreatedAt();
        if(createdAt == null) return "";
        // Integer division truncates each unit: 5400000 ms is 90 minutes and 1 hour, so the hours
        // label shows 1. At 24 hours or more, the dd.MM.yyyy date is shown instead.
        long diff = dateNow.getTime() - createdAt.getTime();
        long diffSeconds = diff / 1000;
        long diffMinutes = diffSeconds / 60;
        long diffHours = diffMinutes / 60;
        long diffDays = diffHours / 24;

        if(diffMinutes == 0 && diffHours == 0 && diffDays == 0) {
            return String.format("%d секунд(ы) назад", diffSeconds);
        }

        if(diffHours == 0 && diffDays == 0) {
            return String.format("%d минут(ы) назад", diffMinutes);
        }

        if(diffDays == 0) {
            return String.format("%d час(ов) назад", diffHours);
        }

        return String.format("%s", new SimpleDateFormat("dd.MM.yyyy").format(getCreatedAt()));
    }

    public static class ApiList {
        public List<Event> events;
    }

}
