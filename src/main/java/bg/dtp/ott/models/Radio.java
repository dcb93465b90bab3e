/*
 * Immutable record of one radio entry: two numeric identifiers plus seven strings for name,
 * artwork paths, description, country, sound and a playback link. Every value is set once in the
 * constructor and only read back through getters.
 */
package bg.dtp.ott.models;

public class Radio {
    private final long id, serial;
    private final String name, image, thumb, description, country, sound, movieLink;

    /**
     * Argument order must match the call sites: id comes before serial, both of them longs, and
     * the seven strings follow the order of the field declaration.
     */
    public Radio(long id, long serial, String name, String image, String thumb, String description, String country, String sound, String movieLink) {
        this.id = id;
        this.serial = serial;
        this.name = name;
        this.image = image;
        this.thumb = thumb;
        this.description = description;
        this.country = country;
        this.sound = sound;
        this.movieLink = movieLink;
    }

    public long getId() {
        return id;
    }

    public long getSerial() {
        return serial;
    }

    public String getName() {
        return name;
    }

    public String getImage() {
        return image;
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

    public String getMovieLink() {
        return movieLink;
    }
}
