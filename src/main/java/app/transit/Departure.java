package app.transit;

public class Departure{
    private String code, label, town, key, startTime, endTime;

    public Departure(String code, String label, String town, String key, String startTime, String endTime){
        this.code = code;
        this.label = label;
        this.town = town;
        this.key = key;
        this.startTime = startTime;
        this.endTime = endTime;
    }


    public String getStartTime() {
        return startTime;
    }

    public String getEndTime() {
        return endTime;
    }

    public String getKey() {
        return key;
    }

    public String getCode() {
        return code;
    }

    public String getLabel() {
        return label;
    }

    public String getTown() {
        return town;
    }

    /**
     * Equality uses the code alone: departures with equal codes are equal whatever their other
     * fields, and two null codes also match.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        if(getClass() != obj.getClass()) return false;
        Departure depobj = (Departure) obj;
        if(this.getCode() == null)
            return depobj.getCode() == null;
        else
            return this.getCode().equals(depobj.getCode());
    }

    /**
     * Must stay consistent with equals: hashes the code alone, 0 when it is null.
     */
    @Override
    public int hashCode() {
        return code == null ? 0 : code.hashCode();
    }

    public void setStartTime(String startTime) {
        this.startTime = startTime;
    }


    public void setEndTime(String endTime) {
        this.endTime = endTime;
    }

    public void setKey(String key) {
        this.key = key;
    }

    /**
     * Changing the code while the object sits in a hash set or map breaks its lookup.
     */
    public void setCode(String code) {
        this.code = code;
    }

    public void setLabel(String label) {
        this.label = label;
    }

    public void setTown(String town) {
        this.town = town;
    }

    /**
     * Leaves every field null.
     */
    public Departure() {

    }
}
