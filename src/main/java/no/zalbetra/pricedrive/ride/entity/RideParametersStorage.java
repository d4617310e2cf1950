package no.zalbetra.pricedrive.ride.entity;

import android.location.Location;

import java.util.ArrayList;
import java.util.Map;

import no.zalbetra.pricedrive.ride.control.RideParametersCalculations;
import no.zalbetra.pricedrive.settings.control.SettingsManager;

/**
 * This class stores current and historical GPS position- and ride parameters. It does not have any methods for starting or stopping ride.
 *
 */
public class RideParametersStorage
{
    /**
     * Distance is compared in metres. A closer fix is dropped, and the next one is measured from
     * the last kept point, so small steps add up until together they pass this value.
     */
    private static final float MINIMAL_DISTANCE_CHANGE = 2.5f; //only positions with distance change greater than this are saved and analyzed
    /**
     * Location.getAccuracy() is a radius in metres, so fixes with an uncertainty above 30 m are
     * ignored.
     */
    private static final float ACCEPTABLE_ACCURACY = 30; //only positions with accuracy smaller than this are saved and analyzed
    
    private RideParametersCalculations rideParametersCalculations = new RideParametersCalculations(); //calculates ride parameters based on new distance value
    private SettingsManager settingsManager = SettingsManager.getInstance();
    
    //ride parameters lists:
    private ArrayList<Location> locationList = new ArrayList<Location>();
    /**
     * The first accepted location adds no velocity, distance or fuel entry. From then on these
     * three lists stay one entry shorter than the location and time lists.
     */
    private ArrayList<Float> distancesList = new ArrayList<Float>();
    private ArrayList<Float> velocityList = new ArrayList<Float>();
    private ArrayList<Long> measurementTimeList = new ArrayList<Long>();
    private ArrayList<Float> fuelConsumptionList = new ArrayList<Float>();
    private ArrayList<String> extraCostValues = new ArrayList<String>();
    private ArrayList<String> extraCostNames = new ArrayList<String>();
    private float correctionRatio, averageFuelConsumption, fuelPrice, totalFuelCost, totalFuelConsumption;
    private double totalExploitationCost, exploitationCostsPer100Km;
    private long lastUpdateTime, timeOfStart;
    private float totalExtraCost = 0;
    private double totalDistance = 0;
    private String currency;

    public RideParametersStorage()
    {
        //init values:
        totalFuelCost = 0;
        totalFuelConsumption = 0;
        fuelPrice = 0;
        lastUpdateTime = 0;
        totalExploitationCost = 0;
        exploitationCostsPer100Km = 0;
    }

    /**
     * Null or inaccurate fixes leave the storage unchanged. The first fix only loads the car's
     * settings and marks the start. Every later fix further than MINIMAL_DISTANCE_CHANGE away
     * updates all parameters.
     */
    public void putLocation(Location newLocation, long updateTime)
    {
        //null lub duzy margines bledu -> blad dla takiego pomiaru
        if(newLocation == null
                || newLocation.getAccuracy() > ACCEPTABLE_ACCURACY)
            return;

        //jezeli to pierwsze wywolanie bo lista jest pusta to tylko zapisuje i laduje parametry zapisane w preferences
        if (locationList.isEmpty()) {
            //dodaj pierwszy element do listy ze wszystkimi zmapami:
            loadFuelPriceAndConsumption();
            addMeasurementToLists(newLocation);
            lastUpdateTime = updateTime;
            // The start time comes from the device clock, not from updateTime or the fix time.
            timeOfStart = System.currentTimeMillis();

        } else{
            //jezeli to nie pierwsze wywoloanie to licz wszystkie dane w oparciu o istniejace wczesniej
            float deltaDistance = rideParametersCalculations.calculateDistanceBetweenPoints(newLocation, locationList.get(locationList.size()-1));

            //jezeli wartosc deltaDistance ponizej progu to przerywam i nie liczymy predkosci i spalania
            if (deltaDistance < MINIMAL_DISTANCE_CHANGE) {
                // A dropped fix also leaves lastUpdateTime unchanged.
                return;
            }

            // The new location is added before the calculation, so the calculation, which gets
            // this storage, already finds it and its time at the end of the lists.
            addMeasurementToLists(newLocation);
            lastUpdateTime = updateTime;
            Map<String, Object> rideParameters = rideParametersCalculations.calculateRideParameters(this, deltaDistance);
            updateStorage(rideParameters);
        }
    }

    /**
     * Adds the point with zero velocity, distance and fuel, keeping all lists growing together. No
     * accuracy or distance check is made. As the first point it also loads the car's settings and
     * marks the start, as putLocation does.
     */
    public void putLocationWithZeroDistance(Location newLocation, long updateTime)//used when GPS is inactive or has not been used for another reason
    {
        if (locationList.isEmpty()) {
            loadFuelPriceAndConsumption();
            timeOfStart = System.currentTimeMillis();
        }
        lastUpdateTime = updateTime;
        addMeasurementToLists(newLocation);
        velocityList.add(0f);
        distancesList.add(0f);
        fuelConsumptionList.add(0f);
    }

    public void putExtraCost(String costName, String costValue)
    {
        // Parsing happens before anything is added, so a non-numeric value throws and leaves both
        // lists and the total unchanged.
        totalExtraCost += Float.parseFloat(costValue);
        extraCostNames.add(costName);
        extraCostValues.add(costValue);
    }

    /**
     * Removes only the first entry whose name and value both match. Any duplicates stay, and
     * nothing changes when there is no match.
     */
    public void deleteExtraCost(String costName, String costValue)
    {
        for(int i = 0; i < extraCostNames.size(); i++)
        {
            if(extraCostNames.get(i).equals(costName) && extraCostValues.get(i).equals(costValue))
            {
                totalExtraCost -= Float.parseFloat(extraCostValues.remove(i));
                extraCostNames.remove(i);
                return;
            }
        }
    }

    private void loadFuelPriceAndConsumption()
    {
        //load fuel price and consumption value if this is the first measurement:
        averageFuelConsumption = settingsManager.getActiveAverageFuelConsumption();
        fuelPrice = settingsManager.getActiveFuelCost();
        correctionRatio = settingsManager.getActiveCarCorrectionRatio();
        currency = settingsManager.getCurrency();
        exploitationCostsPer100Km = settingsManager.getActiveExploitationCosts();
    }

    private void addMeasurementToLists(Location location)
    {
        locationList.add(location);
        // The stored time is the fix's own time, not the updateTime passed in.
        measurementTimeList.add( location.getTime() );
    }

    /**
     * The map must hold these keys with Float or Double values. A missing total key throws when it
     * is unboxed into a primitive field.
     */
    private void updateStorage(Map<String, Object> updateValues)
    {
        velocityList.add((Float) updateValues.get("velocity"));
        distancesList.add((Float) updateValues.get("distance"));
        fuelConsumptionList.add((Float) updateValues.get("fuelConsumed"));
        totalFuelConsumption = (Float) updateValues.get("totalFuelConsumption");
        totalFuelCost = (Float) updateValues.get("totalFuelCost");
        totalDistance = (Double) updateValues.get("totalDistance");
        totalExploitationCost = (Double) updateValues.get("totalExploitationCost");
    }


    /**
     * Stays true after the first fix, until a second point adds a velocity.
     */
    public boolean isEmpty()
    {
        return velocityList.isEmpty();
    }

    public float getVelocity()
    {
        if(velocityList.isEmpty())
            return 0;
        return velocityList.get(velocityList.size()-1);
    }

    //Getters:

    public long getLastUpdateTime()
    {
        return lastUpdateTime;
    }

    public float getTotalFuelCost()
    {
        return totalFuelCost;
    }

    /**
     * Returns the list itself, so changes made by the caller reach this storage.
     */
    public ArrayList<Long> getMeasurementTimeList()
    {
        return measurementTimeList;
    }

    public double getTotalDistance()
    {
        return totalDistance;
    }

    public float getTotalFuelConsumption()
    {
        return totalFuelConsumption;
    }

    public float getAverageFuelConsumption()
    {
        return averageFuelConsumption;
    }

    public float getFuelPrice()
    {
        return fuelPrice;
    }

    public long getTimeOfStart()
    {
        return timeOfStart;
    }

    public String getCurrency()
    {
        return currency;
    }

    public float getCorrectionRatio()
    {
        return correctionRatio;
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

    public double getTotalExploitationCost()
    {
        return totalExploitationCost;
    }

    public double getExploitationCostsPer100Km()
    {
        return exploitationCostsPer100Km;
    }

}
