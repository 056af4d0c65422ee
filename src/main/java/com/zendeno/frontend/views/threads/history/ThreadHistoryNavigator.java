package com.zendeno.frontend.views.threads.history;

/**
 * Goes to an event in the thread history.
 */
public class ThreadHistoryNavigator {
    private final ThreadHistoryView view;

    /**
     * Package-private, so only this package creates navigators.
     */
    ThreadHistoryNavigator(ThreadHistoryView view) {
        this.view = view;
    }

    /**
     * Selects the event with the id.
     */
    public void select(long eventId) {
        // The id is kept even when no event has it yet.
        view.select(eventId);
    }
}
