/*
 * Asks for the rate between a new and an old currency and passes it back to EditPricesDialog. The
 * constructor shows the dialog and then starts ExchangeRateDownloader with the new and old
 * currency. setRate fills the rate field with a value rounded to three decimals. OK inverts the
 * entered old-per-new rate into the new-per-old rate that the parent multiplies prices by, then
 * hands over the pending country label and index. Cancel only dismisses, so the parent's prices
 * and country stay unchanged.
 */
package no.zalbetra.pricedrive.settings.boundary;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Point;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.settings.control.ExchangeRateDownloader;

public class ExchangeCostsDialog extends Dialog
{
	private TextView newCurrencyTextField, oldCurrencyTextField;
	private EditText inputNumberTextField;
	private LinearLayout exchangeCostsLayout;
	private LinearLayout okButton;
	private LinearLayout cancelButton;
	private Context parentActivity;
	private float exchangeRate;
	private EditPricesDialog parentDialog;
	private String possibleCountryAndCurrency, newCurrency, oldCurrency;
	/**
	 * Index into the parent's countries and currencies; it is applied to the parent only when OK
	 * succeeds.
	 */
	private int possibleSelectedCountry;
	
	public ExchangeCostsDialog(Context context, EditPricesDialog dialog, String newCurrency, String oldCurrency, String possibleCountryAndCurrency, int possibleSelectedCountry)
	{
		super(context);
		parentActivity = context;
		this.newCurrency = newCurrency;
		this.oldCurrency = oldCurrency;
		this.possibleCountryAndCurrency = possibleCountryAndCurrency;
		this.possibleSelectedCountry = possibleSelectedCountry;
		parentDialog = dialog;
		setContentView(R.layout.dialog_exchange_currency);
		setTitle(Html.fromHtml("<font color='#47A1EA'>" + parentActivity.getString(R.string.dialog_exchange_currency_title) + " </font>"));
		initComponents();
		setDialogWidth();
		// Asks for the soft keyboard to be visible, so the rate can be typed at once.
		this.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
		show();
		changeTitleAndDividerColor();
		// Started last, after the rate field exists, with the new currency first and the old one
		// second.
		ExchangeRateDownloader exchangeRateDownloader = new ExchangeRateDownloader(this);
		String [] param = new String[]{newCurrency, oldCurrency};
		exchangeRateDownloader.execute(param);
	}
	
	private void initComponents()
	{
		newCurrencyTextField = (TextView) findViewById(R.id.dialog_exchange_currency_new_currency_textview);
		newCurrencyTextField.setText("1" + " " + newCurrency + " =");
		oldCurrencyTextField = (TextView) findViewById(R.id.dialog_exchange_currency_old_currency_textview);
		oldCurrencyTextField.setText(oldCurrency);
		inputNumberTextField = (EditText) findViewById(R.id.dialog_exchange_currency_rate_edittext);
		
		okButton = (LinearLayout) findViewById(R.id.dialog_exchange_costs_ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override public void onClick(View v)
			{
				onOkButtonClick();
			}
		});
		
		cancelButton = (LinearLayout) findViewById(R.id.dialog_exchange_costs_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			
			@Override public void onClick(View v)
			{
				dismiss();
			}
		});
		
		exchangeCostsLayout = (LinearLayout) findViewById(R.id.exchange_currency_layout);
	}
	
	private void onOkButtonClick()
	{
		// Empty, non-numeric and non-positive input only shows a toast, so zero is kept out of the
		// division below. Text that is not a number, such as a lone ".", reads as zero.
		double rate;
		try
		{
			rate = Double.parseDouble(inputNumberTextField.getText().toString());
		}
		catch (NumberFormatException e)
		{
			rate = 0;
		}
		if(rate <= 0)
			Toast.makeText(parentActivity, R.string.toast_no_exchange_rate, Toast.LENGTH_LONG).show();
		else
		{
			// The rate is entered as old units per one new unit, as the labels read. Inverting it
			// lets old prices be multiplied into new ones; for example, 4.5 gives about 0.222, and
			// 9.00 becomes 2.00.
			exchangeRate = 1 / (float) rate;
			parentDialog.setExchangeRate(exchangeRate);
			parentDialog.setCountryTextFieldText(possibleCountryAndCurrency);
			parentDialog.setSelectedCountry(possibleSelectedCountry);
			dismiss();
		}
	}

	//sets minimal dialog width to 3/4 of the screen width:
	private void setDialogWidth() 
	{
        Point size = new Point();
        WindowManager w = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(size);
		// Uses integer arithmetic; for example, a 1080-pixel-wide display gives 810.
		exchangeCostsLayout.setMinimumWidth(size.x*3/4);
	}
	
	//changes dialog title divider color:
	private void changeTitleAndDividerColor()
	{
		try{
		    int dividerId = parentActivity.getResources().getIdentifier("android:id/titleDivider", null, null);
		    View divider = findViewById(dividerId);
		    divider.setBackgroundColor(parentActivity.getResources().getColor(R.color.blue));
		}
		catch(Exception e){}  
	}
	
	public void setRate(double rate)
	{
		// Rounds to three decimals and uses a dot, e.g. 4.56789 shows "4.568", so parseDouble in
		// onOkButtonClick can read it. The cursor is then moved to the end.
		inputNumberTextField.setText(String.format("%.3f", rate).replace(",", "."));
		inputNumberTextField.setSelection(inputNumberTextField.getText().length());
	}
}
