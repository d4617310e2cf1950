/*
 * Stores and reads the app's settings in one private SharedPreferences file: fuel and energy
 * prices, active vehicle data, country, currency and two flags. Each setter opens a fresh editor
 * and commits synchronously. Each getter supplies a built-in default when the key is absent, so
 * reads never fail for missing data. One shared instance is made by createInstance and fetched by
 * getInstance. When nothing is stored, the country and currency are derived from the SIM's country
 * through resource arrays matched by index.
 */
package no.zalbetra.pricedrive.settings.control;

import android.content.Context;
import android.content.SharedPreferences;
import android.telephony.TelephonyManager;
import android.widget.Toast;

import java.util.Locale;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.settings.entity.FuelType;

import org.json.JSONException;
import org.json.JSONObject;

public class SettingsManager {
    /**
     * These default prices are returned only until a real price has been stored under the matching
     * tag.
     */
    private static final float GASOLINE_PRICE = 4.75f;
    private static final String GASOLINE_PRICE_TAG = "GasolinePrice";
    private static final float DIESEL_PRICE = 4.35f;
    private static final String DIESEL_PRICE_TAG = "DieselPrice";
    private static final float LPG_PRICE = 1.85f;
    private static final String LPG_PRICE_TAG = "LPGPrice";
    /**
     * Name of the preferences file shared by every getter and setter, so renaming it would make
     * all stored values unreadable.
     */
    private static final String PREFERENCES_TAG = "ZALBETRA_AWESOME_INTERNSHIP_PROJECT_PREFERENCES_TAG";
    private static final String ACTIVE_VEHICLE_NAME_TAG = "ActiveVehicleName";
    private static final String ACTIVE_FUEL_TYPE_TAG = "ActiveFuelType";
    private static final String ACTIVE_AVERAGE_FUEL_CONSUMPTION_TAG = "AverageFuelConsumption";
    private static final String ENERGY_PRICE_TAG = "EnergyPrice";


    private static final float EXPLOITATION_COSTS = 0.0f;
    private static final String EXPLOITATION_COSTS_TAG = "exploitationCosts";
    private static final String ACTIVE_CORRECTION_RATIO_TAG = "correctionRatio";
    private static final String ALWAYS_SHOW_CORRECTION_DIALOG_TAG = "alwaysShowCorrectionDialog";
    private static final String COUNTRY_NAME_TAG = "countryName";
    private static final String CURRENCY_TAG = "currency";
    private static final String AUTOMATIC_UPDATES_TAG = "autoUpdates";

    private static final float ENERGY_PRICE = 0.55f;

    /**
     * Single shared instance, and every caller of getInstance sees the same context.
     */
    private static SettingsManager settingsManager;
    private Context context;

    /**
     * Returns null until createInstance has been called once.
     */
    public static SettingsManager getInstance() {
        return settingsManager;
    }

    public static SettingsManager createInstance(Context context) {
        //if there is no settingsmanager it creates one
        if (settingsManager == null) {
            settingsManager = new SettingsManager(context);
            //an existing settings manager only switches its context to the LocationService
        } else if (context instanceof LocationService) {
            // Contexts other than LocationService passed later are ignored, and the first context
            // stays in use.
            settingsManager.context = context;
        }
        return settingsManager;
    }

    private SettingsManager(Context context) {
        this.context = context;
    }

    /**
     * Each price is handled separately, so -1 for one fuel shows that fuel's toast while the other
     * two are still stored.
     */
    public void setFuelPrices(float gasolinePrice, float dieselPrice, float LPGPrice) {
        setGasolinePrice(gasolinePrice);
        setDieselPrice(dieselPrice);
        setLPGPrice(LPGPrice);
    }

    public void setGasolinePrice(float price) {
        // -1 marks a price that could not be obtained, and the stored value is kept, so the getter
        // returns the last saved price or the default.
        if (price == -1) {
            Toast.makeText(context, context.getString(R.string.toast_no_gasoline_update), Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences.Editor prefsPriv = getEditor();
            prefsPriv.putFloat(GASOLINE_PRICE_TAG, price);
            // commit writes to disk before returning, so a getter called right after sees the new
            // value.
            prefsPriv.commit();
        }
    }

    public float getGasolinePrice() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getFloat(GASOLINE_PRICE_TAG, GASOLINE_PRICE);
    }

    public void setDieselPrice(float price) {
        if (price == -1) {
            Toast.makeText(context, context.getString(R.string.toast_no_diesel_update), Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences.Editor prefsPriv = getEditor();
            prefsPriv.putFloat(DIESEL_PRICE_TAG, price);
            prefsPriv.commit();
        }
    }

    public float getDieselPrice() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getFloat(DIESEL_PRICE_TAG, DIESEL_PRICE);
    }

    public void setLPGPrice(float price) {
        if (price == -1) {
            Toast.makeText(context, context.getString(R.string.toast_no_LPG_update), Toast.LENGTH_LONG).show();
        } else {
            SharedPreferences.Editor prefsPriv = getEditor();
            prefsPriv.putFloat(LPG_PRICE_TAG, price);
            prefsPriv.commit();
        }
    }

    public float getLPGPrice() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getFloat(LPG_PRICE_TAG, LPG_PRICE);
    }

    public void setEnergyPrice(float price) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putFloat(ENERGY_PRICE_TAG, price);
        prefsPriv.commit();
    }

    public float getEnergyPrice() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getFloat(ENERGY_PRICE_TAG, ENERGY_PRICE);
    }

    /**
     * Each JSON accessor throws if its key is missing. Earlier setters have already committed by
     * then, so a missing "correctionRatio" leaves the new name, consumption and type stored
     * alongside the old ratio and costs.
     */
    public void saveActiveVehicle(JSONObject json) throws JSONException {

        setActiveVehicleName(json.getString("name"));
        setActiveAverageFuelConsumption((float) json.getDouble("fuelConsumption"));
        setActiveFuelType(json.getInt("fuelType"));
        setActiveCarCorrectionRatio((float) json.getDouble("correctionRatio"));
        setActiveExploitationCosts(json.getDouble("exploitationCostsTotal"));
    }

    public void saveActiveVehicle(String name, int fuelType, float averageConsumption, double exploitationCost) {
        setActiveVehicleName(name);
        setActiveAverageFuelConsumption(averageConsumption);
        setActiveFuelType(fuelType);
        // A ratio of 1 leaves the consumption unchanged, and it matches the getter's default.
        setActiveCarCorrectionRatio(1f);
        setActiveExploitationCosts(exploitationCost);
    }

    public void setActiveVehicleName(String vehicleName) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putString(ACTIVE_VEHICLE_NAME_TAG, vehicleName);
        prefsPriv.commit();
    }


    public String getActiveVehicleName() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // With nothing stored, the default vehicle is the bike string, consistent with the MUSCLES
        // default fuel type below.
        return sPrefs.getString(ACTIVE_VEHICLE_NAME_TAG, context.getString(R.string.global_bike));
    }

    public void setActiveFuelType(int fuelType) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putInt(ACTIVE_FUEL_TYPE_TAG, fuelType);
        prefsPriv.commit();
    }

    public int getActiveFuelType() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getInt(ACTIVE_FUEL_TYPE_TAG, FuelType.MUSCLES.getValue());
    }

    public void setActiveExploitationCosts(double costsPer100KM) {
        // Zero or negative input is stored as 0, e.g. -5 becomes 0, and the value is narrowed to
        // float for storage.
        costsPer100KM = (costsPer100KM > 0 ? costsPer100KM : 0f);
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putFloat(EXPLOITATION_COSTS_TAG, (float) costsPer100KM);
        prefsPriv.commit();
    }

    public double getActiveExploitationCosts() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // Stored as float, so the returned double carries float precision only.
        return sPrefs.getFloat(EXPLOITATION_COSTS_TAG, EXPLOITATION_COSTS);
    }

    public void setActiveAverageFuelConsumption(float averageConsumption) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putFloat(ACTIVE_AVERAGE_FUEL_CONSUMPTION_TAG, averageConsumption);
        prefsPriv.commit();
    }

    public float getActiveFuelCost() {
        int fuelType = getActiveFuelType();
        // -1 is returned when the stored type matches none of the five checked fuel types.
        float fuelCost=-1;
        if (fuelType == FuelType.GASOLINE.getValue()) {
            fuelCost = getGasolinePrice();
        } else if (fuelType == FuelType.LPG.getValue()) {
            fuelCost = getLPGPrice();
        } else if (fuelType == FuelType.DIESEL.getValue()) {
            fuelCost = getDieselPrice();
        } else if (fuelType == FuelType.ELECTRIC.getValue()) {
            fuelCost = getEnergyPrice();
        } else if (fuelType == FuelType.MUSCLES.getValue()) {
            // Muscle power has no fuel cost, which also covers the default fuel type.
            fuelCost = 0;
        }
        return fuelCost;
    }

    /**
     * Returns a boxed Float. When nothing is stored it returns 0.
     */
    public Float getActiveAverageFuelConsumption() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getFloat(ACTIVE_AVERAGE_FUEL_CONSUMPTION_TAG, 0.0f);
    }

    public void setActiveCarCorrectionRatio(float correctionRatio) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putFloat(ACTIVE_CORRECTION_RATIO_TAG, correctionRatio);
        prefsPriv.commit();
    }

    public float getActiveCarCorrectionRatio() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // The default of 1.0 means no correction.
        return sPrefs.getFloat(ACTIVE_CORRECTION_RATIO_TAG, 1.0f);
    }

    public void setAlwaysShowFuelConsumptionDialogStatus(boolean isChecked) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putBoolean(ALWAYS_SHOW_CORRECTION_DIALOG_TAG, isChecked);
        prefsPriv.commit();

    }

    public boolean getAlwaysShowFuelConsumptionDialogStatus() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // Defaults to true, so the dialog shows until the user turns it off.
        return sPrefs.getBoolean(ALWAYS_SHOW_CORRECTION_DIALOG_TAG, true);
    }

    /**
     * Stores an index into countries_to_display_array, not a name, despite the tag's wording.
     */
    public void setCountry(int countryIndex) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putInt(COUNTRY_NAME_TAG, countryIndex);
        prefsPriv.commit();
    }

    public String getCountry() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        String[] countries = context.getResources().getStringArray(R.array.countries_to_display_array);
        int index = sPrefs.getInt(COUNTRY_NAME_TAG, -1);
        // -1 means no country was ever chosen, so the SIM-derived English name is translated. A
        // stored index must lie within the display array.
        return index == -1 ? translateToLocal(getDefaultCountry()) : countries[index];
    }


    /**
     * Unlike setCountry, this stores the currency code string itself, so reads need no index
     * lookup.
     */
    public void setCurrency(int currencyIndex) {
        String[] curr = context.getResources().getStringArray(R.array.currencies_array);
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putString(CURRENCY_TAG, curr[currencyIndex]);
        prefsPriv.commit();
    }

    public void setAutomaticUpdates(boolean enable) {
        SharedPreferences.Editor prefsPriv = getEditor();
        prefsPriv.putBoolean(AUTOMATIC_UPDATES_TAG, enable);
        prefsPriv.commit();
    }

    public boolean getAutomaticUpdates() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.getBoolean(AUTOMATIC_UPDATES_TAG, true);
    }

    public String getCurrency() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        // The default is computed on every read while nothing is stored and is never saved.
        return sPrefs.getString(CURRENCY_TAG, getDefaultCurrency());
    }

    private String getDefaultCountry() {
        TelephonyManager manager = (TelephonyManager) context.getSystemService(
                Context.TELEPHONY_SERVICE);
        //country is derived from the SIM's ISO country code, Germany if unknown
        String countryID = manager.getSimCountryIso().toUpperCase();
        // Builds a locale from the SIM's ISO code and takes its English country name, e.g. "no"
        // becomes "NO" and then "Norway". An empty SIM code yields an empty name.
        String country = new Locale("en", countryID).getDisplayCountry(Locale.ENGLISH);
        if (country.isEmpty()) country = "Germany";
        return country;
    }

    private String getDefaultCurrency() {
        String countryName = getDefaultCountry();
        String[] countries = context.getResources().getStringArray(R.array.countries_array);
        String[] currencies = context.getResources().getStringArray(R.array.currencies_array);
        // countries_array and currencies_array must line up by index, so a match at index i yields
        // currencies[i]. With no match the method falls through to "EUR".
        for (int i = 0; i < countries.length; i++)
            if (countries[i].equals(countryName))
                return currencies[i];
        return "EUR";
    }

    /**
     * Returns a new editor on each call, so every setter commits its own change.
     */
    private SharedPreferences.Editor getEditor() {
        SharedPreferences sPrefs = context.getSharedPreferences(PREFERENCES_TAG, Context.MODE_PRIVATE);
        return sPrefs.edit();
    }

    private String translateToLocal(String foreignName) {
        String[] countries = context.getResources().getStringArray(R.array.countries_array);
        String[] countries_translated =
                context.getResources().getStringArray(R.array.countries_to_display_array);
        // countries_array holds English names that line up by index with
        // countries_to_display_array, which holds the names shown to the user.
        for (int i = 0; i < countries.length; i++) {
            if (countries[i].equals(foreignName)) {
                return countries_translated[i];
            }
        }
        // A name not found in the list falls back to a fixed entry of the display array, which
        // must therefore hold at least 19 entries.
        return countries_translated[18];
    }
}
