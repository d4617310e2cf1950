/*
 * Shows one text resource in a plain text layout, with the Calligraphy wrapper applied to its
 * context. Subclasses change the text by overriding getTextId, which onCreate reads.
 */
package no.zalbetra.pricedrive.settings.boundary;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.widget.TextView;

import no.zalbetra.pricedrive.R;

import uk.co.chrisjenx.calligraphy.CalligraphyContextWrapper;

/**
 * Shows how to record rides and manage vehicles, prices and history.
 */
public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_text);
        ((TextView) findViewById(R.id.text_screen_textview)).setText(getTextId());
    }

    /**
     * The text this screen shows.
     */
    protected int getTextId() {
        return R.string.help_text;
    }

    @Override
    protected void attachBaseContext(Context newBase) {
        // Wrapping the base context lets Calligraphy apply its fonts to the views this screen
        // inflates.
        super.attachBaseContext(CalligraphyContextWrapper.wrap(newBase));
    }
}
