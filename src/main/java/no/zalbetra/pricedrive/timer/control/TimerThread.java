/*
 * Measures elapsed wall-clock milliseconds with pause and resume, moving through the TimerState
 * values READY, RUNNING and PAUSED. No background loop counts the time. It is recomputed from
 * System.currentTimeMillis on pause, or on a read while running. Callers poll getTimerTime and can
 * pass the result to formatTimeToDisplayedText.
 */
package no.zalbetra.pricedrive.timer.control;

import no.zalbetra.pricedrive.timer.entity.TimerState;

import static android.text.format.DateUtils.DAY_IN_MILLIS;
import static android.text.format.DateUtils.HOUR_IN_MILLIS;
import static android.text.format.DateUtils.MINUTE_IN_MILLIS;
import static android.text.format.DateUtils.SECOND_IN_MILLIS;
import static no.zalbetra.pricedrive.timer.entity.TimerState.TIMER_PAUSED;
import static no.zalbetra.pricedrive.timer.entity.TimerState.TIMER_READY;
import static no.zalbetra.pricedrive.timer.entity.TimerState.TIMER_RUNNING;

public class TimerThread {
    private long startTime;
    private TimerState timerState = TIMER_READY;
    /**
     * Milliseconds collected before the latest resume, added on top of the current running span.
     */
    private long timerCountBeforePause = 0;
    private long timerTime = 0;

    /**
     * Does not clear timerCountBeforePause or timerTime; only stopTimer sets those back to zero.
     */
    public void startTimer() {
        startTime = System.currentTimeMillis();
        timerState = TIMER_RUNNING;
    }

    public void pauseTimer() {
        updateTime();
        timerState = TIMER_PAUSED;
    }

    public void resumeTimer() {
        startTime = System.currentTimeMillis();
        // Example: a 5000 ms run then a pause leaves timerTime at 5000; after resume and another
        // 2000 ms, updateTime gives 2000 + 5000 = 7000.
        timerCountBeforePause = timerTime;
        timerState = TIMER_RUNNING;
    }

    public void stopTimer() {
        timerState = TIMER_READY;
        timerCountBeforePause = 0;
        timerTime = 0;
    }

    public TimerState getTimerState() {
        return timerState;
    }

    public long getTimerTime() {
        // A paused or ready timer returns the stored value unchanged, so a paused timer reads as
        // frozen.
        if(timerState == TIMER_RUNNING)
            updateTime();
        return timerTime;
    }

    public static String formatTimeToDisplayedText(long time) {
        // Milliseconds are split by whole-unit division, and any remainder below a second is
        // dropped. Example: 90061000 gives 1 day, 1 hour, 1 minute and 1 second, shown as
        // 1:01:01:01.
        long days = time / DAY_IN_MILLIS;
        long timeWithoutDays = time - days * DAY_IN_MILLIS;
        long hours = timeWithoutDays / HOUR_IN_MILLIS;
        long timeWithoutHours = timeWithoutDays - hours * HOUR_IN_MILLIS;
        long minutes = timeWithoutHours / MINUTE_IN_MILLIS;
        long timeWithoutMinutes = timeWithoutHours - minutes * MINUTE_IN_MILLIS;
        long seconds = timeWithoutMinutes / SECOND_IN_MILLIS;

        String timeText;
        // Under one day the day field is left out, so 3723000 becomes 1:02:03.
        if(days == 0)
            timeText = String.format("%d:%02d:%02d", hours, minutes, seconds);
        else
            timeText = String.format("%d:%02d:%02d:%02d", days, hours, minutes, seconds);

        return timeText;
    }

    private void updateTime() {
        timerTime = System.currentTimeMillis() - startTime + timerCountBeforePause;
    }

}
