/*
 * ApiErrorResponse is an API response carrying an error object and a map of extra parameters, on
 * top of the outcome fields kept by ApiBaseResponse. Its getError override returns the error given
 * at construction.
 */
package it.evroza.xpay.Models.WebApi.Errors;

import com.google.gson.annotations.SerializedName;

import it.evroza.xpay.Models.Error;
import it.evroza.xpay.Models.WebApi.Responses.ApiBaseResponse;

import java.util.HashMap;
import java.util.Map;

public class ApiErrorResponse extends ApiBaseResponse{

    /**
     * Gson fills this field from the JSON key "errore".
     */
    @SerializedName("errore")
    private Error error;

    private Map<String,String> extraParameters;

    public ApiErrorResponse(String esito, String canale, String stato, String codTrans, Error error) {
        super(esito, canale, stato, codTrans);
        this.error = error;
        extraParameters = new HashMap<>();
    }

    /**
     * The map passed in replaces the empty map set by the delegated constructor, so a null
     * argument leaves the field null.
     */
    public ApiErrorResponse(String esito, String canale, String stato, String codTrans, Error error, HashMap<String, String> extraParameters) {
        this(esito, canale, stato, codTrans, error);
        this.extraParameters = extraParameters;
    }

    /**
     * The superclass fields are left to ApiBaseResponse's no-argument constructor, and only the
     * error and an empty map are set here.
     */
    public ApiErrorResponse(Error error) {
        extraParameters = new HashMap<>();
        this.error = error;
    }

    @Override
    public Error getError() {
        return error;
    }

    public Map<String, String> getExtraParameters() {
        return extraParameters;
    }
}
