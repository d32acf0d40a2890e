/*
 * Plain data model of a line's timetable for one period, day type and date. It holds a list of
 * Route entries, each with a name and an outbound and an inbound Trip that hold a headsign and
 * departure times as strings. Objects are filled through setters and offer no logic beyond
 * getters.
 */
package app.transit;

import java.util.Date;
import java.util.List;

public class Schedule {
    private String lineName, period, dayType;
    /**
     * Null until setEntries is called. The setter keeps the caller's list itself, so later changes
     * to that list show up here.
     */
    private List<Route> entries;
    private Date date;

    public Date getDate() {
        return date;
    }

    public String getDayType() {
        return dayType;
    }

    public List<Route> getEntries() {
        return entries;
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public void setLineName(String lineName) { this.lineName = lineName; }
    public void setPeriod(String period) { this.period = period; }
    public void setEntries(List<Route> entries) { this.entries = entries; }

    public static class Route {
        public static class Trip {
            /**
             * Stored exactly as given to setTimes, neither copied nor parsed, and null until it is
             * set.
             */
            private String[] times;
            private String headsign;

            public String[] getTimes() {
                return times;
            }
            public String getHeadsign() {
                return headsign;
            }

            public void setTimes(String[] times) {
                this.times = times;
            }
            public void setHeadsign(String headsign) {
                this.headsign = headsign;
            }
        }

        private String name;
        /**
         * Either trip stays null until its setter is called, so readers must check both before
         * use.
         */
        private Trip outbound, inbound;

        public Trip getOutbound() {
            return outbound;
        }
        public Trip getInbound() {
            return inbound;
        }
        public String getName() {
            return name;
        }

        public void setOutbound(Trip outbound) {
            this.outbound = outbound;
        }
        public void setInbound(Trip inbound) {
            this.inbound = inbound;
        }
        public void setName(String name) {
            this.name = name;
        }
    }
}
