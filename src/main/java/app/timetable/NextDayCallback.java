/*
 * Completes a TimetableCallback request when that day had fewer than three upcoming departures. It
 * takes the next day's departures and appends the ones after now to the same list, sharing the
 * same counter array, until three are held. It then passes the list to the fragment. Errors and a
 * null journey are reported for the callback's direction.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.Date;

import app.amt.TransitCallback;
import app.transit.Journey;

class NextDayCallback extends TransitCallback {

    final TimetableCallback callback;
    final Date date;
    final int[] counts;
    final ArrayList upcoming;

    NextDayCallback(TimetableCallback callback, Date date, int[] counts, ArrayList upcoming) {
        this.callback = callback;
        this.date = date;
        this.counts = counts;
        this.upcoming = upcoming;
    }

    @Override
    public void onError(String error) {
        this.callback.fragment.showError(this.callback.direction);
    }

    @Override
    public void onVariantTimetableReceived(Journey apiJourney) {
        if (apiJourney == null) {
            this.callback.fragment.showError(this.callback.direction);
            return;
        }

        ArrayList<Date> times = apiJourney.getDeparturesOn(date);

        final int maxTimes = 3;
        Date now = new Date();

        for (Date time:times) {
            // counts[0] starts at the number already found for the first day. For example, with 1
            // found, at most 2 more are added here.
            if (counts[0] < maxTimes) {
                if (time.after(now)) {
                    upcoming.add(time);
                    counts[0]++;
                }
            } else {
                break;
            }
        }
        this.callback.fragment.showTimes(upcoming, this.callback.direction);
    }
}
