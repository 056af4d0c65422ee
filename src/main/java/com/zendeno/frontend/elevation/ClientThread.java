package com.zendeno.frontend.elevation;

import com.zendeno.attach.JvmInfo;
import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.attach.proxy.attach.provider.JvmListProvider;

import java.io.IOException;
import java.io.ObjectOutputStream;
import java.net.Socket;
import java.util.ArrayList;

/**
 * Serves one client of the helper service: sends it the JVMs that the helper sees, as a list of
 * JvmInfo, and closes the connection.
 */
class ClientThread extends Thread {
    /**
     * Its count is lowered exactly once per thread, in the finally block, whatever happens before.
     */
    private final HelperService service;
    private final Socket client;

    ClientThread(HelperService service, Socket client) {
        this.service = service;
        this.client = client;
    }

    @Override
    public void run() {
        try {
            ArrayList<JvmInfo> jvms = new ArrayList<JvmInfo>();
            for (JvmDescriptor descriptor : JvmListProvider.getStatic().list()) {
                // A JVM that can't be described is left out, so the others still reach the client.
                try {
                    jvms.add(JvmInfo.fromDescriptor(descriptor));
                } catch (IOException e) {
                    // not attachable from here either
                }
            }
            // The whole list goes as one ArrayList object, so the client reads it with a single
            // readObject.
            ObjectOutputStream out = new ObjectOutputStream(client.getOutputStream());
            out.writeObject(jvms);
            out.flush();
            client.close();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Under the service's lock and in finally, so a failed write still frees the client's
            // slot.
            synchronized (service) {
                service.count--;
            }
        }
    }
}
