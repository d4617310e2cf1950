/*
 * Fetches the fuel price page over HTTP on a background thread, then reads the gasoline, diesel
 * and LPG prices for one country from the page on the UI thread. doInBackground records the
 * country and currency and downloads the page. onPostExecute either shows a no-connection toast or
 * passes the three prices on. The constructor that was used decides where the prices go: the
 * dialog constructor sends them to that dialog, and the plain context constructor stores them in
 * the shared settings.
 */
package no.zalbetra.pricedrive.html.control;

import android.content.Context;
import android.os.AsyncTask;
import android.widget.Toast;

import java.io.IOException;

import no.zalbetra.pricedrive.R;
import no.zalbetra.pricedrive.settings.boundary.EditPricesDialog;
import no.zalbetra.pricedrive.settings.control.SettingsManager;
import no.zalbetra.pricedrive.settings.entity.FuelType;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;

/**
 * Downloads HTML code of current fuel prices in Europe and passes the extracted
 * prices to the SettingsManager or to the EditPricesDialog.
 */
public class HtmlDownloader extends AsyncTask<String, Void, String>
{

    /**
     * A system property can override the page address; when the property is unset, the built-in
     * default address is used.
     */
    private static final String FUEL_PRICES_SITE_URL = System.getProperty("pricedrive.fuelPricesUrl", "http://www.fuel-prices-europe.info/");
    private boolean downloadSuccessful = true;
    private Context context;
    private EditPricesDialog editPricesDialog;

    private String country;
    private String currency;

    private HtmlPriceExtractor htmlPriceExtractor = new HtmlPriceExtractor();

    public HtmlDownloader(Context context)
    {
        this.context = context;
    }

    public HtmlDownloader(EditPricesDialog dialog)
    {
        this.context = dialog.getContext();
        this.editPricesDialog = dialog;
    }

    /**
     * Contacts http://www.fuel-prices-europe.info/
     * @param strings 2 elements: country (countryName), currency
     * @return html code of current fuel prices in Europe
     */
    @Override
    protected String doInBackground(String... strings)
    {
        // Exactly two arguments are expected, country first and currency second; passing fewer
        // throws an index exception before any download starts.
        country = strings[0];
        currency = strings[1];

        String htmlCode = "";
        try
        {
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpGet mHttpGet = new HttpGet(FUEL_PRICES_SITE_URL);
            HttpResponse mHttpResponse = mHttpClient.execute(mHttpGet);
            htmlCode = EntityUtils.toString(mHttpResponse.getEntity() , "UTF-8");
        }
        catch (IOException e)
        {
            // Only an IOException clears the flag, and the empty string is still returned;
            // onPostExecute checks the flag, so the empty page is never parsed.
            downloadSuccessful = false;
        }
        return htmlCode;
    }

    @Override
    protected void onPostExecute(String result)
    {
        // Runs on the UI thread after doInBackground, so it can show a toast and update views; it
        // reads the flag set on the background thread.
        if(!downloadSuccessful)
        {
            Toast.makeText(context, context.getString(R.string.toast_no_internet_connection), Toast.LENGTH_LONG).show();
        }
        else
        {
            // getPrice returns -1 for any fuel it cannot find or parse, and that -1 is passed on
            // to the settings or the dialog as it is.
            float gasolinePrice = htmlPriceExtractor.getPrice(country, currency, result, FuelType.GASOLINE.getValue());
            float dieselPrice = htmlPriceExtractor.getPrice(country, currency, result, FuelType.DIESEL.getValue());
            float LPGPrice = htmlPriceExtractor.getPrice(country, currency, result, FuelType.LPG.getValue());

            // A null dialog means the context constructor was used, so the prices are saved as
            // settings instead of being shown for editing.
            if (editPricesDialog == null)
            {
                SettingsManager.getInstance().setFuelPrices(gasolinePrice, dieselPrice, LPGPrice);
            }
            else
            {
                editPricesDialog.updateFuelTexts(gasolinePrice, dieselPrice, LPGPrice);
            }
        }
    }
}
