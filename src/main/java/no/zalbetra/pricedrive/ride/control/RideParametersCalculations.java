/*
 * Turns one new distance sample into updated ride totals for velocity, fuel used, fuel cost,
 * distance and exploitation cost. It reads the latest two measurement times and the running totals
 * from a RideParametersStorage, adds this step's values to those totals, and returns the results
 * in a map keyed by name. Results are kept in fields that each call overwrites, so one instance
 * should not be used by concurrent callers.
 */
package no.zalbetra.pricedrive.ride.control;

import android.location.Location;

import java.util.HashMap;
import java.util.Map;

import no.zalbetra.pricedrive.ride.entity.RideParametersStorage;

/**
 * The class RideParametersCalculations is responsible for calculating parameters correctly on each update
 */

public class RideParametersCalculations {

    private static final float MPS_TO_KPH = 3.6f;
    private static final float MS_TO_S = 0.001f;
    private static final float S_TO_H = 0.00027777778f;      // 1/3600
    /**
     * Turns metres into hundreds of kilometres: 1 m is 0.00001 of 100 km.
     */
    private static final float M_TO_100_KM = 0.00001f;
    private static final float CONSUMPTION_WHEN_STOPPED = 1.2f; // [l/h]

    private float velocity;
    private float distance;
    private float fuelConsumed;
    private float totalFuelConsumption;
    private float totalFuelCost;
    private double totalDistance;
    private double totalExploitationCost;
    private float correctionRatio;


    /**
     * The map holds only this step's values and the new totals; nothing is written back to the
     * storage here.
     */
    public Map<String, Object> calculateRideParameters(RideParametersStorage storage, float distance) {
        calculateParameters(storage, distance);
        return mappedCalculatedParameters();
    }

    public float calculateDistanceBetweenPoints(Location l1, Location l2) {
        // Only element 0, the distance in metres, is used; Location.distanceBetween may fill the
        // remaining elements with bearings.
        float distanceBetweenTwoPoints[] = new float[3];
        Location.distanceBetween(l1.getLatitude(), l1.getLongitude(), l2.getLatitude(), l2.getLongitude(), distanceBetweenTwoPoints);
        return distanceBetweenTwoPoints[0];
    }

    private void calculateParameters(RideParametersStorage storage, float distance) {
        this.distance = distance;
        // Needs at least two measurement times, because it reads entries last and last-1. Times
        // are in milliseconds; for example, 12000 and 13000 give deltaTime = 1.0 s.
        int last = storage.getMeasurementTimeList().size() - 1;
        float deltaTime = MS_TO_S * (storage.getMeasurementTimeList().get(last) - storage.getMeasurementTimeList().get(last-1));
        // Measured in m/s. If both times are equal, this gives Infinity, or NaN when the distance
        // is also 0.
        velocity =  distance / deltaTime;
        correctionRatio = storage.getCorrectionRatio();

        fuelConsumed = estimatedCurrentFuelConsumption(deltaTime, storage.getAverageFuelConsumption());
        totalDistance = storage.getTotalDistance() + distance;
        totalFuelConsumption = storage.getTotalFuelConsumption() + fuelConsumed;
        totalFuelCost = totalFuelConsumption * storage.getFuelPrice();
        // For example, 25000 m at an exploitation cost of 8.0 per 100 km gives 25000 × 0.00001 ×
        // 8.0 = 2.0.
        totalExploitationCost = totalDistance * M_TO_100_KM * storage.getExploitationCostsPer100Km();
    }

    private Map<String, Object> mappedCalculatedParameters() {

        Map<String, Object> calculatedParameters = new HashMap<String, Object>();
        // Velocity is stored in m/s, not km/h; totalDistance and totalExploitationCost are boxed
        // as Double, while the others are Float.
        calculatedParameters.put("velocity", velocity);
        calculatedParameters.put("distance", distance);
        calculatedParameters.put("fuelConsumed", fuelConsumed);
        calculatedParameters.put("totalFuelConsumption", totalFuelConsumption);
        calculatedParameters.put("totalFuelCost", totalFuelCost);
        calculatedParameters.put("totalDistance", totalDistance);
        calculatedParameters.put("totalExploitationCost", totalExploitationCost);
        return calculatedParameters;
    }

    /**
     * Below 3 km/h, a fixed idle rate of 1.2 l/h applies per second; 1 s gives about 0.00033.
     * Otherwise, the average consumption is scaled by a speed factor and the distance. At 90 km/h,
     * the factor is about 0.99, so 25 m with an average of 6 gives about 0.0015. At 150 km/h, the
     * factor is about 1.24, and from 189 km/h it is a flat 1.35. A NaN or infinite speed fails
     * every comparison and falls to the last branch.
     */
    private float estimatedCurrentFuelConsumption(float deltaTime, float averageFuelConsumption) {
        float velocity_kph = MPS_TO_KPH * velocity;

        return velocity_kph < 3 ? CONSUMPTION_WHEN_STOPPED * S_TO_H * deltaTime :
                velocity_kph < 115 ? correctionRatio * averageFuelConsumption
                * (0.00018f * velocity_kph * velocity_kph - 0.02772f * velocity_kph + 2.02829f)
                * distance * M_TO_100_KM :
                velocity_kph < 189 ? correctionRatio * averageFuelConsumption
                * (-0.000036f * velocity_kph * velocity_kph + 0.0136f * velocity_kph + 0.01384f)
                * distance * M_TO_100_KM :
                correctionRatio * averageFuelConsumption
                * 1.35f * distance * M_TO_100_KM;
    }
}
