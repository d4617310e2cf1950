/*
 * Adapter for a list of car types in which each row shows an icon, a type name and a fixed average
 * consumption figure for the chosen fuel type. The constructor loads the type names and icons from
 * resources and picks a hard-coded consumption table by fuel type; getView then reads all three by
 * row position. Electric fuel limits the list to three rows and switches the unit label to
 * kWh/100km.
 */
package no.zalbetra.pricedrive.vehicles.control;

import android.app.Activity;
import android.content.res.TypedArray;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.settings.entity.FuelType;

/**
 * List adapter showing the average fuel consumption of each car type.
 */
public class InfoListDataRenderer extends BaseAdapter {

    /**
     * Compared against FuelType.getValue(). It is fixed at construction and decides both the row
     * count and the consumption table.
     */
    private int fuelType;
    private Activity parentActivity;
    private String[] carTypes;
    private double[] consumption;
    /**
     * Icon resource IDs, indexed by row position in step with carTypes.
     */
    private TypedArray carIcons;

    private final static int NUMBER_OF_ALL_CAR_TYPES = 7;
    private final static int NUMBER_OF_ELECTRIC_CAR_TYPES = 3;

    public InfoListDataRenderer(Activity parentActivity, int fuelType) {
        this.parentActivity = parentActivity;
        this.fuelType = fuelType;
        carTypes = parentActivity.getResources().getStringArray(R.array.car_types_array);
        consumption = loadAverageFuelConsumptions();
        carIcons = parentActivity.getResources().obtainTypedArray(R.array.car_icons_array);
    }

    @Override
    public int getCount() {
        if (parentActivity == null) {
            return 0;
        }
        // Electric shows 3 rows and every other fuel shows 7. Positions passed to getView stay
        // below this count, so consumption, carTypes and carIcons are read only up to that index.
        return (FuelType.ELECTRIC.getValue() == fuelType) ? NUMBER_OF_ELECTRIC_CAR_TYPES : NUMBER_OF_ALL_CAR_TYPES;
    }

    @Override
    public Object getItem(int position) {
        // Rows carry no data object; getView reads the arrays directly by position.
        return null;
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = parentActivity.getLayoutInflater().inflate(R.layout.list_item_car_fuel_info, parent, false);
        ImageView carIcon = (ImageView) view.findViewById(R.id.list_item_car_fuel_info_car_image);
        // 0 is the fallback ID when the array has no resource at this position.
        carIcon.setImageResource(carIcons.getResourceId(position, 0));
        TextView carTypeTextView = (TextView) view.findViewById(R.id.list_item_car_fuel_info_car_type_textview);
        carTypeTextView.setText(carTypes[position]);
        TextView consumptionTextView = (TextView) view.findViewById(R.id.list_item_car_fuel_info_fuel_consumption_textview);
        consumptionTextView.setText(String.valueOf(consumption[position]));
        if (fuelType == FuelType.ELECTRIC.getValue()) {
            //Using setText() because different units apply to different types of vehicles.
            ((TextView) view.findViewById(R.id.list_item_car_fuel_info_fuel_consumption_unit_textview)).setText("kWh/100km");
        }
        return view;
    }

    /**
     * A fuel type that matches none of the four values keeps the seven zeros, so every row then
     * shows 0.0. Example: for gasoline, row 3 shows 14.0.
     */
    private double[] loadAverageFuelConsumptions() {
        double[] consumption = {0, 0, 0, 0, 0, 0, 0};
        if (fuelType == FuelType.DIESEL.getValue()) {
            consumption = new double[]{5, 6, 7, 10.5, 8, 10, 10, 9.5};
        }
        if (fuelType == FuelType.GASOLINE.getValue()) {
            consumption = new double[]{6, 7.5, 9.5, 14, 10, 13, 13, 12.5};
        }
        if (fuelType == FuelType.LPG.getValue()) {
            consumption = new double[]{7.5, 8.5, 11, 16, 12, 15.5, 15.5, 14.5};
        }
        if (fuelType == FuelType.ELECTRIC.getValue()) {
            consumption = new double[]{20, 24, 26};
        }
        return consumption;
    }
}
