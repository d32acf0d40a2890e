/*
 * Handles the answer to one direction's timetable request for a given service day. It stores that
 * direction's full departure list on the fragment, then keeps the first three departures after
 * now. When fewer than three remain, it requests the next day and lets NextDayCallback add to the
 * same list and counter before anything is shown. Errors and a null journey go to
 * fragment.showError.
 */
package app.timetable;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;

import app.amt.TimetableClient;
import app.amt.TransitCallback;
import app.transit.Journey;

class TimetableCallback extends TransitCallback {

    final TimetableFragment fragment;
    final Journey.Direction direction;
    final Date date;

    TimetableCallback(TimetableFragment timetableFragment, Journey.Direction direction, Date date) {
        this.fragment = timetableFragment;
        this.direction = direction;
        this.date = date;
    }

    @Override
    public void onError(String error) {
        fragment.showError(direction);
    }

    @Override
    public void onVariantTimetableReceived(Journey apiJourney) {
        if (apiJourney == null)  {
            fragment.showError(direction);
            return;
        }

        ArrayList<Date> times = apiJourney.getDeparturesOn(date);

        if (direction == Journey.Direction.FORWARD) {
            // Read later by the dialog in TimetableFragment, which passes the list to
            // MetroPredictionsFragment.
            fragment.forwardTimes = times;
        } else {
            fragment.backwardTimes = times;
        }

        ArrayList<Date> timesToShow = new ArrayList<>();
        Date now = new Date();
        // An array so NextDayCallback keeps counting on the same counter and appends to the same
        // list.
        final int[] timesCount = {0};
        final int maxTimes = 3;
        // Times are taken in list order. For example, at 10:10 with departures 10:05, 10:12,
        // 10:20, 10:28 and 10:35, the times 10:12, 10:20 and 10:28 are kept, and the loop stops at
        // 10:35.
        for (Date time:times) {
            if (timesCount[0] < maxTimes) {
                if (time.after(now)) {
                    timesToShow.add(time);
                    timesCount[0]++;
                }
            } else {
                break;
            }
        }

        if (timesCount[0] < maxTimes) {
            // Tomorrow, by the calendar: a day can last 23 or 25 hours
            Calendar calendar = Calendar.getInstance();
            calendar.setTime(date);
            calendar.add(Calendar.DAY_OF_YEAR, 1);
            Date tomorrow = calendar.getTime();
            TimetableClient client = new TimetableClient(fragment.context);
            // The callback receives this callback, to reach the fragment and direction, plus the
            // partly filled list and its counter.
            client.fetchVariantTimetable(fragment.stationId, direction, tomorrow, new NextDayCallback(this, tomorrow, timesCount, timesToShow));
        } else {
            fragment.showTimes(timesToShow, direction);
        }
    }
}
