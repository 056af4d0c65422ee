/* Stands in for the installer API's ProgressInterface (install4j): the installer's status and detail
   lines, printed. */
package com.install4j.api.context;

public class ProgressInterface {
    public void setStatusMessage(String message) {
        System.out.println(message);
    }

    public void setDetailMessage(String message) {
        if (!message.isEmpty())
            System.out.println("  " + message);
    }
}
