/*
 * Stores each car's ride history as a JSON file in the app's private files directory, named after
 * the car and shaped as {"history":[ride, ...]}. Every public operation reads the whole file
 * through loadHistoryFromJSON and getFileText and works on the array in memory. Write operations
 * then serialize the complete object again and overwrite the file through saveToFile.
 * putRideParameters defines the fields of one ride and is shared by adding and editing, so both
 * produce the same keys. Failed writes show a toast, and failed reads return null. A ride is
 * addressed by its array position or, when editing, by its timeOfStart.
 */
package no.zalbetra.pricedrive.history.control;

import android.content.Context;
import android.widget.Toast;

import java.io.BufferedReader;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.ArrayList;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.history.entity.HistoryListData;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HistoryFileHandler {
    /**
     * Supplies the files directory, the file streams, the string resources and the toast context
     * for every operation.
     */
    private Context parentActivity;

    public HistoryFileHandler(Context parentActivity) {
        this.parentActivity = parentActivity;
    }

    public void addStatistics(String carName, RideStatistics rideStatistics) {
        // Writes to JSON history file
        try {
            // Loads the existing history, appends the ride at the end and returns the whole
            // object, so rides stay in the order they were added.
            JSONObject JSONHistoryFile = createJSONFileWithNewStatistics(carName, rideStatistics);
            saveToFile(JSONHistoryFile.toString(), carName);
        } catch (Exception e) {
            // Any failure while building or writing ends here, and the file keeps whatever was
            // last written.
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_could_not_save_file), Toast.LENGTH_LONG).show();
        }
    }

    public RideStatistics getRideStatistics(int index, String carName) {
        // Loads statistics from ride
        RideStatistics statistics = null;
        try {
            // A missing file makes loadHistoryFromJSON return null, and an out-of-range index
            // makes getJSONObject throw; both cases fall through to return null.
            statistics = new RideStatistics(loadHistoryFromJSON(carName).getJSONObject(index));
        } catch (Exception e) {
            // Fail silently
        }
        return statistics;
    }

    public void renameJSONHistoryFile(String oldCarName, String newCarName) {
        // Renames the history-file
        File oldFile = new File(parentActivity.getFilesDir(), oldCarName);
        // Both files are resolved in getFilesDir, the same directory that openFileInput and
        // openFileOutput use, so the renamed file is found under the new car name.
        File newFile = new File(parentActivity.getFilesDir(), newCarName);
        oldFile.renameTo(newFile);
    }

    /**
     * Deletes the history-file of a car
     */
    public void deleteJSONHistoryFile(String carName) {
        // Because the car name is the file name, this removes all rides of that car at once.
        File file = new File(parentActivity.getFilesDir(), carName);
        file.delete();
    }

    public void deleteSingleRideFromFile(String carName, int index) {
        try {
            JSONObject newJSON = new JSONObject();
            JSONArray history = loadHistoryFromJSON(carName);
            // Builds a new array that keeps every ride except the one at index. For example, with
            // rides 0, 1 and 2 and index 1, rides 0 and 2 remain. An index outside the range keeps
            // all rides, and the file is rewritten unchanged.
            JSONArray newHistory = new JSONArray();
            for (int i = 0; i < history.length(); i++) {
                JSONObject currentObject = history.getJSONObject(i);

                if (i != index) {
                    newHistory.put(currentObject);
                }

            }
            newJSON.put("history", newHistory);
            saveToFile(newJSON.toString(), carName);
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_could_not_delete_history), Toast.LENGTH_LONG).show();
        }
    }

    public void editSingleRideHistory(String carName, RideStatistics rideStatistics) {
        try {
            JSONObject newJSON = new JSONObject();
            JSONArray history = loadHistoryFromJSON(carName);
            for (int i = 0; i < history.length(); i++) {
                JSONObject currentObject = history.getJSONObject(i);
                // Rides are matched by their start time, and only the first match is overwritten
                // in place with the new values.
                if (currentObject.getLong("timeOfStart") == rideStatistics.getTimeOfStart()) {
                    putRideParameters(rideStatistics, currentObject);
                    break;
                }
            }
            // The loaded array itself was changed, so it is written back whole. If no ride
            // matched, the file content stays the same.
            newJSON.put("history", history);
            saveToFile(newJSON.toString(), carName);
        } catch (Exception e) {
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_could_not_delete_history), Toast.LENGTH_LONG).show();
        }
    }

    public HistoryListData[] getHistoryListData(String carName) {
        // Checks if car history exists
        HistoryListData[] historyListData;
        try {
            // If no history exists, history is null, history.length() throws, and the catch
            // returns null instead of an empty array.
            JSONArray history = loadHistoryFromJSON(carName);
            // Gets all history data
            historyListData = new HistoryListData[history.length()];
            for (int i = 0; i < history.length(); i++) {
                JSONObject currentObject = history.getJSONObject(i);
                // The displayed cost is the sum of fuel, extra and exploitation costs. For
                // example, 10.5 + 2.0 + 1.5 gives 14.0. All keys read here are written by
                // putRideParameters.
                historyListData[i] = new HistoryListData(
                        currentObject.getLong("timeOfStart"),
                        currentObject.getLong("totalTime"),
                        (float) (currentObject.getDouble("totalFuelCost") + currentObject.getDouble("totalExtraCost") + currentObject.getDouble("totalExploitationCosts")),
                        (float) currentObject.getDouble("totalDistance"),
                        currentObject.getString("currency")
                );
            }
        } catch (Exception e) {
            historyListData = null;
        }
        return historyListData;
    }

    public String[] getCurrenciesData(String carName) {
        // Checks if car history exists
        ArrayList<String> currenciesData;
        try {
            JSONArray history = loadHistoryFromJSON(carName);

            // Gets all currencies in the history
            currenciesData = new ArrayList<String>();
            for (int i = 0; i < history.length(); i++) {
                JSONObject currentObject = history.getJSONObject(i);

                String currentCurrency = currentObject.getString("currency");
                // Keeps the first-seen order and drops repeats. For example, NOK, EUR, NOK gives
                // [NOK, EUR].
                if (!currenciesData.contains(currentCurrency)) {
                    currenciesData.add(currentCurrency);
                }
            }
        } catch (Exception e) {
            currenciesData = null;
        }

        if (currenciesData == null) {
            return null;
        }
        return currenciesData.toArray(new String[currenciesData.size()]);
    }

    /**
     * @param startDate Date to start
     * @param endDate   Date to end
     * @return Accumulated RideStatistics object
     */
    public RideStatistics getRideStatisticsBetweenDates(long startDate, long endDate, String carName, String currency) {
        RideStatistics statistics;
        try {
            JSONArray history = loadHistoryFromJSON(carName);
            // Iterates through several ride statistics and add when in the right timeperiode
            statistics = new RideStatistics();
            for (int i = 0; i < history.length(); i++) {
                RideStatistics statisticsToAdd = new RideStatistics(history.getJSONObject(i));

                // Both date bounds are inclusive, so a ride starting exactly at endDate is
                // counted. Rides in any other currency are skipped, so costs in different
                // currencies are never summed.
                if (endDate >= statisticsToAdd.getTimeOfStart() && statisticsToAdd.getTimeOfStart() >= startDate && statisticsToAdd.getCurrency().equals(currency)) {
                    statistics.add(statisticsToAdd);
                }
            }
        } catch (Exception e) {
            // One unreadable ride discards the whole sum, and a missing file also yields null.
            statistics = null;
        }

        return statistics;
    }

    private JSONObject createJSONFileWithNewStatistics(String carName, RideStatistics rideStatistics) throws JSONException {
        JSONObject historyJSON = new JSONObject();
        JSONArray history = loadHistoryFromJSON(carName);
        // A missing or unreadable file starts a fresh history, so the first saved ride creates the
        // file.
        if (history == null) {
            history = new JSONArray();

        }
        JSONArray historyArray = addHistoryToJSONArray(rideStatistics, history);

        historyJSON.put("history", historyArray);
        return historyJSON;
    }

    private JSONArray loadHistoryFromJSON(String carName) {
        JSONArray history = null;
        try {
            JSONObject carHistory = new JSONObject(getFileText(carName));
            // Returns null both when the file is absent and when it lacks a "history" array;
            // callers either check for null or rely on the exception that follows.
            history = carHistory.getJSONArray("history");
        } catch (Exception e) {
            // Fail silently
        }
        return history;
    }

    private String getFileText(String file) throws IOException {
        InputStream inputStream = parentActivity.openFileInput(file);
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream);
        BufferedReader bufferedReader = new BufferedReader(inputStreamReader);
        StringBuilder stringBuilder = new StringBuilder();
        String receiveString;

        // Reads the JSON-file
        while ((receiveString = bufferedReader.readLine()) != null) {
            // readLine drops line breaks, so the lines are joined directly. The file holds the
            // single-line output of JSONObject.toString, so nothing is lost.
            stringBuilder.append(receiveString);
        }
        inputStream.close();
        return stringBuilder.toString();
    }

    private JSONArray addHistoryToJSONArray(RideStatistics rideStatistics, JSONArray histories) throws JSONException {
        // Adds the statistics to a new history object
        JSONObject newStatisticsObject = new JSONObject();
        putRideParameters(rideStatistics, newStatisticsObject);

        // Add to several histories
        histories.put(newStatisticsObject);
        return histories;
    }

    private void saveToFile(String JSONOutputString, String carName) throws IOException {
        // Add file
        OutputStreamWriter outputStreamWriter = new OutputStreamWriter(parentActivity.openFileOutput(carName, Context.MODE_PRIVATE));
        try {
            outputStreamWriter.write(JSONOutputString);
        } finally {
            // Closing in finally releases the stream even when the write throws; the exception
            // still reaches the caller's catch.
            outputStreamWriter.close();
        }
    }

    private void putRideParameters(RideStatistics rideStatistics, JSONObject newStatisticsObject) throws JSONException {
        newStatisticsObject.put("totalTime", rideStatistics.getTotalTime());
        newStatisticsObject.put("timeOfStart", rideStatistics.getTimeOfStart());
        newStatisticsObject.put("totalDistance", rideStatistics.getTotalDistance());
        newStatisticsObject.put("averageVelocity", rideStatistics.getAverageVelocity());
        newStatisticsObject.put("averageFuelConsumption", rideStatistics.getAverageFuelConsumption());
        newStatisticsObject.put("carbonDioxideEmission", rideStatistics.getCarbonDioxideEmission());
        newStatisticsObject.put("totalFuelConsumption", rideStatistics.getTotalFuelConsumption());
        newStatisticsObject.put("totalCostGasoline", rideStatistics.getTotalCostGasoline());
        newStatisticsObject.put("totalCostElectric", rideStatistics.getTotalCostElectric());
        newStatisticsObject.put("totalCostDiesel", rideStatistics.getTotalCostDiesel());
        newStatisticsObject.put("totalCostLPG", rideStatistics.getTotalCostLPG());
        newStatisticsObject.put("totalFuelCost", rideStatistics.getTotalFuelCost());
        newStatisticsObject.put("currency", rideStatistics.getCurrency());
        newStatisticsObject.put("fuelType", rideStatistics.getFuelType());
        newStatisticsObject.put("totalExtraCost", rideStatistics.getTotalExtraCost());
        newStatisticsObject.put("totalExploitationCosts", rideStatistics.getTotalExploitationCosts());
        ArrayList<String> extraCostValues = rideStatistics.getExtraCostValues();
        ArrayList<String> extraCostNames = rideStatistics.getExtraCostNames();

        JSONArray extraCostValuesJSON = new JSONArray();
        JSONArray extraCostNamesJSON = new JSONArray();
        // Names and values go into two parallel arrays paired by position, with the loop bounded
        // by the number of names.
        for (int i = 0; i < extraCostNames.size(); i++) {
            extraCostValuesJSON.put(extraCostValues.get(i));
            extraCostNamesJSON.put(extraCostNames.get(i));
        }
        newStatisticsObject.put("extraCostValues", extraCostValuesJSON);
        newStatisticsObject.put("extraCostNames", extraCostNamesJSON);

    }
}
