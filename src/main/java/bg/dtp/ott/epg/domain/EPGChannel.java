/*
 * Holds one channel's metadata and its program schedule, in which each day key maps to that day's
 * list of EPGEvents. getCurrentEvent scans one day's list using the events' own clock checks, and
 * toString builds a one-line summary from today's current event. Most fields are set only by the
 * long constructor and afterwards only read, apart from favorite, locked and image id.
 */
package bg.dtp.ott.epg.domain;

import bg.dtp.ott.activities.login.MainActivity;

import java.util.ArrayList;
import java.util.HashMap;

public class EPGChannel {
    private int position;
    private long id, serial;
    private String name, imageSrc, type, thumb, description, country, sound, codProgram, movieLink;
    private boolean isLocked;
    /**
     * Stored as an int: setFavorite writes 1 for true and 0 for false.
     */
    private int isFavorite;
    private int image;
    private HashMap<String, ArrayList<EPGEvent>> weekProgram;

    /**
     * Sets only the name and image. weekProgram stays null, so getCurrentEvent throws a
     * NullPointerException on objects built this way.
     */
    public EPGChannel(String name, int image) {
        this.name = name;
        this.image = image;
    }

    public EPGChannel(int position, String name, long id, long serial, int image, String type, String thumb, String description, String country, String sound, String codProgram, String movieLink, int isFavorite, HashMap<String, ArrayList<EPGEvent>> weekProgram, boolean isLocked) {
        this.position = position;
        this.name = name;
        this.id = id;
        this.serial = serial;
        this.image = image;
        this.type = type;
        this.thumb = thumb;
        this.description = description;
        this.country = country;
        this.sound = sound;
        this.codProgram = codProgram;
        this.movieLink = movieLink;
        this.isFavorite = isFavorite;
        this.weekProgram = weekProgram;
        this.isLocked = isLocked;
    }

    public int getPosition() {
        return position;
    }

    public String getName() {
        return name;
    }

    public long getId() {
        return id;
    }

    public int getImageID() {
        return image;
    }

    public void setImageID(int res) {
        image = res;
    }

    public long getSerial() {
        return serial;
    }

    public String getImageSrc() {
        return imageSrc;
    }

    public String getType() {
        return type;
    }

    public String getThumb() {
        return thumb;
    }

    public String getDescription() {
        return description;
    }

    public String getCountry() {
        return country;
    }

    public String getSound() {
        return sound;
    }

    public String getCodProgram() {
        return codProgram;
    }

    public String getMovieLink() {
        return movieLink;
    }

    public int isFavorite() {
        return isFavorite;
    }

    public void setFavorite(boolean isFavorite) {
        this.isFavorite = isFavorite ? 1 : 0;
    }

    public boolean isLocked() {
        return isLocked;
    }

    public void setLocked(boolean locked) {
        isLocked = locked;
    }

    public HashMap<String, ArrayList<EPGEvent>> getWeekProgram() {
        return weekProgram;
    }

    /**
     * Returns the first event in the day's list whose isCurrent is true. Returns null when the day
     * key is absent or no event is running now.
     */
    public EPGEvent getCurrentEvent(String day) {
        if (weekProgram.get(day) != null) {
            for (int i = 0; i < weekProgram.get(day).size(); i++) {
                if (weekProgram.get(day).get(i).isCurrent()) {
                    return weekProgram.get(day).get(i);
                }
            }
        }
        return null;
    }

    /**
     * True only for a non-null, non-empty code.
     */
    public boolean hasCodProgram() {
        return (codProgram != null && !codProgram.equals(""));
    }

    /**
     * Uses MainActivity's formatter and today's date as the day key. A missing day, a missing
     * current event or a null weekProgram all throw a NullPointerException, and the catch then
     * uses the fixed no-information text in place of a title.
     */
    public String toString() {
        try {
            return name + " " + getCurrentEvent(MainActivity.keyFormatter.format(MainActivity.dateToday)).getFullTitle() + " " + "Жанр:" + type;
        } catch (NullPointerException e) {
            e.printStackTrace();
            return name + " " + "Няма информация" + " " + "Жанр:" + type;
        }
    }
}
