/*
 * Shows a list of stored car names and acts on the one tapped, in one of two modes set by
 * dialogFunction. EDIT_VEHICLE lists the cars after the first two entries from CarFileHandler and
 * opens EditVehicleActivity for the choice. CHOOSE_VEHICLE lists every name plus an add-vehicle
 * entry. Tapping a car saves it as active in SettingsManager; tapping the extra entry opens
 * AddNewVehicleActivity. The constructor builds and shows the dialog, so creating an instance is
 * all a caller does.
 */
package no.zalbetra.pricedrive.vehicles.boundary;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.text.Html;
import android.view.View;
import android.widget.Toast;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.MainActivity;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import org.json.JSONObject;

public class ChooseVehicleDialog {
    public static final int EDIT_VEHICLE = 0;
    public static final int CHOOSE_VEHICLE = 1;
    private MainActivity parentActivity;
    private int dialogFunction;
    private CarFileHandler carFileHandler;
    private AlertDialog dialog;

    public ChooseVehicleDialog(MainActivity parentActivity, int dialogFunction) {
        this(parentActivity, dialogFunction, true);
    }

    /**
     * dialogFunction must be set before buildDialog, since getCarNamesList reads it to shape the
     * list.
     */
    public ChooseVehicleDialog(MainActivity parentActivity, int dialogFunction, boolean cancelable) {
        carFileHandler = new CarFileHandler(parentActivity);
        this.parentActivity = parentActivity;
        this.dialogFunction = dialogFunction;
        dialog = buildDialog(parentActivity, cancelable);
        dialog.show();
        // Runs after show, because the title divider is looked up among the shown dialog's views.
        changeTitleAndDividerColor(parentActivity);
    }

    private void changeTitleAndDividerColor(MainActivity parentActivity) {
        try {
            int dividerId = parentActivity.getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = dialog.findViewById(dividerId);
            divider.setBackgroundColor(parentActivity.getResources().getColor(R.color.blue));
        } catch (Exception e) {}
    }

    private AlertDialog buildDialog(MainActivity parentActivity, boolean cancelable) {
        final CharSequence[] carNames = getCarNamesList();
        AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
        builder.setTitle(Html.fromHtml("<font color='#47A1EA'>" + parentActivity.getString(R.string.dialog_title_choose_car) + " </font>"));
        builder.setCancelable(cancelable);
        builder.setItems(carNames, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                // In choose mode the last index is always the appended add-vehicle label, not a
                // car name.
                if(dialogFunction == EDIT_VEHICLE)
                    createEditVehicleActivity(carNames[index].toString());
                else
                    if(index == carNames.length - 1)
                        createAddNewVehicleScreen();
                    else
                        setCarAsActive(carNames[index].toString());
            }
        });
        return builder.create();
    }

    private CharSequence[] getCarNamesList(){
        CharSequence[] carNames;
        if(dialogFunction == EDIT_VEHICLE){
            CharSequence[] carNamesWithWalkBike = carFileHandler.getCarNames();
            // Needs at least two entries from getCarNames. Example: five names give a three-item
            // list that starts at the third name.
            carNames = new CharSequence[carNamesWithWalkBike.length - 2];
            System.arraycopy(carNamesWithWalkBike, 2, carNames, 0, carNamesWithWalkBike.length - 2);
        }
        else{
            carNames = carFileHandler.getCarNames();
            // Example: three car names become four items, and tapping index 3 opens the add
            // screen.
            CharSequence[] newCarNames = new CharSequence[carNames.length + 1];
            System.arraycopy(carNames, 0, newCarNames, 0, carNames.length);
            newCarNames[newCarNames.length - 1] = parentActivity.getString(R.string.settings_add_vehicle_label);
            carNames = newCarNames;
        }
        return carNames;
    }

    private void setCarAsActive(String carName){
        try {
            JSONObject car = carFileHandler.getCarJSONObject(carName);
            SettingsManager.getInstance().saveActiveVehicle(car);
        }
        catch (Exception e){
            Toast.makeText(parentActivity, parentActivity.getString(R.string.toast_car_data_error), Toast.LENGTH_LONG).show();
        }
    }

    private void createEditVehicleActivity(String carName){
        Intent editVehicleIntent = new Intent(parentActivity, EditVehicleActivity.class);
        // EditVehicleActivity reads this extra as the name of the car to load.
        editVehicleIntent.putExtra("carName", carName);
        LocationService locationService = parentActivity.getLocationService();
        // The location service is told only when it exists, and the flag is cleared before the
        // next screen starts.
        if (locationService != null)
            locationService.setAllowDestroyMainActivity(false);
        parentActivity.startActivity(editVehicleIntent);
    }

    private void createAddNewVehicleScreen(){
        Intent addNewVehicleIntent = new Intent(parentActivity, AddNewVehicleActivity.class);
        if (parentActivity.getLocationService() != null)
            parentActivity.getLocationService().setAllowDestroyMainActivity(false);
        parentActivity.startActivity(addNewVehicleIntent);
    }
}
