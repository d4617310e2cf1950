/*
 * Main ride screen: it shows the active vehicle, its fuel and consumption, the running cost and
 * the start/pause and stop controls, and it drives the ride timer on LocationService. The fragment
 * needs both its view and the LocationService before it can work. onStart and setLocationService
 * each create the periodic refresh task when both are present, so whichever arrives last starts
 * it. onResume and onPause start and stop that task. refreshUI, called from outside, redraws the
 * cost and controls and also releases the single-dialog guard. Stopping a ride saves its
 * statistics and opens the statistics screen.
 */
package no.zalbetra.pricedrive.ride.boundary;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.MainActivity;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.extra_costs.boundary.AdditionalCostsDialog;
import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.ride.control.NewRideFragmentRefreshUITask;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.settings.entity.FuelType;
import no.zalbetra.pricedrive.statistics.boundary.StatisticsScreenActivity;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;
import no.zalbetra.pricedrive.vehicles.boundary.ChooseVehicleDialog;

/**
 * Main screen
 */
public class NewRideFragment extends Fragment
{
    private View newRideFragmentView;

    private TextView carNameTextField;
    private TextView fuelTypeTextField;
    private TextView fuelConsumptionTextField;
    private TextView unitTextField;
    private TextView currentCostTextField;
    private TextView currencyTextField;
    private TextView velocityTextField;
    private TextView startButton;
    private TextView stopButton;

    private RelativeLayout currentCarLayout;

    private ImageView additionalCostIcon;
    private ImageView settingsIcon;
    private ImageView arrowIndicatorIcon;

    /**
     * Set in onAttach and used as the check for whether the fragment is attached; most handlers do
     * nothing while it is null.
     */
    private MainActivity parentActivity;
    private SettingsManager settingsManager;
    private LocationService locationService;
    /**
     * Created at most once, the first time both the view and the location service exist; after
     * that it is only started and stopped.
     */
    private NewRideFragmentRefreshUITask newRideFragmentRefreshUITask;

    // Prevents multiple overlapping of dialogs
    private boolean allowShowingDialog = true;

    /**
     * Returns a fragment with an empty arguments bundle; all state comes later from onAttach,
     * onCreate and setLocationService.
     */
    public static NewRideFragment newInstance()
    {
        NewRideFragment fragmentFirst = new NewRideFragment();
        Bundle args = new Bundle();
        fragmentFirst.setArguments(args);
        return fragmentFirst;
    }

    @Override
    public void onAttach(Activity activity)
    {
        super.onAttach(activity);

        // Casting fails with ClassCastException if the fragment is hosted by any activity other
        // than MainActivity.
        this.parentActivity = (MainActivity) activity;
    }

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);

        settingsManager = SettingsManager.getInstance();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        newRideFragmentView = inflater.inflate(R.layout.fragment_new_ride, container, false);

        // Text views must be looked up before initButtons and loadCarInfoToTextViews, because both
        // use the fields these lookups assign.
        initTextViews();
        initButtons();

        if (settingsManager != null) {
            loadCarInfoToTextViews();
        }

        return newRideFragmentView;
    }

    @Override
    public void onStart()
    {
        super.onStart();

        // If the service arrives only after onStart, setLocationService creates the task instead;
        // the null check keeps a second task from being built.
        if (newRideFragmentRefreshUITask == null && locationService != null)
        {
            newRideFragmentRefreshUITask = new
                    NewRideFragmentRefreshUITask(
                            locationService,
                            newRideFragmentView,
                            this);
            newRideFragmentRefreshUITask.startRefreshing();

            // Brings the start button label back in line with a ride that was already running or
            // paused while the view was gone.
            if (locationService.isTimerRunning()) {
                startButton.setText(getString(R.string.fragment_new_ride_pause));
            }
            if (locationService.isTimerPaused()) {
                startButton.setText(getString(R.string.fragment_new_ride_resume));
            }
        }
    }

    /**
     *  Links variables with TextViews
     */
    private void initTextViews()
    {
        velocityTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_velocity_textview);
        currentCostTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_current_cost_textview);

        additionalCostIcon = (ImageView)  newRideFragmentView.findViewById(R.id.new_ride_additional_cost_icon);
        additionalCostIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // The flag is cleared before the dialog opens so repeated taps cannot stack
                // dialogs; only refreshUI sets it back to true.
                if (allowShowingDialog) {
                    if (locationService.isTimerStarted()) {
                        allowShowingDialog = false;
                        new AdditionalCostsDialog(parentActivity, locationService);
                    } else {
                        Toast.makeText(
                                parentActivity,
                                getString(R.string.toast_ride_not_in_progress),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }

            }
        });

        carNameTextField = (TextView) newRideFragmentView.findViewById(R.id.current_car_title_textview);

        currentCarLayout = (RelativeLayout) newRideFragmentView.findViewById(R.id.new_ride_current_car_layout);
        currentCarLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onCarTitleTextFieldClick();
            }
        });

        settingsIcon = (ImageView) newRideFragmentView.findViewById(R.id.new_ride_settings_icon);
        settingsIcon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view)
            {
                // Cannot change the settings during an ongoing trip
                if (locationService.isTimerStarted()) {
                    Toast.makeText(
                            parentActivity,
                            getString(R.string.toast_ride_in_progress),
                            Toast.LENGTH_LONG
                    ).show();
                } else if (allowShowingDialog) {
                    allowShowingDialog = false;
                    parentActivity.showMenu(settingsIcon);
                }
            }
        });

        currencyTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_currency_textview);
        // Written without the leading space; refreshUI later overwrites it with a space before the
        // currency.
        currencyTextField.setText(settingsManager.getCurrency());
        fuelTypeTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_fuel_type_textview);
        fuelConsumptionTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_fuel_consumption_textview);
        unitTextField = (TextView) newRideFragmentView.findViewById(R.id.new_ride_fuel_unit_textview);

        arrowIndicatorIcon = (ImageView) newRideFragmentView.findViewById(R.id.new_ride_arrow_indicator);
    }

    /**
     *  Links variables with buttons and sets the behaviour of the buttons.
     */
    private void initButtons()
    {
        startButton = (TextView) newRideFragmentView.findViewById(R.id.new_ride_start_button);
        startButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onStartButtonClick();
            }
        });

        stopButton = (TextView) newRideFragmentView.findViewById(R.id.new_ride_stop_button);
        stopButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onStopButtonClick();
            }
        });
    }

    @Override
    public void onResume() {
        super.onResume();

        if (newRideFragmentRefreshUITask != null) {
            newRideFragmentRefreshUITask.startRefreshing();
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        if (newRideFragmentRefreshUITask != null) {
            newRideFragmentRefreshUITask.stopRefreshing();
        }
    }

    /**
     * Sets the location service and starts refreshing the views.
     * @param locationService service providing the ride data
     */
    public void setLocationService(LocationService locationService)
    {
        this.locationService = locationService;

        // Covers the case where the service is handed over before onCreate has set the settings
        // manager.
        if (settingsManager == null) {
            settingsManager = SettingsManager.getInstance();
        }

        // loadCarInfoToTextViews needs the text views, so it is skipped until onCreateView has
        // inflated the layout; onCreateView loads them itself in that case.
        if (newRideFragmentView != null) {
            loadCarInfoToTextViews();
        }

        if (newRideFragmentRefreshUITask == null && newRideFragmentView != null)
        {
            newRideFragmentRefreshUITask = new
                    NewRideFragmentRefreshUITask(
                            locationService,
                            newRideFragmentView,
                            this);
            newRideFragmentRefreshUITask.startRefreshing();
        }

        // Restores the button label for a ride already in progress, as onStart does, but only once
        // the fragment is attached.
        if (parentActivity != null) {
            if (locationService.isTimerRunning())
                startButton.setText(getString(R.string.fragment_new_ride_pause));
            else if (locationService.isTimerPaused())
                startButton.setText(getString(R.string.fragment_new_ride_resume));
        }
    }

    private void onCarTitleTextFieldClick()
    {
        // Changing the vehicle is allowed only before a ride starts and while no other dialog from
        // this screen is open.
        if (!locationService.isTimerStarted() && allowShowingDialog) {
            allowShowingDialog = false;
            new ChooseVehicleDialog(parentActivity, ChooseVehicleDialog.CHOOSE_VEHICLE);
        }
    }

    private void onStartButtonClick()
    {
        if (parentActivity != null) {
            // Uses the timer state to decide the button's action: start when ready, pause when
            // running, resume when paused.
            switch (locationService.getTimerState()) {
                case TIMER_READY:
                    // The GPS-disabled alert is requested with a local broadcast instead of being
                    // shown here; some receiver registered elsewhere has to act on it.
                    if (!locationService.isGpsEnabled()) {
                        // Notifies that GPS is not enabled
                        LocalBroadcastManager.getInstance(parentActivity).sendBroadcast
                                (new Intent("buildAlertMessageNoGps"));
                    } else {
                        // With accuracy already under 30 the ride starts immediately; otherwise
                        // WaitForGPSDialog polls the accuracy and starts the timer itself once it
                        // drops under 30.
                        if (locationService.getGpsAccuracy() < 30) {
                            locationService.startTimer();
                            parentActivity.onWindowFocusChanged(true);
                            startButton.setText(getString(R.string.fragment_new_ride_pause));
                        } else {
                            new WaitForGPSDialog(parentActivity, locationService, startButton);
                        }
                    }
                    break;
                case TIMER_RUNNING:
                    // The speed shown is reset to zero when pausing, so a stale value does not
                    // stay on screen.
                    velocityTextField.setText("0");
                    startButton.setText(getString(R.string.fragment_new_ride_resume));
                    locationService.pauseTimer();
                    break;
                case TIMER_PAUSED:
                    startButton.setText(getString(R.string.fragment_new_ride_pause));
                    locationService.resumeTimer();
                    break;
            }
        }
    }

    private void onStopButtonClick()
    {
        // Does nothing unless a ride has started; the label is reset and the timer stopped before
        // statistics are generated from the finished ride.
        if (parentActivity != null && locationService.isTimerStarted())
        {
            startButton.setText(getString(R.string.fragment_new_ride_start));
            locationService.stopTimer();
            parentActivity.onWindowFocusChanged(false);
            createStatisticsScreen();
        }
    }

    private void createStatisticsScreen()
    {
        if (parentActivity != null)
        {
            // A null result means no ride data was recorded; the user then gets a toast, and
            // nothing is saved or opened.
            RideStatistics rideStatistics = locationService.generateRideStatistics();

            // If a trip is not driven
            if (rideStatistics == null)
            {
                Toast.makeText(
                        parentActivity,
                        getString(R.string.toast_no_ride_data),
                        Toast.LENGTH_LONG
                ).show();
            } else {
                // Save statistics
                HistoryFileHandler historyFileHandler = new HistoryFileHandler(parentActivity);
                // Saved under the active vehicle's name before the statistics screen opens, so the
                // history entry exists even if that screen is left early.
                historyFileHandler.addStatistics(settingsManager.getActiveVehicleName(),
                                                 rideStatistics);

                // Show statistics screen
                Intent statisticsIntent = new Intent(parentActivity, StatisticsScreenActivity.class);

                // The statistics object goes in under the key "Data" and the flag
                // "isNewStatistics" is set to true; StatisticsScreenActivity must read these same
                // keys.
                statisticsIntent.putExtra("Data", rideStatistics);
                statisticsIntent.putExtra("isNewStatistics", true);
                if (locationService != null) {
                    // Tells the service, before the statistics activity is launched, that the main
                    // activity must not be destroyed.
                    locationService.setAllowDestroyMainActivity(false);
                }

                startActivity(statisticsIntent);
            }
        }
    }

    private void loadCarInfoToTextViews()
    {
        if (parentActivity != null)
        {
            // Does nothing until the fragment is attached, because getString and the activity's
            // resources are needed.
            int activeFuelType = settingsManager.getActiveFuelType();
            float activeFuelConsumption = settingsManager.getActiveAverageFuelConsumption();

            // Changes decimal sign from , to .
            fuelConsumptionTextField.setText(String.format("%.1f", activeFuelConsumption).replace(',', '.'));
            // Litres is the default unit, and only the electric branch replaces it; a fuel type
            // matching no branch leaves the fuel type label unchanged.
            unitTextField.setText("l/100km");
            if (activeFuelType == FuelType.GASOLINE.getValue()) {
                fuelTypeTextField.setText(getString(R.string.global_gasoline));
            } else if (activeFuelType == FuelType.DIESEL.getValue()) {
                fuelTypeTextField.setText(getString(R.string.global_diesel));
            } else if (activeFuelType == FuelType.LPG.getValue()) {
                fuelTypeTextField.setText(getString(R.string.global_LPG));
            } else if (activeFuelType == FuelType.ELECTRIC.getValue()) {
                fuelTypeTextField.setText(parentActivity.getString(R.string.global_electric));
                unitTextField.setText("kWh/100km");
            } else if (activeFuelType == FuelType.MUSCLES.getValue()) {
                // The muscles fuel type clears the fuel name, consumption and unit texts.
                fuelTypeTextField.setText("");
                fuelConsumptionTextField.setText("");
                unitTextField.setText("");
            }
        }
    }

    /**
     *  Refreshes the content.
     */
    public void refreshUI()
    {
        // Returns without doing anything until the view, the activity and the service are all
        // present.
        if (newRideFragmentView != null && parentActivity != null && locationService != null)
        {
            // Releases the dialog guard on every refresh, so the next tap can open a dialog again
            // after the previous one has gone.
            allowShowingDialog = true;
            carNameTextField.setText(settingsManager.getActiveVehicleName());
            currencyTextField.setText(" " + settingsManager.getCurrency());
            // Shown cost = running cost + extra costs + fuel cost, to two decimals with a dot; for
            // example 1.5 + 0.25 + 3.0 is shown as "4.75".
            currentCostTextField.setText(
                    String.format(
                            "%.2f",
                            locationService.getTotalExploitationCost() +
                            locationService.getTotalExtraCost() +
                            locationService.getFuelCostToShow()
                    ).replace(',', '.')
            );
            loadCarInfoToTextViews();

            // While a ride is started, the arrow is hidden and the additional-cost icon switches
            // to its active image and settings to its inactive one; the colours swap back when the
            // ride is not started.
            if (locationService.isTimerStarted())
            {
                arrowIndicatorIcon.setVisibility(View.GONE);
                startButton.setBackgroundColor(getResources().getColor(R.color.blue));
                stopButton.setBackgroundColor(getResources().getColor(R.color.darkblue));
                additionalCostIcon.setImageDrawable(getResources().getDrawable(R.drawable.additional_cost_icon));
                settingsIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon_inactive));
            }
            else
            {
                arrowIndicatorIcon.setVisibility(View.VISIBLE);
                startButton.setBackgroundColor(getResources().getColor(R.color.darkblue));
                stopButton.setBackgroundColor(getResources().getColor(R.color.grey));
                additionalCostIcon.setImageDrawable(getResources().getDrawable(R.drawable.additional_cost_icon_inactive));
                settingsIcon.setImageDrawable(getResources().getDrawable(R.drawable.settings_icon));
            }
        }
    }
}
