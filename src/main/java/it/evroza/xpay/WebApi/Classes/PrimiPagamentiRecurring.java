/*
 * Holds the two callbacks of the first-payment nonce calls. Activity3DSecure receives this object
 * through an Intent extra and answers the callback that matches its caller enum.
 */
package it.evroza.xpay.WebApi.Classes;

import android.os.Parcel;
import android.os.Parcelable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNonceVerificaCartaResponse;
import it.evroza.xpay.Models.WebApi.Responses.PrimiPagamentiRecurring.ApiCreaNoncePrimoPagamento3DSResponse;

/**
 * Handed to Activity3DSecure as a Parcelable that carries no data: CREATOR gives back the static
 * instance. Activity3DSecure ends the 3-D Secure step in the callback.
 */
public final class PrimiPagamentiRecurring implements Parcelable {

    /**
     * CREATOR returns this field, so it must be assigned before the activity un-parcels the extra;
     * otherwise the activity gets null.
     */
    public static PrimiPagamentiRecurring primiPagamentiRecurring;

    /**
     * Answered by Activity3DSecure when the caller is API_CREA_NONCE_VERIFICA_CARTA.
     */
    public ApiResponseCallback<ApiCreaNonceVerificaCartaResponse> creaNonceVerificaCartaCallback;

    /**
     * Answered by Activity3DSecure when the caller is API_CREA_NONCE_PRIMO_PAGAMENTO_3DS.
     */
    public ApiResponseCallback<ApiCreaNoncePrimoPagamento3DSResponse> creaNoncePrimoPagamento3DSCallback;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<PrimiPagamentiRecurring> CREATOR = new Parcelable.Creator<PrimiPagamentiRecurring>() {

        @Override
        public PrimiPagamentiRecurring createFromParcel(Parcel source) {
            return primiPagamentiRecurring;
        }

        @Override
        public PrimiPagamentiRecurring[] newArray(int size) {
            return new PrimiPagamentiRecurring[size];
        }
    };
}
