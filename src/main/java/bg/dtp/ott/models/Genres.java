package bg.dtp.ott.models;

/**
 * One entry of the genre filter: the server's category id and name. Id 0 is the "Всички" entry
 * that TvFragment adds in front of the categories.
 */
public class Genres {
    private final int id;
    private final String name;

    public Genres(int id, String name) {
        this.id = id;
        this.name = name;
    }

    public int getId() {
        return id;
    }

    public String getName() {
        return name;
    }
}
