/*
 * Shows the active vehicle's saved rides through HistoryFileHandler and turns list gestures into
 * actions on them: a tap loads one ride, a long press asks and then deletes, and the summary
 * button runs two date pickers and a currency choice before summing. The active vehicle name is
 * read from SettingsManager at each step and never cached. Both a single ride and a summary end in
 * createStatisticsScreen, which passes the statistics with one extra set to false and tells the
 * service not to destroy the main activity. The handler and the list are created in onCreateView,
 * which is why refreshUI checks for the view first.
 */
package no.zalbetra.pricedrive.history.boundary;

import android.app.AlertDialog;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.DatePicker;
import android.widget.ListView;

import java.util.Calendar;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.history.control.HistoryListDataRenderer;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.statistics.boundary.StatisticsScreenActivity;
import no.zalbetra.pricedrive.statistics.entity.RideStatistics;

/**
 * History tab: the active vehicle's rides. A tap opens a ride's statistics, a long press deletes
 * it, and the summary button sums the rides between two dates in one currency.
 */
public class CarHistoryFragment extends Fragment
{
    private View carHistoryFragmentView;
    private ListView historyList;
    private HistoryFileHandler historyFileHandler;
    private LocationService locationService;
    /**
     * Start of the summary range in epoch milliseconds, kept between the first and second date
     * pickers and read by showSummary.
     */
    private long summaryStartDate;

    public static CarHistoryFragment newInstance()
    {
        CarHistoryFragment carHistoryFragment = new CarHistoryFragment();
        // An empty arguments bundle. The service comes later through setLocationService and may
        // never come, so it can be null.
        carHistoryFragment.setArguments(new Bundle());
        return carHistoryFragment;
    }

    public void setLocationService(LocationService locationService)
    {
        this.locationService = locationService;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        carHistoryFragmentView = inflater.inflate(R.layout.fragment_car_history, container, false);
        // The handler needs the activity, so it is made here rather than at construction.
        historyFileHandler = new HistoryFileHandler(getActivity());

        historyList = (ListView) carHistoryFragmentView.findViewById(R.id.car_history_list);
        historyList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The list position is used as the ride's index in the file, so the list must show
                // rides in the file's order.
                RideStatistics rideStatistics = historyFileHandler.getRideStatistics(position, getActiveVehicleName());
                // A past ride can be corrected and saved, but it does not change the car's ratio.
                createStatisticsScreen(rideStatistics, "allowAdjustingRatio");
            }
        });
        historyList.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
            @Override
            public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                askToDeleteRide(position);
                // Returning true consumes the long press, so no ordinary click follows.
                return true;
            }
        });

        carHistoryFragmentView.findViewById(R.id.car_history_summary_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                pickDate(true);
            }
        });

        refreshUI();
        return carHistoryFragmentView;
    }

    /**
     * Reloads the active vehicle's rides. Does nothing before the view exists.
     */
    public void refreshUI()
    {
        if (carHistoryFragmentView != null && getActivity() != null)
        {
            // A new adapter each time, built from a fresh read of the file.
            historyList.setAdapter(new HistoryListDataRenderer(
                    historyFileHandler.getHistoryListData(getActiveVehicleName()), getActivity()));
        }
    }

    private String getActiveVehicleName()
    {
        return SettingsManager.getInstance().getActiveVehicleName();
    }

    private void askToDeleteRide(final int position)
    {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.history_delete_ride))
                .setPositiveButton(getString(R.string.global_yes), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int id) {
                        // position is the one captured when the dialog opened; after the deletion
                        // the list is rebuilt, so later rides move up one row.
                        historyFileHandler.deleteSingleRideFromFile(getActiveVehicleName(), position);
                        refreshUI();
                    }
                })
                .setNegativeButton(getString(R.string.global_no), null)
                .show();
    }

    /**
     * Picks the first date of the summary, then the last one. Both days count whole.
     */
    private void pickDate(final boolean isStartDate)
    {
        Calendar today = Calendar.getInstance();
        new DatePickerDialog(getActivity(), new DatePickerDialog.OnDateSetListener() {
            @Override
            public void onDateSet(DatePicker view, int year, int month, int day) {
                Calendar date = Calendar.getInstance();
                // clear() zeroes the time fields, so the date is midnight local time.
                date.clear();
                date.set(year, month, day);
                if (isStartDate) {
                    summaryStartDate = date.getTimeInMillis();
                    // Opening the second picker from the first picker's callback keeps the order:
                    // start, then end.
                    pickDate(false);
                } else {
                    // The end is the next midnight minus 1 ms, so picking day 2 gives day 2 at
                    // 23:59:59.999 and rides late on the last day still count.
                    date.add(Calendar.DAY_OF_MONTH, 1);
                    chooseCurrency(date.getTimeInMillis() - 1);
                }
            }
        }, today.get(Calendar.YEAR), today.get(Calendar.MONTH), today.get(Calendar.DAY_OF_MONTH)).show();
    }

    private void chooseCurrency(final long summaryEndDate)
    {
        final String[] currencies = historyFileHandler.getCurrenciesData(getActiveVehicleName());
        // null means there is no currencies data, and the flow then ends without a summary.
        if (currencies == null)
            return;
        // With one currency there is nothing to choose, so the summary opens at once.
        if (currencies.length == 1) {
            showSummary(summaryEndDate, currencies[0]);
            return;
        }
        new AlertDialog.Builder(getActivity())
                .setTitle(getString(R.string.dialog_title_choose_currency))
                .setItems(currencies, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int index) {
                        showSummary(summaryEndDate, currencies[index]);
                    }
                })
                .show();
    }

    private void showSummary(long summaryEndDate, String currency)
    {
        RideStatistics summary = historyFileHandler.getRideStatisticsBetweenDates(summaryStartDate, summaryEndDate, getActiveVehicleName(), currency);
        // A sum of rides cannot be corrected at all.
        createStatisticsScreen(summary, "allowCorrectingRatio");
    }

    private void createStatisticsScreen(RideStatistics rideStatistics, String disallowedExtra)
    {
        Intent statisticsIntent = new Intent(getActivity(), StatisticsScreenActivity.class);
        // The statistics travel under the key Data; the second extra is named by the caller and
        // always set to false.
        statisticsIntent.putExtra("Data", rideStatistics);
        statisticsIntent.putExtra(disallowedExtra, false);
        if (locationService != null) {
            // Done before startActivity, so the flag is already cleared when the statistics screen
            // covers the main activity.
            locationService.setAllowDestroyMainActivity(false);
        }
        startActivity(statisticsIntent);
    }
}
