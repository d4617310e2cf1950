/*
 * Keeps the user's cars as one JSON document, {"cars": [...]}, in a private app file, and offers
 * add, edit, delete, lookup and bulk-update operations on it. Each writing method follows the same
 * path: loadCarsFromJSON reads and parses the whole file, the array is changed in memory, and
 * saveToFile overwrites the file with the full document. Cars are matched by their exact "name"
 * string. A missing or unreadable file makes the loader return null, which the read methods turn
 * into null, 0 or false and the writing methods into a caught exception. Writing errors are
 * reported with a long Toast through the stored Context rather than thrown.
 */
package no.zalbetra.pricedrive.vehicles.control;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.extra_costs.entity.ExploitationCostsBundle;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Stores all cars in a JSON file.
 * Provides methods to edit, create or delete cars.
 */
public class CarFileHandler {

    /**
     * Context used both for file access (openFileInput and openFileOutput) and for the strings and
     * Toasts shown on failure.
     */
    private Context parentActivity;

    /**
     * Correction ratio given to new and edited cars.
     */
    private final static float DEFAULT_CORRECTION_RATIO = 0.85f;

    /**
     * All cars are stored in JSON_cars file.
     */
    private final static String CARS_FILENAME = "JSON_cars";

    public CarFileHandler(Context parentActivity) {
        this.parentActivity = parentActivity;
    }

    /**
     * Appends a new car with the default correction ratio, attaches its costs, then rewrites the
     * file. No check for an existing name is made here; carNameTaken can test the name first.
     */
    public void addCar(String carName, String fuelConsumption, int selectedFuelType, ExploitationCostsBundle exploitationCostsBundle) {
        try {
            JSONObject JSONCarFile = createJSONFileWithNewCar(carName, fuelConsumption, selectedFuelType);
            putExploitationCostsToCar(JSONCarFile, carName, exploitationCostsBundle);
            // Still runs if attaching the costs failed, because putExploitationCostsToCar catches
            // its own errors; the car is then saved without cost fields.
            saveToFile(JSONCarFile.toString());
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_could_not_save_file), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Removes every car whose name equals carName by copying the others into a new array. If the
     * file cannot be loaded, cars is null, the loop throws, and the deletion Toast is shown
     * without anything being written; an unknown name rewrites the file unchanged.
     */
    public void deleteCar(String carName) {
        try {
            JSONObject carFile = new JSONObject();
            JSONArray cars = loadCarsFromJSON();
            JSONArray updatedCarList = new JSONArray();
            for (int i = 0; i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                if (!car.getString("name").equals(carName)) {
                    updatedCarList.put(car);
                }
            }
            carFile.put("cars", updatedCarList);
            saveToFile(carFile.toString());
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_car_deletion_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Renames and updates each car named initialCarName in place, resetting its correction ratio
     * to DEFAULT_CORRECTION_RATIO (0.85) even if it had been adjusted; other keys on the object,
     * such as stored costs, stay until they are overwritten below.
     */
    public void editCar(String initialCarName, String carName, String fuelConsumption, int selectedFuelType, ExploitationCostsBundle exploitationCostsBundle) {
        try {
            JSONObject carFile = new JSONObject();
            JSONArray cars = loadCarsFromJSON();
            for (int i = 0; i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                if (car.getString("name").equals(initialCarName)) {
                    putCarParameters(carName, fuelConsumption, selectedFuelType, DEFAULT_CORRECTION_RATIO, car);
                }
            }
            carFile.put("cars", cars);
            // Must run after the loop: the costs are attached by looking up the new carName, which
            // only exists once the rename above has been applied.
            putExploitationCostsToCar(carFile, carName, exploitationCostsBundle);
            saveToFile(carFile.toString());
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_car_edit_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Linear search returning the first car with an exact, case-sensitive name match, or null when
     * none matches or the file is missing or cannot be parsed.
     */
    public JSONObject getCarJSONObject(String carName) {
        try {
            JSONArray cars = loadCarsFromJSON();
            for (int i = 0; i < cars.length(); i++) {
                JSONObject jsonObject = cars.getJSONObject(i);
                if (jsonObject.getString("name").equals(carName)) {
                    return jsonObject;
                }
            }
            return null;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Stores the product of the old correction ratio and the given one in the car.
     * The default value is the value of DEFAULT_CORRECTION_RATIO field.
     */
    public void putCorrectionRatioToCar(String carName, float oldCorrectionRatio, float correctionRatio) {
        try {
            JSONObject carFile = new JSONObject();
            JSONArray cars = loadCarsFromJSON();
            for (int i = 0; i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                if (car.getString("name").equals(carName)) {
                    // Fuel data is read back from the car and rewritten unchanged, so only the
                    // ratio changes. oldCorrectionRatio comes from the caller, not from the stored
                    // value. Example: 0.85 * 0.9 stores about 0.765.
                    putCarParameters(carName, car.getString("fuelConsumption"), car.getInt("fuelType"), oldCorrectionRatio * correctionRatio, car);
                }
            }
            carFile.put("cars", cars);
            saveToFile(carFile.toString());
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_car_edit_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Finds the car by name inside carFile and sets its four cost keys; a null bundle is replaced
     * by a new ExploitationCostsBundle. Values and distances are read at the same indices as
     * names, so those lists must be at least as long. Otherwise the exception is caught, a Toast
     * is shown and none of the keys are set.
     */
    private void putExploitationCostsToCar(JSONObject carFile, String carName, ExploitationCostsBundle exploitationCostsBundle) {
        JSONArray cars = null;
        JSONObject car = new JSONObject();
        if (exploitationCostsBundle == null) {
            exploitationCostsBundle = new ExploitationCostsBundle();
        }
        try {
            cars = carFile.getJSONArray("cars");
            for (int i = 0; i < cars.length(); i++) {
                car = cars.getJSONObject(i);
                if (car.getString("name").equals(carName)) {
                    break;
                }
            }
            JSONArray jCostsNames = new JSONArray();
            JSONArray jCostsValues = new JSONArray();
            JSONArray jCostsDistances = new JSONArray();
            for (int i = 0; i < exploitationCostsBundle.getExploitationCostsNames().size(); i++){
                jCostsNames.put(exploitationCostsBundle.getExploitationCostsNames().get(i));
                jCostsValues.put(exploitationCostsBundle.getExploitationCostsValues().get(i));
                jCostsDistances.put(exploitationCostsBundle.getExploitationCostsDistances().get(i));
            }
            car.put("exploitationCostsNames", jCostsNames);
            car.put("exploitationCostsValues", jCostsValues);
            car.put("exploitationCostsDistances", jCostsDistances);
            car.put("exploitationCostsTotal", exploitationCostsBundle.getExploitationCostsTotal());
            carFile.put("cars", cars);
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_car_edit_error), Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Multiplies every stored cost value by exchangeRate. For example, 100 at a rate of 0.1
     * becomes 10, and so is the total per 100 km. Names and distances are left unchanged. If any car
     * lacks the values array, the whole run is abandoned silently and nothing is written.
     */
    public void recalculateExploitationCostsToNewCurrency(float exchangeRate) {
        try {
            JSONObject carFile = new JSONObject();
            JSONArray cars = loadCarsFromJSON();
            for (int i = 0; i < cars.length(); i++) {
                JSONObject car = cars.getJSONObject(i);
                // getJSONArray here and getDouble on the total both throw when a key is missing,
                // and the empty catch swallows the exception, so a missing total also stops the
                // run before anything is saved.
                JSONArray exploitationCostsValues = car.getJSONArray("exploitationCostsValues");
                JSONArray newExploitationCostsValues = new JSONArray();
                for (int j = 0; j < exploitationCostsValues.length() ; j++) {
                    newExploitationCostsValues.put(exploitationCostsValues.getDouble(j) * exchangeRate);
                }
                car.put("exploitationCostsValues", newExploitationCostsValues);
                car.put("exploitationCostsTotal", car.getDouble("exploitationCostsTotal") * exchangeRate);
            }
            carFile.put("cars", cars);
            saveToFile(carFile.toString());
        } catch (Exception e) {}
    }

    /**
     * Also false when the file cannot be read, since getCarJSONObject returns null then.
     */
    public boolean carNameTaken(String carName) {
        return (getCarJSONObject(carName) != null);

    }

    /**
     * Null when there is no file or the list is empty, because getJSONObject(0) throws on an empty
     * array.
     */
    public JSONObject getFirstCar(){
        try {
            return loadCarsFromJSON().getJSONObject(0);
        } catch (Exception e) {}
        return null;
    }

    /**
     * Names come back in stored order, with null if the file cannot be loaded.
     */
    public CharSequence[] getCarNames() {
        try {
            JSONArray cars = loadCarsFromJSON();
            CharSequence[] carNames = new CharSequence[cars.length()];
            for (int i = 0; i < cars.length(); i++) {
                carNames[i] = cars.getJSONObject(i).getString("name");
            }
            return carNames;
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns 0 when the file is missing or cannot be parsed, the same as when no cars are stored.
     */
    public int getCarCount(){
        try {
            return loadCarsFromJSON().length();
        } catch (Exception e){}
        return 0;
    }

    /**
     * The only path that accepts a null list: on first use, when no file exists yet, it starts a
     * fresh array, so this is where the file's structure is first created.
     */
    private JSONObject createJSONFileWithNewCar(String carName, String fuelConsumption, int selectedFuelType) throws JSONException {
        JSONObject carFile = new JSONObject();
        JSONArray cars = loadCarsFromJSON();
        if (cars == null) {
            cars = new JSONArray();
        }

        addCarToJSONArray(carName, fuelConsumption, selectedFuelType, DEFAULT_CORRECTION_RATIO, cars);

        carFile.put("cars", cars);
        return  carFile;
    }

    /**
     * Returns null instead of throwing for a missing file, malformed JSON or a document without a
     * "cars" key; most callers rely on the resulting NullPointerException being caught.
     */
    private JSONArray loadCarsFromJSON() {
        try {
            JSONObject jsonObject = new JSONObject(getFileText());
            return jsonObject.getJSONArray("cars");
        } catch (Exception e) {}
        return null;
    }

    private void addCarToJSONArray(String carName, String fuelConsumption, int selectedFuelType, float correctionRatio, JSONArray cars) throws JSONException {
        JSONObject newCar = new JSONObject();
        putCarParameters(carName, fuelConsumption, selectedFuelType, correctionRatio, newCar);
        cars.put(newCar);
    }

    /**
     * Overwrites only these four keys, so when it is given an existing car object the cost keys
     * survive. fuelConsumption is stored as a string.
     */
    private void putCarParameters(String carName, String fuelConsumption, int selectedFuelType, float correctionRatio, JSONObject newCar) throws JSONException {
        newCar.put("name", carName);
        newCar.put("fuelType", selectedFuelType);
        newCar.put("fuelConsumption", fuelConsumption);
        newCar.put("correctionRatio", correctionRatio);
    }

    /**
     * Joins lines without separators. The JSON stays intact because saveToFile writes the output
     * of JSONObject.toString(), which contains no raw line breaks.
     */
    private String getFileText() throws IOException {
        InputStream inputStream = parentActivity.openFileInput(CARS_FILENAME);
        BufferedReader bufferedReader = new BufferedReader(new InputStreamReader(inputStream));
        StringBuilder stringBuilder = new StringBuilder();
        String receiveString;
        while((receiveString = bufferedReader.readLine()) != null) {
            stringBuilder.append(receiveString);
        }
        inputStream.close();
        return stringBuilder.toString();
    }

    private void saveToFile(String JSONOutputString) throws IOException {
        // MODE_PRIVATE truncates and replaces the file, so each save must carry the complete car
        // list.
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(parentActivity.openFileOutput(CARS_FILENAME, Context.MODE_PRIVATE));
        outputStreamWriter.write(JSONOutputString);
        outputStreamWriter.close();
    }
}
