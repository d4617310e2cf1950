/*
 * Screen for creating a vehicle, reusing the shared form of VehicleManagementActivity with its
 * delete button hidden. Saving validates the fields, stores the new car and makes it the active
 * vehicle before closing.
 */
package no.zalbetra.pricedrive.vehicles.boundary;

import android.os.Bundle;
import android.view.View;
import android.widget.Toast;

import no.zalbetra.pricedrive.R;

public class AddNewVehicleActivity extends VehicleManagementActivity{
    private boolean isFirstVehicle;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Defaults to false when the launching intent carries no such extra.
        isFirstVehicle = getIntent().getBooleanExtra("isFirstVehicle", false);
        if(isFirstVehicle)
            cancelButton.setText(getString(R.string.add_new_vehicle_exit_button));
        // Delete has no use for an unsaved car, so its button and the spacer view are hidden and
        // the button row's weight sum is changed.
        deleteButtonLayout.setVisibility(View.GONE);
        buttonsLayout.setWeightSum(79.8f);
        viewMargin.setVisibility(View.GONE);
    }

    protected void onSaveButtonClick() {
        String carName = carNameTextField.getText().toString().trim();
        String fuelConsumption = fuelConsumptionTextField.getText().toString().trim();
        // Checks run in order: empty fields, then a duplicate name, then forbidden characters;
        // only the first failing check is reported.
        if(fieldsEmpty())
            Toast.makeText(this, getString(R.string.toast_fields_empty), Toast.LENGTH_LONG).show();
        else if(carFileHandler.carNameTaken(carName)) {
            Toast.makeText(this, getString(R.string.toast_car_exists), Toast.LENGTH_LONG).show();
        } else if(isInvalidFileName(carName))
            Toast.makeText(this, getString(R.string.toast_car_name_not_allowed_before) + " \\ / : * ? \" < > | " + getString(R.string.toast_car_name_not_allowed_after), Toast.LENGTH_LONG).show();
        else{
            carFileHandler.addCar(carName, fuelConsumption, selectedFuelType, exploitationCostsBundle);
            // The new car becomes the active vehicle straight away, using the total from its
            // exploitation costs.
            settingsManager.saveActiveVehicle(carName, selectedFuelType, Float.parseFloat(fuelConsumption), exploitationCostsBundle.getExploitationCostsTotal());
            finish();
        }
    }

    @Override
    protected void onDeleteButtonClick() {}

    protected void onCancelButtonClick() {
        // Result code 1 is set only when launched as the first vehicle, so the caller can tell
        // that exit apart.
        if (isFirstVehicle)
            setResult(1);
        finish();
    }
}
