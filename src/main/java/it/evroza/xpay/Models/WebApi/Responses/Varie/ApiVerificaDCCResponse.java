package it.evroza.xpay.Models.WebApi.Responses.Varie;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Utils.XPayLogger;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiVerificaDCCResponse extends ApiBaseResponse {
    /**
     * Importo della transazione in valuta Dcc.
     */
    @SerializedName("importoDCC")
    private long DCCamount;

    /**
     * Codice ISO 4217 associato alla valuta Dcc.
     */
    @SerializedName("divisaDCC")
    private int DCCcurrency;

    /**
     * Importo della transazione in valuta DCC gestito in decimali.
     */
    @SerializedName("importoDCCdecimali")
    private long DCCdecimalAmount;


    @SerializedName("markUpDec")
    private String decimalMarkUp;

    /**
     * Tasso di cambio da usare per l’esecuzione della transazione in valuta
     * DCC.
     */
    @SerializedName("tassoDiCambio")
    private String exchangeRate;

    /**
     * Scadenza del tasso di cambio nel formato yyyyMMddHHmmss. Usare questo
     * campo per cercare un aggiornamento del Markup quando viene lanciata
     * una richiesta oltre l’orario reportato in questo campo.
     */
    @SerializedName("scadenzaTassoDiCambio")
    private String exchangeRateExpires;

    /**
     * Markup usato per calcolare il tasso di cambio da usare per l’esecuzione
     * della transazione in valuta DCC.
     */
    @SerializedName("markUp")
    private String markUp;

    /**
     * Codice da utilizzare per la generazione dei messaggi xpay.
     */
    @SerializedName("ticket")
    private String ticket;

    public ApiVerificaDCCResponse(String requestId, String resultCode, String resultMessage, String timeStamp) {
        super(requestId, resultCode, resultMessage, timeStamp);
    }

    public long getDCCamount() {
        return DCCamount;
    }

    /**
     * The numeric ISO 4217 code is kept as an int, so leading zeros of the code are lost.
     */
    public int getDCCcurrency() {
        return DCCcurrency;
    }

    public long getDCCdecimalAmount() {
        return DCCdecimalAmount;
    }

    public String getDecimalMarkUp() {
        return decimalMarkUp;
    }

    public String getExchangeRate() {
        return exchangeRate;
    }

    /**
     * Parses scadenzaTassoDiCambio as 14 digits, yyyyMMddHHmmss, in the device's default time
     * zone. Returns null when the field is absent or unparseable. A parse failure is only logged.
     */
    public Date getExchangeRateExpires() {
        if (exchangeRateExpires != null) {
            // A new formatter is created on each call, because a SimpleDateFormat instance is not
            // safe to share between threads.
            DateFormat df = new SimpleDateFormat("yyyyMMddHHmmss");
            try {
                // SimpleDateFormat is lenient by default, so out-of-range parts roll over instead
                // of failing. For example, month 13 becomes January of the following year.
                return df.parse(exchangeRateExpires);
            } catch (ParseException e) {
                XPayLogger.logError(e.getMessage());
                return null;
            }
        }
        return null;
    }

    public String getMarkUp() {
        return markUp;
    }

    public String getTicket() {
        return ticket;
    }
}
