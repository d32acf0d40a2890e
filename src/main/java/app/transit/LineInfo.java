package app.transit;

/**
 * Plain holder for a line's code, name and color, all public and mutable.
 */
public class LineInfo {
    public String code, name, color;

    public LineInfo(String code, String name, String color) {
        this.code = code;
        this.name = name;
        this.color = color;
    }
}
