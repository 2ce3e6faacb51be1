/*
 * Callback through which a resumed activity receives the stored notification data as text.
 */
package com.dranoto.sdk.fcm;

/**
 * Implemented by an activity that wants the stored notification data; PangApplication hands it
 * over once, to the next such activity that resumes.
 */
public interface OnNotificationEventListener {
    void onReceiveNotificationData(String data);
}
