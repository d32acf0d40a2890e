/*
 * Holds the alias, a transaction code and a reporting period as one string. Gson sends them as
 * "codiceTransazione" and "periodo", and both are MAC parameters, with priorities 2 and 3.
 */
package it.evroza.xpay.Models.WebApi.Requests.BackOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiReportPaymailRequest extends ApiBaseRequest {

    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;

    @MacParameter(priority = 3)
    @SerializedName("periodo")
    private String interval;

    public ApiReportPaymailRequest(String alias, Date initialDate, Date endDate, String codTrans) {
        super(alias);
        // Gives "dd/MM/yyyy - dd/MM/yyyy", with zero-padded day and month in the default time
        // zone. Both dates must be non-null, or format throws.
        this.interval = new SimpleDateFormat("dd/MM/yyyy").format(initialDate) + " - " + new SimpleDateFormat("dd/MM/yyyy").format(endDate);
        this.codTrans = codTrans;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public String getInterval() {
        return interval;
    }
}
