/*
 * Schedules a single delayed check that closes the main activity if the location service reports
 * it inactive when the delay ends. startDestroyer must run before run(), because it fills the
 * fields that run() reads. stopDestroyer cancels a pending check.
 */
package no.zalbetra.pricedrive.settings.control;

import android.os.Handler;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.MainActivity;

//this class finishes the attached activity after DELAY_7_MINUTES has passed, unless it is active again
public class MainActivityDestroyer implements Runnable {
    public static final int DELAY_7_MINUTES = 420000;
    /**
     * Created with the object, so it posts to the looper of the thread that constructed it.
     */
    private Handler handler = new Handler();
    private MainActivity mainActivity;
    private LocationService locationService;

    @Override
    public void run() {
        // The check happens only once, when the delay expires, so an activity that becomes
        // inactive later stays open.
        if (!locationService.isMainActivityActive()) {
            mainActivity.finish();
        }
    }

    public void startDestroyer(LocationService locationService, MainActivity mainActivity) {
        this.locationService = locationService;
        this.mainActivity = mainActivity;
        handler.postDelayed(this, DELAY_7_MINUTES);
    }

    public void stopDestroyer() {
        // Removes only pending posts of this runnable, so calling it with nothing scheduled does
        // nothing.
        handler.removeCallbacks(this);
    }
}
