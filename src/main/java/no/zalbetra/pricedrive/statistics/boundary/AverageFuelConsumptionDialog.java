/*
 * Shows a dialog that states a ride's average fuel consumption and lets the user enter the real
 * value on two reversed number pickers, one for whole units and one for tenths. On OK, the entered
 * value divided by the shown average becomes a correction ratio. When the parent activity allows
 * it, the ratio is stored in settings and in the car file, and it is always passed back to the
 * activity to rescale the ride. The constructor builds, fills and shows the dialog itself, so
 * callers only create it.
 */
package no.zalbetra.pricedrive.statistics.boundary;

import android.app.Dialog;
import android.text.Html;
import android.view.View;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import java.lang.reflect.Method;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.settings.entity.FuelType;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

public class AverageFuelConsumptionDialog extends Dialog
{
    private SettingsManager settingsManager;
    private StatisticsScreenActivity parentActivity;
    private TextView question;
    private NumberPicker firstNumber;
    private NumberPicker secondNumber;
    /**
     * Upper bounds for the whole-unit and tenths pickers; with the minimum of 0 they give 100 and
     * 10 entries, so no value above 99.9 can be entered.
     */
    private int firstNumberPickerMax = 99;
    private int secondNumberPickerMax = 9;
    private int numberPickersMin = 0;
    private float averageFuelConsumption;
    private LinearLayout okButton;
    private LinearLayout cancelButton;
    private CheckBox checkBox;
    /**
     * Integer fuel code compared with FuelType values; electric switches the unit text to
     * kWh/100km.
     */
    private int fuelType;

    public AverageFuelConsumptionDialog(StatisticsScreenActivity activity, float averageFuelConsumption, int fuelType)
    {
        super(activity);
        parentActivity = activity;
        this.fuelType = fuelType;
        this.averageFuelConsumption = averageFuelConsumption;
        settingsManager = SettingsManager.getInstance();
        setContentView(R.layout.dialog_average_fuel_consumption);
        setTitle(Html.fromHtml("<font color='#47A1EA'>" + activity.getString(R.string.dialog_average_fuel_consumption_title) + " </font>"));
        initComponents();
        this.show();

        //change color of title and divider
        changeTitleAndDividerColor();
    }
    private void initComponents()
    {
        question = (TextView) findViewById(R.id.dialog_average_fuel_consumption_textview);
        firstNumber = (NumberPicker)findViewById(R.id.dialog_average_fuel_consumption_number);
        secondNumber = (NumberPicker)findViewById(R.id.dialog_average_fuel_consumption_number_decimal);
        setNumberPickersValues();

        String fuelUnit = "l/100km";
        if(fuelType == FuelType.ELECTRIC.getValue())
            fuelUnit = "kWh/100km";
        // The average is formatted to one decimal and a comma is turned into a dot, so the number
        // reads the same in every locale.
        question.setText(parentActivity.getString(R.string.dialog_average_fuel_consumption_message_start) + " " + (String.format("%.1f",averageFuelConsumption)).replace(',','.') + fuelUnit + ". " + parentActivity.getString(R.string.dialog_average_fuel_consumption_message_end));
        checkBox = (CheckBox) findViewById(R.id.dialog_average_fuel_consumption_checkbox);
        // The checkbox means "do not show again", so its state is the inverse of the stored
        // always-show flag.
        checkBox.setChecked(!settingsManager.getAlwaysShowFuelConsumptionDialogStatus());
        okButton = (LinearLayout)findViewById(R.id.dialog_average_fuel_consumption_ok_button);
        okButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onOkButtonClick();
            }
        });
        cancelButton = (LinearLayout)findViewById(R.id.dialog_average_fuel_consumption_cancel_button);
        cancelButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
    }
    /**
     * Splits the average into whole and tenth digits and loads reversed labels, so picker index i
     * shows max minus i. Example: 6.47 rounds to 65 tenths, which gives integral 6 and decimal 5;
     * the first picker is set to index 93, which displays "6", and the second to index 4, which
     * displays "5".
     */
    private void setNumberPickersValues()
    {
        int input = Math.round(averageFuelConsumption*10.0f);
        int decimal = input%10;
        int integral = (input/10);

        String[] firstNumberPickerValues = new String[firstNumberPickerMax-numberPickersMin+1];
        int i = 0;
        while(numberPickersMin + i<=firstNumberPickerMax)
        {
            firstNumberPickerValues[i] = Integer.toString(firstNumberPickerMax-i);
            i++;
        }

        firstNumber.setMaxValue(firstNumberPickerMax-numberPickersMin);
        firstNumber.setMinValue(0);
        firstNumber.setWrapSelectorWheel(false);
        firstNumber.setDisplayedValues(firstNumberPickerValues);
        firstNumber.setValue(firstNumberPickerMax - integral);
        try
        {
            // Steps the value up and then down once through a private NumberPicker method,
            // normally ending on the same index; any failure, such as the method not existing, is
            // ignored.
            Method method = firstNumber.getClass().getDeclaredMethod("changeValueByOne", boolean.class);
            method.setAccessible(true);
            method.invoke(firstNumber, true);
            method.invoke(firstNumber, false);
        }
        catch (Exception e){}

        String[] secondNumberPickerValues = new String[secondNumberPickerMax-numberPickersMin+1];
        i = 0;
        while(numberPickersMin + i<=secondNumberPickerMax)
        {
            secondNumberPickerValues[i] = Integer.toString(secondNumberPickerMax-i);
            i++;
        }
        secondNumber.setMaxValue(secondNumberPickerMax-numberPickersMin);
        secondNumber.setMinValue(0);
        secondNumber.setWrapSelectorWheel(false);
        secondNumber.setDisplayedValues(secondNumberPickerValues);
        secondNumber.setValue(secondNumberPickerMax - decimal);
    }


    private void onOkButtonClick()
    {
        //save whether this dialog should be shown again
        settingsManager.setAlwaysShowFuelConsumptionDialogStatus(!checkBox.isChecked());

        float correctionRatio;
        try {
            // Turns picker indexes back into the chosen value: indexes 92 and 1 give 7 + 8/10 =
            // 7.8.
            correctionRatio = (firstNumberPickerMax - firstNumber.getValue()) + (secondNumberPickerMax - secondNumber.getValue())/10.0f;
        }catch (Exception e){
            dismiss();
            return;
        }


        // A zero entry leaves everything unchanged and only closes the dialog.
        if (correctionRatio == 0)
        {
            //Keep the original value to avoid problems. Value incorrect
            dismiss();
            return;
        }
        // Ratio of entered to shown value: entering 7.8 against a shown 6.5 gives 1.2.
        correctionRatio = correctionRatio / averageFuelConsumption;

        // Only storing the ratio depends on the activity's flag; the ride itself is rescaled below
        // in either case.
        if (parentActivity.isUpdatingCorrectionRatioAllowed())
        {
            // The ratio before this correction is read before the setter replaces it.
            float oldCorrectionRatio = settingsManager.getActiveCarCorrectionRatio();
            //update active car correction ratio
            settingsManager.setActiveCarCorrectionRatio(correctionRatio);

            //save to file new car setting
            CarFileHandler carFileHandler = new CarFileHandler(parentActivity);
            carFileHandler.putCorrectionRatioToCar(settingsManager.getActiveVehicleName(), oldCorrectionRatio, correctionRatio);
        }

        parentActivity.updateData(correctionRatio);
        dismiss();
    }

    /**
     * Recolours the title divider found by its platform id name; if the divider is missing, the
     * exception from the null view is caught and the dialog works as before.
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
