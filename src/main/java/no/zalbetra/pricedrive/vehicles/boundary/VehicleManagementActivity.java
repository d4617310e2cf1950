/*
 * Shared form for adding and editing a car: name, fuel consumption, fuel type and exploitation
 * costs. Its save, delete and cancel buttons are wired to abstract hooks that subclasses fill in.
 * onCreate sets the layout and looks up every view first, so subclasses can use these fields right
 * after super.onCreate. Pop-up dialogs are guarded by allowShowingDialog, which a click clears and
 * the next window focus change sets again, so a quick second tap does not open a second dialog.
 */
package no.zalbetra.pricedrive.vehicles.boundary;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.extra_costs.boundary.ExploitationCostDialog;
import no.zalbetra.pricedrive.extra_costs.entity.ExploitationCostsBundle;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public abstract class VehicleManagementActivity extends AppCompatActivity {
    protected SettingsManager settingsManager;
    protected CarFileHandler carFileHandler;
    protected LinearLayout buttonsLayout;
    protected LinearLayout saveButtonLayout;
    protected LinearLayout deleteButtonLayout;
    protected LinearLayout cancelButtonLayout;
    protected LinearLayout exploitationCostsLayout;
    protected EditText carNameTextField;
    protected EditText fuelConsumptionTextField;
    protected EditText fuelTypeTextField;
    protected TextView fuelTypeUnitTextField;
    protected TextView cancelButton;
    /**
     * Index into the four fuel types, set by the fuel type dialog; it stays 0 until a choice or a
     * loaded car sets it.
     */
    protected int selectedFuelType;
    private ImageView fuelInfoButton;
    protected ExploitationCostsBundle exploitationCostsBundle;
    protected View viewMargin;
    /**
     * Cleared when a dialog is opened and set again in onWindowFocusChanged.
     */
    private boolean allowShowingDialog = true;

    /**
     * Rejects the nine characters listed, which the subclasses also quote in their toast. Example:
     * "A/B" is invalid, "Car 1" is valid.
     */
    protected boolean isInvalidFileName(String carName){
        return carName.contains("/") || carName.contains("\\") || carName.contains(":") || carName.contains("*") ||
                carName.contains("?") || carName.contains("<") || carName.contains(">") || carName.contains("\"") || carName.contains("|");
    }

    /**
     * Uses the untrimmed text, so a field holding only spaces counts as filled.
     */
    protected boolean fieldsEmpty(){
        return carNameTextField.getText().toString().isEmpty() || fuelConsumptionTextField.getText().toString().isEmpty() ||
                fuelTypeTextField.getText().toString().isEmpty();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        settingsManager = SettingsManager.getInstance();
        // Both subclasses share this one layout; AddNewVehicleActivity hides parts of it.
        setContentView(R.layout.activity_add_new_vehicle);
        initComponents();
        carFileHandler = new CarFileHandler(this);
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);
        // Starts empty; EditVehicleActivity replaces it with the stored costs.
        exploitationCostsBundle = new ExploitationCostsBundle();
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the context with the Calligraphy library so its font handling applies to this
        // activity's views.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    private void initComponents(){
        buttonsLayout = (LinearLayout)findViewById(R.id.add_new_vehicle_buttons_layout);
        carNameTextField = (EditText)findViewById(R.id.add_new_vehicle_name_edittext);

        fuelConsumptionTextField = (EditText)findViewById(R.id.add_new_vehicle_fuel_consumption_edittext);
        fuelTypeUnitTextField = (TextView)findViewById(R.id.add_new_vehicle_fuel_unit_textview);
        fuelTypeTextField = (EditText)findViewById(R.id.add_new_vehicle_fuel_type_edittext);
        // Tapping the fuel type field opens the chooser dialog, which also sets selectedFuelType.
        fuelTypeTextField.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                displayFuelTypeDialog();
            }
        });

        cancelButton = (TextView)findViewById(R.id.add_new_vehicle_cancel_button);
        fuelInfoButton = (ImageView)findViewById(R.id.add_new_vehicle_info);
        fuelInfoButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onInfoFuelButtonClick();
            }
        });

        saveButtonLayout = (LinearLayout)findViewById(R.id.add_new_vehicle_save_button_layout);
        saveButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onSaveButtonClick();
            }
        });

        deleteButtonLayout = (LinearLayout)findViewById(R.id.add_new_vehicle_delete_button_layout);
        deleteButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onDeleteButtonClick();
            }
        });

        cancelButtonLayout = (LinearLayout)findViewById(R.id.add_new_vehicle_cancel_button_layout);
        cancelButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCancelButtonClick();
            }
        });

        viewMargin = findViewById(R.id.add_new_vehicle_view);

        exploitationCostsLayout = (LinearLayout)findViewById(R.id.add_new_vehicle_exploitation_costs_button);
        exploitationCostsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onExploitationButtonClick();
            }
        });
    }

    private void onExploitationButtonClick(){
        // Guards against a null bundle, since setExploitationCostsBundle stores whatever value it
        // is given.
        if(exploitationCostsBundle == null)
            exploitationCostsBundle = new ExploitationCostsBundle();
        if(allowShowingDialog) {
            allowShowingDialog = false;
            new ExploitationCostDialog(this, exploitationCostsBundle);
        }
    }

    /**
     * Replaces the bundle that both save handlers read for the cost total.
     */
    public void setExploitationCostsBundle(ExploitationCostsBundle exploitationCostsBundle){
        this.exploitationCostsBundle = exploitationCostsBundle;
    }

    private void onInfoFuelButtonClick(){
        // The info list depends on selectedFuelType, so a fuel type must be chosen first.
        if(fuelTypeTextField.getText().toString().isEmpty())
            Toast.makeText(this, this.getString(R.string.toast_select_fuel_type), Toast.LENGTH_LONG).show();
        else if(allowShowingDialog) {
            allowShowingDialog = false;
            new FuelConsumptionInfoDialog(this, selectedFuelType, fuelConsumptionTextField);
        }
    }

    private void displayFuelTypeDialog(){
        final CharSequence[] fuelTypes = new CharSequence[4];
        fuelTypes[0] = getString(R.string.global_gasoline);
        fuelTypes[1] = getString(R.string.global_diesel);
        fuelTypes[2] = getString(R.string.global_LPG);
        fuelTypes[3] = getString(R.string.global_electric);
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setTitle(getString(R.string.dialog_title_choose_fuel_type));

        builder.setItems(fuelTypes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int index) {
                fuelTypeTextField.setText(fuelTypes[index]);
                // The index is stored as the fuel type; its order must match the array in
                // EditVehicleActivity and the stored car data.
                selectedFuelType = index;
            }
        });
        AlertDialog alert = builder.create();
        alert.show();
    }

    @Override
    public void onBackPressed() {
        // Back behaves exactly like the cancel button, including any result code a subclass sets.
        onCancelButtonClick();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Runs on both focus loss and gain, so the guard is re-armed once a dialog opens or
        // closes.
        allowShowingDialog = true;
        // The unit label is picked by comparing the displayed fuel name with the electric label,
        // so it refreshes after any dialog changes that field.
        if(fuelTypeTextField.getText().toString().equals(getString(R.string.global_electric))){
            fuelTypeUnitTextField.setText(" (kWh/100km)");
        }
        else {
            fuelTypeUnitTextField.setText(R.string.add_new_vehicle_fuel_unit);
        }
    }

    protected abstract void onSaveButtonClick();
    protected abstract void onDeleteButtonClick();
    protected abstract void onCancelButtonClick();
}
