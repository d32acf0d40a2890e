package it.evroza.xpay.WebApi.Classes;

import android.os.Parcel;
import android.os.Parcelable;

import it.evroza.xpay.CallBacks.ApiResponseCallback;
import it.evroza.xpay.Models.WebApi.Responses.Ricorrenze.ApiCreaNoncePagamentoRicorrente3DSResponse;

/**
 * Handed to Activity3DSecure as a Parcelable that carries no data: CREATOR gives back the static
 * instance. Activity3DSecure ends the 3-D Secure step in the callback.
 */
public final class Ricorrenze implements Parcelable {

    public static Ricorrenze ricorrenze;

    public ApiResponseCallback<ApiCreaNoncePagamentoRicorrente3DSResponse> creaNoncePagamentoRicorrente3DSCallback;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
    }

    public static final Parcelable.Creator<Ricorrenze> CREATOR = new Parcelable.Creator<Ricorrenze>() {

        @Override
        public Ricorrenze createFromParcel(Parcel source) {
            return ricorrenze;
        }

        @Override
        public Ricorrenze[] newArray(int size) {
            return new Ricorrenze[size];
        }
    };
}
