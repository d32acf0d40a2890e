/*
 * Holds a transit line's code, name, start, end, category and description as mutable fields behind
 * getters and setters. Equality and hash follow the code alone, so a Line used as a set member or
 * map key is found by code, and changing its code while it is stored loses it there.
 */
package app.transit;

public class Line{
    private String code, name, start, end, category, description;

    public Line(String code, String name, String start, String end, String category, String description){
        this.code = code;
        this.name = name;
        this.start = start;
        this.end = end;
        this.category = category;
        this.description = description;
    }


    public String getCategory() {
        return category;
    }

    public String getDescription() {
        return description;
    }

    public String getEnd() {
        return end;
    }

    public String getCode() {
        return code;
    }

    public String getName() {
        return name;
    }

    public String getStart() {
        return start;
    }

    /**
     * Equality uses the code alone: lines with equal codes are equal whatever their other
     * fields, and two null codes also match.
     */
    @Override
    public boolean equals(Object obj) {
        if(this == obj) return true;
        if(obj == null) return false;
        // getClass rather than instanceof, so a subclass instance never equals a plain Line even
        // with the same code.
        if(getClass() != obj.getClass()) return false;
        Line lineobj = (Line) obj;
        if(this.getCode() == null)
            return lineobj.getCode() == null;
        else
            return this.getCode().equals(lineobj.getCode());
    }

    @Override
    public int hashCode() {
        // A null code hashes to 0, matching equals, where two null codes are equal.
        return code == null ? 0 : code.hashCode();
    }

    public void setCategory(String category) {
        this.category = category;
    }


    public void setDescription(String description) {
        this.description = description;
    }

    public void setEnd(String end) {
        this.end = end;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setStart(String start) {
        this.start = start;
    }

    /**
     * Leaves every field null, so two lines built this way are equal until one gets a code.
     */
    public Line() {

    }
}
