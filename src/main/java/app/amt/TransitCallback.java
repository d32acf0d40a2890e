/*
 * Listener for TimetableClient and SeldaLixClient results. Only onError must be implemented; the
 * other methods do nothing unless overridden.
 */
package app.amt;

import java.util.List;

import app.transit.Journey;
import app.transit.Schedule;

public abstract class TransitCallback {
  public void onTimetableReceived(Schedule schedule) {}
  public abstract void onError(String errorMessage);
  public void onVariantTimetableReceived(Journey journey) {}
  public void onListReceived(List<Object> items) {}
  public void onMessage(String message) {}
}
