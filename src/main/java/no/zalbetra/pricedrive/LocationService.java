/*
 * Runs as a foreground Android service that owns the ride timer and the ride manager, so a ride
 * keeps going when its activity goes away. Any start intent whose action is not the stop action
 * sets up the notification, foreground state, timer thread and ride manager once, and may start a
 * price download; the stop action or removal of the task closes the service, but only while no
 * client is bound. Bound clients get the instance through the binder and read timer and ride
 * values, most of which fall back to defaults before setup. It also tracks whether the main
 * activity is active and starts or stops a destroyer for it.
 */
package no.zalbetra.pricedrive;

import android.app.Notification;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.IBinder;
import android.os.PowerManager;

import java.util.ArrayList;

import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.html.control.HtmlDownloader;
import no.zalbetra.pricedrive.ride.control.RideManager;
import no.zalbetra.pricedrive.settings.boundary.NotificationBuilder;
import no.zalbetra.pricedrive.settings.control.MainActivityDestroyer;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;
import no.zalbetra.pricedrive.timer.control.TimerThread;
import no.zalbetra.pricedrive.timer.entity.TimerState;

public class LocationService extends Service{

    /**
     * Action that onStartCommand treats as a close request; it must match the string the activity
     * sends in its stop intent.
     */
    private static final String STOP_SERVICE = "stopService";
    private static final int NOTIFICATION_ID = 101;
    private IBinder mBinder = new MyBinder();
    /**
     * Guards the one-time setup, because the activity sends a start intent in both onCreate and
     * onStart and a second timer or ride manager must not be created.
     */
    private boolean serviceStarted = false;

    private TimerThread timerThread;

    private RideManager rideManager;
    private SettingsManager settingsManager;
    /**
     * Raised in onBind and onRebind and lowered in onUnbind; closeService does nothing while it is
     * above zero.
     */
    private int boundClientCount = 0;

    private boolean mainActivityActive = true;
    /**
     * Reset to true on every bind; the activity clears it before opening its own screens so that
     * leaving for them does not start the destroyer.
     */
    private boolean allowDestroyMainActivity = true;
    private MainActivity mainActivity;
    private MainActivityDestroyer mainActivityDestroyer = new MainActivityDestroyer();

    @Override
    public void onCreate() {
        super.onCreate();

        settingsManager = SettingsManager.createInstance(this);
        serviceStarted = false;
    }

    @Override
    public void onTaskRemoved(Intent rootIntent) {
        super.onTaskRemoved(rootIntent);

        // Only a running or paused ride is saved. A started timer means onStartCommand ran, which
        // also created rideManager.
        if(isTimerStarted()){
            HistoryFileHandler historyFileHandler = new HistoryFileHandler(this);
            historyFileHandler.addStatistics(settingsManager.getActiveVehicleName(), rideManager.generateRideStatistics());
        }
        // If a client is still bound this call has no effect, and the service keeps running.
        closeService();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // An intent that is null, as on a sticky restart, or that has no action skips both
        // branches, so the service simply keeps its current state.
        if(intent != null && intent.getAction() != null){
            if(intent.getAction().equals(STOP_SERVICE)){
                closeService();
            }
            else{
                if(!serviceStarted){
                    Notification notification = NotificationBuilder.buildNotification(this);
                    startForeground(NOTIFICATION_ID, notification);

                    timerThread = new TimerThread();
                    rideManager = new RideManager(this);

                    // The download gets the country and currency from settings as its two
                    // arguments.
                    if(settingsManager.getAutomaticUpdates()){
                        String[] data = {settingsManager.getCountry(), settingsManager.getCurrency()};
                        new HtmlDownloader(this).execute(data);
                    }

                    serviceStarted = true;
                }
            }
        }

        // START_STICKY asks the system to recreate the service if it is killed.
        return START_STICKY;
    }

    private void closeService() {
        // With the activity bound the count is 1 and a stop request is ignored. The activity's
        // onDestroy runs after its onStop unbind, so the count is 0 by then.
        if(boundClientCount == 0){
            // rideManager is still null if no start command ever ran setup.
            if(rideManager != null)
                rideManager.stopLocationUpdates();

            serviceStarted = false;

            // Passing true also removes the ride notification.
            stopForeground(true);
            stopSelf();
        }
    }

    /**
     * Precondition: onStartCommand must already have created timerThread, since the four timer
     * controls have no null check.
     */
    public void startTimer(){
        timerThread.startTimer();
    }

    public void pauseTimer(){
        timerThread.pauseTimer();
    }

    public void resumeTimer(){
        timerThread.resumeTimer();
    }

    public void stopTimer(){
        timerThread.stopTimer();
    }

    public TimerState getTimerState(){
        // Before setup the timer reads as ready, so isTimerStarted and isServiceNeeded both report
        // false.
        return timerThread == null ? TimerState.TIMER_READY : timerThread.getTimerState();
    }

    public long getTime(){
        return timerThread == null ? 0 : timerThread.getTimerTime();
    }

    public boolean isTimerRunning(){
        return getTimerState() == TimerState.TIMER_RUNNING;
    }

    public boolean isTimerPaused(){
        return getTimerState() == TimerState.TIMER_PAUSED;
    }

    public boolean isTimerStarted(){
        return isTimerRunning() || isTimerPaused();
    }

    /**
     * True from the first start of the timer until it returns to the ready state; the activity
     * stops the service on destroy only when this is false.
     */
    public boolean isServiceNeeded(){
        return (timerThread != null && timerThread.getTimerState() != TimerState.TIMER_READY);
    }

    /**
     * Unlike the getters below there is no null check, so this needs a service that has been set
     * up.
     */
    public RideStatistics generateRideStatistics(){
        return rideManager.generateRideStatistics();
    }

    public float getDistanceToShow(){
        return rideManager == null ? 0 : rideManager.getDistanceToShow();
    }

    public float getFuelCostToShow(){
        return rideManager == null ? 0 : rideManager.getFuelCostToShow();
    }

    public float getVelocityToShow() {
        return rideManager == null ? 0 : rideManager.getVelocityToShow();
    }

    public float getGpsAccuracy(){
        return rideManager == null ? 10000 : rideManager.getGpsAccuracy();
    }

    public boolean isGpsEnabled(){
        return rideManager != null && rideManager.isGPSEnabled();
    }

    public void putExtraCost(String name, String value){
        if(rideManager != null)
            rideManager.putExtraCost(name, value);
    }

    public void deleteExtraCost(String name, String value){
        if(rideManager != null)
            rideManager.deleteExtraCost(name, value);
    }

    public ArrayList<String> getExtraCostValues(){
        // Fresh empty lists keep callers free of null checks before setup.
        return rideManager == null ? new ArrayList<String>() : rideManager.getExtraCostValues();
    }

    public ArrayList<String> getExtraCostNames(){
        return rideManager == null ? new ArrayList<String>() : rideManager.getExtraCostNames();
    }

    public float getTotalExtraCost(){
        return rideManager == null ? 0 : rideManager.getTotalExtraCost();
    }

    public float getAverageVelocity(){
        return rideManager == null ? 0 : rideManager.getAverageVelocityToShow();
    }

    public double getTotalExploitationCost(){
        return rideManager == null ? 0 : rideManager.getTotalExploitationCost();
    }

    @Override
    public IBinder onBind(Intent intent) {
        boundClientCount++;
        allowDestroyMainActivity = true;
        return mBinder;
    }

    @Override
    public void onRebind(Intent intent) {
        boundClientCount++;
        allowDestroyMainActivity = true;
        super.onRebind(intent);
    }

    @Override
    public boolean onUnbind(Intent intent) {
        boundClientCount--;
        // Returning true makes the system call onRebind for later binds, which keeps the client
        // count in step.
        return true;
    }

    /**
     * Hands clients the service instance itself, so they call its methods directly.
     */
    public class MyBinder extends Binder {
        public LocationService getService() {
            return LocationService.this;
        }
    }

    public void setMainActivity(MainActivity mainActivity){
        this.mainActivity = mainActivity;
    }

    public boolean isMainActivityActive() {
        return mainActivityActive;
    }

    /**
     * Called with true when the activity connects and with false from its onStop. For example, if
     * the activity stops while the screen is on and destroying is allowed, the destroyer starts;
     * if it stops because the screen turned off, isScreenOn is false and any pending destroyer is
     * stopped.
     */
    public void setMainActivityActive(boolean active) {
        this.mainActivityActive = active;

        PowerManager powerManager = (PowerManager)getSystemService(POWER_SERVICE);

        //Start MainActivityDestroyer when MainActivity is not active, but ScreenOff is not triggered.
        if(!active && powerManager.isScreenOn() && allowDestroyMainActivity){
            mainActivityDestroyer.startDestroyer(this, mainActivity);
        }
        else{
            mainActivityDestroyer.stopDestroyer();
        }
    }

    public void setAllowDestroyMainActivity(boolean allowDestroyMainActivity) {
        this.allowDestroyMainActivity = allowDestroyMainActivity;
    }
}
