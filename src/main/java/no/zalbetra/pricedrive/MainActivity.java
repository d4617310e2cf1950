/*
 * Hosts the two swipeable tabs, the ride screen and the vehicle history, and connects them to the
 * location service. It starts the service in onCreate and onStart, binds in onStart and unbinds in
 * onStop. On connection it hands the service to both fragments and marks itself active, and in
 * onStop it marks itself inactive. onDestroy sends the stop action only when the ride timer is
 * still in its ready state. Menu actions that change prices or vehicles are refused while a ride
 * is started, and screens it opens itself clear the service's permission to destroy it.
 */
package no.zalbetra.pricedrive;

import android.app.AlertDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.support.v7.widget.PopupMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.Toast;

import java.util.Locale;

import no.zalbetra.pricedrive.history.boundary.CarHistoryFragment;
import no.zalbetra.pricedrive.ride.boundary.NewRideFragment;
import no.zalbetra.pricedrive.settings.boundary.AboutZalbetraActivity;
import no.zalbetra.pricedrive.settings.boundary.EditPricesDialog;
import no.zalbetra.pricedrive.settings.boundary.HelpActivity;
import no.zalbetra.pricedrive.settings.entity.FuelType;
import no.zalbetra.pricedrive.vehicles.boundary.AddNewVehicleActivity;
import no.zalbetra.pricedrive.vehicles.boundary.ChooseVehicleDialog;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class MainActivity extends ActionBarActivity
        implements ActionBar.TabListener, PopupMenu.OnMenuItemClickListener {

    private static final String STOP_SERVICE = "stopService";
    private static final String START_SERVICE = "startService";

    private NewRideFragment newRideFragment;
    private CarHistoryFragment carHistoryFragment;
    private ActionBar actionBar;
    private boolean isFirstVehicleAlertShow = false;

    private CarFileHandler carFileHandler;
    private ServiceConnection mServiceConnection;
    /**
     * Null until the first connection, so most uses check it first.
     */
    private LocationService locationService;

    /**
     * The {@link android.support.v4.view.PagerAdapter} that will provide
     * fragments for each of the sections. We use a
     * {@link android.support.v4.app.FragmentPagerAdapter} derivative, which will keep every
     * loaded fragment in memory. If this becomes too memory intensive, it
     * may be best to switch to a
     * {@link android.support.v4.app.FragmentStatePagerAdapter}.
     */
    private SectionsPagerAdapter mSectionsPagerAdapter;

    /**
     * The {@link ViewPager} that will host the section contents.
     */
    private ViewPager mViewPager;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The theme is set before super.onCreate so that it applies from the first view created.
        setTheme(R.style.CustomActionBarTheme);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);

        // Set up the action bar.
        actionBar = getSupportActionBar();
        actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_TABS);

        // Create the adapter that will return a fragment for each of the two
        // primary sections of the activity.
        mSectionsPagerAdapter = new SectionsPagerAdapter(getSupportFragmentManager());
        // Taking the fragments from the adapter (0 is the ride screen, 1 the history) means the
        // activity holds the very instances the pager shows and can pass them the service later.
        newRideFragment = (NewRideFragment) mSectionsPagerAdapter.getItem(0);
        carHistoryFragment = (CarHistoryFragment) mSectionsPagerAdapter.getItem(1);

        // Set up the ViewPager with the sections adapter.
        mViewPager = (ViewPager) findViewById(R.id.pager);
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Keeps the selected tab in step with swipes; onTabSelected does the reverse.
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                actionBar.setSelectedNavigationItem(position);
            }
        });

        for (int i = 0; i < mSectionsPagerAdapter.getCount(); i++) {
            actionBar.addTab(actionBar.newTab().setText(mSectionsPagerAdapter.getPageTitle(i)).setTabListener(this));
        }

        carFileHandler = new CarFileHandler(this);
        mServiceConnection = initServiceConnection();

        // Starting the service, not only binding to it, keeps it alive after the activity unbinds;
        // the start action makes it run its one-time setup.
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction(START_SERVICE);
        startService(serviceIntent);
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Calligraphy wraps the base context so that its font handling applies to views inflated
        // here.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Listens for the "buildAlertMessageNoGps" local broadcast, registered only between onResume
     * and onPause, so the dialog appears only while the activity is in the foreground.
     */
    private BroadcastReceiver mMessageReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            if (!isFirstVehicleAlertShow) {
                buildAlertMessageNoGps();
            }
        }
    };

    private ServiceConnection initServiceConnection(){
        return new ServiceConnection() {
            @Override
            public void onServiceDisconnected(ComponentName name) {
            }

            @Override
            public void onServiceConnected(ComponentName name, IBinder service) {
                LocationService.MyBinder myBinder = (LocationService.MyBinder) service;
                locationService = myBinder.getService();
                // Marking the activity active on connection cancels any destroyer started when it
                // last stopped.
                locationService.setMainActivityActive(true);
                locationService.setMainActivity(MainActivity.this);
                newRideFragment.setLocationService(locationService);
                carHistoryFragment.setLocationService(locationService);
            }
        };
    }

    @Override
    protected void onStart() {
        super.onStart();
        // Sent again on each start so that setup also runs if the service closed while the
        // activity was stopped; on a running service the repeat is ignored by its setup guard.
        Intent serviceIntent = new Intent(this, LocationService.class);
        serviceIntent.setAction(START_SERVICE);
        startService(serviceIntent);

        // Binding raises the service's client count, which blocks closeService until onStop
        // unbinds.
        bindService(serviceIntent, mServiceConnection, BIND_AUTO_CREATE);
    }

    @Override
    public void onResume() {
        super.onResume();
        LocalBroadcastManager.getInstance(this).registerReceiver(mMessageReceiver,
                new IntentFilter("buildAlertMessageNoGps"));

        // With no vehicles, two muscle-powered entries, bike and walk with price "0", are seeded
        // and the chooser is opened. Later a count below three is treated as nothing to edit.
        if(carFileHandler.getCarCount() == 0){
            carFileHandler.addCar(getString(R.string.global_bike), "0",
                    FuelType.MUSCLES.getValue(), null);
            carFileHandler.addCar(getString(R.string.global_walk), "0",
                    FuelType.MUSCLES.getValue(), null);
            new ChooseVehicleDialog(this, ChooseVehicleDialog.CHOOSE_VEHICLE, false);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        // Runs on every focus change, gained or lost, so both pages and the tab title reflect the
        // latest service state.
        if (newRideFragment != null)
            newRideFragment.refreshUI();

        if (carHistoryFragment != null)
            carHistoryFragment.refreshUI();

        refreshTabTitle();
        super.onWindowFocusChanged(hasFocus);
    }

    @Override
    public void onPause() {
        super.onPause();
        LocalBroadcastManager.getInstance(this).unregisterReceiver(mMessageReceiver);
    }

    @Override
    protected void onStop() {
        // Must come before unbindService while the reference is still in use; with the screen on
        // and destroying allowed, this starts the service's destroyer.
        if (locationService != null) {
            locationService.setMainActivityActive(false);
        }

        // Matches the bindService call in onStart, so each start and stop pair leaves the client
        // count unchanged.
        unbindService(mServiceConnection);

        super.onStop();
    }

    @Override
    protected void onDestroy() {
        // The stop is sent as a start intent carrying the stop action. The service acts on it only
        // when no client is bound, which holds after onStop. If the service never connected, no
        // stop is sent.
        if (locationService != null && !locationService.isServiceNeeded()) {
            Intent stopIntent = new Intent(this, LocationService.class);
            stopIntent.setAction(STOP_SERVICE);
            startService(stopIntent);
        }

        super.onDestroy();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_main, menu);
        return true;
    }

    public void showMenu(View v) {
        PopupMenu popup = new PopupMenu(this, v);
        popup.setOnMenuItemClickListener(this);
        popup.inflate(R.menu.menu_main);
        popup.show();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Stays false while the service is not connected, so every item here does nothing until
        // then.
        boolean isProcessed = false;
        int id = item.getItemId();

        if (locationService != null) {

            switch (id) {
                case R.id.settings_my_fuel_price:
                    isProcessed = true;
                    if (locationService.isTimerStarted()) {
                        Toast.makeText(this,
                                getString(R.string.toast_ride_in_progress), Toast.LENGTH_LONG).show();
                    } else {
                        new EditPricesDialog(this);
                    }
                    break;
                case R.id.settings_edit_vehicles:
                    isProcessed = true;
                    if (locationService.isTimerStarted()) {
                        Toast.makeText(this, getString(R.string.toast_ride_in_progress), Toast.LENGTH_LONG).show();
                    } else if (carFileHandler.getCarCount() < 3) {
                        Toast.makeText(this, getString(R.string.toast_no_vehicle_to_edit), Toast.LENGTH_LONG).show();
                    } else {
                        new ChooseVehicleDialog(this, ChooseVehicleDialog.EDIT_VEHICLE);
                    }
                    break;
                case R.id.settings_add_vehicle:
                    isProcessed = true;
                    if (locationService.isTimerStarted()) {
                        Toast.makeText(this, getString(R.string.toast_ride_in_progress), Toast.LENGTH_LONG).show();
                    } else {
                        createAddNewVehicleScreen();
                    }
                    break;
                case R.id.settings_help:
                    isProcessed = true;
                    Intent startHelpIntent = new Intent(this, HelpActivity.class);
                    // Clearing the flag stops the service from starting the destroyer when this
                    // activity stops for the help screen; the next bind sets it back to true.
                    locationService.setAllowDestroyMainActivity(false);
                    startActivity(startHelpIntent);
                    break;
                case R.id.settings_about_zalbetra:
                    isProcessed = true;
                    Intent startAboutIntent = new Intent(this, AboutZalbetraActivity.class);
                    locationService.setAllowDestroyMainActivity(false);
                    startActivity(startAboutIntent);

                    break;
            }
        }
        return isProcessed;
    }

    @Override
    public boolean onMenuItemClick(MenuItem menuItem) {
        // Popup menu items go through the same handling as the options menu.
        return onOptionsItemSelected(menuItem);
    }

    private void createAddNewVehicleScreen() {
        Intent addNewVehicleActivity = new Intent(this, AddNewVehicleActivity.class);
        if (locationService != null) {
            locationService.setAllowDestroyMainActivity(false);
        }
        startActivity(addNewVehicleActivity);
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        // A result code of 1 from a finished activity closes this one as well.
        if(resultCode == 1){
            finish();
        }
    }

    public void refreshTabTitle() {
        if (locationService != null && actionBar != null) {
            // Tab 0 shows the "current" title while a ride is running or paused and the "new"
            // title otherwise.
            if (locationService.isTimerStarted()) {
                actionBar.getTabAt(0).setText(getString(R.string.new_ride_fragment_title_current));
            } else {
                actionBar.getTabAt(0).setText(getString(R.string.new_ride_fragment_title_new));
            }
        }
    }

    @Override
    public void onTabSelected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
        // When the given tab is selected, switch to the corresponding page in
        // the ViewPager.
        mViewPager.setCurrentItem(tab.getPosition());
    }

    @Override
    public void onTabUnselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    @Override
    public void onTabReselected(ActionBar.Tab tab, FragmentTransaction fragmentTransaction) {
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {
        private NewRideFragment newRideFragment;
        private CarHistoryFragment carHistoryFragment;

        public SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
            // After a recreation the pager shows the fragments that the manager restored under
            // the adapter's tags, so those are taken instead of new ones.
            newRideFragment = (NewRideFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":0");
            carHistoryFragment = (CarHistoryFragment) fm.findFragmentByTag("android:switcher:" + R.id.pager + ":1");
            if (newRideFragment == null)
                newRideFragment = NewRideFragment.newInstance();
            if (carHistoryFragment == null)
                carHistoryFragment = CarHistoryFragment.newInstance();
        }

        @Override
        public Fragment getItem(int position) {
            // Any position other than 0 returns the history fragment.
            return position == 0 ? newRideFragment : carHistoryFragment;
        }

        @Override
        public int getCount() {
            // Show 2 total pages.
            return 2;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Titles are upper-cased using the default locale; a position other than 0 or 1
            // returns null.
            Locale l = Locale.getDefault();
            String newRideFragmentTitle = getString(R.string.new_ride_fragment_title_new).
                    toUpperCase(l);
            String carHistoryFragmentTitle = getString(R.string.fragment_car_history_title).
                    toUpperCase(l);


            String pagerTitle = null;

            switch (position) {
                case 0:
                    pagerTitle = newRideFragmentTitle;
                    break;
                case 1:
                    pagerTitle = carHistoryFragmentTitle;
                    break;
            }

            return pagerTitle;
        }
    }

    private void buildAlertMessageNoGps() {

        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        // The dialog cannot be dismissed by back or outside taps. The button labelled yes is the
        // negative button and opens the system location settings, while the one labelled no is the
        // positive button and only cancels.
        builder.setMessage(getString(R.string.ride_manager_gps_disabled_notification))
                .setCancelable(false)
                .setNegativeButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        startActivity(new Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS));
                    }
                })
                .setPositiveButton(getString(R.string.global_no), new DialogInterface.OnClickListener() {
                    public void onClick(final DialogInterface dialog, final int id) {
                        dialog.cancel();
                    }
                });
        AlertDialog alert = builder.create();
        alert.show();

        // The colours are applied after show, because the dialog's buttons are looked up only once
        // it is shown; the null checks in the helper cover a missing button.
        setAlertButtonsColors(alert);
    }

    private void setAlertButtonsColors(AlertDialog alert){
        Button negative_button = alert.getButton(DialogInterface.BUTTON_NEGATIVE);
        Button positive_button = alert.getButton(DialogInterface.BUTTON_POSITIVE);

        if(negative_button != null){
            negative_button.setBackgroundColor(getResources().getColor(R.color.darkblue));
            negative_button.setTextColor(getResources().getColor(android.R.color.white));
        }

        if(positive_button != null){
            positive_button.setBackgroundColor(getResources().getColor(R.color.blue));
            positive_button.setTextColor(getResources().getColor(android.R.color.white));
        }
    }

    public LocationService getLocationService(){
        return locationService;
    }
}
