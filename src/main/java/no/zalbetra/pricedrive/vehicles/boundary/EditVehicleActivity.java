/*
 * Screen for changing or deleting one stored car, named by the carName extra. It fills the shared
 * form from that car's JSON. Saving writes the edits and keeps the active vehicle and the history
 * file in step with a renamed car. Deleting removes the car and its history and picks a new active
 * car when needed.
 */
package no.zalbetra.pricedrive.vehicles.boundary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.widget.Toast;

import java.util.ArrayList;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.extra_costs.entity.ExploitationCostsBundle;
import no.zalbetra.pricedrive.history.control.HistoryFileHandler;

import org.json.JSONArray;
import org.json.JSONObject;

public class EditVehicleActivity extends VehicleManagementActivity{
    private String initialCarName;
    private HistoryFileHandler historyFileHandler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The base onCreate builds the views and carFileHandler, which loadCarValuesToEditTexts
        // needs.
        super.onCreate(savedInstanceState);
        historyFileHandler = new HistoryFileHandler(this);
        initialCarName = getIntent().getStringExtra("carName");
        loadCarValuesToEditTexts();
    }

    private void loadCarValuesToEditTexts(){
        JSONObject car = carFileHandler.getCarJSONObject(initialCarName);
        // Same order as the fuel type dialog, so the stored fuelType integer indexes it directly:
        // 0 gasoline, 1 diesel, 2 LPG, 3 electric.
        CharSequence[] fuelTypes = new CharSequence[4];
        fuelTypes[0] = getString(R.string.global_gasoline);
        fuelTypes[1] = getString(R.string.global_diesel);
        fuelTypes[2] = getString(R.string.global_LPG);
        fuelTypes[3] = getString(R.string.global_electric);

        try {
            carNameTextField.setText(car.getString("name"));
            fuelConsumptionTextField.setText(car.getString("fuelConsumption"));
            selectedFuelType = car.getInt("fuelType");
            fuelTypeTextField.setText(fuelTypes[selectedFuelType]);

            ArrayList<String> exploitationCostsNames = new ArrayList<String>();
            ArrayList<String> exploitationCostsValues = new ArrayList<String>();
            ArrayList<String> exploitationCostsDistances = new ArrayList<String>();

            JSONArray exploitationCostsNamesJSON = car.getJSONArray("exploitationCostsNames");
            JSONArray exploitationCostsValuesJSON = car.getJSONArray("exploitationCostsValues");
            JSONArray exploitationCostsDistancesJSON = car.getJSONArray("exploitationCostsDistances");
            // The three JSON arrays are parallel. The names array sets the count, and a shorter
            // values or distances array throws into the catch.
            for(int i = 0; i < exploitationCostsNamesJSON.length(); i++){
                exploitationCostsNames.add(exploitationCostsNamesJSON.getString(i));
                exploitationCostsValues.add(exploitationCostsValuesJSON.getString(i));
                exploitationCostsDistances.add(exploitationCostsDistancesJSON.getString(i));
            }

            // Replaces the empty bundle made in the base onCreate; if any read above fails first,
            // that empty bundle stays.
            exploitationCostsBundle = new ExploitationCostsBundle(exploitationCostsNames, exploitationCostsValues, exploitationCostsDistances);
        }
        catch (Exception e)
        {
            e.printStackTrace();
            Toast.makeText(EditVehicleActivity.this, getString(R.string.toast_car_data_error), Toast.LENGTH_LONG).show();
        }
    }

    protected void onSaveButtonClick() {
        String carName = carNameTextField.getText().toString().trim();
        String fuelConsumption = fuelConsumptionTextField.getText().toString().trim();
        if(fieldsEmpty())
            Toast.makeText(this, getString(R.string.toast_fields_empty), Toast.LENGTH_LONG).show();
        else if(carFileHandler.carNameTaken(carName) && !carName.equals(initialCarName))
            Toast.makeText(this, getString(R.string.toast_car_exists), Toast.LENGTH_LONG).show();
        else if(isInvalidFileName(carName))
            Toast.makeText(this, getString(R.string.toast_car_name_not_allowed_before) + " \\ / : * ? \" < > | " + getString(R.string.toast_car_name_not_allowed_after), Toast.LENGTH_LONG).show();
        else{
            carFileHandler.editCar(initialCarName, carName, fuelConsumption, selectedFuelType, exploitationCostsBundle);
            // Compared with the old name, since the active vehicle is still saved under it.
            // Example: renaming active car A to B saves B as the active vehicle.
            if(initialCarName.equals(settingsManager.getActiveVehicleName()))
                settingsManager.saveActiveVehicle(carName, selectedFuelType, Float.parseFloat(fuelConsumption), exploitationCostsBundle.getExploitationCostsTotal());
            // History is kept per car name, so a rename moves the file from the old name to the
            // new one.
            if(!initialCarName.equals(carName))
                historyFileHandler.renameJSONHistoryFile(initialCarName, carName);
            finish();
        }
    }

    protected void onDeleteButtonClick() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // Not cancelable, so the user must answer yes or no.
        builder.setMessage(getString(R.string.add_new_vehicle_are_you_sure))
                .setCancelable(false)
                .setPositiveButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        carFileHandler.deleteCar(initialCarName);
                        historyFileHandler.deleteJSONHistoryFile(initialCarName);
                        // After the delete, if this car was active, the first remaining car is
                        // made active.
                        if(initialCarName.equals(settingsManager.getActiveVehicleName()))
                            setFirstCarAsActive();
                        finish();
                    }
                })
                .setNegativeButton(getString(R.string.global_no), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();
    }

    protected void onCancelButtonClick() {
        finish();
    }

    /**
     * Failures are ignored without any message, unlike loading, which shows a toast.
     */
    private void setFirstCarAsActive(){
        try {
            JSONObject car = carFileHandler.getFirstCar();
            settingsManager.saveActiveVehicle(car);
        }
        catch (Exception e){

        }
    }

}
