/*
 * Represents one program slot whose "HH:mm" start and end strings are turned into absolute
 * millisecond times. Each time is the parsed offset plus startOfToday plus two hours. isCurrent,
 * isPast and isReminder compare those times with the current minute to sort the event into
 * running, finished or upcoming.
 */
package bg.dtp.ott.epg.domain;

import java.text.ParseException;
import java.text.SimpleDateFormat;

import org.joda.time.DateTime;

public class EPGEvent {
    /**
     * Computed once per instance: local midnight today, the guide's time origin. isCurrent and
     * isPast compare against now.
     */
    private final long startOfToday = DateTime.now().withTimeAtStartOfDay().getMillis();
    /**
     * Each instance has its own formatter, so instances never share a SimpleDateFormat.
     */
    private final SimpleDateFormat dateFormat = new SimpleDateFormat("HH:mm");
    private long start, end;
    private String title, subTitle, stringStart, stringEnd, category, chunk;
    private final String fullTitle;

    public EPGEvent(long start, long end, String fullTitle) {
        this.start = start;
        this.end = end;
        this.fullTitle = fullTitle;
    }

    /**
     * If either string fails to parse, the rest of the time computation is skipped and any unset
     * start or end keeps its default of 0. Title and the other text fields are still stored.
     */
    public EPGEvent(String stringStart, String stringEnd, String title, String subTitle, String category, String chunk) {
        this.stringEnd = stringEnd;
        this.stringStart = stringStart;
        try {
            // "HH:mm" parses as that time on 1 January 1970 in the default time zone. For example,
            // "20:30" under UTC gives 73,800,000 ms. Another 7,200,000 ms (2 h) is added on top of
            // startOfToday.
            this.start = dateFormat.parse(stringStart).getTime() + startOfToday + (2 * 60 * 60 * 1000);
            this.end = startOfToday + dateFormat.parse(stringEnd).getTime() + (2 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        this.title = title;
        // For example, "20:00", "21:00" and a title of News give "20:00 - 21:00 News".
        this.fullTitle = stringStart + " - " + stringEnd + " " + title;
        this.subTitle = subTitle;
        this.category = category;
        this.chunk = chunk;
    }

    public long timeLength() {
        try {
            // End minus start. For example, "20:00"–"21:30" gives 5,400,000.
            return dateFormat.parse(stringEnd).getTime() - dateFormat.parse(stringStart).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Computes exactly the same value as timeLength, from the stored strings, and also returns 0
     * on a parse failure.
     */
    public long timeLengths() {
        try {
            return dateFormat.parse(stringEnd).getTime() - dateFormat.parse(stringStart).getTime();
        } catch (ParseException e) {
            e.printStackTrace();
        }
        return 0;
    }

    public long getStart() {
        return start;
    }

    /**
     * Only the millisecond start changes. getStartAsString and the length methods keep using the
     * string given to the constructor.
     */
    public void setStart(String start) {
        try {
            this.start = startOfToday + dateFormat.parse(start).getTime() + (2 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public long getStartTime() {
        return start;
    }

    public String getStartAsString() {
        return stringStart;
    }

    public long getEnd() {
        return end;
    }

    public void setEnd(String end) {
        try {
            this.end = startOfToday + dateFormat.parse(end).getTime() + (2 * 60 * 60 * 1000);
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public String getEndAsString() {
        return stringEnd;
    }

    public String getFullTitle() {
        return fullTitle;
    }

    public String getTitle() {
        return title;
    }

    public String getSubTitle() {
        return subTitle;
    }

    public String getCategory() {
        return category;
    }

    public String getChunk() {
        return chunk;
    }

    /**
     * Now is floored to the whole minute, so the start is inclusive and the end exclusive. For
     * example, for 20:00–21:00, 20:59:59 counts as current and 21:00 does not.
     */
    public boolean isCurrent() {
        long current = DateTime.now().minuteOfDay().roundFloorCopy().getMillis();
        return current >= start && current < end;
    }

    public boolean isPast() {
        long current = DateTime.now().minuteOfDay().roundFloorCopy().getMillis();
        // For that 20:00–21:00 event, isPast becomes true at 21:00, the same minute in which
        // isCurrent becomes false.
        return current > start && current >= end;
    }

    /**
     * True when the event is neither running nor finished, which covers events that have not
     * started yet.
     */
    public boolean isReminder() {
        return !isPast() && !isCurrent();
    }
}
