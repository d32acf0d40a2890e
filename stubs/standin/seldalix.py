"""SeldaLix card service: the registry of cards and holders (stubs/data/seldalix_cards.csv), the
renewals each subscription offers (seldalix_renewals.csv) and the device each card is bound to,
kept in memory.

POST /servizi/controlla-sm-app.php checks a card number (400 when malformed or unknown);
/servizi/app/registra_seldalix.php binds a card to a device by number and holder, or by number, chip
UID and fiscal code (404 when they match no card, 409 when bound to another device and
force_update is false); verifica_registrazione_seldalix.php and deregistra_seldalix.php answer 404
for a card not bound to the asking device; controlla-rinnovo-app.php lists the renewals (404 unknown
or not bound, 405 none offered or one already paid). /servizi/app/rinnova_seldalix.php is billing:
it renews only when a test's own call has made the next payment good (/_stub/seldalix/accept);
otherwise it answers {"errore": ...} with status 402.
"""
import base64
import struct
import zlib
from datetime import date, datetime, timedelta

from standin import route, as_json, read_rows

CARDS = {r[0]: r for r in read_rows("seldalix_cards.csv")}
RENEWALS = read_rows("seldalix_renewals.csv")
BOUND = {}     # card number -> device id
NEXT = {}      # card number -> (first day, last day) of a paid renewal
USED = set()   # transaction codes
state = {"accept": 0}


def png(colour):
    """A 24x32 PNG of one solid colour, Base64 encoded."""
    def chunk(kind, data):
        return struct.pack(">I", len(data)) + kind + data + struct.pack(">I", zlib.crc32(kind + data))
    rows = (b"\0" + bytes.fromhex(colour) * 24) * 32
    return base64.b64encode(b"\x89PNG\r\n\x1a\n" + chunk(b"IHDR", struct.pack(">IIBBBBB", 24, 32, 8, 2, 0, 0, 0))
                            + chunk(b"IDAT", zlib.compress(rows)) + chunk(b"IEND", b"")).decode()


def day(text, fmt="%d-%m-%Y"):
    return datetime.strptime(text, fmt).date()


def same(a, b):
    return (a or "").strip().lower() == (b or "").strip().lower()


def card_answer(card, photo=True):
    out = {"codSm": card[0], "nome": card[2], "cognome": card[3], "abbonamento": card[5],
           "validita": card[6], "scadenza": card[7]}
    if photo:
        out["foto"] = png(card[8]) if card[8] else ""
    if card[0] in NEXT:
        out["prossimoInizio"], out["prossimoFine"] = (d.strftime("%d-%m-%Y") for d in NEXT[card[0]])
    return out


def bound_card(body, number_field="codSm"):
    """The card the body names by number and holder, when it is bound to the asking device."""
    card = CARDS.get(body.get(number_field))
    if (card and body.get("deviceid") and BOUND.get(card[0]) == body["deviceid"]
            and same(body.get("nome"), card[2]) and same(body.get("cognome"), card[3])):
        return card
    return None


@route("/servizi/controlla-sm-app.php")
def check(req):
    if req.method != "POST":
        return as_json({"errore": "Metodo non consentito."}, 405)
    card = CARDS.get((req.json() or {}).get("codSm"))
    if card is None:
        return as_json({"errore": "Tessera non valida."}, 400)
    return as_json({"abbonamento": card[5], "validita": card[6]})


@route("/servizi/app/registra_seldalix.php")
def register(req):
    body = req.json() or {}
    card = CARDS.get(body.get("codSm"))
    if not body.get("deviceid") or not body.get("cf"):
        return as_json({"errore": "Dati mancanti."}, 400)
    if card is None or not same(body["cf"], card[4]) or not (
            same(body.get("codSn"), card[1]) if "codSn" in body
            else same(body.get("nome"), card[2]) and same(body.get("cognome"), card[3])):
        return as_json({"errore": "Tessera sconosciuta."}, 404)
    if BOUND.get(card[0], body["deviceid"]) != body["deviceid"] and body.get("force_update") is not True:
        return as_json({"errore": "Tessera registrata su un altro dispositivo."}, 409)
    BOUND[card[0]] = body["deviceid"]
    return as_json(card_answer(card))


@route("/servizi/app/verifica_registrazione_seldalix.php")
def verify(req):
    card = bound_card(req.json() or {})
    if card is None:
        return as_json({"errore": "Tessera non associata a questo dispositivo."}, 404)
    return as_json(card_answer(card, photo=False))


@route("/servizi/app/deregistra_seldalix.php")
def deregister(req):
    card = bound_card(req.json() or {})
    if card is None:
        return as_json({"errore": "Tessera non associata a questo dispositivo."}, 404)
    del BOUND[card[0]]
    return as_json({"codSm": card[0]})


def offered(card):
    return [r for r in RENEWALS if r[0] == card[5]]


@route("/servizi/app/controlla-rinnovo-app.php")
def renewals(req):
    card = bound_card(req.json() or {}, "seldalix")
    if card is None:
        return as_json({"errore": "Tessera non trovata."}, 404)
    if not offered(card) or card[0] in NEXT:
        return as_json({"errore": "Abbonamento non rinnovabile."}, 405)
    return as_json({"rinnovi": [{"prodotto": int(r[1]), "tipo": r[2], "desc": r[3], "prezzo": int(r[4])}
                                for r in offered(card)]})


@route("/servizi/app/rinnova_seldalix.php")
def renew(req):
    body = req.json() or {}
    card = CARDS.get(body.get("cardNumber"))
    if card is None or BOUND.get(card[0]) != body.get("deviceId") or card[0] in NEXT:
        return as_json({"errore": "Tessera non rinnovabile da questo dispositivo."}, 404)
    product = next((r for r in offered(card) if str(body.get("renewType")) == r[1]), None)
    if product is None or body.get("renewAmount") != int(product[4]):
        return as_json({"errore": "Rinnovo o importo non valido."}, 400)
    try:
        start = day(body.get("startValidity") or "", "%Y-%m-%d")
    except ValueError:
        start = None
    latest = max(day(card[6]), date.today()) + timedelta(days=31)
    if start is None or not date.today() < start <= latest:
        return as_json({"errore": "Data di inizio non valida."}, 400)
    code = body.get("transactionCode")
    if not code or code in USED:
        return as_json({"errore": "Codice di transazione mancante o già usato."}, 400)
    if not (body.get("nonce") or body.get("googlePayNonce")) or state["accept"] < 1:
        return as_json({"errore": "Pagamento non riuscito."}, 402)
    state["accept"] -= 1
    USED.add(code)
    months = int(product[5])
    y, m = divmod(start.month - 1 + months, 12)
    NEXT[card[0]] = (start, start.replace(year=start.year + y, month=m + 1, day=min(start.day, 28)) - timedelta(days=1))
    return as_json({"codSm": card[0], "transactionCode": code, "prossimoInizio": NEXT[card[0]][0].isoformat(),
                    "prossimoFine": NEXT[card[0]][1].isoformat()})


@route("/_stub/seldalix/accept")
def accept(req):
    """Test control: makes the next renewal payment good, once."""
    state["accept"] += 1
    return as_json(state)
