package com.zendeno.frontend.elevation;

/**
 * Tells whoever started the helper service that it accepts clients.
 */
class ReadyNotifier {
    private int port;

    void setPort(int port) {
        this.port = port;
    }

    void notifyReady() {
        // Prints port 0 unless setPort came first. Flushed so a process reading this output sees
        // the line at once.
        System.out.println("Helper service listening on 127.0.0.1:" + port);
        System.out.flush();
    }
}
