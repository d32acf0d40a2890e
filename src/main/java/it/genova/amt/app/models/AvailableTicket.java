/*
 * Plain serializable holder of one ticket offer's fields, all public and set directly.
 */
package it.genova.amt.app.models;

import java.io.Serializable;

public class AvailableTicket implements Serializable {

    public String ticketType, ticketTitle, imageUrl, ticketDescription, exceedMessage;
    public float ticketCost;
    public int ticketDurationMinutes, paxPerTicket, maxTickets;

}
