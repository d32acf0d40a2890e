package app.transit;

/**
 * Plain holder for a lift's name, description and schedule, all public and mutable.
 */
public class ElevatorInfo {
    public String name, description, schedule;

    public ElevatorInfo(String name, String description, String schedule) {
        this.name = name;
        this.description = description;
        this.schedule = schedule;
    }
}
