package com.zendeno.integrations.protocol;

import java.io.Serializable;

/**
 * Sent by the IDE: the GUI shows the message, such as a failed navigation.
 */
public class ShowErrorRequest implements Serializable {

    private static final long serialVersionUID = 1526813705946447740L;

    /**
     * The only content. The GUI shows this text to the user.
     */
    private final String message;

    public ShowErrorRequest(String message) {
        this.message = message;
    }

    public String getMessage() {
        return message;
    }
}
