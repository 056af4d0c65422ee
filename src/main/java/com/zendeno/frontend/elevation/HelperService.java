package com.zendeno.frontend.elevation;

import com.welneria.framework.g.PlatformSettings;
import com.zendeno.core.comm.internal.LocalPorts;
import com.zendeno.frontend.FrontendApplication;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public class HelperService {

    /**
     * Number of connections accepted so far; it is only changed under this instance's lock.
     */
    int count = 0;

    static  void setUp() {
        FrontendApplication.setUpHeadless();
        PlatformSettings.setTempDir(PlatformSettings.getMachineTempDir());
    }

    private void run() throws IOException, ClassNotFoundException {
        setUp();
        ServerSocket server = null;
        try {
          int mPort = LocalPorts.getHelperPort();
          server = new ServerSocket();
          server.bind(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), mPort));
          final ReadyNotifier starter = new ReadyNotifier();
          starter.setPort(mPort);
          // Readiness is reported only after the bind succeeds, so a waiting caller can connect at
          // once.
          starter.notifyReady();
          while (true) {
            final Socket client = server.accept();
            synchronized (this) {
              count++;
            }
            final ClientThread clientRunner = new ClientThread(this, client);
            clientRunner.start();
          }
        } catch (IOException e) {
          e.printStackTrace();
          System.exit(1);
        } finally {
          if (server != null) {
            server.close();
          }
        }
    }

    /**
     * @param args the command line arguments
     */
    public static void main(String[] args) throws IOException, ClassNotFoundException {
      final HelperService cc = new HelperService();
      cc.run();
    }

}
