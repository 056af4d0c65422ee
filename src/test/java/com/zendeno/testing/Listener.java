package com.zendeno.testing;

import javax.jms.Message;
import javax.jms.MessageListener;

/**
 * A JMS listener of the applications that the tests run, outside the agent's packages, so that
 * the agent's probes intercept it.
 */
public class Listener implements MessageListener {
    private final Runnable action;

    public Listener(Runnable action) {
        this.action = action;
    }

    /**
     * Runs the action for every message and ignores the message's content.
     */
    public void onMessage(Message message) {
        action.run();
    }
}
