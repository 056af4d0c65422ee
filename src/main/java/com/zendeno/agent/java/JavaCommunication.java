package com.zendeno.agent.java;

/**
 * The agent's side of the connection to the frontend: its messages. Each one is printed on
 * stderr.
 */
public class JavaCommunication
{
    /**
     * Type of a message that warns the user.
     */
    public static final int MESSAGE_WARNING = 1;

    public static void addWarning(String warning)
    {
        addMessage(MESSAGE_WARNING, warning);
    }

    /**
     * @param type MESSAGE_WARNING, 2 for a class removed from the call tree, 3 for a list of them
     */
    public static void addMessage(int type, String message)
    {
        System.err.println("ZendeNo> " + message);
    }

    /**
     * @param printStackTrace whether the stack trace is printed too
     */
    public static void reportThrowable(String message, Throwable t, boolean printStackTrace)
    {
        System.err.println("ZendeNo> " + message + ": " + t);
        if (printStackTrace)
        {
            t.printStackTrace();
        }
    }
}
