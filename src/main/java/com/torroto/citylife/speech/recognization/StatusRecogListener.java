/*
 * Base listener whose event methods each set the shared status field. Subclasses override them and
 * call super first, so status is already current when they act on it.
 */
package com.torroto.citylife.speech.recognization;

/**
 * Follows the recogniser's events (MyRecognizer) and keeps the resulting status (IStatus codes).
 */
public class StatusRecogListener implements IStatus {

    /**
     * Subclasses read this as their message code. All three finishing events set STATUS_FINISHED,
     * and exit returns it to STATUS_NONE.
     */
    protected int status = STATUS_NONE;

    public void onAsrReady() {
        status = STATUS_READY;
    }

    public void onAsrBegin() {
        status = STATUS_SPEAKING;
    }

    public void onAsrEnd() {
        status = STATUS_RECOGNITION;
    }

    public void onAsrFinalResult(String[] results) {
        status = STATUS_FINISHED;
    }

    public void onAsrFinishError(int errorCode, String errorMessage) {
        status = STATUS_FINISHED;
    }

    public void onAsrFinish() {
        status = STATUS_FINISHED;
    }

    public void onAsrExit() {
        status = STATUS_NONE;
    }

    /**
     * Leaves status unchanged, so subclasses can override it.
     */
    public void onOfflineLoaded() {
    }
}
