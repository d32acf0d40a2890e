/*
 * Receives what SeldaLixClient reports for its card requests: card data, a verified card, or one
 * of several failure outcomes.
 */
package app.amt;

import app.transit.CardData;

public abstract class SeldaLixCallback {
  public abstract void onCardReceived(CardData card);
  public abstract void onError(String errorMessage);
  public abstract void onConflict();
  public abstract void onDeregistered();
  public abstract void onNotFound();
  public abstract void onCardVerified(CardData card);
}
