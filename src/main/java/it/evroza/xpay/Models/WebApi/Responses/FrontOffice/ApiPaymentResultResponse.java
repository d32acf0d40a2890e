package it.evroza.xpay.Models.WebApi.Responses.FrontOffice;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

/**
 * The result of a payment page, asked of the gateway by alias and codTrans. It carries the same
 * fields whichever page was used.
 */
public class ApiPaymentResultResponse extends ApiBaseResponse {

    @SerializedName("pagamento")
    private ApiFrontOfficeQPResponse payment;

    public ApiFrontOfficeQPResponse getPaymentQP() {
        return payment;
    }

    public ApiFrontOfficeBaseResponse getPaymentXP() {
        return payment;
    }
}
