/*
 * Drives the ride screen end to end in Robolectric. Each test launches the app through TestApp,
 * feeds it simulated GPS fixes and looper time, taps the ride buttons, and then reads the views,
 * the next started activity or the car's history file. Most tests share launchWithCar, which
 * leaves a car at 8 l/100km active. The extra-cost test instead picks the chooser's first entry,
 * whose rides are saved under Bike. Fixes must reach the app before Start is tapped, and time must
 * be idled after driving, because the app reacts on the main looper and the tests advance that
 * looper by hand.
 */
package no.zalbetra.pricedrive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.LocationManager;
import android.provider.Settings;
import android.widget.EditText;
import android.widget.ListView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;

import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.ride.boundary.WaitForGPSDialog;
import no.zalbetra.pricedrive.ride.control.RideManager;
import no.zalbetra.pricedrive.statistics.boundary.StatisticsScreenActivity;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Recording a ride, with extra costs. */
@RunWith(RobolectricTestRunner.class)
public class RideTest {

    /** Launches the app with a new gasoline car using 8 l/100km as the active vehicle. */
    static MainActivity launchWithCar() throws Exception {
        return TestApp.launchWithCar("Golf", 0, "8").get();
    }

    @Test
    public void startWithGpsOffShowsTheGpsDialogWhoseYesOpensLocationSettings() throws Exception {
        MainActivity activity = launchWithCar();
        LocationManager locationManager = (LocationManager) activity.getSystemService(Context.LOCATION_SERVICE);
        // With the GPS provider switched off, tapping Start asks to turn GPS on instead of waiting
        // for a fix.
        shadowOf(locationManager).setProviderEnabled(LocationManager.GPS_PROVIDER, false);

        activity.findViewById(R.id.new_ride_start_button).performClick();
        TestApp.idle(100);
        AlertDialog gpsDialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("GPS is off. Do you want to turn it on?", shadowOf(gpsDialog).getMessage());
        // In this dialog the negative button is the one that leads to the system's location
        // settings, as the next assertion shows.
        gpsDialog.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        TestApp.idle(100);

        assertEquals(Settings.ACTION_LOCATION_SOURCE_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Going to the settings does not start the ride's timer.
        assertFalse(activity.getLocationService().isTimerStarted());
    }

    @Test
    public void poorAccuracyWaitsForAGoodFixBeforeTheRideStarts() throws Exception {
        MainActivity activity = launchWithCar();
        // An accuracy of 50 m is worse than the app accepts, so Start opens the wait dialog
        // instead of starting the ride.
        TestApp.fix(60, 10, 50, 0);

        activity.findViewById(R.id.new_ride_start_button).performClick();
        Dialog waitDialog = ShadowDialog.getLatestDialog();
        assertTrue(waitDialog instanceof WaitForGPSDialog);
        // A full second with only the poor fix still leaves the timer unstarted.
        TestApp.idle(1000);
        assertFalse(activity.getLocationService().isTimerStarted());

        // A 5 m fix arrives one second later; 600 ms of looper time then lets the service start
        // the timer, close the dialog and relabel Start as Pause.
        TestApp.fix(60, 10, 5, 1000);
        TestApp.idle(600);
        assertTrue(activity.getLocationService().isTimerRunning());
        assertFalse(waitDialog.isShowing());
        assertEquals("Pause", TestApp.text(activity, R.id.new_ride_start_button));
    }

    @Test
    public void rideShowsDistanceSpeedAndCostPausesAndIsSavedOnStop() throws Exception {
        MainActivity activity = launchWithCar();
        TestApp.startRide(activity);
        // While a ride runs, the first tab's title changes to show it.
        assertEquals("Ride in progress", activity.getSupportActionBar().getTabAt(0).getText());

        // 50 steps of 20.05 m in 2 s: 1002.5 m at 36 km/h; 8 l/100km * 1.262 (the band's factor
        // at 36 km/h) * 1.0025 = 0.1012 l at the German 1.749 EUR/l of the stand-in's data.
        TestApp.drive(0, 50);
        // Point 50 is delivered once more with the same time and place, so this reading adds no
        // distance before the screen is read.
        TestApp.drive(50, 50);
        TestApp.idle(600);
        assertEquals("1.0", TestApp.text(activity, R.id.new_ride_distance_textview));
        assertEquals("36", TestApp.text(activity, R.id.new_ride_velocity_textview));
        // 0.1012 l at 1.749 per litre is 0.177, which the screen shows rounded to two decimals as
        // 0.18.
        assertEquals("0.18", TestApp.text(activity, R.id.new_ride_current_cost_textview));

        // Tapping the start button during a ride pauses it; fixes 51 to 60 arrive while paused,
        // and the distance stays at 1.0.
        activity.findViewById(R.id.new_ride_start_button).performClick();
        assertEquals("Resume", TestApp.text(activity, R.id.new_ride_start_button));
        TestApp.drive(51, 60);
        TestApp.idle(600);
        assertEquals("1.0", TestApp.text(activity, R.id.new_ride_distance_textview));

        // Resuming counts from the last paused fix: 60 to 110 is 50 steps, or 1002.5 m more, so
        // the total reaches about 2005 m, while the 50 to 60 stretch made during the pause is left
        // out.
        activity.findViewById(R.id.new_ride_start_button).performClick();
        TestApp.drive(61, 110);
        TestApp.drive(110, 110);
        TestApp.idle(600);
        assertEquals("2.0", TestApp.text(activity, R.id.new_ride_distance_textview));

        // Stop passes the finished ride to the statistics screen under the extra "Data" and writes
        // the same object as entry 0 of the car's history, then sets the button back to Start.
        activity.findViewById(R.id.new_ride_stop_button).performClick();
        Intent statistics = shadowOf(activity).getNextStartedActivity();
        assertEquals(StatisticsScreenActivity.class.getName(), statistics.getComponent().getClassName());
        RideStatistics ride = (RideStatistics) statistics.getSerializableExtra("Data");
        assertEquals(2005, ride.getTotalDistance(), 1);
        assertEquals(new HistoryFileHandler(activity).getRideStatistics(0, "Golf"), ride);
        assertEquals("Start", TestApp.text(activity, R.id.new_ride_start_button));
    }

    @Test
    public void reconnectingToTheLocationServicesDuringARideKeepsItsData() throws Exception {
        MainActivity activity = launchWithCar();
        TestApp.startRide(activity);
        TestApp.drive(0, 10);
        // rideManager is a private field of the service; it is read by reflection so the test can
        // simulate a lost connection to the location services.
        RideManager rideManager = ReflectionHelpers.getField(activity.getLocationService(), "rideManager");
        rideManager.onConnectionSuspended(1);
        TestApp.idle(100);
        // Fixes 11 to 20, plus the step from 10 to 11, add ten steps to the first ten: 20 × 20.05
        // ≈ 401 m, a total reached only if the points from before the suspension were kept.
        TestApp.drive(11, 20);

        activity.findViewById(R.id.new_ride_stop_button).performClick();
        assertEquals(401, new HistoryFileHandler(activity).getRideStatistics(0, "Golf").getTotalDistance(), 1);
    }

    @Test
    public void stopWithoutMovementSavesNothing() throws Exception {
        MainActivity activity = launchWithCar();
        TestApp.startRide(activity);
        // Only the start point is delivered again, so no distance is measured.
        TestApp.drive(0, 0);

        activity.findViewById(R.id.new_ride_stop_button).performClick();
        assertEquals("No ride was measured", ShadowToast.getTextOfLatestToast());
        // Nothing was written, so the car's history reads as missing.
        assertNull(new HistoryFileHandler(activity).getHistoryListData("Golf"));

        // The next ride, 2 km further on, does not start from the unmeasured ride's point.
        TestApp.startRide(activity);
        // Only the five steps from 100 to 105 count, 5 × 20.05 ≈ 100 m; the 2 km jump from the
        // start fix is not added.
        TestApp.drive(100, 105);
        activity.findViewById(R.id.new_ride_stop_button).performClick();
        assertEquals(100, new HistoryFileHandler(activity).getRideStatistics(0, "Golf").getTotalDistance(), 1);
    }

    @Test
    public void extraCostsCountInTheShownCostAndAreSavedWithTheRide() throws Exception {
        // Entry 0 of the chooser is the vehicle whose rides are saved under Bike, as read back
        // below; its rides carry no fuel cost, so the shown cost is the extra cost alone.
        MainActivity activity = TestApp.launch().get();
        TestApp.pick(0);
        activity.findViewById(R.id.new_ride_additional_cost_icon).performClick();
        // Extra costs can only be added while a ride is in progress.
        assertEquals("No ride in progress", ShadowToast.getTextOfLatestToast());

        TestApp.startRide(activity);
        TestApp.drive(0, 5);
        activity.findViewById(R.id.new_ride_additional_cost_icon).performClick();
        Dialog costs = ShadowDialog.getLatestDialog();
        // An empty value is refused with a toast, and nothing is added.
        addCost(costs, "parking", "");
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        addCost(costs, "parking", "20");
        addCost(costs, "toll", "35.5");
        ListView list = costs.findViewById(R.id.dialog_costs_list);
        // Clicking the second entry removes toll, which leaves only parking in the list and in the
        // saved ride.
        shadowOf(list).performItemClick(1);
        assertEquals(1, list.getCount());
        costs.findViewById(R.id.dialog_costs_ok_button).performClick();
        TestApp.idle(600);
        // After OK the shown cost is 20.00, so the removed toll no longer counts.
        assertEquals("20.00", TestApp.text(activity, R.id.new_ride_current_cost_textview));

        activity.findViewById(R.id.new_ride_stop_button).performClick();
        RideStatistics ride = new HistoryFileHandler(activity).getRideStatistics(0, "Bike");
        assertEquals(20, ride.getTotalExtraCost(), 0);
        assertEquals(Arrays.asList("parking"), ride.getExtraCostNames());

        StatisticsScreenActivity screen = TestApp.next(activity, StatisticsScreenActivity.class);
        screen.findViewById(R.id.statistics_screen_extra_cost_layout).performClick();
        // The breakdown lists the running costs first, then each extra cost with its value as it
        // was typed.
        ListView breakdown = ShadowDialog.getLatestDialog().findViewById(R.id.dialog_costs_list);
        assertEquals("Running costs: 0.00", breakdown.getItemAtPosition(0));
        assertEquals("parking: 20", breakdown.getItemAtPosition(1));
    }

    /**
     * Fills both fields of the costs dialog and taps add; the dialog stays open, so several costs
     * can be added in a row.
     */
    private static void addCost(Dialog dialog, String name, String value) {
        ((EditText) dialog.findViewById(R.id.dialog_costs_name_edittext)).setText(name);
        ((EditText) dialog.findViewById(R.id.dialog_costs_value_edittext)).setText(value);
        dialog.findViewById(R.id.dialog_costs_add_button).performClick();
    }
}
