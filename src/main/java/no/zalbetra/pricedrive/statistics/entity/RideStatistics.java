/*
 * Holds the statistics of one ride, or a running total over several rides. It can be built three
 * ways: empty as a starting point for summing, from ride storage through RideStatisticsCalculator,
 * or from a JSON object. add folds another instance into this one by summing the totals and
 * recomputing the averages from the new sums. correctFuelConsumption rescales every fuel-dependent
 * value by a ratio, and equals compares every field exactly. The class is Serializable, so these
 * fields form its serialized form.
 */
package no.zalbetra.pricedrive.statistics.entity;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Map;

import no.zalbetra.pricedrive.ride.entity.RideParametersStorage;
import no.zalbetra.pricedrive.statistics.control.RideStatisticsCalculator;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RideStatistics implements Serializable
{
    /**
     * Same metres-to-hundreds-of-kilometres factor as the calculator, so the averages recomputed
     * in add keep the calculator's units.
     */
    private static final float M_TO_100_KM = 0.00001F;

    private float averageVelocity;
    private float carbonDioxideEmission;
    private float totalDistance;
    private long timeOfStart;
    private long totalTime;
    private float averageFuelConsumption;
    private float totalFuelConsumption;
    private float totalCostGasoline;
    private float totalCostElectric;
    private float totalCostDiesel;
    private float totalCostLPG;
    private float totalFuelCost;
    private int fuelType;
    private String currency;
    private ArrayList<String> extraCostValues;
    private ArrayList<String> extraCostNames;
    private float totalExtraCost;
    private double totalExploitationCosts;

    /**
     * Neutral start for summing with add. timeOfStart begins at Long.MAX_VALUE so the first
     * Math.min takes the added ride's start, and currency is an empty string rather than null.
     */
    public RideStatistics()
    {
        averageVelocity = 0.0F;
        carbonDioxideEmission = 0.0F;
        totalDistance = 0.0F;
        timeOfStart = Long.MAX_VALUE;
        totalTime = 0;
        averageFuelConsumption = 0.0F;
        totalFuelConsumption = 0;
        totalCostGasoline = 0;
        totalCostElectric = 0;
        totalCostDiesel = 0;
        totalCostLPG = 0;
        totalFuelCost = 0;
        fuelType = 0;
        currency = "";
        extraCostValues = new ArrayList<>();
        extraCostNames = new ArrayList<>();
        totalExtraCost = 0;
        totalExploitationCosts = 0;
    }

    /**
     * Fills the fields from the calculator's map first, then takes the extra-cost lists and total
     * directly from the storage, since the calculator's map has no extra-cost entries.
     */
    public RideStatistics(RideParametersStorage rideParametersStorage)
    {
        RideStatisticsCalculator calculator = new RideStatisticsCalculator();
        getCalculatedValuesFromMap(calculator.calculateStatistics(rideParametersStorage));
        this.extraCostValues = rideParametersStorage.getExtraCostValues();
        this.extraCostNames = rideParametersStorage.getExtraCostNames();
        this.totalExtraCost = rideParametersStorage.getTotalExtraCost();
    }

    /**
     * Every key must be present, or org.json throws JSONException; the two extra-cost arrays are
     * read as pairs, one name and one value per index.
     */
    public RideStatistics(JSONObject statisticsJSONObject) throws JSONException
    {
        this.averageVelocity = (float) statisticsJSONObject.getDouble("averageVelocity");
        this.carbonDioxideEmission = (float) statisticsJSONObject.getDouble("carbonDioxideEmission");
        this.totalDistance = (float) statisticsJSONObject.getDouble("totalDistance");
        this.timeOfStart = statisticsJSONObject.getLong("timeOfStart");
        this.totalTime = statisticsJSONObject.getLong("totalTime");
        this.averageFuelConsumption = (float) statisticsJSONObject.getDouble("averageFuelConsumption");
        this.totalFuelConsumption = (float) statisticsJSONObject.getDouble("totalFuelConsumption");
        this.totalCostGasoline = (float) statisticsJSONObject.getDouble("totalCostGasoline");
        this.totalCostElectric = (float) statisticsJSONObject.getDouble("totalCostElectric");
        this.totalCostDiesel = (float) statisticsJSONObject.getDouble("totalCostDiesel");
        this.totalCostLPG = (float) statisticsJSONObject.getDouble("totalCostLPG");
        this.totalFuelCost = (float) statisticsJSONObject.getDouble("totalFuelCost");
        this.currency = statisticsJSONObject.getString("currency");
        this.fuelType = statisticsJSONObject.getInt("fuelType");
        this.totalExtraCost = (float) statisticsJSONObject.getDouble("totalExtraCost");
        this.extraCostValues = new ArrayList<>();
        this.extraCostNames = new ArrayList<>();
        this.totalExploitationCosts = statisticsJSONObject.getDouble("totalExploitationCosts");

        JSONArray extraCostValuesJSON = statisticsJSONObject.getJSONArray("extraCostValues");
        JSONArray extraCostNamesJSON = statisticsJSONObject.getJSONArray("extraCostNames");

        // The loop runs over the length of the names array, so the values array needs at least as
        // many entries or getString throws JSONException; any extra values beyond that length are
        // ignored.
        for (int i = 0; i < extraCostNamesJSON.length(); i++)
        {
            extraCostValues.add(extraCostValuesJSON.getString(i));
            extraCostNames.add(extraCostNamesJSON.getString(i));
        }
    }

    /**
     * Each cast unboxes a wrapper, so a missing key causes a NullPointerException and a value of
     * another boxed type causes a ClassCastException; the types must match those
     * RideStatisticsCalculator puts in the map.
     */
    private void getCalculatedValuesFromMap(Map<String, Object> calculatedValues)
    {
        averageVelocity = (Float) calculatedValues.get("averageVelocity");
        totalTime = (Long) calculatedValues.get("totalTime");
        timeOfStart = (Long) calculatedValues.get("timeOfStart");
        totalDistance = (Float) calculatedValues.get("totalDistance");
        averageFuelConsumption = (Float) calculatedValues.get("averageFuelConsumption");
        carbonDioxideEmission = (Float) calculatedValues.get("carbonDioxideEmission");
        totalFuelConsumption = (Float) calculatedValues.get("totalFuelConsumption");
        totalCostGasoline = (Float) calculatedValues.get("totalCostGasoline");
        totalCostElectric = (Float) calculatedValues.get("totalCostElectric");
        totalCostDiesel = (Float) calculatedValues.get("totalCostDiesel");
        totalCostLPG = (Float) calculatedValues.get("totalCostLPG");
        totalFuelCost = (Float) calculatedValues.get("totalFuelCost");
        totalExploitationCosts = (Double) calculatedValues.get("totalExploitationCosts");
        fuelType = (Integer) calculatedValues.get("fuelType");
        currency = (String) calculatedValues.get("currency");
    }

    /*
    * RideStatistics statistics - statistics to add
    *
    * */
    public void add(RideStatistics statistics)
    {
        // A null argument leaves this object unchanged.
        if (statistics != null)
        {
            carbonDioxideEmission += statistics.getCarbonDioxideEmission();
            totalDistance += statistics.getTotalDistance();
            totalTime += statistics.getTotalTime();
            totalFuelConsumption += statistics.getTotalFuelConsumption();
            totalCostGasoline += statistics.getTotalCostGasoline();
            totalCostElectric += statistics.getTotalCostElectric();
            totalCostDiesel += statistics.getTotalCostDiesel();
            totalCostLPG += statistics.getTotalCostLPG();
            totalFuelCost += statistics.getTotalFuelCost();

            // The earliest start among all added rides is kept.
            timeOfStart = Math.min(timeOfStart, statistics.getTimeOfStart());
            // Recomputed from the summed totals, not averaged from the rides' own averages: 50000
            // over 2500000 ms times 1000 gives 20, the same units as the calculator. If both
            // totals are zero the result is NaN.
            averageVelocity = totalDistance / totalTime * 1000F;
            // Likewise per 100 km from the sums, e.g. 4 + 2 litres over 0.5 + 0.5 hundred km gives
            // 6.
            averageFuelConsumption = totalFuelConsumption / (M_TO_100_KM * totalDistance);
            // Currency and fuel type are overwritten by the most recently added ride, not
            // combined.
            currency = statistics.getCurrency();
            fuelType = statistics.getFuelType();

            // Names and values are appended together, so the two lists stay aligned by index.
            extraCostValues.addAll(statistics.getExtraCostValues());
            extraCostNames.addAll(statistics.getExtraCostNames());
            totalExtraCost += statistics.getTotalExtraCost();
            totalExploitationCosts += statistics.getTotalExploitationCosts();
        }
    }

    /**
     * Scales emission, average and total consumption and all five costs by the ratio; distance,
     * time, velocity, extra costs and exploitation costs are left unchanged. Example: a ratio of
     * 1.1 turns 4 litres into 4.4 and a cost of 10 into 11.
     */
    public void correctFuelConsumption(float correctionRatio)
    {
        this.carbonDioxideEmission *= correctionRatio;
        this.averageFuelConsumption *= correctionRatio;
        this.totalFuelConsumption *= correctionRatio;
        this.totalCostGasoline *= correctionRatio;
        this.totalCostElectric *= correctionRatio;
        this.totalCostDiesel *= correctionRatio;
        this.totalCostLPG *= correctionRatio;
        this.totalFuelCost *= correctionRatio;
    }

    public float getAverageVelocity()
    {
        return averageVelocity;
    }

    public float getCarbonDioxideEmission()
    {
        return carbonDioxideEmission;
    }

    public float getTotalDistance()
    {
        return totalDistance;
    }

    public long getTotalTime()
    {
        return totalTime;
    }

    public float getAverageFuelConsumption()
    {
        return averageFuelConsumption;
    }

    public float getTotalFuelConsumption()
    {
        return totalFuelConsumption;
    }

    public float getTotalCostGasoline()
    {
        return totalCostGasoline;
    }

    public float getTotalCostElectric()
    {
        return totalCostElectric;
    }

    public float getTotalCostDiesel()
    {
        return totalCostDiesel;
    }

    public float getTotalCostLPG()
    {
        return totalCostLPG;
    }

    public long getTimeOfStart()
    {
        return timeOfStart;
    }

    public float getTotalFuelCost()
    {
        return totalFuelCost;
    }

    public String getCurrency()
    {
        return currency;
    }

    public int getFuelType()
    {
        return fuelType;
    }

    public ArrayList<String> getExtraCostValues()
    {
        return extraCostValues;
    }

    public ArrayList<String> getExtraCostNames()
    {
        return extraCostNames;
    }

    public float getTotalExtraCost()
    {
        return totalExtraCost;
    }

    public double getTotalExploitationCosts()
    {
        return totalExploitationCosts;
    }

    @Override
    public boolean equals(Object o)
    {
        // Also returns false for null, since instanceof is false for null.
        if (!(o instanceof RideStatistics))
            return false;
        RideStatistics toCompare = (RideStatistics) o;
        // Floats are compared with ==, so values must match exactly. A NaN average, e.g. from zero
        // total time, makes an object unequal even to itself. The list comparisons also depend on
        // element order.
        return (this.getAverageVelocity() == toCompare.getAverageVelocity() &&
                this.getCarbonDioxideEmission() == toCompare.getCarbonDioxideEmission() &&
                this.getTotalTime() == toCompare.getTotalTime() &&
                this.getTotalDistance() == toCompare.getTotalDistance() &&
                this.getAverageFuelConsumption() == toCompare.getAverageFuelConsumption() &&
                this.getTotalFuelConsumption() == toCompare.getTotalFuelConsumption() &&
                this.getTotalCostGasoline() == toCompare.getTotalCostGasoline() &&
                this.getTotalCostDiesel() == toCompare.getTotalCostDiesel() &&
                this.getTotalCostLPG() == toCompare.getTotalCostLPG() &&
                this.getTotalCostElectric() == toCompare.getTotalCostElectric() &&
                this.getTimeOfStart() == toCompare.getTimeOfStart() &&
                this.getTotalFuelCost() == toCompare.getTotalFuelCost() &&
                this.getCurrency().equals(toCompare.getCurrency()) &&
                this.getFuelType() == toCompare.getFuelType() &&
                this.getExtraCostNames().equals(toCompare.getExtraCostNames()) &&
                this.getExtraCostValues().equals(toCompare.getExtraCostValues()) &&
                this.getTotalExtraCost() == toCompare.getTotalExtraCost() &&
                this.getTotalExploitationCosts() == toCompare.getTotalExploitationCosts());
    }
}
