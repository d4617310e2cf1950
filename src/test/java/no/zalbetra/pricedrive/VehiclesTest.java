/*
 * Drives the vehicle screens of the app under Robolectric and checks both what the user sees and
 * what gets stored. Each test launches the app afresh and opens a form through a menu item or a
 * click. It fills the form through TestApp helpers, then reads back the car file, the ride history
 * and the SettingsManager singleton. The stored fleet starts with the two vehicles Bike and Walk,
 * which is why counts and name lists begin from them. ShadowToast gives only the latest toast, so
 * each message check must follow the click it is about.
 */
package no.zalbetra.pricedrive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.ListView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Arrays;

import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;
import no.zalbetra.pricedrive.vehicles.boundary.AddNewVehicleActivity;
import no.zalbetra.pricedrive.vehicles.boundary.EditVehicleActivity;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Choosing, adding, editing and deleting vehicles, with their running costs. */
@RunWith(RobolectricTestRunner.class)
public class VehiclesTest {

    /** Launches the app with Bike active and opens Add vehicle from the menu. */
    private static AddNewVehicleActivity openAddForm() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp.pick(0);
        shadowOf(activity).clickMenuItem(R.id.settings_add_vehicle);
        return TestApp.next(activity, AddNewVehicleActivity.class);
    }

    @Test
    public void chosenVehicleIsShownOnNewRide() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launchWithCar("Zoe", 3, "18");
        MainActivity activity = controller.get();

        // Fuel type index 3 shows as Electric with the unit kWh/100km, and the consumption, passed
        // as the string 18, comes back printed as a double, 18.0.
        assertEquals("Zoe", TestApp.text(activity, R.id.current_car_title_textview));
        assertEquals("Electric", TestApp.text(activity, R.id.new_ride_fuel_type_textview));
        assertEquals("18.0", TestApp.text(activity, R.id.new_ride_fuel_consumption_textview));
        assertEquals("kWh/100km", TestApp.text(activity, R.id.new_ride_fuel_unit_textview));

        activity.findViewById(R.id.new_ride_current_car_layout).performClick();
        // Index 1 is Walk, which stores no fuel data, so the three fuel fields below go blank
        // rather than keeping Zoe's values.
        TestApp.pick(1);
        // Window focus is handed back to the activity, as when the chooser dialog closes, before
        // the labels are read again.
        controller.windowFocusChanged(true);
        assertEquals("Walk", TestApp.text(activity, R.id.current_car_title_textview));
        assertEquals("", TestApp.text(activity, R.id.new_ride_fuel_type_textview));
        assertEquals("", TestApp.text(activity, R.id.new_ride_fuel_consumption_textview));
        assertEquals("", TestApp.text(activity, R.id.new_ride_fuel_unit_textview));
    }

    @Test
    public void savingRefusesEmptyFieldsTakenNamesAndForbiddenCharacters() throws Exception {
        AddNewVehicleActivity form = openAddForm();

        // Pressed with every field empty, so the blank-field check is the first to refuse.
        form.findViewById(R.id.add_new_vehicle_save_button_layout).performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        // Walk is one of the two starting vehicles, so the name clashes even though the other
        // fields are filled.
        TestApp.saveVehicle(form, "Walk", 0, "6");
        assertEquals("A vehicle with this name already exists", ShadowToast.getTextOfLatestToast());
        TestApp.saveVehicle(form, "My/car", 0, "6");
        // Only the prefix is compared, so the rest of the message may change without breaking the
        // test.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("The name may not contain"));

        // Still just the two starting vehicles: none of the three refused saves reached the car
        // file, and the form stays open.
        assertEquals(2, new CarFileHandler(form).getCarCount());
        assertFalse(form.isFinishing());
    }

    @Test
    public void runningCostsAreStoredWithTheNewCarAndBecomeActive() throws Exception {
        AddNewVehicleActivity form = openAddForm();

        form.findViewById(R.id.add_new_vehicle_exploitation_costs_button).performClick();
        Dialog costs = ShadowDialog.getLatestDialog();
        // A blank distance is refused like any other blank field and adds nothing, as the count of
        // 2 below shows after three adds and one removal.
        addCost(costs, "insurance", "6000", "");
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        addCost(costs, "insurance", "6000", "15000");
        addCost(costs, "tyres", "4000", "40000");
        addCost(costs, "wash", "100", "1000");
        ListView list = costs.findViewById(R.id.dialog_costs_list);
        // Clicking a row removes that cost: row 2 is wash, so insurance and tyres remain.
        shadowOf(list).performItemClick(2);
        assertEquals(2, list.getCount());
        costs.findViewById(R.id.dialog_costs_ok_button).performClick();
        TestApp.saveVehicle(form, "Golf", 0, "6.5");

        JSONObject car = new CarFileHandler(form).getCarJSONObject("Golf");
        // The total is the sum of value divided by distance, times 100: 6000/15000 = 0.4 plus
        // 4000/40000 = 0.1 gives 0.5, stored as 50.0. The removed wash, 100/1000 = 0.1, would have
        // made it 60.
        assertEquals(50.0, car.getDouble("exploitationCostsTotal"), 1e-9);
        assertEquals("[\"insurance\",\"tyres\"]", car.getJSONArray("exploitationCostsNames").toString());
        // A newly saved car becomes the active one, and its cost total is carried into the
        // settings.
        assertEquals("Golf", SettingsManager.getInstance().getActiveVehicleName());
        assertEquals(50.0, SettingsManager.getInstance().getActiveExploitationCosts(), 1e-4);
        // A successful save closes the form.
        assertTrue(form.isFinishing());
    }

    /**
     * Fills the three fields of the costs dialog and presses its add button. An empty string
     * leaves a field blank, which the dialog refuses with a toast.
     */
    private static void addCost(Dialog dialog, String name, String value, String distance) {
        ((EditText) dialog.findViewById(R.id.dialog_costs_name_edittext)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_costs_value_edittext)).setText(value);
        ((EditText) dialog.findViewById(R.id.dialog_costs_distance_edittext)).setText(distance);
        dialog.findViewById(R.id.dialog_costs_add_button).performClick();
    }

    @Test
    public void editRenamesWithHistoryAndDeleteRemovesCarAndHistory() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp.pick(0);
        shadowOf(activity).clickMenuItem(R.id.settings_edit_vehicles);
        // Only Bike and Walk exist and they are not offered for editing, so the edit menu refuses
        // at first.
        assertEquals("There is no vehicle to edit", ShadowToast.getTextOfLatestToast());

        shadowOf(activity).clickMenuItem(R.id.settings_add_vehicle);
        // Fuel type index 1 is Diesel, as the edit form shows below.
        TestApp.saveVehicle(TestApp.next(activity, AddNewVehicleActivity.class), "Golf", 1, "5");
        HistoryFileHandler history = new HistoryFileHandler(activity);
        // One ride is logged under Golf so that the rename can be seen moving it.
        history.addStatistics("Golf", new RideStatistics());

        shadowOf(activity).clickMenuItem(R.id.settings_edit_vehicles);
        AlertDialog editList = ShadowAlertDialog.getLatestAlertDialog();
        // Golf is the only entry; the starting vehicles are again left out.
        assertEquals(1, editList.getListView().getCount());
        TestApp.pick(0);
        EditVehicleActivity form = TestApp.next(activity, EditVehicleActivity.class);
        assertEquals("Diesel", ((EditText) form.findViewById(R.id.add_new_vehicle_fuel_type_edittext)).getText().toString());
        TestApp.saveVehicle(form, "Passat", 1, "5.5");

        CarFileHandler cars = new CarFileHandler(activity);
        // The rename keeps Passat where Golf stood, last after the starting vehicles.
        assertEquals(Arrays.asList("Bike", "Walk", "Passat"), Arrays.asList(cars.getCarNames()));
        // History under the old name is gone entirely, giving null rather than an empty array,
        // while its one ride now sits under Passat.
        assertNull(history.getHistoryListData("Golf"));
        assertEquals(1, history.getHistoryListData("Passat").length);
        // Golf has been active since it was saved, so renaming it renames the active vehicle.
        assertEquals("Passat", SettingsManager.getInstance().getActiveVehicleName());

        shadowOf(activity).clickMenuItem(R.id.settings_edit_vehicles);
        TestApp.pick(0);
        form = TestApp.next(activity, EditVehicleActivity.class);
        form.findViewById(R.id.add_new_vehicle_delete_button_layout).performClick();
        // Deleting asks for confirmation first; the positive button carries it out.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);

        // Both the car and its history are removed. With the active car gone, the active vehicle
        // falls back to Bike, the first one left.
        assertEquals(Arrays.asList("Bike", "Walk"), Arrays.asList(cars.getCarNames()));
        assertNull(history.getHistoryListData("Passat"));
        assertEquals("Bike", SettingsManager.getInstance().getActiveVehicleName());
        assertTrue(form.isFinishing());
    }
}
