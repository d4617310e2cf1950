/*
 * Shows a dialog that splits a given cost among a chosen number of passengers, from 1 to 99, and
 * displays each person's share in the given currency. The constructor fills the views, widens the
 * layout to three quarters of the screen and shows the dialog. The share is recomputed whenever
 * the picker value changes.
 */
package no.zalbetra.pricedrive.statistics.boundary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Method;

import no.zalbetra.pricedrive.R;

public class DivideCostsDialog extends Dialog {
    private TextView costPerPassengerLabel;
    private TextView costPerPassengerTextField;
    private NumberPicker inputNumberPicker;
    private LinearLayout closeButton;
    private LinearLayout divideCostsLayout;
    /**
     * Context used for strings, resources and the window service; it need not be an activity.
     */
    private Context parentActivity;
    private float cost;
    private String currency;


    public DivideCostsDialog(Context context, float cost, String currency) {
        super(context);
        this.parentActivity = context;
        this.cost = cost;
        this.currency = currency;

        setContentView(R.layout.dialog_divide_costs);
        setTitle(Html.fromHtml("<font color='#47A1EA'>" + context.getString(R.string.dialog_divide_costs_title) + " </font>"));
        initComponents();
        setDialogWidth();
        // The dialog shows itself on construction, before its title divider is recoloured.
        this.show();

        //change color of title and divider
        changeTitleAndDividerColor();
    }

    private void initComponents()
    {
        costPerPassengerTextField = (TextView) findViewById(R.id.dialog_divide_costs_per_passenger_value_textview);
        // Until the picker moves, this shows the undivided cost as String.valueOf prints it, not
        // rounded to two decimals.
        costPerPassengerTextField.setText(String.valueOf(cost).replace(',', '.') + " " + currency + " ");
        inputNumberPicker = (NumberPicker) findViewById(R.id.dialog_divide_costs_number_picker);
        initNumberPicker();

        costPerPassengerLabel = (TextView)findViewById(R.id.dialog_divide_costs_per_passenger_textview);
        costPerPassengerLabel.setText("  " + parentActivity.getString(R.string.dialog_divide_costs_per_passenger_textview));

        closeButton = (LinearLayout)findViewById(R.id.dialog_divide_costs_ok_button);
        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });

        divideCostsLayout = (LinearLayout)findViewById(R.id.divide_costs_layout);
    }

    /**
     * Picker index i displays 99 minus i, so index 98 shows 1 passenger and index 0 shows 99; the
     * initial value 98 therefore means one passenger.
     */
    private void initNumberPicker()
    {
        String[] numberPickerValues = new String[99];
        int i = 0;
        while(i+1<=99)
        {
            numberPickerValues[i] = Integer.toString(99-i);
            i++;
        }

        inputNumberPicker.setMaxValue(98);
        inputNumberPicker.setMinValue(0);
        inputNumberPicker.setWrapSelectorWheel(false);
        inputNumberPicker.setDisplayedValues(numberPickerValues);
        inputNumberPicker.setValue(98);

        try
        {
            // Steps down then up through a private method, leaving the value at its top index
            // 98, where wrap-around is off. Failures are ignored.
            Method method = inputNumberPicker.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(inputNumberPicker, false);
            method.invoke(inputNumberPicker, true);
        }
        catch (Exception e){}

        inputNumberPicker.setOnValueChangedListener(new NumberPicker.OnValueChangeListener() {
            @Override
            public void onValueChange(NumberPicker picker, int oldVal, int newVal) {
                // Indexes run from 0 to 98, so the divisor is between 1 and 99 and never zero; for
                // example, a cost of 120 at index 96 means 3 passengers and shows "40.00".
                float inputValue = 99 - inputNumberPicker.getValue();
                //display output
                costPerPassengerTextField.setText((String.format("%.2f ", cost/ inputValue ) + currency).replace(',', '.') + " ");
            }
        });
    }
    private void setDialogWidth()
    {
        Point size = new Point();
        ((WindowManager)parentActivity.getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay().getSize(size);
        // Minimum width is three quarters of the screen width in pixels: a screen 1080 wide gives
        // 810.
        divideCostsLayout.setMinimumWidth(3*size.x/4);
    }

    /**
     * Recolours the platform title divider when it can be found; any exception, including one
     * caused by a missing divider, is ignored.
     */
    private void changeTitleAndDividerColor()
    {
        try
        {
            // Get the title divider if it exists
            int titleDividerId = parentActivity.getResources().getIdentifier("android:id/titleDivider", null, null);
            View titleDivider = findViewById(titleDividerId);

            //Change colour of the divider
            titleDivider.setBackgroundColor(parentActivity.getResources().getColor(R.color.blue));
        }
        catch (Exception e) {}
    }
}
