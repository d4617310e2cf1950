/*
 * Holds the figures for one recorded ride (start time, total duration, total cost, distance and
 * currency); they are set only in the constructor, and the getters return them unchanged because
 * no method modifies them afterwards.
 */
package no.zalbetra.pricedrive.history.entity;

/**
 * Simple class storing the data for a single ride.
 */
public class HistoryListData
{
    private long timeOfStart;
    private long totalTime;
    private float totalCost;
    private float distance;
    private String currency;

    /**
     * Stores each argument exactly as given, without validation, so a null currency or a negative
     * cost is kept as it is.
     */
    public HistoryListData(long timeOfStart, long totalTime, float totalCost, float distance, String currency)
    {
        this.timeOfStart = timeOfStart;
        this.totalTime = totalTime;
        this.totalCost = totalCost;
        this.distance = distance;
        this.currency = currency;
    }

    public String getCurrency()
    {
        return currency;
    }

    public long getTimeOfStart()
    {
        return timeOfStart;
    }

    public long getTotalTime()
    {
        return totalTime;
    }

    public float getTotalCost()
    {
        return totalCost;
    }

    public float getDistance()
    {
        return distance;
    }
}
