package app.transit;

import java.util.Date;

/**
 * One service status event; code is its category (MM, SG, FGC, NVB, IMP, ASC).
 */
public class ServiceStatus {
    private final String name, code;
    private final Date time;

    public ServiceStatus(String name, String code, String lines, String cause, String message, Date time) {
        this.name = name;
        this.code = code;
        this.time = time;
    }

    public String getName() {
        return name;
    }

    public String getCode() {
        return code;
    }

    public Date getTime() {
        return time;
    }
}
