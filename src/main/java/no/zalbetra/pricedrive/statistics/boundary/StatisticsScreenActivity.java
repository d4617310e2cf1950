/*
 * Displays the statistics of one ride received in the launching intent: time, speed, distance,
 * consumption, CO2 emission and costs, plus what the ride would have cost in a car of each fuel
 * kind. From its menu the user can open help, split the total cost among passengers, or correct
 * the average fuel consumption. A correction rescales the ride, redraws every value and rewrites
 * the ride in the active vehicle's history file. Intent flags control whether correcting is
 * offered, whether a new ratio is saved for the car, and whether the consumption dialog opens on
 * arrival.
 */
package no.zalbetra.pricedrive.statistics.boundary;

import android.content.Context;
import android.content.Intent;
import android.graphics.Point;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.extra_costs.boundary.AdditionalCostsDialog;
import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.settings.boundary.HelpActivity;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.settings.entity.FuelType;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;
import no.zalbetra.pricedrive.timer.control.TimerThread;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

public class StatisticsScreenActivity extends AppCompatActivity {
    private RideStatistics rideStatistics;
    /**
     * Stops repeated taps from opening several extra-cost dialogs; a tap clears it, and any window
     * focus change sets it again.
     */
    private boolean allowExtraCostDialog = true;
    private HistoryFileHandler historyFileHandler;
    /**
     * Decides whether the menu may open the consumption dialog at all.
     */
    private boolean allowCorrectingRatio;
    /**
     * Read by the consumption dialog to decide whether a new ratio is saved to the car; the ride
     * is rescaled either way.
     */
    private boolean allowAdjustingRatio;
    private SettingsManager settingsManager;

    /**
     * Unit factors: 12345 m times 0.001 displays as 12.3 km, and 10 m/s times 3.6 displays as 36
     * km/h.
     */
    private static final float M_TO_KM = 0.001f;
    private static final double MPS_TO_KPH = 3.6;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        settingsManager = SettingsManager.getInstance();
        Intent newIntent = getIntent();
        // The ride arrives serialized under the "Data" key; both flags default to true when they
        // are absent.
        rideStatistics = (RideStatistics)newIntent.getSerializableExtra("Data");
        allowCorrectingRatio = newIntent.getBooleanExtra("allowCorrectingRatio", true);
        allowAdjustingRatio = newIntent.getBooleanExtra("allowAdjustingRatio", true);
        historyFileHandler = new HistoryFileHandler(this);

        // The content view must be set before the height and value methods look up their views.
        setContentView(R.layout.activity_statistics_screen);
        setLayoutHeight();
        updateDisplayedValues();
        getSupportActionBar().setDisplayHomeAsUpEnabled(false);

        // Muscle-powered rides never get the consumption dialog. Other rides get it only when the
        // user has not turned it off and the intent marks the ride as new, so reopening an old
        // ride does not prompt.
        if(rideStatistics.getFuelType() != FuelType.MUSCLES.getValue() )
		{
            if(settingsManager.getAlwaysShowFuelConsumptionDialogStatus() && newIntent.getBooleanExtra("isNewStatistics", false) )
                new AverageFuelConsumptionDialog(this, rideStatistics.getAverageFuelConsumption(), rideStatistics.getFuelType());
        }
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wraps the base context with the Calligraphy library so its font settings apply to this
        // screen.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }

    /**
     * Fills every value view from the ride and the active vehicle, and is run again after a
     * correction. Numbers use dots instead of commas, which also lets the divide-costs menu parse
     * the total cost text back into a float.
     */
    private void updateDisplayedValues()
    {
        LinearLayout additionalCostLayout = (LinearLayout)findViewById(R.id.statistics_screen_extra_cost_layout);
        // Registered again on each run, replacing the previous listener.
        additionalCostLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(allowExtraCostDialog)
                {
                    allowExtraCostDialog = false;
                    new AdditionalCostsDialog(rideStatistics.getTotalExploitationCosts(), StatisticsScreenActivity.this, rideStatistics.getExtraCostNames(), rideStatistics.getExtraCostValues());
                }
            }
        });
        TextView totalTime = (TextView)findViewById(R.id.statistics_screen_total_time_value_textView);
        totalTime.setText(TimerThread.formatTimeToDisplayedText(rideStatistics.getTotalTime()));

        TextView averageSpeed = (TextView)findViewById(R.id.statistics_screen_average_speed_value_textview);
        averageSpeed.setText(String.format("%.0f",MPS_TO_KPH * rideStatistics.getAverageVelocity()).replace(",", "."));

        TextView totalDistance = (TextView)findViewById(R.id.statistics_screen_distance_value_textview);
        totalDistance.setText(String.format("%.1f", M_TO_KM * rideStatistics.getTotalDistance()).replace(",", "."));

        TextView averageFuelConsumption = (TextView)findViewById(R.id.statistics_screen_average_fuel_value_textview);
        averageFuelConsumption.setText(String.format("%.1f", rideStatistics.getAverageFuelConsumption()).replace(",", "."));

        TextView co2Emission = (TextView)findViewById(R.id.statistics_screen_co2_value_textview);
        co2Emission.setText(String.format("%.2f", rideStatistics.getCarbonDioxideEmission()).replace(",", "."));

        TextView usedFuel = (TextView)findViewById(R.id.statistics_screen_used_fuel_value_textview);
        usedFuel.setText(String.format("%.2f", rideStatistics.getTotalFuelConsumption()).replace(",","."));

        TextView gasolineCarCost = (TextView)findViewById(R.id.statistics_screen_gasoline_car_cost_textview);
        gasolineCarCost.setText(String.format("%.2f", rideStatistics.getTotalCostGasoline()).replace(",", "."));

        TextView electricCarCost = (TextView)findViewById(R.id.statistics_screen_electric_car_cost_textview);
        electricCarCost.setText(String.format("%.2f", rideStatistics.getTotalCostElectric()).replace(",", "."));

        TextView dieselCarCost = (TextView)findViewById(R.id.statistics_screen_diesel_car_cost_textview);
        dieselCarCost.setText(String.format("%.2f", rideStatistics.getTotalCostDiesel()).replace(",", "."));

        TextView LPGCarCost = (TextView)findViewById(R.id.statistics_screen_LPG_car_cost_textview);
        LPGCarCost.setText(String.format("%.2f", rideStatistics.getTotalCostLPG()).replace(",", "."));

        TextView fuelCost = (TextView)findViewById(R.id.statistics_screen_fuel_cost_value_textview);
        fuelCost.setText(String.format("%.2f", rideStatistics.getTotalFuelCost()).replace(",", "."));

        TextView extraCost = (TextView) findViewById(R.id.statistics_screen_extra_cost_value_textview);
        // The extra cost adds exploitation and extra costs, and the total adds the fuel cost to
        // that: 10.00 + 5.50 + 30.25 = 45.75.
        extraCost.setText(String.format("%.2f", rideStatistics.getTotalExploitationCosts()+rideStatistics.getTotalExtraCost()).replace(",", "."));

        TextView totalCost = (TextView) findViewById(R.id.statistics_screen_total_cost_value_textview);
        totalCost.setText(String.format("%.2f", rideStatistics.getTotalExploitationCosts()+rideStatistics.getTotalExtraCost() + rideStatistics.getTotalFuelCost()).replace(",", "."));



        // Every currency label gets a leading space, and that space is part of the text the
        // divide-costs menu later reads.
        TextView myCarCurrencyTotalCost = (TextView)findViewById(R.id.statistics_screen_total_cost_unit_textview);
        myCarCurrencyTotalCost.setText(" " + rideStatistics.getCurrency());

        TextView myCarCurrencyFuelCost = (TextView)findViewById(R.id.statistics_screen_fuel_cost_unit_textview);
        myCarCurrencyFuelCost.setText(" " + rideStatistics.getCurrency());

        TextView myCarCurrencyExtraCost = (TextView)findViewById(R.id.statistics_screen_extra_cost_unit_textview);
        myCarCurrencyExtraCost.setText(" " + rideStatistics.getCurrency());

        TextView dieselCurrency = (TextView)findViewById(R.id.statistics_screen_diesel_car_currency_textview);
        dieselCurrency.setText(" " + rideStatistics.getCurrency());

        TextView gasolineCurrency = (TextView) findViewById(R.id.statistics_screen_gasoline_car_currency_textview);
        gasolineCurrency.setText(" " + rideStatistics.getCurrency());

        TextView LPGCurrency = (TextView) findViewById(R.id.statistics_screen_LPG_car_currency_textview);
        LPGCurrency.setText(" " + rideStatistics.getCurrency());

        TextView electricCurrency = (TextView) findViewById(R.id.statistics_screen_electric_car_currency_textview);
        electricCurrency.setText(" " + rideStatistics.getCurrency());

        // Only electric rides change the units; other kinds keep the units the layout defines.
        if(rideStatistics.getFuelType() == FuelType.ELECTRIC.getValue())
        {
            TextView fuelTypeUnit = (TextView) findViewById(R.id.statistics_screen_average_fuel_unit_textview);
            fuelTypeUnit.setText(" kWh/100km");

            TextView fuelUnit = (TextView) findViewById(R.id.statistics_screen_used_fuel_unit_textview);
            fuelUnit.setText(" kWh");
        }

        // The active vehicle's name replaces the label of the car row that matches its fuel type;
        // a muscle type matches no row and leaves all labels as they are.
        int activeFuelType = settingsManager.getActiveFuelType();
        String activeVehicleName = settingsManager.getActiveVehicleName();

        if(activeFuelType == FuelType.GASOLINE.getValue()) {
            TextView gasolineName = (TextView) findViewById(R.id.statistics_screen_gasoline_car_textview);
            gasolineName.setText(activeVehicleName);
        }
        else if(activeFuelType == FuelType.LPG.getValue()) {
            TextView LPGName = (TextView) findViewById(R.id.statistics_screen_LPG_car_textview);
            LPGName.setText(activeVehicleName);
        }
        else if(activeFuelType == FuelType.DIESEL.getValue()) {
            TextView dieselName = (TextView) findViewById(R.id.statistics_screen_diesel_car_textview);
            dieselName.setText(activeVehicleName);
        }
        else if(activeFuelType == FuelType.ELECTRIC.getValue()) {
            TextView electricName = (TextView) findViewById(R.id.statistics_screen_electric_car_textview);
            electricName.setText(activeVehicleName);
        }

    }
    /**
     * Makes the root layout at least as tall as the screen height in pixels.
     */
    private void setLayoutHeight()
    {
        //setting layout height to set scrolling
        LinearLayout layout = (LinearLayout)findViewById(R.id.statistics_screen_layout);
        Point size = new Point();
        ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        layout.setMinimumHeight(size.y);
    }

    /**
     * Called by the consumption dialog: rescales the ride by the ratio, redraws all values, then
     * saves the changed ride over its history entry under the active vehicle's name.
     */
    public void updateData(float correctionRatio)
    {
        rideStatistics.correctFuelConsumption(correctionRatio);
        updateDisplayedValues();
        historyFileHandler.editSingleRideHistory(settingsManager.getActiveVehicleName(), rideStatistics);
    }
    /**
     * Muscle-powered rides get false, so no menu is shown and none of the actions below can be
     * reached for them.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        if(rideStatistics.getFuelType() == FuelType.MUSCLES.getValue())
            return false;
        getMenuInflater().inflate(R.menu.menu_statistics_screen, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle action bar item clicks here.
        int id = item.getItemId();

        switch(id)
        {
            case R.id.help:
            {
                Intent helpIntent = new Intent(this, HelpActivity.class);
                startActivity(helpIntent);
                return true;
            }
            case R.id.change_average_fuel_consumption:
            {
                // When correcting is not allowed, a toast explains why and no dialog opens.
                if(!allowCorrectingRatio) {
                    Toast.makeText(this, R.string.toast_cannot_update_ratio, Toast.LENGTH_LONG).show();
                    return false;
                }
                new AverageFuelConsumptionDialog(this, rideStatistics.getAverageFuelConsumption(), rideStatistics.getFuelType());
                return true;
            }
            case R.id.divide_costs:
            {
                // The cost is parsed from the displayed total, so it is the two-decimal rounded
                // value. The currency comes from one of the currency labels, which all hold the
                // same text.
                float cost = Float.parseFloat(((TextView) findViewById(R.id.statistics_screen_total_cost_value_textview)).getText().toString());
                String currency = ((TextView) findViewById(R.id.statistics_screen_diesel_car_currency_textview)).getText().toString();
                new DivideCostsDialog(this, cost, currency);
                return true;
            }
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // Any focus change, gained or lost, re-enables the extra-cost dialog.
        allowExtraCostDialog = true;
    }

    public boolean isUpdatingCorrectionRatioAllowed() {return allowAdjustingRatio;}

}
