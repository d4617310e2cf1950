/*
 * Lets the user edit gasoline, diesel, LPG and electric energy prices, pick a country with its
 * currency and toggle automatic updates, saving all of it through SettingsManager only when OK is
 * pressed. The constructor fills the fields from the saved settings, wires the buttons and calls
 * show(), so creating the object is enough to display it. Picking a country whose currency differs
 * from the pending one opens ExchangeCostsDialog, which calls back setExchangeRate,
 * setCountryTextFieldText and setSelectedCountry. Until OK, these choices live only in this
 * dialog's fields and members. On OK, a confirmed currency change also rescales the stored
 * exploitation costs by the accumulated rate.
 */
package no.zalbetra.pricedrive.settings.boundary;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Point;
import android.text.Html;
import android.view.View;
import android.view.WindowManager;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import java.util.Arrays;
import java.util.List;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.html.control.HtmlDownloader;
import no.zalbetra.pricedrive.settings.control.QuicksortWithIndicies;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

public class EditPricesDialog extends Dialog
{
	private EditText gasolinePriceTextField, dieselPriceTextField, LPGPriceTextField, electricEnergyPriceTextField, countryTextField;
	private CheckBox automaticUpdatesCheckbox;
	private Context parentActivity;
	private LinearLayout okButton, cancelButton, getPricesButton;
	private String [] countries, countriesToDisplay, currencies;
	/**
	 * Maps a position in the displayed, sorted country list to the index used in countries and
	 * currencies, as displayCountryDialog reads it.
	 */
	private int[] indicies;
	/**
	 * Used as an index into countries and currencies; -1 means no country is known. It is set from
	 * the saved country on open and replaced by each confirmed pick.
	 */
	private int selectedCountry = -1;
	/**
	 * -1 means no currency change was confirmed. Any other value is the new-per-old rate, the
	 * product of all rates confirmed in this dialog, used to recalculate exploitation costs on OK.
	 */
	private float exchangeRate = -1;
	private SettingsManager settingsManager;

	public EditPricesDialog(Context context)
	{
		super(context);
        settingsManager = SettingsManager.getInstance();
		parentActivity = context;
		setContentView(R.layout.dialog_edit_fuel_prices);
		setTitle(Html.fromHtml("<font color='#47A1EA'>" + parentActivity.getString(R.string.settings_fuel_prices_label) + " </font>"));
		
		countries = parentActivity.getResources().getStringArray(R.array.countries_array);
		countriesToDisplay = parentActivity.getResources().getStringArray(R.array.countries_to_display_array);
		currencies = parentActivity.getResources().getStringArray(R.array.currencies_array);
		
		//sort countries:
		indicies = new int[countries.length];
		// Starts as the identity mapping (0, 1, 2 and so on) before QuicksortWithIndicies.sort is
		// given both arrays.
		for(int i = 0; i < indicies.length; i++)
			indicies[i] = i;
		QuicksortWithIndicies.sort(countriesToDisplay, indicies);
		
		initEditTexts();
		updateAllTexts();
		initButtons();
		setMinimalDialogWidth();
		// Shown last, once the fields hold their values and the buttons have listeners.
		show();
	}
	

	private void initEditTexts()
	{
		gasolinePriceTextField = (EditText) findViewById(R.id.dialog_edit_fuel_prices_gasoline_price_value_edittext);
		dieselPriceTextField = (EditText) findViewById(R.id.dialog_edit_fuel_prices_diesel_price_value_edittext);
		LPGPriceTextField = (EditText) findViewById(R.id.dialog_edit_fuel_prices_LPG_price_value_edittext);
		electricEnergyPriceTextField = (EditText) findViewById(R.id.dialog_edit_fuel_prices_energy_price_value_edittext);
		countryTextField = (EditText) findViewById(R.id.dialog_edit_fuel_prices_country_edittext);
		
		countryTextField.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				displayCountryDialog();
			}
		});
		
		automaticUpdatesCheckbox = (CheckBox) findViewById(R.id.dialog_edit_fuel_prices_checkbox);
	}
	
	private void updateAllTexts()
	{
		// "%.2f" follows the default locale and may write a comma, e.g. 1.456 as "1,46". Replacing
		// it with '.' keeps the text readable by Float.parseFloat in onOkButtonClick and
		// setExchangeRate.
		electricEnergyPriceTextField.setText(String.format("%.2f", settingsManager.getEnergyPrice()).replace(',', '.'));
		updateFuelTexts();
		countryTextField.setText(settingsManager.getCountry() + " - " + settingsManager.getCurrency());
		// Because this is taken from the saved country, OK writes that country back even when the
		// user picks nothing, unless the name is not found and this stays -1.
		selectedCountry = findSelectedCountryIndex();
		automaticUpdatesCheckbox.setChecked(settingsManager.getAutomaticUpdates());
	}
	
	private void initButtons()
	{
		cancelButton = (LinearLayout) findViewById(R.id.dialog_edit_fuel_prices_cancel_button);
		cancelButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				dismiss();
			}
		});
		
		okButton = (LinearLayout) findViewById(R.id.dialog_edit_fuel_prices_ok_button);
		okButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				onOkButtonClick();
			}
		});
		
		getPricesButton = (LinearLayout) findViewById(R.id.dialog_edit_fuel_prices_get_prices_button);
		getPricesButton.setOnClickListener(new View.OnClickListener()
		{
			@Override public void onClick(View v)
			{
				onGetPricesButtonClick();
			}
		});
	}
	
	/**
	 * An empty or non-numeric price field only shows a toast and saves nothing.
	 */
	private void onOkButtonClick()
	{
		//save values into settings:
		try
		{
			// All four fields are parsed before the first setter runs, since setFuelPrices'
			// arguments are evaluated before the call. One bad field therefore stops the save
			// before any price changes.
			float energyPrice = Float.parseFloat(electricEnergyPriceTextField.getText().toString());
			settingsManager.setFuelPrices(Float.parseFloat(gasolinePriceTextField.getText().toString()), Float.parseFloat(dieselPriceTextField.getText().toString()), Float.parseFloat(LPGPriceTextField.getText().toString()));
			settingsManager.setEnergyPrice(energyPrice);
		}
		catch (NumberFormatException e)
		{
			Toast.makeText(parentActivity, R.string.toast_fields_empty, Toast.LENGTH_LONG).show();
			return;
		}
		// Country and currency are both saved from the same index; with -1 the saved pair is left
		// as it is.
		if(selectedCountry != -1)
		{
            settingsManager.setCountry(selectedCountry);
            settingsManager.setCurrency(selectedCountry);
		}
        settingsManager.setAutomaticUpdates(automaticUpdatesCheckbox.isChecked());
		
		//recalculate exploitation costs if it is set in fuel dialog and if currencies are different:
		if(exchangeRate != -1)
		{
			// The car files and the active car's cost are both multiplied by the combined rate.
			// For example, after rates 0.25 and then 2 were confirmed, exchangeRate is 0.5 and an
			// active cost of 100 becomes 50.
			CarFileHandler carFileHandler = new CarFileHandler(parentActivity);
			carFileHandler.recalculateExploitationCostsToNewCurrency(exchangeRate);
			settingsManager.setActiveExploitationCosts(settingsManager.getActiveExploitationCosts() * exchangeRate);
		}
		// Reached only when parsing succeeded; on a parse failure the dialog stays open with the
		// user's edits.
		dismiss();
	}
	
	private void onGetPricesButtonClick()
	{
		HtmlDownloader htmlDownloader = new HtmlDownloader(this);
		
		String country, currency;
		// Downloads prices for the pending country if one was picked, otherwise for the saved one.
		// The pick itself is not saved here.
		if(selectedCountry == -1) //get current settings
		{
			country = settingsManager.getCountry();
			currency = settingsManager.getCurrency();
		}
		else //get new settings
		{
			country = countries[selectedCountry];
			currency = currencies[selectedCountry];
		}
		String [] countryAndCurrency = new String[]{country, currency};
		Toast.makeText(parentActivity, parentActivity.getString(R.string.dialog_edit_fuel_prices_dowloading), Toast.LENGTH_SHORT).show();
		// Country and currency are passed in that order as a two-element array; the downloader is
		// given this dialog.
		htmlDownloader.execute(countryAndCurrency);
	}
	
	/**
	 * Refills the three fuel fields from the saved prices. The overload below shows the given
	 * prices instead and saves nothing.
	 */
	public void updateFuelTexts()
	{
		gasolinePriceTextField.setText(String.format("%.2f", settingsManager.getGasolinePrice()).replace(',', '.'));
		dieselPriceTextField.setText(String.format("%.2f", settingsManager.getDieselPrice()).replace(',', '.'));
		LPGPriceTextField.setText(String.format("%.2f", settingsManager.getLPGPrice()).replace(',', '.'));
	}
	
	public void updateFuelTexts(float gasolinePrice, float dieselPrice, float LPGPrice)
	{
		gasolinePriceTextField.setText(String.format("%.2f", gasolinePrice).replace(',', '.'));
		dieselPriceTextField.setText(String.format("%.2f", dieselPrice).replace(',', '.'));
		LPGPriceTextField.setText(String.format("%.2f", LPGPrice).replace(',', '.'));
	}
	
	private void displayCountryDialog()
	{
		//creating new collection of country names and currencies:
		final String [] countriesWithCurrencies = new String[countries.length];
		for(int i = 0; i< countries.length; i++)
		{
			// Labels are built in sorted order, so the tapped position goes through indicies to
			// reach the matching country and currency.
			countriesWithCurrencies[i] = countriesToDisplay[indicies[i]] + " - " + currencies[indicies[i]];
		}
		
		AlertDialog.Builder builder = new AlertDialog.Builder(parentActivity);
		builder.setTitle(parentActivity.getString(R.string.dialog_title_choose_country));
		
		//make a list of countries:
		builder.setItems(countriesWithCurrencies, new DialogInterface.OnClickListener()
		{
				public void onClick(DialogInterface dialog, int which)
				{
					// Compares against the pending currency, not only the saved one, so a second
					// pick is measured from the first. For example, with A saved and B picked,
					// choosing C asks for C against B.
					String oldCountryCurrency;
					if(selectedCountry != -1)
						oldCountryCurrency = currencies[selectedCountry];
					else
						oldCountryCurrency = settingsManager.getCurrency();
					
					// A different currency defers the pick to the exchange dialog, which applies
					// it only on its OK. The same currency is applied at once, with no rate.
					if(!oldCountryCurrency.equals(currencies[indicies[which]]))
						new ExchangeCostsDialog(parentActivity, EditPricesDialog.this, currencies[indicies[which]], oldCountryCurrency, countriesWithCurrencies[which], indicies[which]);
					else
					{
						setCountryTextFieldText(countriesWithCurrencies[which]);
						setSelectedCountry(indicies[which]);
					}
				}
		});
		AlertDialog alert = builder.create();
		alert.show();
		changeTitleAndDividerColor();
	}
	
	public void setSelectedCountry(int country)
	{
		selectedCountry = country;
	}
	
	public void setCountryTextFieldText(String newText)
	{
		countryTextField.setText(newText);
	}
	
	/**
	 * Sets the fuel prices to the new currency and MARKS TO RECALCULATE EXPLOITATION COSTS, which means that this class remembers exchange rate (multiplied by the rates of earlier changes) and recalculates exploitation costs when the dialog is closed with ok button.
	 * @param newRate rate by which the current prices are multiplied
	 */
	public void setExchangeRate(float newRate) 
	{
		// Rates multiply, with -1 marking none yet. Rates coming from ExchangeCostsDialog are
		// positive, so the product never returns to -1; for example, 0.25 then 4 gives 1.0.
		exchangeRate = exchangeRate == -1 ? newRate : exchangeRate * newRate;
		// The fields already hold converted values, so only newRate is applied here, not the
		// product. For example, 6.00 with 0.25 shows "1.50".
		gasolinePriceTextField.setText(String.format("%.2f", Float.parseFloat(gasolinePriceTextField.getText().toString()) * newRate).replace(",", "."));
		dieselPriceTextField.setText(String.format("%.2f", Float.parseFloat(dieselPriceTextField.getText().toString()) * newRate).replace(",", "."));
		LPGPriceTextField.setText(String.format("%.2f", Float.parseFloat(LPGPriceTextField.getText().toString()) * newRate).replace(",", "."));
		electricEnergyPriceTextField.setText(String.format("%.2f", Float.parseFloat(electricEnergyPriceTextField.getText().toString()) * newRate).replace(",", "."));
	}
	
	private int findSelectedCountryIndex()
	{
		String activeCountry = settingsManager.getCountry();
		List<String> sortedCountries = Arrays.asList(countriesToDisplay);
		// Returns the position of the saved country name in countriesToDisplay, or -1 if it is
		// absent.
		return sortedCountries.indexOf(activeCountry);
	}
	
	//changes dialog title divider color:
	private void changeTitleAndDividerColor()
	{
		try{
		    // If the platform has no such divider, the lookup or the colour call throws, and the
		    // catch leaves the default look.
		    int dividerId = parentActivity.getResources().getIdentifier("android:id/titleDivider", null, null);
		    View divider = findViewById(dividerId);
		    divider.setBackgroundColor(parentActivity.getResources().getColor(R.color.blue));
		}
		catch(Exception e){}  
	}

	private void setMinimalDialogWidth() {
        LinearLayout fuelInfoLayout = (LinearLayout)findViewById(R.id.dialog_edit_fuel_prices_layout);

        Point size = new Point();
        WindowManager w = (WindowManager) parentActivity.getSystemService(Context.WINDOW_SERVICE);
        w.getDefaultDisplay().getSize(size);

        // The minimum width equals the full display width in pixels.
        fuelInfoLayout.setMinimumWidth(size.x);
    }
}
