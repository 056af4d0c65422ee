/*
 * Per-thread slot holding a pending socket payload and its byte count.
 */
package com.zendeno.agent.probe.builtin;

import com.zendeno.agent.probe.payload.BasePayloadInfo;

public class ThroughputState {

    BasePayloadInfo currentPayload;
    int currentThroughput;

}
