package com.zendeno.agent.util;

import java.io.IOException;

/**
 * Lets a type read and write its own state through PointerDataInput and PointerDataOutput, each
 * given the recording version.
 */
public interface CustomSerializable {

    public void readCustom(PointerDataInput pdi, int recordingVersion) throws IOException;

    public void writeCustom(PointerDataOutput pdo, int recordingVersion) throws IOException;
}
