// Stand-in for the Chartboost ad SDK's error types: only the enums that this project names.
package com.chartboost.sdk.Model;

public final class CBError {
    private CBError() {
    }

    public enum CBImpressionError {
    }

    public enum CBClickError {
    }
}
