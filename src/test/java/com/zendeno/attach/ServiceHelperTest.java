/*
 * Checks that ServiceHelper.addServiceJvms adds the JVMs a running helper service reports to a
 * list, without duplicating one already in it.
 */
package com.zendeno.attach;

import com.zendeno.attach.proxy.attach.JvmDescriptor;
import com.zendeno.frontend.elevation.HelperService;
import com.zendeno.testing.ChildJvm;
import org.junit.jupiter.api.Test;

import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

class ServiceHelperTest {

    @Test
    void addsTheJvmsTheHelperServiceSees() throws Exception {
        int port;
        // Binding port 0 yields a free port, which is closed again so the helper child can listen
        // on it.
        try (ServerSocket socket = new ServerSocket(0)) {
            port = socket.getLocalPort();
        }
        // Two idle JVMs, plus a HelperService child given the port through the helper port system
        // property.
        try (ChildJvm first = ChildJvm.sleeper(); ChildJvm second = ChildJvm.sleeper();
             ChildJvm helper = new ChildJvm(Collections.singletonList("-Dzendeno.helperPort=" + port), HelperService.class.getName())) {
            first.readUntil("started");
            second.readUntil("started");
            assertNotNull(helper.readUntil("Helper service listening on 127.0.0.1:" + port));
            // Set in this JVM as well, so ServiceHelper here gets the same port; the finally block
            // clears it.
            System.setProperty("zendeno.helperPort", String.valueOf(port));

            List<JvmInfo> jvms = new ArrayList<>();
            // The list starts with the first JVM only. Afterwards each pid must appear exactly
            // once, so the first is not added again and the second is added.
            jvms.add(JvmInfo.fromDescriptor(new JvmDescriptor(first.pid(), "")));
            ServiceHelper.addServiceJvms(jvms);

            assertEquals(1, jvms.stream().filter(info -> info.getId().equals(first.pid())).count());
            assertEquals(1, jvms.stream().filter(info -> info.getId().equals(second.pid())).count());
        } finally {
            System.clearProperty("zendeno.helperPort");
        }
    }
}
