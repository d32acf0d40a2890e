"""Stand-in for the payment gateway's other calls (library it.evroza.xpay, besides the card form):
the payment pages (front office) and their result, back office, blacklist and CF/PAN checks,
contracts, synchronous payments, DCC and Google Pay.

Each JSON call is checked and answered with gateway.py's MAC helpers. Billing: every payment (and a
contract made from a POS payment) is declined unless a test's own call set the next one to be
accepted (/_stub/gateway/mode?set=accept); orders, pay-mail links, contracts and tax code to card
associations exist only as these calls make them, so reports start empty. An accepted call that
carries a tax code (codiceFiscale) and a card (pan), in its fields or its parametriAggiuntivi,
associates the two.
"""
import html
import time
import urllib.parse
import uuid

from standin import route, text, as_json, read_rows
from standin.gateway import API, mac_of, mac_ok, answer, take_mode, declined, bad_mac, card_error

PAGE = "/ecomm/ecomm/DispatcherServlet"
DCC = read_rows("gateway_calls_dcc.csv")
orders = {}     # (apiKey, codiceTransazione) -> order row (strings)
results = {}    # (alias, codTrans) -> result of a payment page
paymails = []   # pay-mail links made
blacklist = {}  # apiKey -> set of PANs
cf_pan = set()  # (apiKey, codiceFiscale, pan): made by accepted calls that carry both
contracts = {}  # (apiKey, numeroContratto) -> contract
tickets = {}    # DCC ticket -> (expiry, request)


def call(path, names):
    """Registers a JSON call whose request MAC covers apiKey, names, timeStamp."""
    def register(fn):
        def handle(req):
            body = req.json() or {}
            return as_json(fn(body) if mac_ok(body, names) else bad_mac())
        return route(API + path)(handle)
    return register


def ko(code, message):
    return answer({}, error=(code, message))


def mask(pan):
    return pan[:6] + "*" * (len(pan) - 10) + pan[-4:] if len(pan) > 10 else pan


def now(fmt):
    return time.strftime(fmt)


def associate(body):
    """Records the tax code and card that an accepted call carries, in its fields or extra ones."""
    extra = body.get("parametriAggiuntivi") or {}
    cf, pan = body.get("codiceFiscale") or extra.get("codiceFiscale"), body.get("pan") or extra.get("pan")
    if cf and pan:
        cf_pan.add((body.get("apiKey"), cf, str(pan)))


def authorise(body, canale):
    """A payment: card checked, then declined unless accepted; an accepted one becomes an order."""
    accepted = take_mode() == "accept"  # an accept is for this payment only, even if it fails its checks
    err = card_error(body) if "pan" in body else None
    if err:
        return None, ko(*err)
    if not accepted:
        return None, declined()
    associate(body)
    order = {"codiceTransazione": str(body.get("codiceTransazione")), "importo": str(body.get("importo")),
             "divisa": str(body.get("divisa")), "stato": "AUTORIZZATO", "canale": canale, "data": now("%d/%m/%Y"),
             "codiceAutorizzazione": uuid.uuid4().hex[:6].upper()}
    orders[(body.get("apiKey"), order["codiceTransazione"])] = order
    fields = {"codiceAutorizzazione": order["codiceAutorizzazione"], "data": order["data"], "ora": now("%H.%M.%S"),
              "brand": "VISA" if str(body.get("pan", "4")).startswith("4") else "MASTERCARD",
              "tipoTransazione": canale, "tipoProdotto": "CREDITO", "nazione": "ITA"}
    return order, answer(fields)


for _path, _canale in (("/paga/pagaSSL", "ECOMMERCE"), ("/paga/pagaMOTO", "MOTO"), ("/paga/googlePay", "ECOMMERCE")):
    call(_path, ["codiceTransazione", "divisa", "importo"])(lambda body, c=_canale: authorise(body, c)[1])


@call("/paga/pagaMPI", ["codiceTransazione", "divisa", "importo"])
def paga_mpi(body):
    order, out = authorise(body, "ECOMMERCE")
    if order:
        out = answer({"codiceAutorizzazione": order["codiceAutorizzazione"], "importo": body.get("importo"),
                      "divisa": body.get("divisa"), "codiceTransazione": order["codiceTransazione"],
                      "data": now("%d/%m/%Y %H.%M.%S"), "eci": "05", "xid": uuid.uuid4().hex,
                      "cavv": uuid.uuid4().hex, "tipoTransazione": "3DS"})
    return out


@call("/etc/verificaDCC", ["codiceTransazione", "divisa", "importo"])
def verifica_dcc(body):
    row = next((r for r in DCC if str(body.get("pan") or "").startswith(r[0])), None)
    if row is None:
        return ko("DCC", "Carta non idonea al DCC")
    ticket, expiry = uuid.uuid4().hex, time.localtime(time.time() + 1800)
    tickets[ticket] = (time.mktime(expiry), body)
    rate = float(row[2]) * (1 + float(row[3]) / 100)
    amount = round(int(body.get("importo") or 0) * rate)
    return answer({"ticket": ticket, "divisaDCC": int(row[1]), "importoDCC": amount, "importoDCCdecimali": amount,
                   "tassoDiCambio": "%.4f" % rate, "markUp": row[3], "markUpDec": "2",
                   "scadenzaTassoDiCambio": time.strftime("%Y%m%d%H%M%S", expiry)})


@call("/etc/pagaDCC", ["codiceTransazione", "divisa", "importo", "ticket"])
def paga_dcc(body):
    expiry, checked = tickets.get(body.get("ticket"), (0, {}))
    if expiry < time.time() or checked.get("pan") != body.get("pan"):
        return ko("DCC", "Ticket DCC non valido o scaduto")
    return authorise(body, "ECOMMERCE")[1]


def order_of(body):
    return orders.get((body.get("apiKey"), body.get("codiceTransazione")))


def move(body, allowed, state):
    order = order_of(body)
    if order is None:
        return ko("ORD", "Ordine non trovato")
    if order["stato"] not in allowed or int(body.get("importo") or 0) > int(order["importo"]):
        return ko("ORD", "Operazione non consentita sull'ordine")
    order["stato"] = state
    return answer({})


call("/bo/contabilizza", ["codiceTransazione", "divisa", "importo"])(
    lambda body: move(body, ("AUTORIZZATO",), "CONTABILIZZATO"))
call("/bo/storna", ["codiceTransazione", "divisa", "importo"])(
    lambda body: move(body, ("AUTORIZZATO", "CONTABILIZZATO"), "STORNATO"))


def in_period(day, period):
    """day dd/mm/yyyy within "dd/mm/yyyy - dd/mm/yyyy" (no period: any day)."""
    parts = [p.strip() for p in (period or "").split(" - ")]
    key = lambda d: d[6:] + d[3:5] + d[:2]
    return len(parts) != 2 or key(parts[0]) <= key(day) <= key(parts[1])


@call("/bo/reportOrdini", ["codiceTransazione", "periodo", "canale"])
def report_ordini(body):
    rows = [o for (k, t), o in orders.items() if k == body.get("apiKey")
            and body.get("codiceTransazione") in (None, "", t) and in_period(o["data"], body.get("periodo"))
            and body.get("canale") in (None, "TUTTI", o["canale"]) and o["stato"] in (body.get("stato") or [o["stato"]])]
    return answer({"report": rows})


@call("/bo/situazioneOrdine", ["codiceTransazione"])
def situazione_ordine(body):
    order = order_of(body)
    return answer({"report": [order]}) if order else ko("ORD", "Ordine non trovato")


@call("/bo/richiestaPayMail", ["codiceTransazione", "importo"])
def richiesta_paymail(body):
    """A link to the payment page for the buyer; making it pays nothing."""
    page = {"alias": body.get("apiKey"), "importo": body.get("importo"), "divisa": "EUR",
            "codTrans": body.get("codiceTransazione"), "url": body.get("url") or ""}
    page["mac"] = mac_of(page, ["codTrans", "divisa", "importo"])
    url = "https://ecommerce.payments.example" + PAGE + "?" + urllib.parse.urlencode(page)
    paymails.append({"apiKey": body.get("apiKey"), "codiceTransazione": str(page["codTrans"]),
                     "importo": str(page["importo"]), "data": now("%d/%m/%Y"), "url": url})
    return answer({"url": url})


@call("/bo/ReportPayMail", ["codiceTransazione", "periodo"])
def report_paymail(body):
    rows = [{k: v for k, v in p.items() if k != "apiKey"} for p in paymails if p["apiKey"] == body.get("apiKey")
            and body.get("codiceTransazione") in (None, "", p["codiceTransazione"])
            and in_period(p["data"], body.get("periodo"))]
    return answer({"report": rows})


@call("/blacklist/aggiungi", ["pan"])
def aggiungi_blacklist(body):
    blacklist.setdefault(body.get("apiKey"), set()).add(str(body.get("pan")))
    return answer({})


@call("/blacklist/controlla", ["pan"])
def controlla_blacklist(body):
    return answer({"presente": str(body.get("pan")) in blacklist.get(body.get("apiKey"), ())})


@call("/blacklist/rimuovi", ["pan"])
def rimuovi_blacklist(body):
    pans = blacklist.get(body.get("apiKey"), set())
    if str(body.get("pan")) not in pans:
        return ko("BL", "Carta non presente in blacklist")
    pans.discard(str(body.get("pan")))
    return answer({})


@call("/blacklist/reportBlackList", [])
def report_blacklist(body):
    return answer({"report": sorted(mask(p) for p in blacklist.get(body.get("apiKey"), ()))})


@call("/cfpan/controllaEsistenza", ["codiceFiscale", "pan"])
def controlla_cfpan(body):
    return answer({"presente": (body.get("apiKey"), body.get("codiceFiscale"), body.get("pan")) in cf_pan})


@call("/cfpan/reportAssociazioni", ["codiceFiscale"])
def report_cfpan(body):
    return answer({"report": sorted(mask(p) for k, cf, p in cf_pan
                                    if (k, cf) == (body.get("apiKey"), body.get("codiceFiscale")))})


@call("/cfpan/rimuovi", ["codiceFiscale", "pan"])
def rimuovi_cfpan(body):
    key = (body.get("apiKey"), body.get("codiceFiscale"), body.get("pan"))
    if key not in cf_pan:
        return ko("CF", "Associazione non trovata")
    cf_pan.discard(key)
    return answer({})


@call("/contratti/creazioneDaPosFisico", ["numeroContratto", "codiceGruppo", "codiceFiscale"])
def crea_contratto(body):
    """A contract made from a payment at a shop's POS: billing, so refused unless accepted."""
    if take_mode() != "accept":
        return ko("CON", "Nessun pagamento POS da cui creare il contratto")
    associate(body)
    contracts[(body.get("apiKey"), body.get("numeroContratto"))] = {
        "numeroMerchant": body.get("apiKey"), "numeroContratto": body.get("numeroContratto"),
        "codiceGruppo": body.get("codiceGruppo"), "codiceFiscale": body.get("codiceFiscale"),
        "dataAttivazione": now("%d/%m/%Y"), "tipoCarta": "CREDITO", "statoPrimoPag": "OK", "attivo": True}
    return answer({})


def contract_call(path, fn):
    def handle(body):
        contract = contracts.get((body.get("apiKey"), body.get("numeroContratto")))
        return fn(body, contract) if contract else ko("CON", "Contratto non trovato")
    call(path, ["numeroContratto"])(handle)


def enable(contract, on):
    contract["attivo"] = on
    return answer({})


contract_call("/contratti/abilitaContratto", lambda body, c: enable(c, True))
contract_call("/contratti/disabilitaContratto", lambda body, c: enable(c, False))
def cancel(body, contract):
    del contracts[(body.get("apiKey"), body.get("numeroContratto"))]
    return answer({})


contract_call("/contratti/cancellaContratto", cancel)
contract_call("/contratti/dettagliContratto", lambda body, c: answer({"contratti": [c]}))


@call("/contratti/queryContratti", ["codiceFiscale"])
def query_contratti(body):
    found = [{k: c[k] for k in ("numeroMerchant", "numeroContratto", "codiceGruppo")}
             for (k, n), c in contracts.items() if k == body.get("apiKey")
             and body.get("codiceFiscale") in (None, "", c["codiceFiscale"])]
    return answer({"contratti": found})


@call("/sdkmobile/paymentSdkResult", ["codiceTransazione"])
def payment_result(body):
    result = results.get((body.get("apiKey"), body.get("codiceTransazione")))
    return answer({"pagamento": result}) if result else ko("PAG", "Pagamento non trovato")


@route(PAGE)
def payment_page(req):
    """The payment page (QP names, or the terminal page's upper-case ones): a card form; its
    submission sends the browser on to url (url_back on cancel) with the result and its MAC."""
    a = {k: v[-1] for k, v in list(req.query.items()) + list(req.form().items())}
    xp = "TERMINAL_ID" in a
    if xp:
        ok = a.get("MAC") == mac_of(a, ["TERMINAL_ID", "TRANSACTION_ID", "CURRENCY", "AMOUNT"])
        p = {"alias": a.get("TERMINAL_ID"), "codTrans": a.get("TRANSACTION_ID"), "importo": a.get("AMOUNT"),
             "divisa": a.get("CURRENCY"), "url": a.get("URL"), "url_back": a.get("URL_BACK")}
    else:
        ok = a.get("mac") == mac_of(a, ["codTrans", "divisa", "importo"])
        p = {k: a.get(k) for k in ("alias", "codTrans", "importo", "divisa", "url", "url_back")}
    if not ok:
        return text("<html><body><p>Errore: MAC non valido</p></body></html>", ctype="text/html")
    if "esito" not in a and "pan" not in a:
        hidden = "".join('<input type="hidden" name="%s" value="%s"/>' % (html.escape(k), html.escape(v))
                         for k, v in a.items())
        return text('<html><body><form method="post" action="%s">%s<input name="pan"/><input name="scadenza"/>'
                    '<input name="cvv"/><input type="submit" value="Paga"/></form><form method="post" action="%s">%s'
                    '<input type="hidden" name="esito" value="ANNULLO"/><input type="submit" value="Annulla"/>'
                    '</form></body></html>' % (PAGE, hidden, PAGE, hidden), ctype="text/html")
    cancelled = a.get("esito") == "ANNULLO"
    paid = None if cancelled else authorise(dict(a, apiKey=p["alias"], codiceTransazione=p["codTrans"],
                                                  importo=p["importo"], divisa=p["divisa"]), "ECOMMERCE")[0]
    r = {"alias": p["alias"], "codTrans": p["codTrans"], "importo": p["importo"], "divisa": p["divisa"],
         "esito": "ANNULLO" if cancelled else "OK" if paid else "KO", "data": now("%Y%m%d"),
         "orario": now("%H%M%S"), "codAut": paid["codiceAutorizzazione"] if paid else "", "brand": "VISA"}
    r["mac"] = mac_of(r, ["codTrans", "esito", "importo", "divisa"] + ([] if xp else ["data", "orario", "codAut"]))
    results[(p["alias"], p["codTrans"])] = r
    back = html.escape(((p["url_back"] if cancelled else p["url"]) or "") + "?" + urllib.parse.urlencode(r))
    return text('<html><head><meta http-equiv="refresh" content="0;url=%s"/></head>'
                '<body><a href="%s">Continua</a></body></html>' % (back, back), ctype="text/html")
