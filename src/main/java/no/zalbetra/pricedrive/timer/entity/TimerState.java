/*
 * The three states TimerThread moves through: ready, running and paused.
 */
package no.zalbetra.pricedrive.timer.entity;

public enum  TimerState {
    TIMER_READY,
    TIMER_RUNNING,
    TIMER_PAUSED
}
