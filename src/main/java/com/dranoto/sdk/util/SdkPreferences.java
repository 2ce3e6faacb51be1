/*
 * Wraps one SharedPreferences object with typed getters and setters, one key per value. Each
 * setter opens its own editor and applies it, which updates memory at once and writes to disk in
 * the background, so a read right after a set already sees the new value. Getters give a default
 * for keys never written. Some setters are aliases that write the same key.
 */
package com.dranoto.sdk.util;

import android.content.SharedPreferences;

/**
 * SDK values kept across runs, in the app's SharedPreferences.
 */
public final class SdkPreferences {
    private static final String LANGUAGE = "language";
    private static final String PUSH_NIGHT = "push_night";
    private static final String NOTIFICATION_DATA = "notification_data";
    private static final String LOGIN_TYPE = "login_type";
    private static final String FIRST_LOGIN = "first_login";
    private static final String FIRST_AGREEMENT = "first_agreement";
    private static final String TERMS_AGREED = "terms_agreed";
    private static final String TERMS_URL = "terms_url";
    private static final String PRIVACY_URL = "privacy_url";

    private final SharedPreferences prefs;

    SdkPreferences(SharedPreferences prefs) {
        this.prefs = prefs;
    }

    /**
     * Quiets the debug and verbose logs for this run.
     */
    public void setReleaseMode() {
        // Stores nothing; it only flips Logger's switch for the running process, so each run must
        // call it again.
        Logger.setReleaseMode();
    }

    /**
     * Null until a language is set.
     */
    public String getLanguage() {
        return prefs.getString(LANGUAGE, null);
    }

    public void setLanguage(String language) {
        prefs.edit().putString(LANGUAGE, language).apply();
    }

    public boolean isPushFlagNight() {
        return prefs.getBoolean(PUSH_NIGHT, false);
    }

    public void setPushFlagNight(boolean night) {
        prefs.edit().putBoolean(PUSH_NIGHT, night).apply();
    }

    public void setNightNotifyAgreed(boolean agreed) {
        // Same key as setPushFlagNight, so both names write one value.
        setPushFlagNight(agreed);
    }

    public String getNotificationData() {
        return prefs.getString(NOTIFICATION_DATA, null);
    }

    /**
     * Null removes the stored data.
     */
    public void setNotificationData(String data) {
        prefs.edit().putString(NOTIFICATION_DATA, data).apply();
    }

    /**
     * 0 when nobody is signed in.
     */
    public int getLoginType() {
        return prefs.getInt(LOGIN_TYPE, 0);
    }

    public void setLoginType(int loginType) {
        prefs.edit().putInt(LOGIN_TYPE, loginType).apply();
    }

    public boolean isFirstLogin() {
        // Defaults to true, so a fresh install counts as a first login until setFirstLoginDone
        // writes false; nothing here sets it back to true.
        return prefs.getBoolean(FIRST_LOGIN, true);
    }

    public void setFirstLoginDone() {
        prefs.edit().putBoolean(FIRST_LOGIN, false).apply();
    }

    public boolean isFirstAgreement() {
        // Like the first-login flag: true until clearFirstAgreement writes false.
        return prefs.getBoolean(FIRST_AGREEMENT, true);
    }

    public void clearFirstAgreement() {
        prefs.edit().putBoolean(FIRST_AGREEMENT, false).apply();
    }

    public boolean isAccepted() {
        return prefs.getBoolean(TERMS_AGREED, false);
    }

    public void setAgreed(boolean agreed) {
        prefs.edit().putBoolean(TERMS_AGREED, agreed).apply();
    }

    public void setTermsAgreed(boolean agreed) {
        // Alias of setAgreed; isAccepted reads the value it stores.
        setAgreed(agreed);
    }

    public String getTermsUrl() {
        return prefs.getString(TERMS_URL, null);
    }

    public void setTermsUrl(String url) {
        prefs.edit().putString(TERMS_URL, url).apply();
    }

    public String getPrivacyUrl() {
        return prefs.getString(PRIVACY_URL, null);
    }

    public void setPrivacyUrl(String url) {
        prefs.edit().putString(PRIVACY_URL, url).apply();
    }
}
