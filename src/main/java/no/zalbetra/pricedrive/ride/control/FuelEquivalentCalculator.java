/*
 * Converts a fuel consumption figure from one fuel type to another by multiplying it by a fixed
 * ratio. Each conversion has an opposite one whose ratio is the reciprocal, so converting and then
 * converting back returns the input up to float rounding.
 */
package no.zalbetra.pricedrive.ride.control;

/**
 * Class allowing to convert fuel consumptions between diesel, gasoline and LPG
 */
public class FuelEquivalentCalculator {

    /**
     * The constants form reciprocal pairs: 1.35 with 0.7407407, 0.89 with 1.1235955, and 1.52 with
     * 0.65789473.
     */
    private static final float GASOLINE_TO_DIESEL_RATIO = 1.35f;
    private static final float GASOLINE_TO_LPG_RATIO = 0.89f;

    private static final float DIESEL_TO_GASOLINE_RATIO = 0.7407407f;
    private static final float DIESEL_TO_LPG_RATIO = 0.65789473f;

    private static final float LPG_TO_DIESEL_RATIO = 1.52f;
    private static final float LPG_TO_GASOLINE_RATIO = 1.1235955f;

    public float gasolineToLPG(float gasolineConsumption) {
        // Multiplies by 1.1235955; for example, 8.0 gives about 8.99, and LPGToGasoline turns that
        // back into 8.0.
        return LPG_TO_GASOLINE_RATIO * gasolineConsumption;
    }

    public float gasolineToDiesel(float gasolineConsumption) {
        return DIESEL_TO_GASOLINE_RATIO * gasolineConsumption;
    }

    public float LPGToGasoline(float LPGConsumption) {
        return GASOLINE_TO_LPG_RATIO * LPGConsumption;
    }

    public float LPGToDiesel(float LPGConsumption) {
        return DIESEL_TO_LPG_RATIO * LPGConsumption;
    }

    public float dieselToGasoline(float dieselConsumption) {
        return GASOLINE_TO_DIESEL_RATIO * dieselConsumption;
    }

    public float dieselToLPG(float dieselConsumption) {
        return LPG_TO_DIESEL_RATIO * dieselConsumption;
    }

}
