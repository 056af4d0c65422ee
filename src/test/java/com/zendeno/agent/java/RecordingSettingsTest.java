/*
 * Covers two rules of the agent's recording settings: reading written settings whose trigger class
 * the agent cannot find must fail with an IOException, and a Configuration initialized on an empty
 * directory must hand back the very parameters object it was given.
 */
package com.zendeno.agent.java;

import com.zendeno.agent.java.trigger.HeapTrigger;
import com.zendeno.agent.util.PointerDataInputStream;
import com.zendeno.agent.util.PointerDataOutputStream;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertThrows;

class RecordingSettingsTest {
    /**
     * Its binary name ends in "$Unknown", the text that the first test replaces in the written
     * bytes.
     */
    public static class Unknown extends HeapTrigger {
    }

    @Test
    void refusesSettingsWithAnUnknownTrigger() throws Exception {
        JavaAgentRecordParameters parameters = new JavaAgentRecordParameters();
        parameters.getTrigger().add(new Unknown());
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        parameters.writeCustom(new PointerDataOutputStream(bytes), 1);
        // a trigger class that this agent lacks, under a name of the same length
        byte[] changed = bytes.toString(StandardCharsets.ISO_8859_1).replace("$Unknown", "$Unknowx").getBytes(StandardCharsets.ISO_8859_1);
        assertThrows(IOException.class, () -> new JavaAgentRecordParameters()
                .readCustom(new PointerDataInputStream(new ByteArrayInputStream(changed)), 1));
    }

    @Test
    void keepsSettingsInMemoryWithoutAnInstallation(@TempDir File dir) throws Exception {
        // An empty temporary directory, holding none of the agent's files.
        Configuration.init(dir, "vm");
        JavaAgentRecordParameters parameters = new JavaAgentRecordParameters();
        Configuration.getInstance().setRecordParameters(parameters);
        // assertSame: the getter returns the object that was set, not a copy.
        assertSame(parameters, Configuration.getInstance().getRecordParameters());
    }
}
