/*
 * Holds one contract record read from JSON: the merchant number, contract number and group code,
 * each kept as a string and exposed read-only through getters.
 */
package it.evroza.xpay.Models.WebApi.Responses.GestioneContratti;

import com.google.gson.annotations.SerializedName;

public class Contract {
    //region members
    @SerializedName("numeroMerchant")
    private String nMerchant;

    @SerializedName("numeroContratto")
    private String nContract;

    @SerializedName("codiceGruppo")
    private String groupCode;
    //endregion

    //region constructor

    public Contract(String nMerchant, String nContract, String groupCode) {
        // Arguments are stored as given, without any null or format check.
        this.nMerchant = nMerchant;
        this.nContract = nContract;
        this.groupCode = groupCode;
    }
    //endregion

    //region properties

    public String getGroupCode() { return groupCode; }

    public String getNContract() { return nContract; }

    public String getNMerchant() { return nMerchant; }
    //endregion
}
