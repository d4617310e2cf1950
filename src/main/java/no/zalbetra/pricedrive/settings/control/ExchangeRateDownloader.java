/*
 * Fetches an exchange-rate table as JSON over HTTP on a background thread and passes one rate to
 * the dialog on the UI thread. doInBackground stores both currency codes in fields and records
 * failure in downloadSuccessful. onPostExecute and extractRate later read these fields to pick the
 * rate and decide whether to report it.
 */
package no.zalbetra.pricedrive.settings.control;

import android.os.AsyncTask;

import java.io.IOException;

import no.zalbetra.pricedrive.settings.boundary.ExchangeCostsDialog;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.util.EntityUtils;
import org.json.JSONException;
import org.json.JSONObject;

public class ExchangeRateDownloader extends AsyncTask<String, Void, String> {
    /**
     * The base currency code is appended directly to the end of this value, so the default or
     * overriding property must end where that code belongs.
     */
    private static final String EXCHANGE_RATES_API_URL = System.getProperty("pricedrive.exchangeRatesUrl", "http://api.fixer.io/latest?base=");

    private ExchangeCostsDialog exchangeCostsDialog;
    private String newCurrency;
    private String oldCurrency;
    private boolean downloadSuccessful = true;

    public ExchangeRateDownloader(ExchangeCostsDialog exchangeCostsDialog) {
        this.exchangeCostsDialog = exchangeCostsDialog;
    }

    /**
     * First parameter: new currency
     * Second parameter: old currency
     */
    @Override
    protected String doInBackground(String... currencies) {
        newCurrency = currencies[0];
        oldCurrency = currencies[1];
        String jsonText = "";
        try {
            HttpClient mHttpClient = new DefaultHttpClient();
            HttpGet httpGet = new HttpGet(EXCHANGE_RATES_API_URL + newCurrency);
            HttpResponse mHttpResponse = mHttpClient.execute(httpGet);
            jsonText = EntityUtils.toString(mHttpResponse.getEntity(), "UTF-8");

        } catch (IOException exception) {
            // On failure the empty string is still returned, and the cleared flag stops
            // onPostExecute from trying to parse it.
            downloadSuccessful = false;
        }
        return jsonText;
    }

    @Override
    protected void onPostExecute(String jsonText) {
        if (downloadSuccessful) {
            double exchangeRate = extractRate(jsonText);
            // -1 means the key was absent or the JSON was malformed, and in that case the dialog
            // keeps its current rate.
            if (exchangeRate != -1) {
                exchangeCostsDialog.setRate(exchangeRate);
            }
        }
    }

    private double extractRate(String jsonText) {
        double ret = -1;
        try {
            JSONObject json = new JSONObject(jsonText);
            // Reads the rate for the old currency from a table based on the new one, e.g.
            // {"rates":{"USD":1.1}} with oldCurrency "USD" gives 1.1.
            ret = json.getJSONObject("rates").getDouble(oldCurrency);
        } catch (JSONException exception) {
        }
        return ret;
    }
}
