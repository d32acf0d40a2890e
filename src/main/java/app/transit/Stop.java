/*
 * Models a transit stop with code, name, address, location, served lines, an optional custom name
 * and a monitored flag, all changeable through setters. Identity rests on the code alone: equals
 * and hashCode both read only that field, so two stops with the same code match whatever their
 * other fields hold.
 */
package app.transit;

import com.google.android.gms.maps.model.LatLng;

public class Stop{

    private String code, name,  address;
    private LatLng location;
    private String[] lines;
    private String customName;
    private boolean monitored;


    /**
     * The custom name always starts null here and is set only through setCustomName.
     */
    public Stop(String code, String name, String address, LatLng location, String[] lines, boolean monitored) {
        this.code = code;
        this.name = name;
        this.address = address;
        this.location = location;
        this.lines = lines;
        this.customName = null;
        this.monitored = monitored;
    }

    public String getCustomName() {
        return customName;
    }

    public String getAddress() {
        return address;
    }

    public String getCode() {
        return code;
    }

    public String[] getLines() {
        return lines;
    }

    public String getName() {
        return name;
    }

    public LatLng getLocation() {
        return location;
    }

    public boolean isMonitored() {
        return monitored;
    }

    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        // Comparing getClass rather than using instanceof means an instance of a subclass never
        // equals a plain Stop.
        if(getClass() != obj.getClass()) return false;
        Stop stopobj = (Stop) obj;
        // Two stops whose codes are both null count as equal, which matches hashCode returning 0
        // for a null code.
        if(this.getCode() == null)
            return stopobj.getCode() == null;
        else
            return this.getCode().equals(stopobj.getCode());
    }


    @Override
    public int hashCode() {
        // This must stay consistent with equals. Changing the code with setCode while the stop
        // sits in a hash-based set or map leaves it filed under the old hash, where lookups no
        // longer find it.
        return code == null ? 0 : code.hashCode();
    }

    public void setCustomName(String customName) {
        this.customName = customName;
    }


    public void setAddress(String address) {
        this.address = address;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setLines(String[] lines) {
        this.lines = lines;
    }

    public void setMonitored(boolean monitored) {
        this.monitored = monitored;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setLocation(LatLng location) {
        this.location = location;
    }

    /**
     * Leaves every field null and monitored false.
     */
    public Stop() {

    }
}
