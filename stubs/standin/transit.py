"""The transit operator's data services: news, notices, service status, ticket offices, lifts and
funiculars, timetables of a line or variant on a date, and the next arrivals at a stop computed
from those timetables and the clock. Lines, stops and variants are lines.csv, stops.csv and
lines_stops.csv; the rest is in stubs/data/transit_*, and the on-demand bus area maps
are stubs/data/drinbus-*-map.jpg."""
import csv
import datetime
import io
import os
from xml.sax.saxutils import escape

from standin import DATA, route, text, as_json, read_rows

FMT = "%d/%m/%Y %H:%M"


# A test's own call sets the clock of these services to a time of today: /_stub/transit/clock?at=HH:MM
# (no at: the machine's clock again), so that arrivals can be checked at any hour.
shift = [datetime.timedelta()]


def now():
    return datetime.datetime.now() + shift[0]


@route("/_stub/transit/clock")
def set_clock(req):
    at, t = req.arg("at"), datetime.datetime.now()
    shift[0] = datetime.datetime.combine(t.date(), datetime.time(int(at[:2]), int(at[3:]))) - t if at else datetime.timedelta()
    return text(now().strftime(FMT))


def current(rows):
    """Rows (From;To;...) under way now; an empty To is until further notice."""
    t = now()
    return [r for r in rows if datetime.datetime.strptime(r[0], FMT) <= t
            and (not r[1] or t <= datetime.datetime.strptime(r[1], FMT))]


def variants():
    result = {}
    for variant, stop, pos in sorted(read_rows("lines_stops.csv"), key=lambda r: int(r[2])):
        result.setdefault(variant, []).append(stop)
    return result


def names(name):
    return {r[0]: r[1] for r in read_rows(name)}


def day_type(day):
    """The day's kind and the column of transit_timetables.csv with its headway."""
    if day.weekday() == 6 or day.strftime("%d/%m") in [r[0] for r in read_rows("transit_holidays.txt")]:
        return "Festivo", 5
    return ("Sabato", 4) if day.weekday() == 5 else ("Feriale", 3)


def departures(row, day):
    """Minutes after the day's midnight at which each run leaves its first stop."""
    first, last = (int(t[:2]) * 60 + int(t[3:]) for t in row[1:3])
    if last <= first:
        last += 1440
    return list(range(first, last + 1, int(row[day_type(day)[1]])))


def hhmm(minutes):
    return "%02d:%02d" % (minutes // 60 % 24, minutes % 60)


def timetables():
    return {r[0]: r for r in read_rows("transit_timetables.csv")}


@route("/servizi/news.php")
def news(req):
    out = io.StringIO()
    rows = [r for r in read_rows("transit_news.csv") if datetime.datetime.strptime(r[1], FMT) <= now()]
    for number, date, title, _ in sorted(rows, key=lambda r: datetime.datetime.strptime(r[1], FMT), reverse=True):
        csv.writer(out, delimiter=";", lineterminator="\n").writerow([date, number, title])
    return text(out.getvalue())


@route("/servizi/readnews.php")
def read_news(req):
    for number, date, title, body in read_rows("transit_news.csv"):
        if number == req.arg("numnews") and datetime.datetime.strptime(date, FMT) <= now():
            return text("<html><head><meta charset=\"utf-8\"><title>%s</title></head><body><h1>%s</h1><p>%s</p><p>%s</p>"
                        "</body></html>" % (escape(title), escape(title), date, escape(body)), ctype="text/html")
    return text("<html><body><p>Notizia non trovata</p></body></html>", 404, "text/html")


@route("/site/servizi/app/app_message.php")
def message(req):
    notices = sorted(current(read_rows("transit_notices.csv")), key=lambda r: datetime.datetime.strptime(r[0], FMT))
    return text(notices[-1][2] if notices else "")


@route("/servizi/app/stato_servizio_v2.php")
def service_status(req):
    return as_json({"stato": [{"evento": e, "categoria": c, "linee": l, "causa": k, "messaggio": m, "data": f}
                              for f, _, c, l, e, k, m in current(read_rows("transit_status.csv"))]})


@route("/site/servizi/app/app_biglietterie.php")
def ticket_offices(req):
    return as_json({"biglietterie": [{"nome": n, "orario": o, "lat": float(a), "lon": float(b)}
                                     for n, o, a, b in read_rows("transit_offices.csv")]})


@route("/site/servizi/app/app_ascensori.php")
def lifts(req):
    return as_json({"ascensori": [{"nome": n, "descrizione": d, "orario": o} for n, d, o in read_rows("transit_lifts.csv")]})


@route("/site/servizi/app/app_funicolari.php")
def funiculars(req):
    today, rows, line_names = now().date(), timetables(), names("lines.csv")
    result = []
    for line, description in read_rows("transit_funiculars.csv"):
        row = rows[line]
        result.append({"nome": line_names[line], "descrizione": description, "id": line,
                       "orario": "Oggi (%s): %s-%s, ogni %s minuti" % (day_type(today)[0], row[1], row[2], row[day_type(today)[1]])})
    return as_json({"funicolari": result})


@route("/servizi/orari_xml.php")
def timetable(req):
    try:
        day = datetime.date(int(req.arg("aa")), int(req.arg("mm")), int(req.arg("gg")))
    except (TypeError, ValueError):
        return text("data non valida", 400)
    variant = req.arg("variante")
    line = variant.rsplit("_", 1)[0] if variant else req.arg("linea")
    # the line page asks by the part of the id before "-" (NVB for NVB-00)
    line = next((l for l in names("lines.csv") if l.split("-")[0] == line), line)
    routes, row = variants(), timetables().get(line)
    if line not in names("lines.csv") or (variant and variant not in routes):
        return text("linea sconosciuta", 404)
    summer = (6, 15) <= (day.month, day.day) < (9, 15)
    xml = "<orari>\n  <giorno>%s</giorno>\n  <periodo>Orario %s</periodo>\n  <tipogiorno>%s</tipogiorno>\n" % (
        day.isoformat(), "estivo" if summer else "invernale", day_type(day)[0])
    if row:
        stop_names, times = names("stops.csv"), " ".join(hhmm(m) for m in departures(row, day))
        xml += "  <linea>\n    <targa>%s</targa>\n" % escape(line)
        for tag, v in (("trattaasc", line + "_1"), ("trattadisc", line + "_2")):
            if v in routes and variant in (None, v):
                xml += "    <%s>\n      <descrizione>%s</descrizione>\n      <partenze>%s</partenze>\n    </%s>\n" % (
                    tag, escape(stop_names[routes[v][0]] + " - " + stop_names[routes[v][-1]]), times, tag)
        xml += "  </linea>\n"
    return text('<?xml version="1.0" encoding="UTF-8"?>\n' + xml + "</orari>\n", ctype="text/xml")


def passengers(hour, pos, count, capacity):
    """On board: most at rush hours and halfway along the route."""
    rush = 1.0 if hour in (7, 8, 17, 18) else 0.6 if 9 <= hour < 17 else 0.3
    return round(capacity * rush * (1 - abs(2 * pos / (count - 1) - 1) / 2))


@route("/servizi/passaggi_xml.php")
def passages(req):
    code = req.arg("CodiceFermata")
    stop_names, line_names, rows, t = names("stops.csv"), names("lines.csv"), timetables(), now()
    if code not in stop_names:
        return text("fermata sconosciuta", 404)
    arrivals = []
    for variant, stops in variants().items():
        row = rows.get(variant.rsplit("_", 1)[0])
        if not row or code not in stops[:-1]:
            continue
        pos = stops.index(code)
        for day in (t.date() - datetime.timedelta(days=1), t.date()):
            for m in departures(row, day):
                start = datetime.datetime.combine(day, datetime.time()) + datetime.timedelta(minutes=m)
                at = start + datetime.timedelta(minutes=pos * int(row[6]))
                if t <= at <= t + datetime.timedelta(hours=1):
                    arrivals.append((at, start, row, stops, pos))
    xml = ""
    for at, start, row, stops, pos in sorted(arrivals, key=lambda a: a[0])[:10]:
        wait, load = int((at - t).total_seconds() // 60), passengers(at.hour, pos, len(stops), int(row[7]))
        xml += ("  <Previsione>\n    <Linea>%s</Linea>\n    <Destinazione>%s</Destinazione>\n    <Teorica>%s</Teorica>\n"
                "    <OraArrivo>%s</OraArrivo>\n    <PrevisioneArrivo>%s</PrevisioneArrivo>\n"
                "    <ConteggioPasseggeri>%d</ConteggioPasseggeri>\n    <AutobusPieno>%s</AutobusPieno>\n  </Previsione>\n") % (
            escape(line_names[row[0]]), escape(stop_names[stops[-1]]), str(start > t).lower(), at.strftime("%H:%M"),
            "%d min" % wait if wait else "In arrivo", load, str(load >= int(row[7])).lower())
    return text('<?xml version="1.0" encoding="UTF-8"?>\n<Previsioni>\n' + xml + "</Previsioni>\n", ctype="text/xml")


def picture(name):
    with open(os.path.join(DATA, name), "rb") as f:
        return 200, "image/jpeg", f.read()


# The on-demand bus's area maps: a placeholder picture per area, one solid shape in its colour.
for _area in ("quinto", "valbisagno", "pegli", "bolzaneto"):
    route("/uploads/drinbus-%s-map.jpg" % _area)(lambda req, n="drinbus-%s-map.jpg" % _area: picture(n))
