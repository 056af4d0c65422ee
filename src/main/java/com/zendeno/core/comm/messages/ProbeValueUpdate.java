package com.zendeno.core.comm.messages;

/**
 * The values that the probes' events show were read again.
 */
public class ProbeValueUpdate {
}
