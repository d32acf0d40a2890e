"""Stand-in for the card payment gateway that the bundled payment library (it.evroza.xpay) calls.

The library posts JSON to BASE_DOMAIN + "/ecomm/api" + uri; only the path reaches this server.
Every request carries a MAC: SHA-1 (lowercase hex) of "name=value" pairs in the order the call
fixes, followed by the merchant's secret key (setting: env XPAY_SECRET_KEY). Every answer is MAC'd
the same way over esito, idOperazione, the call's own fields and timeStamp.

Billing: a payment is declined unless a test's own call sets the next one to be accepted or to ask
for 3-D Secure first: /_stub/gateway/mode?set=accept|3ds|decline (used once, then back to decline).
"""
import hashlib
import html
import os
import time
import urllib.parse
import uuid

from standin import route, text, as_json

SECRET = os.environ.get("XPAY_SECRET_KEY", "stand-in-secret")
API = "/ecomm/api"
PAGE_3DS = "/ecomm/3ds/autenticazione"

state = {"mode": "decline"}
pending = {}   # idOperazione waiting for 3-D Secure -> (request, urlRisposta)


def mac_of(values, names, key=None):
    """The MAC of values (a dict) over names, in order. A name ending in '?' is left out when its
    value is missing; any other missing value counts as empty."""
    msg = ""
    for name in names:
        v = values.get(name.rstrip("?"))
        if v is None and name.endswith("?"):
            continue
        v = "" if v is None else str(v).lower() if isinstance(v, bool) else str(v)
        msg += name.rstrip("?") + "=" + v
    msg += SECRET if key is None else key
    return hashlib.sha1(msg.encode("iso-8859-15")).hexdigest()


def mac_ok(body, names):
    """True when the request body's "mac" matches its fields apiKey, names..., timeStamp."""
    return body.get("mac") == mac_of(body, ["apiKey"] + list(names) + ["timeStamp"])


def answer(fields, names=(), error=None):
    """A MAC'd answer: esito OK (KO with an error {codice, messaggio}) plus fields, its MAC taken
    over esito, idOperazione, names (the fields in the MAC, '?' when left out if missing), timeStamp."""
    out = {"esito": "KO" if error else "OK", "idOperazione": str(uuid.uuid4().int % 10 ** 10),
           "timeStamp": str(int(time.time() * 1000))}
    out.update(fields)
    if error:
        out["errore"] = {"codice": error[0], "messaggio": error[1]}
    out["mac"] = mac_of(out, ["esito", "idOperazione"] + list(names) + ["timeStamp"])
    return out


def take_mode():
    """The mode for the payment in hand; the next one is declined again."""
    mode, state["mode"] = state["mode"], "decline"
    return mode


def bad_mac():
    return answer({}, error=("3", "MAC della richiesta non valido"))


def declined():
    return answer({}, error=("KO", "Pagamento rifiutato"))


def card_error(body):
    """None if the card can pay, else the error: Luhn PAN, expiry (yyyyMM) not past, CVV."""
    pan, exp, cvv = str(body.get("pan") or ""), str(body.get("scadenza") or ""), str(body.get("cvv") or "")
    digits = [int(c) for c in reversed(pan)] if pan.isdigit() else []
    luhn = sum(d if i % 2 == 0 else (d * 2 - 9 if d > 4 else d * 2) for i, d in enumerate(digits))
    if not digits or luhn % 10 or not 12 <= len(pan) <= 19:
        return "20", "Numero di carta non valido"
    if len(exp) != 6 or not exp.isdigit() or exp < time.strftime("%Y%m"):
        return "21", "Scadenza non valida"
    if not cvv.isdigit() or not 3 <= len(cvv) <= 4:
        return "22", "CVV non valido"
    return None


def nonce_answer():
    nonce = uuid.uuid4().hex
    return answer({"xpayNonce": nonce}, ["xpayNonce?"])


@route(API + "/hostedPayments/creaNonce")
def crea_nonce(req):
    body = req.json() or {}
    mode = take_mode()  # an accept is for this payment only, even if it fails its checks
    if not mac_ok(body, ["codiceTransazione", "divisa", "importo"]):
        return as_json(bad_mac())
    err = card_error(body)
    if err:
        return as_json(answer({}, error=err))
    if mode == "accept":
        return as_json(nonce_answer())
    if mode == "3ds":
        out = answer({})
        pending[out["idOperazione"]] = (body, body.get("urlRisposta") or "")
        page = ('<html><body><p>Autenticazione 3-D Secure</p><form method="post" action="%s">'
                '<input type="hidden" name="idOperazione" value="%s"/><input type="submit" value="Conferma"/>'
                '</form></body></html>') % (PAGE_3DS, html.escape(out["idOperazione"]))
        out["html"] = page  # not in the MAC
        return as_json(out)
    return as_json(declined())


@route(PAGE_3DS)
def autenticazione(req):
    """The cardholder confirms: the page sends the browser back to urlRisposta with the nonce and its
    MAC in the query."""
    body, url = pending.pop(req.arg("idOperazione") or "", (None, None))
    if body is None:
        return 404, "text/plain", "operazione sconosciuta"
    back = html.escape(url + "?" + urllib.parse.urlencode(nonce_answer()))
    return text('<html><head><meta http-equiv="refresh" content="0;url=%s"/></head>'
                '<body><a href="%s">Continua</a></body></html>' % (back, back), ctype="text/html")


@route("/_stub/gateway/mode")
def set_mode(req):
    mode = req.arg("set", "decline")
    if mode not in ("accept", "3ds", "decline"):
        return text("modo sconosciuto", status=400)
    state["mode"] = mode
    return text(mode)
