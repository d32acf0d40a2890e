package it.evroza.xpay.Utils.BackOffice;

/**
 * Values of the "canale" and "stato" filters of the orders report, sent as their names.
 */
public class ReportOrdiniUtils {

    public enum Channel {
        TUTTI, ECOMMERCE, MOTO
    }

    public enum Status {
        AUTORIZZATO, NEGATO, CONTABILIZZATO, STORNATO, ANNULLATO
    }
}
