/*
 * Reuses HelpActivity's screen and swaps only the text resource it shows.
 */
package no.zalbetra.pricedrive.settings.boundary;

import no.zalbetra.pricedrive.R;

/**
 * Shows the app's name, version and maker on the help screen's layout.
 */
public class AboutZalbetraActivity extends HelpActivity {

    @Override
    protected int getTextId() {
        return R.string.about_text;
    }
}
