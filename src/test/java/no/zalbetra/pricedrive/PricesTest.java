/*
 * Checks the fuel price features against a local page that TestApp serves at the URL in the
 * pricedrive.fuelPricesUrl property. It covers HtmlPriceExtractor parsing, the update when the
 * service starts, the Get prices button, and the prices dialog's currency change. A currency
 * change opens a rate dialog, and OK on the prices dialog converts the stored prices and each
 * vehicle's running costs by the rates confirmed since it opened. Settings are read back from
 * SettingsManager and vehicles from CarFileHandler.
 */
package no.zalbetra.pricedrive;

import android.app.Dialog;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;

import no.zalbetra.pricedrive.extra_costs.entity.ExploitationCostsBundle;
import no.zalbetra.pricedrive.html.control.HtmlPriceExtractor;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Fuel prices, the currency change and the automatic update. */
@RunWith(RobolectricTestRunner.class)
public class PricesTest {

    private static String field(Dialog dialog, int id) {
        // Reads an EditText of the given dialog as text, which is how the tests compare prices.
        return ((EditText) dialog.findViewById(id)).getText().toString();
    }

    private static Dialog openPrices(MainActivity activity) {
        // The menu item opens the prices dialog, and the latest dialog is taken to be that dialog.
        shadowOf(activity).clickMenuItem(R.id.settings_my_fuel_price);
        return ShadowDialog.getLatestDialog();
    }

    /** Launches the app on the bike and adds Golf with running costs of 4000 EUR per 40000 km. */
    private static MainActivity launchWithRunningCosts() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp.pick(0);
        // Golf is stored with one running cost, tyres, at 4000 for 40000, in the default currency
        // EUR.
        new CarFileHandler(activity).addCar("Golf", "8", 0, new ExploitationCostsBundle(
                new ArrayList<>(Arrays.asList("tyres")), new ArrayList<>(Arrays.asList("4000")), new ArrayList<>(Arrays.asList("40000"))));
        return activity;
    }

    @Test
    public void extractorReadsEuroAndOtherCurrenciesFromTheServedPage() throws Exception {
        TestApp.startServer();
        String page;
        try (InputStream in = new URL(System.getProperty("pricedrive.fuelPricesUrl")).openStream()) {
            page = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        HtmlPriceExtractor extractor = new HtmlPriceExtractor();

        // The last argument picks which price to read, and -1 means no price: Finland and Sweden
        // have none for 2, and the unknown Narnia has none in any currency.
        assertEquals(1.659f, extractor.getPrice("Germany", "EUR", page, 1), 1e-6);
        assertEquals(12.40f, extractor.getPrice("Norway", "NOK", page, 2), 1e-6);
        assertEquals(-1, extractor.getPrice("Finland", "EUR", page, 2), 0);
        assertEquals(-1, extractor.getPrice("Sweden", "SEK", page, 2), 0);
        assertEquals(17.99f, extractor.getPrice("Sweden", "SEK", page, 0), 1e-6);
        assertEquals(-1, extractor.getPrice("Narnia", "EUR", page, 0), 0);
        assertEquals(-1, extractor.getPrice("Narnia", "NOK", page, 0), 0);
    }

    @Test
    public void serviceStartUpdatesThePricesAndToastsAMissingOne() throws Exception {
        // Starting the service fetches prices from the served page; after the idle, the settings
        // hold them unrounded.
        TestApp.startService();
        SettingsManager settings = SettingsManager.getInstance();
        TestApp.idle(100);
        assertEquals(1.749f, settings.getGasolinePrice(), 0);
        assertEquals(0.989f, settings.getLPGPrice(), 0);

        // After another country and currency are set and the service starts again, gasoline gets a
        // new price. LPG is missing on the page, so it keeps 0.989 and a toast reports the gap.
        settings.setCountry(7);
        settings.setCurrency(7);
        TestApp.startService();
        TestApp.idle(100);
        assertEquals(1.789f, settings.getGasolinePrice(), 0);
        assertEquals(0.989f, settings.getLPGPrice(), 0);
        assertEquals("No LPG price found", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void getPricesFillsTheFieldsAndFailsWithAToastWhenTheSiteIsDown() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp.pick(0);
        // Known prices are set first, so the fields show 2.00 before the fetch replaces them.
        SettingsManager.getInstance().setFuelPrices(2, 2, 1);
        Dialog prices = openPrices(activity);
        assertEquals("2.00", field(prices, R.id.dialog_edit_fuel_prices_gasoline_price_value_edittext));

        prices.findViewById(R.id.dialog_edit_fuel_prices_get_prices_button).performClick();
        TestApp.idle(100);
        // The fields round to two decimals: 1.749 shows as 1.75 and 0.989 as 0.99.
        assertEquals("1.75", field(prices, R.id.dialog_edit_fuel_prices_gasoline_price_value_edittext));
        assertEquals("1.66", field(prices, R.id.dialog_edit_fuel_prices_diesel_price_value_edittext));
        assertEquals("0.99", field(prices, R.id.dialog_edit_fuel_prices_LPG_price_value_edittext));

        // With the server stopped, the fetch fails; finally restarts the server so it runs again
        // even when the click throws.
        TestApp.stopServer();
        try {
            prices.findViewById(R.id.dialog_edit_fuel_prices_get_prices_button).performClick();
            TestApp.idle(100);
        } finally {
            TestApp.startServer();
        }
        assertEquals("No internet connection", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void anotherCurrencyAsksForTheRateAndOkConvertsPricesAndRunningCosts() throws Exception {
        MainActivity activity = launchWithRunningCosts();
        Dialog prices = openPrices(activity);
        // Germany - EUR is the starting country and currency.
        assertEquals("Germany - EUR", field(prices, R.id.dialog_edit_fuel_prices_country_edittext));

        prices.findViewById(R.id.dialog_edit_fuel_prices_country_edittext).performClick();
        ListView countries = ShadowAlertDialog.getLatestAlertDialog().getListView();
        // Each entry must come strictly before the next, so the list is sorted with no duplicates.
        for (int i = 1; i < countries.getCount(); i++)
            assertTrue(countries.getItemAtPosition(i - 1).toString().compareTo(countries.getItemAtPosition(i).toString()) < 0);
        assertEquals("Norway - NOK", countries.getItemAtPosition(18));
        TestApp.pick(18);

        Dialog rate = ShadowDialog.getLatestDialog();
        // The idle lets the proposed rate arrive before it is checked.
        TestApp.idle(100);
        assertEquals("1 NOK =", ((TextView) rate.findViewById(R.id.dialog_exchange_currency_new_currency_textview)).getText().toString());
        EditText rateField = rate.findViewById(R.id.dialog_exchange_currency_rate_edittext);
        assertEquals("0.086", rateField.getText().toString());
        // 0 is refused with a toast, and "." cannot be read as a number, so the dialog stays open;
        // 0.1 is then accepted.
        rateField.setText("0");
        rate.findViewById(R.id.dialog_exchange_costs_ok_button).performClick();
        assertEquals("Please enter an exchange rate", ShadowToast.getTextOfLatestToast());
        rateField.setText(".");
        rate.findViewById(R.id.dialog_exchange_costs_ok_button).performClick();
        assertTrue(rate.isShowing());
        rateField.setText("0.1");
        rate.findViewById(R.id.dialog_exchange_costs_ok_button).performClick();

        assertEquals("Norway - NOK", field(prices, R.id.dialog_edit_fuel_prices_country_edittext));
        // The old gasoline price is converted by 1 / 0.1, and Get prices then loads the NOK price
        // from the page.
        assertEquals("17.50", field(prices, R.id.dialog_edit_fuel_prices_gasoline_price_value_edittext));
        prices.findViewById(R.id.dialog_edit_fuel_prices_get_prices_button).performClick();
        TestApp.idle(100);
        assertEquals("21.35", field(prices, R.id.dialog_edit_fuel_prices_gasoline_price_value_edittext));
        prices.findViewById(R.id.dialog_edit_fuel_prices_ok_button).performClick();

        SettingsManager settings = SettingsManager.getInstance();
        assertEquals("Norway", settings.getCountry());
        assertEquals("NOK", settings.getCurrency());
        assertEquals(21.35f, settings.getGasolinePrice(), 0);
        JSONObject golf = new CarFileHandler(activity).getCarJSONObject("Golf");
        // OK converts the running costs too: 4000 EUR / 0.1 = 40000 NOK, and the total grows
        // tenfold to 100.
        assertEquals(40000, golf.getJSONArray("exploitationCostsValues").getDouble(0), 1e-2);
        assertEquals(100, golf.getDouble("exploitationCostsTotal"), 1e-4);
    }

    /** Picks entry index of the country list and, for another currency, confirms the given rate. */
    private static void chooseCountry(Dialog prices, int index, String rate) {
        prices.findViewById(R.id.dialog_edit_fuel_prices_country_edittext).performClick();
        TestApp.pick(index);
        // null means the country keeps the current currency, so no rate dialog opens.
        if (rate != null) {
            Dialog rateDialog = ShadowDialog.getLatestDialog();
            ((EditText) rateDialog.findViewById(R.id.dialog_exchange_currency_rate_edittext)).setText(rate);
            rateDialog.findViewById(R.id.dialog_exchange_costs_ok_button).performClick();
        }
    }

    @Test
    public void okRefusesAnEmptyPriceAndKeepsEveryCountryChosenInTheDialog() throws Exception {
        MainActivity activity = launchWithRunningCosts();
        SettingsManager settings = SettingsManager.getInstance();
        Dialog prices = openPrices(activity);
        EditText diesel = prices.findViewById(R.id.dialog_edit_fuel_prices_diesel_price_value_edittext);
        // An empty diesel price keeps the dialog open with a toast, and nothing is saved.
        diesel.setText("");
        prices.findViewById(R.id.dialog_edit_fuel_prices_ok_button).performClick();
        assertEquals("Please fill in all fields", ShadowToast.getTextOfLatestToast());
        assertTrue(prices.isShowing());

        diesel.setText("1.70");
        // Austria, at index 0, uses EUR, so no rate is asked for.
        chooseCountry(prices, 0, null);
        prices.findViewById(R.id.dialog_edit_fuel_prices_ok_button).performClick();
        assertEquals("Austria", settings.getCountry());
        assertEquals(1.70f, settings.getDieselPrice(), 0);

        // 1 NOK = 0.1 EUR, then 1 SEK = 2 NOK: the running costs are converted by 10 * 0.5.
        prices = openPrices(activity);
        chooseCountry(prices, 18, "0.1");
        chooseCountry(prices, 25, "2");
        // Only this OK applies the rates, so both choices made in the one dialog are combined.
        prices.findViewById(R.id.dialog_edit_fuel_prices_ok_button).performClick();
        assertEquals("SEK", settings.getCurrency());
        assertEquals(50, new CarFileHandler(activity).getCarJSONObject("Golf").getDouble("exploitationCostsTotal"), 1e-4);
    }

    @Test
    public void pricesCannotBeChangedDuringARide() throws Exception {
        MainActivity activity = TestApp.launch().get();
        TestApp.pick(0);
        TestApp.startRide(activity);

        shadowOf(activity).clickMenuItem(R.id.settings_my_fuel_price);
        // During a ride the menu item only shows this toast.
        assertEquals("Not possible during a ride", ShadowToast.getTextOfLatestToast());
    }
}
