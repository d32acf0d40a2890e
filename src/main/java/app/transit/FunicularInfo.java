package app.transit;

/**
 * A funicular or rack line's description and schedule, keyed by its line id (e.g. FRI-00).
 */
public class FunicularInfo {
    public final String description, schedule, id;

    public FunicularInfo(String name, String description, String schedule, String id) {
        this.description = description;
        this.schedule = schedule;
        this.id = id;
    }
}
