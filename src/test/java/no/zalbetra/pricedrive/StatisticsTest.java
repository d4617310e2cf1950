/*
 * Checks the statistics screen, both when opened from a saved ride and when shown after a new one.
 * It covers the figures the screen shows, the help and per-passenger menu entries, and the dialog
 * that corrects the average consumption, which rewrites the saved ride and the car's stored ratio.
 * Saved rides come from HistoryTest, and new rides are driven with RideTest and TestApp. correct()
 * fills in the correction dialog the same way in both kinds of test.
 */
package no.zalbetra.pricedrive;

import android.app.Dialog;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.settings.boundary.HelpActivity;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.statistics.boundary.AverageFuelConsumptionDialog;
import no.zalbetra.pricedrive.statistics.boundary.DivideCostsDialog;
import no.zalbetra.pricedrive.statistics.boundary.StatisticsScreenActivity;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The statistics screen, its consumption correction and the cost per passenger. */
@RunWith(RobolectricTestRunner.class)
public class StatisticsTest {

    /** Picks whole and tenth in the dialog's descending pickers and presses OK. */
    private static void correct(Dialog dialog, int whole, int tenth) {
        ((NumberPicker) dialog.findViewById(R.id.dialog_average_fuel_consumption_number)).setValue(99 - whole);
        ((NumberPicker) dialog.findViewById(R.id.dialog_average_fuel_consumption_number_decimal)).setValue(9 - tenth);
        // Because the pickers count down, 7.5 is entered as the values 92 and 4.
        dialog.findViewById(R.id.dialog_average_fuel_consumption_ok_button).performClick();
    }

    @Test
    public void pastRideShowsItsFiguresDividesItsCostAndIsCorrectedWithoutTheCar() throws Exception {
        MainActivity activity = HistoryTest.launchWithHistory(HistoryTest.ride(HistoryTest.time(1, 10), 5000, 0.8f, "EUR")).get();
        ListView list = (ListView) activity.findViewById(R.id.car_history_list);
        // Tapping the history entry starts the statistics screen for that ride.
        shadowOf(list).performItemClick(0);
        StatisticsScreenActivity screen = TestApp.next(activity, StatisticsScreenActivity.class);

        // A ride opened from the history does not ask for the real consumption.
        assertFalse(ShadowDialog.getLatestDialog() instanceof AverageFuelConsumptionDialog);
        assertEquals("0:10:00", TestApp.text(screen, R.id.statistics_screen_total_time_value_textView));
        // 5000 m in 10 minutes is 30 km/h; at 8.0 l/100km the 5 km take 0.40 l, and the total of
        // 23.30 is the 0.80 fuel cost plus 22.50 of extra costs.
        assertEquals("5.0", TestApp.text(screen, R.id.statistics_screen_distance_value_textview));
        assertEquals("30", TestApp.text(screen, R.id.statistics_screen_average_speed_value_textview));
        assertEquals("8.0", TestApp.text(screen, R.id.statistics_screen_average_fuel_value_textview));
        assertEquals("0.40", TestApp.text(screen, R.id.statistics_screen_used_fuel_value_textview));
        assertEquals("0.52", TestApp.text(screen, R.id.statistics_screen_diesel_car_cost_textview));
        assertEquals("Golf", TestApp.text(screen, R.id.statistics_screen_gasoline_car_textview));
        assertEquals("22.50", TestApp.text(screen, R.id.statistics_screen_extra_cost_value_textview));
        assertEquals("23.30", TestApp.text(screen, R.id.statistics_screen_total_cost_value_textview));

        shadowOf(screen).clickMenuItem(R.id.help);
        TestApp.next(screen, HelpActivity.class);

        shadowOf(screen).clickMenuItem(R.id.divide_costs);
        DivideCostsDialog divide = (DivideCostsDialog) ShadowDialog.getLatestDialog();
        NumberPicker passengers = divide.findViewById(R.id.dialog_divide_costs_number_picker);
        // NumberPicker.setValue does not call the change listener, so the test calls it by hand
        // with the old and new values.
        passengers.setValue(96);
        shadowOf(passengers).getOnValueChangeListener().onValueChange(passengers, 98, 96);
        // 7.77 is 23.30 split three ways, rounded to two decimals.
        assertEquals("7.77  EUR ", ((TextView) divide.findViewById(R.id.dialog_divide_costs_per_passenger_value_textview)).getText().toString());

        shadowOf(screen).clickMenuItem(R.id.change_average_fuel_consumption);
        correct(ShadowDialog.getLatestDialog(), 6, 0);
        // Lowering 8.0 to 6.0 scales the fuel cost by 6/8, from 0.80 to 0.60, both on screen and
        // in the saved ride; after this the car's file holds a ratio of 0.85.
        assertEquals("6.0", TestApp.text(screen, R.id.statistics_screen_average_fuel_value_textview));
        assertEquals("0.60", TestApp.text(screen, R.id.statistics_screen_fuel_cost_value_textview));
        assertEquals(0.6, new HistoryFileHandler(activity).getRideStatistics(0, "Golf").getTotalFuelCost(), 1e-6);
        assertEquals(0.85, new CarFileHandler(activity).getCarJSONObject("Golf").getDouble("correctionRatio"), 1e-6);
    }

    @Test
    public void newRideAsksForTheRealConsumptionAndStoresTheOldRatioTimesTheNew() throws Exception {
        MainActivity activity = RideTest.launchWithCar();
        // The ratio is set before the ride so that it scales the measured consumption.
        SettingsManager.getInstance().setActiveCarCorrectionRatio(0.9f);
        TestApp.startRide(activity);
        // Fifty steps of 20.05 m every 2 s, that is 36 km/h, as in RideTest.
        TestApp.drive(0, 50);
        activity.findViewById(R.id.new_ride_stop_button).performClick();
        StatisticsScreenActivity screen = TestApp.next(activity, StatisticsScreenActivity.class);
        float measured = Float.parseFloat(TestApp.text(screen, R.id.statistics_screen_average_fuel_value_textview));
        // 8 l/100km * 0.9 * 1.262, the speed band's factor at 36 km/h
        assertEquals(9.1, measured, 0.05);

        // After a new car ride the correction dialog opens by itself.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AverageFuelConsumptionDialog);
        correct(dialog, 7, 5);

        assertEquals("7.5", TestApp.text(screen, R.id.statistics_screen_average_fuel_value_textview));
        assertEquals(7.5, new HistoryFileHandler(activity).getRideStatistics(0, "Golf").getAverageFuelConsumption(), 1e-4);
        float newRatio = SettingsManager.getInstance().getActiveCarCorrectionRatio();
        // The active car's ratio becomes real over measured, about 7.5 / 9.1 = 0.82, while the car
        // file stores that value multiplied by the old 0.9.
        assertEquals(7.5 / 9.1, newRatio, 0.01);
        assertEquals(0.9 * newRatio, new CarFileHandler(activity).getCarJSONObject("Golf").getDouble("correctionRatio"), 1e-6);
    }

    @Test
    public void bikeRideGetsNoCorrection() throws Exception {
        MainActivity activity = TestApp.launch().get();
        // Entry 0 of the chooser is the vehicle without fuel costs.
        TestApp.pick(0);
        TestApp.startRide(activity);
        TestApp.drive(0, 5);
        activity.findViewById(R.id.new_ride_stop_button).performClick();

        StatisticsScreenActivity screen = TestApp.next(activity, StatisticsScreenActivity.class);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AverageFuelConsumptionDialog);
        // onCreateOptionsMenu returns false for this ride, so no menu with the consumption
        // correction is offered.
        assertFalse(screen.onCreateOptionsMenu(null));
        assertEquals("0.00", TestApp.text(screen, R.id.statistics_screen_fuel_cost_value_textview));
    }
}
