// Stand-in for CTimelineView's TimelineRow: the library is not served here. One stop on the
// timeline: title, description, their colours, and the line and dot drawn beside them.
package org.qap.ctimelineview;

public class TimelineRow {
    String title, description;
    int titleColor = 0xFF000000, descriptionColor = 0xFF000000;
    int bellowLineColor = 0xFF808080, bellowLineSize = 2, backgroundColor = 0xFF808080, backgroundSize = 16;

    /** id names the row for its owner; the adapter does not read it. */
    public TimelineRow(int id) {
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setTitleColor(int color) {
        titleColor = color;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setDescriptionColor(int color) {
        descriptionColor = color;
    }

    /** The line's colour, drawn down to the next row. */
    public void setBellowLineColor(int color) {
        bellowLineColor = color;
    }

    /** The line's width in dp. */
    public void setBellowLineSize(int size) {
        bellowLineSize = size;
    }

    /** The dot's colour. */
    public void setBackgroundColor(int color) {
        backgroundColor = color;
    }

    /** The dot's diameter in dp. */
    public void setBackgroundSize(int size) {
        backgroundSize = size;
    }
}
