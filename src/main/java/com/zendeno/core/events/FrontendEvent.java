package com.zendeno.core.events;

/**
 * Something that started or stopped in the frontend, such as a recording.
 */
public class FrontendEvent {
    private final String name;

    public FrontendEvent(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }
}
