/*
 * Checks that Connector turns the zendeno executable path into the -javaagent parameter that names
 * the built agent jar.
 */
package com.zendeno.integrations.protocol;

import org.junit.jupiter.api.Test;

import java.io.File;

import static org.junit.jupiter.api.Assertions.assertEquals;

class ConnectorTest {
    @Test
    void theArgumentsHelperTellsTheVmParametersThatLoadTheAgent() throws Exception {
        // The error handler throws, so any error Connector reports fails the test.
        Connector connector = new Connector((caption, e) -> { throw new AssertionError(caption, e); });
        connector.setZendenoExecutable(new File("bin/zendeno").getAbsolutePath());
        assertEquals("-javaagent:" + new File("target/zendeno-profiler-1.0-SNAPSHOT.jar").getCanonicalPath(),
                connector.queryProfilingParameters("1"));
    }
}
