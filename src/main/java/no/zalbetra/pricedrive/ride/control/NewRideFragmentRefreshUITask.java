/*
 * Keeps the new-ride screen current by re-posting itself on a Handler every 500 ms while it is
 * running. Each run reads the timer, distance, velocity, costs and GPS state from the
 * LocationService and writes them into views that were looked up once in the constructor.
 * startRefreshing and stopRefreshing switch the loop on and off, and the isRunning flag stops
 * repeated starts from scheduling a second loop. Average velocity is refreshed less often than the
 * other values, controlled by a shared counter.
 */
package no.zalbetra.pricedrive.ride.control;

import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.MainActivity;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.ride.boundary.NewRideFragment;
import no.zalbetra.pricedrive.timer.control.TimerThread;

/**
 * Refreshes the UI periodically through a {@link Handler}.
 * Every half of second checks the values from locationService and changes text of layout in {@link NewRideFragment}
 *
 */
public class NewRideFragmentRefreshUITask implements Runnable {

    private LocationService locationService;
    /**
     * A Handler created with no arguments is bound to the Looper of the thread that constructs
     * this object, so every run executes on that thread, which also updates the views.
     */
    private Handler handler = new Handler();
    private NewRideFragment newRideFragment;
    private View newRideFragmentView;
    private float totalExtraCost = 0f;
    private double totalExploitationCosts = 0d;
    private float totalFuelCost = 0f;
    private float gpsAccuracy = 0f;
    /**
     * Set only by startRefreshing and cleared only by stopRefreshing, so at most one
     * self-rescheduling loop is queued at a time.
     */
    private boolean isRunning = false;

    /**
     * The first run raises this to 30, so the average velocity is filled in immediately rather
     * than after about 15 seconds.
     */
    private int counter = 29; // to check the average speed at first measurement
    private TextView timerTextField;
    private TextView distanceTextField;
    private TextView velocityTextField;
    private TextView averageVelocityTextField;
    private TextView currentCostTextField;
    private TextView locationStatusTextField;
    private ImageView GPSIcon;


    public NewRideFragmentRefreshUITask(LocationService locationService, View newRideFragmentView, NewRideFragment newRideFragment) {
        this.locationService = locationService;
        this.newRideFragment = newRideFragment;
        this.newRideFragmentView = newRideFragmentView;
        initTextFields();
    }

    @Override
    public void run() {
        counter++;

        ((MainActivity) newRideFragment.getActivity()).refreshTabTitle();

        timerTextField.setText(TimerThread.formatTimeToDisplayedText(locationService.getTime()));
        // String.format uses the default locale, which can produce a decimal comma, so commas are
        // swapped for points to give a uniform display.
        distanceTextField.setText(String.format("%.1f", locationService.getDistanceToShow()).replace(',', '.'));
        velocityTextField.setText(String.format("%.0f", locationService.getVelocityToShow()).replace(',', '.'));

        // While the timer runs, the average is refreshed every 30th run, about every 15 seconds at
        // 500 ms per run, and the counter then restarts at 0. Before the timer starts, it is
        // refreshed on every run.
        if(counter == 30 || !locationService.isTimerStarted()) {
            averageVelocityTextField.setText(String.format("%.0f", locationService.getAverageVelocity()).replace(',', '.'));
            counter = 0;
        }

        totalFuelCost = locationService.getFuelCostToShow();
        totalExtraCost = locationService.getTotalExtraCost();
        totalExploitationCosts = locationService.getTotalExploitationCost();
        // Shows the sum of three costs rounded to two decimals; for example, 1.5 + 2.25 + 0.8 is
        // shown as "4.55".
        currentCostTextField.setText(String.format("%.2f", totalExploitationCosts + totalExtraCost + totalFuelCost).replace(',', '.'));

        gpsAccuracy = locationService.getGpsAccuracy();
        setGPSStatusText(gpsAccuracy, locationService.isGpsEnabled());

        // Re-posts this same Runnable, so the loop continues until stopRefreshing removes the
        // pending callback.
        handler.postDelayed(this, 500); // 0.5 second delay (takes millis)
    }


    private void initTextFields() {
        timerTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_timer_textview);
        distanceTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_distance_textview);
        velocityTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_velocity_textview);
        averageVelocityTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_average_velocity_value_textview);
        currentCostTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_current_cost_textview);
        locationStatusTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_gps_textview);
        GPSIcon = (ImageView) newRideFragmentView.findViewById(R.id.new_ride_gps_icon);
    }


    public void startRefreshing() {
        // The counter is reset even when the loop is already running, so the next run always
        // refreshes the average velocity.
        counter = 29;  // to check the average speed at first measurement
        if(!isRunning){
            isRunning = true;
            // A delay of 0 queues the first run immediately instead of waiting 500 ms.
            handler.postDelayed(this, 0);
        }
    }

    public void stopRefreshing(){
        if(isRunning){
            isRunning = false;
            handler.removeCallbacks(this);
        }
    }

    /**
     * Picks one of three states. A disabled location always shows "off" whatever the accuracy;
     * otherwise a value above 30 is weak, and exactly 30 or less counts as perfect.
     */
    private void setGPSStatusText(float accuracy, boolean locationAvailable) {
        if (!locationAvailable) {
            locationStatusTextField.setText(newRideFragment.getString(R.string.fragment_new_ride_GPS_is_off));
            GPSIcon.setImageDrawable(newRideFragment.getResources().getDrawable(R.drawable.gps_status_icon_no_signal));
        } else if (accuracy > 30) {
            locationStatusTextField.setText(newRideFragment.getString(R.string.fragment_new_ride_signal_weak));
            GPSIcon.setImageDrawable(newRideFragment.getResources().getDrawable(R.drawable.gps_status_icon_weak));
        } else {
            locationStatusTextField.setText(newRideFragment.getString(R.string.fragment_new_ride_signal_perfect));
            GPSIcon.setImageDrawable(newRideFragment.getResources().getDrawable(R.drawable.gps_status_icon_perfect));
        }
    }
}
