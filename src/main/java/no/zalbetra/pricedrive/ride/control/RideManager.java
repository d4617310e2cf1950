package no.zalbetra.pricedrive.ride.control;

import android.content.Context;
import android.content.Intent;
import android.location.Location;
import android.location.LocationManager;
import android.os.Bundle;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.Toast;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.location.LocationListener;
import com.google.android.gms.location.LocationRequest;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.ride.entity.RideParametersStorage;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;

/**
 * The class RideManager is responsible for receiving location updates and storing ride parameters.
 * After user stops the ride it generates statistics.
 *
 */


public class RideManager implements GoogleApiClient.ConnectionCallbacks, GoogleApiClient.OnConnectionFailedListener, LocationListener {
    /**
     * We want to stop measuring distances after the user has not been moved for a long time.
     * This time is measured in milliseconds (3,2 seconds) below.
     */
    private static final long ASSUME_STOP_TIME = 3200;
    /**
     * Converts stored metres to kilometres for display, so 12500 m shows as 12.5.
     */
    private static final float M_TO_KM = 0.001f;

    /**
     * defines how often (in milliseconds) will the new location be requested
     */
    private static final long UPDATE_INTERVAL_IN_MILLISECONDS = 1000;

    /**
     * defines the fastest rate (in milliseconds) at which location updates are accepted
     */
    private static final long FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS =
            UPDATE_INTERVAL_IN_MILLISECONDS * 4 / 5;

    private LocationManager locationManager;

    private RideParametersStorage rideParametersStorage;
    private LocationService parentService;

    private GoogleApiClient mGoogleApiClient;
    private LocationRequest mLocationRequest;

    private float distanceToShow = 0;
    private float fuelCostToShow = 0;
    private float velocityToShow = 0;
    private float currentVelocity = 0;
    private float lastVelocity = 0;
    private float penultimateVelocity = 0;
    /**
     * Starts high so the accuracy reads as poor until the first fix replaces it.
     */
    private float gpsAccuracy = 10000;

    /**
     *  Variable to show on the screen if the {@link no.zalbetra.pricedrive.ride.boundary.NewRideFragment} is active
     */
    private float averageVelocity = 0;

    public RideManager(LocationService parentService) {
        this.parentService = parentService;
        buildGoogleApiClient();
    }

    private void startLocationUpdates() {
        // The storage is created on the first connection only, so a reconnect after suspension or
        // failure keeps the data of the ride in progress.
        if (rideParametersStorage == null)
            rideParametersStorage = new RideParametersStorage();
        LocationServices.FusedLocationApi.requestLocationUpdates(mGoogleApiClient, mLocationRequest, this);
    }

    public void stopLocationUpdates() {
        if (mGoogleApiClient.isConnected()) {
            LocationServices.FusedLocationApi.removeLocationUpdates(mGoogleApiClient, this);
            mGoogleApiClient.disconnect();
        }
    }

    public RideStatistics generateRideStatistics() {
        RideStatistics rideStatistics = null;
        // Returns null when no storage exists yet or it is empty. Only a non-empty storage is
        // converted; either way it is then replaced, so the next ride starts empty.
        if (rideParametersStorage != null && !rideParametersStorage.isEmpty()) {
            rideStatistics = new RideStatistics(rideParametersStorage);
        }
        resetManagerData();
        return rideStatistics;
    }

    /**
     * Builds a GoogleApiClient. Uses the addApi() method to request the LocationServices
     * API.
     */
    private synchronized void buildGoogleApiClient() {
        mGoogleApiClient = new GoogleApiClient.Builder(this.parentService)
                .addConnectionCallbacks(this)
                .addOnConnectionFailedListener(this)
                .addApi(LocationServices.API)
                .build();
        // The request is built before connect() so it already exists when onConnected asks for
        // updates.
        createLocationRequest();

        locationManager = (LocationManager) this.parentService.getSystemService(Context.LOCATION_SERVICE);
        mGoogleApiClient.connect();
    }

    /**
     * Sets up the location request.
     */
    private void createLocationRequest() {
        mLocationRequest = new LocationRequest();
        mLocationRequest.setInterval(UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setFastestInterval(FASTEST_UPDATE_INTERVAL_IN_MILLISECONDS);
        mLocationRequest.setPriority(LocationRequest.PRIORITY_HIGH_ACCURACY);
    }


    private void resetManagerData() {
        rideParametersStorage = new RideParametersStorage();
    }


    @Override
    public void onConnected(Bundle connectionHint) {
        startLocationUpdates();

        if (!isGPSEnabled()) {
            Intent buildAlertIntent = new Intent("buildAlertMessageNoGps");
            LocalBroadcastManager.getInstance(this.parentService).sendBroadcast(buildAlertIntent);
        }
    }

    /**
     *  Collect new location's coordinates, update the values shown in the
     *  {@link no.zalbetra.pricedrive.ride.boundary.NewRideFragment} and put the location to the rideParametersStorage
     */
    @Override
    public void onLocationChanged(Location location) {

        // The storage is created in startLocationUpdates before updates are requested, so it is
        // non-null here.
        gpsAccuracy = location.getAccuracy();
        updateDistanceAndVelocityDisplay();

        /* while the ride is paused there's logically no movement,
        so the location is stored with zero distance; the measurement is still continued */
        if(parentService.isTimerStarted())
            if(parentService.isTimerPaused()) {
                // The else binds to the paused check. With the timer not started, a location only
                // refreshes the display and is not stored.
                rideParametersStorage.putLocationWithZeroDistance(location, parentService.getTime());
            }
            else {
                rideParametersStorage.putLocation(location, parentService.getTime());
            }

    }

    private void updateDistanceAndVelocityDisplay() {

        distanceToShow = (float) rideParametersStorage.getTotalDistance() * M_TO_KM;
        fuelCostToShow = rideParametersStorage.getTotalFuelCost();

        // No update for more than 3200 ms counts as standing still. The smoothing history is
        // cleared, and averageVelocity keeps its last value.
        if(parentService.getTime() - rideParametersStorage.getLastUpdateTime() > ASSUME_STOP_TIME) {
        currentVelocity = 0;
        lastVelocity = 0;
        penultimateVelocity = 0;
        velocityToShow = 0;
        }
        else {
            penultimateVelocity = lastVelocity;
            lastVelocity = currentVelocity;
            // 3.6 turns m/s into km/h.
            currentVelocity = 3.6f * rideParametersStorage.getVelocity();
            // This is a weighted mean of the last three readings, with weights summing to 1: 60,
            // 50 and 40 km/h give 30 + 15 + 8 = 53 km/h.
            velocityToShow = 0.5f * currentVelocity + 0.3f * lastVelocity + 0.2f * penultimateVelocity;

            // Kilometres divided by hours, where the +1 ms avoids dividing by zero at time 0. For
            // example, 5000 m after 600000 ms gives 5 / 0.1667 ≈ 30 km/h.
            averageVelocity = (float) ( rideParametersStorage.getTotalDistance() / 1000.0 )
                           / ( (rideParametersStorage.getLastUpdateTime() + 1) / 3600000f );
        }
    }


    /**
     * Reconnecting leads back to onConnected, which keeps the storage.
     */
    @Override
    public void onConnectionSuspended(int cause) {
        // The connection to Google Play services was lost for some reason. We call connect() to
        // attempt to re-establish the connection.

        mGoogleApiClient.connect();
    }

    @Override
    public void onConnectionFailed(ConnectionResult connectionResult) {
        Toast.makeText(this.parentService, this.parentService.getString(R.string.toast_could_not_connect_to_localization_services), Toast.LENGTH_LONG).show();
        // Retries at once and shows the toast again on every failure.
        mGoogleApiClient.connect();
    }

    public boolean isGPSEnabled() {
        // Reports false when the system LocationManager could not be obtained.
        return locationManager == null ? false : locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    /**
     * This requires an earlier connection, because before onConnected the storage is null. The
     * same holds for deleteExtraCost.
     */
    public void putExtraCost(String name, String cost) {
        rideParametersStorage.putExtraCost(name, cost);
    }

    public void deleteExtraCost(String name, String cost) {
        rideParametersStorage.deleteExtraCost(name, cost);
    }

    public ArrayList<String> getExtraCostValues() {
        return rideParametersStorage == null ? new ArrayList<String>() : rideParametersStorage.getExtraCostValues();
    }

    public ArrayList<String> getExtraCostNames() {
        return rideParametersStorage == null ? new ArrayList<String>() : rideParametersStorage.getExtraCostNames();
    }

    public float getTotalExtraCost() {
        return rideParametersStorage == null ? 0 : rideParametersStorage.getTotalExtraCost();
    }

    public double getTotalExploitationCost() {
        return rideParametersStorage == null ? 0 : rideParametersStorage.getTotalExploitationCost();
    }

    public float getDistanceToShow() {
        return distanceToShow;
    }

    public float getAverageVelocityToShow() {
        // Before the first connection this reads 0 rather than any earlier value.
        return rideParametersStorage == null ? 0 : averageVelocity;
    }

    public float getFuelCostToShow() {
        return fuelCostToShow;
    }

    public float getVelocityToShow() {
        return velocityToShow;
    }

    public float getGpsAccuracy(){
        return gpsAccuracy;
    }

}
