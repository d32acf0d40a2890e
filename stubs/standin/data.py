"""The network's data set for DataImporter: the data version and the three CSV files."""
from standin import route, text, read_rows

BASE = "/servizi/app/dati/"


def csv(name):
    return text("\n".join(";".join(r) for r in read_rows(name)) + "\n")


@route(BASE + "app_version.php")
def version(req):
    return text(read_rows("version.txt")[0][0])


@route(BASE + "app_lines.php")
def lines(req):
    return csv("lines.csv")


@route(BASE + "app_stops.php")
def stops(req):
    return csv("stops.csv")


@route(BASE + "app_lines_stops.php")
def lines_stops(req):
    return csv("lines_stops.csv")
