/*
 * Carries a payment reply mapped from JSON, with its authorization code, card brand, convention
 * code, date, time, nation, region, product type and ppo. These sit on top of the status, error
 * and operation values passed to the base class. The constructor sets only those base values; the
 * rest arrive through the JSON keys named in the annotations. Only the date is converted when
 * read.
 */
package it.evroza.xpay.Models.WebApi.Responses.GooglePay;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;
import it.evroza.xpay.Utils.XPayLogger;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiGooglePayResponse extends ApiBaseResponse {
    //region members
    @SerializedName("codiceAutorizzazione")
    private String authorizationCode;

    @SerializedName("brand")
    private String brand;

    @SerializedName("codiceConvenzione")
    private String conventionCode;

    @SerializedName("data")
    private String date;

    @SerializedName("nazione")
    private String nation;

    @SerializedName("ppo")
    private String ppo;

    @SerializedName("tipoProdotto")
    private String productType;

    @SerializedName("regione")
    private String region;

    @SerializedName("ora")
    private String time;
    //endregion

    //region constructor
    public ApiGooglePayResponse(String statusCode, String errorCode, String errorMessage, String operationId) {
        super(statusCode, errorCode, errorMessage, operationId);
    }
    //endregion

    //region properties
    public String getAuthorizationCode() { return authorizationCode; }

    public String getBrand() { return brand; }

    public String getConventionCode() { return conventionCode; }

    /**
     * Reads the raw string as day/month/four-digit year, then hours, minutes and seconds joined by
     * dots. A missing value returns null. An unparsable value is logged and also returns null, so
     * callers cannot tell the two cases apart. A new formatter is built on each call, so no
     * SimpleDateFormat instance is shared.
     */
    public Date getDate() {
        if (date != null) {
            try {
                return new SimpleDateFormat("dd/MM/yyyy HH.mm.ss").parse(date);
            } catch (ParseException pe) {
                XPayLogger.logError(pe.getMessage());
                return null;
            }
        } else
            return null;
    }

    public String getNation() { return nation; }

    public String getPpo() { return ppo; }

    public String getProductType() { return productType; }

    public String getRegion() { return region; }

    public String getTime() { return time; }
    //endregion
}
