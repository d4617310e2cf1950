/*
 * Shared harness for the Robolectric tests. It serves price data from a local HTTP server, brings
 * LocationService up with its binder wired to bindService, launches the manifest's launcher
 * activity, and then drives the app with taps, dialog picks, looper time and simulated GPS fixes.
 * Order matters: launch() starts the service first so that the activity's bind finds it, and fix()
 * runs the main looper after each fix so the app handles it before the next step. The server lives
 * in one static field shared by all tests, and system properties carry its URLs to the app.
 */
package no.zalbetra.pricedrive;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.time.Duration;

import no.zalbetra.pricedrive.vehicles.boundary.AddNewVehicleActivity;
import no.zalbetra.pricedrive.vehicles.boundary.VehicleManagementActivity;
import standin.PriceServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app in Robolectric as a phone would: the stand-in price server, then LocationService
 * created and started with its binder registered for bindService, then the launcher activity.
 */
public final class TestApp {
    /**
     * Set while the server runs; startServer leaves a running server untouched.
     */
    private static HttpServer server;

    private TestApp() {
    }

    /** Starts the stand-in server (again on the same port after a stop) and points both URLs at it. */
    public static void startServer() {
        if (server != null)
            return;
        String url = System.getProperty("pricedrive.fuelPricesUrl");
        int port = url == null ? 0 : Integer.parseInt(url.split(":")[2].replace("/", ""));
        try {
            server = PriceServer.start(port, "stubs/prices.csv");
        } catch (java.io.IOException e) {
            // The IOException is wrapped as an unchecked exception so callers need no throws
            // clause.
            throw new IllegalStateException(e);
        }
        // The actual port is read back from the server, which matters when port 0 was asked for.
        String address = "http://127.0.0.1:" + server.getAddress().getPort() + "/";
        System.setProperty("pricedrive.fuelPricesUrl", address);
        // Exchange-rate requests use the same server with the query prefix appended.
        System.setProperty("pricedrive.exchangeRatesUrl", address + "latest?base=");
    }

    public static void stopServer() {
        // Must follow startServer; clearing the field lets the next start bind again on the
        // recorded port.
        server.stop(0);
        server = null;
    }

    /** Creates LocationService, sends it the start action and registers its binder. */
    public static LocationService startService() {
        startServer();
        // AsyncTasks, such as the price update at the service's start, run at once.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        Application app = RuntimeEnvironment.getApplication();
        Intent intent = new Intent(app, LocationService.class).setAction("startService");
        // startCommand with flags 0 and start id 1 delivers the start action the way a started
        // service receives it.
        LocationService service = Robolectric.buildService(LocationService.class, intent).create().startCommand(0, 1).get();
        // Any later bindService for LocationService gets this instance's binder, so the activity
        // and the test share one service.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, LocationService.class), service.onBind(intent));
        return service;
    }

    /** Starts the service, then the manifest's launcher activity, and runs the main looper. */
    @SuppressWarnings("unchecked")
    public static ActivityController<MainActivity> launch() throws ClassNotFoundException {
        startService();
        Application app = RuntimeEnvironment.getApplication();
        // The launcher is read from the manifest and cast without a check, on the basis that it is
        // MainActivity.
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<?> launcherClass = Class.forName(launcher.getComponent().getClassName());
        // setup runs the activity through its lifecycle up to resumed, and the focus change is
        // delivered as on a device.
        ActivityController<MainActivity> controller = (ActivityController<MainActivity>) Robolectric.buildActivity(launcherClass.asSubclass(android.app.Activity.class), launcher).setup().windowFocusChanged(true);
        // A second of looper time lets the work posted at start run, so dialogs such as the
        // vehicle chooser used by pick are up.
        idle(1000);
        return controller;
    }

    /** Launches the app and adds, through the chooser's last entry, the car that becomes active. */
    public static ActivityController<MainActivity> launchWithCar(String name, int fuelType, String consumption) throws ClassNotFoundException {
        ActivityController<MainActivity> controller = launch();
        // The chooser's third entry opens AddNewVehicleActivity, which next checks.
        pick(2);
        saveVehicle(next(controller.get(), AddNewVehicleActivity.class), name, fuelType, consumption);
        // Focus is given back, as happens when the form closes and the main screen shows again.
        controller.windowFocusChanged(true);
        return controller;
    }

    /** Gives a fix of 5 m accuracy and taps Start, so the ride starts at once. */
    public static void startRide(MainActivity activity) {
        // A 5 m accuracy passes the check that would make Start wait, and the fix reaches the app
        // before the tap.
        fix(60, 10, 5, 0);
        activity.findViewById(R.id.new_ride_start_button).performClick();
    }

    public static String text(Activity activity, int id) {
        // The id must name a TextView or a subclass, such as a button.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** Taps entry index of the latest list dialog, such as the vehicle chooser. */
    public static void pick(int index) {
        // This acts on the newest alert dialog, so the list dialog must be the one opened last.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(index);
        idle(100);
    }

    /** Fills the vehicle form and saves it; fuelType is the entry of the fuel type list. */
    public static void saveVehicle(VehicleManagementActivity form, String name, int fuelType, String consumption) {
        ((EditText) form.findViewById(R.id.add_new_vehicle_name_edittext)).setText(name);
        // Tapping the fuel type field opens the list that pick then chooses from by index.
        form.findViewById(R.id.add_new_vehicle_fuel_type_edittext).performClick();
        pick(fuelType);
        ((EditText) form.findViewById(R.id.add_new_vehicle_fuel_consumption_edittext)).setText(consumption);
        form.findViewById(R.id.add_new_vehicle_save_button_layout).performClick();
    }

    /** Builds the activity that the given one started last. */
    public static <T extends Activity> T next(Activity from, Class<T> type) {
        // This takes the next started intent off the activity's queue, so each started activity
        // can be read only once; the same intent builds the new activity, so its extras reach it.
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    public static void idle(long millis) {
        // Advances the main looper's virtual clock and runs every task that falls due.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Lets 2 s pass and delivers fixes from - to 20 m apart, 2 s apart, going north from 60 N 10 E. */
    public static void drive(int from, int to) {
        // Both ends are included, so drive(n, n) repeats point n once; each step of 0.00018° is
        // about 20.05 m, and the fix time is 2 s per index.
        for (int i = from; i <= to; i++) {
            // Idling first lets the app's timers run through the 2 s before each fix arrives.
            idle(2000);
            fix(60 + 0.00018 * i, 10, 5, 2000L * i);
        }
    }

    /** Delivers a GPS fix, as the platform LocationManager would. */
    public static void fix(double latitude, double longitude, float accuracy, long time) {
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        location.setAccuracy(accuracy);
        location.setTime(time);
        // The fix is stamped with the simulated clock's current elapsed time.
        location.setElapsedRealtimeNanos(android.os.SystemClock.elapsedRealtimeNanos());
        LocationManager locationManager = (LocationManager) RuntimeEnvironment.getApplication().getSystemService(android.content.Context.LOCATION_SERVICE);
        shadowOf(locationManager).simulateLocation(location);
        // Running the looper lets location listeners handle the fix before the method returns.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
