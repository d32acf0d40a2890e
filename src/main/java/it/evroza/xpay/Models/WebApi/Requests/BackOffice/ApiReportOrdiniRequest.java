/*
 * ApiReportOrdiniRequest is the report request body. It turns a date range, a channel and status
 * values into the strings that are sent. Period, channel and transaction code are MAC parameters,
 * while the status list is sent without being part of the MAC.
 */
package it.evroza.xpay.Models.WebApi.Requests.BackOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Requests.ApiBaseRequest;
import it.evroza.xpay.Utils.BackOffice.ReportOrdiniUtils;
import it.evroza.xpay.WebApi.Annotations.MacParameter;

import java.text.SimpleDateFormat;
import java.util.Date;

public class ApiReportOrdiniRequest extends ApiBaseRequest {

    @MacParameter(priority = 3)
    @SerializedName("periodo")
    private String interval;

    /**
     * Stored as channel.toString(), so a null channel throws in the constructor.
     */
    @MacParameter(priority = 4)
    @SerializedName("canale")
    private String channel;

    @SerializedName("stato")
    private String[] statuses;

    /**
     * This field has MAC priority 2 although it is declared after period and channel, which have
     * priorities 3 and 4.
     */
    @MacParameter(priority = 2)
    @SerializedName("codiceTransazione")
    private String codTrans;


    public ApiReportOrdiniRequest(String alias, Date initialDate, Date endDate, ReportOrdiniUtils.Channel channel, ReportOrdiniUtils.Status[] statuses, String codTrans) {
        super(alias);

        // Both dates use the default time zone, and the period has the form "dd/MM/yyyy -
        // dd/MM/yyyy". Null dates make format throw.
        this.interval = new SimpleDateFormat("dd/MM/yyyy").format(initialDate)+" - "+new SimpleDateFormat("dd/MM/yyyy").format(endDate);
        this.channel = channel.toString();
        this.statuses = convertStatuses(statuses);
        this.codTrans = codTrans;
    }

    /**
     * The output has one string per status, in the same order. An empty array gives an empty
     * array, and a null array throws.
     */
    private String[] convertStatuses(ReportOrdiniUtils.Status[] statuses) {
        String[] output = new String[statuses.length];
        for (int i = 0; i < statuses.length; i++) {
            output[i] = statuses[i].toString();
        }
        return output;
    }

    public String getChannel() {
        return channel;
    }

    public String getCodTrans() {
        return codTrans;
    }

    public String getInterval() {
        return interval;
    }

    public String[] getStatuses() {
        return statuses;
    }
}
