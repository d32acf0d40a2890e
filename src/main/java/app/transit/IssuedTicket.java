/*
 * Holds one ticket that has been issued: its code, passenger count, issue and expiry timestamps,
 * and the AvailableTicket it was issued for. It is built either from explicit values or from a
 * JSON object plus a separately supplied AvailableTicket, and after that it is only read through
 * getters.
 */
package app.transit;

import it.genova.amt.app.models.AvailableTicket;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class IssuedTicket implements Serializable {
    private String ticketCode;
    private long issuedAt, validUntil;
    private int pax;
    /**
     * Java serialization of an IssuedTicket succeeds only if this referenced object is itself
     * Serializable.
     */
    private AvailableTicket ticket;

    public IssuedTicket(String ticketCode, int pax, long issuedAt, long validUntil, AvailableTicket ticket) {
        this.ticketCode = ticketCode;
        this.issuedAt = issuedAt;
        this.validUntil = validUntil;
        this.ticket = ticket;
        this.pax = pax;
    }

    public long getIssuedAt() {
        return issuedAt;
    }
    public int getPax() { return pax; }

    public String getTicketCode() {
        return ticketCode;
    }

    public AvailableTicket getTicket() {
        return ticket;
    }

    public long getValidUntil() {
        return validUntil;
    }

    /**
     * The JSON carries only the four scalar keys, so the caller must pass in the product. If any
     * of those keys is missing, the org.json getter throws JSONException and no object is built.
     */
    public IssuedTicket(JSONObject object, AvailableTicket ticket) throws JSONException {
        ticketCode = object.getString("ticketCode");
        issuedAt = object.getLong("issuedAt");
        validUntil = object.getLong("validUntil");
        pax = object.getInt("pax");
        this.ticket = ticket;
    }
}
