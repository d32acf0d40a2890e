"""Ticketing service (billing): the ticket catalogue, its images and the purchase of tickets.

GET /ticket/<language> lists the catalogue of stubs/data/ticketing_*.csv; POST /ticket/buy issues a
ticket only for a coupon, card nonce or Google Pay token that a test's own call has made good
(/_stub/ticketing/accept?coupon=|nonce=|token=), each good for one purchase; else it answers
{"errore": ...} with a 4xx status.
"""
import json
import struct
import time
import zlib

from standin import route, as_json, read_rows

HOST = "https://ticketing.transit.example"
TICKETS = {r[0]: r for r in read_rows("ticketing_tickets.csv")}
TEXTS = {(r[0], r[1]): r[2:] for r in read_rows("ticketing_texts.csv")}
GOOD = {"coupon": set(), "nonce": set(), "token": set()}
USED = set()


def png(colour):
    """A 48x32 PNG of one solid colour."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes.fromhex(colour) * 48) * 32
    return (b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 48, 32, 8, 2, 0, 0, 0))
            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b""))


def catalogue(lang):
    def listing(req):
        return as_json({"availableTickets": [{
            "ticketType": t, "ticketTitle": TEXTS[t, lang][0], "ticketDescription": TEXTS[t, lang][1],
            "exceedMessage": TEXTS[t, lang][2],
            "imageUrl": HOST + "/ticket/img/" + t + ".png", "ticketCost": float(cost),
            "ticketDurationMinutes": int(minutes), "paxPerTicket": int(pax), "maxTickets": int(most)}
            for t, cost, minutes, pax, most, _ in TICKETS.values()]})
    return listing


for _lang in {lang for _, lang in TEXTS}:
    route("/ticket/" + _lang)(catalogue(_lang))
for _t, *_rest in TICKETS.values():
    route("/ticket/img/" + _t + ".png")(lambda req, c=_rest[-1]: (200, "image/png", png(c)))


def payment(body):
    """The kind and value of the payment a purchase names; for Google Pay, the token in its data."""
    for kind, field in (("coupon", "coupon"), ("nonce", "nonce"), ("token", "googlePayNonce")):
        if body.get(field):
            value = body[field]
            if kind == "token":
                try:
                    value = json.loads(value)["paymentMethodData"]["tokenizationData"]["token"]
                except (ValueError, KeyError, TypeError):
                    pass
            return kind, value
    return None, None


@route("/ticket/buy")
def buy(req):
    body = req.json() or {}
    ticket = TICKETS.get(body.get("ticketType"))
    if ticket is None:
        return as_json({"errore": "Tipo di biglietto sconosciuto."}, 404)
    amount = body.get("ticketAmount")
    if not isinstance(amount, int) or not 1 <= amount <= int(ticket[4]):
        return as_json({"errore": "Quantità non valida: da 1 a %s biglietti." % ticket[4]}, 400)
    code = body.get("transactionCode")
    if not code or code in USED:
        return as_json({"errore": "Codice di transazione mancante o già usato."}, 400)
    kind, value = payment(body)
    if value not in GOOD.get(kind, ()):
        return as_json({"errore": "Coupon non valido." if kind == "coupon" else "Pagamento non riuscito."}, 402)
    GOOD[kind].discard(value)
    USED.add(code)
    now = int(time.time())
    return as_json({"ticket": {"ticketCode": "%s%d%04d" % (ticket[0], now, len(USED)), "issuedAt": now,
                               "validUntil": now + int(ticket[2]) * 60, "pax": amount * int(ticket[3])}})


@route("/_stub/ticketing/accept")
def accept(req):
    """Test control: makes a coupon, card nonce or Google Pay token good for one purchase."""
    for kind in GOOD:
        if req.arg(kind):
            GOOD[kind].add(req.arg(kind))
    return as_json({k: sorted(v) for k, v in GOOD.items()})
