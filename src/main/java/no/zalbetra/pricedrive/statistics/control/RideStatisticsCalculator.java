/*
 * Turns one ride's stored raw values into a map of display statistics. calculateStatistics clears
 * the output map, then loads time, distance and the measured fuel amount from the storage. It
 * derives equivalent amounts for the other fuel types from the active fuel chosen in the settings,
 * and prices each amount with the current settings prices. Finally it copies every result into the
 * map under fixed string keys. All intermediate results live in instance fields shared between
 * these steps, so the steps must run in this order, and one instance should not serve two calls at
 * once.
 */
package no.zalbetra.pricedrive.statistics.control;

import java.util.HashMap;
import java.util.Map;

import no.zalbetra.pricedrive.ride.control.FuelEquivalentCalculator;
import no.zalbetra.pricedrive.ride.entity.RideParametersStorage;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.settings.entity.FuelType;

public class RideStatisticsCalculator
{
    /**
     * Multiplying a distance in metres by this gives hundreds of kilometres, e.g. 50000 m *
     * 0.00001 = 0.5.
     */
    private static final float M_TO_100_KM = 0.00001F;
    private static final float MS_TO_S = 0.001F;

    private static final float AVERAGE_GASOLINE_CONSUMPTION = 8.0F; // liter per 100km
    private static final float AVERAGE_DIESEL_CONSUMPTION = 6.5F; // liter per 100km
    private static final float AVERAGE_LPG_CONSUMPTION = 13F; // liter per 100km
    private static final float AVERAGE_ENERGY_CONSUMPTION = 20.0F; // kWh per 100km

    /**
     * These factors multiply the active fuel's total consumption to give carbonDioxideEmission;
     * the electric factor is zero, so an electric ride always reports zero emission.
     */
    private static final float GASOLINE_CO2_EMISSION = 2.392F;
    private static final float DIESEL_CO2_EMISSION = 2.640F;
    private static final float LPG_CO2_EMISSION = 1.665F;
    private static final float ELECTRIC_CO2_EMISSION = 0.0F;

    /**
     * Rebuilt on every calculateStatistics call, but the fields below are not reset, so a field
     * not written during a call keeps its value from the previous call on this instance.
     */
    private Map<String, Object> calculatedStatistic;

    private String currency;
    private long totalTime;
    private long timeOfStart;
    private float totalDistance;
    private float averageVelocity;
    private float averageFuelConsumption;
    private float totalFuelConsumption;
    private float totalFuelConsumptionDiesel;
    private float totalFuelConsumptionGasoline;
    private float totalFuelConsumptionLPG;
    private float totalFuelConsumptionElectric;
    private float totalCostDiesel;
    private float totalCostGasoline;
    private float totalCostLPG;
    private float totalCostElectric;
    private float totalFuelCost;
    private float carbonDioxideEmission;
    private double totalExploitationCosts;

    /**
     * Raw settings code compared against FuelType.getValue(); a code matching none of the five
     * branches leaves the consumption, emission and total fuel cost fields untouched.
     */
    private int activeFuelType;

    private FuelEquivalentCalculator fuelEquivalentCalculator;
    private SettingsManager settingsManager;

    public RideStatisticsCalculator()
    {
        fuelEquivalentCalculator = new FuelEquivalentCalculator();
        settingsManager = SettingsManager.getInstance();
    }

    /**
     * Order matters: the cost step reads the consumptions and activeFuelType set by the load step,
     * and the mapping step reads everything. A fresh map is returned each call.
     */
    public Map<String, Object> calculateStatistics(RideParametersStorage storage)
    {
        calculatedStatistic = new HashMap<>();
        loadBasicDataFromStorage(storage);
        calculateTotalCosts();
        mapCalculatedValues();
        return calculatedStatistic;
    }

    private void loadBasicDataFromStorage(RideParametersStorage storage)
    {
        timeOfStart = storage.getTimeOfStart();
        currency = storage.getCurrency();
        // The storage's last update time serves as the ride's total time and is treated as
        // milliseconds by the MS_TO_S conversion below.
        totalTime = storage.getLastUpdateTime();
        totalDistance = (float) storage.getTotalDistance();
        // Example: 50000 m over 2500000 ms gives 50000 / 2500 s = 20 m/s. A total time of zero
        // produces a float Infinity or NaN, not an exception.
        averageVelocity = totalDistance / (MS_TO_S * totalTime);
        // Consumption per 100 km for the measured fuel: 4 litres over 0.5 hundred km gives 8. A
        // zero distance yields Infinity or NaN, and the muscles branch later overwrites this with
        // zero.
        averageFuelConsumption = storage.getTotalFuelConsumption() / (M_TO_100_KM * totalDistance);
        totalExploitationCosts = storage.getTotalExploitationCost();
        // Must run after totalDistance is set, because the distance-based estimates scale
        // totalDistance by fixed averages.
        loadTotalFuelConsumptions(storage);
    }

    private void loadTotalFuelConsumptions(RideParametersStorage storage)
    {
        float fuelConsumption = storage.getTotalFuelConsumption();
        activeFuelType = settingsManager.getActiveFuelType();

        // Each fuel branch keeps the measured amount for the active fuel and fills the other fuel
        // fields with equivalents, so that all four per-fuel costs can be compared later.
        if (activeFuelType == FuelType.GASOLINE.getValue())
        {
            loadFuelConsumptionsForGasoline(fuelConsumption);
            totalFuelConsumption = totalFuelConsumptionGasoline;
            carbonDioxideEmission = GASOLINE_CO2_EMISSION * totalFuelConsumption;
        }
        else if (activeFuelType == FuelType.LPG.getValue())
        {
            loadFuelConsumptionsForLPG(fuelConsumption);
            totalFuelConsumption = totalFuelConsumptionLPG;
            carbonDioxideEmission = LPG_CO2_EMISSION * totalFuelConsumption;
        }
        else if (activeFuelType == FuelType.DIESEL.getValue())
        {
            loadFuelConsumptionsForDiesel(fuelConsumption);
            totalFuelConsumption = totalFuelConsumptionDiesel;
            carbonDioxideEmission = DIESEL_CO2_EMISSION * totalFuelConsumption;
        }
        else if (activeFuelType == FuelType.ELECTRIC.getValue())
        {
            loadFuelConsumptionsForElectric(fuelConsumption);
            totalFuelConsumption = totalFuelConsumptionElectric;
            carbonDioxideEmission = ELECTRIC_CO2_EMISSION * totalFuelConsumption;
        }
        else if (activeFuelType == FuelType.MUSCLES.getValue())
        {
            // Muscles has no measured fuel, so every fuel field gets a distance-based estimate,
            // while the ride's own consumption, emission and average are forced to zero.
            loadFuelConsumptionsForMuscles();
            totalFuelConsumption = 0;
            carbonDioxideEmission = 0;
            averageFuelConsumption = 0;
        }
    }

    private void loadFuelConsumptionsForGasoline(float fuelConsumption)
    {
        totalFuelConsumptionGasoline = fuelConsumption;
        totalFuelConsumptionDiesel = fuelEquivalentCalculator.gasolineToDiesel(fuelConsumption);
        totalFuelConsumptionLPG = fuelEquivalentCalculator.gasolineToLPG(fuelConsumption);
        // Electric energy is not converted from the liquid amount; it is estimated from distance
        // and the fixed 20 kWh per 100 km average.
        totalFuelConsumptionElectric = averageConsumptionToTotalConsumption(AVERAGE_ENERGY_CONSUMPTION);
    }

    private void loadFuelConsumptionsForLPG(float fuelConsumption)
    {
        totalFuelConsumptionLPG = fuelConsumption;
        totalFuelConsumptionGasoline = fuelEquivalentCalculator.LPGToGasoline(fuelConsumption);
        totalFuelConsumptionDiesel = fuelEquivalentCalculator.LPGToDiesel(fuelConsumption);
        totalFuelConsumptionElectric = averageConsumptionToTotalConsumption(AVERAGE_ENERGY_CONSUMPTION);
    }

    private void loadFuelConsumptionsForDiesel(float fuelConsumption)
    {
        totalFuelConsumptionDiesel = fuelConsumption;
        totalFuelConsumptionGasoline = fuelEquivalentCalculator.dieselToGasoline(fuelConsumption);
        totalFuelConsumptionLPG = fuelEquivalentCalculator.dieselToLPG(fuelConsumption);
        totalFuelConsumptionElectric = averageConsumptionToTotalConsumption(AVERAGE_ENERGY_CONSUMPTION);
    }

    /**
     * For an electric ride, the liquid-fuel amounts come from fixed averages and distance rather
     * than from the measured amount.
     */
    private void loadFuelConsumptionsForElectric(float fuelConsumption)
    {
        totalFuelConsumptionGasoline = averageConsumptionToTotalConsumption(AVERAGE_GASOLINE_CONSUMPTION);
        totalFuelConsumptionDiesel = averageConsumptionToTotalConsumption(AVERAGE_DIESEL_CONSUMPTION);
        totalFuelConsumptionLPG = averageConsumptionToTotalConsumption(AVERAGE_LPG_CONSUMPTION);
        totalFuelConsumptionElectric = fuelConsumption;
    }

    private void loadFuelConsumptionsForMuscles()
    {
        totalFuelConsumptionGasoline = averageConsumptionToTotalConsumption(AVERAGE_GASOLINE_CONSUMPTION);
        totalFuelConsumptionDiesel = averageConsumptionToTotalConsumption(AVERAGE_DIESEL_CONSUMPTION);
        totalFuelConsumptionLPG = averageConsumptionToTotalConsumption(AVERAGE_LPG_CONSUMPTION);
        totalFuelConsumptionElectric = averageConsumptionToTotalConsumption(AVERAGE_ENERGY_CONSUMPTION);
    }

    /**
     * Estimated total for a fixed per-100-km average, e.g. 50000 m with an average of 8 gives 0.5
     * * 8 = 4.
     */
    private float averageConsumptionToTotalConsumption(float averageConsumption)
    {
        return M_TO_100_KM * totalDistance * averageConsumption;
    }

    /**
     * All four costs are computed whatever the fuel type, so alternatives can be compared.
     * totalFuelCost then takes the one matching the active fuel, or zero for muscles.
     */
    private void calculateTotalCosts()
    {
        float gasolinePrice = settingsManager.getGasolinePrice();
        float electricPrice = settingsManager.getEnergyPrice();
        float dieselPrice = settingsManager.getDieselPrice();
        float LPGPrice = settingsManager.getLPGPrice();

        totalCostGasoline = totalFuelConsumptionGasoline * gasolinePrice;
        totalCostElectric = totalFuelConsumptionElectric * electricPrice;
        totalCostDiesel = totalFuelConsumptionDiesel * dieselPrice;
        totalCostLPG = totalFuelConsumptionLPG * LPGPrice;

        if (activeFuelType == FuelType.GASOLINE.getValue())
        {
            this.totalFuelCost = totalCostGasoline;
        }
        else if (activeFuelType == FuelType.LPG.getValue())
        {
            this.totalFuelCost = totalCostLPG;
        }
        else if (activeFuelType == FuelType.DIESEL.getValue())
        {
            this.totalFuelCost = totalCostDiesel;
        }
        else if (activeFuelType == FuelType.ELECTRIC.getValue())
        {
            this.totalFuelCost = totalCostElectric;
        }
        else if (activeFuelType == FuelType.MUSCLES.getValue())
        {
            this.totalFuelCost = 0;
        }
    }

    private void mapCalculatedValues()
    {
        // Primitive fields are autoboxed, so the values are Long, Float, Integer, Double and
        // String. RideStatistics casts them to exactly these types, so changing a field type here
        // makes that reader throw ClassCastException.
        calculatedStatistic.put("totalTime", totalTime);
        calculatedStatistic.put("timeOfStart", timeOfStart);
        calculatedStatistic.put("currency", currency);
        calculatedStatistic.put("totalDistance", totalDistance);
        calculatedStatistic.put("averageVelocity", averageVelocity);
        calculatedStatistic.put("averageFuelConsumption", averageFuelConsumption);
        calculatedStatistic.put("carbonDioxideEmission", carbonDioxideEmission);
        calculatedStatistic.put("totalFuelConsumption", totalFuelConsumption);
        calculatedStatistic.put("totalCostGasoline", totalCostGasoline);
        calculatedStatistic.put("totalCostElectric", totalCostElectric);
        calculatedStatistic.put("totalCostDiesel", totalCostDiesel);
        calculatedStatistic.put("totalCostLPG", totalCostLPG);
        calculatedStatistic.put("totalFuelCost", totalFuelCost);
        calculatedStatistic.put("fuelType", activeFuelType);
        calculatedStatistic.put("totalExploitationCosts", totalExploitationCosts);
    }
}
