package app.transit;

public class DisplayOptions {
    /**
     * Text fields start as N/A rather than null, though setters accept null.
     */
    private String title = "N/A", subtitle = "N/A", code="N/A", message="N/A";
    private boolean active = false, visible = false;
    /**
     * Priority starts at -1, and active and visible start false.
     */
    private int priority = -1;

    public String getMessage() {
        return message;
    }

    public String getCode() {
        return code;
    }

    public String getSubtitle() {
        return subtitle;
    }

    public String getTitle() {
        return title;
    }

    public boolean isActive() {
        return active;
    }

    public void setMessage(String message) {
        this.message = message;
    }

    public void setCode(String code) {
        this.code = code;
    }

    public void setSubtitle(String subtitle) {
        this.subtitle = subtitle;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setPriority(int priority) {
        this.priority = priority;
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
