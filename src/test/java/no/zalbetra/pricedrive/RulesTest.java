/*
 * Checks, mostly without the UI, the rules behind the app's figures. These are which fixes
 * RideParametersStorage keeps and how it turns steps into fuel, how RideStatistics sums rides, how
 * TimerThread counts and formats time, the running-cost total, how the file handlers treat missing
 * or broken files, and the index sort. Fixes are built by at(), which places points a given number
 * of metres north of 60 N 10 E. The fuel test sets the active vehicle through SettingsManager
 * before building any storage, because the storage's litres follow that vehicle's consumption.
 */
package no.zalbetra.pricedrive;

import android.content.Context;
import android.location.Location;
import android.location.LocationManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.FileOutputStream;
import java.util.ArrayList;
import java.util.Arrays;

import no.zalbetra.pricedrive.extra_costs.entity.ExploitationCostsBundle;
import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.ride.entity.RideParametersStorage;
import no.zalbetra.pricedrive.settings.control.QuicksortWithIndicies;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;
import no.zalbetra.pricedrive.timer.control.TimerThread;
import no.zalbetra.pricedrive.timer.entity.TimerState;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The rules the app rests on: fixes, fuel, sums, the timer, running costs, files and the sort. */
@RunWith(RobolectricTestRunner.class)
public class RulesTest {

    /**
     * One degree of latitude is taken as 111412 m, so the 20.05 m drive step is 0.00018°;
     * longitude stays fixed, so the distance between two points is simply the difference in
     * metres.
     */
    private static Location at(double metresNorth, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(60 + metresNorth / 111412.0);
        location.setLongitude(10);
        location.setAccuracy(accuracy);
        location.setTime(time);
        return location;
    }

    @Test
    public void storageDropsMissingInaccurateAndTooCloseFixes() {
        TestApp.startService();
        RideParametersStorage storage = new RideParametersStorage();
        // A null fix and a fix of 31 m accuracy are both dropped; a fix of 30 m is still accepted
        // below.
        storage.putLocation(null, 0);
        storage.putLocation(at(0, 31, 0), 0);
        assertEquals(0, storage.getMeasurementTimeList().size());

        storage.putLocation(at(0, 30, 0), 0);
        // A 2 m step is dropped as too close, so one point remains and the storage still counts as
        // empty, having no distance yet.
        storage.putLocation(at(2, 5, 1000), 1000);
        assertEquals(1, storage.getMeasurementTimeList().size());
        assertTrue(storage.isEmpty());

        // A 4 m step from the kept point is accepted, giving two points, 4 m in total and a last
        // update at 2000.
        storage.putLocation(at(4, 5, 2000), 2000);
        assertEquals(2, storage.getMeasurementTimeList().size());
        assertEquals(4, storage.getTotalDistance(), 0.05);
        assertEquals(2000, storage.getLastUpdateTime());
        assertFalse(storage.isEmpty());
    }

    /** Litres for one step of the given metres in 10 s, at 10 l/100km and ratio 1. */
    private static float litres(double metres) {
        // The speed comes from the step, metres per 10 s: 100 m is 10 m/s or 36 km/h, and 100 m is
        // 0.001 of the 100 km the consumption is given for.
        RideParametersStorage storage = new RideParametersStorage();
        storage.putLocation(at(0, 5, 0), 0);
        storage.putLocation(at(metres, 5, 10000), 10000);
        return storage.getTotalFuelConsumption();
    }

    @Test
    public void fuelFollowsTheSpeedBands() {
        TestApp.startService();
        SettingsManager settings = SettingsManager.getInstance();
        // Traces of the speed bands: 5 m in 10 s is 1.8 km/h, so the result is 10 s of standing at
        // 1.2 l/h; 416.7 m is 150 km/h over 0.004167 of 100 km; 600 m is 216 km/h, which is above
        // the last band.
        settings.saveActiveVehicle("Golf", 0, 10, 0);

        // Under 3 km/h: 1.2 l/h while standing.
        assertEquals(1.2 / 360, litres(5), 1e-6);
        // Under 115 km/h: 10 l/100km times 0.00018 v^2 - 0.02772 v + 2.02829, 1.2637 at 36 km/h.
        assertEquals(10 * 1.2637 * 0.001, litres(100), 2e-5);
        // Under 189 km/h: -0.000036 v^2 + 0.0136 v + 0.01384, 1.2438 at 150 km/h.
        assertEquals(10 * 1.2438 * 0.004167, litres(416.7), 2e-5);
        // Faster: 1.35.
        assertEquals(10 * 1.35 * 0.006, litres(600), 2e-5);

        // A first point stored while the ride is paused loads the car as well.
        RideParametersStorage paused = new RideParametersStorage();
        // The first point enters with no distance, yet the 100 m step after it is charged at the
        // 36 km/h rate, exactly as litres(100) is.
        paused.putLocationWithZeroDistance(at(0, 5, 0), 0);
        paused.putLocation(at(100, 5, 10000), 10000);
        assertEquals(10 * 1.2637 * 0.001, paused.getTotalFuelConsumption(), 2e-5);
    }

    @Test
    public void addSumsTheRidesAndAveragesAgain() throws Exception {
        RideStatistics sum = new RideStatistics();
        sum.add(HistoryTest.ride(HistoryTest.time(2, 10), 5000, 0.8f, "EUR"));
        sum.add(HistoryTest.ride(HistoryTest.time(1, 10), 15000, 2f, "EUR"));
        // A null ride is ignored and leaves the sums unchanged.
        sum.add(null);

        // Distances add up to 20 km and times to 20 minutes; the sum's start is the start of the
        // time(1, 10) ride.
        assertEquals(20000, sum.getTotalDistance(), 0);
        assertEquals(1200000, sum.getTotalTime());
        assertEquals(HistoryTest.time(1, 10), sum.getTimeOfStart());
        assertEquals(2.8, sum.getTotalFuelCost(), 1e-6);
        // Averages are worked out again from the sums: 20000 m over 1200000 ms is 16.67 m/s, and
        // 1.6 l over 20 km, that is 0.2 of 100 km, gives 8 l/100km.
        assertEquals(20000 / 1200000f * 1000, sum.getAverageVelocity(), 1e-4);
        assertEquals(1.6 / 0.2, sum.getAverageFuelConsumption(), 1e-4);
        assertEquals(40, sum.getTotalExtraCost(), 0);
        // Each ride contributes its parking entry, so the names list keeps duplicates and extra
        // costs add up to 40.
        assertEquals(Arrays.asList("parking", "parking"), sum.getExtraCostNames());
        assertEquals(5, sum.getTotalExploitationCosts(), 0);
    }

    @Test
    public void timerCountsAcrossPauseAndResumeAndFormatsDays() throws Exception {
        TimerThread timer = new TimerThread();
        // The 1500 ms upper bounds leave room for thread scheduling; only the lower bounds check
        // the sleeps.
        timer.startTimer();
        Thread.sleep(200);
        timer.pauseTimer();
        long paused = timer.getTimerTime();
        // While the timer is paused, its reading stays frozen.
        Thread.sleep(300);
        assertEquals(TimerState.TIMER_PAUSED, timer.getTimerState());
        assertEquals(paused, timer.getTimerTime());
        assertTrue(paused >= 200 && paused < 1500);

        timer.resumeTimer();
        Thread.sleep(200);
        long resumed = timer.getTimerTime();
        assertTrue(resumed >= paused + 200 && resumed < paused + 1500);
        // Stopping resets the reading to 0.
        timer.stopTimer();
        assertEquals(0, timer.getTimerTime());

        // 3723999 ms is 1 h 2 min 3.999 s, and the part below a second is cut off; 90061000 ms is
        // one day, one hour, one minute and one second, so a day field is put in front.
        assertEquals("1:02:03", TimerThread.formatTimeToDisplayedText(3723999));
        assertEquals("1:01:01:01", TimerThread.formatTimeToDisplayedText(90061000));
    }

    @Test
    public void runningCostsTotalIsTheCostPer100Km() {
        // An empty bundle totals 0; otherwise each cost is taken per 100 km of its entry in the
        // third list: 6000 over 15000 gives 40, and 4000 over 40000 gives 10, 50 in all.
        assertEquals(0, new ExploitationCostsBundle().getExploitationCostsTotal(), 0);
        ExploitationCostsBundle bundle = new ExploitationCostsBundle(new ArrayList<>(Arrays.asList("insurance", "tyres")),
                new ArrayList<>(Arrays.asList("6000", "4000")), new ArrayList<>(Arrays.asList("15000", "40000")));
        assertEquals(50, bundle.getExploitationCostsTotal(), 1e-9);
    }

    @Test
    public void fileHandlersTreatMissingAndBrokenFilesAsEmpty() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        HistoryFileHandler history = new HistoryFileHandler(context);
        CarFileHandler cars = new CarFileHandler(context);
        // Missing files read as null, zero or false rather than failing.
        assertNull(history.getHistoryListData("Golf"));
        assertNull(history.getRideStatistics(0, "Golf"));
        assertNull(history.getCurrenciesData("Golf"));
        assertEquals(0, cars.getCarCount());
        assertFalse(cars.carNameTaken("Golf"));

        // The car's history file, named after the car, and JSON_cars are both overwritten with
        // text that is not valid JSON.
        for (String file : new String[]{"Golf", "JSON_cars"}) {
            try (FileOutputStream out = context.openFileOutput(file, Context.MODE_PRIVATE)) {
                out.write("{broken".getBytes());
            }
        }
        assertNull(history.getHistoryListData("Golf"));
        // Adding to a broken history starts a new one that holds just this ride.
        history.addStatistics("Golf", HistoryTest.ride(0, 1000, 1, "EUR"));
        assertEquals(1, history.getHistoryListData("Golf").length);
        cars.addCar("Golf", "8", 0, null);
        assertEquals(1, cars.getCarCount());
    }

    @Test
    public void sortOrdersTheIndiciesAndLeavesTheNamesInPlace() {
        // Austria appears twice, so the test also covers equal keys.
        String[] names = {"Norway", "Austria", "Germany", "Austria", "Belgium"};
        int[] indicies = {0, 1, 2, 3, 4};
        // The sort reorders only indicies: names stays as it was, and names[indicies[i]] then runs
        // in order.
        QuicksortWithIndicies.sort(names, indicies);

        assertArrayEquals(new String[]{"Norway", "Austria", "Germany", "Austria", "Belgium"}, names);
        String[] sorted = new String[names.length];
        for (int i = 0; i < names.length; i++)
            sorted[i] = names[indicies[i]];
        assertArrayEquals(new String[]{"Austria", "Austria", "Belgium", "Germany", "Norway"}, sorted);
        int[] copy = indicies.clone();
        Arrays.sort(copy);
        // Once sorted, the indices are still 0 to 4, each exactly once, so none was lost or
        // doubled.
        assertArrayEquals(new int[]{0, 1, 2, 3, 4}, copy);
    }
}
