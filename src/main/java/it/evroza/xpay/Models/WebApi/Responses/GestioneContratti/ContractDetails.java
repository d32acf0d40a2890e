/*
 * Extends the contract record with detail fields: activation date, transaction code, tax code,
 * card hash, card type and the status of the first payment. The three shared values go to the
 * parent constructor and the rest are stored here. All of them stay strings, so the activation
 * date is returned exactly as received and is never parsed.
 */
package it.evroza.xpay.Models.WebApi.Responses.GestioneContratti;

import com.google.gson.annotations.SerializedName;

public class ContractDetails extends Contract {
    //region members
    @SerializedName("dataAttivazione")
    private String dActivation;

    @SerializedName("codiceTransazione")
    private String codTrans;

    @SerializedName("codiceFiscale")
    private String taxCode;

    @SerializedName("hashPan")
    private String hashPan;

    @SerializedName("tipoCarta")
    private String cardType;

    @SerializedName("statoPrimoPag")
    private String statusFirstPayment;
    //endregion

    //region constructor

    public ContractDetails(String nMerchant, String nContract, String groupCode, String dActivation, String codTrans,
                           String taxCode, String hashPan, String cardType, String statusFirstPayment) {
        // Java requires the parent constructor call to come first, so the merchant, contract and
        // group values are handed up before the local fields are set.
        super(nMerchant, nContract, groupCode);

        this.dActivation = dActivation;
        this.codTrans = codTrans;
        this.taxCode = taxCode;
        this.hashPan = hashPan;
        this.cardType = cardType;
        this.statusFirstPayment = statusFirstPayment;
    }
    //endregion

    //region properties

    public String getCardType() { return cardType; }

    public String getCodTrans() { return codTrans; }

    public String getDActivation() { return dActivation; }

    public String getHashPan() { return hashPan; }

    public String getStatusFirstPayment() { return statusFirstPayment; }

    public String getTaxCode() { return taxCode; }
    //endregion
}
