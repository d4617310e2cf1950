/*
 * Dialog listing reference fuel consumption values for one fuel type through InfoListDataRenderer.
 * Tapping a row writes its value into the form's consumption field. All setup happens in the
 * constructor, which ends by showing the dialog.
 */
package no.zalbetra.pricedrive.vehicles.boundary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.vehicles.control.InfoListDataRenderer;

public class FuelConsumptionInfoDialog extends Dialog {
    private AppCompatActivity parentActivity;
    private EditText fuelConsumptionTextField;

    public FuelConsumptionInfoDialog(AppCompatActivity parentActivity, int fuelType, EditText fuelConsumptionTextField) {
        super(parentActivity);
        this.parentActivity = parentActivity;
        this.fuelConsumptionTextField = fuelConsumptionTextField;
        this.setContentView(R.layout.dialog_fuel_info);
        // The title colour is set through an HTML font tag.
        this.setTitle(Html.fromHtml("<font color='#47A1EA'>" + parentActivity.getString(R.string.dialog_fuel_consumption_info_title) + " </font>"));
        createListView(fuelType);
        setWidthOfScreen();
        this.show();
        // Must follow show, since the divider is looked up among the shown dialog's views; a
        // missing divider is ignored by the catch in that method.
        changeTitleAndDividerColor();
    }

    private void createListView(int fuelType) {
        ListView listView = (ListView) this.findViewById(R.id.dialog_fuel_info_list);
        InfoListDataRenderer infoListDataRenderer = new InfoListDataRenderer(parentActivity, fuelType);
        listView.setAdapter(infoListDataRenderer);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The row's consumption text is parsed to a float and written back with
                // String.valueOf, so "6" becomes "6.0".
                float consumption = Float.parseFloat(((TextView)view.findViewById(R.id.list_item_car_fuel_info_fuel_consumption_textview)).getText().toString());
                fuelConsumptionTextField.setText(String.valueOf(consumption));
                // Closing the dialog gives the parent form its focus back, which re-arms the
                // form's dialog guard.
                dismiss();
            }
        });
    }

    private void setWidthOfScreen(){
        LinearLayout fuelInfoLayout = (LinearLayout)this.findViewById(R.id.fuel_info_dialog);
        Point screenSize = new Point();
        ((WindowManager)parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(screenSize);
        // Minimum width is set to the full display width in pixels, so the list is not squeezed to
        // the default dialog width.
        fuelInfoLayout.setMinimumWidth(screenSize.x);
    }

    private void changeTitleAndDividerColor() {
        try {
            int dividerId = parentActivity.getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = findViewById(dividerId);
            divider.setBackgroundColor(parentActivity.getResources().getColor(R.color.blue));
        } catch (Exception e) {}
    }
}
