"""The provincial service's pages that the timetable menu opens: timetables with the next
departures from the clock, the stop maps (city and Riviera) and the motorway runs' warnings."""
import datetime
import html

from standin import route, text, read_rows

BASE = "/site/tpservizi/"


def page(title, rows):
    body = "".join("<tr>%s</tr>" % "".join("<td>%s</td>" % html.escape(c) for c in r) for r in rows)
    return text("<html><body><h1>%s</h1><table>%s</table></body></html>" % (title, body), ctype="text/html")


@route(BASE + "gtpnew.php")
def timetables(req):
    now = datetime.datetime.now().strftime("%H:%M")
    rows = []
    for line, start, end, _, _, times in read_rows("timetable_provincial.csv"):
        upcoming = [t for t in times.split() if t > now]
        rows.append([line, start + " - " + end, " ".join(upcoming[:3]) or "-"])
    return page("Orari linee provinciali", rows)


def stop_map(area):
    return page("Fermate", [[s, n, lat + "," + lon] for s, n, lat, lon, a in read_rows("timetable_provincial_stops.csv")
                            if a == area])


@route(BASE + "geolocpal.php")
def city_stops(req):
    return stop_map("city")


@route(BASE + "geolocriv.php")
def riviera_stops(req):
    return stop_map("riviera")


@route(BASE + "CorseAutostradali/homeprecau.php")
def motorway_warnings(req):
    rows = [[line, warning] for line, _, _, _, warning, _ in read_rows("timetable_provincial.csv") if warning]
    return page("Avvisi corse autostradali", rows or [["", "Nessun avviso"]])
