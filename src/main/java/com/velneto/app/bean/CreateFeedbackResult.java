/*
 * Wraps the single boolean outcome of creating a feedback entry.
 */
package com.velneto.app.bean;

public class CreateFeedbackResult {
    private boolean result;

    public boolean isResult() {
        return result;
    }
}
