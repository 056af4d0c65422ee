/*
 * Holds the AnalysisResult of one call tree analysis; getResult returns the very instance given to
 * the constructor.
 */
package com.zendeno.core.data.analysis.request;

import com.zendeno.core.calltree.AnalysisResult;

/**
 * The answer to a CallTreeRequest.
 */
public class CallTreeResult {
    private final AnalysisResult result;

    public CallTreeResult(AnalysisResult result) {
        this.result = result;
    }

    public AnalysisResult getResult() {
        return result;
    }
}
