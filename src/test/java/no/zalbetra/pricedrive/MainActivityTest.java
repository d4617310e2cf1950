/*
 * Launches MainActivity in Robolectric through TestApp and checks what the user and the system see
 * around it: the tabs, the foreground notification, the vehicle chooser, and the Help and About
 * screens. It also checks how LocationService stops, saves a ride or finishes the activity. The
 * looper is advanced with TestApp.idle, so behaviour that depends on time runs without waiting.
 */
package no.zalbetra.pricedrive;

import android.app.AlertDialog;
import android.app.Notification;
import android.content.Intent;
import android.support.v7.app.ActionBar;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.Arrays;
import java.util.List;

import no.zalbetra.pricedrive.history.control.HistoryFileHandler;
import no.zalbetra.pricedrive.settings.boundary.AboutZalbetraActivity;
import no.zalbetra.pricedrive.settings.boundary.HelpActivity;
import no.zalbetra.pricedrive.vehicles.control.CarFileHandler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The start, the Help and About screens and the service's lifecycle. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startShowsTwoTabsBindsTheServiceAndOpensTheChooser() throws Exception {
        MainActivity activity = TestApp.launch().get();

        ActionBar actionBar = activity.getSupportActionBar();
        assertEquals(2, actionBar.getTabCount());
        assertEquals("New ride", actionBar.getTabAt(0).getText());
        assertEquals("HISTORY", actionBar.getTabAt(1).getText());
        LocationService service = activity.getLocationService();
        assertNotNull(service);
        // The service runs in the foreground, and tapping its notification returns to
        // MainActivity.
        Notification notification = shadowOf(service).getLastForegroundNotification();
        Intent tapped = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(MainActivity.class.getName(), tapped.getComponent().getClassName());

        // A first start holds only Bike and Walk. The chooser lists them plus Add vehicle and
        // cannot be dismissed without a choice.
        assertEquals(Arrays.asList("Bike", "Walk"), Arrays.asList(new CarFileHandler(activity).getCarNames()));
        AlertDialog chooser = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(chooser.isShowing());
        assertFalse(shadowOf(chooser).isCancelable());
        assertEquals(3, chooser.getListView().getCount());
        assertEquals("Add vehicle", chooser.getListView().getItemAtPosition(2));
    }

    @Test
    public void recreatedActivityHandsTheServiceToTheFragmentsItShows() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        // Picks the first vehicle, then recreates the activity; the idle lets the new instance
        // finish starting before a ride begins.
        TestApp.pick(0);
        controller.recreate();
        TestApp.idle(1000);

        TestApp.startRide(controller.get());
        assertTrue(controller.get().getLocationService().isTimerRunning());
    }

    @Test
    public void helpAndAboutOpenFromTheMenuAndTheSettingsPopup() throws Exception {
        MainActivity activity = TestApp.launch().get();

        shadowOf(activity).clickMenuItem(R.id.settings_help);
        Intent help = shadowOf(activity).getNextStartedActivity();
        assertEquals(HelpActivity.class.getName(), help.getComponent().getClassName());
        // getNextStartedActivity only records the intent, so the screen is built from it by hand.
        HelpActivity helpActivity = Robolectric.buildActivity(HelpActivity.class, help).setup().get();
        assertTrue(((TextView) helpActivity.findViewById(R.id.text_screen_textview)).getText().toString().startsWith("Recording a ride"));

        activity.findViewById(R.id.new_ride_settings_icon).performClick();
        ListView popupList = findList(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView());
        // Entry 4 of the settings popup opens About.
        popupList.performItemClick(null, 4, 4);
        Intent about = shadowOf(activity).getNextStartedActivity();
        AboutZalbetraActivity aboutActivity = Robolectric.buildActivity(AboutZalbetraActivity.class, about).setup().get();
        assertTrue(((TextView) aboutActivity.findViewById(R.id.text_screen_textview)).getText().toString().contains("Version 1.0"));
    }

    private static ListView findList(View view) {
        // Depth-first search of the view tree for the first ListView, returning null if there is
        // none.
        if (view instanceof ListView)
            return (ListView) view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            ListView list = findList(((ViewGroup) view).getChildAt(i));
            if (list != null)
                return list;
        }
        return null;
    }

    @Test
    public void closingWithoutARideStopsTheService() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();
        LocationService service = controller.get().getLocationService();

        controller.pause().stop().destroy();
        // Destroying the activity with no ride running makes the last started intent one with the
        // stopService action.
        List<Intent> started = shadowOf(RuntimeEnvironment.getApplication()).getAllStartedServices();
        Intent last = started.get(started.size() - 1);
        assertEquals("stopService", last.getAction());

        // The system unbinds the activity, then delivers the stop action.
        service.onUnbind(last);
        service.onStartCommand(last, 0, 2);
        assertTrue(shadowOf(service).isStoppedBySelf());
    }

    @Test
    public void removingTheTaskDuringARideSavesTheRide() throws Exception {
        MainActivity activity = TestApp.launch().get();
        LocationService service = activity.getLocationService();
        TestApp.startRide(activity);
        TestApp.idle(2000);
        // Two fixes 2 seconds apart, each 0.0002 degrees further north, give the ride some
        // distance.
        TestApp.fix(60.0002, 10.0, 5, 2000);
        TestApp.idle(2000);
        TestApp.fix(60.0004, 10.0, 5, 4000);

        // Removing the task during a ride writes the ride to the history of Bike, the vehicle in
        // use.
        service.onTaskRemoved(null);

        assertEquals(1, new HistoryFileHandler(activity).getHistoryListData("Bike").length);
    }

    @Test
    public void mainActivityInTheBackgroundIsFinishedAfterSevenMinutesUnlessItComesBack() throws Exception {
        ActivityController<MainActivity> controller = TestApp.launch();

        controller.pause().stop();
        // Three minutes away, then back. The following seven minutes in front must not finish the
        // activity, so the time spent away is not carried over.
        TestApp.idle(3 * 60 * 1000);
        controller.restart().resume();
        TestApp.idle(7 * 60 * 1000);
        assertFalse(controller.get().isFinishing());

        controller.pause().stop();
        // Seven minutes in the background with no return finishes the activity.
        TestApp.idle(7 * 60 * 1000);
        assertTrue(controller.get().isFinishing());
    }
}
