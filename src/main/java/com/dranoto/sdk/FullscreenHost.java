package com.dranoto.sdk;

/**
 * Marker interface with no members. LocaleActivity, NoticeManager and SdkInitializer implement it.
 */
public interface FullscreenHost {
}
