/*
 * Mutable record of one arrival at a stop: line, destination, arrival time and prediction as text,
 * plus full and scheduled flags and a passenger count. It is built empty and filled field by field
 * through the setters.
 */
package app.transit;

public class Arrival {
    /**
     * Text fields start as N/A rather than null, though setters accept null.
     */
    private String line = "N/A", destination = "N/A", arrivalTime="N/A", prediction="N/A";
    /**
     * Only full has a getter; scheduled and passengerCount are write-only here.
     */
    private boolean full = false, scheduled = false;
    /**
     * The passenger count starts at -1, and full and scheduled start false.
     */
    private int passengerCount = -1;

    public String getPrediction() {
        return prediction;
    }

    public String getArrivalTime() {
        return arrivalTime;
    }

    public String getDestination() {
        return destination;
    }

    public String getLine() {
        return line;
    }

    public boolean isFull() {
        return full;
    }

    /**
     * Stored as given, with no parsing of the time text.
     */
    public void setPrediction(String prediction) {
        this.prediction = prediction;
    }

    public void setArrivalTime(String arrivalTime) {
        this.arrivalTime = arrivalTime;
    }

    public void setDestination(String destination) {
        this.destination = destination;
    }

    public void setFull(boolean full) {
        this.full = full;
    }

    public void setLine(String line) {
        this.line = line;
    }

    /**
     * Any int is kept, including values below -1.
     */
    public void setPassengerCount(int passengerCount) {
        this.passengerCount = passengerCount;
    }

    public void setScheduled(boolean scheduled) {
        this.scheduled = scheduled;
    }
}
