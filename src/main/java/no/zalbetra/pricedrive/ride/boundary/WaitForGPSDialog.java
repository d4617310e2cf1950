/*
 * Modal wait dialog that polls the GPS accuracy every 500 ms and animates trailing dots on its
 * message. Once the accuracy falls under 30, it starts the ride timer itself, relabels the
 * caller's start button to pause and closes. The object is its own Runnable, so the handler
 * reposts it each tick. Both closing paths remove pending posts before dismissing, which stops the
 * polling loop.
 */
package no.zalbetra.pricedrive.ride.boundary;

import android.app.Dialog;
import android.content.Context;
import android.os.Handler;
import android.text.Html;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import no.zalbetra.pricedrive.LocationService;
import no.zalbetra.pricedrive.R;

/**
 * Shows dialog in the center of the screen while waiting for required GPS accuracy.
 */
public class WaitForGPSDialog extends Dialog implements Runnable
{
    private Handler handler;
    private TextView messageTextField;
    private String extraDots = "";
    /**
     * Ranges from 0 to 3 and gives the number of dots to show on the next tick.
     */
    private int counter = 0;

    private Context parentActivity;
    private LocationService locationService;
    private TextView startButton;

    public WaitForGPSDialog(Context parentActivity, LocationService locationService, TextView startButton)
    {
        super(parentActivity);
        this.parentActivity = parentActivity;
        this.locationService = locationService;
        this.startButton = startButton;

        // The layout must be set before initBehaviour, because initBehaviour looks up the message
        // text view and the cancel button in it.
        setContentView(R.layout.dialog_wait_for_gps);
        setTitle(Html.fromHtml("<font color='#47A1EA'>" +
                parentActivity.getString(R.string.dialog_wait_for_gps_title) + " </font>"));

        // The first run is only posted here, not called directly, so it executes after the
        // constructor has finished; by then messageTextField has been assigned.
        initBehaviour();

        // With cancel disabled, the dialog closes only when the accuracy is reached or the cancel
        // button is tapped.
        setCancelable(false);
        show();
        // Called after show(); any failure inside, such as a missing divider view, is ignored and
        // the default colour is kept.
        changeTitleAndDividerColor();
    }

    /**
     * Checks the GPS accuracy every 0.5 seconds and shows number of dots in the TextField.
     * Disappears when the GPS accuracy drops below 30.
     */
    @Override
    public void run()
    {
        // Reaching the accuracy threshold starts the ride here, so the caller does nothing more;
        // the start button label is updated to match.
        if (locationService.getGpsAccuracy() < 30)
        {
            locationService.startTimer();
            startButton.setText(parentActivity.getString(R.string.fragment_new_ride_pause));
            onCancelButtonClick();
        } else {
            // The message plus dots and spaces is always five characters long; for example counter
            // 2 gives ".." followed by three spaces, and the counter then moves to 3.
            for (int i = 0; i < counter; i++) extraDots += ".";
            for (int i = 5; i > counter; i--) extraDots += " ";
            messageTextField.setText(parentActivity.getString(R.string.dialog_wait_for_gps_message) + extraDots);
            counter = (counter + 1) % 4;
            extraDots = "";
            // Each tick reposts itself, so the loop runs until onCancelButtonClick removes it.
            handler.postDelayed(this, 500);
        }
    }

    private void initBehaviour()
    {
        // A Handler created with no arguments uses the current thread's looper, so run executes on
        // the thread that built the dialog.
        handler = new Handler();
        handler.postDelayed(this, 0);
        messageTextField = (TextView) findViewById(R.id.dialog_wait_for_gps_message_textview);
        LinearLayout closeButton = (LinearLayout) findViewById(R.id.dialog_wait_for_gps_cancel_button);
        closeButton.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                onCancelButtonClick();
            }
        });
    }

    private void onCancelButtonClick()
    {
        // Removes pending ticks before dismissing; without this, run would keep firing and could
        // start the timer after the dialog has closed.
        handler.removeCallbacks(this);
        dismiss();
    }

    private void changeTitleAndDividerColor()
    {
        try {

            // Line BELOW header
            int dividerId = parentActivity.getResources().getIdentifier("android:id/titleDivider", null, null);
            View divider = this.findViewById(dividerId);
            divider.setBackgroundColor(parentActivity.getResources().getColor(R.color.grey));
        } catch (Exception e) {}
    }
}
