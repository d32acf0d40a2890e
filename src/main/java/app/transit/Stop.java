package app.transit;

import com.google.android.gms.maps.model.LatLng;

/**
 * A stop identified by its code; equality and hash ignore every other field.
 */
public class Stop{

    private String code, name,  address;
    private LatLng location;
    private String[] schedule;
    private String note;
    private boolean active;


    /**
     * The note always starts null here and is set only through setNote.
     */
    public Stop(String code, String name, String address, LatLng location, String[] schedule, boolean active) {
        this.code = code;
        this.name = name;
        this.address = address;
        this.location = location;
        this.schedule = schedule;
        this.note = null;
        this.active = active;
    }

    public String getNote() {
        return note;
    }

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    /**
     * Returns the stored array, so caller changes affect this stop.
     */
    public String[] getSchedule() {
        return schedule;
    }

    public String getName() {
        return name;
    }

    public LatLng getLocation() {
        return location;
    }

    public boolean isActive() {
        return active;
    }

    /**
     * Stops are equal when their codes match, a null code matching only another null code.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        Stop stopobj = (Stop) obj;
        if(this.getCode() == null)
            return stopobj.getCode() == null;
        else
            return this.getCode().equals(stopobj.getCode());
    }


    /**
     * Consistent with equals: hashes the code alone, 0 when it is null.
     */
    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    public void setNote(String note) {
        this.note = note;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    /**
     * Do not change the code while the stop is held in a hash set or used as a map key.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setSchedule(String[] schedule) {
        this.schedule = schedule;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    /**
     * Leaves every field null and active false.
     */
    public Stop() {

    }
}
