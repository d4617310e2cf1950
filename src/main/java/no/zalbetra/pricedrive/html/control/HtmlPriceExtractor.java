package no.zalbetra.pricedrive.html.control;

/**
 * Extracts information about fuel prices from the HTML code of current fuel prices in Europe
 */
public class HtmlPriceExtractor
{
    /**
     * When a search fails, indexOf returns -1, so the position becomes -1 + 1 + 5 = 5. That
     * value therefore means "not found".
     */
    private static final int POSITION_NOT_FOUND_EURO = 5;
    /**
     * Same for a three-letter currency code: -1 + 1 + 3 = 3.
     */
    private static final int POSITION_NOT_FOUND_NOT_EURO = 3;

    /**
     * WARNING: Constant numbers used in this method depend on HTML-code:
     *
     *      Constants used in getStartPositionForEuro and getStartPositionNotForEuro
     *      depend on the currently used format of the HTML code.
     *
     * @param country country name
     * @param currency currency applicable with this country
     * @param htmlCode HTML code of fuel prices for all countries in Europe
     * @param fuelType fuel type value
     * @return fuel price represented as a float (-1 if price not found)
     */
    public float getPrice(String country, String currency, String htmlCode, int fuelType)
    {
        float price = -1;

        // "EUR" selects fixed-width parsing after "euro;". Any other code is searched for
        // literally.
        if (currency.equals("EUR"))
        {
            int startPosition = getStartPositionForEuro(country, htmlCode, fuelType);
            if (startPosition != POSITION_NOT_FOUND_EURO)
            {
                price = extractPriceForEuro(htmlCode, startPosition);
            }
        }
        else
        {
            int startPosition = getStartPositionNotForEuro(country, currency, htmlCode, fuelType);
            if (startPosition != POSITION_NOT_FOUND_NOT_EURO)
            {
                price = extractPriceForNotEuro(htmlCode, startPosition);
            }
        }

        return price;
    }

    private int getStartPositionForEuro(String country, String htmlCode, int fuelType)
    {
        // Every hit is advanced by one, so a failed search, the country's included, gives 0.
        int startPosition = htmlCode.indexOf(country) + 1;

        // Runs fuelType + 1 times. Each hit is advanced by one, so the next search finds the
        // following occurrence; fuelType 2 lands on the third "euro;" after the country name. A
        // failed search ends the loop at 0, so the result is the not-found value 5.
        for (int i = 0; i < fuelType + 1 && startPosition != 0; i++)
        {
            // Skips to the next "euro;" occurrence, one per fuel type
            startPosition = htmlCode.indexOf("euro;", startPosition) + 1;
        }

        // With "euro;" found at p, the result is p + 1 + 5 = p + 6, one character past the ";".
        startPosition += 5; // Moves past the "euro;" section
        return startPosition;
    }

    private float extractPriceForEuro(String htmlCode, int startPosition)
    {
        // Reads exactly five characters, e.g. "1,549" becomes 1.549.
        int endPosition = startPosition + 5;
        String priceString = htmlCode.substring(startPosition, endPosition).replace(',','.');

        float price;
        try
        {
             price = Float.parseFloat(priceString);
        }
        catch (Exception e)
        {
            price = -1;
        }

        return price;
    }

    private int getStartPositionNotForEuro(String country, String currency, String htmlCode, int fuelType)
    {
        int startPosition = htmlCode.indexOf(country) + 1;

        // As for the euro, a failed search ends the loop at 0, giving the not-found value 3.
        for (int i = 0; i < fuelType + 1 && startPosition != 0; i++)
        {
            // Skips to the next currency occurrence, one per fuel type
            startPosition = htmlCode.indexOf(currency, startPosition) + 1;
        }

        // A currency found at p gives p + 4, one character past the three-letter code.
        startPosition += 3; // Moves past the currency code
        return startPosition;
    }

    private float extractPriceForNotEuro(String htmlCode, int startPosition)
    {
        // Reads up to the next "<", so the price width may vary. Commas become dots and spaces are
        // trimmed.
        int endPosition = htmlCode.indexOf("<", startPosition);
        String priceString = htmlCode.substring(startPosition, endPosition).replace(',','.').trim();

        float price;
        try
        {
            price = Float.parseFloat(priceString);
        }
        catch (Exception e)
        {
            price = -1;
        }

        return price;
    }

}
