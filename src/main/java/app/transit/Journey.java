/*
 * Holds one line's timetable for a direction and day type, keeping departure times as "HH:mm"
 * strings, and turns them into concrete Date values for a chosen day. Setters fill the fields, and
 * getDeparturesOn passes the stored strings to the static parseTimes together with that day.
 */
package app.transit;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Journey {
    private String lineName, dayType, period;
    private Direction direction;
    private String[] times;
    private Date date;
    public enum Direction {
        FORWARD("_1"),
        BACKWARD("_2");
        private final String code;

        Direction(String code) {
            this.code = code;
        }

        public String getCode() {
            return code;
        }
    }

    /**
     * Returns one Date per parsable entry, in input order, placed on the calendar day of date in
     * the default time zone. Null times gives an empty list, and date must not be null because
     * Calendar.setTime needs a value.
     */
    public static ArrayList<Date> parseTimes(String[] times, Date date) {
        SimpleDateFormat timeFmt = new SimpleDateFormat("HH:mm", Locale.getDefault());
        ArrayList<Date> rv = new ArrayList<>();
        Calendar today = Calendar.getInstance();
        today.setTime(date);
        int year = today.get(Calendar.YEAR),
                month = today.get(Calendar.MONTH),
                day = today.get(Calendar.DAY_OF_MONTH);
        if(times != null) {
            for(String time : times) {
                try {
                    Calendar departure = Calendar.getInstance();
                    // The parsed Date carries only hour and minute; the set call below replaces
                    // year, month and day but keeps them.
                    departure.setTime(timeFmt.parse(time));
                    // times before 4:00 belong to the following day
                    if(departure.get(Calendar.HOUR_OF_DAY) < 4) {
                        // Calendar is lenient, so day + 1 rolls over month ends: "01:30" on the
                        // 31st of a 31-day month becomes 01:30 on the 1st of the next month, while
                        // "23:10" stays on the 31st.
                        departure.set(year, month, day + 1);
                    } else {
                        departure.set(year, month, day);
                    }
                    rv.add(departure.getTime());
                } catch (ParseException e) {
                    // An unparsable entry is only logged and skipped, so the returned list can be
                    // shorter than the input array.
                    e.printStackTrace();
                }
            }
        }
        return rv;
    }

    public String getDayType() {
        return dayType;
    }
    public String[] getTimes() {
        return times;
    }
    public ArrayList<Date> getDeparturesOn(Date date) {
        return parseTimes(times, date);
    }

    public void setDate(Date date) {
        this.date = date;
    }

    public void setDayType(String dayType) {
        this.dayType = dayType;
    }

    public void setTimes(String[] times) {
        this.times = times;
    }

    public void setLineName(String lineName) {
        this.lineName = lineName;
    }
    public void setPeriod(String period) {
        this.period = period;
    }
    public void setDirection(Direction direction) {
        this.direction = direction;
    }
}
