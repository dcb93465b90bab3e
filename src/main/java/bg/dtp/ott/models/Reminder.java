/*
 * Immutable record of one reminder parsed from the server's reminder list, holding its id, texts,
 * thumb path, resolved image and playback link.
 */
package bg.dtp.ott.models;

public class Reminder {

    private final long id;
    /**
     * As built by the boot receiver, time keeps only the first ten characters of the server time
     * with '/' turned into '.', and the HH:mm start sits at the front of description.
     */
    private final String name, description, thumb, time, movieLink;
    /**
     * A drawable resource id resolved from the thumb path, not a path itself.
     */
    private final int image;

    public Reminder(long id, String name, String description, String thumb, int image, String time, String movieLink) {
        this.id = id;
        this.name = name;
        this.description = description;
        this.thumb = thumb;
        this.image = image;
        this.time = time;
        this.movieLink = movieLink;
    }

    public long getId() {
        return id;
    }

    public String getName() {
        return name;
    }

    public String getDescription() {
        return description;
    }

    public String getThumb() {
        return thumb;
    }

    public int getImage() {
        return image;
    }

    public String getTime() {
        return time;
    }

    public String getMovieLink() {
        return movieLink;
    }
}
