package com.zendeno.cli.console;

/**
 * A command line tool cannot go on, for example because its console input has ended.
 */
public class CliException extends Exception {
    /**
     * Only a message, with no cause attached.
     */
    public CliException(String message) {
        super(message);
    }
}
