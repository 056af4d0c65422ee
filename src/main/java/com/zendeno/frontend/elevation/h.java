package com.zendeno.frontend.elevation;

/**
 * Tells whoever started the helper service that it accepts clients.
 */
class h {
    private int port;

    void a(int port) {
        this.port = port;
    }

    void b() {
        System.out.println("Helper service listening on 127.0.0.1:" + port);
        System.out.flush();
    }
}
