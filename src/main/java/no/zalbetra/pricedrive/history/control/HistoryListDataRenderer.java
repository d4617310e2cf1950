/*
 * Adapts an array of history summaries to a list view, filling one row per ride with date, clock
 * time, distance in kilometres, total cost, currency and duration. getCount treats a null array as
 * empty, which matches the null that HistoryFileHandler.getHistoryListData returns when no history
 * exists. Each row's minimum height is set from the screen size.
 */
package no.zalbetra.pricedrive.history.control;

import android.app.Activity;
import android.content.Context;
import android.graphics.Point;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.history.entity.HistoryListData;
import no.zalbetra.pricedrive.timer.control.TimerThread;

public class HistoryListDataRenderer extends BaseAdapter {

    /**
     * Distances are stored in metres; multiplying by this value gives kilometres.
     */
    private static final float M_TO_KM = 0.001f;
    private Activity parentActivity;
    private HistoryListData[] historyListData;

    public HistoryListDataRenderer(HistoryListData[] historyListData, Activity parentActivity) {
        this.parentActivity = parentActivity;
        this.historyListData = historyListData;
    }

    @Override
    public int getCount() {
        // A null array gives an empty list instead of an exception.
        return historyListData == null ? 0 : historyListData.length;
    }

    @Override
    public Object getItem(int position) {
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        // Gets inflater for the context
        LayoutInflater inflater = parentActivity.getLayoutInflater();

        // Passing parent with attachToRoot false lets the row use the parent's layout parameters
        // without being added to it here.
        View row = inflater.inflate(R.layout.list_item_car_history, parent, false);

        // Sets the date
        TextView date = (TextView) row.findViewById(R.id.list_item_car_history_date_textview);
        // timeOfStart is used as milliseconds since the epoch and is formatted in the device's
        // default time zone.
        date.setText(new SimpleDateFormat("dd.MM.yyyy").format(new Date(historyListData[position].getTimeOfStart())));

        // Sets the hour
        TextView hour = (TextView) row.findViewById(R.id.list_item_car_history_hour_textview);
        hour.setText(new SimpleDateFormat("HH:mm:ss").format(new Date(historyListData[position].getTimeOfStart())));

        // Sets the distance
        TextView distance = (TextView) row.findViewById(R.id.list_item_car_history_distance_textview);
        // For example, 12345 m becomes 12.345 km and is shown as "12.3". The replace turns a
        // locale comma decimal separator into a point.
        distance.setText(String.format("%.1f", historyListData[position].getDistance() * M_TO_KM).replace(',', '.'));

        // Sets the cost
        TextView cost = (TextView) row.findViewById(R.id.list_item_car_history_cost_textview);
        // Two decimals, with a comma separator replaced by a point. For example, 14.0 becomes
        // "14.00".
        String costText = String.format("%.2f", historyListData[position].getTotalCost()).replace(',', '.');
        cost.setText(costText);

        // Sets the currency
        TextView currency = (TextView) row.findViewById(R.id.list_item_car_history_cost_unit_textview);
        currency.setText(historyListData[position].getCurrency());

        // Sets the time
        TextView time = (TextView) row.findViewById(R.id.list_item_car_history_time_textview);
        time.setText(TimerThread.formatTimeToDisplayedText(historyListData[position].getTotalTime()));

        setHeight(row);
        return row;
    }

    /**
     * Sets the height of the row to the height of the screen / 8
     *
     * @param row Row to set the height of
     */
    private void setHeight(View row) {
        Point screenSize = new Point();
        ((WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        // For example, a screen 1920 pixels tall gives rows at least 240 pixels high; the row may
        // still grow if its content needs more space.
        row.setMinimumHeight(screenSize.y / 8);
    }

}
