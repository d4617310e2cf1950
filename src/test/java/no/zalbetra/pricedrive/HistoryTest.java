/*
 * Drives the History tab in Robolectric. Rides built as JSON are written through
 * HistoryFileHandler for the car Golf, the list rows are read through the adapter, and the summary
 * flow is clicked through its date pickers and currency list. Times come from time(), which uses
 * local time, so the expected date and hour strings hold in any time zone.
 */
package no.zalbetra.pricedrive;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Calendar;

import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.statistics.boundary.StatisticsScreenActivity;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/** The History tab with its rides, their deletion and the summary between two dates. */
@RunWith(RobolectricTestRunner.class)
public class HistoryTest {

    static long time(int day, int hour) {
        Calendar calendar = Calendar.getInstance();
        // clear() zeroes seconds and milliseconds too, so each ride starts exactly on the hour.
        calendar.clear();
        calendar.set(2026, Calendar.MARCH, day, hour, 0);
        return calendar.getTimeInMillis();
    }

    /** A gasoline ride of 10 minutes, 8 l/100km, with 20 parking and 2.5 running costs. */
    static RideStatistics ride(long timeOfStart, float distance, float fuelCost, String currency) throws Exception {
        // Distances are in metres: 12345 shows as 12.3, and averageVelocity divides by the 600
        // seconds of the ride.
        return new RideStatistics(new JSONObject()
                .put("timeOfStart", timeOfStart).put("totalTime", 600000).put("totalDistance", distance)
                .put("averageVelocity", distance / 600).put("averageFuelConsumption", 8.0)
                .put("carbonDioxideEmission", 2.392 * distance * 0.00008).put("totalFuelConsumption", distance * 0.00008)
                .put("totalCostGasoline", fuelCost).put("totalCostElectric", 0.55).put("totalCostDiesel", 0.52)
                .put("totalCostLPG", 0.51).put("totalFuelCost", fuelCost).put("currency", currency).put("fuelType", 0)
                .put("totalExtraCost", 20).put("totalExploitationCosts", 2.5)
                .put("extraCostValues", new org.json.JSONArray().put("20")).put("extraCostNames", new org.json.JSONArray().put("parking")));
    }

    /** Launches the app with the active car Golf, whose history holds the given rides. */
    static ActivityController<MainActivity> launchWithHistory(RideStatistics... rides) throws Exception {
        ActivityController<MainActivity> controller = TestApp.launchWithCar("Golf", 0, "8");
        for (RideStatistics ride : rides)
            new HistoryFileHandler(controller.get()).addStatistics("Golf", ride);
        controller.windowFocusChanged(true);
        return controller;
    }

    private static String cell(ListView list, int position, int id) {
        // Builds the row with no view to recycle and reads the text of one TextView.
        return ((TextView) list.getAdapter().getView(position, null, list).findViewById(id)).getText().toString();
    }

    @Test
    public void historyListsTheRidesAndDeletesOneAfterYes() throws Exception {
        MainActivity activity = launchWithHistory(ride(time(1, 10), 5000, 0.7f, "EUR"), ride(time(2, 18), 12345, 3.5f, "NOK")).get();
        ListView list = (ListView) activity.findViewById(R.id.car_history_list);

        // Row 1 is the second ride: 12345 m shows as 12.3, its cost of 26.00 is fuel 3.5 plus
        // extra 20 plus running 2.5, and 0:10:00 is its 600000 ms.
        assertEquals(2, list.getCount());
        assertEquals("02.03.2026", cell(list, 1, R.id.list_item_car_history_date_textview));
        assertEquals("18:00:00", cell(list, 1, R.id.list_item_car_history_hour_textview));
        assertEquals("12.3", cell(list, 1, R.id.list_item_car_history_distance_textview));
        assertEquals("26.00", cell(list, 1, R.id.list_item_car_history_cost_textview));
        assertEquals("NOK", cell(list, 1, R.id.list_item_car_history_cost_unit_textview));
        assertEquals("0:10:00", cell(list, 1, R.id.list_item_car_history_time_textview));

        // Long press on row 0, the EUR ride, then Yes; afterwards the NOK ride is the only one
        // left and sits at index 0 in the file.
        list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
        assertEquals(1, list.getCount());
        assertEquals("NOK", new HistoryFileHandler(activity).getRideStatistics(0, "Golf").getCurrency());
    }

    @Test
    public void summaryBetweenTwoDatesSumsTheRidesOfOneCurrencyAndRefusesCorrection() throws Exception {
        MainActivity activity = launchWithHistory(ride(time(1, 0), 5000, 0.7f, "EUR"), ride(time(2, 23), 3000, 0.4f, "EUR"),
                ride(time(2, 12), 9000, 9f, "NOK"), ride(time(3, 0), 7000, 1f, "EUR")).get();

        // The range runs from day 1 at 00:00 to day 2 at 23:59:59.999. The EUR rides on day 1 at
        // 0:00 and day 2 at 23:00 fall inside, the one on day 3 at 0:00 does not, and the currency
        // choice leaves out the NOK ride.
        activity.findViewById(R.id.car_history_summary_button).performClick();
        pickDate(2026, Calendar.MARCH, 1);
        pickDate(2026, Calendar.MARCH, 2);
        TestApp.pick(0);

        StatisticsScreenActivity summary = TestApp.next(activity, StatisticsScreenActivity.class);
        // The two EUR rides give 5000 + 3000 m = 8.0, and 46.10 is fuel 0.7 + 0.4, extra 20 + 20
        // and running 2.5 + 2.5.
        assertEquals("8.0", TestApp.text(summary, R.id.statistics_screen_distance_value_textview));
        assertEquals("46.10", TestApp.text(summary, R.id.statistics_screen_total_cost_value_textview));
        // The correction item is refused, and the toast checked below explains why.
        assertFalse(shadowOf(summary).clickMenuItem(R.id.change_average_fuel_consumption));
        assertEquals("The consumption of a summary cannot be corrected", ShadowToast.getTextOfLatestToast());
    }

    private static void pickDate(int year, int month, int day) {
        // The latest dialog is the picker the previous step opened; pressing its positive button
        // fires onDateSet with the updated date.
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        dialog.updateDate(year, month, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        TestApp.idle(100);
    }
}
